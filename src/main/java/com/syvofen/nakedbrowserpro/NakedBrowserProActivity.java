package com.syvofen.nakedbrowserpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewDatabase;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import unnamed.BlackFrameLayout;
import unnamed.BookmarkAdapter;
import unnamed.BookmarkEntry;
import unnamed.BrowserMessageHandler;
import unnamed.BrowserTab;
import unnamed.ConnectivityReceiver;
import unnamed.CookieCleaner;
import unnamed.FilterPattern;
import unnamed.GeolocationDialogListener;
import unnamed.GestureTouchListener;
import unnamed.HistoryAdapter;
import unnamed.UrlListAdapter;
import unnamed.IconArrayAdapter;
import unnamed.IconEntry;
import unnamed.NfcPushHelper;
import unnamed.NightModeMenuListener;
import unnamed.OpenUriClickListener;
import unnamed.OverlayRemoveTask;
import unnamed.SearchSuggestTask;
import unnamed.SiteOption;
import unnamed.SiteOptions;
import unnamed.StartupTask;
import unnamed.DelayedStartupTask;

/**
 * The browser window. Its state is static, as the classes around it expect: the tabs, the views
 * they draw into and the settings are shared, and the most recently created activity owns them.
 */
public class NakedBrowserProActivity extends Activity implements MenuItem.OnMenuItemClickListener, DownloadListener, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/* The window */
	/* urlField names the URL bar too */
	public static MyEditText urlBar, urlField;
	public static View rootView, mainLayout, contentView, toolbar, bookmarkLayout;
	public static ViewGroup contentFrame, tabBar;
	public static Button titleButton;
	public static BaseAdapter menuAdapter;
	private static Button stopReloadButton, userAgentButton, javaScriptButton, contentRuleButton;
	private static View controlPanel, pageMenuButton, contentPolicyButton, locationButton, resetButton;
	private static ViewGroup pageArea, suggestContainer;
	private static HorizontalScrollView tabScroller;
	private static ListView urlList;
	public static boolean toolbarOnTop = true, hideOnScroll, bottomMenuMode, urlBarAtBottom;
	/* false while Android reports no connectivity: a page that starts then is told the network is down */
	public static boolean networkConnected = true;
	public static boolean tabListShown, suggestTouchStarted, forceContextMenu, hasBlockedContent, showProgress;

	/* Tabs */
	public static ArrayList tabs = new ArrayList();
	public static BrowserTab currentTab;
	public static int currentTabIndex, tabWidth;
	private static final ArrayList closedTabs = new ArrayList();
	/* the tabs by last use, the most recent last */
	private static final ArrayList usedTabs = new ArrayList();
	private static int tabCacheThreshold = 6;
	private static boolean initialized;

	/* Helpers the activity creates */
	public static BrowserMessageHandler handler;
	/* preferences is the same default store */
	public static SharedPreferences prefs, preferences;
	public static BookmarkAdapter bookmarks, bookmarkManager;
	public static SiteOptions siteRuleWhitelist;
	public static final MimeTypes mimeType = new MimeTypes();
	public static Runnable startupCallback;
	private static HistoryAdapter historyAdapter;
	private static UrlListAdapter urlListAdapter;
	private static CookieCleaner cookieCleaner;
	private static ConnectivityReceiver connectivityReceiver;
	private static PowerManager.WakeLock wakeLock;
	/* the activity that owns the window */
	private static NakedBrowserProActivity running;

	/* Pages and paths */
	public static String homeUrl = "", startPage, appCachePath, databasePath;
	public static File pictureDir;
	public static ValueCallback fileUploadCallback;

	/* History, site rules, blocking, agents, night mode */
	public static boolean historyEnabled = true, delayedHistoryRefresh, useAdBlockClient, cookieWhitelistEnabled;
	public static boolean jsNightMode, invertSupported, fastConnection = true;
	public static String ruleSite, menuTargetUrl, nightModeScript = "";
	/* Darkens the page and its frames: a style tagged NnmB, and each element's colours kept in the
	   attributes that BrowserTab's undo script restores (NnmbB background, NnmlB link, NnmtB text). */
	private static final String NIGHT_SCRIPT = "javascript:(function(){"
			+ "var f=function(w){var d=w.document;if(!d.getElementById('NnmB')){var s=d.createElement('style');s.id='NnmB';"
			+ "s.textContent='html,body{background-color:#000 !important}';(d.head||d.documentElement).appendChild(s);}"
			+ "var a=d.getElementsByTagName('*');"
			+ "for(var i=0,m=Math.min(a.length,9999);i<m;i++){var e=a[i],l=e.tagName=='A';"
			+ "if(!e.getAttribute('NnmbB')){var c=w.getComputedStyle(e);e.setAttribute('NnmbB',c.backgroundColor);e.setAttribute(l?'NnmlB':'NnmtB',c.color);}"
			+ "e.style.setProperty('background-color','#000','important');e.style.setProperty('color',l?'#8cf':'#ccc','important');"
			+ "}};f(window);for(var i=0;i<frames.length;i++){try{f(frames[i]);}catch(e){}}})()";
	public static ArrayList blockedKeywords = new ArrayList(), blockedHosts = new ArrayList(), filterPatterns = new ArrayList();
	public static final ArrayList userAgentNames = new ArrayList(Arrays.asList("android", "desktop", "iphone"));
	public static final ArrayList userAgentStrings = new ArrayList(Arrays.asList(null,
			"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36",
			"Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"));

	/* Gestures and screen metrics, in pixels */
	public static int screenTop, screenBottom, screenLeft, screenRight, edgeSize, cornerSize, swipeDistance, dismissDistance;
	public static int touchSlop, tapSlop, swipeSlop, swipeCrossSlop, dragSlop, halfTouchSlop, longSwipeSlop;
	public static boolean twoFingerGestures = true, tapHidesMenus = true, tagTouches, linkTouched, keyScrollMode;
	public static boolean scrollModeKeys, scrollModeButtons, scrollModeTouch, useShortcutKeys;

	/* Scratch state shared with the handler and the clients */
	public static String pendingData, pendingTabUrl, overlayMessage, contextMenuExtra, contextText;
	private static String suggestQuery = "", noSuggestPrefix;
	/* the words of the find open in each page; a page with no find open has none */
	private static final WeakHashMap findWords = new WeakHashMap();
	private static View customView;
	private static WebChromeClient.CustomViewCallback customViewCallback;

	/**
	 * MIME types by file extension. load() builds Android's table off the UI thread, so the first
	 * download does not wait for it.
	 */
	public static final class MimeTypes {
		private MimeTypeMap map;

		public void load() {
			map = MimeTypeMap.getSingleton();
		}

		/* The given type, or the one the file name's extension names when none is given. */
		String typeOf(String url, String contentDisposition, String given) {
			if (given != null && given.length() > 0 && !given.equals("application/octet-stream"))
				return given;
			final String name = URLUtil.guessFileName(url, contentDisposition, null);
			return (map == null ? MimeTypeMap.getSingleton() : map)
					.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.setDefaultValues(this, R.xml.prefs, true);
		PreferenceManager.setDefaultValues(this, R.xml.prefs_browser_data, true);
		preferences = prefs = PreferenceManager.getDefaultSharedPreferences(this);
		CookieSyncManager.createInstance(this);
		setContentView(R.layout.main);
		handler = new BrowserMessageHandler(this);
		running = this;
		rootView = findViewById(R.id.rootView);
		mainLayout = findViewById(R.id.mainLayout);
		toolbar = findViewById(R.id.toolbar);
		tabBar = (ViewGroup) findViewById(R.id.tabBar);
		tabScroller = (HorizontalScrollView) findViewById(R.id.tabScroller);
		pageArea = (ViewGroup) findViewById(R.id.pageArea);
		contentFrame = (ViewGroup) findViewById(R.id.contentFrame);
		contentView = contentFrame;
		controlPanel = findViewById(R.id.controlPanel);
		titleButton = (Button) findViewById(R.id.titleButton);
		stopReloadButton = (Button) findViewById(R.id.btStopReload);
		userAgentButton = (Button) findViewById(R.id.btUserAgent);
		javaScriptButton = (Button) findViewById(R.id.btJavaScript);
		contentRuleButton = (Button) findViewById(R.id.btContentRule);
		pageMenuButton = findViewById(R.id.btPageMenu);
		contentPolicyButton = findViewById(R.id.btContentPolicy);
		locationButton = findViewById(R.id.btLocation);
		resetButton = findViewById(R.id.btReset);
		suggestContainer = (ViewGroup) findViewById(R.id.suggestContainer);
		urlList = (ListView) findViewById(R.id.lvHistoryAndSuggestions);
		urlField = urlBar = (MyEditText) findViewById(R.id.urlBar);
		urlBar.frame = findViewById(R.id.urlFrame);
		// Where the layout puts the bars; with the toolbar at the bottom, the bottom menu is the whole menu bar.
		toolbarOnTop = ((ViewGroup) rootView).getChildAt(0) == toolbar;
		bottomMenuMode = !toolbarOnTop;
		urlBarAtBottom = ((ViewGroup) mainLayout).indexOfChild(urlBar.frame) > ((ViewGroup) mainLayout).indexOfChild(pageArea);
		// The bookmarks panel joins the window when it is first shown.
		bookmarkLayout = getLayoutInflater().inflate(R.layout.bookmarks, pageArea, false);

		startPage = new File(getFilesDir(), "start.html").getPath();
		homeUrl = "file://" + startPage;
		pictureDir = getDir("pictures", Context.MODE_PRIVATE);
		appCachePath = getDir("appcache", Context.MODE_PRIVATE).getPath();
		databasePath = getDir("databases", Context.MODE_PRIVATE).getPath();
		measureScreen();
		invertSupported = MyWebView.initSetProperty();
		readSettings();
		if (blockedKeywords.isEmpty())
			loadBlockList();

		historyAdapter = new HistoryAdapter(this);
		historyAdapter.bindView();
		urlListAdapter = new UrlListAdapter(this);
		urlListAdapter.bindListView();
		menuAdapter = urlListAdapter;
		bookmarks = bookmarkManager = new BookmarkAdapter(this);
		bookmarks.setupListeners();
		siteRuleWhitelist = new SiteOptions(this);
		cookieCleaner = new CookieCleaner(this);
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "browser:stop");

		for (int id : new int[] {R.id.btNewTab, R.id.btBack, R.id.btForward, R.id.btStopReload, R.id.titleButton,
				R.id.btPageMenu, R.id.btBookmarks, R.id.btHistory, R.id.btHaltHistory, R.id.btToggleFullScreenPortrait,
				R.id.btShowKeyboard, R.id.btShowDownloads, R.id.btFindOnPage, R.id.btJavaScript, R.id.btContentRule,
				R.id.btContentPolicy, R.id.btUserAgent, R.id.btLocation, R.id.btReset, R.id.btNightMode,
				R.id.btSettings, R.id.btBrowserData})
			findViewById(id).setOnClickListener(this);
		for (int id : new int[] {R.id.btCloseBookmarks, R.id.btAddBookmark, R.id.btSaveBookmark, R.id.btCancelBookmark, R.id.btCancelMove, R.id.btEditSelected})
			bookmarkLayout.findViewById(id).setOnClickListener(this);
		findViewById(R.id.btNightMode).setOnCreateContextMenuListener(new NightModeMenuListener(this, this));
		prefs.registerOnSharedPreferenceChangeListener(this);
		connectivityReceiver = new ConnectivityReceiver(this);
		final IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.net.wifi.STATE_CHANGE");
		registerReceiver(connectivityReceiver, filter);
		startupCallback = new Runnable() {
			public void run() {
				updateUi();
			}
		};
		new StartupTask(this, this).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NfcPushHelper.enableNfcPush(this);
	}

	@Override
	protected void onPause() {
		NfcPushHelper.disableNfcPush(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (initialized)
			saveTabs(this, 1);
	}

	@Override
	protected void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceiver(connectivityReceiver);
		handler.removeCallbacksAndMessages(null);
		for (Object t : tabs) {
			final BrowserTab tab = (BrowserTab) t;
			if (tab.webView != null)
				tab.webView.destroy();
		}
		// The next start loads bookmarks, history and the saved tabs again.
		tabs.clear();
		currentTab = null;
		setInitialized(false);
		super.onDestroy();
	}

	/* Screen edges and gesture distances from the display and the system slop. */
	private void measureScreen() {
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		screenLeft = 0;
		screenTop = 0;
		screenRight = dm.widthPixels;
		screenBottom = dm.heightPixels;
		edgeSize = (int) (24 * dm.density);
		cornerSize = (int) (60 * dm.density);
		swipeDistance = (int) (80 * dm.density);
		dismissDistance = (int) (40 * dm.density);
		touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		tabWidth = Math.max(dm.widthPixels / 4, (int) (100 * dm.density));
	}

	/* The shipped block list: "||host^" lines are hosts, "@@" lines filters, other lines keywords; "!" comments. */
	private void loadBlockList() {
		try {
			for (String line : readAll(getResources().openRawResource(R.raw.blocklist)).toLowerCase().split("\n")) {
				if (line.startsWith("@@"))
					filterPatterns.add(FilterPattern.parse(line.substring(2)));
				else if (line.startsWith("||") && line.endsWith("^"))
					blockedHosts.add(line.substring(2, line.length() - 1));
				else if (line.length() > 0 && !line.startsWith("!"))
					blockedKeywords.add(line);
			}
		} catch (IOException e) {
		}
	}

	/* Settings the activity itself reads. */
	private static void readSettings() {
		// Without the inverted property, night mode takes the script form.
		jsNightMode = prefs.getBoolean("_nightmode", false) && (prefs.getBoolean("jsnightmode", false) || !invertSupported);
		showProgress = jsNightMode;
		if (jsNightMode)
			nightModeScript = NIGHT_SCRIPT;
		cookieWhitelistEnabled = prefs.getBoolean("cookiewhitelist", true);
		useAdBlockClient = prefs.getBoolean("adblock", false);
		historyEnabled = !prefs.getBoolean("historyhalted", false);
		// Bars hidden when a page has loaded come back with a gesture or a new page; a tap hides them again.
		hideOnScroll = tapHidesMenus = prefs.getBoolean("hideonscroll", false);
		// Two fingers are left to the page's own zoom unless a two-finger swipe has an action.
		twoFingerGestures = false;
		for (String way : new String[] {"right", "left", "down", "up"})
			twoFingerGestures |= !prefs.getString("_twofingerswipe" + way, "0").equals("0");
		// Back and forward keep the loading overlay up longer (message 115) where it covers loads.
		delayedHistoryRefresh = showProgress;
		// Halted history shows as a red halt button.
		((ImageView) controlPanel.findViewById(R.id.btHaltHistory)).setColorFilter(historyEnabled ? Color.TRANSPARENT : 0xC0FF0000);
	}

	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if (key == null)
			return;
		readSettings();
		for (Object t : tabs)
			((BrowserTab) t).onPreferenceChanged(key);
		if (key.equals("_numtabcachethreshold"))
			setTabCacheThreshold(Integer.valueOf(prefs.getString(key, "6")));
		else if (key.startsWith("clear") && prefs.getBoolean(key, false))
			clearData(key);
		else if (key.equals("_immersivefullscreen"))
			applyFullScreen(prefs.getBoolean("fullscreen", false));
	}

	/* The browser-data screen's confirmed "clear" items. */
	private void clearData(String key) {
		if (key.equals("clearhistory"))
			HistoryAdapter.clearAll();
		else if (key.equals("clearcookies"))
			cookieCleaner.applyWhitelist();
		else if (key.equals("clearformdata"))
			WebViewDatabase.getInstance(this).clearFormData();
		else if (key.equals("clearpasswords")) {
			WebViewDatabase.getInstance(this).clearUsernamePassword();
			WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
		}
		for (Object t : tabs) {
			final BrowserTab tab = (BrowserTab) t;
			if (tab.webView != null && key.equals("clearcache"))
				tab.webView.clearCache(true);
			else if (tab.webView != null && key.equals("clearformdata"))
				tab.webView.clearFormData();
		}
		showToast("Cleared");
	}

	// ------------------------------------------------------------------ start-up

	public static boolean isInitialized() {
		return initialized;
	}

	public static void setInitialized(boolean done) {
		initialized = done;
	}

	/**
	 * Runs on StartupTask's thread once bookmarks and history are loaded. The saved tabs, or one
	 * tab with the start page, are made on the UI thread before the task's end runs there.
	 */
	public static void initTabs(final NakedBrowserProActivity a) {
		final String saved = prefs.getString("savedtabs", "");
		final int current = prefs.getInt("savedcurrenttab", 0);
		a.runOnUiThread(new Runnable() {
			public void run() {
				for (String line : saved.split("\n")) {
					final int separator = line.indexOf('\t');
					if (separator < 0)
						continue;
					final BrowserTab t = a.openTab("no", false, null);
					t.setTitle(line.substring(separator + 1));
					t.setUrl(line.substring(0, separator));
				}
				if (tabs.isEmpty()) {
					a.openTab(null, true, null);
					return;
				}
				final BrowserTab shown = (BrowserTab) tabs.get(Math.min(Math.max(current, 0), tabs.size() - 1));
				for (Object o : tabs)
					if (o != shown)
						((BrowserTab) o).suspend();
				shown.activate(false);
				shown.webView.loadUrl(shown.url);
			}
		});
	}

	public static void postDelayedStart(long delayMs) {
		handler.postDelayed(new Runnable() {
			public void run() {
				new DelayedStartupTask(running, running).execute();
			}
		}, delayMs);
	}

	public static void onStartupFinished(NakedBrowserProActivity a) {
		handler.sendEmptyMessage(102);
	}

	public static void finishInit(NakedBrowserProActivity a, NakedBrowserProActivity target) {
		target.applyFullScreen(prefs.getBoolean("fullscreen", false));
	}

	/* Hardware acceleration for the window, from API 11. */
	public static void initHoneycombFeatures() {
		handler.post(new Runnable() {
			public void run() {
				running.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		});
	}

	public static String openAsset(NakedBrowserProActivity a, String name) {
		try {
			return readAll(a.getAssets().open(name));
		} catch (IOException e) {
			return "";
		}
	}

	public static String readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	public static void refreshState(NakedBrowserProActivity a) {
		a.updateUi();
	}

	public static void runBehindOverlay(NakedBrowserProActivity a) {
		cookieCleaner.applyWhitelist();
	}

	public static void setConnectivity(NakedBrowserProActivity a, boolean connected) {
		networkConnected = connected;
		for (Object t : tabs) {
			final BrowserTab tab = (BrowserTab) t;
			if (tab.webView != null)
				tab.webView.setNetworkAvailableSafe(connected);
		}
	}

	public static void setWifiConnected(boolean wifiConnected) {
		fastConnection = wifiConnected;
		for (Object t : tabs) {
			final BrowserTab tab = (BrowserTab) t;
			if (tab.webView != null) {
				tab.applyImagePolicy();
				tab.applyPrefetchPolicy();
			}
		}
	}

	// ------------------------------------------------------------------ start page

	/**
	 * Writes the start page: the bookmark groups and the recent history by domain. Headers fold
	 * their group (class O is folded).
	 */
	public static void showStartPage(String page, boolean force) {
		if (!force && prefs.getBoolean("startpagewritten", false))
			return;
		final String html = "<html><head><meta name=viewport content=\"width=device-width\"><title>Start</title>"
				+ "<style>.O{display:none}a{text-decoration:none}</style>"
				+ "<script>function C(i){var e=document.getElementById(i);e.className=e.className=='O'?'':'O';}</script>"
				+ "</head><body>" + BookmarkAdapter.toHtml() + "<br><b>Recent</b>" + HistoryAdapter.buildHistoryHtml(60)
				+ "</body></html>";
		try {
			final FileOutputStream out = new FileOutputStream(page);
			out.write(html.getBytes("UTF-8"));
			out.close();
			setPreference("startpagewritten", true);
		} catch (IOException e) {
		}
	}

	public void prepareHomePage() {
		showStartPage(startPage, false);
	}

	/* Bookmarks or history changed: the start page is written again, so its next load shows them. */
	public static void refreshPage(int page) {
		showStartPage(startPage, true);
	}

	// ------------------------------------------------------------------ preferences and data

	public static void savePreference(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public static void setPreference(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public String getPrefString(String key, String def) {
		return prefs.getString(key, def);
	}

	public String loadData(String key, String def) {
		return prefs.getString(key, def);
	}

	public void storeData(String key, String value) {
		savePreference(key, value);
	}

	public static void setupActivity(Activity a) {
		setUpActivity(a);
	}

	/* The other screens take the browser's window look: full screen and immersive as set. */
	public static void setUpActivity(Activity a) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		applyFullScreen(a.getWindow(), sp.getBoolean("fullscreen", false), sp);
	}

	/* Writes a text file into the download folder. */
	public void saveTextFile(String fileName, String content) {
		try {
			final File dir = new File(Environment.getExternalStorageDirectory(), unnamed.DownloadItem.downloadDir);
			dir.mkdirs();
			final FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			out.write(content.getBytes("UTF-8"));
			out.close();
			showMessage("Saved " + fileName + " in the download folder.");
		} catch (IOException e) {
			showMessage("ERROR saving " + fileName + ": " + e.getMessage());
		}
	}

	public void exportTextFile(String fileName, String content) {
		saveTextFile(fileName, content);
	}

	// ------------------------------------------------------------------ URLs

	/* Schemes that make a text an address as it stands. */
	private static final String[] SCHEMES = {"http:", "https:", "ftp:", "file:", "about:", "javascript:", "data:", "mailto:", "content:"};

	private static boolean hasScheme(String s) {
		final String lower = s.toLowerCase();
		for (String scheme : SCHEMES)
			if (lower.startsWith(scheme))
				return true;
		return lower.contains("://");
	}

	/**
	 * True for a text with a scheme, or a host name (with a dot and a top-level domain, localhost
	 * or an IPv4 address) with an optional port and path. Text with spaces is never an address.
	 */
	public static boolean isUrl(String s) {
		s = s.trim();
		if (s.length() == 0 || s.contains(" "))
			return false;
		if (hasScheme(s))
			return true;
		String host = extractHost(s);
		final int colon = host.indexOf(':');
		if (colon >= 0)
			host = host.substring(0, colon);
		if (host.equals("localhost"))
			return true;
		final int dot = host.lastIndexOf('.');
		return dot > 0 && (host.matches("[a-z0-9.-]*[a-z0-9]\\.[a-z][a-z0-9-]+") || host.matches("\\d{1,3}(\\.\\d{1,3}){3}"));
	}

	/* An address without a scheme gets http://. */
	public static String fixUrl(String url) {
		url = url.trim();
		return url.length() == 0 || hasScheme(url) ? url : "http://" + url;
	}

	/**
	 * What the typed text loads: the fixed address, or a search on the engine (the configured one
	 * when engine is null). Null for empty text.
	 */
	public static String rewriteQuery(String query, String engine) {
		query = query.trim();
		if (query.length() == 0)
			return null;
		if (isUrl(query))
			return fixUrl(query);
		if (engine == null)
			engine = prefs.getString("searchengine", "https://duckduckgo.com/?q=");
		try {
			return engine + URLEncoder.encode(query, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/* The host of a URL, lowercased; "" when it names none. */
	public static String extractHost(String url) {
		url = url.toLowerCase();
		int start = url.indexOf("://");
		if (start >= 0)
			start += 3;
		else if (hasScheme(url))
			return "";
		else
			start = 0;
		int end = url.length();
		for (char c : new char[] {'/', '?', '#'}) {
			final int i = url.indexOf(c, start);
			if (i >= 0 && i < end)
				end = i;
		}
		final String host = url.substring(start, end);
		return host.substring(host.indexOf('@') + 1);
	}

	public static String getHost(String url) {
		return extractHost(url);
	}

	/* The host without "www.", which groups the start page's history. */
	public static String getDomain(String url) {
		final String host = extractHost(url);
		return host.startsWith("www.") ? host.substring(4) : host;
	}

	public static boolean isBlankUrl(String url) {
		return url == null || url.length() == 0 || url.equals(homeUrl) || url.equals("about:blank");
	}

	public static boolean isIgnoredUrl(String url) {
		return isBlankUrl(url) || url.startsWith("javascript:") || url.startsWith("data:") || url.startsWith("file://" + startPage);
	}

	public static boolean isHistoryExcluded(String url) {
		return isIgnoredUrl(url);
	}

	public static String valueOrDefault(String value, String def) {
		return value == null || value.length() == 0 ? def : value;
	}

	public static boolean requiresJavaScript(String url) {
		return url.startsWith("file://" + startPage);
	}

	public static String zoomScript(String widthExpr) {
		return "javascript:(function(){var m=document.querySelector('meta[name=viewport]');if(!m){m=document.createElement('meta');"
				+ "m.name='viewport';document.head.appendChild(m);}m.content='width='+" + widthExpr + ";})()";
	}

	// ------------------------------------------------------------------ URL bar

	public static MyEditText getUrlBar() {
		return urlBar;
	}

	public static void setUrlBarText(String text, boolean b) {
		urlBar.setText(text);
	}

	public static void setUrlText(String text, boolean b) {
		setUrlBarText(text, b);
	}

	/* The tab's URL (none for the start page), unless the user is typing; force sets it anyway. */
	public static void showUrl(String url, boolean force) {
		if (isBlankUrl(url))
			url = "";
		if (force)
			urlBar.setText(url);
		else
			urlBar.setTextIfNotInEdit(url);
		urlBar.setSecure(currentTab != null && currentTab.secure);
	}

	/* Loads what the bar holds in the current tab. An empty bar loads nothing. */
	public void submitUrl() {
		final String url = rewriteQuery(urlBar.getText().toString(), null);
		if (url == null)
			return;
		closeUrlDialog();
		hideKeyboard();
		currentTab.webView.requestFocusSafe(View.FOCUS_DOWN);
		currentTab.webView.loadUrl(url);
		showUrl(currentTab.url, true);
	}

	public void goToUrl() {
		submitUrl();
	}

	public static void openUrl(String url) {
		currentTab.webView.loadUrl(fixUrl(url));
	}

	public static void loadUrl(String url) {
		currentTab.webView.loadUrl(url);
	}

	/* A link handed to another app leaves the bar showing the tab's own URL. */
	public static void handleUrl(NakedBrowserProActivity a, String url) {
		if (currentTab != null)
			showUrl(currentTab.url, false);
	}

	public static void onUrlBarFocused() {
		urlBar.selectAll();
	}

	public static void onUrlBarUnfocused() {
		running.closeUrlDialog();
	}

	public static void endUrlEditing() {
		suggestContainer.removeAllViews();
		if (currentTab != null)
			showUrl(currentTab.url, false);
	}

	public void onUrlTextFocused() {
		onUrlEdited();
	}

	public void startUrlEditing() {
		urlBar.setSelection(urlBar.getText().length());
		focusUrlBar();
	}

	public void focusUrlBar() {
		urlBar.requestFocus(View.FOCUS_DOWN);
	}

	public void onEscapeKey() {
		closeUrlDialog();
		urlBar.focusMover.moveFocus(View.FOCUS_DOWN);
		MyEditText.navigating = false;
		showUrl(currentTab.url, true);
	}

	public void onBackFromUrlBar() {
		closeUrlDialog();
		hideKeyboard();
		showUrl(currentTab.url, true);
	}

	/* Typing lists matching history and bookmarks, and asks the service for suggestions. */
	public void onUrlEdited() {
		final String text = urlBar.getText().toString().trim();
		if (text.length() == 0)
			return;
		final ArrayList found = HistoryAdapter.search(text);
		found.addAll(BookmarkAdapter.searchBookmarks(text));
		urlListAdapter.setEntries(found);
		urlList.setVisibility(found.isEmpty() ? View.GONE : View.VISIBLE);
		suggestContainer.removeAllViews();
		suggestQuery = text;
		if (!prefs.getString("searchsuggest", "none").equals("none") && !isUrl(text)
				&& (noSuggestPrefix == null || !text.startsWith(noSuggestPrefix)))
			new SearchSuggestTask(this, text, this).execute();
	}

	/* The list empties and the suggestions still on their way are no longer wanted. */
	public void closeUrlDialog() {
		urlList.setVisibility(View.GONE);
		urlListAdapter.clearEntries();
		suggestContainer.removeAllViews();
		suggestQuery = "";
		suggestTouchStarted = false;
	}

	public static String getSuggestQuery() {
		return suggestQuery;
	}

	/* The service's suggestions for the query: a JSON array whose second item lists them. */
	public static ArrayList<String> getSearchSuggestions(String query) {
		final ArrayList<String> list = new ArrayList<String>();
		final String service = prefs.getString("searchsuggest", "none");
		if (service.equals("none"))
			return list;
		try {
			final HttpURLConnection conn = (HttpURLConnection) new URL(service + URLEncoder.encode(query, "UTF-8")).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			final JSONArray items = new JSONArray(readAll(conn.getInputStream())).getJSONArray(1);
			for (int i = 0; i < items.length() && i < 8; i++)
				list.add(items.getString(i));
		} catch (Exception e) {
		}
		return list;
	}

	public static void setNoSuggestPrefix(String prefix) {
		noSuggestPrefix = prefix;
	}

	/* A tap on the button searches its text (onClick). */
	public static void setupSuggestButton(Button button, String text) {
		button.setText(text);
		button.setOnClickListener(running);
	}

	public static ViewGroup getSuggestParent() {
		return suggestContainer;
	}

	public static ViewGroup getSuggestContainer() {
		return suggestContainer;
	}

	public void onSuggestTouchDown() {
		suggestTouchStarted = true;
	}

	public static String[][] getSuggestMenuItems(NakedBrowserProActivity a) {
		return new String[][] {{"Search"}, {"Search in new tab"}, {"Put in URL bar"}, {"Copy"}};
	}

	// ------------------------------------------------------------------ navigation

	public void goBackInTab() {
		if (currentTab.webView.canGoBack())
			currentTab.webView.goBack();
	}

	public void goForwardInTab() {
		if (currentTab.webView.canGoForward())
			currentTab.webView.goForward();
	}

	/* Stops a loading page, reloads a loaded one. */
	public void stopOrReload() {
		if (currentTab.progress < 100)
			currentTab.webView.stopLoading();
		else
			currentTab.webView.reload();
	}

	/* The shown tab's progress: the stop/reload button, and its title once loaded. */
	public static void showProgress(int percent) {
		stopReloadButton.setText(percent < 100 ? "Stop" : "Reload");
		if (percent == 100 && currentTab != null)
			titleButton.setText(currentTab.title);
	}

	public void updateUi() {
		if (currentTab == null)
			return;
		titleButton.setText(currentTab.title);
		showProgress(currentTab.progress);
		userAgentButton.setText(currentTab.siteOption != null && currentTab.siteOption.userAgent != null ? currentTab.siteOption.userAgent : BrowserTab.userAgent);
		javaScriptButton.setText(currentTab.webView != null && currentTab.webView.getSettings().getJavaScriptEnabled() ? "JS on" : "JS off");
		contentRuleButton.setText(currentTab.webView != null && currentTab.webView.getSettings().getLoadsImagesAutomatically() ? "Images on" : "Images off");
		((Button) resetButton).setText(currentTab.siteOption != null && currentTab.siteOption.pinned ? "Cookies kept" : "Cookies");
	}

	/* The page left full-screen video (message 116): the browser window comes back. */
	public void hideCustomView() {
		if (customView != null) {
			((ViewGroup) getWindow().getDecorView()).removeView(customView);
			customView = null;
			customViewCallback = null;
			mainLayout.setVisibility(View.VISIBLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			applyFullScreen(prefs.getBoolean("fullscreen", false));
		}
		updateUi();
	}

	// ------------------------------------------------------------------ tabs

	/* A new tab after the others; url null shows the start page, "no" loads nothing. */
	public BrowserTab openTab(String url, boolean show, BrowserTab opener) {
		final BrowserTab t = new BrowserTab(this, url, opener);
		tabs.add(t);
		usedTabs.add(t);
		updateTabBar();
		if (show) {
			t.activate(false);
			// the new button is the last one; a blank tab waits for an address
			handler.sendEmptyMessage(103);
			if (url == null)
				handler.sendEmptyMessage(106);
		}
		return t;
	}

	public void openInNewTab(String url, boolean show, BrowserTab opener) {
		openTab(fixUrl(url), show, opener);
	}

	public void openUrlInTab(String url, boolean show, BrowserTab opener) {
		openTab(url, show, opener);
	}

	public void openInBackground(String url, String title) {
		openTab(url, false, currentTab).setTitle(title);
	}

	/* The tab bar holds each tab's button in tab order. */
	public static void updateTabBar() {
		for (int i = 0; i < tabs.size(); i++) {
			final View button = ((BrowserTab) tabs.get(i)).tabButton;
			if (tabBar.getChildAt(i) != button) {
				if (button.getParent() != null)
					tabBar.removeView(button);
				tabBar.addView(button, i);
			}
		}
		while (tabBar.getChildCount() > tabs.size())
			tabBar.removeViewAt(tabs.size());
		if (currentTab != null)
			currentTabIndex = tabs.indexOf(currentTab);
	}

	public static void scheduleTabUpdate(long delayMs) {
		handler.postDelayed(new Runnable() {
			public void run() {
				updateTabBar();
				handler.sendEmptyMessage(102);
			}
		}, delayMs);
	}

	public static HorizontalScrollView getTabScroller() {
		return tabScroller;
	}

	public static BrowserTab findTab(String tabId) {
		for (Object t : tabs)
			if (((BrowserTab) t).getTabId().equals(tabId))
				return (BrowserTab) t;
		return null;
	}

	public static BrowserTab findTabById(String tabId) {
		return findTab(tabId);
	}

	/* Makes the tab current: its page fills the content frame. */
	public void selectTab(BrowserTab t) {
		if (currentTab != null && currentTab != t && currentTab.webView != null)
			currentTab.deactivate();
		currentTab = t;
		currentTabIndex = tabs.indexOf(t);
		usedTabs.remove(t);
		usedTabs.add(t);
		contentFrame.removeAllViews();
		if (t.webView.getParent() != null)
			((ViewGroup) t.webView.getParent()).removeView(t.webView);
		contentFrame.addView(t.webView, 0);
		t.tabButton.setBackgroundColor(0xFFE0E0E0);
		showUrl(t.url, true);
		updateUi();
		suspendTabs();
		handler.sendEmptyMessage(102);
	}

	public void selectTab(int index) {
		((BrowserTab) tabs.get(index)).activate(false);
	}

	/* Past the cache threshold, the least recently used other loaded tabs are suspended. */
	private static void suspendTabs() {
		int live = 0;
		for (int i = usedTabs.size() - 1; i >= 0; i--) {
			final BrowserTab t = (BrowserTab) usedTabs.get(i);
			if (!tabs.contains(t))
				usedTabs.remove(i);
			else if (t.webView != null && t != currentTab && ++live >= tabCacheThreshold)
				t.suspend();
		}
	}

	public static void setTabCacheThreshold(int n) {
		tabCacheThreshold = Math.max(n, 1);
	}

	public static void onTabSwitched() {
		urlList.setVisibility(View.GONE);
		tabListShown = false;
	}

	/* Tapping the shown tab, or the page closing its window, closes the tab. */
	public void closeTab(BrowserTab t) {
		closeTab(tabs.indexOf(t));
	}

	public void closeTab(int index) {
		if (index < 0 || index >= tabs.size())
			return;
		final BrowserTab t = (BrowserTab) tabs.remove(index);
		closedTabs.add(new String[] {t.url, t.title});
		if (t.webView != null) {
			contentFrame.removeView(t.webView);
			t.webView.destroy();
		}
		updateTabBar();
		if (t == currentTab) {
			// the opener comes back while it shows the site it opened this tab from, else a neighbour
			final BrowserTab opener = t.getOpenerTab();
			currentTab = null;
			if (tabs.isEmpty())
				openTab(null, true, null);
			else
				(tabs.contains(opener) ? opener : (BrowserTab) tabs.get(Math.min(index, tabs.size() - 1))).activate(false);
		}
	}

	private void undoCloseTab() {
		if (closedTabs.isEmpty()) {
			showMessage("No closed tab");
			return;
		}
		final String[] closed = (String[]) closedTabs.remove(closedTabs.size() - 1);
		openTab(closed[0], true, null).setTitle(closed[1]);
	}

	public void showTabOptions() {
		openContextMenu(findViewById(R.id.btNewTab));
	}

	public void showTabOverview() {
		showOpenTabs();
	}

	/* The URL bar list shows the open tabs; tapping one switches to it. */
	private void showOpenTabs() {
		final ArrayList entries = new ArrayList();
		for (Object o : tabs) {
			final BrowserTab t = (BrowserTab) o;
			entries.add(new BookmarkEntry(t.url, t.title, 0, 0, 0, -1));
		}
		urlListAdapter.setEntries(entries);
		urlList.setVisibility(View.VISIBLE);
		tabListShown = true;
	}

	public void refreshTabs() {
		if (tabListShown && urlList.getVisibility() == View.VISIBLE)
			showOpenTabs();
	}

	public static void loadTabHistory(NakedBrowserProActivity a) {
		final ArrayList entries = new ArrayList();
		for (Object url : currentTab.history)
			entries.add(new BookmarkEntry((String) url, HistoryAdapter.getTitle((String) url), 0, 0, 0, 0));
		urlListAdapter.setEntries(entries);
		tabListShown = false;
	}

	public static void showHistoryList() {
		urlList.setVisibility(View.VISIBLE);
	}

	/* Saves the open tabs: a line each, URL and title, and which one is shown (counted among the saved). */
	public static void saveTabs(NakedBrowserProActivity a, int choice) {
		final StringBuilder sb = new StringBuilder();
		int saved = 0, current = 0;
		for (Object o : new ArrayList(tabs)) {
			final BrowserTab t = (BrowserTab) o;
			if (t == currentTab)
				current = saved;
			if (!isBlankUrl(t.url)) {
				sb.append(t.url.replace('\n', ' ').replace('\t', ' ')).append('\t').append(t.title.replace('\n', ' ')).append('\n');
				saved++;
			}
		}
		prefs.edit().putString("savedtabs", sb.toString()).putInt("savedcurrenttab", current).apply();
	}

	public void beginSave() {
		updateTabBar();
	}

	// ------------------------------------------------------------------ panels, menus and bars

	/* Panel 0 is the bookmarks, 2 the history; each covers the page. */
	public void showPanel(int panel) {
		final boolean historyShown = findViewById(R.id.elvHistory).getVisibility() == View.VISIBLE;
		hidePanels();
		if (panel == 0) {
			if (bookmarkLayout.getParent() == null)
				pageArea.addView(bookmarkLayout);
			bookmarkLayout.setVisibility(View.VISIBLE);
			BookmarkAdapter.showAddPrompt(currentTab.title, currentTab.url);
		} else {
			// History tapped again switches by date (four day groups or more) and by visits (one group).
			if (!historyShown)
				historyAdapter.refreshGroups();
			else if (historyAdapter.getGroupCount() > 1)
				historyAdapter.groupByVisits();
			else
				historyAdapter.groupByDate();
			historyAdapter.collapseAllButFirst();
			findViewById(R.id.elvHistory).setVisibility(View.VISIBLE);
		}
	}

	public void hidePanel() {
		hidePanels();
	}

	public void hidePanels() {
		hidePanels(false);
	}

	/* Hides the panels; keepBookmarks leaves the bookmarks panel up. */
	public void hidePanels(boolean keepBookmarks) {
		findViewById(R.id.elvHistory).setVisibility(View.GONE);
		if (!keepBookmarks)
			bookmarkLayout.setVisibility(View.GONE);
	}

	/* Also the history list's swipe: both panels close, and folded groups reach the start page. */
	public void closeBookmarks() {
		BookmarkAdapter.hideEditor();
		BookmarkAdapter.cancelMove();
		hidePanels();
		BookmarkAdapter.refreshIfPending();
	}

	public static void refreshPanel(int panel) {
		refreshPage(1);
		handler.post(new Runnable() {
			public void run() {
				if (historyAdapter != null && rootView.findViewById(R.id.elvHistory).getVisibility() == View.VISIBLE) {
					historyAdapter.refreshGroups();
					historyAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void refreshHistory() {
		onUrlEdited();
	}

	public void hideMenus() {
		closeContextMenu();
		closeUrlDialog();
	}

	public void closeMenus() {
		hideMenus();
	}

	public void dismissMenus() {
		hideMenus();
	}

	public void openMenu() {
		openContextMenu(pageMenuButton);
	}

	public void showTopMenu(boolean b) {
		toolbar.setVisibility(View.VISIBLE);
	}

	public void hideTopMenu() {
		toolbar.setVisibility(View.GONE);
	}

	public void showSideMenu(boolean b) {
		showOpenTabs();
	}

	public void showMenuBar() {
		controlPanel.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.VISIBLE);
	}

	public void showBottomBar() {
		controlPanel.setVisibility(View.VISIBLE);
	}

	public void hideControls() {
		hideMenus();
	}

	public void collapseToolbar() {
		controlPanel.setVisibility(View.GONE);
	}

	public void setCompactMode(boolean compact) {
		controlPanel.setVisibility(compact ? View.GONE : View.VISIBLE);
	}

	public static void showBars() {
		toolbar.setVisibility(View.VISIBLE);
		controlPanel.setVisibility(View.VISIBLE);
	}

	public static void hideBars() {
		toolbar.setVisibility(View.GONE);
		controlPanel.setVisibility(View.GONE);
	}

	public static boolean canHide() {
		return !urlBar.hasFocus() && currentTab != null && currentTab.progress == 100;
	}

	public void onTopMenuHotspot() {
		showTopMenu(false);
	}

	public void onBottomMenuHotspot() {
		showBottomBar();
	}

	/* A single tap on the page hides the bars that a gesture brought back, as a loaded page does. */
	public void onSingleTap(boolean b) {
		if (b && canHide())
			hideBars();
	}

	public void closeOverlay() {
		showMenuBar();
		onLoadingFinished();
	}

	public static void onLoadingFinished() {
		final View overlay = contentFrame.findViewWithTag("NmO");
		if (overlay != null)
			contentFrame.removeView(overlay);
		overlayMessage = null;
	}

	/* The window's size changed: the screen edges the gestures use follow it. */
	public static void onWindowResized(NakedBrowserProActivity a) {
		a.measureScreen();
	}

	public static void setFullscreen(boolean full) {
		setPreference("fullscreen", full);
		running.applyFullScreen(full);
	}

	public static void toggleFullscreen() {
		setFullscreen(!prefs.getBoolean("fullscreen", false));
	}

	public void applyFullScreen(boolean full) {
		applyFullScreen(getWindow(), full, prefs);
	}

	private static void applyFullScreen(Window w, boolean full, SharedPreferences sp) {
		if (full)
			w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (android.os.Build.VERSION.SDK_INT > 18)
			w.getDecorView().setSystemUiVisibility(full && sp.getBoolean("_immersivefullscreen", false)
					? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
	}

	public static void dismissPrompt() {
		handler.sendEmptyMessage(104);
	}

	public void onPromptShown() {
		showKeyboard();
	}

	/* A tap on Find steps to the next match of the words found in the shown page; with no find open there it asks for words. */
	private void findOnPage() {
		final String findText = (String) findWords.get(currentTab.webView);
		if (findText == null || findText.length() == 0)
			showFindOptions();
		else
			currentTab.webView.findNext(true);
	}

	/* The find options: find words in the page (the WebView's own find), go to the previous match, or end the find. */
	public void showFindOptions() {
		final EditText words = new EditText(this);
		words.setText((String) findWords.get(currentTab.webView));
		final DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				final MyWebView page = currentTab.webView;
				if (which == DialogInterface.BUTTON_POSITIVE) {
					final String findText = words.getText().toString();
					findWords.put(page, findText);
					page.setFindVisible(true);
					if (android.os.Build.VERSION.SDK_INT > 15)
						page.findAllAsync(findText);
					else
						page.findAll(findText);
				} else if (which == DialogInterface.BUTTON_NEUTRAL)
					page.findNext(false);
				else {
					findWords.remove(page);
					page.clearMatches();
					page.dismissFind();
					page.setFindVisible(false);
				}
			}
		};
		new AlertDialog.Builder(this).setTitle("Find on page").setView(words).setPositiveButton("Find", choice)
				.setNeutralButton("Previous", choice).setNegativeButton("Done", choice).show();
	}

	/* Text selection leaves the URL bar's editing: the keyboard goes, and the page's selection has the screen. */
	public void enterSelectionMode() {
		hideKeyboard();
	}

	public void showCustomView(View v, int requestedOrientation, WebChromeClient.CustomViewCallback cb) {
		customView = new BlackFrameLayout(this, this);
		((FrameLayout) customView).addView(v);
		customViewCallback = cb;
		((ViewGroup) getWindow().getDecorView()).addView(customView);
		if (requestedOrientation >= 0)
			setRequestedOrientation(requestedOrientation);
	}

	public void setupList(AbsListView list, int rotation, int mode) {
		list.setOnTouchListener(new GestureTouchListener(this, rotation, mode));
	}

	public void addSwipeGesture(View v, int rotation, int mode) {
		v.setOnTouchListener(new GestureTouchListener(this, rotation, mode));
	}

	// ------------------------------------------------------------------ control-panel buttons

	public static View getControlPanel() {
		return controlPanel;
	}

	public static View getBookmarksView() {
		return bookmarkLayout;
	}

	public static View getPageMenuButton() {
		return pageMenuButton;
	}

	public static View getContentPolicyButton() {
		return contentPolicyButton;
	}

	public static Button getUserAgentButton() {
		return userAgentButton;
	}

	public static View getLocationButton() {
		return locationButton;
	}

	public static View getJavaScriptButton() {
		return javaScriptButton;
	}

	public static View getResetButton() {
		return resetButton;
	}

	public static View getContentRuleButton() {
		return contentRuleButton;
	}

	public static String[][] getPageMenuItems(NakedBrowserProActivity a) {
		return new String[][] {{"Share page"}, {"Copy page URL"}, {"Add bookmark"}, {"Save tabs"}};
	}

	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.btNewTab)
			openTab(null, true, currentTab);
		else if (id == R.id.btBack)
			goBackInTab();
		else if (id == R.id.btForward)
			goForwardInTab();
		else if (id == R.id.btStopReload)
			stopOrReload();
		else if (id == R.id.btBookmarks)
			showPanel(0);
		else if (id == R.id.btHistory)
			showPanel(2);
		else if (id == R.id.btHaltHistory)
			setPreference("historyhalted", historyEnabled);
		else if (id == R.id.btToggleFullScreenPortrait)
			toggleFullscreen();
		else if (id == R.id.btShowKeyboard)
			showKeyboard();
		else if (id == R.id.btShowDownloads)
			startActivity(new Intent(this, DownloadsListActivity.class));
		else if (id == R.id.btFindOnPage)
			findOnPage();
		else if (id == R.id.btSettings)
			startActivity(new Intent(this, PrefsActivity.class));
		else if (id == R.id.btBrowserData)
			startActivity(new Intent(this, PrefsActivityBrowserProData.class));
		else if (id == R.id.btCloseBookmarks)
			closeBookmarks();
		else if (id == R.id.btAddBookmark)
			BookmarkAdapter.addBookmarkChecked();
		else if (id == R.id.btSaveBookmark)
			bookmarks.saveBookmark();
		else if (id == R.id.btCancelBookmark)
			BookmarkAdapter.hideEditor();
		else if (id == R.id.btCancelMove)
			BookmarkAdapter.cancelMove();
		else if (id == R.id.btReset)
			resetCookies();
		else if (id == R.id.btNightMode)
			setPreference("_nightmode", !prefs.getBoolean("_nightmode", false));
		else if (id == R.id.btEditSelected)
			bookmarks.editSelected();
		else if (v.getParent() == suggestContainer)
			runSuggestMenuItem(0, ((Button) v).getText().toString());
		else
			openContextMenu(v);
	}

	// ------------------------------------------------------------------ menus

	public boolean onMenuItemClick(MenuItem item) {
		final int id = item.getItemId();
		if (id >= 500 && id < 600)
			runPageMenuItem(id - 500);
		else if (id >= 600 && id < 700)
			runSuggestMenuItem(id - 600, contextText);
		else if (id >= 700 && id < 800)
			SiteOptions.setUserAgent(currentTab, id == 700 ? null : (String) userAgentNames.get(id - 701));
		else
			runCommand(id);
		if (id >= 700 && id < 800)
			applySiteRules(currentTab);
		return true;
	}

	public void handleMenuCommand(int id) {
		runCommand(id);
	}

	/* The commands of the menus, by item id; page items act on contextMenuExtra. */
	public void runCommand(int id) {
		final String extra = contextMenuExtra;
		final String bar = urlBar.getText().toString();
		switch (id) {
		case 0: openUrl(extra); break;
		case 1: openTab(extra, false, currentTab); break;
		case 2: openTab(extra, true, currentTab); break;
		case 3: case 223: copyText(extra); break;
		case 224: copyText("mailto:" + extra); break;
		case 4: onDownloadStart(extra, null, null, null, 0); break;
		case 5: share(extra); break;
		case 100: case 101: case 102: case 103: case 104: case 105: requestHref(id); break;
		case 303: copyText(bar); break;
		case 304: onDownloadStart(fixUrl(bar), null, null, null, 0); break;
		case 305: share(bar); break;
		case 306: urlBar.setText(pasteText()); submitUrl(); break;
		case 307: urlBar.setText(pasteText()); break;
		case 308: openInOtherApp(fixUrl(bar)); break;
		case 407: undoCloseTab(); break;
		case 408: showPanel(0); BookmarkAdapter.addBookmarkChecked(); break;
		case 409: setPreference("jsnightmode", !prefs.getBoolean("jsnightmode", false)); break;
		case 412: loadTabHistory(this); showHistoryList(); break;
		case 413: setPreference("systemdownloader", !prefs.getBoolean("systemdownloader", true)); break;
		case 414: currentTab.enableImages(true); break;
		case 415: currentTab.enableScripts(true); break;
		case 416: showOpenTabs(); break;
		case 411: currentTab.enablePlugins(true); break;
		case 417: currentTab.enableImages(true); break;
		case 418: hasBlockedContent = false; currentTab.markPending(true); break;
		case 419: openTab(currentTab.url, true, currentTab); break;
		case 420: hasBlockedContent = false; currentTab.markPending(false); currentTab.enableImages(false); currentTab.enablePlugins(false); currentTab.enableScripts(true); break;
		case 421: forceContextMenu = true; currentTab.webView.performLongClick(); break;
		case 422: case 423: case 424:
			SiteOptions.setGeolocation(currentTab, ruleSite, id == 422 ? null : id == 423 ? "y" : "n");
			refreshSiteRules(currentTab);
			break;
		case 425: setPreference("_immersivefullscreen", !prefs.getBoolean("_immersivefullscreen", false)); break;
		case 406: openDialog(406); break;
		default: break;
		}
	}

	private void runPageMenuItem(int item) {
		if (item == 0)
			share(currentTab.url);
		else if (item == 1)
			copyText(currentTab.url);
		else if (item == 2)
			runCommand(408);
		else
			openDialog(303);
	}

	private void runSuggestMenuItem(int item, String text) {
		if (text == null)
			return;
		final String url = rewriteQuery(text, null);
		if (item == 0) {
			setUrlBarText(text, true);
			submitUrl();
		} else if (item == 1)
			openTab(url, true, currentTab);
		else if (item == 2)
			setUrlBarText(text, true);
		else
			copyText(text);
	}

	/* 406 makes a launcher shortcut, 304 bookmarks or exports the tabs, any other asks how to save the tabs. */
	public void openDialog(int id) {
		if (id == 406) {
			final EditText name = new EditText(this);
			name.setText(currentTab.title);
			new AlertDialog.Builder(this).setTitle("Launcher shortcut").setView(name)
					.setPositiveButton(android.R.string.ok, new unnamed.ShortcutClickListener(this, name))
					.setNegativeButton(android.R.string.cancel, new unnamed.CancelClickListener(this)).show();
		} else if (id == 304) {
			// the dialog stays up, so both can be done
			final AlertDialog d = new AlertDialog.Builder(this).setTitle("Tabs")
					.setPositiveButton("Save tabs to bookmarks", null).setNeutralButton("Export tabs", null).show();
			d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new unnamed.SaveTabsBookmarksListener(this));
			d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new unnamed.ExportTabsListener(this));
		} else
			new AlertDialog.Builder(this).setTitle("Save tabs")
					.setItems(new String[] {"To bookmarks or a file", "For the next start"}, new unnamed.TabSaveDialogListener(this)).show();
	}

	private void copyText(String text) {
		((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
		showToast("Copied");
	}

	private String pasteText() {
		final CharSequence text = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getText();
		return text == null ? "" : text.toString();
	}

	private void share(String text) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, "Share"));
	}

	/* A chooser of the other apps that view the URI, with their icons. */
	private void openInOtherApp(String url) {
		final Uri uri = Uri.parse(url);
		final PackageManager pm = getPackageManager();
		final List<ResolveInfo> apps = new ArrayList<ResolveInfo>(pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, uri), 0));
		for (int i = apps.size() - 1; i >= 0; i--)
			if (apps.get(i).activityInfo.packageName.equals(getPackageName()))
				apps.remove(i);
		final IconEntry[] entries = new IconEntry[apps.size()];
		final int size = (int) (32 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < entries.length; i++) {
			final ResolveInfo ri = apps.get(i);
			final Drawable icon = ri.loadIcon(pm);
			icon.setBounds(0, 0, size, size);
			entries[i] = new IconEntry(ri.loadLabel(pm).toString(), icon, new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
		}
		if (entries.length == 0) {
			showMessage("No other app opens this.");
			return;
		}
		new AlertDialog.Builder(this).setTitle("Open in")
				.setAdapter(new IconArrayAdapter(this, this, android.R.layout.select_dialog_item, android.R.id.text1, entries, entries),
						new OpenUriClickListener(this, uri, entries)).show();
	}

	public static int findDownloadsActivity(PackageManager pm, String packageName) {
		final List<ResolveInfo> list = pm.queryIntentActivities(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), 0);
		return list.isEmpty() ? -1 : 0;
	}

	// ------------------------------------------------------------------ site rules

	public static void applySiteRules(BrowserTab t) {
		if (t != null && t.webView != null) {
			t.webView.applySiteRule(t.url, true);
			running.updateUi();
		}
	}

	public static void refreshSiteRules(BrowserTab t) {
		applySiteRules(t);
	}

	/* A dark cover shows while the cookies of all but the pinned sites go (runBehindOverlay). */
	private void resetCookies() {
		final View cover = new FrameLayout(this);
		cover.setTag("overlay");
		cover.setBackgroundColor(0xC0000000);
		((ViewGroup) getWindow().getDecorView()).addView(cover);
		new OverlayRemoveTask(this).execute();
	}

	/* A remembered location rule ("y" or "n") answers at once; otherwise the user is asked. */
	public void showGeolocationPrompt(String origin, GeolocationPermissions.Callback cb) {
		final String host = SiteOptions.hostOf(origin);
		final SiteOption rule = SiteOptions.getOptions(origin);
		if (rule != null && rule.geolocation != null) {
			cb.invoke(origin, rule.geolocation.equals("y"), false);
			return;
		}
		new AlertDialog.Builder(this).setTitle("Share location with " + host + "?")
				.setItems(new String[] {"Allow once", "Deny once", "Allow & remember", "Deny & remember"},
						new GeolocationDialogListener(this, cb, origin, host)).show();
	}

	// ------------------------------------------------------------------ keys and messages

	/* The shortcut keys, Ctrl and a character: each runs one of the window's buttons. */
	private static final int[] SHORTCUT_BUTTONS = {R.id.btNewTab, R.id.btBack, R.id.btForward, R.id.btStopReload, R.id.btBookmarks, R.id.btHistory, R.id.btFindOnPage};
	private static final String SHORTCUT_KEYS = "t[]rbhf";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (int i = 0; i < SHORTCUT_BUTTONS.length; i++) {
			final View button = findViewById(SHORTCUT_BUTTONS[i]);
			menu.add(Menu.NONE, button.getId(), i, button instanceof Button ? ((Button) button).getText() : button.getContentDescription()).setAlphabeticShortcut(SHORTCUT_KEYS.charAt(i));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onClick(findViewById(item.getItemId()));
		return true;
	}

	/**
	 * Every key passes here before the page: a held key keeps message 125 scrolling, with Ctrl
	 * the page leaves the shortcut keys to the window, and with Alt the arrows jump to the page's
	 * ends and a link tapped opens in a background tab.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		scrollModeKeys = e.getAction() == KeyEvent.ACTION_DOWN;
		useShortcutKeys = e.isCtrlPressed();
		keyScrollMode = tagTouches = e.isAltPressed();
		return super.dispatchKeyEvent(e);
	}

	/* Keys the page left: Escape, and a shortcut key, which runs its button as the options menu's shortcut does. */
	public void handleKeyEvent(KeyEvent e) {
		final int shortcut = e.isCtrlPressed() ? SHORTCUT_KEYS.indexOf(e.getUnicodeChar(0)) : -1;
		if (e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_ESCAPE)
			onEscapeKey();
		else if (e.getAction() == KeyEvent.ACTION_DOWN && shortcut >= 0)
			onClick(findViewById(SHORTCUT_BUTTONS[shortcut]));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
			} else if (urlList.getVisibility() == View.VISIBLE) {
				closeUrlDialog();
			} else if (bookmarkLayout.getVisibility() == View.VISIBLE && bookmarkLayout.getParent() != null
					|| findViewById(R.id.elvHistory).getVisibility() == View.VISIBLE) {
				closeBookmarks();
				hidePanels();
			} else if (currentTab != null && currentTab.webView.canGoBack()) {
				currentTab.webView.goBack();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* Link actions 1 and 2 open contextMenuExtra; image links (100 + n) first ask for the href. */
	public void handleLinkAction(int action) {
		if (action < 100)
			openTab(contextMenuExtra, action == 2, currentTab);
		else
			requestHref(action);
	}

	/* The page answers with message 100, which runs link action id - 100 on the href. */
	private void requestHref(int id) {
		final HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("webview", currentTab.webView);
		currentTab.webView.requestFocusNodeHref(handler.obtainMessage(100, id, 0, map));
	}

	/* Runs a link action on the href in pendingData (actions as the link menu's ids). */
	public void runLinkAction(int action) {
		final String saved = contextMenuExtra;
		contextMenuExtra = pendingData;
		runCommand(action);
		contextMenuExtra = saved;
	}

	public void showMessage(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(NakedBrowserProActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(NakedBrowserProActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void hideKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(urlBar.getWindowToken(), 0);
	}

	public void showKeyboard() {
		final View focus = getCurrentFocus();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(focus != null ? focus : urlBar, 0);
	}

	public static PowerManager.WakeLock getWakeLock() {
		return wakeLock;
	}

	public static void releaseWakeLock() {
		if (wakeLock.isHeld())
			wakeLock.release();
	}

	// ------------------------------------------------------------------ downloads and results

	/* The system's DownloadManager, or the built-in downloader with "systemdownloader" off. */
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		if (url == null || url.length() == 0)
			return;
		mimetype = mimeType.typeOf(url, contentDisposition, mimetype);
		if (prefs.getBoolean("systemdownloader", true)) {
			final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			if (userAgent != null)
				request.addRequestHeader("User-Agent", userAgent);
			request.setMimeType(mimetype);
			request.setDestinationInExternalPublicDir(unnamed.DownloadItem.downloadDir, URLUtil.guessFileName(url, contentDisposition, mimetype));
			((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
			showToast("Downloading with the system downloader");
		} else {
			final Intent intent = new Intent(this, DownloaderService.class);
			intent.setAction(url);
			intent.putExtra("referer", currentTab != null ? currentTab.url : null);
			intent.putExtra("useragent", userAgent);
			intent.putExtra("contentDisposition", contentDisposition);
			intent.putExtra("mimeType", mimetype);
			startService(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 901 && fileUploadCallback != null) {
			fileUploadCallback.onReceiveValue(data == null || resultCode != RESULT_OK ? null : data.getData());
			fileUploadCallback = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
