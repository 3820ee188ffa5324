package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class HistoryClickListener implements View.OnClickListener {
    final HistoryAdapter2 adapter;
    private final BookmarkEntry entry;

    HistoryClickListener(HistoryAdapter2 adapter, BookmarkEntry entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    /**
     * Copies the URL into the bar for editing without loading it, with the caret at the end.
     */
    @Override
    public void onClick(View v) {
        NakedBrowserProActivity.setUrlBarText(entry.url, true);
        try {
            // A selection past the bar's text is ignored.
            NakedBrowserProActivity.urlBar.setSelection(entry.url.length());
        } catch (IndexOutOfBoundsException ioobe) {
        }
        HistoryAdapter2.activity.hideKeyboard();
        HistoryAdapter2.activity.focusUrlBar();
    }
}
