/*
 * Routes messages posted to the activity's handler to browser UI actions, choosing the action by
 * the message's what code and reading arguments from arg1, arg2, obj or the data bundle. Most
 * cases act on state kept in static fields of NakedBrowserProActivity, mainly currentTab,
 * pendingData and handler. Some cases chain through that same handler. Case 120 hands a new tab's
 * WebView to a window request and then asks the opener for its focused link with a 100/108 reply,
 * which case 100 loads into that tab. Cases 125 and 114 re-post themselves with delays.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.syvofen.nakedbrowserpro.MyWebView;
import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class BrowserMessageHandler extends Handler {
	final NakedBrowserProActivity activity;

	public BrowserMessageHandler(final NakedBrowserProActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(final Message m) {
		switch (m.what) {

		case 107:
			NakedBrowserProActivity.refreshState(activity);
			break;

		case 104:
			activity.hideKeyboard();
			break;

		case 100:
			final String url = (String) m.getData().get("url");
			if ((url != null) && (url.length() != 0)) {
				// obj must be a HashMap holding the replying WebView under "webview", as built in
				// case 120.
				final HashMap map = (HashMap) m.obj;
				final WebView view = (WebView) map.get("webview");
				// arg1 below 106 passes arg1 - 100 as the link action. It is only honoured when
				// the reply came from the current tab's view.
				if (m.arg1 < 106) {
					if (NakedBrowserProActivity.currentTab.webView == view) {
						NakedBrowserProActivity.pendingData = url;
						activity.runLinkAction(m.arg1 - 100);
					}
				} else if (m.arg1 == 108) {
					// For arg1 108, pendingData holds the new tab's id, set in case 120 just
					// before the href request, so findTab finds the tab the link opened into. A
					// tab that already has a URL is reloaded instead, and only when the SDK level
					// is above 18.
					final BrowserTab newTab = NakedBrowserProActivity.findTab(NakedBrowserProActivity.pendingData);
					if (newTab != null) {
						if (newTab.webView.getUrl() == null) {
							newTab.webView.loadUrl(url);
						} else if (Build.VERSION.SDK_INT > 18) {
							newTab.webView.loadUrl(newTab.webView.getUrl());
						}
					}
				}
			}
			break;

		case 102:
			// Scrolls the tab strip so that the current tab's button starts at its left edge.
			NakedBrowserProActivity.getTabScroller().scrollTo(NakedBrowserProActivity.currentTab.tabButton.getLeft(), 0);
			break;

		case 103:
			NakedBrowserProActivity.getTabScroller().fullScroll(View.FOCUS_RIGHT);
			break;

		case 120:
			final ArrayList array = (ArrayList) m.obj;
			// The list holds the window-request message at index 0 and the opener tab at index 1,
			// which may be null.
			final Message result = (Message) array.get(0);
			final BrowserTab opener = (BrowserTab) array.get(1);
			final BrowserTab newTab = activity.openTab("no", true, opener);
			newTab.webView.getSettings().setJavaScriptEnabled(true);
			((WebView.WebViewTransport) result.obj).setWebView(newTab.webView);
			result.sendToTarget();
			// A pendingData starting with "nbmlet:" is cleared, and no href is asked of the
			// opener.
			if ((NakedBrowserProActivity.pendingData != null) && NakedBrowserProActivity.pendingData.startsWith("nbmlet:")) {
				NakedBrowserProActivity.pendingData = null;
			} else {
				if ((Build.VERSION.SDK_INT > 18) && (opener != null) && (opener.webView != null)) {
					NakedBrowserProActivity.pendingData = newTab.getTabId();
					final HashMap<String, WebView> hashmap = new HashMap<String, WebView>();
					hashmap.put("webview", opener.webView);
					// arg1 108 sends the reply to the second branch of case 100, and the opener's
					// view goes in the map so the first branch's view check can tell replies
					// apart.
					final Message urlMessage = NakedBrowserProActivity.handler.obtainMessage(100, 108, 0, hashmap);
					opener.webView.requestFocusNodeHref(urlMessage);
				}
			}
			break;

		case 118:
			NakedBrowserProActivity.handleUrl(activity, (String) m.obj);
			break;

		case 125:
			// keeps scrolling the page while the scroll message is re-posted
			if (NakedBrowserProActivity.scrollModeKeys || NakedBrowserProActivity.scrollModeButtons
					|| NakedBrowserProActivity.scrollModeTouch) {
				if (NakedBrowserProActivity.currentTab.webView == null) {
					return;
				}
				try {
					if (m.arg1 > 0) {
						// arg1 1 steps by an eighth of the screen height, for example 240 px on a
						// 1920 px screen. Other positive values step by 90% of the content view's
						// height.
						NakedBrowserProActivity.currentTab.webView.scrollBy(0, m.arg1 == 1 ? activity.getResources().getDisplayMetrics().heightPixels / 8 : (int) (NakedBrowserProActivity.contentView
								.getHeight() * 0.9));

						// Clamp to the page end: bottom is content height times scale minus view
						// height. For example, content 3000 at scale 1.0 with a 1000 px view gives
						// bottom 2000, and a short page clamps to 0.
						final int limit = (int) (NakedBrowserProActivity.currentTab.webView.getContentHeight() * NakedBrowserProActivity.currentTab.webView.getScale());
						final int bottom = limit - NakedBrowserProActivity.currentTab.webView.getHeight();
						if (NakedBrowserProActivity.currentTab.webView.getScrollY() > bottom) {
							NakedBrowserProActivity.currentTab.webView.scrollTo(NakedBrowserProActivity.currentTab.webView.getScrollX(), Math.max(bottom, 0));
						}
					} else if (NakedBrowserProActivity.currentTab.webView.getScrollY() > 0) {
						NakedBrowserProActivity.currentTab.webView.scrollBy(0, m.arg1 == -1 ? -activity.getResources().getDisplayMetrics().heightPixels / 8 : -(int) (NakedBrowserProActivity.contentView
								.getHeight() * 0.9));
						if (NakedBrowserProActivity.currentTab.webView.getScrollY() < 0) {
							NakedBrowserProActivity.currentTab.webView.scrollTo(NakedBrowserProActivity.currentTab.webView.getScrollX(), 0);

						}
					}
					// The repeat carries arg2 1, so a first message with arg2 0 waits 250 ms and
					// every later repeat waits 45 ms. The loop ends once all three scroll-mode
					// flags are false or the view is gone.
					NakedBrowserProActivity.handler.sendMessageDelayed(NakedBrowserProActivity.handler.obtainMessage(125, m.arg1, 1), m.arg2 == 0 ? 250 : 45);
				} catch (final NullPointerException ex) {
				}
			}
			break;

		case 122:
			try {
				// Applied only while the page is still within 5 px of the top, so a position the
				// user has already scrolled to is kept. arg1 is in thousandths, for example 250 on
				// content 4000 at scale 1.5 gives 1500.
				if ((NakedBrowserProActivity.currentTab.webView != null) && (NakedBrowserProActivity.currentTab.webView.getScrollY() < 5)) {
					final int y = (int) (((m.arg1 / 1000f)) * NakedBrowserProActivity.currentTab.webView.getContentHeight() * NakedBrowserProActivity.currentTab.webView.getScale());
					NakedBrowserProActivity.currentTab.webView.setScrollY(y);
				}
			} catch (final NullPointerException ex) {
			}
			break;
		case 1222:
			// restores a scroll position given in thousandths of the page height
			try {
				// A null pendingData throws NullPointerException here, and the catch leaves the
				// scroll unchanged.
				if ((NakedBrowserProActivity.pendingData).startsWith("s:")) {
					final int y = (int) (((BookmarkEntry.parseIntOrZero(NakedBrowserProActivity.pendingData.substring(2)) / 1000f)) * NakedBrowserProActivity.currentTab.webView.getContentHeight() * NakedBrowserProActivity.currentTab.webView
							.getScale());
					NakedBrowserProActivity.currentTab.webView.setScrollY(y);
				}
			} catch (final NullPointerException ex) {
			}

			break;
		case 111:
			// The context-menu target reaches link action 2 through pendingData, as in case 100.
			NakedBrowserProActivity.pendingData = NakedBrowserProActivity.contextMenuExtra;
			activity.runLinkAction(2);
			break;

		case 121:
			final BrowserTab focusTab = (BrowserTab) m.obj;
			focusTab.activate(false);
			break;

		case 105:
			final String urlText = m.obj.toString();
			NakedBrowserProActivity.setUrlText(urlText, true);
			NakedBrowserProActivity.urlField.setSelection(urlText.length());
			activity.closeUrlDialog();
			activity.hideKeyboard();
			break;

		case 127:
			activity.refreshTabs();
			break;

		case 126:
			activity.closeOverlay();
			break;
		case 116:
			activity.hideCustomView();
			break;
		case 128:
			try {
				((MyWebView) m.obj).simulateTouchSequence();
			} catch (final NullPointerException ex) {
			}
			break;

		case 117:
			((View) m.obj).showContextMenu();
			break;

		case 113:
			final BrowserTab nightTab = (BrowserTab) m.obj;
			if (nightTab != null && nightTab.webView != null) {
				nightTab.webView.loadUrlSafe(NakedBrowserProActivity.nightModeScript);
				// A tab with scripts turned off also has its site rule applied after the night
				// script.
				if (nightTab.scriptEnabled == false) {
					nightTab.webView.applySiteRule(nightTab.url, true);
				}
			}

			break;

		case 112:
			try {
				final BrowserTab tab = (BrowserTab) m.obj;
				if (tab != null && tab.webView != null) {
					// The site option's user agent takes precedence over the shared one.
					if (tab.siteOption != null && tab.siteOption.userAgent != null) {
						tab.webView.setUserAgent(tab.siteOption.userAgent);
					} else {
						tab.webView.setUserAgent(BrowserTab.userAgent);
					}
				}
			} catch (final NullPointerException exx) {
			}
			break;
		case 119:
			final BrowserTab closingTab = (BrowserTab) m.obj;
			closingTab.requestClose();
			break;

		case 123:
			NakedBrowserProActivity.onWindowResized(activity);
			break;

		case 106:
			// The preference defaults to true, so unless it is turned off the toolbar expands and
			// the URL field takes focus.
			if (NakedBrowserProActivity.preferences.getBoolean("newtabkeyboard", true)) {
				activity.setCompactMode(false);
				NakedBrowserProActivity.urlField.requestFocus(View.FOCUS_DOWN);
			}
			break;

		case 108:
			activity.collapseToolbar();
			break;
		case 109:
			activity.closeUrlDialog();
			break;

		case 101: // stop all
			// Runs only while the wake lock is held: it stops loading in every tab, then releases
			// the lock.
			if (NakedBrowserProActivity.getWakeLock().isHeld()) {
				for (final BrowserTab tab : (ArrayList<BrowserTab>) NakedBrowserProActivity.tabs) {
					if ((tab != null) && (tab.webView != null)) {
						tab.webView.stopLoading();
					}
				}
				NakedBrowserProActivity.releaseWakeLock();
			}
			break;

		case 114:
			// arg1 0 never finishes directly. It schedules an arg1 2 check when the current tab is
			// at 100, waiting 1399 ms if a 115 message is queued and 200 ms otherwise. arg1 2
			// finishes only if progress is still 100. Any other arg1 finishes only when no 114
			// message is still queued.
			boolean willRemove = true;
			if (m.arg1 == 0) {
				if (NakedBrowserProActivity.currentTab.progress == 100) {
					if (NakedBrowserProActivity.handler.hasMessages(115)) {
						NakedBrowserProActivity.handler.sendMessageDelayed(NakedBrowserProActivity.handler.obtainMessage(114, 2, 0), 1399);
					} else {
						NakedBrowserProActivity.handler.sendMessageDelayed(NakedBrowserProActivity.handler.obtainMessage(114, 2, 0), 200);
					}
				}
				willRemove = false;
			} else if (m.arg1 == 2) {
				if (NakedBrowserProActivity.currentTab.progress != 100) {
					willRemove = false;
				}
			} else {
				if (NakedBrowserProActivity.handler.hasMessages(114)) {
					willRemove = false;

				}

			}

			if (willRemove) {
				NakedBrowserProActivity.onLoadingFinished();
			}
			break;

		case 124:
			final BrowserTab tab = (BrowserTab) m.obj;
			try {
				// Progress stuck between 90 and 99 is forced to 100.
				if ((tab != null) && (tab.progress < 100) && (tab.progress > 89)) {
					tab.setProgress(100);
				}
			} catch (final NullPointerException ex) {
			}
			break;
		}

	}

}
