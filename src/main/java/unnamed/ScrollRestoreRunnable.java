/*
 * One delayed step of the scroll restore loop: scrolls the view to the tab's saved position,
 * skipping the call when it is already there, then calls back into BrowserViewClient, which ends
 * or reschedules the loop.
 */
package unnamed;

import android.webkit.WebView;

class ScrollRestoreRunnable implements Runnable {

    final BrowserViewClient client;
    private final WebView webView;

    ScrollRestoreRunnable(BrowserViewClient client, WebView webView) {
        this.client = client;
        this.webView = webView;
    }

    @Override
    public void run() {
        float contentHeight = webView.getContentHeight();
        int top, left;
        if (webView.getWidth() == client.tab.contentWidth) {
            top = Math.round(client.tab.scrollY);
            left = Math.round(client.tab.scrollX);
        } else {
            // The width changed, so offsets are scaled: a saved scrollY of 500 with a saved height
            // of 2000, on a new height of 3000, gives top 750.
            float scrollFraction = client.tab.scrollY / client.tab.contentHeight;
            top = Math.round(contentHeight * scrollFraction);
            left = Math.round(client.tab.scrollX * webView.getWidth() / client.tab.contentWidth);
        }
        if (left != webView.getScrollX() || top != webView.getScrollY()) {
            try {
                webView.scrollTo(left, top);
            } catch (Exception e) { }
        }
        BrowserViewClient.restoreScroll(client, webView);
    }

}
