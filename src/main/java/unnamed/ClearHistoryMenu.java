package unnamed;

import android.view.ContextMenu;
import android.view.View;

import java.util.ArrayList;

class ClearHistoryMenu implements View.OnCreateContextMenuListener { 
	final DelayedStartupTask task; 
	ClearHistoryMenu(DelayedStartupTask task) {
		this.task=task; 
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		int order = 0; 
		menu.setHeaderTitle("Clear history"); 
		// Every item has ID 0, so each one carries its own listener holding its domain. order keeps
		// the domain order.
		for (String domain : (ArrayList<String>) HistoryAdapter.getDomains()) {
			menu.add(0,0,order++,"Clear all "+domain).setOnMenuItemClickListener(new ClearItemClick(ClearHistoryMenu.this, domain, v));
		} 
	}
}
