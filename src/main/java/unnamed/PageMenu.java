/*
 * Page context menu titled with the title button's text. It lists one item per page-menu row, with
 * column 0 as the label and ID 500 plus the row index.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class PageMenu implements View.OnCreateContextMenuListener { 
	final DelayedStartupTask task; 
	PageMenu(DelayedStartupTask task, NakedBrowserProActivity activity) {
		this.task=task; 
		this.activity=activity;
	}

	private final NakedBrowserProActivity activity;

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		menu.setHeaderTitle(NakedBrowserProActivity.titleButton.getText());
		// getPageMenuItems is called again on each loop test and each add. Row 2, for example,
		// gets ID 502.
		for (int i = 0; i < NakedBrowserProActivity.getPageMenuItems(task.host).length; i++) {
			menu.add(0,i+500,0,NakedBrowserProActivity.getPageMenuItems(task.host)[i][0]).setOnMenuItemClickListener(activity);
		}
	}
}
