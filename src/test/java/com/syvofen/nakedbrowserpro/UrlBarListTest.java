package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 3: while the URL bar is edited, its list shows the matching history and bookmarks; the open-tabs list. */
@RunWith(RobolectricTestRunner.class)
public class UrlBarListTest {
	private ActivityController<NakedBrowserProActivity> browser;
	private ListView list;

	@Before
	public void open() {
		browser = BrowserHost.start();
		list = (ListView) browser.get().findViewById(R.id.lvHistoryAndSuggestions);
		BrowserHost.typeAndGo("example.org/mole/a?b=1");
		BrowserHost.playPage("Mole rats");
		BrowserHost.typeAndGo("example.net/vole");
		BrowserHost.playPage("Voles");
		browser.get().runCommand(408); // bookmarks the page
		NakedBrowserProActivity.bookmarkLayout.findViewById(R.id.btSaveBookmark).performClick();
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	/* Types into the focused bar and lets the list lay out its rows. */
	private ArrayList<String> type(String text) {
		NakedBrowserProActivity.urlBar.requestFocus();
		NakedBrowserProActivity.urlBar.setText(text);
		BrowserHost.idle(Duration.ofMillis(100));
		final ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.LinkRowTitle)).getText() + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.LinkRowURL)).getText());
		return rows;
	}

	/* The contrast ratio of two colours, as WCAG counts it: text reads well from 4.5 up. */
	private static double contrast(int a, int b) {
		final double la = Color.luminance(a) + 0.05, lb = Color.luminance(b) + 0.05;
		return Math.max(la, lb) / Math.min(la, lb);
	}

	private View arrow(int row) {
		return list.getChildAt(row).findViewById(R.id.LinkRowArrow);
	}

	@Test
	public void typingListsMatchingHistoryAndBookmarksAndATapLoadsOne() {
		assertEquals("[Voles http://example.net/vole, Mole rats http://example.org/mole/a?b=1, bookmark: Voles in bookmarks http://example.net/vole]", type("ole").toString());
		// The rows' text reads well on the list's background.
		final int background = ((ColorDrawable) list.getBackground()).getColor();
		assertTrue(contrast(background, ((TextView) list.getChildAt(0).findViewById(R.id.LinkRowTitle)).getCurrentTextColor()) >= 4.5);
		assertTrue(contrast(background, ((TextView) list.getChildAt(0).findViewById(R.id.LinkRowURL)).getCurrentTextColor()) >= 4.5);
		arrow(1).performClick();
		assertEquals("http://example.org/mole/a?b=1", NakedBrowserProActivity.urlBar.getText().toString());

		type("ole");
		list.showContextMenuForChild(list.getChildAt(0));
		BrowserHost.pick("Clear this from history");
		assertEquals("[Mole rats http://example.org/mole/a?b=1, bookmark: Voles in bookmarks http://example.net/vole]", type("ole").toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("http://example.org/mole/a?b=1", BrowserHost.lastLoaded());
		assertEquals(View.GONE, list.getVisibility());

		browser.get().findViewById(R.id.btNewTab).performClick();
		BrowserHost.idle(Duration.ZERO);
		browser.get().runCommand(416);
		BrowserHost.idle(Duration.ofMillis(100));
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertSame(NakedBrowserProActivity.tabs.get(0), NakedBrowserProActivity.currentTab);

		// A bottom URL bar lists the tabs last first.
		NakedBrowserProActivity.urlBarAtBottom = true;
		try {
			browser.get().runCommand(416);
			BrowserHost.idle(Duration.ofMillis(100));
			list.performItemClick(list.getChildAt(0), 0, 0);
			assertSame(NakedBrowserProActivity.tabs.get(1), NakedBrowserProActivity.currentTab);
		} finally {
			NakedBrowserProActivity.urlBarAtBottom = false;
		}
	}

	@Test
	public void theArrowsMenuCutsTheUrlAfterEachPart() {
		type("mole");
		arrow(0).showContextMenu();
		BrowserHost.pick("\u2196\u2026mole/");
		assertEquals("http://example.org/mole/", NakedBrowserProActivity.urlBar.getText().toString());
		assertEquals(24, NakedBrowserProActivity.urlBar.getSelectionStart());
		arrow(0).showContextMenu();
		BrowserHost.pick("\u2196\u2026b=1");
		assertEquals("http://example.org/mole/a?b=1", NakedBrowserProActivity.urlBar.getText().toString());
	}
}
