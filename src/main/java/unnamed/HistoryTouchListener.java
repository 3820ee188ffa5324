package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class HistoryTouchListener implements View.OnTouchListener {
    final HistoryAdapter2 adapter;

    HistoryTouchListener(HistoryAdapter2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Action 0 is a touch-down. Returning false lets the list still scroll.
        if (!NakedBrowserProActivity.urlBarAtBottom && event.getAction() == 0) {
            HistoryAdapter2.activity.hideKeyboard();
        }
        return false;
    }
}
