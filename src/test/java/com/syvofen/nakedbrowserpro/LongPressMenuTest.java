/*
 * Plays long presses on the current tab's page, using Robolectric hit-test results, to check which
 * menu items each hit type gets. It also checks what the chosen items do: new tabs, clipboard
 * text, download requests and share choosers. A further test checks how the linklongpressaction
 * preference opens a tab in place of the menu. longPress reads the menu from the latest dialog,
 * and choose picks an item by id through BrowserHost. pageAnswersHref swaps the WebView's provider
 * for a proxy, so that requestFocusNodeHref, which image-link items rely on, answers with a chosen
 * href.
 */
package com.syvofen.nakedbrowserpro;

import static android.webkit.WebView.HitTestResult.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.MotionEvent;
import android.webkit.WebViewProvider;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import unnamed.BrowserTab;

/** Job 10: the page's long-press menus by hit type, their items, and the link long-press action. */
@RunWith(RobolectricTestRunner.class)
public class LongPressMenuTest {
	/**
	 * Package-visible, like longPress, so that other tests can reuse them.
	 */
	static final String LINK = "http://example.org/a", IMAGE = "http://example.org/i.png";
	private ActivityController<NakedBrowserProActivity> browser;

	@Before
	public void open() {
		browser = BrowserHost.start();
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	/* Plays a long press on the shown page over a target: the finger goes down, then the engine calls the
	 * long-click listener and shows the context menu. Gives the menu's titles, or null for none. */
	static List<String> longPress(int type, String extra) {
		final MyWebView view = NakedBrowserProActivity.currentTab.webView;
		// Reset first, so that a dialog from an earlier press is not taken for this press's menu.
		ShadowDialog.reset();
		shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		// The down event comes first so that the page knows where the finger is before the long
		// click.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 250, 0));
		// When the listener handles the press itself, for instance by opening a tab, no menu is
		// shown and null is returned.
		if (!shadowOf(view).getOnLongClickListener().onLongClick(view))
			view.showContextMenu();
		BrowserHost.idle(Duration.ZERO);
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		if (menu == null)
			return null;
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			titles.add(menu.getListView().getItemAtPosition(i).toString());
		return titles;
	}

	/* Long-presses a target and taps the menu item with the id, which must be offered. */
	private static void choose(int type, String extra, int id) {
		final MyWebView view = NakedBrowserProActivity.currentTab.webView;
		shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		// chooseMenuItem gives false when the id is not among the items offered, and that fails
		// the test here.
		assertTrue(BrowserHost.chooseMenuItem(view, id));
	}

	/* The engine answers requestFocusNodeHref with the href of the link under the press. */
	private static void pageAnswersHref(String href) {
		final MyWebView view = NakedBrowserProActivity.currentTab.webView;
		// The real provider is kept so that every other call passes to it unchanged.
		final Object engine = ReflectionHelpers.getField(view, "mProvider");
		ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
				new Class[] {WebViewProvider.class}, (proxy, method, args) -> {
					if (!method.getName().equals("requestFocusNodeHref"))
						return method.invoke(engine, args);
					((Message) args[0]).getData().putString("url", href);
					((Message) args[0]).sendToTarget();
					return null;
				}));
	}

	/* What the newest tab loads, and whether it is the one shown */
	private static String lastTabLoads() {
		final BrowserTab t = (BrowserTab) NakedBrowserProActivity.tabs.get(NakedBrowserProActivity.tabs.size() - 1);
		// " shown" is added only when the newest tab is also the current one, so a tab opened in
		// the background compares equal to its bare URL.
		return shadowOf(t.webView).getLastLoadedUrl() + (t == NakedBrowserProActivity.currentTab ? " shown" : "");
	}

	private String clipboard() {
		return ((ClipboardManager) browser.get().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	@Test
	public void linkAndImageMenusActOnWhatWasPressed() {
		assertEquals(asList("Open", "Open in new tab", "Open in new tab & VIEW", "Copy link", "Download", "Share link"),
				longPress(SRC_ANCHOR_TYPE, LINK));
		choose(SRC_ANCHOR_TYPE, LINK, 1);
		// Item 1 opens the link in a new tab that stays in the background.
		assertEquals(LINK, lastTabLoads());
		choose(SRC_ANCHOR_TYPE, LINK, 3);
		assertEquals(LINK, clipboard());
		choose(SRC_ANCHOR_TYPE, LINK, 4);
		final DownloadManager downloads = (DownloadManager) browser.get().getSystemService(Context.DOWNLOAD_SERVICE);
		// Item 4 queues exactly one download request.
		assertEquals(1, shadowOf(downloads).getRequestCount());
		choose(SRC_ANCHOR_TYPE, LINK, 5);
		final Intent chooser = shadowOf(browser.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Sharing wraps a send intent in a chooser, and the link is that intent's text extra.
		assertEquals(LINK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		assertEquals(asList("Copy image URL", "Save image", "View image in new tab", "Share image URL"), longPress(IMAGE_TYPE, IMAGE));
		choose(IMAGE_TYPE, IMAGE, 2);
		assertEquals(IMAGE + " shown", lastTabLoads());
	}

	@Test
	public void eachHitTypeGetsItsItems() {
		assertEquals(asList("Copy phone number"), longPress(PHONE_TYPE, "0123"));
		assertEquals(asList("Copy address"), longPress(GEO_TYPE, "1 Main St"));
		assertEquals(asList("Copy email address", "Copy link URL"), longPress(EMAIL_TYPE, "ann@example.org"));
		// Item 224 copies the address with "mailto:" in front.
		choose(EMAIL_TYPE, "ann@example.org", 224);
		assertEquals("mailto:ann@example.org", clipboard());
		// An edit box gets no menu.
		assertNull(longPress(EDIT_TEXT_TYPE, null));

		// An image link's own items act on the href that the page gives.
		assertEquals(asList("Open", "Open in new tab", "Open in new tab & VIEW", "Copy link", "Copy image URL", "Save image",
				"Download linked content", "Share link", "Share image URL", "View image in new tab"), longPress(SRC_IMAGE_ANCHOR_TYPE, IMAGE));
		// Without this, the image link's items would get no href from the page.
		pageAnswersHref(LINK);
		choose(SRC_IMAGE_ANCHOR_TYPE, IMAGE, 102);
		assertEquals(LINK + " shown", lastTabLoads());
	}

	@Test
	public void theLinkLongPressActionOpensATabInsteadOfTheMenuUntilTheMenuIsAskedFor() {
		NakedBrowserProActivity.prefs.edit().putString("linklongpressaction", "1").commit();
		// With action "1" the press opens the link in a background tab and no menu appears; for an
		// image link, the href the page gives is used rather than the image URL.
		assertNull(longPress(SRC_ANCHOR_TYPE, LINK));
		assertEquals(LINK, lastTabLoads());
		pageAnswersHref("http://example.org/b");
		assertNull(longPress(SRC_IMAGE_ANCHOR_TYPE, IMAGE));
		assertEquals("http://example.org/b", lastTabLoads());

		NakedBrowserProActivity.prefs.edit().putString("linklongpressaction", "2").commit();
		assertNull(longPress(SRC_ANCHOR_TYPE, LINK));
		// Action "2" opens the tab and shows it.
		assertEquals(LINK + " shown", lastTabLoads());

		// After command 421 the next press shows the full six-item link menu, and the press after
		// that goes back to the set action.
		browser.get().runCommand(421);
		assertEquals(6, longPress(SRC_ANCHOR_TYPE, LINK).size());
		assertNull(longPress(SRC_ANCHOR_TYPE, LINK));
	}
}
