/*
 * User-agent rule menu: no rule (ID 700), then one item per known agent name with ID 701 plus its
 * index. The activity handles the clicks.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class UserAgentMenu implements View.OnCreateContextMenuListener { 
	final DelayedStartupTask task; 
	UserAgentMenu(DelayedStartupTask task, NakedBrowserProActivity activity) {
		this.task=task; 
		this.activity=activity;
	}

	private final NakedBrowserProActivity activity;

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The pressed button's label is taken as the current agent and matched against the names
		// to choose the check.
		String currentAgent = ((Button)v).getText().toString(); 
		int i; 
		menu.setHeaderTitle("User agent rule"); 
		menu.add(0, 700, 0, "no rule").setOnMenuItemClickListener(activity);
		for (i = 0; i < NakedBrowserProActivity.userAgentNames.size(); i++) {
			menu.add(0, 701 + i, 0, (CharSequence) NakedBrowserProActivity.userAgentNames.get(i)).setOnMenuItemClickListener(activity);
			// getItem(i + 1) skips no rule, which sits at index 0.
			if(((String) NakedBrowserProActivity.userAgentNames.get(i)).equals(currentAgent)) menu.getItem(i + 1).setChecked(true); 
		} 
		menu.setGroupCheckable(0, true, true);
		// With no site option or no agent rule on the current tab, no rule is checked.
		if (NakedBrowserProActivity.currentTab.siteOption == null || NakedBrowserProActivity.currentTab.siteOption.userAgent == null) { 
			menu.getItem(0).setChecked(true);
		} 
	}
}
