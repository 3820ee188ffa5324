/*
 * Runs the remaining startup work inside doInBackground. It loads MIME, whitelist and
 * public-suffix data, derives the activity's shared gesture thresholds from the system touch slop,
 * and attaches context-menu and long-press listeners to the toolbar and control-panel buttons.
 * Each listener gets this task and reaches the activity through its host field. Most menus also
 * get the activity directly to handle their item clicks. After the wiring it sets the tab cache
 * threshold, shows the start page and resets the startpagewritten preference.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Build;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;
import com.syvofen.nakedbrowserpro.R;

//  Startup work done in a background thread while other stuff is launching.
public class DelayedStartupTask extends AsyncTask<Void, Void, Void> {
	private final NakedBrowserProActivity activity;
	/**
	 * Read by the listeners as task.host. The separate activity field supplies the
	 * ViewConfiguration context and the menus' click listener.
	 */
	final NakedBrowserProActivity host;

	public DelayedStartupTask(NakedBrowserProActivity host, NakedBrowserProActivity activity) {
		this.host = host;
		this.activity = activity; 
	}
	@Override
	protected Void doInBackground(Void... v) {
		NakedBrowserProActivity.mimeType.load();
		NakedBrowserProActivity.siteRuleWhitelist.loadAll();
		// The public suffix list is read from the app's assets, opened through the host.
		SiteOptions.loadSuffixList(NakedBrowserProActivity.openAsset(host,"public_suffix_list.dat"));
		// These features are initialised only above API level 10.
		if (Build.VERSION.SDK_INT > 10) {
			NakedBrowserProActivity.initHoneycombFeatures();
		}
		//  Gesture distances derived from the system touch slop
		ViewConfiguration vc = ViewConfiguration.get(activity);
		int touchSlop = vc.getScaledTouchSlop();
		// Example: touch slop 8 and double-tap slop 100 give max(57.0, 24), so tapSlop is 57.
		NakedBrowserProActivity.tapSlop = (int)(Math.max(vc.getScaledDoubleTapSlop() * 0.57,touchSlop*3));
		NakedBrowserProActivity.swipeCrossSlop = touchSlop*4;
		// With touch slop 8: dragSlop is (int)(8/1.3) = 6, halfTouchSlop is 4, swipeSlop is 68,
		// longSwipeSlop is (int)61.6 = 61, and swipeCrossSlop is 32.
		NakedBrowserProActivity.dragSlop = (int)(touchSlop/1.3);
		NakedBrowserProActivity.halfTouchSlop = touchSlop/2;
		NakedBrowserProActivity.swipeSlop = (int)(touchSlop * 8.5);
		NakedBrowserProActivity.longSwipeSlop = (int)(touchSlop * 7.7);
		// Context menus for various controls
		((ImageButton)NakedBrowserProActivity.toolbar.findViewById(R.id.btNewTab)).setOnCreateContextMenuListener(new TabContextMenu(DelayedStartupTask.this, activity));
		NakedBrowserProActivity.getPageMenuButton().setOnCreateContextMenuListener(new PageMenu(DelayedStartupTask.this, activity));
		// The title button's swipe direction depends on toolbar placement: 90 with the toolbar on
		// top, 270 otherwise, both with mode 1.
		host.addSwipeGesture(NakedBrowserProActivity.titleButton, NakedBrowserProActivity.toolbarOnTop?90:270,1);
		NakedBrowserProActivity.getContentPolicyButton().setOnCreateContextMenuListener(new ContentPolicyMenu(DelayedStartupTask.this, activity));
		NakedBrowserProActivity.getUserAgentButton().setOnCreateContextMenuListener(new UserAgentMenu(DelayedStartupTask.this, activity));
		// The immersive option menu is attached only above API level 18.
		if (Build.VERSION.SDK_INT > 18) {
			((ImageButton)NakedBrowserProActivity.getControlPanel().findViewById(R.id.btToggleFullScreenPortrait))
			.setOnCreateContextMenuListener(new ImmersiveMenu(DelayedStartupTask.this, activity));
		}
		((ImageButton)NakedBrowserProActivity.getControlPanel().findViewById(R.id.btHaltHistory))
		.setOnCreateContextMenuListener(new ClearHistoryMenu(DelayedStartupTask.this));
		((ImageButton)NakedBrowserProActivity.getControlPanel().findViewById(R.id.btForward)).setOnLongClickListener(new HistoryLongClick(DelayedStartupTask.this));
		((ImageButton)NakedBrowserProActivity.getControlPanel().findViewById(R.id.btShowKeyboard)).setOnLongClickListener(new RightClickLongClick(DelayedStartupTask.this));
		((ImageButton)NakedBrowserProActivity.getControlPanel().findViewById(R.id.btShowDownloads))
		.setOnCreateContextMenuListener(new DownloaderMenu(DelayedStartupTask.this, activity));
		NakedBrowserProActivity.getJavaScriptButton().setOnLongClickListener(new ToggleJsLongClick(DelayedStartupTask.this));
		NakedBrowserProActivity.getLocationButton().setOnCreateContextMenuListener(new LocationRuleMenu(DelayedStartupTask.this, activity));
		NakedBrowserProActivity.getResetButton().setOnLongClickListener(new ResetLongClick(DelayedStartupTask.this));
		NakedBrowserProActivity.getContentRuleButton().setOnLongClickListener(new ToggleImagesLongClick(DelayedStartupTask.this));
		((ImageButton)NakedBrowserProActivity.getControlPanel().findViewById(R.id.btFindOnPage)).setOnLongClickListener(new FindOnPageLongClick(DelayedStartupTask.this));
		//
		NakedBrowserProActivity.getUrlBar().setOnEditorActionListener(new UrlEditorActionListener(DelayedStartupTask.this));
		// The close-bookmarks button gets direction 180 with mode 0.
		host.addSwipeGesture(NakedBrowserProActivity.getBookmarksView().findViewById(R.id.btCloseBookmarks),180,0);
		// The threshold is stored as a string. Integer.valueOf throws NumberFormatException if the
		// text is not a whole number. The default is 6.
		NakedBrowserProActivity.setTabCacheThreshold(Integer.valueOf(NakedBrowserProActivity.prefs.getString("_numtabcachethreshold","6")));
		NakedBrowserProActivity.showStartPage(NakedBrowserProActivity.startPage, true);
		NakedBrowserProActivity.setPreference("startpagewritten",false);
		return null;
	}
}
