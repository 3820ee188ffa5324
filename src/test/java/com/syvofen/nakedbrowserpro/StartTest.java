package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.BrowserTab;
import unnamed.SiteOptions;

/** Job 1: the browser starts, shows its window and the start page; a later start restores the tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private ActivityController<NakedBrowserProActivity> browser;

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	@Test
	public void firstStartShowsTheWindowWithOneTabOnTheStartPage() throws Exception {
		browser = BrowserHost.start();
		assertEquals(1, NakedBrowserProActivity.tabs.size());
		assertEquals(1, NakedBrowserProActivity.tabBar.getChildCount());
		assertTrue(NakedBrowserProActivity.urlBar.isShown());
		assertTrue(NakedBrowserProActivity.toolbar.isShown());
		assertTrue(NakedBrowserProActivity.getControlPanel().isShown());
		assertEquals(NakedBrowserProActivity.homeUrl, BrowserHost.lastLoaded());
		// The start page lists the bookmark groups, the first start's seeded group among them.
		final String page = new String(Files.readAllBytes(Paths.get(NakedBrowserProActivity.startPage)), StandardCharsets.UTF_8);
		assertTrue(page.contains(">bookmarks</a>"));
		// DelayedStartupTask ran: the public suffix list is loaded and the tab menu is attached.
		assertEquals("bbc.co.uk", SiteOptions.hostOf("http://news.bbc.co.uk/a"));
		assertTrue(shadowOf((android.view.View) browser.get().findViewById(R.id.btNewTab)).getOnCreateContextMenuListener() != null);
	}

	@Test
	public void aLaterStartRestoresTheSavedTabs() {
		browser = BrowserHost.start();
		BrowserHost.typeAndGo("example.org");
		browser.get().openTab("https://example.net/b", true, null);
		browser.pause().stop().destroy();

		browser = BrowserHost.start();
		assertEquals(2, NakedBrowserProActivity.tabs.size());
		assertEquals("http://example.org", ((BrowserTab) NakedBrowserProActivity.tabs.get(0)).url);
		assertSame(NakedBrowserProActivity.tabs.get(1), NakedBrowserProActivity.currentTab);
		assertEquals("https://example.net/b", BrowserHost.lastLoaded());
	}
}
