/*
 * Completes app start in two phases. In the background, the first run loads bookmarks and history,
 * marks the activity initialized and sets up tabs. Back on the UI thread, it runs the startup
 * callback and attaches the URL bar's focus listener and a UrlTextWatcher. It then focuses the URL
 * bar for a blank tab and schedules delayed work. Finally it calls onStartupFinished and
 * finishInit.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class StartupTask extends AsyncTask<Void, Integer, Void> {

    final NakedBrowserProActivity activity;
    private final NakedBrowserProActivity target;

    public StartupTask(
            NakedBrowserProActivity activity,
            NakedBrowserProActivity target) {
        super();
        this.activity = activity;
        this.target = target;
    }

    protected Void runTask(Void params[]) {
        // The shared initialized flag means only a run that finds it false loads anything; later
        // tasks skip all four steps.
        if (!NakedBrowserProActivity.isInitialized()) {
            NakedBrowserProActivity.bookmarks.loadBookmarks();
            HistoryAdapter.loadHistory();
            NakedBrowserProActivity.setInitialized(true);
            NakedBrowserProActivity.initTabs(activity);
        }
        return null;
    }

    protected void finishStartup(Void v) {
        NakedBrowserProActivity.startupCallback.run();
        NakedBrowserProActivity.urlBar
                .setOnFocusChangeListener(NakedBrowserProActivity.urlBar);
        NakedBrowserProActivity.urlBar.addTextChangedListener(new UrlTextWatcher(this));
        // The URL bar gets focus only when the current tab is blank and "newtabkeyboard" is true,
        // its default.
        if (NakedBrowserProActivity.isBlankUrl(NakedBrowserProActivity.currentTab.url)
                && NakedBrowserProActivity.prefs.getBoolean("newtabkeyboard",
                        true)) {
            if (Build.VERSION.SDK_INT < 21)
                NakedBrowserProActivity.urlBar.clearFocus();
            NakedBrowserProActivity.urlBar.requestFocus(View.FOCUS_DOWN);
            // At most one delayed handler message follows. Below API 9 it is 104 after 100 ms;
            // otherwise it is 108 after 99 ms, sent only on devices reporting the
            // "org.chromium.arc.device_management" feature.
            if (Build.VERSION.SDK_INT < 9) {
                NakedBrowserProActivity.handler.sendEmptyMessageDelayed(
                        104, 100L);
            } else {
                if (activity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
                    NakedBrowserProActivity.handler.sendEmptyMessageDelayed(
                            108, 99L);
                }
            }
        }
        // postDelayedStart gets a 599 ms delay, then onStartupFinished and finishInit run in that
        // order.
        NakedBrowserProActivity
                .postDelayedStart(599L);
        NakedBrowserProActivity.onStartupFinished(activity);
        NakedBrowserProActivity.finishInit(
                activity, target);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runTask(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishStartup(result);
    }
}
