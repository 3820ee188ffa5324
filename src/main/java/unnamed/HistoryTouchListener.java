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
        // Returning false lets the list still scroll.
        if (!NakedBrowserProActivity.urlBarAtBottom && event.getAction() == MotionEvent.ACTION_DOWN) {
            HistoryAdapter2.activity.hideKeyboard();
        }
        return false;
    }
}
