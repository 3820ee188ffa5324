package unnamed;

import android.view.View;

class FindOnPageLongClick implements View.OnLongClickListener { 
	final StartupTask2 task; 
	FindOnPageLongClick(StartupTask2 task) {
		this.task=task; 
	}

	/**
	 * Consumes the long press so the button's tap action does not also fire.
	 */
	public boolean onLongClick(View v) {
		task.host.showFindOptions();
		return true; 
	}
}
