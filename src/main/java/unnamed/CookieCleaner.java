/*
 * Cuts the WebView cookie store down to the sites pinned in SiteOptions. applyWhitelist first
 * drops session and expired cookies. It wipes everything if the whitelist is off or nothing is
 * pinned. Otherwise it gathers each pinned host's cookies into a DomainCookies set, falling back
 * to the backup map from readBackupCookies. It then wipes the store, writes the gathered cookies
 * back with a one-year expiry and syncs.
 */
package unnamed;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public final class CookieCleaner {
	/**
	 * Static, so readBackupCookies reads preferences through the activity given to the most recent
	 * constructor call.
	 */
	private static NakedBrowserProActivity activity;

	public CookieCleaner(NakedBrowserProActivity activity) {
		CookieCleaner.activity = activity;
	}

	// Adds to the first set every cookie of the second set that it does not hold yet.
	private static DomainCookies merge(DomainCookies target, DomainCookies source) {
		ArrayList missing;
		Iterator iterator;
		missing = new ArrayList();
		iterator = source.entries.iterator();
		// Lookups use target as it was before the call, because missing entries are appended only
		// at the end; a cookie repeated in source is therefore added each time it appears.
		do {
			if(!iterator.hasNext()) {
				target.entries.addAll(missing);
				return target;
			}
			CookieEntry cookieEntry = (CookieEntry)iterator.next();
			// Entries match only on the whole trimmed name=value string; the secure flag is not
			// compared.
			if(!target.containsCookie(cookieEntry)) {
				missing.add(cookieEntry);
			}
		} while(true);
	}

	// The "c" preference holds one cookie string per line, the "u" preference holds
	// "index<TAB>url" lines that map a URL to one of those cookie strings.
	private HashMap readBackupCookies() {
		ArrayList cookieLines;
		HashMap backupCookies;
		cookieLines = new ArrayList();
		StringTokenizer cookieTokens = new StringTokenizer(activity.getPrefString("cookiewhitelistbackupc", ""), "\n");
		do {
			if(!cookieTokens.hasMoreTokens()) {
				int count = cookieLines.size() - 1;
				backupCookies = new HashMap();
				StringTokenizer urlTokens = new StringTokenizer(activity.getPrefString("cookiewhitelistbackupu", ""), "\n");
				do {
					if(!urlTokens.hasMoreTokens())
						return backupCookies;
					String line = urlTokens.nextToken();
					int tabIndex = line.indexOf('\t');
					if(tabIndex >= 1) {
						int cookieIndex = Integer.parseInt(line.substring(0, tabIndex));
						// Accepted indexes run from 1 to count, which is -1 with no cookie lines.
						// With three cookie lines, "2<TAB>url" maps the third line, while "0" or
						// "3" is dropped. A non-numeric index makes parseInt throw, and a repeated
						// URL keeps its last line.
						if(cookieIndex >= 1 && cookieIndex <= count)
							backupCookies.put(line.substring(tabIndex+1), (String)cookieLines.get(cookieIndex));
					}
				} while(true);
			}
			cookieLines.add(cookieTokens.nextToken());
		} while(true);
	}

	public void applyWhitelist() {
		CookieManager cookiemanager = CookieManager.getInstance();
		try {
			cookiemanager.removeSessionCookie();
		} catch(Exception e) { }
		try {
			cookiemanager.removeExpiredCookie();
		} catch(Exception e) { }
		ArrayList siteoptions = SiteOptions.getPinnedOptions();
		if(!NakedBrowserProActivity.cookieWhitelistEnabled || siteoptions.size() == 0) {
			try {
				cookiemanager.removeAllCookie();
				return;
			} catch(Exception e) { }
			return;
		} else {
			ArrayList keptCookies = new ArrayList();
			HashMap backupCookies = readBackupCookies();
			Iterator iterator = siteoptions.iterator();
			do {
				if(!iterator.hasNext())
					break;
				SiteOption siteoption = (SiteOption)iterator.next();
				// Base sets for the pinned host cover both schemes, each with and without "*.",
				// and their 0 or 1 fixes the Secure attribute; only the wildcard sets carry a
				// Domain of "." plus the host.
				DomainCookies httpWildcardCookies = new DomainCookies(this, cookiemanager, backupCookies, siteoption.host, "http://*." + siteoption.host, 0, "." + siteoption.host);
				DomainCookies httpCookies = new DomainCookies(this, cookiemanager, backupCookies, siteoption.host, "http://" + siteoption.host, 0);
				DomainCookies httpsWildcardCookies = new DomainCookies(this, cookiemanager, backupCookies, siteoption.host, "https://*." + siteoption.host, 1, "." + siteoption.host);
				DomainCookies httpsCookies = new DomainCookies(this, cookiemanager, backupCookies, siteoption.host, "https://" + siteoption.host, 1);
				// merge returns its first argument, so hostCookies is the http wildcard set
				// itself, and every cookie gathered for this host is written back under that set's
				// url and domain.
				DomainCookies httpMerged = merge(httpWildcardCookies, httpCookies);
				DomainCookies httpsWildcardMerged = merge(httpMerged, httpsWildcardCookies);
				DomainCookies hostCookies = merge(httpsWildcardMerged, httpsCookies);
				ArrayList recentUrls = new ArrayList();
				recentUrls.addAll(siteoption.recentUrls);
				Iterator urlIterator = recentUrls.iterator();
				while(urlIterator.hasNext())  {
					String url = (String)urlIterator.next();
					int hostStart = url.indexOf("://");
					if(hostStart >= 0) {
						int length = url.length();
						// skip the slashes after the scheme
						do {
							if(++hostStart >= length)
								break;
							if(url.charAt(hostStart) != '/')
								break;
						} while(true);
						String scheme = url.substring(0, hostStart);
						String hostAndPath = url.substring(hostStart);
						int slashIndex = hostAndPath.indexOf('/');
						String urlHost;
						DomainCookies merged;
						DomainCookies wildcardCookies;
						DomainCookies urlCookies;
						if(slashIndex > -1)
							urlHost = hostAndPath.substring(0, slashIndex);
						else
							urlHost = hostAndPath;
						// Secure -1 lets DomainCookies take the flag from the URL scheme; merge
						// uses only the entries of these sets, not their url or domain.
						wildcardCookies = new DomainCookies(this, cookiemanager, backupCookies, siteoption.host, scheme + "*." + hostAndPath, -1, "." + urlHost);
						urlCookies = new DomainCookies(this, cookiemanager, backupCookies, siteoption.host, url, -1);
						merged = merge(hostCookies, wildcardCookies);
						merged = merge(merged, urlCookies);
						hostCookies = merged;
					}
				}
				keptCookies.add(hostCookies);
			} while(true);
			// Every cookie to keep is already held in keptCookies, so the store can be wiped before
			// rewriting.
			backupCookies.clear();
			try {
				cookiemanager.removeAllCookie();
			} catch(Exception e) {}
			Date date = new Date();
			// Expiry is one year from now; without one, the rewritten cookies would be session
			// cookies, which removeSessionCookie drops at the start of the next pass.
			date.setYear(1 + date.getYear());
			String expires = "Expires=" + date.toGMTString() + ";";
			Iterator keptIterator = keptCookies.iterator();
			do{
				if(!keptIterator.hasNext())
					break;
				DomainCookies kept = (DomainCookies)keptIterator.next();
				String domainAttribute;
				if(kept.domain == null)
					domainAttribute = "";
				else
					domainAttribute = "Domain=" + kept.domain + "; ";
				Iterator entryIterator = kept.entries.iterator();
				do {
					if(!entryIterator.hasNext())
						break;
					CookieEntry cookieentry = (CookieEntry)entryIterator.next();
					String secureAttribute;
					if(cookieentry.secure == 1)
						secureAttribute = "Secure; ";
					else
						secureAttribute = "";
					// A secure entry of a wildcard set becomes, for example, "a=1; Path=/;
					// Domain=.example.com; Secure; Expires=...;".
					String cookie = cookieentry.cookie + "; Path=/; " + domainAttribute + secureAttribute + expires;
					cookiemanager.setCookie(kept.url, cookie);
				} while(true);
			} while(true);
			CookieSyncManager.getInstance().sync();
			NakedBrowserProActivity.handler.sendEmptyMessageDelayed(107, 60000L);
			return;
		}
	}
}
