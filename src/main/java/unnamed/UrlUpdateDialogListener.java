/*
 * Confirms the "Update with current URL" choice. The chosen bookmark takes the current tab's URL
 * in place, then the list is refreshed and the bookmarks are saved.
 */
package unnamed;

import android.content.DialogInterface;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class UrlUpdateDialogListener implements DialogInterface.OnClickListener {
    final BookmarkAdapter adapter;
    private final TsvRecord bookmark;

    UrlUpdateDialogListener(BookmarkAdapter bookmarkAdapter, TsvRecord tsvRecord) {
        this.adapter = bookmarkAdapter;
        this.bookmark = tsvRecord;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.bookmark.url = NakedBrowserProActivity.currentTab.url;
        this.adapter.notifyDataSetChanged();
        this.adapter.saveBookmarks();
    }
}
