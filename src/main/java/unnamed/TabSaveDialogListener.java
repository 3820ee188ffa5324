/*
 * Handles the tab-save dialog. Index 0 opens dialog 304. Any other index shows a "Saving..."
 * toast, calls beginSave, then starts a SaveTabsTask that passes that index to saveTabs.
 */
package unnamed;

import android.content.DialogInterface;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class TabSaveDialogListener implements android.content.DialogInterface.OnClickListener {

    final NakedBrowserProActivity activity;

    public TabSaveDialogListener(NakedBrowserProActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0:
            activity.openDialog(304);
            return;

        default:
            activity.showToast("Saving...");
            activity.beginSave();
            (new SaveTabsTask(this, which)).execute(new Void[0]);
            return;
        }
    }
}
