/*
 * On click, activates the tab, passing true when the _tabclosemethod preference is "0", its
 * default, and false for any other value.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class TabCloseClickListener implements View.OnClickListener {

    final BrowserTab tab;

    TabCloseClickListener(BrowserTab tab) {
        this.tab = tab;
    }

    @Override
    public void onClick(final View view) {
        tab.activate(NakedBrowserProActivity.prefs.getString("_tabclosemethod", "0").equals("0"));
    }

}
