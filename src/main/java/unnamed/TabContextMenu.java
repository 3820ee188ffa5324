/*
 * Context menu on the new-tab button offering five tab actions, plus a launcher-shortcut item
 * below API level 26. Every item goes to the activity, which tells them apart by ID.
 */
package unnamed;

import android.os.Build;
import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class TabContextMenu implements View.OnCreateContextMenuListener { 
	final DelayedStartupTask task; 
	TabContextMenu(DelayedStartupTask task, NakedBrowserProActivity activity) {
		this.task=task; 
		this.activity=activity;
	}

	private final NakedBrowserProActivity activity;

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// IDs do not follow display order, so the activity must match on the ID.
		menu.add(0, 407, 0, "Undo close tab").setOnMenuItemClickListener(activity);
		menu.add(0, 419, 0, "Duplicate tab").setOnMenuItemClickListener(activity);
		menu.add(0, 416, 0, "See open tabs list & more").setOnMenuItemClickListener(activity);
		menu.add(0, 412, 0, "Tab history").setOnMenuItemClickListener(activity);
		menu.add(0, 408, 0, "New bookmark").setOnMenuItemClickListener(activity);
		// The shortcut item is left out from API level 26 on.
		if(Build.VERSION.SDK_INT<26) menu.add(0, 406, 0, "Make launcher shortcut").setOnMenuItemClickListener(activity);
	}
}
