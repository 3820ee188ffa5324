/*
 * Turns night mode on and off with its button. It checks the scripts sent to the page by looking
 * for marker text in the last loaded URL. It also checks that a cover view tagged "NmO" sits over
 * the content while a page loads and is gone after four seconds of idle time.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 18: night mode darkens pages by script, a dark cover hides loading, and turning it off undoes it. */
@RunWith(RobolectricTestRunner.class)
public class NightModeTest {
	private ActivityController<NakedBrowserProActivity> browser;

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	@Test
	public void nightModeLoadsTheDarkeningScriptCoversLoadingAndOffUndoesIt() {
		browser = BrowserHost.start();
		final View night = browser.get().findViewById(R.id.btNightMode);
		BrowserHost.typeAndGo("example.org");
		night.performClick();
		// Turned on while a page is loading, the script is sent at once.
		assertTrue(BrowserHost.lastLoaded().contains("s.id='NnmB'"));

		BrowserHost.typeAndGo("example.net");
		BrowserHost.playPage("Example");
		assertNotNull(NakedBrowserProActivity.contentFrame.findViewWithTag("NmO"));
		assertTrue(BrowserHost.lastLoaded().contains("setAttribute('NnmbB'"));
		// Idle time lets the cover's removal run.
		BrowserHost.idle(Duration.ofSeconds(4));
		assertNull(NakedBrowserProActivity.contentFrame.findViewWithTag("NmO"));

		night.performClick();
		assertTrue(BrowserHost.lastLoaded().contains("N.parentNode.removeChild(N)"));
		// Item 409 of the button's menu sets the jsnightmode preference.
		BrowserHost.chooseMenuItem(night, 409);
		assertTrue(NakedBrowserProActivity.prefs.getBoolean("jsnightmode", false));
	}
}
