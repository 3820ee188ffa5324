/*
 * Answers a WebView geolocation prompt from the index picked in a dialog. Indexes 0 and 1 allow or
 * deny once. Indexes 2 and 3 do the same, then store "y" or "n" for the host in SiteOptions
 * against the current tab and ask the activity to refresh that tab's site rules. The origin
 * answers the callback, while the host is the storage key. Any other index leaves the callback
 * unanswered.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class GeolocationDialogListener implements DialogInterface.OnClickListener {

    final NakedBrowserProActivity activity;
    private final GeolocationPermissions.Callback callback;
    private final String origin;
    private final String host;

    public GeolocationDialogListener(NakedBrowserProActivity activity,
            GeolocationPermissions.Callback callback,
            String origin, String host) {
        this.activity = activity;
        this.callback = callback;
        this.origin = origin;
        this.host = host;
    }

    /**
     * retain is always false, so WebView never remembers the answer. A remembered choice is stored
     * only in SiteOptions, keyed by host.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        // Allow for this request only; nothing is stored.
        case 0:
            callback.invoke(origin, true, false);
            return;

        // Deny for this request only; nothing is stored.
        case 1:
            callback.invoke(origin, false, false);
            return;

        // allow and remember for this site
        case 2:
            callback.invoke(origin, true, false);
            SiteOptions.setGeolocation(
                    NakedBrowserProActivity.currentTab,
                    host, "y");
            NakedBrowserProActivity.refreshSiteRules(NakedBrowserProActivity.currentTab);
            return;

        // deny and remember for this site
        case 3:
            callback.invoke(origin, false, false);
            SiteOptions.setGeolocation(
                    NakedBrowserProActivity.currentTab,
                    host, "n");
            NakedBrowserProActivity.refreshSiteRules(NakedBrowserProActivity.currentTab);
            return;
        }
    }
}
