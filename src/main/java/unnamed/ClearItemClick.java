/*
 * Handles one item of the clear-history menu. It removes its domain through HistoryAdapter, then
 * asks the activity's shared handler to act on message 117, passing the pressed view.
 */
package unnamed;

import android.view.MenuItem;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class ClearItemClick implements MenuItem.OnMenuItemClickListener { 
	final ClearHistoryMenu owner; 
	ClearItemClick(ClearHistoryMenu owner, String domain, View view) {
		this.owner=owner; 
		this.domain=domain; 
		this.view=view;
	}

	private final String domain;
	private final View view;

	public boolean onMenuItemClick(MenuItem item) { 
		HistoryAdapter.removeDomain(domain); 
		// The 1 ms delay queues the message, so it is handled only after this click callback has
		// returned.
		NakedBrowserProActivity.handler.sendMessageDelayed(NakedBrowserProActivity.handler.obtainMessage(117, view), 1);
		return true; 
	}
}
