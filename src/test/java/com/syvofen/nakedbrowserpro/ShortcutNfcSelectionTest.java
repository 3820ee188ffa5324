/*
 * Starts the browser with NFC hardware and the NFC feature reported present, loads example.org
 * with the title Example, and drives four features from the activity's side. The shortcut test
 * names the shortcut in a dialog and reads the launcher broadcast; the NFC test calls the push
 * callback the activity registered; the other two drive long presses through
 * LongPressMenuTest.longPress and the keyboard button.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** Job 26: launcher shortcut (406) and NFC push of the page. Job 28: text selection and right click. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutNfcSelectionTest {
	private ActivityController<NakedBrowserProActivity> browser;

	@Before
	public void open() {
		// Both are set before start so an NFC adapter exists when the activity registers with it.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		browser = BrowserHost.start();
		BrowserHost.typeAndGo("example.org");
		BrowserHost.playPage("Example");
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	@Test
	public void theShortcutAndTheNfcPushCarryTheCurrentUrl() {
		// The menu item opens a name dialog prefilled with the page title.
		browser.get().onMenuItemClick(new RoboMenuItem(406));
		final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		final EditText name = (EditText) shadowOf(ask).getView();
		assertEquals("Example", name.getText().toString());
		name.setText("Ex");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The zero idle lets the install broadcast go out before it is read.
		BrowserHost.idle(Duration.ZERO);
		final List<Intent> sent = shadowOf(browser.get().getApplication()).getBroadcastIntents();
		// The last broadcast sent is the shortcut.
		final Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Ex", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut's intent carries the page address, http because example.org was typed
		// without a scheme.
		assertEquals("http://example.org", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());

		final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(browser.get());
		final NfcAdapter.CreateNdefMessageCallback push = shadowOf(nfc).getNdefPushMessageCallback();
		// While pushing is not allowed the callback returns null, so no message is offered.
		assertNull(push.createNdefMessage(null));
		NakedBrowserProActivity.prefs.edit().putBoolean("_nfcpushallowed", true).commit();
		// Once allowed, the first record's URI is the page address, read when the callback runs.
		assertEquals("http://example.org", push.createNdefMessage(null).getRecords()[0].toUri().toString());
		browser.pause();
		// Pausing must take the callback off the adapter.
		assertNull(shadowOf(nfc).getNdefPushMessageCallback());
	}

	@Test
	public void aLongPressOnTextSelectsItUnlessTheSettingIsOff() {
		final InputMethodManager keyboard = (InputMethodManager) browser.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		NakedBrowserProActivity.prefs.edit().putBoolean("longpresstextselect", false).commit();
		// With the setting off, a long press on unknown content gives no menu and leaves the tab
		// running.
		assertNull(LongPressMenuTest.longPress(WebView.HitTestResult.UNKNOWN_TYPE, null));
		assertFalse(NakedBrowserProActivity.currentTab.suspended);

		NakedBrowserProActivity.prefs.edit().putBoolean("longpresstextselect", true).commit();
		// The keyboard is opened so the test can see the long press close it.
		browser.get().showKeyboard();
		assertNull(LongPressMenuTest.longPress(WebView.HitTestResult.UNKNOWN_TYPE, null));
		// With the setting on, the same press marks the tab suspended and hides the keyboard.
		assertTrue(NakedBrowserProActivity.currentTab.suspended);
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void aLongPressOnTheKeyboardButtonMakesTheNextTapARightClick() {
		final MyWebView page = NakedBrowserProActivity.currentTab.webView;
		// Scripts are turned off first to show the long click turns them on, since the right click
		// is sent as a script.
		page.getSettings().setJavaScriptEnabled(false);
		assertTrue(browser.get().findViewById(R.id.btShowKeyboard).performLongClick());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		assertEquals("Next touch performs RIGHT-click", ShadowToast.getTextOfLatestToast());
		// The view's last load must be a javascript: address that fires a contextmenu mouse event.
		final String script = shadowOf(page).getLastLoadedUrl();
		assertTrue(script.startsWith("javascript:") && script.contains("initMouseEvent('contextmenu'"));
	}
}
