/*
 * Tests the browser's downloaders against a local HttpServer that serves one fixed block of 100000
 * random bytes. A download reaches the app either as the page engine would hand it over
 * (BrowserHost.handDownload) or through the link menu; the app asks Android to start
 * DownloaderService, which started() runs through Robolectric before taking the newest entry of
 * DownloadsListActivity's static list. finish waits for that item and then idles, after which the
 * tests check saved bytes, toasts, notification 1 and the list activity's rows. The release latch
 * holds /slow responses part way, and close counts it down before stopping the server.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import unnamed.DownloadItem;

/**
 * Jobs 12, 13 and 14: the built-in downloader against a local HTTP server, the system downloader,
 * the downloads list.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Refilled in every open from seed 12, so each test serves the same bytes; at 100000 bytes, a
	 * tenth is 10000.
	 */
	private static final byte[] FILE = new byte[100000];
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts down once, either when a test lets a held /slow response go on or in close.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private ActivityController<NakedBrowserProActivity> browser;
	private HttpServer server;
	/**
	 * The last service run by started(), kept so a test can check its foreground notification.
	 */
	private DownloaderService service;
	private String base;
	/**
	 * Written on the server's handler threads and read on the test thread, hence volatile; each
	 * request overwrites both values.
	 */
	private volatile String agent, referer;

	@Before
	public void open() throws Exception {
		new Random(12).nextBytes(FILE);
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		// A cached pool means a handler blocked on /slow does not stop other requests from being
		// served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The list is static, so it is emptied to make started() and row indexes see only this
		// test's items.
		DownloadsListActivity.downloads.clear();
		browser = BrowserHost.start();
		// Forces the built-in downloader; only the last test switches to the system one, through
		// the menu.
		NakedBrowserProActivity.setPreference("systemdownloader", false);
	}

	@After
	public void close() {
		// Frees any handler still blocked on /slow before the server is stopped.
		release.countDown();
		browser.pause().stop().destroy();
		server.stop(0);
	}

	/* Sends FILE as a generic type: /missing is not found, /private asks for a sign-in, /get names the file, /slow sends a tenth and waits for the test. */
	private void serve(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		agent = exchange.getRequestHeaders().getFirst("User-Agent");
		referer = exchange.getRequestHeaders().getFirst("Referer");
		exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
		if (path.equals("/get"))
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
		if (path.equals("/private"))
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"members\"");
		// Example: /missing gives 404, /private gives 401, and any other path, including /get and
		// /slow/…, gives 200.
		final int status = path.equals("/missing") ? 404 : path.equals("/private") ? 401 : 200;
		// For HttpServer, -1 means no body; a 200 response declares the full 100000 bytes.
		exchange.sendResponseHeaders(status, status != 200 ? -1 : FILE.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (path.startsWith("/slow")) {
				// The first 10000 bytes are flushed, so the client can report 10% while the rest
				// waits on release.
				out.write(FILE, 0, FILE.length / 10);
				out.flush();
				release.await();
				out.write(FILE, FILE.length / 10, FILE.length - FILE.length / 10);
			} else if (status == 200)
				out.write(FILE);
		} catch (InterruptedException e) {
		}
	}

	/* The item the browser's downloader service started last. */
	private DownloadItem started() {
		service = BrowserHost.runStartedServices();
		// Assumes each started download appends its item to the static list, so the newest one is
		// last.
		return (DownloadItem) DownloadsListActivity.downloads.get(DownloadsListActivity.downloads.size() - 1);
	}

	/* "Download" from a link's long-press menu. */
	private DownloadItem downloadLink(String url) {
		// The menu handler takes the link from this static field, so it must be set before the
		// click.
		NakedBrowserProActivity.contextMenuExtra = url;
		browser.get().onMenuItemClick(new RoboMenuItem(4));
		return started();
	}

	private static DownloadItem finish(DownloadItem item) throws InterruptedException {
		// Waits up to 20 s for the item, then idles so the toasts and list updates it posted run.
		item.join(20000);
		BrowserHost.idle(Duration.ZERO);
		return item;
	}

	private static byte[] saved(String name) throws IOException {
		return Files.readAllBytes(new File(DownloadItem.resolvePath(name, false)).toPath());
	}

	private String notification(String key) {
		// Notification 1 is the one the downloader uses; a missing key would yield the string
		// "null".
		final Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		return shown == null ? null : String.valueOf(shown.extras.getCharSequence(key));
	}

	private DownloadsListActivity openList() {
		browser.get().findViewById(R.id.btShowDownloads).performClick();
		// The button only sends an intent; the list activity is built from that intent and set up
		// here.
		return Robolectric.buildActivity(DownloadsListActivity.class, shadowOf(browser.get()).getNextStartedActivity()).setup().get();
	}

	private static String row(DownloadsListActivity list, int i) {
		return ((TextView) list.getListView().getChildAt(i).findViewById(R.id.DownloadRow_FileName)).getText().toString();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms, 2000 times at most (about 20 s), and returns quietly so the assertion
		// that follows reports any failure.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
	}

	@Test
	public void builtInDownloaderSavesTheServersBytesUnderItsNames() throws Exception {
		// handDownload makes its own request first, so agent and referer only hold the
		// downloader's values after finish.
		BrowserHost.handDownload(base + "/files/notes.txt");
		finish(started());
		assertArrayEquals(FILE, saved("notes.txt"));
		assertEquals("Download done: notes.txt", ShadowToast.getTextOfLatestToast());
		assertEquals(NakedBrowserProActivity.currentTab.webView.getSettings().getUserAgentString(), agent);
		assertEquals(NakedBrowserProActivity.currentTab.url, referer);
		assertEquals("Downloading done", notification("android.title"));

		// Content-Disposition names this file report.pdf, overriding the "get" in its path.
		BrowserHost.handDownload(base + "/get?id=2");
		finish(started());
		assertArrayEquals(FILE, saved("report.pdf"));
		// A taken name gets a number.
		assertEquals("notes-1.txt", finish(downloadLink(base + "/files/notes.txt")).fileName);
		assertArrayEquals(FILE, saved("notes-1.txt"));
	}

	@Test
	public void theStopButtonCancelsPartWayAndLeavesNoFile() throws Exception {
		// The server sends 10000 of the 100000 bytes, then holds the rest.
		BrowserHost.handDownload(base + "/slow/video.mp4");
		final DownloadItem video = started();
		final DownloadsListActivity list = openList();
		// The progress text shows 10% once those first 10000 bytes have arrived.
		await(() -> "1 file: 10%".equals(notification("android.text")));
		assertEquals("1 file: 10%", notification("android.text"));
		// The service runs in the foreground under the notification that shows the progress.
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		// Runs the list updates the service has posted, so the row shows the current progress.
		BrowserHost.idle(Duration.ZERO);
		final View running = list.getListView().getChildAt(0);
		assertEquals("video.mp4", row(list, 0));
		assertEquals(10, ((ProgressBar) running.findViewById(R.id.DownloadRow_ProgressBar)).getProgress());

		// Stop is pressed while the server still holds the file, and release comes only after it,
		// so the download cannot complete before the cancel.
		running.findViewById(R.id.DownloadRow_btStop).performClick();
		release.countDown();
		finish(video);
		// The cancel removes the partial file.
		assertFalse(new File(DownloadItem.resolvePath("video.mp4", false)).exists());
		assertEquals("Download canceled: video.mp4", ShadowToast.getTextOfLatestToast());
		assertEquals("Cancelled: video.mp4", row(list, 0));
	}

	@Test
	public void anUntrustedCertificateEndsAsASecurityError() throws Exception {
		final File keys = new File(app.getCacheDir(), "server.p12");
		// The running JDK's keytool makes a self-signed RSA key whose name is the server's
		// address; waitFor makes sure the store exists before it is loaded.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
				"-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-alias", "server").start().waitFor();
		final KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret".toCharArray());
		final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(store, "secret".toCharArray());
		final SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source give the defaults; the certificate is still
		// signed by no known authority.
		tls.init(keyManagers.getKeyManagers(), null, null);
		final HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::serve);
		https.start();
		try {
			final DownloadItem item = finish(downloadLink("https://127.0.0.1:" + https.getAddress().getPort() + "/files/secret.txt"));
			// The error names the host whose certificate failed.
			assertEquals("UNTRUSTED SECURITY CERTIFICATE 127.0.0.1", item.error);
			assertTrue(item.failed);
			assertTrue(ShadowToast.showedToast("UNTRUSTED SECURITY CERTIFICATE 127.0.0.1"));
			// The summary title counts the failure as a security issue.
			assertEquals("Downloading done 1 SECURITY ISSUE", notification("android.title"));
			assertFalse(new File(DownloadItem.resolvePath("secret.txt", false)).exists());
		} finally {
			// Stopped even when an assertion fails, so the server does not outlive the test.
			https.stop(0);
		}
	}

	@Test
	public void theListShowsDoneAndErrorRowsOpensAFinishedFileAndClearsFinishedRows() throws Exception {
		BrowserHost.handDownload(base + "/files/notes.txt");
		finish(started());
		// The 404 and 401 responses give two failed items, whose rows show .bin names.
		finish(downloadLink(base + "/missing"));
		finish(downloadLink(base + "/private"));
		final ResolveInfo downloadsApp = new ResolveInfo();
		downloadsApp.activityInfo = new ActivityInfo();
		downloadsApp.activityInfo.packageName = "com.android.documentsui";
		// Gives ACTION_VIEW_DOWNLOADS an activity to resolve to before the list opens.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), downloadsApp);
		final DownloadsListActivity list = openList();
		assertEquals("Done: notes.txt", row(list, 0));
		assertTrue(row(list, 1), row(list, 1).startsWith("Error: missing.bin [java.io.FileNotFoundException: "));
		assertTrue(row(list, 2), row(list, 2).startsWith("Error: private.bin [java.io.IOException: Server returned HTTP response code: 401"));

		shadowOf(list.getListView()).performItemClick(1);
		// Tapping an error row starts nothing.
		assertNull(shadowOf(list).getNextStartedActivity());
		shadowOf(list.getListView()).performItemClick(0);
		final Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(DownloadItem.resolvePath("notes.txt", false), open.getData().getPath());
		// The type comes from the .txt name.
		assertEquals("text/plain", open.getType());

		shadowOf(list).clickMenuItem(1);
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(list).getNextStartedActivity().getAction());
		// All three downloads have ended, so clearing the finished rows leaves the list empty.
		shadowOf(list).clickMenuItem(0);
		assertEquals(0, list.getListAdapter().getCount());
	}

	@Test
	public void withTheSystemDownloaderOnTheRequestGoesToDownloadManager() throws Exception {
		// Menu item 413 on the downloads button's long-press menu switches to the system
		// downloader; true means the menu offered it.
		assertTrue(BrowserHost.chooseMenuItem(browser.get().findViewById(R.id.btShowDownloads), 413));

		BrowserHost.handDownload(base + "/get?id=2");
		// With the system downloader on, no service is started; the request goes to
		// DownloadManager instead.
		assertNull(shadowOf(app).getNextStartedService());
		final DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
		assertEquals(base + "/get?id=2", shadowOf(request).getUri().toString());
		assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", NakedBrowserProActivity.currentTab.webView.getSettings().getUserAgentString())));
		// The destination is named from Content-Disposition, as the built-in downloader does.
		assertEquals("report.pdf", shadowOf(request).getDestination().getLastPathSegment());

		// The completion broadcast leads to a "done" notification, and a tap on the system
		// notification opens the system downloads screen.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		BrowserHost.idle(Duration.ZERO);
		assertEquals("Downloading done", notification("android.title"));
		app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		BrowserHost.idle(Duration.ZERO);
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
