package unnamed;

import android.view.View;

class TabCloseListener implements View.OnClickListener {
    final BrowserTab tab;

    TabCloseListener(BrowserTab tab) {
        this.tab = tab;
    }

    @Override
    public void onClick(View v) {
        // Makes the same call a touch-down makes in TabSwipeListener.
        tab.activate(false);
    }
}
