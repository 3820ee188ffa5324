/*
 * Each test starts with no stored site rules and ends by forgetting them, so rules from one test
 * never reach another. Rules are set from the control panel's buttons and menus for the page on
 * screen; restart then closes and reopens the browser, and the test checks that the rules come
 * back and apply to the next load.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.SiteOption;
import unnamed.SiteOptions;

/** Job 15: the control panel's rules for the current site are kept and apply when its pages load. */
@RunWith(RobolectricTestRunner.class)
public class SiteRulesTest {
	private ActivityController<NakedBrowserProActivity> browser;

	@Before
	public void open() {
		BrowserHost.forgetSiteRules();
		browser = BrowserHost.start();
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
		BrowserHost.forgetSiteRules();
	}

	/* A new process holds no rules until its start reads them. */
	private void restart() {
		close();
		open();
	}

	private static boolean scriptsOn() {
		return NakedBrowserProActivity.currentTab.webView.getSettings().getJavaScriptEnabled();
	}

	@Test
	public void javaScriptTurnedOffForOneSiteStaysOffAfterARestartAndTheAgentRuleReachesTheView() {
		// Scripts are off by default, so the first long press turns them on for example.org only.
		NakedBrowserProActivity.prefs.edit().putBoolean("_javascript", false).commit();
		final View js = browser.get().findViewById(R.id.btJavaScript);
		BrowserHost.typeAndGo("example.org");
		js.performLongClick();
		assertTrue(scriptsOn());
		// A second long press turns them back off for example.org.
		js.performLongClick();
		assertFalse(scriptsOn());
		BrowserHost.typeAndGo("example.net");
		js.performLongClick();
		// example.net gets its own rule, and the button label must read JS on.
		assertEquals("JS on", ((Button) js).getText().toString());

		restart();
		BrowserHost.playPage("restored"); // the saved tab on example.net
		// The restored tab is on example.net, where scripts were turned on.
		assertTrue(scriptsOn());
		BrowserHost.typeAndGo("www.example.org/a");
		assertFalse(scriptsOn());

		// Menu item 702 from the agent button must set the second agent string and label the
		// button desktop.
		assertTrue(BrowserHost.chooseMenuItem(NakedBrowserProActivity.getUserAgentButton(), 702));
		assertEquals(NakedBrowserProActivity.userAgentStrings.get(1), NakedBrowserProActivity.currentTab.webView.getSettings().getUserAgentString());
		assertEquals("desktop", NakedBrowserProActivity.getUserAgentButton().getText().toString());
	}

	@Test
	public void theImagesLocationAgentAndCookieRulesAreSavedAndReadBackAfterARestart() {
		BrowserHost.typeAndGo("www.example.org/a");
		// The long press on the content button sets the images rule.
		browser.get().findViewById(R.id.btContentRule).performLongClick();
		BrowserHost.chooseMenuItem(NakedBrowserProActivity.getLocationButton(), 424);
		BrowserHost.chooseMenuItem(NakedBrowserProActivity.getUserAgentButton(), 703);
		// The long press on reset sets the pinned rule, shown as Cookies kept.
		browser.get().findViewById(R.id.btReset).performLongClick();
		assertEquals("Cookies kept", ((Button) NakedBrowserProActivity.getResetButton()).getText().toString());

		restart();
		// Another path on the same site, without www, must read the same rule.
		final SiteOption rule = SiteOptions.getOptions("https://example.org/b");
		assertTrue(rule.images);
		assertEquals("n", rule.geolocation);
		assertEquals("iphone", rule.userAgent);
		assertTrue(rule.pinned);
		assertTrue(rule.recentUrls.contains("http://www.example.org/"));
		assertFalse(rule.javascript);
	}
}
