/*
 * Checks that a reset spares the cookies of sites pinned by a long press on the reset button, and
 * that with the whitelist preference off, turning on the clear-cookies preference removes every
 * cookie. open clears the static site rules, starts the browser, goes to example.org and pins it,
 * then sets one lasting cookie for the pinned host and one for another host. close ends the
 * activity and clears the rules again, because they live in a static map that would otherwise
 * carry over into the next test.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 16: resetting cookies keeps those of the pinned sites, with the whitelist on. */
@RunWith(RobolectricTestRunner.class)
public class CookieWhitelistTest {
	/**
	 * The far-off expiry makes each cookie a lasting one rather than a session cookie.
	 */
	private static final String LASTING = "; Expires=Wed, 01 Jan 2042 00:00:00 GMT";
	private ActivityController<NakedBrowserProActivity> browser;
	private CookieManager cookies;

	@Before
	public void open() {
		// Cleared before start, so no pin from an earlier test survives into this one.
		BrowserHost.forgetSiteRules();
		browser = BrowserHost.start();
		cookies = CookieManager.getInstance();
		BrowserHost.typeAndGo("example.org");
		browser.get().findViewById(R.id.btReset).performLongClick(); // pins example.org
		cookies.setCookie("http://example.org", "kept=1" + LASTING);
		cookies.setCookie("http://example.net", "gone=1" + LASTING);
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
		BrowserHost.forgetSiteRules();
	}

	@Test
	public void aResetKeepsOnlyThePinnedSitesCookies() {
		browser.get().findViewById(R.id.btReset).performClick();
		// The reset's cookie work runs on AsyncTask's executor; the wait also runs whatever it
		// posts back.
		BrowserHost.finishBackgroundWork();
		assertEquals("kept=1", cookies.getCookie("http://example.org"));
		assertNull(cookies.getCookie("http://example.net"));
		// Once the reset has finished, no view tagged "overlay" is left in the window.
		assertNull(((ViewGroup) browser.get().getWindow().getDecorView()).findViewWithTag("overlay"));
	}

	@Test
	public void withTheWhitelistOffTheDataScreenClearsEveryCookie() {
		// The whitelist is switched off first, so the clear-cookies change that follows is handled
		// with it off.
		NakedBrowserProActivity.prefs.edit().putBoolean("cookiewhitelist", false).commit();
		NakedBrowserProActivity.prefs.edit().putBoolean("clearcookies", true).commit();
		// No reset is pressed and no looper is idled: the commit alone must have cleared both
		// cookies.
		assertNull(cookies.getCookie("http://example.org"));
		assertNull(cookies.getCookie("http://example.net"));
	}
}
