/*
 * Long-press on the JavaScript button toggles the tab's JavaScript rule and reapplies site rules.
 * When toggleJavascript returns true, JavaScript is also switched on in the WebView and the
 * current URL is loaded again.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class ToggleJsLongClick implements View.OnLongClickListener { 
	final DelayedStartupTask task; 
	ToggleJsLongClick(DelayedStartupTask task) {
		this.task=task; 
	}

	public boolean onLongClick(View v) {
		if(SiteOptions.toggleJavascript(NakedBrowserProActivity.currentTab)) {
			NakedBrowserProActivity.applySiteRules(NakedBrowserProActivity.currentTab); 
			NakedBrowserProActivity.currentTab.webView.getSettings().setJavaScriptEnabled(true); 
			NakedBrowserProActivity.loadUrl(NakedBrowserProActivity.currentTab.url); 
		} else { 
			NakedBrowserProActivity.applySiteRules(NakedBrowserProActivity.currentTab); 
		} 
		return true; 
	}
}
