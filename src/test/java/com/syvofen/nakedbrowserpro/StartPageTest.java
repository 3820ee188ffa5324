/*
 * Loads two pages on different sites, opens a new tab and reads the start page HTML through
 * BookmarksTest's helpers, checking the bookmarks group and the history grouped by domain. It then
 * folds the bookmarks group in the bookmarks panel and checks that a second new tab renders that
 * group folded.
 */
package com.syvofen.nakedbrowserpro;

import static com.syvofen.nakedbrowserpro.BookmarksTest.click;
import static com.syvofen.nakedbrowserpro.BookmarksTest.startPage;
import static com.syvofen.nakedbrowserpro.BookmarksTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 9: the start page lists the bookmark groups and the recent history by domain, and follows their changes. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {
	private ActivityController<NakedBrowserProActivity> browser;

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	@Test
	public void aNewTabShowsTheGroupsAndTheVisitedPagesByDomainAndAFoldedGroupStaysFolded() throws Exception {
		browser = BrowserHost.start();
		BrowserHost.typeAndGo("example.org/a");
		BrowserHost.playPage("A page");
		BrowserHost.typeAndGo("www.example.net/b");
		BrowserHost.playPage("B page");
		click(R.id.btNewTab);
		assertEquals(NakedBrowserProActivity.homeUrl, BrowserHost.lastLoaded());
		String page = startPage();
		assertTrue(page.contains("<script>function C(i){"));
		assertTrue(page.contains("<b><a href=\"javascript:C('0')\">bookmarks</a></b><div id=0>&sup;<a href=\"http://browserhelp.example/pro/\">"));
		// Domains appear in the order example.net, example.org; each links to its domain root and
		// lists its page by title.
		assertTrue(page.contains("<b><a href=\"javascript:C('h0')\">example.net</a></b> <a href=\"http://example.net\">&rarr;</a>"
				+ "<div id=h0 class=O>&sup;<a href=\"http://www.example.net/b\">B page</a><br></div>"
				+ "<br><b><a href=\"javascript:C('h1')\">example.org</a></b> <a href=\"http://example.org\">&rarr;</a>"
				+ "<div id=h1 class=O>&sup;<a href=\"http://example.org/a\">A page</a><br></div>"));

		click(R.id.btBookmarks);
		// Tapping the bookmarks group folds it, and the next start page must show that.
		tap((ExpandableListView) NakedBrowserProActivity.bookmarkLayout.findViewById(R.id.elvBookmarks), "bookmarks");
		click(R.id.btCloseBookmarks);
		click(R.id.btNewTab);
		// The bookmarks div now carries class=O, as the history groups already did, where before
		// it had none.
		assertTrue(startPage().contains("<div id=0 class=O>"));
	}
}
