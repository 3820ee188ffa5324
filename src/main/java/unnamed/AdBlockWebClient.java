/*
 * Screens each resource request a WebView makes against the activity's static block lists and
 * answers blocked ones with an empty response. The URL is lowercased and checked for any blocked
 * keyword substring, and the first hit is blocked unless a filter pattern matches the whole URL.
 * Otherwise its host part must equal a blocked host exactly to be blocked. Every block sets the
 * activity's shared hasBlockedContent flag, and returning null lets the WebView load the request
 * normally.
 */
package unnamed;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

final class AdBlockWebClient extends BrowserViewClient {
    // Empty response served in place of a blocked request
    private static final WebResourceResponse BLOCKED_RESPONSE = new WebResourceResponse(null, null, new ByteArrayInputStream(new byte[0]));

    public AdBlockWebClient(NakedBrowserProActivity activity, BrowserTab browserTab) {
        super(activity, browserTab);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        String lowercase = url.toLowerCase();
        Iterator keywordIterator = NakedBrowserProActivity.blockedKeywords.iterator();
        while (keywordIterator.hasNext()) {
            if (lowercase.contains((String) keywordIterator.next())) {
                // While the tab has a navigation pending, a match is passed through instead of
                // blocked.
                if (this.tab.pendingNavigation) {
                    return null;
                }
                // A keyword hit is blocked unless one of the filter patterns allows it
                Iterator patternIterator = NakedBrowserProActivity.filterPatterns.iterator();
                // The loop exits as soon as one pattern matches. The first keyword hit decides the
                // outcome, so the host list is never consulted for that URL.
                do {
                    if (!patternIterator.hasNext()) {
                        NakedBrowserProActivity.hasBlockedContent = true;
                        return BLOCKED_RESPONSE;
                    }
                } while (!((FilterPattern) patternIterator.next()).matches(lowercase));
                return null;
            }
        }
        int hostStart = lowercase.indexOf("://") + 3;
        int hostEnd = lowercase.indexOf('/', hostStart);
        if (hostEnd > 0) {
            lowercase = lowercase.substring(hostStart, hostEnd);
        } else {
            lowercase = lowercase.substring(hostStart);
        }
        Iterator hostIterator = NakedBrowserProActivity.blockedHosts.iterator();
        while (hostIterator.hasNext()) {
            if (lowercase.equals((String) hostIterator.next())) {
                if (this.tab.pendingNavigation) {
                    return null;
                }
                NakedBrowserProActivity.hasBlockedContent = true;
                return BLOCKED_RESPONSE;
            }
        }
        return null;
    }
}
