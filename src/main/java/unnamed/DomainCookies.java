package unnamed;

import android.os.Build;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * The cookies found for one URL, plus the url and optional Domain used when writing them back.
 */
final class DomainCookies {
	final CookieCleaner cleaner;
	ArrayList entries;
	String domain;
	String url;

	DomainCookies(CookieCleaner cookiecleaner, CookieManager cookiemanager, HashMap hashmap, String host, String s1, int j) {
		this(cookiecleaner, cookiemanager, hashmap, host, s1, j, null);
	}

	DomainCookies(CookieCleaner cookiecleaner, CookieManager cookiemanager, HashMap hashmap, String host, String urlstr, int j, String s1) {
		cleaner = cookiecleaner;
		entries = new ArrayList();
		url = urlstr;
		domain = s1;
		// older WebViews do not understand wildcard URLs
		if(Build.VERSION.SDK_INT < 11) {
			int wildcardIndex = url.indexOf("*.");
			if(wildcardIndex > 0)
				url = (new StringBuilder(String.valueOf(url.substring(0, wildcardIndex)))).append(url.substring(2+wildcardIndex)).toString();
		}
		String cookiestr =
			cookiemanager.getCookie(urlstr);
		// With nothing in the WebView, the backup map is tried. A backup value led by "host\t" has
		// that prefix stripped only when it names this host.
		if(cookiestr == null) {
			cookiestr = (String)hashmap.get(urlstr);
			if(cookiestr == null)
				return;
			if(cookiestr.startsWith((new StringBuilder(String.valueOf(host))).append("\t").toString()))
				cookiestr = cookiestr.substring(1+cookiestr.indexOf('\t'));
		}
		// -1 means the flag follows the scheme: https gives 1, anything else 0.
		if(j == -1)
			j = urlstr.toLowerCase().startsWith("https:")?1:0;
		// Each ';'-separated piece becomes one entry, trimmed of the spaces after the separators.
		StringTokenizer stringtokenizer = new StringTokenizer(cookiestr, ";");
		do {
			if(!stringtokenizer.hasMoreTokens())
				break;
			String cookieentry = stringtokenizer.nextToken().trim();
			entries.add(new CookieEntry(cookiecleaner, cookieentry, j));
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
