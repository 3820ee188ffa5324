package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 27: the network and wifi broadcasts set the fast-connection flag that image policy "1" reads. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
	private ActivityController<NakedBrowserProActivity> browser;

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	private void send(String action, NetworkInfo.State state) {
		browser.get().sendBroadcast(new Intent(action).putExtra("networkInfo", ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, state)));
		BrowserHost.idle(Duration.ZERO);
	}

	private static boolean imagesLoad() {
		return NakedBrowserProActivity.currentTab.webView.getSettings().getLoadsImagesAutomatically();
	}

	@Test
	public void wifiOffTurnsFastConnectionAndImagesOffAndWifiOnBack() {
		browser = BrowserHost.start();
		NakedBrowserProActivity.prefs.edit().putString("_imagepolicy", "1").commit();
		send("android.net.conn.CONNECTIVITY_CHANGE", NetworkInfo.State.DISCONNECTED);
		assertFalse(NakedBrowserProActivity.fastConnection);
		assertFalse(imagesLoad());
		send("android.net.wifi.STATE_CHANGE", NetworkInfo.State.CONNECTED);
		assertTrue(NakedBrowserProActivity.fastConnection);
		assertTrue(imagesLoad());
	}
}
