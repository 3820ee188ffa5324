package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class ResetLongClick implements View.OnLongClickListener { 
	final StartupTask2 task; 
	ResetLongClick(StartupTask2 task) {
		this.task=task; 
	}

	public boolean onLongClick(View v) {
		// The pin is toggled first so that applySiteRules sees the new state.
		SiteOptions.togglePinned(NakedBrowserProActivity.currentTab); 
		NakedBrowserProActivity.applySiteRules(NakedBrowserProActivity.currentTab);
		return true; 
	}
}
