package unnamed;

import android.os.Build;

import java.net.IDN;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Gets registrable domain names from hosts by applying the Public Suffix List.
 */

public final class PublicSuffixList {
  /**
   * The root is static, so every PublicSuffixList built adds its rules to the same trie that
   * getRegistrableDomain reads.
   */
  private static final TrieNode root = new TrieNode(false, false, new HashMap());

  public PublicSuffixList(String contents) {
    Pattern whitespace = Pattern.compile("\\s+");

    // Parse the imported list.
    int offset = 0;
    while (true) {
      int n = contents.indexOf('\n', offset);
      if (n < 0) {
        break;
      }
      String line = contents.substring(offset, n);
      offset = n + 1;
      // Comment lines and blank lines are skipped. Only text up to the last '\n' is parsed.
      if (line.startsWith("//") || line.length() == 0) {
        continue;
      }

      // Store the rule's labels in a trie.
      TrieNode node = root;
      // The rule is the text before the first run of whitespace.
      String rule = whitespace.split(line, 2)[0];
      // A one-label rule gets a leading dot, and a leading '*' is dropped. For example, "com"
      // becomes ".com" and "*.jp" becomes ".jp", so each is stored under its label plus an empty
      // label.
      if (rule.indexOf(".") == -1) {
        rule = "." + rule;
      } else if (rule.charAt(0) == '*') {
        rule = rule.substring(1);
      }
      // Labels are stored right to left. For "co.uk", "uk" is a child of the root and "co" is a
      // child of "uk".
      for (int n2 = rule.length(); n2 >= 0; n2 = n) {
        n = rule.lastIndexOf('.', n2 - 1);
        node = getChild(node, rule.substring(n + 1, n2), true);
      }
      // Terminal is set on the rule's leftmost label.
      node.terminal = true;
    }
  }

  /**
   * A leading "!" is stripped and marks the node as an exception when it is created. On a lookup
   * miss without create, the "*" child is tried, and that can still be null.
   */
  private static TrieNode getChild(TrieNode n, String label, boolean create) {
    boolean e = false;
    if ((label != null) && label.startsWith("!")) {
      e = true;
    }
    if (e) {
      label = label.substring(1);
    }
    TrieNode child = (TrieNode) n.children.get(label);
    if (child == null) {
      if (create) {
        child = new TrieNode(e, false, new HashMap());
        n.children.put(label, child);
      } else {
        child = (TrieNode) n.children.get("*");
      }
    }
    return child;
  }

  /** Returns the registrable domain of a host, or the host itself if none is found. */
  static String getRegistrableDomain(String host) {
    String ascii = toAsciiHost(host);
    if (ascii != null) {
      int n = ascii.length();
      TrieNode node = root;
      while (n > 0) {
        int n1 = ascii.lastIndexOf('.', n - 1);
        node = getChild(node, ascii.substring(n1 + 1, n),	false);
        if (node == null) {
          break;
        }
        // The first exception or terminal node met from the right ends the walk, with n at the dot
        // before a terminal label, or after an exception label, which is not part of the suffix.
        if (node.exception || node.terminal) {
          if (!node.exception) {
            n = n1;
          }
          break;
        }
        n = n1;
      }
      // If n is -1, every label matched, and the original host is returned.
      if (n >= 0) {
        String tld = ascii.substring(n);
        String partialDomain = ascii.substring(0, n);
        int hostSearchResult = partialDomain.lastIndexOf('.');
        if (hostSearchResult > -1) {
          String hostName = partialDomain;
          partialDomain = partialDomain.substring(hostSearchResult + 1);
          int len = hostName.length();

          // If the host is an IP address do not change it.
          if (len > 6 && len < 16) {
            int i = 0;
            int dots = 0;
            while (i < len) {
              char c = hostName.charAt(i);
              if (Character.isDigit(c)) {
                i++;
              } else if (c == '.') {
                dots++;
                i++;
              } else {
                // Any other character resets the count so the address check fails.
                dots = 0;
                break;
              }
            }
            if (dots == 3) {
              return hostName;
            }
          }

          partialDomain += tld;
        } else {
          partialDomain += tld;
        }
        return partialDomain;
      }
    }
    return host;
  }

  /**
   * Returns null when the host cannot be used, and getRegistrableDomain then returns the host
   * unchanged.
   */
  private static String toAsciiHost(String host) {
    // Truncate the port to avoid getting fooled by ports that look like a
    // two-character TLD (e.g., foobar.co:80).
    if (host.indexOf(':') > -1) {
      int last = host.lastIndexOf('.');

      // Host with a port but no dot; don't let it get past here.
      if (last < 0) {
        return null;
      }

      // Only a ':' after the last dot counts as a port, so "foobar.co:80" becomes "foobar.co".
      int i = host.indexOf(':', last);
      if (i > -1) {
        host = host.substring(0, i);
      }
    }

    // Translate Unicode to Punycode if the API supports it.
    for (int j = 0; j < host.length(); j++) {
      if (host.charAt(j) > '\u007f') {
        // IDN exists only from API 9, so older devices cannot look up non-ASCII hosts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
          return null;
        }
        try {
          // The whole host is converted at once, so one pass is enough.
          host = IDN.toASCII(host);
          break;
        } catch (IllegalArgumentException iae) {
          return null;
        }
      }
    }
    return host;
  }
}
