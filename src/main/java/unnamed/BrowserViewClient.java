/*
 * Handles the WebView callbacks for one browser tab and turns them into tab state, dialogs and app
 * launches. Page start and finish update the tab's URL, title, progress, bars and site rules, and
 * a finished page with a saved picture starts a timed scroll restore loop with
 * ScrollRestoreRunnable. HTTP auth, SSL errors and form resubmission each either answer at once or
 * show a dialog, and that dialog's listener objects complete the handler and reset fields on this
 * client. Links are checked in shouldOverrideUrlLoading, which keeps ordinary web pages in the
 * view and hands other URLs to installed apps, YouTube or the market.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvofen.nakedbrowserpro.MyWebView;
import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;
import com.syvofen.nakedbrowserpro.R;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BrowserViewClient extends WebViewClient {

    /**
     * Last realm reported per host, written by onReceivedHttpAuthRequest; static, so one map is
     * shared by every tab's client.
     */
    public static HashMap authRealms = new HashMap();
    /**
     * Time in milliseconds of the last relayout started by onScaleChanged.
     */
    private long lastScaleTime;
    /**
     * Passes made by the current scroll restore loop; reset to 0 whenever the loop ends.
     */
    private int scrollRetryCount;
    protected BrowserTab tab;
    // The user's last answer to the certificate warning, which stands for the page's later errors.
    boolean sslRefused;
    /**
     * Messages of the open form resubmission prompt; a non-null resendMessage means a prompt is
     * showing, and the dialog listeners send one of them and clear both.
     */
    Message resendMessage;
    Message dontResendMessage;
    private NakedBrowserProActivity activity;
    /**
     * Class names, in resolver order, of the activities that open a sample http page; built on the
     * first link that reaches the intent step and kept for the process.
     */
    private static ArrayList browserActivityNames;
    private static int browserActivityCount;

    public BrowserViewClient(NakedBrowserProActivity activity, BrowserTab tab) {
        this.activity = activity;
        this.tab = tab;
    }

    /**
     * Builds the sign-in dialog from the basic_authentication layout; OK passes the typed
     * credentials through AuthPositiveClickListener, and both the cancel button and dismissal
     * cancel the handler through their own listeners.
     */
    private void showHttpAuthDialog(final HttpAuthHandler handler, final String host, final String realm, final ViewGroup webView) {
        final View view = LayoutInflater.from(activity).inflate(R.layout.basic_authentication, webView, false);
        final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle("Sign in to " + host + " - " + realm).setView(view)
                .setPositiveButton(android.R.string.ok, new AuthPositiveClickListener(this, view, host, realm, handler))
                .setNegativeButton(android.R.string.cancel, new AuthCancelClickListener(this, handler))
                .setOnCancelListener(new AuthCancelListener(this, handler)).create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
        view.findViewById(R.id.username_edit).requestFocus();
    }

    /**
     * Each pass zooms back to the saved scale and posts a ScrollRestoreRunnable 100 ms later,
     * which scrolls and returns here through restoreScroll. The loop ends once hasPicture is
     * cleared, as key scrolling does, or the retry limit is passed, and ending zeroes every saved
     * scroll, size and scale value.
     */
    private void restoreScrollPosition(WebView view) {
        // Post-increment lets counts 0 to 150 run, so 151 passes, about 15 seconds at 100 ms each,
        // before the reset.
        if (!tab.hasPicture || scrollRetryCount++ > 150) {
            tab.hasPicture = false;
            scrollRetryCount = 0;
            tab.scrollX = tab.scrollY = tab.contentHeight = tab.contentWidth = tab.scale = 0;
        } else {
            ((MyWebView)view).zoomToScale(tab.scale, false);
            view.postDelayed(new ScrollRestoreRunnable(this, view), 100);
        }
    }

    // Lets ScrollRestoreRunnable continue the private scroll restore loop.
    static void restoreScroll(BrowserViewClient client, WebView view) {
        client.restoreScrollPosition(view);
    }

    /**
     * Posts three message 118s in this order: an empty string, the link's URL, then about:blank;
     * called after each link is handed to another app.
     */
    private static void sendUrlMessages(String url) {
        NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler.obtainMessage(
                118, ""));
        NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler.obtainMessage(
                118, url));
        NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler.obtainMessage(
                118, "about:blank"));
    }

    /**
     * Lowercase extensions that keep a link's file in the WebView instead of offering it to other
     * apps.
     */
    private static final String[] pageExtensions = {
        "html",
        "htm",
        "cgi",
        "php",
        "jpg",
        "jpeg",
        "gif"
    };

    private static boolean isYoutubeUrl(String url) {
        boolean value = false;
        int i = url.indexOf("://");
        String urlStripped = null;
        if (i < 0) {
            return value;
        } else {
            urlStripped = url.substring(i + 3);
        }
        if (urlStripped.startsWith("www.")) {
            urlStripped = urlStripped.substring(4);
        } else if (urlStripped.startsWith("m.")) {
            urlStripped = urlStripped.substring(2);
        }
        value = urlStripped.startsWith("youtube.") || urlStripped.startsWith("youtu.be");
        return value;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // API 20 and below record every update; above that, only updates whose URL equals the
        // view's current URL are recorded.
        if (android.os.Build.VERSION.SDK_INT <= 20 || url.equals(view.getUrl())) {
            if (NakedBrowserProActivity.historyEnabled && !NakedBrowserProActivity.isIgnoredUrl(url)) {
                // The visit goes to both the shared history store and the tab's own history list.
                HistoryAdapter.recordVisitFlagged(url, isReload);
                tab.addHistory(url);
            }
        }
    }

    @Override
    public void onFormResubmission(final WebView view, final Message resend,
            final Message dontResend) {
        // Only the selected tab with no prompt already open asks; a background tab, or a request
        // arriving while a prompt is open, resends immediately.
        if (tab.selected && resendMessage == null) {
            resendMessage = resend;
            dontResendMessage = dontResend;
            final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setMessage("Would you like to resubmit the form?")
                    .setPositiveButton(android.R.string.ok, new FormResubmitPositiveListener(this))
                    .setNegativeButton(android.R.string.cancel, new FormResubmitNegativeListener(this))
                    .setOnCancelListener(new FormResubmitCancelListener(this)).create();
            alertDialog.show();
        } else {
            resend.sendToTarget();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // The first non-https resource on a secure page clears the flag, so later resources skip
        // this block.
        if (tab.secure
                && !url.toLowerCase().startsWith("https")) {
            tab.secure = false;
            if (tab.selected) {
                NakedBrowserProActivity.urlBar.setSecure(false);
                // lastUrl holds the page already warned about, or seen while in the background, so
                // each page gives at most one toast.
                if (tab.url.equals(tab.lastUrl)) {
                    return;
                }
                activity.showToast("Site has insecure elements.");
            }
            tab.lastUrl = tab.url;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (android.os.Build.VERSION.SDK_INT > 18) {
            tab.setTitle(view.getTitle());
            if (NakedBrowserProActivity.prefs.getString("_imagepolicy", "0").equals("1")) {
                int iSlash = url.lastIndexOf('/');
                if (iSlash > 7) {
                    String suffix = url.substring(iSlash).toLowerCase();
                    // With image policy "1", a finished URL naming a .jpg, .png, .gif or .jpeg
                    // file while the view is not loading images calls tab.enableImages(false).
                    if ((suffix.contains(".jpg") || suffix.contains(".png") ||
                            suffix.contains(".gif") || suffix.contains(".jpeg")) &&
                            !view.getSettings().getLoadsImagesAutomatically()) {
                        tab.enableImages(false);
                    }
                }
            }
        }
        if (NakedBrowserProActivity.showProgress) {
            tab.applyNightScript();
        }
        // Clears the closing flag that onPageStarted set for the length of the load.
        tab.closing = false;
        tab.setProgress(100);
        // A saved picture means a position to restore: zoom back first, then start the retry loop.
        if (tab.hasPicture) {
            ((MyWebView)view).zoomToScale(tab.scale, false);
            restoreScrollPosition(view);
        }
        if (NakedBrowserProActivity.hideOnScroll) {
            if (NakedBrowserProActivity.canHide()) {
                NakedBrowserProActivity.hideBars();
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        tab.closing = true;
        CookieSyncManager.getInstance().resetSync();
        tab.setUrl(url);
        tab.setTitle("...");
        boolean scriptAppliedOnByRule = false;
        if (android.os.Build.VERSION.SDK_INT > 18) {
            tab.setProgress(10);
        }
        try {
            if (view.getSettings().getJavaScriptEnabled()) {
                tab.webView.loadUrlSafe("javascript:console.log=function(){};");
            }
        } catch (NullPointerException e) { }
        // Above API 20, any queued message 112 is removed and a new one for this tab is posted one
        // second later, so quick page starts leave only one pending. On API 20 and below,
        // applySiteRule is told true instead.
        if (android.os.Build.VERSION.SDK_INT > 20) {
            NakedBrowserProActivity.handler.removeMessages(112);
            NakedBrowserProActivity.handler.sendMessageDelayed(NakedBrowserProActivity.handler.obtainMessage(112, tab), 1000);
        } else {
            scriptAppliedOnByRule = true;
        }
        // If the tab's view reference throws a NullPointerException, the callback's own view gets
        // the rule.
        try {
            tab.webView.applySiteRule(url, scriptAppliedOnByRule);
        } catch (NullPointerException e) {
            ((MyWebView)view).applySiteRule(url, scriptAppliedOnByRule);
        }
        activity.updateUi();
        if (NakedBrowserProActivity.hideOnScroll) {
            NakedBrowserProActivity.showBars();
        }
        if (!NakedBrowserProActivity.networkConnected) {
            ((MyWebView)view).setNetworkAvailableSafe(false);
        }
        if (NakedBrowserProActivity.showProgress) {
            tab.showOverlay(url, false);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view,
            HttpAuthHandler handler, String host, String realm) {
        // The realm is stored before any answer, so the map is filled even when the request is
        // cancelled.
        authRealms.put(host, realm);
        String[] usernamePassword;
        // Saved credentials for this host and realm are sent at once when the handler allows it
        // and exactly a name and a password come back; otherwise the selected tab asks and a
        // background tab cancels.
        if (handler.useHttpAuthUsernamePassword() && view != null
                && (usernamePassword = view.getHttpAuthUsernamePassword(host, realm)) != null
                && usernamePassword.length == 2) {
            handler.proceed(usernamePassword[0], usernamePassword[1]);
        } else if (tab.selected) {
            showHttpAuthDialog(handler, host, realm, view);
        } else {
            handler.cancel();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        // Every SSL error marks the tab insecure. sameSite is true when the page was already
        // current at the previous SSL error or insecure resource, since both of those update
        // lastUrl.
        tab.secure = false;
        boolean sameSite = tab.lastUrl.equals(tab.url);
        tab.lastUrl = tab.url;
        // Background tabs never show a dialog: with warnings on they cancel, and with warnings off
        // they proceed.
        if (!tab.selected) {
            if (NakedBrowserProActivity.prefs.getBoolean("securitywarnings", true)) {
                handler.cancel();
            } else {
                handler.proceed();
            }
        } else {
            boolean proceedNow = false;
            NakedBrowserProActivity.urlBar.setSecure(false);
            String errorMessage = "";
            // One sentence per flag present, in a fixed order; an expired certificate from an
            // untrusted authority gives two sentences, and no known flag still yields "Invalid
            // certificate."
            if (error.hasError(SslError.SSL_UNTRUSTED)) {
                errorMessage = "Certificate not from a trusted authority. ";
            }
            if (error.hasError(SslError.SSL_IDMISMATCH)) {
                errorMessage = errorMessage + "Certificate does not match site's host name. ";
            }
            if (error.hasError(SslError.SSL_EXPIRED)) {
                errorMessage = errorMessage + "Expired certificate. ";
            }
            if (error.hasError(SslError.SSL_NOTYETVALID)) {
                errorMessage = errorMessage + "Certificate not yet valid. ";
            }
            if (error.hasError(SslError.SSL_DATE_INVALID)) {
                errorMessage = errorMessage + "Invalid certificate date. ";
            }
            if (error.hasError(SslError.SSL_INVALID) || errorMessage.equals("")) {
                errorMessage = errorMessage + "Invalid certificate.";
            }
            final boolean warn = NakedBrowserProActivity.prefs.getBoolean("securitywarnings", true);
            if (tab.url.toLowerCase().startsWith("http:") && !warn) {
                proceedNow = true;
            }
            // An http tab URL with warnings off proceeds silently. With warnings on, the first
            // error on a page shows the dialog, whose buttons set sslRefused; later errors on the
            // same page are cancelled silently after a refusal. Warnings off on other URLs, or an
            // earlier acceptance, proceed with a toast.
            if (proceedNow) {
                handler.proceed();
            } else if (warn && !sameSite) {
                new AlertDialog.Builder(activity)
                        .setTitle("Security Error")
                        .setMessage(errorMessage)
                        .setPositiveButton(android.R.string.ok, new SslProceedClickListener(this, handler))
                        .setNegativeButton(android.R.string.cancel, new SslCancelClickListener(this, handler))
                        .show();
            } else if (warn && sslRefused) {
                handler.cancel();
            } else {
                activity.showToast("SSL error: " + errorMessage);
                handler.proceed();
            }
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        if (MyWebView.zoomMode > 0) {
            return;
        } else {
            long time = System.currentTimeMillis();

            // At most one relayout per 500 ms: a change 499 ms after the last is ignored, and one
            // at 500 ms runs.
            if (time - lastScaleTime > 499) {
                lastScaleTime = time;
                try {
                    tab.webView.relayoutPage();
                } catch (NullPointerException e) { }
            }
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        // Space key-down pages the view via message 125 with 2, or -2 with Shift, dropping any
        // queued 125 first so presses don't stack; clearing hasPicture ends a scroll restore loop
        // at its next pass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SPACE && event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.dismissMenus();
            tab.hasPicture = false;
            NakedBrowserProActivity.handler.removeMessages(125);
            NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler.obtainMessage(125,
                    event.isShiftPressed() ? -2 : 2, 0));
        } else if (tab.selected) {
            activity.handleKeyEvent(event);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (!tab.selected) {
            return false;
        }
        final int keyCode = event.getKeyCode();
        final int action = event.getAction();
        boolean retVal = false;
        // With shortcut keys on, only keys the window counts as shortcuts are taken, and the arrow
        // handling is skipped.
        if (NakedBrowserProActivity.useShortcutKeys) {
            retVal = activity.getWindow().isShortcutKey(keyCode, event);
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Any arrow, shifted or not, dismisses menus and ends a scroll restore loop;
                    // only unshifted arrows may scroll.
                    activity.dismissMenus();
                    tab.hasPicture = false;
                    if (!event.isShiftPressed()) {
                        if (action == KeyEvent.ACTION_DOWN) {
                            // Outside key scroll mode, key-down on Down or Up steps the page via
                            // message 125 with 1 or -1; Left and Right are never consumed.
                            if (!NakedBrowserProActivity.keyScrollMode) {
                                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                    NakedBrowserProActivity.handler.removeMessages(125);
                                    NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler.obtainMessage(
                                            125, 1, 0));
                                    retVal = true;
                                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                    NakedBrowserProActivity.handler.removeMessages(125);
                                    NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler.obtainMessage(
                                            125, -1, 0));
                                    retVal = true;
                                }
                            }
                        } else if (action == KeyEvent.ACTION_UP) {
                            if (NakedBrowserProActivity.keyScrollMode) {
                                // In key scroll mode, releasing Down or Up jumps the activity's
                                // current tab, which may differ from this client's tab, to the
                                // bottom or top.
                                try {
                                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                        final float scaledHeight = NakedBrowserProActivity.currentTab.webView.getContentHeight() * NakedBrowserProActivity.currentTab.webView.getScale();
                                        // maxY is the scaled content height minus the view height,
                                        // floored at 0: content 2000 at scale 1.5 in an 800-pixel
                                        // view gives 3000 - 800 = 2200.
                                        final int maxY = (int)scaledHeight - NakedBrowserProActivity.currentTab.webView.getHeight();
                                        NakedBrowserProActivity.currentTab.webView.scrollTo(NakedBrowserProActivity.currentTab.webView.getScrollX(), Math.max(maxY, 0));
                                        retVal = true;
                                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                        NakedBrowserProActivity.currentTab.webView.scrollTo(NakedBrowserProActivity.currentTab.webView.getScrollX(), 0);
                                        retVal = true;
                                    }
                                } catch (NullPointerException e) { }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return retVal;
    }

    /**
     * Returns true when the link is dealt with outside this view. Checks run in order: the
     * background tab request, the file, ftp and mailto handlers, then, for non-about: URLs, a
     * filter keeping page links in the view, intent resolution and fallbacks, YouTube, and any
     * other app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        final MyWebView mwv = (MyWebView)view;
        // A pending nbcc: marker naming this tab's id, in key scroll mode, opens the link in a
        // background tab and clears the marker; outside that mode the marker stays.
        if (NakedBrowserProActivity.pendingTabUrl != null &&
                NakedBrowserProActivity.pendingTabUrl.startsWith("nbcc:") &&
                NakedBrowserProActivity.pendingTabUrl.substring(5).equals(tab.getTabId())) {
            if (NakedBrowserProActivity.keyScrollMode) {
                NakedBrowserProActivity.pendingTabUrl = null;
                activity.openUrlInTab(url, false, tab);
                activity.showToast("opened in background tab");
                return true;
            }
        }
        String nonRedirectUrl = url.toLowerCase();
        if (MyWebView.openFileUrl(url, nonRedirectUrl) || MyWebView.openFtp(url, nonRedirectUrl) || MyWebView.openMailto(url, nonRedirectUrl)) {
            handled = true;
        } else if (!nonRedirectUrl.startsWith("about:")) {
            final boolean isYoutubeUrl = isYoutubeUrl(nonRedirectUrl);
            if ((nonRedirectUrl.startsWith("http://") ||
                    nonRedirectUrl.startsWith("https://") ||
                    nonRedirectUrl.startsWith("file:///")) &&
                    !isYoutubeUrl &&
                    (!nonRedirectUrl.contains("play.google.com/store/") || !nonRedirectUrl.contains("?id=")) &&
                    (!nonRedirectUrl.contains("plus.google.com/hangouts/") || !nonRedirectUrl.contains("hip=%2b"))) {
                int iQuery = nonRedirectUrl.indexOf('?');
                if (iQuery > 0) {
                    nonRedirectUrl = nonRedirectUrl.substring(0, iQuery);
                }
                int iOctothorpe = nonRedirectUrl.indexOf('#');
                if (iOctothorpe > 0) {
                    nonRedirectUrl = nonRedirectUrl.substring(0, iOctothorpe);
                }
                int iDot = nonRedirectUrl.indexOf('.');
                int iRedundantSlash = nonRedirectUrl.indexOf('/', iDot);
                if (iRedundantSlash < 0 || nonRedirectUrl.endsWith("/")) {
                    mwv.restoreTopMenu();
                    return handled;
                }
                int iSlash = nonRedirectUrl.lastIndexOf('/');
                String suffix = nonRedirectUrl.substring(iSlash + 1);
                int iSuffixdot = suffix.lastIndexOf('.');
                if (iSuffixdot <= 0 || suffix.endsWith(".")) {
                    mwv.restoreTopMenu();
                    return handled;
                }
                nonRedirectUrl = suffix.substring(iSuffixdot + 1);
                for (String ext : pageExtensions) {
                    if (nonRedirectUrl.equals(ext)) {
                        mwv.restoreTopMenu();
                        return handled;
                    }
                }
            }
            Intent intent;
            try {
                // Parses intent: URIs as well as plain ones; an unparsable URL returns false and
                // loads in the view.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return handled;
            }
            // The browser list is built once per process from the activities that answer a sample
            // http page.
            if (browserActivityNames == null) {
                browserActivityNames = new ArrayList();
                try {
                    Intent sampleIntent = Intent.parseUri("http://t.co/z.htm", Intent.URI_INTENT_SCHEME);
                    List<ResolveInfo> browserActivities = activity.getPackageManager().queryIntentActivities(sampleIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo ri : browserActivities) {
                        browserActivityNames.add(ri.activityInfo.name);
                    }
                } catch (URISyntaxException e) { }
                browserActivityCount = browserActivityNames.size();
            }
            List<ResolveInfo> intentActivities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Resolving to exactly the same activities, in the same order, as a web page means no
            // app claims the link, so it stays in the view. With no browsers found, matches stays
            // 0 and this check never keeps a link.
            if (intentActivities.size() == browserActivityCount) {
                int matches = 0;
                for (ResolveInfo ri : intentActivities) {
                    if (!ri.activityInfo.name.equals(browserActivityNames.get(matches++))) {
                        matches = -1;
                        break;
                    }
                }
                if (matches > 0) {
                    mwv.restoreTopMenu();
                    return handled;
                }
            }
            // When no activity takes the intent, true is returned either way, so the view never
            // loads the original URL.
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                if (nonRedirectUrl.startsWith("intent:") && url.contains("fallback_url=")) {
                    String fallbackUrl = url.substring(url.indexOf("fallback_url=") + 13);
                    int i = fallbackUrl.indexOf(';');
                    if (i > 0) {
                        fallbackUrl = fallbackUrl.substring(0, i);
                    }
                    fallbackUrl = URLDecoder.decode(fallbackUrl);
                    // Only a web address may stand in for the app.
                    if (URLUtil.isNetworkUrl(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                        return true;
                    }
                }
                String fallbackPackage = intent.getPackage();
                // Without a usable fallback, the selected tab opens a market search for the
                // intent's package, and the tab's URL is set back from the view.
                if (tab.selected && fallbackPackage != null) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pname:" + fallbackPackage));
                    marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    activity.startActivity(marketIntent);
                    tab.setUrlIfNotNull(tab.webView.getUrl());
                }
                return true;
            }
            // Limits the launch to browsable activities and clears any explicit component, and on
            // API 15 and up the selector's too, so a link cannot name the activity it starts.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            if (android.os.Build.VERSION.SDK_INT > 14) {
                Intent selector = intent.getSelector();
                if (selector != null) {
                    selector.addCategory(Intent.CATEGORY_BROWSABLE);
                    selector.setComponent(null);
                }
            }
            intent.putExtra(activity.getPackageName() + "called_itself", view.getUrl());
            // YouTube links from the selected tab, other than intent: URLs, try the YouTube app
            // before the general launch.
            if (isYoutubeUrl && tab.selected && !nonRedirectUrl.startsWith("intent:")) {
                if (android.os.Build.VERSION.SDK_INT > 16 && android.os.Build.VERSION.SDK_INT < 21) {
                    // On API 17 to 20 with forceyoutubeapp on, the first resolved activity whose
                    // class name lies in the YouTube app's package is started directly.
                    if (NakedBrowserProActivity.prefs.getBoolean("forceyoutubeapp", false)) {
                        try {
                            // open the YouTube app directly
                            List<ResolveInfo> urlActivities = activity.getPackageManager().queryIntentActivities(
                                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME), PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo ri : urlActivities) {
                                if (ri.activityInfo.name.contains("com.google.android.youtube.")) {
                                    Intent appIntent = new Intent(Intent.ACTION_MAIN, Uri.parse(url));
                                    appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    appIntent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                                    activity.startActivity(appIntent);
                                    tab.setUrlIfNotNull(tab.webView.getUrl());
                                    sendUrlMessages(url);
                                    return true;
                                }
                            }
                        } catch (Exception e) { }
                    }
                }
                // Next, the app answering the YouTube site over http, then https, is checked, and
                // it gets the link if it is the YouTube package; a null resolve result throws and
                // is swallowed, falling through to the general launch.
                String[] urls = {"http://www.youtube.com/", "https://www.youtube.com/"};
                try {
                    for (int u = 0; u < urls.length; ++u) {
                        ResolveInfo ri = activity.getPackageManager().resolveActivity(Intent.parseUri(urls[u], Intent.URI_INTENT_SCHEME), PackageManager.MATCH_DEFAULT_ONLY);
                        String packageName = ri.activityInfo.packageName;
                        if (packageName.equals("com.google.android.youtube")) {
                            Intent appIntent = new Intent(Intent.ACTION_MAIN, Uri.parse(url));
                            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                            activity.startActivity(appIntent);
                            tab.setUrlIfNotNull(tab.webView.getUrl());
                            sendUrlMessages(url);
                            return true;
                        }
                    }
                } catch (Exception e) { }
            }
            try {
                // Only the selected tab launches; startActivityIfNeeded returns false when this
                // activity would itself take the intent, leaving the link to the view.
                if (tab.selected && activity.startActivityIfNeeded(intent, -1)) {
                    tab.setUrlIfNotNull(tab.webView.getUrl());
                    sendUrlMessages(url);
                    return true;
                }
            } catch (ActivityNotFoundException e) { }
            mwv.restoreTopMenu();
        }
        return handled;
    }
}
