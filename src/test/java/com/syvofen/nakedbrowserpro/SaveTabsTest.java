/*
 * Builds three tabs before each test: the start page, then two sites each opened from the new-tab
 * button and loaded, with the middle one shown. One test saves them through the page menu as a
 * bookmark group and as a text file in the download directory; the other saves them for the next
 * start, ends the activity without stopping it, starts again and checks which tabs return and
 * which one is shown.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BookmarkAdapter;
import unnamed.BrowserTab;
import unnamed.DownloadItem;

/** Job 6: the tabs are saved and restored, saved as a bookmark group and exported to a file. */
@RunWith(RobolectricTestRunner.class)
public class SaveTabsTest {
	private ActivityController<NakedBrowserProActivity> browser;

	/* Tabs: the start page, org (shown), net. */
	@Before
	public void open() {
		browser = BrowserHost.start();
		for (String site : new String[] {"example.org", "example.net"}) {
			browser.get().findViewById(R.id.btNewTab).performClick();
			BrowserHost.typeAndGo(site);
			// substring(8) drops the first eight characters, so example.org gives the title org
			// and example.net gives net.
			BrowserHost.playPage(site.substring(8));
		}
		// Index 1 is the example.org tab, so the shown tab is not the last one.
		tab(1).tabButton.performClick();
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	private static BrowserTab tab(int i) {
		return (BrowserTab) NakedBrowserProActivity.tabs.get(i);
	}

	@Test
	public void theSaveTabsDialogSavesTheTabsAsABookmarkGroupAndExportsThemToAFile() throws Exception {
		browser.get().findViewById(R.id.btPageMenu).performClick();
		BrowserHost.pick("Save tabs");
		BrowserHost.pick("To bookmarks or a file");
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		browser.get().findViewById(R.id.btBookmarks).performClick();
		final BookmarkAdapter panel = NakedBrowserProActivity.bookmarks;
		// The saved group is expected last in the bookmarks panel.
		final int group = panel.getGroupCount() - 1;
		assertTrue(panel.getGroup(group).toString().startsWith("tabs "));
		// All three tabs, the start page included, become bookmarks.
		assertEquals(3, panel.getChildrenCount(group));

		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Exactly one file may be in the download directory, so nothing else may be written there
		// first.
		final File[] files = new File(Environment.getExternalStorageDirectory(), DownloadItem.downloadDir).listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("tabs_.*\\.txt"));
		final List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
		assertEquals(3, lines.size());
		// Each line must end with a tab, the URL, a tab and the title, in tab order; what precedes
		// the first tab is not checked.
		for (int i = 0; i < 3; i++)
			assertTrue(lines.get(i).endsWith("\t" + tab(i).url + "\t" + tab(i).title));
	}

	@Test
	public void tabsSavedFromTheDialogComeBackAtTheNextStartWithTheShownOneCountedWithoutTheStartPage() {
		browser.get().findViewById(R.id.btPageMenu).performClick();
		BrowserHost.pick("Save tabs");
		BrowserHost.pick("For the next start");
		// Waits for the save's background work before the activity ends.
		BrowserHost.finishBackgroundWork();
		// the process ends before the browser stops
		browser.pause().destroy();
		browser = BrowserHost.start();
		// The start page is not restored, and the org tab that was shown becomes index 0 and
		// current.
		assertEquals(2, NakedBrowserProActivity.tabs.size());
		assertSame(tab(0), NakedBrowserProActivity.currentTab);
		// Only the shown tab loads at start; the net tab shows its title and loads once selected.
		assertEquals("http://example.org", BrowserHost.lastLoaded());
		assertEquals("net", tab(1).tabButton.getText().toString());
		tab(1).tabButton.performClick();
		assertEquals("http://example.net", BrowserHost.lastLoaded());
	}
}
