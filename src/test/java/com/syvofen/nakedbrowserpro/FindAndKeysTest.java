package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.EditText;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 21, find on page, and job 25, keys: shortcut keys, key scrolling, Escape and Back's order. */
@RunWith(RobolectricTestRunner.class)
public class FindAndKeysTest {
	private ActivityController<NakedBrowserProActivity> browser;
	private MyWebView page;
	private final List<String> asked = new ArrayList<String>();

	@Before
	public void open() {
		browser = BrowserHost.start();
		BrowserHost.typeAndGo("example.org");
		BrowserHost.playPage("one");
		BrowserHost.typeAndGo("example.net");
		BrowserHost.playPage("two");
		page = NakedBrowserProActivity.currentTab.webView;
		// The page engine's part: it records the finds asked of it, has 5000 px of content and takes the focus it is asked for.
		final Object engine = ReflectionHelpers.getField(page, "mProvider");
		ReflectionHelpers.setField(page, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class<?>[] {WebViewProvider.class}, (p, m, args) -> {
			if (m.getName().startsWith("find") || m.getName().equals("clearMatches"))
				asked.add(m.getName() + (args == null ? "" : " " + args[0]));
			if (m.getName().equals("getViewDelegate"))
				return Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class}, (d, dm, dargs) ->
						dm.getName().equals("requestFocus") ? page.new PrivateAccess().super_requestFocus((int) dargs[0], (Rect) dargs[1]) : dm.invoke(m.invoke(engine, args), dargs));
			return m.getName().equals("getContentHeight") ? 5000 : m.getName().equals("getScale") ? 1f : m.invoke(engine, args);
		}));
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	/* A key as Android hands it on: to the activity first, then to the page, whose engine leaves it unhandled. */
	private void key(int action, int code, int meta) {
		final KeyEvent e = new KeyEvent(0, 0, action, code, 0, meta);
		final WebViewClient client = shadowOf(page).getWebViewClient();
		browser.get().dispatchKeyEvent(e);
		if (!client.shouldOverrideKeyEvent(page, e))
			client.onUnhandledKeyEvent(page, e);
		BrowserHost.idle(Duration.ofMillis(300));
	}

	@Test
	public void findAsksThePageForTheWordsAndTapsStepThroughTheMatches() {
		final View find = browser.get().findViewById(R.id.btFindOnPage);
		find.performClick();
		final AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(words).getView()).setText("mole");
		BrowserHost.press(DialogInterface.BUTTON_POSITIVE);
		find.performClick();
		find.performClick();
		assertTrue(find.performLongClick());
		assertEquals("mole", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		BrowserHost.press(DialogInterface.BUTTON_NEUTRAL);
		find.performLongClick();
		BrowserHost.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("findAllAsync mole", "findNext true", "findNext true", "findNext false", "clearMatches"), asked);
		find.performClick(); // with the find ended, a tap asks for words again
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != words && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// A find open in one tab is none in another: there a tap asks for words, and empty words open no find.
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("vole");
		BrowserHost.press(DialogInterface.BUTTON_POSITIVE);
		browser.get().findViewById(R.id.btNewTab).performClick();
		BrowserHost.idle(Duration.ZERO);
		find.performClick();
		final AlertDialog inNewTab = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("", ((EditText) shadowOf(inNewTab).getView()).getText().toString());
		BrowserHost.press(DialogInterface.BUTTON_POSITIVE);
		find.performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != inNewTab && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(Arrays.asList("findAllAsync vole"), asked.subList(5, asked.size()));
	}

	@Test
	public void eachShortcutKeyRunsItsActionHeldKeysScrollAndEscapeLeavesTheUrlBar() {
		// A held arrow scrolls on until it is let go; Alt and an arrow go to the page's end; Space pages.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0);
		final int held = page.getScrollY();
		assertTrue(held > browser.get().getResources().getDisplayMetrics().heightPixels / 8);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0);
		assertEquals(held, page.getScrollY());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_ALT_ON);
		assertEquals(5000 - page.getHeight(), page.getScrollY());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_ALT_ON);
		assertEquals(0, page.getScrollY());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE, 0);
		assertTrue(page.getScrollY() >= (int) (NakedBrowserProActivity.contentView.getHeight() * 0.9));

		// Escape in the URL bar leaves it for the page with the list closed, and the bar shows the tab's address again.
		final MyEditText bar = NakedBrowserProActivity.urlBar;
		bar.requestFocus();
		bar.setText("example");
		assertTrue(browser.get().findViewById(R.id.lvHistoryAndSuggestions).isShown());
		bar.onKeyDown(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
		assertTrue(page.hasFocus());
		assertFalse(browser.get().findViewById(R.id.lvHistoryAndSuggestions).isShown());
		assertEquals("http://example.net", bar.getText().toString());

		// Before the window has built its menu the page keeps a Ctrl key, and what it leaves runs the button.
		final int ctrl = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R, ctrl);
		assertEquals(1, shadowOf(page).getReloadInvocations());
		// Once it has, the page gives up the shortcut keys, and the window runs them (as Android
		// does with a Ctrl key that its views leave).
		final View decor = browser.get().getWindow().getDecorView();
		decor.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R, 0, ctrl));
		assertEquals(2, shadowOf(page).getReloadInvocations());
		final KeyEvent ctrlT = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T, 0, ctrl);
		browser.get().dispatchKeyEvent(ctrlT);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideKeyEvent(page, ctrlT));
		decor.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_LEFT_BRACKET, 0, ctrl));
		assertEquals("http://example.org", page.getUrl());
		decor.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_RIGHT_BRACKET, 0, ctrl));
		assertEquals("http://example.net", page.getUrl());
		decor.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, ctrl));
		assertTrue(NakedBrowserProActivity.getBookmarksView().isShown());
		decor.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H, 0, ctrl));
		assertTrue(browser.get().findViewById(R.id.elvHistory).isShown());
		decor.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F, 0, ctrl));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		decor.dispatchKeyShortcutEvent(ctrlT);
		assertEquals(2, NakedBrowserProActivity.tabs.size());
	}

	@Test
	public void backClosesAPanelFirstThenGoesBackInTheTabThenLeavesTheBrowser() {
		browser.get().findViewById(R.id.btHistory).performClick();
		final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		browser.get().dispatchKeyEvent(back);
		assertFalse(browser.get().findViewById(R.id.elvHistory).isShown());
		assertEquals("http://example.net", page.getUrl());
		browser.get().dispatchKeyEvent(back);
		assertEquals("http://example.org", page.getUrl());
		assertFalse(browser.get().isFinishing());
		browser.get().dispatchKeyEvent(back);
		assertTrue(browser.get().isFinishing());
	}
}
