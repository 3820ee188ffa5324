/*
 * Runs saveTabs for the parent listener's activity and the chosen dialog index off the UI thread.
 * With no onPostExecute, nothing runs on the UI thread once saving ends.
 */
package unnamed;

import android.os.AsyncTask;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class SaveTabsTask extends AsyncTask<Void, Integer, Void> {

    final TabSaveDialogListener parent;
    private final int choice;

    SaveTabsTask(TabSaveDialogListener parent, int choice) {
        super();
        this.parent = parent;
        this.choice = choice;
    }

    protected Void runTask(Void p[]) {
        NakedBrowserProActivity.saveTabs(parent.activity, choice);
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runTask(params);
    }
}
