/*
 * Hides the soft keyboard as soon as a finger touches the history list, but only while the URL bar
 * sits at the top; the touch is never consumed.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class HistoryTouchListener implements View.OnTouchListener {
    final UrlListAdapter adapter;

    HistoryTouchListener(UrlListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the list still scroll.
        if (!NakedBrowserProActivity.urlBarAtBottom && event.getAction() == MotionEvent.ACTION_DOWN) {
            UrlListAdapter.activity.hideKeyboard();
        }
        return false;
    }
}
