/*
 * Holds one host's site settings (pinned state, JavaScript, images, geolocation answer, user agent
 * and recent URLs) and converts them to and from a tag-based text form. parseOptions reads a
 * string of <s> blocks into a map keyed by host, serialize writes one block back, and isDefault
 * tells callers when an entry holds nothing worth keeping.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public final class SiteOption {
  /**
   * Host's first character, used to group entries under one stored preference key per initial.
   */
  char initial;
	public String host;
	public String userAgent;
	public boolean javascript, images;
  public String geolocation;
  public boolean pinned;

  /**
   * Recent URLs, oldest first; addRecentUrl keeps at most 175 of them.
   */
  public ArrayList recentUrls = new ArrayList();

  SiteOption (String host) {
    this.host = host;
    initial = host.charAt(0);
	}
  private static String extractTag(String str, String tag) {
    int start = str.indexOf("<" + tag + ">");
    int end = str.indexOf("</" + tag + ">", start);
    if (start < 0 || end < 0) {
      return "";
    }
    // Skips the tag name plus its two angle brackets: for tag h in "<h>x.com</h>" start is 0 and
    // the text begins at index 3. Only the first match is read.
    return str.substring(start + tag.length() + 2, end);
  }

  static HashMap parseOptions(String str) {
		HashMap map = new HashMap();
    int imported = 0;
    int start = 0;
		while ((start = str.indexOf("<s>", imported)) > -1) {
			int end = str.indexOf("</s>", start);
			if (end < 0) {
				break;
			}
			String blob = str.substring(start + 3, end);
			imported = end + 4;

			// We're going to assume that all host entries have a length of at least 3 characters.
			String host = extractTag(blob, "h");
			if (host.length() < 3 || host.contains(":")) { // Don't add crappy entries.
				continue;
      }
			SiteOption opt = new SiteOption(host);
      if (blob.contains("<c>true</c>")) {
        opt.pinned = true;
        // Recent URLs are read only for pinned entries, one per newline inside <C>.
        StringTokenizer tk = new StringTokenizer(extractTag(blob, "C"), "\n");
        while (tk.hasMoreTokens()) {
          opt.addRecentUrl(tk.nextToken());
        }
      } else {
        opt.pinned = false;
      }

			if (blob.contains("<j>true</j>")) {
				opt.javascript = true;
      }
			if (blob.contains("<i>true</i>")) {
				opt.images = true;
			}

      if (blob.contains("<g>y</g>")) {
        opt.geolocation = "y";
      } else if (blob.contains("<g>n</g>")) {
        opt.geolocation = "n";
      }

      opt.userAgent = extractTag(blob, "u");
      // serialize writes a null user agent as the text null, so that text is turned back into null
      // here.
      if (opt.userAgent.equals("null")) opt.userAgent = null;

			map.put(host, opt);
		} // end of parse loop; return the HashMap.
		return map;
	}

	String serialize() {
    StringBuilder urls = new StringBuilder();
    for (String url : (ArrayList<String>) recentUrls) {
      urls.append(url + "\n");
    }
    return ("<s><h>" + host + "</h><c>" + pinned + "</c><C>" + urls + "</C>"
        	+ "<u>" + userAgent + "</u>"
        	+ "<j>" + javascript + "</j><i>" + images + "</i><g>" + geolocation + "</g></s>");
	}

	boolean isDefault() {
    return (!javascript && !images && !pinned && userAgent == null && geolocation == null);
	}

  // Returns true if the URL was not already in the list.
  boolean addRecentUrl(String url) {
    boolean notInList = true;
    if (url.contains("<")) {
      url = url.replace("<", "%3C");
    }

    if (recentUrls.contains(url)) {
      recentUrls.remove(url);
      recentUrls.add(url);
      notInList = false;
    } else {
      recentUrls.add(url);
    }

    while (recentUrls.size() > 175) {
      recentUrls.remove(0);
    }
    return notInList;
  }
}
