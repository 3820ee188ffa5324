package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.BrowserTab;

/** Job 5: new tab, switch, close, undo, duplicate, tab history, background tabs, popups, suspended tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	private ActivityController<NakedBrowserProActivity> browser;
	private NakedBrowserProActivity activity;

	@Before
	public void open() {
		browser = BrowserHost.start();
		activity = browser.get();
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	private static BrowserTab tab(int i) {
		return (BrowserTab) NakedBrowserProActivity.tabs.get(i);
	}

	private static String loaded(BrowserTab t) {
		return shadowOf(t.webView).getLastLoadedUrl();
	}

	/* Taps row i of the list under the URL bar. */
	private void tapListRow(int i) {
		final ListView list = (ListView) activity.findViewById(R.id.lvHistoryAndSuggestions);
		assertEquals(View.VISIBLE, list.getVisibility());
		list.performItemClick(null, i, i);
	}

	@Test
	public void newTabSwitchDuplicateBackgroundTabAndTabHistory() {
		BrowserHost.typeAndGo("example.org");
		BrowserHost.playPage("Org");
		activity.findViewById(R.id.btNewTab).performClick();
		assertEquals(2, NakedBrowserProActivity.tabBar.getChildCount());
		assertSame(tab(1), NakedBrowserProActivity.currentTab);
		assertEquals(NakedBrowserProActivity.homeUrl, loaded(tab(1)));

		tab(0).tabButton.performClick();
		assertSame(tab(0), NakedBrowserProActivity.currentTab);
		assertSame(tab(0).webView, NakedBrowserProActivity.contentFrame.getChildAt(0));
		assertEquals("http://example.org", NakedBrowserProActivity.urlBar.getText().toString());

		activity.findViewById(R.id.btNewTab).performLongClick();
		BrowserHost.pick("Duplicate tab");
		assertSame(tab(2), NakedBrowserProActivity.currentTab);
		assertEquals("http://example.org", loaded(tab(2)));
		BrowserHost.playPage("Org");

		// gesture 16 opens the page in a tab behind this one
		activity.openInBackground("http://example.net/", "Net");
		assertEquals(4, NakedBrowserProActivity.tabs.size());
		assertSame(tab(2), NakedBrowserProActivity.currentTab);
		assertEquals("http://example.net/", loaded(tab(3)));
		assertEquals("Net", tab(3).tabButton.getText().toString());

		BrowserHost.typeAndGo("example.com");
		BrowserHost.playPage("Com");
		// the long press on the shown tab gives the tab options
		tab(2).tabButton.performLongClick();
		BrowserHost.pick("Tab history");
		tapListRow(1);
		assertEquals("http://example.org", loaded(tab(2)));
	}

	@Test
	public void aPageOpensAWindowInANewTabBringsABackgroundTabForwardAndClosesItsWindow() {
		final BrowserTab page = NakedBrowserProActivity.currentTab;
		final WebView.WebViewTransport transport = page.webView.new WebViewTransport();
		final Message result = new Handler().obtainMessage(0, transport);
		shadowOf(page.webView).getWebChromeClient().onCreateWindow(page.webView, false, true, result);
		BrowserHost.idle(java.time.Duration.ZERO);
		final BrowserTab popup = tab(1);
		assertSame(popup, NakedBrowserProActivity.currentTab);
		assertSame(popup.webView, transport.getWebView());

		shadowOf(page.webView).getWebChromeClient().onRequestFocus(page.webView);
		BrowserHost.idle(java.time.Duration.ZERO);
		assertSame(page, NakedBrowserProActivity.currentTab);

		shadowOf(popup.webView).getWebChromeClient().onCloseWindow(popup.webView);
		BrowserHost.idle(java.time.Duration.ZERO);
		assertEquals(Arrays.asList(page), NakedBrowserProActivity.tabs);
	}

	/* Swipes the tab's button off the bar: down on it, up below it. */
	private static void swipeOff(BrowserTab t) {
		final long now = SystemClock.uptimeMillis();
		final int[] at = new int[2];
		t.tabButton.getLocationOnScreen(at);
		t.tabButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		t.tabButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 300, 0));
	}

	@Test
	public void tabsCloseAsTheCloseMethodSaysShowTheOpenerOrANeighbourAndUndoBringsThemBack() {
		BrowserHost.typeAndGo("example.org");
		BrowserHost.playPage("Org");
		activity.openTab("http://example.net/", true, null);
		activity.openTab("http://example.com/", true, tab(0));
		activity.openTab("http://example.info/", true, null);
		final BrowserTab org = tab(0), net = tab(1), com = tab(2), info = tab(3);

		// "0": a tap on the shown tab closes it; its opener still shows its site and comes back
		com.tabButton.performClick();
		assertSame(com, NakedBrowserProActivity.currentTab);
		com.tabButton.performClick();
		assertEquals(Arrays.asList(org, net, info), NakedBrowserProActivity.tabs);
		assertSame(org, NakedBrowserProActivity.currentTab);

		// "1": a tap only switches, a long press closes; the right neighbour is shown
		NakedBrowserProActivity.prefs.edit().putString("_tabclosemethod", "1").commit();
		net.tabButton.performClick();
		net.tabButton.performClick();
		assertSame(net, NakedBrowserProActivity.currentTab);
		net.tabButton.performLongClick();
		assertEquals(Arrays.asList(org, info), NakedBrowserProActivity.tabs);
		assertSame(info, NakedBrowserProActivity.currentTab);

		// "2": a tap switches, a swipe off the bar closes
		NakedBrowserProActivity.prefs.edit().putString("_tabclosemethod", "2").commit();
		org.tabButton.performClick();
		assertSame(org, NakedBrowserProActivity.currentTab);
		swipeOff(info);
		swipeOff(org);
		// the last tab closed leaves a new one on the start page
		assertEquals(1, NakedBrowserProActivity.tabs.size());
		assertEquals(NakedBrowserProActivity.homeUrl, loaded(tab(0)));

		// undo (command 407, also gesture 20) reopens the last closed first, at its URL
		activity.runCommand(407);
		assertEquals("http://example.org", loaded(NakedBrowserProActivity.currentTab));
		activity.runCommand(407);
		assertEquals("http://example.info/", loaded(NakedBrowserProActivity.currentTab));
		assertEquals(3, NakedBrowserProActivity.tabBar.getChildCount());
	}

	@Test
	public void pastTheCacheThresholdTheLeastRecentlyUsedTabsAreSuspendedAndRebuiltAtTheirPage() {
		NakedBrowserProActivity.prefs.edit().putString("_numtabcachethreshold", "2").commit();
		BrowserHost.typeAndGo("example.org");
		BrowserHost.playPage("Org");
		for (String site : new String[] {"example.net", "example.com"}) {
			activity.findViewById(R.id.btNewTab).performClick();
			BrowserHost.typeAndGo(site);
			BrowserHost.playPage(site);
		}
		final BrowserTab org = tab(0), net = tab(1), com = tab(2);
		assertNull(org.webView);
		net.tabButton.performClick();
		assertNull(org.webView);
		assertNotNull(com.webView);

		org.tabButton.performClick();
		assertNotNull(org.webView);
		assertEquals("http://example.org", loaded(org));
		assertEquals("Org", org.tabButton.getText().toString());
		assertEquals(new ArrayList(Arrays.asList("http://example.org")), org.history);
		assertNull(com.webView);
		assertNotNull(net.webView);
	}
}
