/*
 * Keeps every SiteOption in one static map keyed by host and stores it in preferences as one
 * string per initial a to z, plus one string for hosts starting with anything else. The setters
 * and toggles find or create the entry for a tab's host, change one field and rewrite that whole
 * initial's string. They do nothing until loadSuffixList has run.
 */
package unnamed;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class SiteOptions {
  private static NakedBrowserProActivity activity;
	public SiteOptions(NakedBrowserProActivity act) {
		activity = act;
	}

  private static HashMap optionsByHost = new HashMap();
	public static void loadAll() {
		// loadDefaults skips hosts starting with a to z, so the per-letter strings loaded
		// afterwards supply those hosts.
		loadDefaults();                  // Load the defaults first.
		for (int i = 'a'; i < 'z' + 1; ++i) {
			loadLetterOptions(i);
		}
	}
	private static void loadLetterOptions(int i) {
		// The key holds the character code, so hosts starting with a are read from siteoptions97.
		String opts = NakedBrowserProActivity.prefs.getString("siteoptions" + i, null);
		if (opts != null) {
			optionsByHost.putAll(SiteOption.parseOptions(opts));
		}
	}

	private static void saveOptions(SiteOption opt) { // opt should already exist in memory - we're only saving it out
		// A default entry leaves the map first, so it is also dropped from the rewritten string.
		if (opt.isDefault()) {
			optionsByHost.remove(opt.host);
    }
		int a = opt.host.charAt(0);
		// Codes 97 to 122 are a to z; every entry with this initial is written out again, not just
		// this one.
		if (a > 96 && a < 123) { // Domain name starts with letter, everything is nice.
			StringBuilder sb = new StringBuilder();
			for (SiteOption so : (Collection<SiteOption>) optionsByHost.values()) {
				if (so.initial == a) {
					sb.append(so.serialize());
        }
			}
			activity.savePreference("siteoptions" + a, sb.toString());
		} else { // Weird string starts with a number, or God knows what.
			StringBuilder sb = new StringBuilder();
			for (SiteOption so : (Collection<SiteOption>) optionsByHost.values()) {
				if (so.initial < 'a' || so.initial > 'z') {
					sb.append(so.serialize());
        }
			}
			activity.savePreference("siteoptions" + '0', sb.toString());
		}
	}

	public static void recordVisit(SiteOption so, String url, boolean save) {
		// Strip the query, the fragment and the last path segment.
		int a = url.indexOf('?');
		if (a > 0) {
			url = url.substring(0, a);
		}
		a = url.indexOf('#');
		if (a > 0) {
			url = url.substring(0, a);
		}
		a = url.lastIndexOf('/');
		if (a > 7) {
			url = url.substring(0, a + 1);
		}
		// Saves only new URLs and only when save is set. togglePinned passes false and saves
		// once.
		if (so.addRecentUrl(url) && save) {
			saveOptions(so);
		}
	}

	public static void setUserAgent(BrowserTab ct, String userAgent) {
		if (suffixList == null) {
			return;
    }
		String hostname = hostOf(ct.url);
		SiteOption so = (SiteOption) optionsByHost.get(hostname);
		// A missing entry is created and attached to the tab so that ct.siteOption sees it.
		if (so == null) {
			so = new SiteOption(hostname);
			optionsByHost.put(hostname, so);
			ct.siteOption = so;
		}
		so.userAgent = userAgent;
		saveOptions(so);
	}

  public static void setGeolocation(BrowserTab ct, String key, String geo) {
    if (suffixList == null) {
      return;
    }
    // key is used as given, not passed through hostOf; a new entry is attached to the tab only
    // when key equals the tab's host.
    SiteOption so = (SiteOption) optionsByHost.get(key);
    if (so == null) {
      so = new SiteOption(key);
      optionsByHost.put(key, so);
      if (hostOf(ct.url).equals(key)) {
        ct.siteOption = so;
      }
    }
    so.geolocation = geo;
    saveOptions(so);
  }

  private static PublicSuffixList suffixList;
  static void loadSuffixList(String suffixes) {
    suffixList = new PublicSuffixList(suffixes);
  }

  static boolean toggleImages(BrowserTab ct) {
		boolean images = false;
		if (suffixList != null) {
			String hostname = hostOf(ct.url);
			SiteOption so = (SiteOption) optionsByHost.get(hostname);
			if (so == null) {
				so = new SiteOption(hostname);
				optionsByHost.put(hostname, so);
				ct.siteOption = so;
			}
			so.images = !so.images;
			saveOptions(so);
			images = so.images;
		}
		return images;
	}

  public static SiteOption getOptions(String input) {
		if (suffixList == null) {
			input = NakedBrowserProActivity.extractHost(input);
			while (true) {
				SiteOption opt = (SiteOption) optionsByHost.get(input);
				if (opt != null) {
				  return opt;
        }
				int indexOfDot = input.indexOf('.');
        if (indexOfDot < 0) {break;}
				input = input.substring(indexOfDot + 1);
			}
		} else {
			return (SiteOption) optionsByHost.get(hostOf(input));
		}
    return null;
	}

  public static ArrayList getPinnedOptions() {
    ArrayList outList = new ArrayList();
    for (SiteOption so : (Collection<SiteOption>) optionsByHost.values()) {
      if (so.pinned) {
        outList.add(so);
      }
    }
    return outList;
  }

	static boolean toggleJavascript(BrowserTab ct) {
		boolean enabled = false;
		if (suffixList != null) {
			String hostname = hostOf(ct.url);
			SiteOption so = (SiteOption) optionsByHost.get(hostname);
			if (so == null) {
				so = new SiteOption(hostname);
				optionsByHost.put(hostname, so);
				ct.siteOption = so;
			}
			so.javascript = !so.javascript;
			saveOptions(so);
			enabled = so.javascript;
		}
		return enabled;
	}

  public static String hostOf(String url) {
    url = url.toLowerCase();
    // Empty URLs and file URLs share the single entry localhost.
    if (url.length() == 0 || url.startsWith("file:/")) {
      return "localhost";
    }
    return PublicSuffixList.getRegistrableDomain(NakedBrowserProActivity.extractHost(url));
  }

  private static void loadDefaults() {
		String s0 = NakedBrowserProActivity.prefs.getString("siteoptions0", null);
		if (s0 != null) {
			HashMap temp = SiteOption.parseOptions(s0);
			Iterator keys = temp.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				int a = key.charAt(0);
				if (a > 96 && a < 123) {
					continue;
        }
				optionsByHost.put(key, temp.get(key));
			}
		}
	}

	public static void togglePinned(BrowserTab ct) {
    if (suffixList == null) {return;}

		String hostname = hostOf(ct.url);
		SiteOption so = (SiteOption) optionsByHost.get(hostname);
    if (so == null) {
      so = new SiteOption(hostname);
      optionsByHost.put(hostname, so);
      ct.siteOption = so;
    }
    so.pinned = !so.pinned;
    if (so.pinned) {
      // Pinning copies in history URLs whose registrable domain matches, walking the results from
      // the end; recordVisit is told not to save, so only the final saveOptions writes.
      ArrayList historyEntries = HistoryAdapter.search(hostname);
      for (int i = historyEntries.size() - 1; i > -1; --i) {
        String url = ((BookmarkEntry) historyEntries.get(i)).url;
        if (hostOf(url).equals(hostname)) {
          recordVisit(so, url, false);
        }
      }
    }

    saveOptions(so);
	}
}
