/*
 * Runs the activity's runBehindOverlay off the UI thread. Back on the UI thread, it clears the
 * shared contextText and removes the decor view's child tagged "overlay". doInBackground and
 * onPostExecute only delegate to runTask and removeOverlay, so the overlay stays until the
 * background work returns.
 */
package unnamed;

import android.os.AsyncTask;
import android.view.ViewGroup;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class OverlayRemoveTask extends AsyncTask<Void, Integer, Void> {

    final NakedBrowserProActivity activity;

    protected Void runTask(Void p[]) {
        NakedBrowserProActivity.runBehindOverlay(activity);
        return null;
    }

    protected void removeOverlay(Void result) {
        NakedBrowserProActivity.contextText = null;
        ViewGroup decorView = (ViewGroup) activity.getWindow()
                .getDecorView();
        decorView.removeView(decorView.findViewWithTag("overlay"));
    }

    public OverlayRemoveTask(NakedBrowserProActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runTask(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        removeOverlay(result);
    }
}
