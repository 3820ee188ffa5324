/*
 * Context menu for the portrait full-screen button with one checkable item, ID 425. It is checked
 * from the _immersivefullscreen preference, false when unset, and the activity handles the click.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class ImmersiveMenu implements View.OnCreateContextMenuListener { 
	final DelayedStartupTask task; 
	ImmersiveMenu(DelayedStartupTask task, NakedBrowserProActivity activity) {
		this.task=task; 
		this.activity=activity;
	}

	private final NakedBrowserProActivity activity;

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, 425, 0, "Immersive, if supported").setOnMenuItemClickListener(activity).setCheckable(true)
		.setChecked(NakedBrowserProActivity.prefs.getBoolean("_immersivefullscreen", false));
	}
}
