/*
 * Robolectric tests that drive the bookmarks panel through its ExpandableListView. Static helpers
 * find buttons, render the list as text, find rows by their text, and tap or long-press them. Each
 * test calls restart for a fresh activity, so preferences written before that call are read on
 * load, and a second restart shows what survived. Checks compare the panel text, the start page
 * file the browser writes, stored preferences and the URLs loaded. SEEDED is the panel text of the
 * default bookmarks.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the bookmarks panel adds, edits, moves, deletes, opens, imports and exports, and keeps them. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
	static final String SEEDED = "bookmarks[browser help / how to import bookmarks, view page source]";
	private ActivityController<NakedBrowserProActivity> browser;

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	private void restart() {
		if (browser != null)
			browser.pause().stop().destroy();
		browser = BrowserHost.start();
	}

	static void click(int id) {
		// The root view is searched first; when it has no view with that id, the bookmark layout
		// is used. Idling afterwards lets the click's effects show before the next check.
		final View v = NakedBrowserProActivity.rootView.findViewById(id);
		(v != null ? v : NakedBrowserProActivity.bookmarkLayout.findViewById(id)).performClick();
		BrowserHost.idle(Duration.ZERO);
	}

	private static ExpandableListView list() {
		return (ExpandableListView) NakedBrowserProActivity.bookmarkLayout.findViewById(R.id.elvBookmarks);
	}

	private static void type(int id, String text) {
		((EditText) NakedBrowserProActivity.bookmarkLayout.findViewById(id)).setText(text);
	}

	static String startPage() throws Exception {
		// The start page is a file at the path held in startPage, read as UTF-8 so its generated
		// HTML can be searched.
		return new String(Files.readAllBytes(Paths.get(NakedBrowserProActivity.startPage)), StandardCharsets.UTF_8);
	}

	/* A row's text as its adapter draws it: a history row's URL, else the title. */
	static String text(View row) {
		// Rows without a LinkRowURL view are treated as a TextView themselves, as group headers
		// are.
		final View url = row.findViewById(R.id.LinkRowURL);
		return ((TextView) (url != null ? url : row)).getText().toString();
	}

	/* What a panel list shows: "group[row, row] group[]". */
	static String panel(ExpandableListView l) {
		final ExpandableListAdapter a = l.getExpandableListAdapter();
		final StringBuilder sb = new StringBuilder();
		// Child counts come from the adapter, which ignores folding, so a folded group still lists
		// its rows: for example "C[c1]" right after C is folded.
		for (int g = 0; g < a.getGroupCount(); g++) {
			sb.append(g > 0 ? " " : "").append(a.getGroup(g)).append('[');
			for (int c = 0; c < a.getChildrenCount(g); c++)
				sb.append(c > 0 ? ", " : "").append(text(a.getChildView(g, c, false, null, l)));
			sb.append(']');
		}
		return sb.toString();
	}

	/* Scrolls the list to the row with this text and returns it. */
	static View row(ExpandableListView l, String text) {
		// getCount covers only the rows on screen, so a row inside a folded group is never found.
		// For a group row getPackedPositionChild is -1, so the group view is compared instead.
		for (int i = 0; i < l.getCount(); i++) {
			final long p = l.getExpandableListPosition(i);
			final int g = ExpandableListView.getPackedPositionGroup(p), c = ExpandableListView.getPackedPositionChild(p);
			final ExpandableListAdapter a = l.getExpandableListAdapter();
			if (text.equals(text(c < 0 ? a.getGroupView(g, false, null, l) : a.getChildView(g, c, false, null, l)))) {
				l.setSelection(i);
				BrowserHost.idle(Duration.ZERO);
				// After the list is scrolled to flat position i, the row's view is the child at i
				// minus the first visible position.
				return l.getChildAt(i - l.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row " + text);
	}

	static void tap(ExpandableListView l, String text) {
		final View r = row(l, text);
		l.performItemClick(r, l.getPositionForView(r), 0);
		BrowserHost.idle(Duration.ZERO);
	}

	/* Long-presses the row and picks the item of its menu. */
	static void menu(ExpandableListView l, String text, String item) {
		// showContextMenuForChild is true only when a menu was built. The menu item is then picked
		// by its title.
		assertTrue(l.showContextMenuForChild(row(l, text)));
		BrowserHost.pick(item);
	}

	/* A finger swipes leftward over the view. */
	static void swipeLeft(View v) {
		// One DOWN event at x 310, then MOVE events to 160 and 10, all at y 9 and time 0, give a
		// 300-pixel leftward drag.
		for (int x : new int[] {310, 160, 10})
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, x == 310 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 9, 0));
		BrowserHost.idle(Duration.ZERO);
	}

	/* Types the name into the open group dialog and presses OK. */
	private static void answer(String name) {
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BrowserHost.idle(Duration.ZERO);
	}

	@Test
	public void aPageIsAddedEditedMovedToANewGroupAndDeletedInThePanelAndOnTheStartPage() throws Exception {
		restart();
		BrowserHost.typeAndGo("example.org/a");
		BrowserHost.playPage("Alpha");
		// With page Alpha loaded, command 408 opens the bookmark form that the next lines fill in.
		// Spinner position 1 chooses a new group named in tfEditBookmarkNewGroup.
		browser.get().runCommand(408);
		((Spinner) NakedBrowserProActivity.bookmarkLayout.findViewById(R.id.chBookmarkGroups)).setSelection(1); // >>NEW GROUP
		type(R.id.tfEditBookmarkNewGroup, "news");
		click(R.id.btSaveBookmark);
		assertEquals(SEEDED + " news[Alpha]", panel(list()));
		// The start page holds each group's name and then links to its bookmarks, so the new
		// bookmark shows up there too.
		assertTrue(startPage().contains(">news</a></b><div id=1>&sup;<a href=\"http://example.org/a\">Alpha</a>"));

		menu(list(), "Alpha", "Edit");
		type(R.id.tfEditBookmarkTitle, "Alpha two");
		click(R.id.btSaveBookmark);
		BrowserHost.typeAndGo("example.org/b");
		menu(list(), "Alpha two", "Update with current URL...");
		// Confirming the dialog gives the bookmark the current URL, example.org/b, which the start
		// page check below expects.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		menu(list(), "Alpha two", "Move");
		click(R.id.btEditSelected);
		answer("bookmarks");
		// A group name already in use is refused with a toast, so the move is retried with a new
		// name.
		assertEquals("Cannot create. Group name already used.", ShadowToast.getTextOfLatestToast());
		click(R.id.btEditSelected);
		answer("later");
		assertEquals(SEEDED + " later[Alpha two]", panel(list()));
		assertTrue(startPage().contains(">later</a></b><div id=1>&sup;<a href=\"http://example.org/b\">Alpha two</a>"));

		// After a restart the panel is built from storage, which shows that the renamed group and
		// its bookmark were kept.
		restart();
		click(R.id.btBookmarks);
		menu(list(), "later", "Edit");
		answer("soon");
		assertEquals(SEEDED + " soon[Alpha two]", panel(list()));
		menu(list(), "Alpha two", "Delete");
		assertEquals(SEEDED, panel(list()));
		assertFalse(startPage().contains("Alpha two"));
		// This is the 180-degree swipe gesture that startup attaches to the close button; it hides
		// the panel.
		swipeLeft(NakedBrowserProActivity.bookmarkLayout.findViewById(R.id.btCloseBookmarks));
		assertFalse(NakedBrowserProActivity.bookmarkLayout.isShown());
	}

	@Test
	public void aTappedBookmarkOpensAsBookmarkOpenBehaviorSaysAndABookmarkletRunsInTheCurrentTab() {
		restart();
		final String help = "browser help / how to import bookmarks";
		click(R.id.btBookmarks);
		tap(list(), help);
		// With the default open behaviour, a tapped bookmark loads in the current tab and the
		// panel closes. Value "1" opens a new tab and leaves the panel open; value "2" opens a new
		// tab and closes the panel.
		assertEquals("http://browserhelp.example/pro/", BrowserHost.lastLoaded());
		assertFalse(NakedBrowserProActivity.bookmarkLayout.isShown());
		NakedBrowserProActivity.prefs.edit().putString("bookmarkOpenBehavior", "1").commit();
		click(R.id.btBookmarks);
		tap(list(), help);
		assertEquals(2, NakedBrowserProActivity.tabs.size());
		assertTrue(NakedBrowserProActivity.bookmarkLayout.isShown());
		NakedBrowserProActivity.prefs.edit().putString("bookmarkOpenBehavior", "2").commit();
		tap(list(), help);
		assertEquals(3, NakedBrowserProActivity.tabs.size());
		assertFalse(NakedBrowserProActivity.bookmarkLayout.isShown());

		click(R.id.btBookmarks);
		tap(list(), "view page source");
		assertEquals(3, NakedBrowserProActivity.tabs.size());
		// A bookmarklet adds no tab. It loads a javascript: URL and leaves pendingData starting
		// with "nbmlet:", the current tab's id and a newline.
		assertTrue(BrowserHost.lastLoaded().startsWith("javascript:window.open('')"));
		assertTrue(NakedBrowserProActivity.pendingData.startsWith("nbmlet:" + NakedBrowserProActivity.currentTab.getTabId() + "\n"));
	}

	@Test
	public void importReadsEachLineFormOfBookmarksTxtAndExportWritesTheGroupsBack() throws Exception {
		restart();
		final File file = new File(new File(Environment.getExternalStorageDirectory(), unnamed.DownloadItem.downloadDir), "bookmarks.txt");
		file.getParentFile().mkdirs();
		// One line for each form: a URL alone, URL then title, title then URL, group then URL then
		// title, four fields, and a line with no URL. Lines without a group go to "imported" and a
		// missing title becomes "untitled"; the last two lines add nothing.
		Files.write(file.toPath(), ("http://a.example/\nhttp://b.example/\tB page\nC page\thttp://c.example/\n"
				+ "reading\thttp://d.example/\tD page\nx\ty\tz\tw\nno address\n").getBytes(StandardCharsets.UTF_8));
		click(R.id.btBookmarks);
		menu(list(), "bookmarks", "Import bookmarks.txt");
		assertEquals(SEEDED + " imported[untitled, B page, C page] reading[D page]", panel(list()));
		file.delete();
		// The file is deleted first, so what is read afterwards can only come from this export.
		// Each line is group, URL and title separated by tabs, and the imported groups follow the
		// seeded ones.
		menu(list(), "reading", "Export bookmarks.txt");
		final String lines = "imported\thttp://a.example/\tuntitled\nimported\thttp://b.example/\tB page\n"
				+ "imported\thttp://c.example/\tC page\nreading\thttp://d.example/\tD page\n";
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).endsWith("view page source\n" + lines));
	}

	@Test
	public void aMovedGroupOrBookmarkLandsAfterTheTappedOneAndGroupsKeepTheirFold() {
		// Stored bookmarks are one line each of "0", group, URL and title separated by tabs. They
		// are written before restart so that the activity loads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("bookmarks", "0\tA\thttp://a1/\ta1\n0\tA\thttp://a2/\ta2\n0\tA\thttp://a3/\ta3\n0\tB\thttp://b1/\tb1\n0\tC\thttp://c1/\tc1\n").commit();
		restart();
		click(R.id.btBookmarks);
		tap(list(), "C"); // folds C
		menu(list(), "C", "Move");
		tap(list(), "A");
		assertEquals("A[a1, a2, a3] C[c1] B[b1]", panel(list()));
		// openbookmarkgroups keeps one digit per group in panel order, 1 for unfolded: A and B
		// open, C folded.
		assertEquals("101", NakedBrowserProActivity.prefs.getString("openbookmarkgroups", ""));
		menu(list(), "A", "Move");
		tap(list(), "B");
		assertEquals("C[c1] B[b1] A[a1, a2, a3]", panel(list()));
		assertFalse(list().isGroupExpanded(0));
		menu(list(), "a3", "Move");
		tap(list(), "a1");
		menu(list(), "b1", "Move");
		click(R.id.btCancelMove);
		// With the move cancelled, a tap on a1 opens the bookmark instead of dropping something
		// after it.
		tap(list(), "a1"); // opens it
		assertEquals("http://a1/", BrowserHost.lastLoaded());
		click(R.id.btBookmarks);
		assertEquals("C[c1] B[b1] A[a1, a3, a2]", panel(list()));
		menu(list(), "b1", "Move");
		tap(list(), "a1");
		// B disappears once its only bookmark has moved into A.
		assertEquals("C[c1] A[a1, b1, a3, a2]", panel(list()));
		assertEquals("010", NakedBrowserProActivity.prefs.getString("openbookmarkgroups", ""));
	}
}
