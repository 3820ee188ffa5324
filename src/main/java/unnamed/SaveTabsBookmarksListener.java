/*
 * Saves all open tabs into the bookmarks. Each tab becomes a TsvRecord line of label, URL and
 * title passed to importLine, and every line from one click shares one timestamped "tabs ..."
 * label. Both BookmarkAdapter edit positions are set to -1 before the import, and a toast follows.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SaveTabsBookmarksListener implements android.view.View.OnClickListener {
	final NakedBrowserProActivity activity;

	public SaveTabsBookmarksListener(NakedBrowserProActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		String label = "tabs " + new SimpleDateFormat("y/MM/dd kk:mm:ss").format(new Date());
		BookmarkAdapter.editChild = BookmarkAdapter.editGroup = -1;
		for(BrowserTab tab : (ArrayList<BrowserTab>) NakedBrowserProActivity.tabs)
			NakedBrowserProActivity.bookmarks.importLine((new TsvRecord(label, tab.url, tab.title)).toString());
		activity.showToast("Saved to new bookmarks group.");
	}
}
