/*
 * Stands in for the page engine by calling the current tab's chrome and view clients directly,
 * then checks that each dialog the browser shows hands the user's answer back through the result,
 * handler, callback or message the engine passed in. Setup starts the browser, loads one page and
 * takes the WebView and both clients from its Robolectric shadow, so every test works on that
 * single tab. Callbacks record into the shared answers list in arrival order, which lets one
 * assertion check a whole sequence. Dialogs are read back as the latest one Robolectric saw.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BlackFrameLayout;
import unnamed.SiteOptions;

/** Job 24: the page's dialogs open in the browser and their answers reach the page. */
@RunWith(RobolectricTestRunner.class)
public class PageDialogTest {
	/**
	 * Used as the page address for the JavaScript dialogs and as the address of the first
	 * certificate error.
	 */
	private static final String URL = "https://example.org/";
	private ActivityController<NakedBrowserProActivity> browser;
	private MyWebView view;
	private ChromeClient chrome;
	private WebViewClient client;
	/* What the answers did, in order */
	private final List<Object> answers = new ArrayList<Object>();

	@Before
	public void open() {
		browser = BrowserHost.start();
		BrowserHost.typeAndGo(URL);
		// The engine's part of loading is played so the tab has a finished page before its clients
		// are read.
		BrowserHost.playPage("Example");
		view = NakedBrowserProActivity.currentTab.webView;
		// The cast throws if the tab installed any other chrome client, so setup also checks the
		// client's type.
		chrome = (ChromeClient) shadowOf(view).getWebChromeClient();
		client = shadowOf(view).getWebViewClient();
	}

	@After
	public void close() {
		// Teardown runs pause, stop and destroy in the normal lifecycle order before the next test
		// starts a fresh browser.
		browser.pause().stop().destroy();
	}

	/**
	 * Returns the newest dialog of any kind, cast to AlertDialog; after ShadowDialog.reset it
	 * returns null until another dialog shows, which the paused-popup test relies on.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void alertConfirmAndPromptAnswersReachThePage() {
		final JsResult alert = new JsResult(answers::add), confirm = new JsResult(answers::add);
		final JsPromptResult prompt = new JsPromptResult(answers::add);
		chrome.onJsAlert(view, URL, "Hello", alert);
		assertEquals("Hello", shadowOf(dialog()).getMessage().toString());
		// The positive button must confirm the alert, which getResult then reports as true.
		BrowserHost.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(alert.getResult());

		chrome.onJsConfirm(view, URL, "Sure?", confirm);
		// The negative button must cancel the confirm rather than confirm it.
		BrowserHost.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(confirm).wasCancelled());

		chrome.onJsPrompt(view, URL, "Name?", "nobody", prompt);
		// The prompt's content view is its text field, prefilled with the page's default value.
		final EditText input = (EditText) shadowOf(dialog()).getView();
		assertEquals("nobody", input.getText().toString());
		// Text typed before OK, not the default, is what the prompt result must carry back.
		input.setText("Ann");
		BrowserHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Ann", prompt.getStringResult());
	}

	@Test
	public void pausedPopupsAreAnsweredNoForAMinute() {
		final JsResult first = new JsResult(answers::add), second = new JsResult(null), third = new JsResult(null);
		chrome.onJsAlert(view, URL, "one", first);
		// The first popup from a page has a neutral button, but it is hidden, so no pause is
		// offered yet.
		assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		BrowserHost.press(DialogInterface.BUTTON_POSITIVE);
		chrome.onJsAlert(view, URL, "two", second);
		assertEquals("Pause these popups", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		// Pausing must answer the popup in hand as cancelled.
		BrowserHost.press(DialogInterface.BUTTON_NEUTRAL);
		// Clearing the dialog record lets the null check below prove no dialog was shown for the
		// third popup.
		ShadowDialog.reset();
		chrome.onJsConfirm(view, URL, "three", third);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(first.getResult() && shadowOf(second).wasCancelled() && shadowOf(third).wasCancelled());
	}

	@Test
	public void signInSslResubmitPopupAndLocationDialogsPassTheAnswerOn() {
		// Records name:password when proceed is called, so the assertion sees both typed fields
		// joined, e.g. ann:secret.
		client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
			public void proceed(String name, String password) {
				answers.add(name + ":" + password);
			}
		}, "example.org", "Members");
		final View form = shadowOf(dialog()).getView();
		((EditText) form.findViewById(R.id.username_edit)).setText("ann");
		((EditText) form.findViewById(R.id.password_edit)).setText("secret");
		BrowserHost.press(DialogInterface.BUTTON_POSITIVE);

		client.onReceivedSslError(view, new SslErrorHandler() {
			public void proceed() {
				answers.add("proceed");
			}
		}, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, URL));
		BrowserHost.press(DialogInterface.BUTTON_POSITIVE);

		// The engine hands the message that does not resend first, then the one that resends.
		final Handler page = new Handler(Looper.getMainLooper(), m -> answers.add(m.what == 1 ? "resend" : "not"));
		// OK must send the second message; the handler turns what 1 into resend, so sending the
		// other message would record not instead.
		client.onFormResubmission(view, page.obtainMessage(0), page.obtainMessage(1));
		BrowserHost.press(DialogInterface.BUTTON_POSITIVE);
		chrome.onGeolocationPermissionsShowPrompt("https://maps.example.org", (origin, allow, retain) -> answers.add(origin + " " + allow));
		// The location prompt is a list; item 2 must both allow the origin and store the rule y
		// that the next prompt obeys.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(List.of("ann:secret", "proceed", "resend", "https://maps.example.org true"), answers);
		assertEquals("y", SiteOptions.getOptions("https://maps.example.org").geolocation);
		// the remembered rule answers the next prompt without asking
		final android.app.AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		chrome.onGeolocationPermissionsShowPrompt("https://maps.example.org", (origin, allow, retain) -> answers.add("again " + allow));
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("again true", answers.get(answers.size() - 1));
		answers.remove(answers.size() - 1);

		NakedBrowserProActivity.prefs.edit().putBoolean("allowpopups", true).commit();
		// The engine's answer to the browser's question for the focused link's address
		final HashMap<String, WebView> focused = new HashMap<String, WebView>();
		focused.put("webview", view);
		// Built on the activity's own handler so sendToTarget delivers it there; the map names the
		// WebView the reply belongs to.
		final Message href = NakedBrowserProActivity.handler.obtainMessage(100, 101, 0, focused);
		href.getData().putString("url", "nbmlet:notes");
		href.sendToTarget();
		// A zero idle runs the queued message before the window request.
		BrowserHost.idle(Duration.ZERO);
		final WebView.WebViewTransport window = view.new WebViewTransport();
		assertTrue(chrome.onCreateWindow(view, false, false, page.obtainMessage(2, window)));
		BrowserHost.press(DialogInterface.BUTTON_POSITIVE);
		// After OK, the WebView placed in the transport must be the current tab's, so the popup's
		// content goes to the tab now shown.
		assertSame(NakedBrowserProActivity.currentTab.webView, window.getWebView());
	}

	@Test
	public void aCertificateErrorWaitsForTheUsersAnswerAndARefusalStandsForThePage() {
		final SslErrorHandler handler = new SslErrorHandler() {
			public void proceed() {
				answers.add("proceed");
			}

			public void cancel() {
				answers.add("cancel");
			}
		};
		BrowserHost.typeAndGo("http://example.net/");
		BrowserHost.playPage("Plain");
		// The error concerns a script on another host while a plain http page is shown.
		client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://cdn.example.com/a.js"));
		// Nothing is answered before the user acts: the handler waits on the dialog.
		assertEquals(List.of(), answers);
		BrowserHost.press(DialogInterface.BUTTON_NEGATIVE);
		ShadowDialog.reset();
		// After the refusal, the same error is cancelled again with no dialog, giving two cancels
		// in a row.
		client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://cdn.example.com/a.js"));
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(List.of("cancel", "cancel"), answers);
	}

	@Test
	public void uploadGetsThePickedFileAndFullScreenVideoGivesThePageBackOnBack() {
		final NakedBrowserProActivity a = browser.get();
		final Uri file = Uri.parse("content://files/photo.jpg");
		// The page's file field, as the WebView calls it on Android 5 and later: the chooser opens as request 901.
		assertTrue(chrome.onShowFileChooser(view, files -> answers.add(files == null ? null : Arrays.asList(files)), null));
		assertEquals(901, shadowOf(a).peekNextStartedActivityForResult().requestCode);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
		chrome.onShowFileChooser(view, files -> answers.add(files == null ? null : Arrays.asList(files)), null);
		// A cancelled chooser must still call back, with null, so the page's file field gets an
		// answer.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(Arrays.asList(file), null), answers);

		final View video = new View(a);
		// The hide callback calls onHideCustomView, the same path the engine would take.
		chrome.onShowCustomView(video, () -> chrome.onHideCustomView());
		assertTrue(video.getParent() instanceof BlackFrameLayout);
		// The main layout is hidden, not removed, while the video fills the window.
		assertEquals(View.INVISIBLE, NakedBrowserProActivity.mainLayout.getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The zero idle runs what Back posted to the main looper.
		BrowserHost.idle(Duration.ZERO);
		// The wrapper has been taken out of the window's view tree, and Back did not finish the
		// activity.
		assertNull(((View) video.getParent()).getParent());
		assertEquals(View.VISIBLE, NakedBrowserProActivity.mainLayout.getVisibility());
		assertFalse(a.isFinishing());
	}
}
