/*
 * Opens the two settings activities from the browser's buttons, builds each from the intent the
 * browser sent, and changes entries as a user would, then checks the current tab's WebView. The
 * second test writes preferences directly and shows that a tab whose WebView was dropped picks
 * them up when shown again. Every test starts from a browser that has loaded example.org.
 */
package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BrowserTab;
import unnamed.HistoryAdapter;

/** Job 23: both settings screens open from the browser; their changes reach the tabs and clear the data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ActivityController<NakedBrowserProActivity> browser;

	@Before
	public void open() {
		browser = BrowserHost.start();
		BrowserHost.typeAndGo("example.org");
		BrowserHost.playPage("one");
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	/* Taps the entry, then the dialog's button when the entry has one. */
	private static void tap(PreferenceActivity screen, String key, int button) {
		final Preference p = screen.findPreference(key);
		// performClick needs the preference screen as parent; the zero idle afterwards runs what
		// the change posted before the caller checks the tab.
		p.performClick(screen.getPreferenceScreen());
		if (button != 0)
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		BrowserHost.idle(Duration.ZERO);
	}

	@Test
	public void bothScreensOpenWithTheBrowsersLookAndTheirChangesReachTheTabsAndClearTheData() {
		// Fullscreen is set first so the settings window can be checked for the same flag.
		NakedBrowserProActivity.setFullscreen(true);
		final MyWebView page = NakedBrowserProActivity.currentTab.webView;
		browser.get().findViewById(R.id.btSettings).performClick();
		// Built from the very intent the browser started, so what the browser put in it reaches
		// the settings screen.
		final PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class, shadowOf(browser.get()).getNextStartedActivity()).setup().get();
		assertTrue((settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Tapping the checkbox must leave the open tab with scripts off.
		tap(settings, "_javascript", 0);
		assertFalse(page.getSettings().getJavaScriptEnabled());
		final SliderDialogPreference textZoom = (SliderDialogPreference) settings.findPreference("_textzoom");
		textZoom.performClick(settings.getPreferenceScreen());
		// The slider's listener is called directly with 150, as if dragged; OK must store it and
		// set the tab's text zoom to 150.
		textZoom.onProgressChanged(null, 150, true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BrowserHost.idle(Duration.ZERO);
		assertEquals(150, page.getSettings().getTextZoom());

		browser.get().findViewById(R.id.btBrowserData).performClick();
		final PrefsActivityBrowserProData data = Robolectric.buildActivity(PrefsActivityBrowserProData.class, shadowOf(browser.get()).getNextStartedActivity()).setup().get();
		assertTrue(HistoryAdapter.isInHistory("http://example.org"));
		// Cancel must leave the history untouched; only the OK tap below clears it.
		tap(data, "clearhistory", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(HistoryAdapter.isInHistory("http://example.org"));
		tap(data, "clearhistory", DialogInterface.BUTTON_POSITIVE);
		assertFalse(HistoryAdapter.isInHistory("http://example.org"));
		tap(data, "clearcache", DialogInterface.BUTTON_POSITIVE);
		// The cache and form-data clears are checked on the tab's WebView through its shadow.
		assertTrue(shadowOf(page).wasClearCacheCalled());
		tap(data, "clearformdata", DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(page).wasClearFormDataCalled());
	}

	@Test
	public void aChangedSettingReachesALiveTabAtOnceAndASuspendedOneWhenItIsShownAgain() {
		final BrowserTab first = NakedBrowserProActivity.currentTab;
		final BrowserTab second = browser.get().openTab("https://example.net/", true, null);
		BrowserHost.playPage("two");
		// A threshold of 1 makes the browser drop the WebView of the tab not shown, as the null
		// check confirms once the first tab is shown.
		NakedBrowserProActivity.prefs.edit().putString("_numtabcachethreshold", "1").commit();
		first.tabButton.performClick();
		assertNull(second.webView);

		// The live tab must get the change at once; the suspended one gets it when its WebView is
		// built again on being shown.
		NakedBrowserProActivity.prefs.edit().putBoolean("_javascript", false).putInt("_textzoom", 80).commit();
		assertFalse(first.webView.getSettings().getJavaScriptEnabled());
		assertEquals(80, first.webView.getSettings().getTextZoom());
		second.tabButton.performClick();
		assertFalse(second.webView.getSettings().getJavaScriptEnabled());
		assertEquals(80, second.webView.getSettings().getTextZoom());
	}
}
