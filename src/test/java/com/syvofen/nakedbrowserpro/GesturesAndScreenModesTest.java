package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 19 and 20: page gestures run the actions set for them; full screen, immersive and hidden bars. */
@RunWith(RobolectricTestRunner.class)
public class GesturesAndScreenModesTest {
	private ActivityController<NakedBrowserProActivity> browser;

	@Before
	public void open() {
		browser = BrowserHost.start();
	}

	@After
	public void close() {
		browser.pause().stop().destroy();
	}

	/* One finger on the current page: down at the first point, moves, up at the last, in screen pixels. */
	private static void touch(float... xy) {
		final long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2)
			NakedBrowserProActivity.currentTab.webView.dispatchTouchEvent(MotionEvent.obtain(t, t,
					i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		BrowserHost.idle(Duration.ofMillis(200));
	}

	private boolean fullScreen() {
		return (browser.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void aBottomSwipeSetToBackInTheSettingsGoesBackAndACornerSwipeUpShowsTheTopMenu() {
		BrowserHost.typeAndGo("example.org");
		BrowserHost.playPage("one");
		BrowserHost.typeAndGo("example.net");
		BrowserHost.playPage("two");
		final PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		((ListPreference) settings.findPreference("bottomswipeleft")).setValue("9");
		final float bottom = NakedBrowserProActivity.screenBottom - 10;
		touch(220, bottom, 140, bottom, 60, bottom, 60, bottom);
		assertEquals("http://example.org", NakedBrowserProActivity.currentTab.webView.getUrl());

		// Action 14 shows the top menu, then the toolbar collapses to its compact form (message 108).
		browser.get().hideTopMenu();
		((ListPreference) settings.findPreference("bottomleftcornerswipeup")).setValue("14");
		touch(20, bottom, 20, bottom - 50, 20, bottom - 100, 20, bottom - 100);
		assertTrue(NakedBrowserProActivity.toolbar.isShown());
		assertFalse(NakedBrowserProActivity.getControlPanel().isShown());
	}

	/* A swipe on the title, as the listener is set up for a toolbar at the bottom; true when the lift is taken as a swipe. */
	private static boolean swipeDown(float... ys) {
		final View title = NakedBrowserProActivity.titleButton;
		final View.OnTouchListener swipe = shadowOf(title).getOnTouchListener();
		final long t = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++)
			swipe.onTouch(title, MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		return swipe.onTouch(title, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, ys[ys.length - 1], 0));
	}

	@Test
	public void aDownwardSwipeOnTheTitleCountsOnlyBelowItsLowestPoint() {
		browser.get().addSwipeGesture(NakedBrowserProActivity.titleButton, 270, 1);
		final int slop = NakedBrowserProActivity.swipeSlop;
		assertTrue(swipeDown(100, 110 + slop, 120 + slop));
		// up past the slop, then a little way back down
		assertFalse(swipeDown(400, 360 - slop, 370 - slop));
	}

	@Test
	public void aDoubleTapSetToFullScreenTogglesItImmersiveFollowsAndBarsHideWhenAPageHasLoaded() {
		NakedBrowserProActivity.prefs.edit().putBoolean("doubletapactionfullscreen", true).commit();
		touch(160, 235, 160, 235);
		touch(160, 235, 160, 235);
		assertTrue(fullScreen());
		browser.get().runCommand(425);
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, browser.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		browser.get().findViewById(R.id.btToggleFullScreenPortrait).performClick();
		assertFalse(fullScreen());
		assertEquals(0, browser.get().getWindow().getDecorView().getSystemUiVisibility());

		NakedBrowserProActivity.prefs.edit().putBoolean("hideonscroll", true).commit();
		BrowserHost.typeAndGo("example.org");
		NakedBrowserProActivity.urlBar.clearFocus(); // on a device the page has the focus; here it cannot take it
		BrowserHost.playPage("one");
		assertFalse(NakedBrowserProActivity.toolbar.isShown());
		touch(160, 60, 160, 150, 160, 250, 160, 250); // a pull down at the page's top brings the top menu back
		assertTrue(NakedBrowserProActivity.toolbar.isShown());
		NakedBrowserProActivity.urlBar.clearFocus();
		touch(160, 235, 160, 235); // a tap hides it again
		assertFalse(NakedBrowserProActivity.toolbar.isShown());
	}
}
