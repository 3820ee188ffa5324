package com.syvofen.nakedbrowserpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.SiteOptions;

/**
 * Starts the browser in Robolectric as Android does and lets its start-up tasks finish: their
 * background parts run on AsyncTask's own threads, and what they post back runs on the main looper.
 */
final class BrowserHost {
	private BrowserHost() {
	}

	static ActivityController<NakedBrowserProActivity> start() {
		final ActivityController<NakedBrowserProActivity> controller = Robolectric.buildActivity(NakedBrowserProActivity.class).setup();
		finishBackgroundWork(); // StartupTask
		idle(Duration.ofMillis(700)); // its end posts DelayedStartupTask 599 ms later
		finishBackgroundWork(); // DelayedStartupTask
		return controller;
	}

	/* Waits until the tasks already queued on AsyncTask's serial executor are done, then runs what they posted. */
	static void finishBackgroundWork() {
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			if (!done.await(30, TimeUnit.SECONDS))
				throw new AssertionError("background work did not finish");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle(Duration.ZERO);
	}

	static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/* Types the text into the URL bar, as a keyboard does, and presses its Go key. */
	static void typeAndGo(String text) {
		final MyEditText bar = NakedBrowserProActivity.urlBar;
		bar.requestFocus();
		bar.setText(text);
		bar.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle(Duration.ZERO);
	}

	/**
	 * Plays the page engine for the current tab's last load: the page starts, enters the history,
	 * finishes and reports its title and
	 * its progress.
	 */
	static void playPage(String title) {
		final MyWebView view = NakedBrowserProActivity.currentTab.webView;
		final String url = lastLoaded();
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).pushEntryToHistory(url);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		idle(Duration.ZERO);
	}

	static String lastLoaded() {
		return shadowOf(NakedBrowserProActivity.currentTab.webView).getLastLoadedUrl();
	}

	/* Builds the view's context menu as Android does on a long press and taps the item with the id; false when it is not offered. */
	static boolean chooseMenuItem(View v, int id) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(v.getContext());
		v.createContextMenu(menu);
		final boolean offered = menu.performIdentifierAction(id, 0);
		idle(Duration.ZERO);
		return offered;
	}

	/* Site rules live in a static map, as in a process: a new test starts without the last one's. */
	static void forgetSiteRules() {
		try {
			final Field rules = SiteOptions.class.getDeclaredField("optionsByHost");
			rules.setAccessible(true);
			((Map) rules.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/* Plays the page engine meeting a download: it reads the server's headers and hands them to the tab's download listener. */
	static void handDownload(String url) throws IOException {
		final MyWebView view = NakedBrowserProActivity.currentTab.webView;
		final HttpURLConnection response = (HttpURLConnection) new URL(url).openConnection();
		shadowOf(view).getDownloadListener().onDownloadStart(url, view.getSettings().getUserAgentString(),
				response.getHeaderField("Content-Disposition"), response.getContentType(), response.getContentLengthLong());
		response.disconnect();
	}

	/* Runs the downloader service each time the browser asked Android to start it; the last one run, or null. */
	static DownloaderService runStartedServices() {
		Intent started;
		DownloaderService service = null;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			service = Robolectric.buildService(DownloaderService.class, started).create().startCommand(0, 1).get();
		return service;
	}

	/* Taps the item with the label in the list dialog that is up. */
	static void pick(String item) {
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (!d.isShowing())
			throw new AssertionError("no dialog up");
		final ListAdapter items = d.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(item)) {
				shadowOf(d).clickOnItem(i);
				idle(Duration.ZERO);
				return;
			}
		throw new AssertionError("no item " + item);
	}

	/* Presses the button of the dialog that is up. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(Duration.ZERO);
	}
}
