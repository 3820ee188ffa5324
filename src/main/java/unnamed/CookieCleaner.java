package unnamed;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Keeps only the cookies of whitelisted hosts. It reads them first, wipes the whole WebView store,
 * then writes them back with a one-year expiry.
 */
public final class CookieCleaner {
	private static NakedBrowserProActivity activity;

	public CookieCleaner(NakedBrowserProActivity activity) {
		// The field is static, so every instance uses the activity passed to the last constructor
		// call.
		CookieCleaner.activity = activity;
	}

	// Adds to the first set every cookie of the second set that it does not hold yet.
	private static DomainCookies merge(DomainCookies domainCookies1, DomainCookies domainCookies2) {
		ArrayList arraylist;
		Iterator iterator;
		// Missing cookies are collected aside and appended only after the loop. Duplicates are
		// judged against the first set only, by the whole "name=value" string, so the same name
		// with another value is kept twice.
		arraylist = new ArrayList();
		iterator = domainCookies2.entries.iterator();
		do {
			if(!iterator.hasNext()) {
				domainCookies1.entries.addAll(arraylist);
				return domainCookies1;
			}
			CookieEntry cookieEntry = (CookieEntry)iterator.next();
			if(!domainCookies1.containsCookie(cookieEntry)) {
				arraylist.add(cookieEntry);
			}
		} while(true);
	}

	// The "c" preference holds one cookie string per line, the "u" preference holds
	// "index<TAB>url" lines that map a URL to one of those cookie strings.
	private HashMap readBackupCookies() {
		ArrayList arraylist;
		HashMap cookiebaklist;
		arraylist = new ArrayList();
		// Cookie lines are kept in file order, so the index in the "u" lines is a position in this
		// list.
		StringTokenizer stringtokenizer1 = new StringTokenizer(activity.getPrefString("cookiewhitelistbackupc", ""), "\n");
		do {
			if(!stringtokenizer1.hasMoreTokens()) {
				// Only indices 1 through count are accepted: with 5 cookie lines, count is 4, and
				// index 0 or 5 is dropped.
				int count = arraylist.size() - 1;
				cookiebaklist = new HashMap();
				StringTokenizer stringtokenizer = new StringTokenizer(activity.getPrefString("cookiewhitelistbackupu", ""), "\n");
				do {
					if(!stringtokenizer.hasMoreTokens())
						return cookiebaklist;
					String s = stringtokenizer.nextToken();
					int j = s.indexOf('\t');
					// A tab at position 0 means an empty index, so the line is skipped. A
					// non-numeric index makes parseInt throw out of this method.
					if(j >= 1) {
						int backupitem = Integer.parseInt(s.substring(0, j));
						if(backupitem >= 1 && backupitem <= count)
							cookiebaklist.put(s.substring(j+1), (String)arraylist.get(backupitem));
					}
				} while(true);
			}
			String s1 = stringtokenizer1.nextToken();
			arraylist.add(s1);
		} while(true);
	}

	public void applyWhitelist() {
		CookieManager cookiemanager = CookieManager.getInstance();
		try {
			// Session and expired cookies go first, so they are not read back and rewritten below.
			// Failures are ignored.
			cookiemanager.removeSessionCookie();
		} catch(Exception e) { }
		try {
			cookiemanager.removeExpiredCookie();
		} catch(Exception e) { }
		ArrayList siteoptions = SiteOptions.getPinnedOptions();
		// With the whitelist off or empty, nothing is kept.
		if(!NakedBrowserProActivity.cookieWhitelistEnabled || siteoptions.size() == 0) {
			try {
				cookiemanager.removeAllCookie();
				return;
			} catch(Exception e) { }
			return;
		} else {
			ArrayList arraylist1 = new ArrayList();
			HashMap cookiebaklist = readBackupCookies();
			Iterator iterator = siteoptions.iterator();
			do {
				if(!iterator.hasNext())
					break;
				SiteOption siteoption = (SiteOption)iterator.next();
				// Four lookups per host: wildcard and exact, for http (secure 0) and https (secure
				// 1). Only the wildcard forms carry a ".host" Domain.
				DomainCookies domaincookies = new DomainCookies(this, cookiemanager, cookiebaklist, siteoption.host, (new StringBuilder("http://*.")).append(siteoption.host).toString(), 0, (new StringBuilder(".")).append(siteoption.host).toString());
				DomainCookies domaincookies1 = new DomainCookies(this, cookiemanager, cookiebaklist, siteoption.host, (new StringBuilder("http://")).append(siteoption.host).toString(), 0);
				DomainCookies domaincookies2 = new DomainCookies(this, cookiemanager, cookiebaklist, siteoption.host, (new StringBuilder("https://*.")).append(siteoption.host).toString(), 1, (new StringBuilder(".")).append(siteoption.host).toString());
				DomainCookies domaincookies3 = new DomainCookies(this, cookiemanager, cookiebaklist, siteoption.host, (new StringBuilder("https://")).append(siteoption.host).toString(), 1);
				// merge fills the first set, so the result keeps the url and Domain of the http
				// wildcard set. Every cookie of this host is written back under them. Each entry
				// keeps its own secure flag.
				DomainCookies domaincookies4 = merge(domaincookies, domaincookies1);
				DomainCookies domaincookies5 = merge(domaincookies4, domaincookies2);
				DomainCookies domaincookies6 = merge(domaincookies5, domaincookies3);
				ArrayList arraylist = new ArrayList();
				arraylist.addAll(siteoption.recentUrls);
				Iterator iterator1 = arraylist.iterator();
				while(iterator1.hasNext())  {
					String s = (String)iterator1.next();
					int l = s.indexOf("://");
					if(l >= 0) {
						int i1 = s.length();
						// skip the slashes after the scheme
						do {
							if(++l >= i1)
								break;
							if(s.charAt(l) != '/')
								break;
						} while(true);
						String s1 = s.substring(0, l);
						String s2 = s.substring(l);
						int j = s2.indexOf('/');
						String s3;
						DomainCookies domaincookies9;
						DomainCookies domaincookies7;
						DomainCookies domaincookies8;
						if(j > -1)
							s3 = s2.substring(0, j);
						else
							s3 = s2;
						// Secure -1 lets DomainCookies take the flag from the URL's scheme.
						domaincookies7 = new DomainCookies(this, cookiemanager, cookiebaklist, siteoption.host, (new StringBuilder(String.valueOf(s1))).append("*.").append(s2).toString(), -1, (new StringBuilder(".")).append(s3).toString());
						domaincookies8 = new DomainCookies(this, cookiemanager, cookiebaklist, siteoption.host, s, -1);
						domaincookies9 = merge(domaincookies6, domaincookies7);
						domaincookies9 = merge(domaincookies9, domaincookies8);
						domaincookies6 = domaincookies9;
					}
				}
				arraylist1.add(domaincookies6);
			} while(true);
			// Every cookie to keep is already held in arraylist1, so the store can be wiped before
			// rewriting.
			cookiebaklist.clear();
			try {
				cookiemanager.removeAllCookie();
			} catch(Exception e) {}
			Date date = new Date();
			// One year from now, in the GMT form the Expires attribute takes.
			date.setYear(1 + date.getYear());
			String s4 = (new StringBuilder("Expires=")).append(date.toGMTString()).append(";").toString();
			Iterator iterator2 = arraylist1.iterator();
			do{
				if(!iterator2.hasNext())
					break;
				DomainCookies domaincookies10 = (DomainCookies)iterator2.next();
				String s5;
				if(domaincookies10.domain == null)
					s5 = "";
				else
					s5 = (new StringBuilder("Domain=")).append(domaincookies10.domain).append("; ").toString();
				Iterator iterator3 = domaincookies10.entries.iterator();
				do {
					if(!iterator3.hasNext())
						break;
					CookieEntry cookieentry = (CookieEntry)iterator3.next();
					String s6;
					if(cookieentry.secure == 1)
						s6 = "Secure; ";
					else
						s6 = "";
					// Example: "id=42; Path=/; Domain=.a.b; Secure; Expires=<GMT date>;".
					String s7 = (new StringBuilder(String.valueOf(cookieentry.cookie))).append("; Path=/; ").append(s5).append(s6).append(s4).toString();
					cookiemanager.setCookie(domaincookies10.url, s7);
				} while(true);
			} while(true);
			// Persists the rewritten store. Message 107 is posted to the handler after 60 seconds.
			CookieSyncManager.getInstance().sync();
			NakedBrowserProActivity.handler.sendEmptyMessageDelayed(107, 60000L);
			return;
		}
	}
}
