/*
 * Exports all open tabs as a text file. Each tab becomes one TsvRecord line of label, URL and
 * title ending in a newline, and the result goes to exportTextFile. The file name ("tabs_" plus
 * year.month.day_hour.minute.second) and the label ("tabs " plus the same time with slashes and
 * colons) come from one Date, so they name the same moment.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ExportTabsListener implements android.view.View.OnClickListener {

    final NakedBrowserProActivity activity;

    public ExportTabsListener(NakedBrowserProActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        Date date = new Date();
        String fileName = "tabs_" + new SimpleDateFormat("y.MM.dd_kk.mm.ss").format(date) + ".txt";
        String label = "tabs " + new SimpleDateFormat("y/MM/dd kk:mm:ss").format(date);
        StringBuilder text = new StringBuilder();
        for (BrowserTab tab : (ArrayList<BrowserTab>) NakedBrowserProActivity.tabs)
            text.append((new TsvRecord(label, tab.url, tab.title)).toString() +
                    "\n");
        activity.exportTextFile(fileName, text.toString());
    }
}
