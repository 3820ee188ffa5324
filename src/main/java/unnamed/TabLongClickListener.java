/*
 * Long-pressing the tab that is already selected either activates it with true or opens the tab
 * options, as the _tabclosemethod preference decides ("1" picks activation); the press is consumed
 * only for the selected tab.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class TabLongClickListener implements View.OnLongClickListener {
    final BrowserTab tab;
    private final NakedBrowserProActivity activity;

    TabLongClickListener(BrowserTab tab, NakedBrowserProActivity activity) {
        this.tab = tab;
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean didAction = false;
        if (tab.selected) {
            if (NakedBrowserProActivity.prefs.getString("_tabclosemethod", "0").equals("1")) {
                tab.activate(true);
            } else {
                activity.showTabOptions();
            }
            didAction = true;
        }
        return didAction;
    }
}
