/*
 * Dialog button listener that does nothing, so the dialog simply closes when that button is
 * pressed.
 */
package unnamed;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final BookmarkAdapter adapter;

    NoOpClickListener(BookmarkAdapter bookmarkAdapter) {
        this.adapter = bookmarkAdapter;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
