package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 2: what is typed in the URL bar loads in the current tab; back, forward, stop and reload. */
@RunWith(RobolectricTestRunner.class)
public class GoTest {
	/**
	 * Kept so that close() can take the activity through pause, stop and destroy in that order.
	 */
	private ActivityController<NakedBrowserProActivity> browser;

	@Before
	public void open() {
		browser = BrowserHost.start();
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	private static int barColor() {
		// The cast fails if the frame's background is any other drawable; the expected values
		// below are full ARGB ints.
		return ((ColorDrawable) NakedBrowserProActivity.urlBar.frame.getBackground()).getColor();
	}

	@Test
	public void typedTextLoadsAsAnAddressOrASearchAndTheBarShowsTheTabsUrl() {
		final MyEditText bar = NakedBrowserProActivity.urlBar;
		bar.setText("https://example.org/a");
		// Enter goes straight to the bar's onKeyDown rather than through typeAndGo, so the address
		// loads exactly as typed, scheme included.
		bar.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("https://example.org/a", BrowserHost.lastLoaded());
		BrowserHost.playPage("Example");
		assertEquals("https://example.org/a", bar.getText().toString());
		// An https page leaves the frame a different color from the plain http page checked below.
		assertEquals(0xFFFFFF99, barColor());

		BrowserHost.typeAndGo("example.org");
		assertEquals("http://example.org", BrowserHost.lastLoaded());
		assertEquals("http://example.org", bar.getText().toString());
		assertEquals(0xFFFFFFFF, barColor());

		// Text with spaces is taken as a search: spaces become plus signs and the ampersand is
		// escaped as %26.
		BrowserHost.typeAndGo("mole rats & more");
		assertEquals("https://duckduckgo.com/?q=mole+rats+%26+more", BrowserHost.lastLoaded());
		// The new searchengine prefix applies to the next search without a restart, with the query
		// appended to it.
		NakedBrowserProActivity.prefs.edit().putString("searchengine", "https://www.bing.com/search?q=").commit();
		BrowserHost.typeAndGo("rats");
		assertEquals("https://www.bing.com/search?q=rats", BrowserHost.lastLoaded());
	}

	@Test
	public void backForwardStopAndReloadActOnTheCurrentTab() {
		BrowserHost.typeAndGo("example.org");
		BrowserHost.playPage("one");
		BrowserHost.typeAndGo("example.net");
		final MyWebView page = NakedBrowserProActivity.currentTab.webView;
		// Pressed while example.net is still loading, the button stops it and sets progress to
		// 100; once the page has played, the same button reloads instead.
		browser.get().findViewById(R.id.btStopReload).performClick();
		assertEquals(100, NakedBrowserProActivity.currentTab.progress);
		BrowserHost.playPage("two");
		browser.get().findViewById(R.id.btStopReload).performClick();
		assertEquals(1, shadowOf(page).getReloadInvocations());

		browser.get().findViewById(R.id.btBack).performClick();
		assertEquals("http://example.org", page.getUrl());
		browser.get().findViewById(R.id.btForward).performClick();
		assertEquals("http://example.net", page.getUrl());
	}

	@Test
	public void anAppLinkWithNoAppLoadsItsWebFallbackOnly() {
		BrowserHost.typeAndGo("example.org");
		BrowserHost.playPage("one");
		final MyWebView page = NakedBrowserProActivity.currentTab.webView;
		final String link = "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=", before = BrowserHost.lastLoaded();
		// The fallback is percent-encoded inside the intent; a file URL fallback loads nothing,
		// yet the link is still consumed, since true is returned.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link + "file%3A%2F%2F%2Fsdcard%2Fnotes.html;end"));
		assertEquals(before, BrowserHost.lastLoaded());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link + "https%3A%2F%2Fexample.org%2Fscan;end"));
		assertEquals("https://example.org/scan", BrowserHost.lastLoaded());
	}

	@Test
	public void anEmptyBarLoadsNothing() {
		final String before = BrowserHost.lastLoaded();
		BrowserHost.typeAndGo("   ");
		assertEquals(before, BrowserHost.lastLoaded());
	}
}
