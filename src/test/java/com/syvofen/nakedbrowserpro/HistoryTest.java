/*
 * Checks the history panel. A visit is recorded when the page client reports
 * doUpdateVisitedHistory, and skipped while the halt button is on. The history is kept in the
 * "history" preference, so it comes back after a restart. Pressing the history button again
 * switches between grouping by day and sorting by visit count. Tests either browse from an empty
 * store, or seed the preference with tab-separated lines before starting the activity; either way
 * they read the panel as text through BookmarksTest.panel.
 */
package com.syvofen.nakedbrowserpro;

import static com.syvofen.nakedbrowserpro.BookmarksTest.click;
import static com.syvofen.nakedbrowserpro.BookmarksTest.menu;
import static com.syvofen.nakedbrowserpro.BookmarksTest.panel;
import static com.syvofen.nakedbrowserpro.BrowserHost.pick;
import static com.syvofen.nakedbrowserpro.BookmarksTest.swipeLeft;
import static com.syvofen.nakedbrowserpro.BookmarksTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuffColorFilter;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 8: visits enter the history panel unless halted; entries open, clear and survive a restart. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * The day groups after today are listed even when empty, so a panel holding only today's
	 * entries ends with this text.
	 */
	private static final String EMPTY_DAYS = " yesterday[] 2 days ago[] 3 days ago[]";
	private ActivityController<NakedBrowserProActivity> browser;

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	private ExpandableListView list() {
		return (ExpandableListView) browser.get().findViewById(R.id.elvHistory);
	}

	private static void visit(String typed, String title) {
		BrowserHost.typeAndGo(typed);
		final MyWebView page = NakedBrowserProActivity.currentTab.webView;
		// The visited-history callback is made by hand with the URL just loaded, as the engine
		// would make it; without this call nothing enters the history.
		shadowOf(page).getWebViewClient().doUpdateVisitedHistory(page, BrowserHost.lastLoaded(), false);
		BrowserHost.playPage(title);
	}

	/* A saved history line for a page last visited days ago, with its visit count. */
	private static String line(String url, int daysAgo, int count) {
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		return url + "\t\t" + c.get(Calendar.YEAR) + "\t" + (c.get(Calendar.MONTH) + 1) + "\t" + c.get(Calendar.DAY_OF_MONTH) + "\t" + count + "\n";
	}

	private void startWithHistory(String lines) {
		// Written to the default shared preferences, the store the activity reads its saved
		// history from when it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("history", lines).commit();
		browser = BrowserHost.start();
		click(R.id.btHistory);
	}

	@Test
	public void visitedPagesShowInThePanelUnlessHaltedOpenFromItAndSurviveARestart() {
		browser = BrowserHost.start();
		visit("example.org/a", "A");
		visit("www.example.net/b", "B");
		click(R.id.btHaltHistory);
		// While halted, the halt button carries this color filter.
		assertEquals(0xC0FF0000, ((PorterDuffColorFilter) ((ImageView) browser.get().findViewById(R.id.btHaltHistory)).getColorFilter()).getColor());
		visit("example.com/c", "C");
		click(R.id.btHaltHistory);
		click(R.id.btHistory);
		// Newest visit first; example.com/c is missing because it was visited while halted.
		assertEquals("today[http://www.example.net/b, http://example.org/a]" + EMPTY_DAYS, panel(list()));
		tap(list(), "http://example.org/a");
		assertEquals("http://example.org/a", BrowserHost.lastLoaded());
		// Opening an entry also closes the panel.
		assertFalse(list().isShown());

		// A restart reads the saved history back from the preference.
		browser.pause().stop().destroy();
		browser = BrowserHost.start();
		click(R.id.btHistory);
		assertEquals("today[http://www.example.net/b, http://example.org/a]" + EMPTY_DAYS, panel(list()));
		// The halt button's menu clears a domain and opens again.
		assertTrue(browser.get().findViewById(R.id.btHaltHistory).showContextMenu());
		pick("Clear all example.net");
		assertEquals("today[http://example.org/a]" + EMPTY_DAYS, panel(list()));
		pick("Clear all example.org");
		assertEquals("today[]" + EMPTY_DAYS, panel(list()));
		swipeLeft(list());
		assertFalse(list().isShown());
	}

	@Test
	public void theHistoryGroupsByDayOrByVisitsAsHistoryIsTappedAgain() {
		// f1 is dated one day ahead and o1 nine days back; both are expected in "older", while
		// today and each of the three days before it get a group of their own.
		startWithHistory(line("http://t1/", 0, 1) + line("http://o1/", 9, 5) + line("http://t2/", 0, 3) + line("http://y1/", 1, 9)
				+ line("http://d2/", 2, 2) + line("http://d3/", 3, 6) + line("http://f1/", -1, 4));
		assertEquals("today[http://t1/, http://t2/] yesterday[http://y1/] 2 days ago[http://d2/] 3 days ago[http://d3/] older[http://o1/, http://f1/]", panel(list()));
		// Only today's group opens expanded.
		assertTrue(list().isGroupExpanded(0));
		assertFalse(list().isGroupExpanded(1));
		click(R.id.btHistory);
		// The second press puts all entries in one group by visit count, highest first: y1 9, d3
		// 6, o1 5, f1 4, t2 3, d2 2, t1 1.
		assertEquals("sorted by most visits[http://y1/, http://d3/, http://o1/, http://f1/, http://t2/, http://d2/, http://t1/]", panel(list()));
		click(R.id.btHistory);
		assertEquals("today[http://t1/, http://t2/] yesterday[http://y1/] 2 days ago[http://d2/] 3 days ago[http://d3/] older[http://o1/, http://f1/]", panel(list()));
	}

	@Test
	public void anEntryADomainADayOrAnEntryAndAllNewerAreCleared() {
		startWithHistory(line("http://a.example/1", 0, 1) + line("http://b.example/1", 0, 1) + line("http://a.example/2", 0, 1)
				+ line("http://c.example/1", 0, 1) + line("http://d.example/1", 1, 1) + line("http://c.example/2", 2, 1));
		// Earlier saved lines count as newer, so clearing a.example/2 and all newer also removes
		// a.example/1 and b.example/1, while c.example/1 stays.
		menu(list(), "http://a.example/2", "Clear this & all newer");
		assertEquals("today[http://c.example/1] yesterday[http://d.example/1] 2 days ago[http://c.example/2] 3 days ago[]", panel(list()));
		menu(list(), "yesterday", "Clear yesterday's");
		menu(list(), "http://c.example/1", "Clear this from history");
		assertEquals("today[] yesterday[] 2 days ago[http://c.example/2] 3 days ago[]", panel(list()));
		// Clears are saved, so after the restart the panel is the same.
		browser.pause().stop().destroy();
		browser = BrowserHost.start();
		click(R.id.btHistory);
		assertEquals("today[] yesterday[] 2 days ago[http://c.example/2] 3 days ago[]", panel(list()));
		menu(list(), "2 days ago", "Clear 2 days ago");
		assertEquals("today[]" + EMPTY_DAYS, panel(list()));
	}
}
