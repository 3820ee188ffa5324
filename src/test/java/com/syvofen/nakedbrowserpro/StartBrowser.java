package com.syvofen.nakedbrowserpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BrowserTab;

/**
 * The start command (see README): runs the browser in Robolectric, optionally types -Dtype=... into
 * the URL bar and presses Go, plays the page engine (the page reports -Dtitle=...), prints what the
 * window shows and writes it to -Dpng=... (default target/browser.png). Not a test: the test
 * command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser {
	@Test
	public void run() throws Exception {
		final NakedBrowserProActivity activity = BrowserHost.start().get();
		final String typed = System.getProperty("type", "");
		if (typed.length() > 0)
			BrowserHost.typeAndGo(typed);
		final String asked = BrowserHost.lastLoaded();
		// Robolectric's WebView fetches nothing: the page engine's part is played with the given title.
		BrowserHost.playPage(System.getProperty("title", typed.length() > 0 ? typed : "Start"));
		System.out.println("== The browser window");
		for (int i = 0; i < NakedBrowserProActivity.tabs.size(); i++) {
			final BrowserTab t = (BrowserTab) NakedBrowserProActivity.tabs.get(i);
			System.out.println("tab " + (i + 1) + (t == NakedBrowserProActivity.currentTab ? " (shown)" : "") + ": \"" + t.tabButton.getText() + "\" " + t.url);
		}
		System.out.println("URL bar: " + NakedBrowserProActivity.urlBar.getText());
		System.out.println("current tab's WebView was asked to load: " + asked);
		final View decor = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		final String png = System.getProperty("png", "target/browser.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window picture: " + png);
	}
}
