/*
 * Adds one checkable item, id 409, to a view's context menu. Its check mark mirrors the
 * "jsnightmode" preference, which is false when unset.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class NightModeMenuListener implements View.OnCreateContextMenuListener {
    final NakedBrowserProActivity activity;
    private final NakedBrowserProActivity listenerActivity;

    public NightModeMenuListener(NakedBrowserProActivity activity,
            NakedBrowserProActivity listenerActivity) {
        this.activity = activity;
        this.listenerActivity = listenerActivity;
    }

    public void onCreateContextMenu(ContextMenu contextmenu, View view,
            ContextMenu.ContextMenuInfo contextmenuinfo) {
        MenuItem menuitem = contextmenu.add(0, 409, 0, "Use JavaScript night mode");
        // Clicks go to listenerActivity, not to the activity field.
        menuitem.setOnMenuItemClickListener(listenerActivity);
        menuitem.setCheckable(true);
        menuitem.setChecked(NakedBrowserProActivity.prefs.getBoolean("jsnightmode",
                false));
    }
}
