/*
 * Context menu for the downloads button with one checkable item, ID 413. Its check mark mirrors
 * the systemdownloader preference, which counts as true when unset. The activity handles the
 * click.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class DownloaderMenu implements View.OnCreateContextMenuListener { 
	final DelayedStartupTask task; 
	DownloaderMenu(DelayedStartupTask task, NakedBrowserProActivity activity) {
		this.task=task; 
		this.activity=activity;
	}

	private final NakedBrowserProActivity activity;

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
		menu.add(0, 413, 0, "Use system downloader").setOnMenuItemClickListener(activity).setCheckable(true)
		.setChecked(NakedBrowserProActivity.prefs.getBoolean("systemdownloader", true)); 
	}
}
