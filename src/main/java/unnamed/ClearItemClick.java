package unnamed;

import android.view.MenuItem;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class ClearItemClick implements MenuItem.OnMenuItemClickListener { 
	final ClearHistoryMenu owner; 
	ClearItemClick(ClearHistoryMenu owner, String category, View v) {
		this.owner=owner; 
		this.category=category; 
		this.v=v;
	}

	private final String category;
	private final View v;

	public boolean onMenuItemClick(MenuItem item) { 
		HistoryAdapter.removeDomain(category); 
		// Message 117 carries the clicked view and is posted 1 ms later. It therefore runs after
		// this click returns.
		NakedBrowserProActivity.handler.sendMessageDelayed(NakedBrowserProActivity.handler.obtainMessage(117, v), 1);
		return true; 
	}
}
