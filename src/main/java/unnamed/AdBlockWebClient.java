package unnamed;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

/**
 * Blocks requests when a keyword appears anywhere in the URL or the host matches exactly. While
 * the tab has a pending navigation, matches are let through.
 */
final class AdBlockWebClient extends BrowserViewClient {
    // Empty response served in place of a blocked request
    private static final WebResourceResponse BLOCKED_RESPONSE = new WebResourceResponse(null, null, new ByteArrayInputStream(new byte[0]));

    public AdBlockWebClient(NakedBrowserProActivity activity, BrowserTab browserTab) {
        super(activity, browserTab);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        // The URL is lowercased once, so a keyword or host containing uppercase letters never
        // matches.
        String toLowerCase = url.toLowerCase();
        Iterator it = NakedBrowserProActivity.blockedKeywords.iterator();
        while (it.hasNext()) {
            if (toLowerCase.contains((String) it.next())) {
                if (this.tab.pendingNavigation) {
                    return null;
                }
                // A keyword hit is blocked unless one of the filter patterns allows it
                Iterator it2 = NakedBrowserProActivity.filterPatterns.iterator();
                do {
                    if (!it2.hasNext()) {
                        NakedBrowserProActivity.hasBlockedContent = true;
                        return BLOCKED_RESPONSE;
                    }
                } while (!((FilterPattern) it2.next()).matches(toLowerCase));
                return null;
            }
        }
        int indexOf = toLowerCase.indexOf("://") + 3;
        int indexOf2 = toLowerCase.indexOf('/', indexOf);
        if (indexOf2 > 0) {
            toLowerCase = toLowerCase.substring(indexOf, indexOf2);
        } else {
            toLowerCase = toLowerCase.substring(indexOf);
        }
        // Hosts need an exact match, so subdomains of a listed host are not blocked.
        Iterator it3 = NakedBrowserProActivity.blockedHosts.iterator();
        while (it3.hasNext()) {
            if (toLowerCase.equals((String) it3.next())) {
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
