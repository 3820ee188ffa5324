/*
 * Long-press on find-on-page opens the host's find options and consumes the event by returning
 * true.
 */
package unnamed;

import android.view.View;

class FindOnPageLongClick implements View.OnLongClickListener { 
	final DelayedStartupTask task; 
	FindOnPageLongClick(DelayedStartupTask task) {
		this.task=task; 
	}

	public boolean onLongClick(View v) {
		task.host.showFindOptions();
		return true; 
	}
}
