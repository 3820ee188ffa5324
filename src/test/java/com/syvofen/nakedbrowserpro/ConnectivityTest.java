/*
 * Checks how connectivity broadcasts sent through the running activity change what the current
 * page's engine is told about the network, and whether images load. Each test starts the browser
 * with BrowserHost.start, sends broadcasts that carry a NetworkInfo built by Robolectric, and
 * idles the main looper so the receivers' work runs before the assertions read state. The first
 * test also swaps the page's provider for a proxy that records every setNetworkAvailable argument
 * and passes each call on to the real engine. close ends the activity after every test.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebViewProvider;
import android.widget.ListView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Job 27: the network and wifi broadcasts tell the pages whether the network is up and set the fast-connection flag that image policy "1" reads. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
	/**
	 * Set by each test through BrowserHost.start; close dereferences it, so every test must start
	 * the browser first.
	 */
	private ActivityController<NakedBrowserProActivity> browser;

	@After
	public void close() {
		// Runs the activity through pause, stop and destroy so its receivers are gone before the
		// next test builds a new one.
		browser.pause().stop().destroy();
	}

	/**
	 * The wifi NetworkInfo is marked available in every case, so only the given state differs
	 * between calls.
	 */
	private void send(String action, NetworkInfo.State state) {
		browser.get().sendBroadcast(new Intent(action).putExtra("networkInfo", ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, state)));
		// Receivers may post their work to the main looper, so it is drained before any assertion.
		BrowserHost.idle(Duration.ZERO);
	}

	/**
	 * Reads the settings flag that the image policy and the fast-connection flag together decide.
	 */
	private static boolean imagesLoad() {
		return NakedBrowserProActivity.currentTab.webView.getSettings().getLoadsImagesAutomatically();
	}

	/* A page that starts is told the network is down only while Android reports no connectivity, whatever the bars show. */
	@Test
	public void aStartingPageIsToldTheNetworkIsDownOnlyWithNoConnectivity() {
		browser = BrowserHost.start();
		BrowserHost.typeAndGo("example.org/walrus");
		BrowserHost.playPage("Walrus");
		final MyWebView page = NakedBrowserProActivity.currentTab.webView;
		final List<Object> told = new ArrayList<Object>();
		// The real provider is kept so the proxy can forward each call to it with the same
		// arguments.
		final Object engine = ReflectionHelpers.getField(page, "mProvider");
		ReflectionHelpers.setField(page, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class<?>[] {WebViewProvider.class}, (p, m, args) -> {
			// Only setNetworkAvailable is recorded; every other call goes straight through.
			if (m.getName().equals("setNetworkAvailable"))
				told.add(args[0]);
			return m.invoke(engine, args);
		}));
		// A pick in the URL bar list hides the tab bar; the page then starts with the network up.
		final ListView list = (ListView) browser.get().findViewById(R.id.lvHistoryAndSuggestions);
		NakedBrowserProActivity.urlBar.requestFocus();
		NakedBrowserProActivity.urlBar.setText("walr");
		// Gives the suggestion list 100 ms to fill from the typed text, so its first row exists to
		// be clicked.
		BrowserHost.idle(Duration.ofMillis(100));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The tab bar must be hidden here, or the next start would not test the hidden-bar case.
		assertFalse(NakedBrowserProActivity.toolbar.isShown());
		shadowOf(page).getWebViewClient().onPageStarted(page, BrowserHost.lastLoaded(), null);
		// While the network is up, this start tells the engine nothing.
		assertEquals(Arrays.asList(), told);

		// The noConnectivity extra, not the bar state, is what marks the network down.
		browser.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", true)
				.putExtra("networkInfo", ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED)));
		BrowserHost.idle(Duration.ZERO);
		shadowOf(page).getWebViewClient().onPageStarted(page, BrowserHost.lastLoaded(), null);
		browser.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra("networkInfo", ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)));
		BrowserHost.idle(Duration.ZERO);
		shadowOf(page).getWebViewClient().onPageStarted(page, BrowserHost.lastLoaded(), null);
		// Across both broadcasts and the two later starts, the values must arrive as false, false,
		// then true.
		assertEquals(Arrays.asList(false, false, true), told);
	}

	@Test
	public void wifiOffTurnsFastConnectionAndImagesOffAndWifiOnBack() {
		browser = BrowserHost.start();
		// Policy "1" is committed before the broadcasts so that the fast-connection flag they set
		// also decides image loading.
		NakedBrowserProActivity.prefs.edit().putString("_imagepolicy", "1").commit();
		send("android.net.conn.CONNECTIVITY_CHANGE", NetworkInfo.State.DISCONNECTED);
		assertFalse(NakedBrowserProActivity.fastConnection);
		assertFalse(imagesLoad());
		// A wifi state broadcast reporting connected turns the flag and image loading back on.
		send("android.net.wifi.STATE_CHANGE", NetworkInfo.State.CONNECTED);
		assertTrue(NakedBrowserProActivity.fastConnection);
		assertTrue(imagesLoad());
	}
}
