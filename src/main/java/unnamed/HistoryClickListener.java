/*
 * Copies a tapped entry's URL into the URL bar, then hides the keyboard and focuses the bar for
 * editing.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class HistoryClickListener implements View.OnClickListener {
    final UrlListAdapter adapter;
    private final BookmarkEntry entry;

    HistoryClickListener(UrlListAdapter adapter, BookmarkEntry entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        NakedBrowserProActivity.setUrlBarText(entry.url, true);
        // Moving the cursor to the URL's end may throw IndexOutOfBoundsException, which is ignored
        // so that hiding the keyboard and focusing still run.
        try {
            NakedBrowserProActivity.urlBar.setSelection(entry.url.length());
        } catch (IndexOutOfBoundsException ioobe) {
        }
        UrlListAdapter.activity.hideKeyboard();
        UrlListAdapter.activity.focusUrlBar();
    }
}
