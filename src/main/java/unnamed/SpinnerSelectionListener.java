/*
 * Reacts to the group picker in the bookmark screen. Picking the extra entry past the last group
 * shows the new-group panel, focuses its field, raises the keyboard and posts message 104 to the
 * activity handler after 101 ms. Picking a real group hides the panel again.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final BookmarkAdapter adapter;

    SpinnerSelectionListener(BookmarkAdapter bookmarkAdapter) {
        this.adapter = bookmarkAdapter;
    }

    @Override
    public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        // The entry past the last group opens the "new group" input
        if (position >= this.adapter.getGroupCount()) {
            BookmarkAdapter.newGroupPanel.setVisibility(View.VISIBLE);
            BookmarkAdapter.newGroupField.requestFocus(View.FOCUS_DOWN);
            BookmarkAdapter.activity.showKeyboard();
            NakedBrowserProActivity.handler.sendEmptyMessageDelayed(104, 101);
            return;
        }
        BookmarkAdapter.newGroupPanel.setVisibility(View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {
    }
}
