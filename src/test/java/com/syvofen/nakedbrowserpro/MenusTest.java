/*
 * Checks the URL bar's context menu and the page menu button. Each check shows a view's context
 * menu, picks an item by its title through BrowserHost.pick, and reads the effect from the
 * clipboard, the next started activity, the download manager's shadow or the preferences. Each
 * test gets a fresh activity, and the clipboard service is looked up once in @Before.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BookmarkAdapter;

/** Job 11, the URL bar menu (ids 303-308), and job 22's page menu (ids 500+i). */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	private ActivityController<NakedBrowserProActivity> browser;
	private NakedBrowserProActivity activity;
	private ClipboardManager clipboard;

	@Before
	public void open() {
		browser = BrowserHost.start();
		activity = browser.get();
		clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	private void pick(View v, String item) {
		// The menu must be shown first so that pick can find the item in it.
		v.showContextMenu();
		BrowserHost.pick(item);
	}

	private String shared() {
		// Consumes the next started activity, so each share has to be checked once, in order.
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Builds a minimal resolve entry for the package manager shadow to return; the activity name
	 * is the package plus ".View", which the started intent's class name is checked against.
	 */
	private static ResolveInfo app(String pkg, String label) {
		final ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".View";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.nonLocalizedLabel = label;
		return ri;
	}

	@Test
	public void urlBarMenuItemsActOnTheBarsText() {
		final MyEditText bar = NakedBrowserProActivity.urlBar;
		bar.setText("example.org/page");
		pick(bar, "Copy all");
		assertEquals("example.org/page", clipboard.getText().toString());
		pick(bar, "Share");
		assertEquals("example.org/page", shared());
		pick(bar, "Download");
		assertEquals(Uri.parse("http://example.org/page"), shadowOf(shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0)).getUri());

		final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/page"));
		// The browser's own package is registered as a handler too, yet the list holds one entry,
		// so it leaves itself out.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, app(activity.getPackageName(), "This browser"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, app("org.example.reader", "Reader"));
		pick(bar, "Open in alternate app");
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		BrowserHost.pick("Reader");
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.example.reader.View", started.getComponent().getClassName());
		assertEquals("http://example.org/page", started.getDataString());

		clipboard.setText("example.net");
		pick(bar, "Clear & paste");
		assertEquals("example.net", bar.getText().toString());
		bar.setText("something else");
		pick(bar, "CLEAR, PASTE & GO");
		assertEquals("http://example.net", BrowserHost.lastLoaded());
	}

	@Test
	public void pageMenuItemsActOnThePage() {
		BrowserHost.typeAndGo("example.org/page");
		BrowserHost.playPage("The page");
		final View menu = activity.findViewById(R.id.btPageMenu);
		pick(menu, "Share page");
		assertEquals("http://example.org/page", shared());
		pick(menu, "Copy page URL");
		assertEquals("http://example.org/page", clipboard.getText().toString());
		pick(menu, "Add bookmark");
		assertTrue(NakedBrowserProActivity.bookmarkLayout.isShown());
		NakedBrowserProActivity.bookmarkLayout.findViewById(R.id.btSaveBookmark).performClick();
		assertEquals(1, BookmarkAdapter.searchBookmarks("example.org/page").size());
		pick(menu, "Save tabs");
		// The saved tabs are written in the background, so that work is finished before the
		// preference is read; each tab is saved as URL, tab, title and newline.
		BrowserHost.pick("For the next start");
		BrowserHost.finishBackgroundWork();
		assertEquals("http://example.org/page\tThe page\n", NakedBrowserProActivity.prefs.getString("savedtabs", ""));
	}
}
