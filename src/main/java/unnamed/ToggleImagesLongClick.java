/*
 * Long-press on the content-rule button toggles the tab's image rule and reapplies site rules.
 * When toggleImages returns true, the host also runs menu command 417.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class ToggleImagesLongClick implements View.OnLongClickListener { 
	final DelayedStartupTask task; 
	ToggleImagesLongClick(DelayedStartupTask task) {
		this.task=task; 
	}

	public boolean onLongClick(View v) {
		if(SiteOptions.toggleImages(NakedBrowserProActivity.currentTab)) {
			NakedBrowserProActivity.applySiteRules(NakedBrowserProActivity.currentTab); 
			task.host.handleMenuCommand(417); 
		} else { 
			NakedBrowserProActivity.applySiteRules(NakedBrowserProActivity.currentTab); 
		} 
		return true; 
	}
}
