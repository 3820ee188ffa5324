/*
 * Models one browser tab: a tab-bar button paired with a web view whose settings come from the
 * activity's shared preferences. The constructor inflates the button, builds and configures the
 * web view, may copy enable flags from the opening tab, starts a load, and leaves the view paused
 * until activate() resumes and selects it. suspend() saves the view into a Bundle and destroys it,
 * and restoreWebView() rebuilds the view and feeds that Bundle back through restoreState(). The
 * static activity, user agent, cookie method and timer flag are shared by every instance, and the
 * last tab constructed sets the activity.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syvofen.nakedbrowserpro.ChromeClient;
import com.syvofen.nakedbrowserpro.MyWebView;
import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;
import com.syvofen.nakedbrowserpro.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Also acts as the context menu listener for its own web view, registered in configureWebView.
 */
public final class BrowserTab implements View.OnCreateContextMenuListener {
	public Button tabButton;
	public MyWebView webView;
	public SiteOption siteOption;
	/**
	 * needsReload and reloadPath record a pending reload. forceReload sets them with a null path,
	 * and enableImages sets them with the host of the current URL.
	 */
	public boolean pendingNavigation, selected, hidden, suspended, complete,
			needsReload, linkTouched, secure, scriptEnabled, imagesEnabled,
			pluginsEnabled, hasPicture, closing;
	/**
	 * Created lazily as a random UUID by getTabId, or taken from a saved Bundle, so a restored tab
	 * can find its opener by id.
	 */
	private String tabId;
	public String url = "", title = "", reloadPath;
	/**
	 * A value of 100 means the tab is not loading; suspend() refuses to run below 100.
	 */
	public int progress = 100;
	/* if non-null, tab was opened from another */
	private BrowserTab opener = null;
	/* host name of the tab that opened this one */
	String openerHost = "";
	/* URL history of this tab, newest first */
	public ArrayList history = new ArrayList();
	/**
	 * Read only by setUrl: an https URL equal to this value does not set the secure flag.
	 */
	protected String lastUrl = "";
	/**
	 * Overwritten by every applyUserAgent call, so it holds the value most recently read from
	 * preferences by any tab.
	 */
	public static String userAgent = "";
	/**
	 * Static and replaced by each constructor call; createWebView, configureWebView and the menu
	 * code all use whichever activity was passed last.
	 */
	private static NakedBrowserProActivity activity;
	/**
	 * Filled on the first setThirdPartyCookies call and reused afterwards, so the reflective
	 * lookup runs once per process unless it fails.
	 */
	private static Method cookieMethod;
	/* true until the first web view has resumed the shared WebView timers */
	private static boolean timersResumed = true;

	/**
	 * Set by saveTabState, then read and cleared by restoreWebView after the view is rebuilt.
	 */
	public Bundle savedState;

	/* saved page position and scale */
	float scrollY, scrollX, contentWidth, scale = 150, contentHeight;

	/**
	 * A null url loads the home page, "no" creates the tab without loading, and any other value is
	 * loaded directly. The web view must exist before the opener's flags are copied, because the
	 * enable methods change its settings.
	 */
	public BrowserTab(NakedBrowserProActivity a, String url, BrowserTab opener) {
		activity = a;
		LayoutInflater inflater = (LayoutInflater) a
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tabButton = (Button) inflater.inflate(R.layout.tab_button, NakedBrowserProActivity.tabBar,
				false);
		// Above API 23 the top and bottom padding of the tab button is zeroed and the side padding
		// is kept.
		if(Build.VERSION.SDK_INT > 23)
			tabButton.setPadding(tabButton.getPaddingLeft(), 0, tabButton. getPaddingRight(), 0);
	    tabButton.setWidth( NakedBrowserProActivity.tabWidth);
		createWebView();
		if (opener != null) {
			// Flags are copied only from an opener that still has a pending reload; each enable
			// call passes false, so nothing reloads here.
			if (opener.needsReload) {
				// copy web view state from the opener, and its reload path
				this.needsReload = opener.needsReload;
				this.reloadPath = opener.reloadPath;
				// enable without reloading
				if (opener.scriptEnabled)
					enableScripts(false);
				if (opener.pluginsEnabled)
					enablePlugins(false);
				if (opener.imagesEnabled)
					enableImages(false);
				// make navigated tabs follow their parents status
				if (opener.pendingNavigation)
					markPending(false);
			}
			// Recorded now so getOpenerTab can later confirm that the opener is still on the same
			// host.
			this.openerHost = NakedBrowserProActivity.getHost(opener.url);
		}
		if (url == null) { // started from home
			this.loadHome();
		} else {
			if (!url.equals("no")) {
				this.webView.loadUrl(url);
			}
		}
		this.configureWebView();
		this.opener = opener;
		this.setDeselectedStyle();
		this.tabButton.setOnLongClickListener(new TabLongClickListener(this, a));
		NakedBrowserProActivity.updateTabBar();
		// New tabs stay paused; activate() resumes the view when the tab is selected.
		webView.pauseWebView();
	}

	/**
	 * Returns "" for a missing key so that later equals and toLowerCase calls on restored strings
	 * cannot meet null.
	 */
	private static String getBundleString(Bundle b, String name) {
		String s = b.getString(name);
		if (s != null)
			return s;
		return "";
	}

	@SuppressWarnings("deprecation")
	private void applySettings(WebSettings settings) {
		int tabboxHeight = Integer.valueOf(NakedBrowserProActivity.prefs.getString("_numtabrows", "2"));
		Button fakeButton = (Button)NakedBrowserProActivity.rootView.findViewById(R.id.spacerMinTabHeight);
		fakeButton.setMaxLines(tabboxHeight);
		tabButton.setMaxLines(tabboxHeight);
		if (webView != null) {
			webView.setZoomControlVisibility(NakedBrowserProActivity.prefs.getBoolean(
					"_zoombuttons", false));
			settings.setJavaScriptEnabled(NakedBrowserProActivity.prefs.getBoolean("_javascript", true));
			applyPluginState();
			settings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(NakedBrowserProActivity.prefs.getString(
					"_zoomlevel", "MEDIUM")));
			applyImagePolicy();
			applyPrefetchPolicy();
			settings.setLoadWithOverviewMode(NakedBrowserProActivity.prefs.getBoolean("_overview", false));
			settings.setSavePassword(NakedBrowserProActivity.prefs.getBoolean("_savepasswords", false));
			settings.setSaveFormData(NakedBrowserProActivity.prefs.getBoolean(
					"_saveformdata", false));
			// Below API 19 the algorithm is read from preferences. From 19 on it changes only if
			// the user opted in, and a missing TEXT_AUTOSIZING constant is ignored.
			if (Build.VERSION.SDK_INT < 19) {
				settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm
						.valueOf(NakedBrowserProActivity.prefs.getString("_layoutalgorithm",
								"NARROW_COLUMNS")));
			} else if (NakedBrowserProActivity.prefs.getBoolean("_layoutalgorithm19api", false)) {
				try {
					settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.valueOf("TEXT_AUTOSIZING"));
				} catch (IllegalArgumentException e) {
					// if algorithm isn't available
					// do nothing
				}
			}
			settings.setUseWideViewPort(NakedBrowserProActivity.prefs.getBoolean("_wideviewport", true));

			// Night mode is applied here only when it is switched on; an off setting leaves a new
			// view untouched.
			if (NakedBrowserProActivity.prefs.getBoolean("_nightmode", false)) {
				this.setNightMode(true);
			}

			// tab close method
			this.setTabCloseMethod(NakedBrowserProActivity.prefs.getString(
					"_tabclosemethod", "0").equals("2"));
			// Above API 13 the percentage text zoom is used (100 is unscaled); older versions take
			// a TextSize constant name.
			if (Build.VERSION.SDK_INT > 13) {
				settings.setTextZoom(NakedBrowserProActivity.prefs.getInt("_textzoom", 100));
			} else {
				settings.setTextSize(WebSettings.TextSize.valueOf(NakedBrowserProActivity.prefs.getString(
						"_textsize", "NORMAL")));
			}
			applyUserAgent();
			// The third-party cookie method exists only from API 21, hence the version test.
			if (Build.VERSION.SDK_INT > 20) {
				this.setThirdPartyCookies();
			}
		}
	}

	/**
	 * Preference value "2" selects swipe mode: a click selects the tab and a touch listener
	 * watches for swipes. Otherwise a click goes to the close listener, and the touch listener is
	 * cleared so that an earlier swipe listener does not linger.
	 */
	private void setTabCloseMethod(boolean swipeCloseMethod) {
		if (swipeCloseMethod) {
			tabButton.setOnClickListener(new TabSelectListener(this));
			tabButton.setOnTouchListener(new TabSwipeListener(this));
		} else {
			// default
			tabButton.setOnClickListener(new TabCloseClickListener(this));
			tabButton.setOnTouchListener(null);
		}
	}

	/**
	 * Uses one of two mechanisms. With jsNightMode the page gets a black background and the night
	 * script; otherwise the white view is colour-inverted through the "inverted" settings
	 * property.
	 */
	private void setNightMode(boolean nightvalue) {
		if (nightvalue) {
			if (NakedBrowserProActivity.jsNightMode) {
				webView.setBackgroundColor(Color.BLACK);
				applyNightScript();
			} else {
				webView.setBackgroundColor(Color.WHITE);
				MyWebView.invokeSetProperty(webView.getSettings(), "inverted", "true");
			}
		} else {
			webView.setBackgroundColor(Color.WHITE);
			// Inversion is undone through the property only when it is supported and the
			// jsnightmode preference is off; otherwise the script path below is taken.
			if (NakedBrowserProActivity.invertSupported
					&& !NakedBrowserProActivity.prefs.getBoolean("jsnightmode", false)) {
				MyWebView.invokeSetProperty(webView.getSettings(), "inverted", "false");
			} else {
				// script that removes the night style and restores the page's colours
				NakedBrowserProActivity.nightModeScript = "javascript:(function(){"
						+ "var f=function(w){while(1){var N=w.document.getElementById('NnmB');"
						+ "if(N&&N.parentNode){N.disabled=true;N.parentNode.removeChild(N);}else{break;}}"
						+ "setTimeout(function(){"
						+ "var a=w.document.getElementsByTagName('*');"
						+ "for(var i=0,m=Math.min(a.length,9999);i<m;i++){"
						+ "var e=a[i],bc=e.getAttribute('NnmbB'),lc=e.getAttribute('NnmlB'),tc=e.getAttribute('NnmtB');"
						+ "if(bc)e.style.setProperty('background-color',bc,'important');"
						+ "if(lc)e.style.setProperty('color',lc,'important');"
						+ "else if(tc)e.style.setProperty('color',tc,'important');"
						+ "}},0);};f(window);for(i=0;i<frames.length;i++){try{f(frames[i]);}catch(e){}}})()";
				// The script stored above repeatedly removes every element with id NnmB. After a
				// zero-delay timeout it restores colours saved in the NnmbB, NnmlB and NnmtB
				// attributes on at most 9999 elements, in the window and in every frame whose
				// access does not throw. Because nightModeScript is static, this also replaces the
				// script that applyNightScript loads for other tabs.
				applyNightScript();
			}
		}
	}

	/**
	 * Takes the text after the last dot as the extension. "a/b.PNG" gives "png", maps to image/png
	 * and returns true. "a/b.jpg?w=2" gives "jpg?w=2", gets no MIME type and returns false.
	 */
	private boolean isImageUrl() {
		int dot = this.url.lastIndexOf('.');
		if (dot > -1) {
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(this.url
					.substring(dot + 1).toLowerCase());
			if (mimeType != null && mimeType.startsWith("image/")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the tab as needing a reload with no restricted path, then loads the current URL again.
	 */
	private void forceReload() {
		needsReload = true;
		reloadPath = null;
		webView.loadUrl(url);
	}

	/**
	 * Used after a suspend: a new view is created and its settings applied, then the listeners are
	 * attached.
	 */
	private void rebuildViews() {
		createWebView();
		configureWebView();
	}

	/**
	 * Every view gets a fresh client pair, chosen by useAdBlockClient at creation time, so a later
	 * change to that flag affects only views built afterwards.
	 */
	private void createWebView() {
		this.webView = new MyWebView(activity, this);
		// WebView timers are process-wide, so only the first view created resumes them and later
		// views skip the call.
		if (timersResumed) {
			timersResumed = false;
			this.webView.resumeTimers();
		}
		WebSettings webSettings = webView.getSettings();
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		webSettings.setBuiltInZoomControls(true);
		this.applySettings(webSettings);
		webSettings.setAllowFileAccess(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// 2 * 1024 * 1024 + 512 * 1024 = 2,621,440 bytes, or 2.5 MiB.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 2 + 512 * 1024);
		webSettings.setAppCachePath(NakedBrowserProActivity.appCachePath);
		webSettings.setDatabasePath(NakedBrowserProActivity.databasePath);
		webSettings.setNeedInitialFocus(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		if (NakedBrowserProActivity.useAdBlockClient) {
			webView.setWebViewClient(new AdBlockWebClient(activity, this));
		} else {
			webView.setWebViewClient(new BrowserViewClient(activity, this));
		}
		webView.setWebChromeClient(new ChromeClient(activity, this));
	}

	/**
	 * The activity receives downloads and the tab builds the long-press menu for this view.
	 */
	private void configureWebView() {
		webView.setDownloadListener(activity);
		webView.setOnCreateContextMenuListener(this);
		webView.setMapTrackballToArrowKeys(false);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
	}

	/**
	 * Any exception, including a missing method, is swallowed, and the cookie policy of the view
	 * stays as it was. The preference default allows third-party cookies.
	 */
	private void setThirdPartyCookies() {
		// CookieManager.setAcceptThirdPartyCookies is looked up by reflection
		try {
			// get the method
			if (cookieMethod == null)
				cookieMethod = Class.forName("android.webkit.CookieManager")
						.getDeclaredMethod("setAcceptThirdPartyCookies",
								WebView.class, boolean.class);
			cookieMethod.invoke(CookieManager.getInstance(), this.webView,
					NakedBrowserProActivity.prefs.getBoolean("_allow3rdpartycookies", true));
		} catch (Exception e) {
		}
	}

	private void applyUserAgent() {
		userAgent = NakedBrowserProActivity.prefs.getString("_useragent", "android");
		this.webView.setUserAgent(userAgent);
	}

	/**
	 * Also called from deactivate, so deselection resets the background and the white text that
	 * activate changed to black.
	 */
	private void setDeselectedStyle() {
		tabButton.setBackgroundDrawable(activity.getResources().getDrawable(
				R.layout.deselected_tab));
		tabButton.setTextColor(Color.WHITE);
	}

	/**
	 * The field is cleared before destroy(), so suspend, restoreWebView and onPreferenceChanged,
	 * which test for null, treat the tab as having no view.
	 */
	private void destroyWebView() {
		if (this.webView != null) {
			MyWebView webviewToClose = this.webView;
			this.webView = null;
			webviewToClose.destroy();
		}
	}

	/**
	 * Returns the opener only while it is still on the host it had when this tab opened. If the
	 * opener has moved from a.com to b.com, the result is null.
	 */
	public BrowserTab getOpenerTab() {
		return ((opener != null) && NakedBrowserProActivity.getHost(this.opener.url).equals(
				this.openerHost)) ? opener : null;
	}

	/**
	 * A completed tab is pinned at 100 whatever p says. Below 100 the percentage is shown before
	 * the title, for example "40% News". At 100 the title alone is shown and cookies are synced.
	 */
	public void setProgress(int p) {
		if (complete) {
			this.progress = 100;
		} else {
			this.progress = p;
		}
		if (this.progress < 100) {
			tabButton.setText(progress + "% " + title);
		} else {
			tabButton.setText(title);
			CookieSyncManager.getInstance().sync();
			if (NakedBrowserProActivity.useAdBlockClient && Build.VERSION.SDK_INT == 24) {
				NakedBrowserProActivity.handler.sendMessageDelayed(
						NakedBrowserProActivity.handler.obtainMessage(124, this), 2549);
			}
		}
		// Only the selected tab drives the activity's progress display.
		if (selected)
			NakedBrowserProActivity.showProgress(this.progress);
	}

	/**
	 * A null Bundle does nothing. An empty Bundle is treated as a first load: no fields are read,
	 * restoredList stays null, and the current URL loads unless the title is "restored". A
	 * non-empty Bundle restores the fields and the back/forward list, and falls back to loading
	 * the URL when restoreState returns null.
	 */
	public void restoreState(Bundle b) {
		if (b != null) {
			WebBackForwardList restoredList = null;
			boolean firstLoad = b.isEmpty();
			if (!firstLoad) {
				setTitle(getBundleString(b, "CURRTITLE"));
				setUrl(getBundleString(b, "CURRURL"));
				this.opener = NakedBrowserProActivity.findTabById(getBundleString(b, "OPENERID"));
				this.openerHost = getBundleString(b, "OPENERHOST");
				// May be null when the key is missing; getTabId then makes a new id on demand.
				this.tabId = b.getString("MYID");
				this.history = b.getStringArrayList("TABHISTORY");
				if (this.history == null) {
					history = new ArrayList();
				}
				// The site rule is applied before the history is restored, so the restored page
				// loads under it.
				this.webView.applySiteRule(this.url, true);
				restoredList = this.webView.restoreState(b);
			}
			if (restoredList == null) { // new tab or restore failed
				if (!title.equals("restored"))
					this.webView.loadUrl(url);
			} else { // restored OK, also = bundle not empty
				// A picture is present only in Bundles saved by a suspend. The file is deleted
				// after use, so each file is read at most once.
				if (!firstLoad && b.containsKey("CURRPICTURE")) {
					this.hasPicture = true;
					// stored scroll position and scale of this view
					this.scrollY = b.getFloat("CURRSCROLLY");
					this.scrollX = b.getFloat("CURRSCROLLX");
					this.contentWidth = b.getFloat("CURRWIDTH");
					this.scale = b.getFloat("CURRSCALE");
					this.contentHeight = b.getFloat("CURRCONTENTHEIGHT");
					File pic = new File(b.getString("CURRPICTURE"));
					webView.restorePicture(b, pic);
					pic.delete();
				}
				this.webView.requestFocusSafe(163);
			}
		}
	}

	/**
	 * Keeps the newest entry at index 0, skips a repeat of the newest entry, and caps the list at
	 * 49. At 49 entries an add makes 50, and remove(49) drops the oldest, leaving 49.
	 */
	public void addHistory(String toAdd) {
		if (!history.isEmpty() && toAdd.equals(history.get(0)))
			return; // a visit is reported by both the view client and the chrome client
		history.add(0, toAdd); // add to list start
		while (history.size() > 49) {
			history.remove(49); // clip long list
		}
	}

	/* the open-tabs list shows titles; message 127 rebuilds it */
	public void refreshTitleView() {
		NakedBrowserProActivity.handler.sendEmptyMessage(127);
	}

	/**
	 * Runs when load is set, or when this tab is selected and the message differs from the current
	 * one. Pending 114 messages are cancelled first so the delayed series restarts from this call,
	 * and the black overlay tagged NmO is added only if none exists.
	 */
	void showOverlay(String msg, boolean load) {
		if (load || (selected && !msg.equals(NakedBrowserProActivity.overlayMessage))) {
			NakedBrowserProActivity.handler.removeMessages(114);
			NakedBrowserProActivity.overlayMessage = msg;
			if (NakedBrowserProActivity.contentFrame.findViewWithTag("NmO") == null) {
				FrameLayout overlay = new FrameLayout(activity);
				overlay.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				overlay.setTag("NmO");
				overlay.setBackgroundColor(Color.BLACK);
				// Inserted at index 1 when the frame already has children, or at index 0 when it
				// is empty.
				NakedBrowserProActivity.contentFrame.addView(overlay, NakedBrowserProActivity.contentFrame.getChildCount() > 0 ? 1
						: 0);
			}
			if (load)
				NakedBrowserProActivity.handler.sendEmptyMessageDelayed(114, 101);
			NakedBrowserProActivity.handler.sendEmptyMessageDelayed(114, 699);
			NakedBrowserProActivity.handler.sendEmptyMessageDelayed(114, 1299);
			NakedBrowserProActivity.handler.sendEmptyMessageDelayed(114, 1999);
			// Unlike the earlier 114 messages, this last one carries arg1 = 1.
			NakedBrowserProActivity.handler.sendMessageDelayed(
					NakedBrowserProActivity.handler.obtainMessage(114, 1, 0), 2999);
		}
	}

	/**
	 * API 8 and later take the PluginState enum; older versions take the boolean setter. Passing
	 * reload = true reloads the page and shows a toast.
	 */
	public void enablePlugins(boolean reload) {
		this.pluginsEnabled = true;
		if (Build.VERSION.SDK_INT > 7) {
			this.webView.getSettings().setPluginState(
					WebSettings.PluginState.ON);
		} else {
			this.webView.getSettings().setPluginsEnabled(true);
		}
		if (reload) {
			this.forceReload();
			activity.showToast("Temporarily turning on plugins.");
		}
	}

	/**
	 * The preference names a PluginState constant, and valueOf throws on an unknown name. Below
	 * API 8, any value except "OFF" turns plugins on.
	 */
	public void applyPluginState() {
		String pluginState = NakedBrowserProActivity.prefs.getString("_plugins", "ON_DEMAND");
		if (Build.VERSION.SDK_INT > 7) {
			this.webView.getSettings().setPluginState(
					WebSettings.PluginState.valueOf(pluginState));
		} else {
			this.webView.getSettings().setPluginsEnabled(!pluginState.equals("OFF"));
		}
	}

	/**
	 * The tab row count is applied even without a web view, because it only changes buttons. Other
	 * keys are skipped while the view is destroyed; a rebuilt view reads them again in
	 * applySettings.
	 */
	public void onPreferenceChanged(String key) {
		if (key.equals("_numtabrows")) {
			int tabboxHeight = Integer.valueOf(NakedBrowserProActivity.prefs.getString("_numtabrows", "2"));
			Button fakeButton = (Button)NakedBrowserProActivity.rootView.findViewById(R.id.spacerMinTabHeight);
			fakeButton.setMaxLines(tabboxHeight);
			tabButton.setMaxLines(tabboxHeight);
		} else if (this.webView != null) {
			if (key.equals("_useragent")) {
				applyUserAgent();
			} else if (key.equals("_nightmode")) {
				this.setNightMode(NakedBrowserProActivity.prefs.getBoolean("_nightmode", false));
			} else if (key.equals("_imagepolicy")) {
				this.applyImagePolicy();
			} else if (key.equals("_javascript")) {
				this.webView.getSettings().setJavaScriptEnabled(NakedBrowserProActivity.prefs.getBoolean("_javascript", true));
			} else if (key.equals("_wideviewport")) {
				this.webView.getSettings().setUseWideViewPort(NakedBrowserProActivity.prefs.getBoolean("_wideviewport", true));
			} else if (key.equals("_zoombuttons")) {
				this.webView.setZoomControlVisibility(NakedBrowserProActivity.prefs.getBoolean("_zoombuttons", false));
			} else if (key.equals("_saveformdata")) {
				this.webView.getSettings().setSaveFormData(NakedBrowserProActivity.prefs.getBoolean("_saveformdata", false));
			} else if (key.equals("_savepasswords")) {
				this.webView.getSettings().setSavePassword(NakedBrowserProActivity.prefs.getBoolean("_savepasswords", false));
			} else if (key.equals("_overview")) {
				this.webView.getSettings().setLoadWithOverviewMode(NakedBrowserProActivity.prefs.getBoolean("_overview", false));
			} else if (key.equals("_plugins")) {
				applyPluginState();
			} else if (key.equals("_zoomlevel")) {
				this.webView
						.getSettings()
						.setDefaultZoom(
								WebSettings.ZoomDensity.valueOf(NakedBrowserProActivity.prefs.getString("_zoomlevel", "MEDIUM")));
			} else if (key.equals("_prefetchpolicy")) {
				this.applyPrefetchPolicy();
			} else if (key.equals("_textsize")) {
				this.webView
						.getSettings()
						.setTextSize(
								WebSettings.TextSize.valueOf(NakedBrowserProActivity.prefs.getString("_textsize", "NORMAL")));
			} else if (key.equals("_textzoom")) {
				// Text zoom changes only above API 13, matching applySettings.
				if (Build.VERSION.SDK_INT > 13)
					this.webView.getSettings().setTextZoom(NakedBrowserProActivity.prefs.getInt("_textzoom", 100));
			} else if (key.equals("_tabclosemethod")) {
				setTabCloseMethod(NakedBrowserProActivity.prefs.getString("_tabclosemethod", "0").equals("2"));
			} else if (key.equals("_layoutalgorithm")) {
				this.webView
						.getSettings()
						.setLayoutAlgorithm(
								WebSettings.LayoutAlgorithm.valueOf(NakedBrowserProActivity.prefs.getString("_layoutalgorithm", "NARROW_COLUMNS")));
			} else if (key.equals("_layoutalgorithm19api")) {
				// Turning this preference off sets NORMAL here, whereas applySettings leaves the
				// algorithm unchanged when it is off.
				String layoutAlgorithm = (NakedBrowserProActivity.prefs.getBoolean(
						"_layoutalgorithm19api", false)) ? "TEXT_AUTOSIZING"
						: "NORMAL";
				this.webView
						.getSettings()
						.setLayoutAlgorithm(
								WebSettings.LayoutAlgorithm.valueOf(layoutAlgorithm));
			} else if (key.equals("_allow3rdpartycookies")) {
				this.setThirdPartyCookies();
			}
		}
	}

	/**
	 * Sets the per-tab scriptEnabled flag, which a child tab copies when its opener needs a
	 * reload.
	 */
	public void enableScripts(boolean reload) {
		this.scriptEnabled = true;
		this.webView.getSettings().setJavaScriptEnabled(true);
		if (reload) {
			this.forceReload();
		}
	}

	/**
	 * Policy "0" turns prefetch on, "1" turns it on only on a fast connection, and "2" turns it
	 * off. Any other value changes nothing, and exceptions from the reflective call are swallowed.
	 */
	public void applyPrefetchPolicy() {
		String prefetchPolicy = NakedBrowserProActivity.prefs.getString("_prefetchpolicy", "2");
		try {
			if (prefetchPolicy.equals("0"))
				MyWebView.invokeLinkPrefetch(this.webView.getSettings(), true);
			else if (prefetchPolicy.equals("1")) {
				if (NakedBrowserProActivity.fastConnection)
					MyWebView.invokeLinkPrefetch(this.webView.getSettings(), true);
				else
					MyWebView.invokeLinkPrefetch(this.webView.getSettings(), false);
			} else if (prefetchPolicy.equals("2"))
				MyWebView.invokeLinkPrefetch(this.webView.getSettings(), false);
		} catch (Exception e) {
		}
	}

	/**
	 * Guards setUrl, which calls toLowerCase and would throw on null.
	 */
	void setUrlIfNotNull(String aUrl) {
		if (aUrl != null) {
			setUrl(aUrl);
		}
	}

	/**
	 * With reload set, or above API 18 when the current URL names an image file, the page reloads
	 * at once. Otherwise the reload is deferred and tied to the host of the current URL.
	 */
	public void enableImages(boolean reload) {
		this.imagesEnabled = true;
		this.webView.getSettings().setLoadsImagesAutomatically(true);
		if (reload || (Build.VERSION.SDK_INT > 18 && isImageUrl())) {
			this.forceReload();
		} else {
			this.needsReload = true;
			this.reloadPath = SiteOptions.hostOf(url);
		}
	}

	/**
	 * A tab whose images were enabled by hand ignores the policy. Otherwise "0" loads images, "1"
	 * loads them only on a fast connection, "2" blocks them, and other values change nothing.
	 */
	public void applyImagePolicy() {
		String imagePolicy = NakedBrowserProActivity.prefs.getString("_imagepolicy", "0");

		try {
			if (imagePolicy.equals("0") || this.imagesEnabled)
				this.webView.getSettings().setLoadsImagesAutomatically(true);
			else if (imagePolicy.equals("1")) {
				if (NakedBrowserProActivity.fastConnection) {
					this.webView.getSettings().setLoadsImagesAutomatically(true);
				} else
					this.webView.getSettings().setLoadsImagesAutomatically(false);
			} else if (imagePolicy.equals("2"))
				this.webView.getSettings().setLoadsImagesAutomatically(false);
		} catch (Exception e) {
		}
	}

	public void setUrl(String aUrl) {
		secure = aUrl.toLowerCase().startsWith("https") && !aUrl.equals(lastUrl);
		url = aUrl;
		if (selected) {
			NakedBrowserProActivity.showUrl(aUrl, false);
		}
	}

	public void markPending(boolean forceReload) {
		this.pendingNavigation = true;
		if (forceReload) {
			this.forceReload();
		}
	}

	public void setTitle(String title) {
		this.title = title;
		tabButton.setText(title);
	}

	/**
	 * The web view is restored before it is resumed, because a suspended tab has no view until
	 * restoreWebView rebuilds it.
	 */
	public void activate(boolean closeIfSelected) {
		// An already selected tab is closed when closeIfSelected is set. Otherwise a suspended view is
		// rebuilt, resumed and selected.
		if (selected && closeIfSelected) {
			requestClose();
		} else {
			tabButton.setTextColor(Color.BLACK);
			this.restoreWebView();
			this.webView.resumeWebView();
			activity.selectTab(this);
			selected = true;
		}
		if (NakedBrowserProActivity.jsNightMode)
			showOverlay("", true); // dark covers webview
	}

	/**
	 * Succeeds only when a view exists and progress has reached 100, so a loading tab is kept
	 * alive. Italic text on the button marks the suspended tab until restoreWebView sets it back
	 * to normal.
	 */
	public boolean suspend() {
		if (this.webView != null && progress >= 100) {
			tabButton
					.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
			// save state and thumbnail to bundle before destroying the view
			this.saveTabState(true);
			this.destroyWebView();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true only when the view had to be rebuilt. savedState is cleared after use; when it
	 * is null, restoreState does nothing and the new view stays blank.
	 */
	public boolean restoreWebView() {
		if (this.webView == null) {
			tabButton
					.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
			this.rebuildViews();
			this.restoreState(this.savedState);
			this.savedState = null;
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	public Bundle saveTabState(boolean onSuspend) {
		Bundle b = new Bundle();
		WebBackForwardList backForwardList = this.webView.saveState(b);
		if (onSuspend && backForwardList != null) {
			File pic = new File(NakedBrowserProActivity.pictureDir, this.webView.hashCode()
					+ ".wvp");
			if (this.webView.savePicture(b, pic))
				b.putString("CURRPICTURE", pic.getPath());
		}
		b.putString("CURRURL", url);
		b.putString("CURRTITLE", title);
		b.putFloat("CURRSCROLLY", webView.getScrollY());
		b.putFloat("CURRSCROLLX", webView.getScrollX());
		b.putFloat("CURRWIDTH", webView.getWidth());
		b.putFloat("CURRSCALE", webView.getScale());
		b.putFloat("CURRCONTENTHEIGHT", webView.getContentHeight());
		b.putString("OPENERID", opener != null ? opener.getTabId() : "");
		b.putString("OPENERHOST", openerHost);
		b.putString("MYID", this.getTabId());
		b.putStringArrayList("TABHISTORY", this.history);
		this.savedState = b;
		return b;
	}

	/**
	 * Pausing assumes the view exists, so it runs only on a tab that has not been suspended.
	 */
	public void deactivate() {
		this.setDeselectedStyle();
		this.selected = false;
		if (suspended)
			suspended = false;
		this.webView.pauseWebView();
	}

	public void requestClose() {
		activity.closeTab(this);
	}

	/**
	 * When JavaScript is already on and no 113 message is pending for this tab, the script just
	 * loads. Otherwise JavaScript is turned on, the script loads, and one 113 message is posted
	 * for this tab after 699 ms. A pending message is removed first, so at most one is queued per
	 * tab.
	 */
	public void applyNightScript() {
		// JavaScript is switched on to run the night mode script
		boolean hadPendingMessage = false;
		if (NakedBrowserProActivity.handler.hasMessages(113, this)) {
			hadPendingMessage = true;
			NakedBrowserProActivity.handler.removeMessages(113, this);
		}
		try {
			WebSettings ws = this.webView.getSettings();
			if (ws.getJavaScriptEnabled() && !hadPendingMessage) {
				this.webView.loadUrlSafe(NakedBrowserProActivity.nightModeScript);
			} else {
				ws.setJavaScriptEnabled(true);
				this.webView.loadUrlSafe(NakedBrowserProActivity.nightModeScript);
				NakedBrowserProActivity.handler.sendMessageDelayed(
						NakedBrowserProActivity.handler.obtainMessage(113, this), 699);
			}
		} catch (NullPointerException e) {
			// web view may already be gone
		}
	}

	/**
	 * The activity prepares the home page before its URL is loaded.
	 */
	public void loadHome() {
		activity.prepareHomePage();
		this.webView.loadUrl(NakedBrowserProActivity.homeUrl);
	}

	public String getTabId() {
		if (tabId == null)
			tabId = UUID.randomUUID().toString();
		return tabId;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is built only for this tab's web view while gestureState is 0, and not for text
		// fields.
		if (v instanceof WebView && webView.gestureState == 0) {
			WebView.HitTestResult result = webView.getHitTestResult();
			if (result != null) {
				int type = result.getType();
				if (type != WebView.HitTestResult.EDIT_TEXT_TYPE) {
					// The hit's extra (a link, image URL, phone number or address) is stored on
					// the activity, whose click handler receives every item added below.
					NakedBrowserProActivity.contextMenuExtra = result.getExtra();
					menu.setHeaderTitle(NakedBrowserProActivity.contextMenuExtra);
					switch (type) {
					case WebView.HitTestResult.PHONE_TYPE:
						menu.add(0, 3, 0, "Copy phone number").setOnMenuItemClickListener(
								activity);
						break;
					case WebView.HitTestResult.EMAIL_TYPE:
						menu.add(0, 223, 0, "Copy email address")
								.setOnMenuItemClickListener(activity);
						menu.add(0, 224, 0, "Copy link URL").setOnMenuItemClickListener(
								activity);
						break;
					case WebView.HitTestResult.GEO_TYPE:
						menu.add(0, 3, 0, "Copy address").setOnMenuItemClickListener(
								activity);
						break;
					case WebView.HitTestResult.IMAGE_TYPE:
						menu.add(0, 3, 0, "Copy image URL").setOnMenuItemClickListener(
								activity);
						menu.add(0, 4, 0, "Save image").setOnMenuItemClickListener(
								activity);
						menu.add(0, 2, 0, "View image in new tab")
								.setOnMenuItemClickListener(activity);
						menu.add(0, 5, 0, "Share image URL").setOnMenuItemClickListener(
								activity);
						break;
					case WebView.HitTestResult.SRC_ANCHOR_TYPE: {
						// link menu
						String linkAction = NakedBrowserProActivity.prefs.getString(
								"linklongpressaction", "0");
						// A configured long-press action is replaced by the plain menu when a link
						// was touched and the finger went down less than 1251 ms ago.
						if ((!linkAction.equals("0") && this.linkTouched)
								&& System.currentTimeMillis()
										- this.webView.downTime < 1251) {
							linkAction = "0";
						}
						// forceContextMenu shows the menu even when an action is configured, and
						// it is reset so that it applies only once.
						if (!linkAction.equals("0")
								&& !NakedBrowserProActivity.forceContextMenu) {
							if (linkAction.equals("1")) {
								if (!NakedBrowserProActivity.prefs
										.getBoolean("topmenuonload", false)) {
									activity.showToast("opened in background tab");
								}
								if (Build.VERSION.SDK_INT > 18)
									NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler
											.obtainMessage(128, webView));
								// Setting gestureState to 3 stops a later long press from
								// rebuilding the menu until the state returns to 0.
								activity.handleLinkAction(1);
								webView.gestureState = 3;
							} else {
								if (Build.VERSION.SDK_INT > 18)
									NakedBrowserProActivity.handler
											.sendEmptyMessage(111);
								else
									activity.handleLinkAction(2);
							}
						} else {
							NakedBrowserProActivity.forceContextMenu = false;
							menu.add(0, 0, 0, "Open")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 1, 0, "Open in new tab")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 2, 0, "Open in new tab & VIEW")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 3, 0, "Copy link")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 4, 0, "Download")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 5, 0, "Share link")
									.setOnMenuItemClickListener(activity);
						}
						break;
					}
					// Same action logic as for links, but using the 100-range item ids, plus the
					// image items 2 to 5.
					case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
						// image link menu
						String imageLinkAction = NakedBrowserProActivity.prefs.getString(
								"linklongpressaction", "0");
						if ((!imageLinkAction.equals("0") && this.linkTouched)
								&& System.currentTimeMillis()
										- this.webView.downTime < 1251) {
							imageLinkAction = "0";
						}
						if (!imageLinkAction.equals("0")
								&& !NakedBrowserProActivity.forceContextMenu) {
							// Action "1" opens the link in a background tab and any other non-zero
							// action uses 102; unlike plain links, the API 18 test plays no part
							// here.
							if (imageLinkAction.equals("1")) { // load in background
																// tab
								if (!NakedBrowserProActivity.prefs
										.getBoolean("topmenuonload", false)) {
									activity.showToast("opened in background tab");
								}
								if (Build.VERSION.SDK_INT > 18)
									NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler
											.obtainMessage(128, webView));
								activity.handleLinkAction(101);
								webView.gestureState = 3;
							} else {
								activity.handleLinkAction(102);
							}
						} else {
							NakedBrowserProActivity.forceContextMenu = false;
							menu.add(0, 100, 0, "Open")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 101, 0, "Open in new tab")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 102, 0, "Open in new tab & VIEW")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 103, 0, "Copy link")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 3, 0, "Copy image URL")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 4, 0, "Save image")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 104, 0, "Download linked content")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 105, 0, "Share link")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 5, 0, "Share image URL")
									.setOnMenuItemClickListener(activity);
							menu.add(0, 2, 0, "View image in new tab")
									.setOnMenuItemClickListener(activity);
						}
						break;
					}
					// Any other hit type, such as plain text, starts text selection instead of
					// showing a menu.
					default:
						webView.startTextSelection(true);
					}
				}
			}
		}
	}

}
