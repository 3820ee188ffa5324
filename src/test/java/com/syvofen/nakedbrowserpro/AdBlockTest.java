/*
 * Robolectric tests that start the browser, switch ad blocking on, open a new tab on example.org
 * and then call that tab's WebViewClient.shouldInterceptRequest directly with chosen URLs. A null
 * result means the request goes through; a non-null one means it was replaced. The first test
 * reads the replacement's data and expects end of stream at once, so a blocked request gets an
 * empty body.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 17: with ad blocking on, the shipped list blocks requests; the content policy menu allows them. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {
	private ActivityController<NakedBrowserProActivity> browser;
	private MyWebView view;
	private WebViewClient client;

	@Before
	public void open() {
		browser = BrowserHost.start();
		NakedBrowserProActivity.hasBlockedContent = false; // as at a process start
		NakedBrowserProActivity.prefs.edit().putBoolean("adblock", true).commit();
		browser.get().findViewById(R.id.btNewTab).performClick(); // a new tab takes the setting
		BrowserHost.typeAndGo("example.org");
		view = NakedBrowserProActivity.currentTab.webView;
		// The shadow returns the client the web view was given, so requests can be fed to it
		// without loading anything.
		client = shadowOf(view).getWebViewClient();
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	@Test
	public void aListedHostGetsTheEmptyResponseUntilTheContentMenuAllowsBlockedContent() throws Exception {
		assertEquals(-1, client.shouldInterceptRequest(view, "http://ad.doubleclick.net/x.js").getData().read());
		assertNull(client.shouldInterceptRequest(view, "http://example.org/style.css"));
		// Item 418 of the content policy button's menu allows blocked content; after it the same
		// ad URL is no longer intercepted.
		assertTrue(BrowserHost.chooseMenuItem(NakedBrowserProActivity.getContentPolicyButton(), 418));
		assertNull(client.shouldInterceptRequest(view, "http://ad.doubleclick.net/x.js"));
	}

	@Test
	public void aKeywordHitIsBlockedUnlessAFilterAllowsItAndAHostMustMatchExactly() {
		// The upper-case "ADS" path segment is still blocked, so the keyword match ignores case.
		// The next URL also holds "ads" and passes, which the test name credits to an allowing
		// filter. A subdomain of a listed host passes, so host entries match only exactly.
		assertNotNull(client.shouldInterceptRequest(view, "http://news.example.org/ADS/top.png"));
		assertNull(client.shouldInterceptRequest(view, "https://developers.google.com/ads/guide"));
		assertNull(client.shouldInterceptRequest(view, "http://cdn.ad.doubleclick.net/x.js"));
	}
}
