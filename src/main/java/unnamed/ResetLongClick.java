package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class ResetLongClick implements View.OnLongClickListener { 
	final DelayedStartupTask task; 
	ResetLongClick(DelayedStartupTask task) {
		this.task=task; 
	}

	public boolean onLongClick(View v) {
		// The pin is toggled first so that applySiteRules sees the new state.
		SiteOptions.togglePinned(NakedBrowserProActivity.currentTab); 
		NakedBrowserProActivity.applySiteRules(NakedBrowserProActivity.currentTab);
		return true; 
	}
}
