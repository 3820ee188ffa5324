/*
 * Handles the right D-pad key on the list it is attached to by putting the selected entry's URL
 * into the URL bar, starting editing and moving the cursor to the end.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class HistoryKeyListener implements View.OnKeyListener {
    final UrlListAdapter adapter;

    HistoryKeyListener(UrlListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onKey(View v, int key, KeyEvent event) {
        boolean handled = false;
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            final BookmarkEntry be = (BookmarkEntry) ((AdapterView) v).getSelectedItem();
            NakedBrowserProActivity.setUrlBarText(be.url, true);
            UrlListAdapter.activity.startUrlEditing();
            try {
                NakedBrowserProActivity.urlBar.setSelection(be.url.length());
            } catch (IndexOutOfBoundsException ioobe) {
            }
            handled = true;
        }
        // Returning false for any other key lets the list handle it, so up and down still move the
        // selection.
        return handled;
    }
}
