/*
 * Handles a tap on a bookmark row. While a move is in progress (moveGroup above -1), the tap picks
 * the move target instead of opening anything. A javascript: bookmark runs in the current tab as a
 * bookmarklet. Any other URL opens the way the bookmarkOpenBehavior preference says.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.widget.ExpandableListView;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class ChildClickListener implements ExpandableListView.OnChildClickListener {
    final BookmarkAdapter adapter;

    ChildClickListener(BookmarkAdapter bookmarkAdapter) {
        this.adapter = bookmarkAdapter;
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        if (BookmarkAdapter.moveGroup > -1) {
            this.adapter.moveBookmark(groupPosition, childPosition);
            return true;
        }
        String openBehavior;
        TsvRecord bookmark = BookmarkAdapter.getBookmark(groupPosition, childPosition);
        // Set when JavaScript is switched on only to run the bookmarklet
        boolean disableJavaScript = true;
        // JavaScript is switched on just long enough to load the bookmarklet and is switched back
        // off only if it was off before. Any exception is swallowed, and the list still closes.
        if (bookmark.url.toLowerCase().startsWith("javascript:")) {
            try {
                if (!NakedBrowserProActivity.currentTab.webView.getSettings().getJavaScriptEnabled()) {
                    NakedBrowserProActivity.currentTab.webView.getSettings().setJavaScriptEnabled(true);
                } else {
                    disableJavaScript = false;
                }
                if (Build.VERSION.SDK_INT > 20) {
                    // On API levels above 20, pendingData is set to a marker holding the tab id
                    // and the current time, separated by a newline.
                    NakedBrowserProActivity.pendingData = "nbmlet:" + NakedBrowserProActivity.currentTab.getTabId() + '\n' + System.currentTimeMillis();
                }
                NakedBrowserProActivity.currentTab.webView.loadUrlSafe(bookmark.url);
                if (disableJavaScript) {
                    NakedBrowserProActivity.currentTab.webView.getSettings().setJavaScriptEnabled(false);
                }
            } catch (Exception e) {
            }
            BookmarkAdapter.activity.closeBookmarks();
            return false;
        }
        // Value 0 opens the URL in the current tab and closes the list. Value 1 opens a new tab
        // and keeps the list open with a message. Value 2 opens a new tab and closes the list. Any
        // other value does nothing.
        openBehavior = NakedBrowserProActivity.prefs.getString("bookmarkOpenBehavior", "0");
        if (openBehavior.equals("0")) {
            NakedBrowserProActivity.openUrl(bookmark.url);
            BookmarkAdapter.activity.closeBookmarks();
            return false;
        } else if (openBehavior.equals("1")) {
            BookmarkAdapter.activity.openInNewTab(bookmark.url, true, null);
            BookmarkAdapter.activity.showMessage("opened in new tab");
            return false;
        } else if (!openBehavior.equals("2")) {
            return false;
        } else {
            BookmarkAdapter.activity.openInNewTab(bookmark.url, true, null);
            BookmarkAdapter.activity.closeBookmarks();
            return false;
        }
    }
}
