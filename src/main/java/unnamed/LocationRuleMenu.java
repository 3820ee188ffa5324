/*
 * Builds the geolocation rule menu for the current tab's host and stores that host in the shared
 * ruleSite for the activity's handlers. It shows three single-choice items: no rule, allow, deny.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class LocationRuleMenu implements View.OnCreateContextMenuListener { 
	final DelayedStartupTask task; 
	LocationRuleMenu(DelayedStartupTask task, NakedBrowserProActivity activity) {
		this.task=task; 
		this.activity=activity;
	}

	private final NakedBrowserProActivity activity;

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		NakedBrowserProActivity.ruleSite = SiteOptions.hostOf(NakedBrowserProActivity.currentTab.url); 
		menu.setHeaderTitle("Location rule "+ NakedBrowserProActivity.ruleSite); 
		menu.add(0, 422, 0, "no rule").setOnMenuItemClickListener(activity);
		menu.add(0, 423, 0, "Allow & remember").setOnMenuItemClickListener(activity);
		menu.add(0, 424, 0, "Deny & remember").setOnMenuItemClickListener(activity);
		// Makes group 0 checkable with exclusive choice, so one checked item clears the others.
		menu.setGroupCheckable(0, true, true);
		// getItem indexes follow the add order. Geolocation "y" checks Allow, any other non-null
		// value checks Deny, and a missing option or value checks no rule.
		if (NakedBrowserProActivity.currentTab.siteOption != null && NakedBrowserProActivity.currentTab.siteOption.geolocation != null) {
			if (NakedBrowserProActivity.currentTab.siteOption.geolocation.equals("y")) {
				menu.getItem(1).setChecked(true);
			} else { 
				menu.getItem(2).setChecked(true);
			} 
		} else { 
			menu.getItem(0).setChecked(true);
		} 
	}
}
