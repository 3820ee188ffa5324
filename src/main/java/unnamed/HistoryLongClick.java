package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class HistoryLongClick implements View.OnLongClickListener { 
	final StartupTask2 task; 
	HistoryLongClick(StartupTask2 task) {
		this.task=task; 
	}

	public boolean onLongClick(View v) {
		// Tab history must be loaded for the host before the list is shown.
		NakedBrowserProActivity.loadTabHistory(task.host); 
		NakedBrowserProActivity.showHistoryList(); 
		return true; 
	}
}
