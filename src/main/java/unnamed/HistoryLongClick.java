/*
 * Long-press handler that loads the current tab's history through the host, then shows the history
 * list, consuming the event.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class HistoryLongClick implements View.OnLongClickListener { 
	final DelayedStartupTask task; 
	HistoryLongClick(DelayedStartupTask task) {
		this.task=task; 
	}

	public boolean onLongClick(View v) {
		NakedBrowserProActivity.loadTabHistory(task.host); 
		NakedBrowserProActivity.showHistoryList(); 
		return true; 
	}
}
