/*
 * Gathers the cookies for one URL into CookieEntry objects, together with the url and optional
 * Domain attribute they are later written back under. The cookie string comes from CookieManager,
 * or from the backup map when the store has none. It is split on ";" into trimmed pieces.
 * containsCookie lets merge skip pieces already present by exact string.
 */
package unnamed;

import android.os.Build;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

final class DomainCookies {
	final CookieCleaner cleaner;
	ArrayList entries;
	String domain;
	String url;

	DomainCookies(CookieCleaner cookiecleaner, CookieManager cookiemanager, HashMap backupCookies, String host, String urlstr, int secure) {
		this(cookiecleaner, cookiemanager, backupCookies, host, urlstr, secure, null);
	}

	DomainCookies(CookieCleaner cookiecleaner, CookieManager cookiemanager, HashMap backupCookies, String host, String urlstr, int secure, String cookieDomain) {
		cleaner = cookiecleaner;
		entries = new ArrayList();
		url = urlstr;
		domain = cookieDomain;
		// older WebViews do not understand wildcard URLs
		if(Build.VERSION.SDK_INT < 11) {
			int wildcardIndex = url.indexOf("*.");
			if(wildcardIndex > 0)
				url = url.substring(0, wildcardIndex) + url.substring(2+wildcardIndex);
		}
		// The lookup uses the URL as given, while the url field may have had its "*." removed
		// above.
		String cookiestr =
			cookiemanager.getCookie(urlstr);
		if(cookiestr == null) {
			cookiestr = (String)backupCookies.get(urlstr);
			if(cookiestr == null)
				return;
			// A backup value starting with this host and a tab loses that prefix. For example
			// "example.com\ta=1; b=2" becomes "a=1; b=2", giving entries "a=1" and "b=2".
			if(cookiestr.startsWith(host + "\t"))
				cookiestr = cookiestr.substring(1+cookiestr.indexOf('\t'));
		}
		if(secure == -1)
			secure = urlstr.toLowerCase().startsWith("https:")?1:0;
		StringTokenizer stringtokenizer = new StringTokenizer(cookiestr, ";");
		do {
			if(!stringtokenizer.hasMoreTokens())
				break;
			String cookie = stringtokenizer.nextToken().trim();
			entries.add(new CookieEntry(cookiecleaner, cookie, secure));
		} while(true);
	}

	boolean containsCookie(CookieEntry cookieentry) {
		for(Iterator iterator = entries.iterator(); iterator.hasNext();) {
			CookieEntry it = (CookieEntry)iterator.next();
			if(it.cookie.equals(cookieentry.cookie))
				return true;
		}

		return false;
	}
}
