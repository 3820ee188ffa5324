/*
 * Runs the browser under Robolectric on demand and reports what it shows for the given system
 * properties. It starts the browser, optionally types into the URL bar, waits for background work
 * and prints the URL bar's list and suggestion buttons before going; then it plays the page,
 * prints the tabs and URL bar, optionally hands in downloads and prints both download lists, and
 * finally draws the window into a PNG. Native graphics mode is needed so drawing the decor view
 * produces real pixels.
 */
package com.syvofen.nakedbrowserpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;

import unnamed.BrowserTab;
import unnamed.DownloadItem;

/**
 * The start command (see README): runs the browser in Robolectric, optionally types -Dtype=... into
 * the URL bar (listing what it shows while typed; -Dsuggest=... is the suggestion service's URL)
 * and presses Go, plays the page engine (the page reports -Dtitle=...), prints what the
 * window shows and writes it to -Dpng=... (default target/browser.png). Not a test: the test
 * command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser {
	@Test
	public void run() throws Exception {
		final NakedBrowserProActivity activity = BrowserHost.start().get();
		// Empty when -Dtype is not given, which skips the whole typing block.
		final String typed = System.getProperty("type", "");
		// The suggestion URL is stored before typing so the lookup the text triggers uses it.
		if (System.getProperty("suggest") != null)
			NakedBrowserProActivity.prefs.edit().putString("searchsuggest", System.getProperty("suggest")).commit();
		if (typed.length() > 0) {
			NakedBrowserProActivity.urlBar.requestFocus();
			NakedBrowserProActivity.urlBar.setText(typed);
			BrowserHost.finishBackgroundWork(); // the suggestion service answers
			System.out.println("== While \"" + typed + "\" is typed");
			// Each row is built through the adapter with no recycled view, so the printed titles
			// and URLs are those the list would show.
			for (int i = 0; i < NakedBrowserProActivity.menuAdapter.getCount(); i++) {
				final View row = NakedBrowserProActivity.menuAdapter.getView(i, null, null);
				System.out.println("URL bar list: \"" + ((TextView) row.findViewById(R.id.LinkRowTitle)).getText() + "\" " + ((TextView) row.findViewById(R.id.LinkRowURL)).getText());
			}
			for (int i = 0; i < NakedBrowserProActivity.getSuggestContainer().getChildCount(); i++)
				System.out.println("suggestion button: " + ((Button) NakedBrowserProActivity.getSuggestContainer().getChildAt(i)).getText());
			// typeAndGo types the same text again and presses Go.
			BrowserHost.typeAndGo(typed);
		}
		// Taken before the page is played, so it records the load that typing, or the start,
		// requested.
		final String asked = BrowserHost.lastLoaded();
		// Robolectric's WebView fetches nothing: the page engine's part is played with the given title.
		BrowserHost.playPage(System.getProperty("title", typed.length() > 0 ? typed : "Start"));
		System.out.println("== The browser window");
		for (int i = 0; i < NakedBrowserProActivity.tabs.size(); i++) {
			final BrowserTab t = (BrowserTab) NakedBrowserProActivity.tabs.get(i);
			// Tabs are numbered from 1 in the printout, and the shown tab is marked.
			System.out.println("tab " + (i + 1) + (t == NakedBrowserProActivity.currentTab ? " (shown)" : "") + ": \"" + t.tabButton.getText() + "\" " + t.url);
		}
		System.out.println("URL bar: " + NakedBrowserProActivity.urlBar.getText());
		System.out.println("current tab's WebView was asked to load: " + asked);
		final String downloads = System.getProperty("download", "");
		// The list is split on single spaces, so -Ddownload="a b" hands in two URLs.
		if (downloads.length() > 0)
			download(activity, downloads.split(" "));
		final View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size in ARGB_8888.
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		final String png = System.getProperty("png", "target/browser.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window picture: " + png);
	}

	/* -Ddownload="URL ...": the page engine hands each URL to the downloader, and the downloads list is printed. */
	private static void download(NakedBrowserProActivity activity, String[] urls) throws Exception {
		// The system downloader is on unless -Dsystemdownloader=false is given exactly.
		NakedBrowserProActivity.setPreference("systemdownloader", !"false".equals(System.getProperty("systemdownloader")));
		for (String url : urls)
			BrowserHost.handDownload(url);
		// Services started by the hand-over are run, then each download item is joined so every
		// file is complete before listing.
		BrowserHost.runStartedServices();
		for (Object item : DownloadsListActivity.downloads)
			((DownloadItem) item).join();
		BrowserHost.idle(Duration.ZERO);
		System.out.println("== The downloads list");
		activity.findViewById(R.id.btShowDownloads).performClick();
		// The list activity is built from the intent the downloads button started.
		final ListView list = Robolectric.buildActivity(DownloadsListActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			final DownloadItem item = (DownloadItem) list.getItemAtPosition(i);
			// Size and SHA-256 are read from the file on disk; a missing file prints only its name
			// and URL.
			final File file = new File(DownloadItem.resolvePath(item.fileName, false));
			// %064x pads the digest to 64 hex digits, so a hash starting with zero bytes keeps its
			// full length.
			System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.DownloadRow_FileName)).getText() + " (" + item.url + ")"
					+ (file.exists() ? ": " + file.length() + " bytes, SHA-256 " + String.format("%064x",
							new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())))) + ", in " + file : ""));
		}
		final ShadowDownloadManager system = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		// Requests the system downloader received are printed with their headers and destination.
		for (int i = 0; i < system.getRequestCount(); i++) {
			final DownloadManager.Request request = system.getRequest(i);
			System.out.println("system downloader: " + shadowOf(request).getUri() + " " + shadowOf(request).getRequestHeaders() + " to " + shadowOf(request).getDestination());
		}
	}
}
