/*
 * Activates its tab with false when the tab view is tapped.
 */
package unnamed;

import android.view.View;

class TabSelectListener implements View.OnClickListener {
    final BrowserTab tab;

    TabSelectListener(BrowserTab tab) {
        this.tab = tab;
    }

    @Override
    public void onClick(View v) {
        tab.activate(false);
    }
}
