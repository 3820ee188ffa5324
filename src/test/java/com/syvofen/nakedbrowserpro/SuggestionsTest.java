/*
 * Tests the URL bar's suggestion buttons against a suggestion server in its own process, started
 * once for the class and stopped after it. Each test starts a fresh browser and points its
 * `searchsuggest` setting at that server. The `type` helper waits for the query's background work
 * and returns the buttons' labels, such as "[weather, weather radar]". The tests then tap, swipe
 * and long-press those buttons, and check that answers to a stale or known-empty query add no
 * buttons.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 4: typed words get suggestion buttons from the service in `searchsuggest`, here the stubs/
 * replacement on a loopback port; the suggestion menu (job 22).
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
	/**
	 * Shared by every test in the class; it must be destroyed after all of them, or the child JVM
	 * outlives the run.
	 */
	private static Process server;
	/**
	 * The first line the server prints, used as the `searchsuggest` setting.
	 */
	private static String service;
	private ActivityController<NakedBrowserProActivity> browser;

	@BeforeClass
	public static void startServer() throws IOException {
		final File words = File.createTempFile("words", ".txt");
		words.deleteOnExit();
		Files.write(words.toPath(), Arrays.asList("weather", "weather radar", "website", "wombat", "zzzzzzzzqueue"));
		// Runs the server as a single-file source program in a separate JVM, passing it the path
		// of the word list.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SuggestServer.java", words.getPath()).start();
		// Blocks until the server prints its first line, so no test starts before the value is
		// known.
		service = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void open() {
		browser = BrowserHost.start();
		NakedBrowserProActivity.prefs.edit().putString("searchsuggest", service).commit();
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	/* Types into the focused bar, lets the service answer, and gives the suggestion buttons' texts. */
	private static String type(String text) {
		NakedBrowserProActivity.urlBar.requestFocus();
		NakedBrowserProActivity.urlBar.setText(text);
		// The query runs on AsyncTask's serial executor; waiting for it and then idling the main
		// looper lets the answer reach the buttons.
		BrowserHost.finishBackgroundWork();
		BrowserHost.idle(Duration.ofMillis(100));
		final ArrayList<CharSequence> texts = new ArrayList<CharSequence>();
		for (int i = 0; i < NakedBrowserProActivity.getSuggestContainer().getChildCount(); i++)
			texts.add(button(i).getText());
		// An empty container gives "[]".
		return texts.toString();
	}

	private static Button button(int i) {
		return (Button) NakedBrowserProActivity.getSuggestContainer().getChildAt(i);
	}

	/* A finger on the window, at the button's middle moved up by the given number of its heights. */
	private void touch(Button b, int action, int up) {
		final int[] at = new int[2];
		b.getLocationOnScreen(at);
		// With `up` at 2, the finger is two button heights above the middle, far enough from the
		// button to count as a swipe.
		browser.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
				at[0] + b.getWidth() / 2, at[1] + b.getHeight() / 2 - up * b.getHeight(), 0));
	}

	@Test
	public void typedWordsShowSuggestionsATapSearchesOneASwipePutsOneInTheBar() {
		assertEquals("[weather, weather radar]", type("wea"));
		// Button 1 is "weather radar", so a tap loads a search for it.
		button(1).performClick();
		assertEquals("https://duckduckgo.com/?q=weather+radar", BrowserHost.lastLoaded());
		assertEquals("[]", type("example.org"));

		assertEquals("[wombat]", type("wom"));
		final Button wombat = button(0);
		touch(wombat, MotionEvent.ACTION_DOWN, 0);
		touch(wombat, MotionEvent.ACTION_MOVE, 2);
		touch(wombat, MotionEvent.ACTION_UP, 2);
		BrowserHost.idle(Duration.ZERO);
		assertEquals("wombat", NakedBrowserProActivity.urlBar.getText().toString());
		assertEquals(0, NakedBrowserProActivity.getSuggestContainer().getChildCount());
	}

	@Test
	public void theSuggestionMenuActsOnThePressedSuggestion() {
		type("web");
		button(0).showContextMenu();
		BrowserHost.pick("Copy");
		assertEquals("website", ((ClipboardManager) browser.get().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		button(0).showContextMenu();
		BrowserHost.pick("Put in URL bar");
		assertEquals("website", NakedBrowserProActivity.urlBar.getText().toString());
		BrowserHost.finishBackgroundWork(); // the bar's new text asks the service again
		button(0).showContextMenu();
		BrowserHost.pick("Search in new tab");
		assertEquals(2, NakedBrowserProActivity.tabs.size());
		assertEquals("https://duckduckgo.com/?q=website", BrowserHost.lastLoaded());
	}

	@Test
	public void answersForAQueryNoLongerTypedAreDropped() {
		NakedBrowserProActivity.urlBar.requestFocus();
		// No wait follows, so the query for "wea" is still pending when "wom" is typed; only the
		// newer answer may show.
		NakedBrowserProActivity.urlBar.setText("wea");
		assertEquals("[wombat]", type("wom"));
	}

	@Test
	public void aQueryWhoseFirstEightCharactersGaveNothingIsNotAskedAgain() {
		assertEquals("[zzzzzzzzqueue]", type("zzzzzzzzq"));
		// The first eight characters here are the same as in "zzzzzzzzq", but the query as a whole
		// matches no word.
		assertEquals("[]", type("zzzzzzzzx"));
		// Since "zzzzzzzzx" gave nothing for the prefix "zzzzzzzz", this query is not sent, even
		// though it matched before.
		assertEquals("[]", type("zzzzzzzzq"));
	}
}
