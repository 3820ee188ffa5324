/*
 * Long-press on the show-keyboard button sets up a one-shot right-click. It enables JavaScript on
 * the current tab, tells the user, hides the controls and injects a script.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class RightClickLongClick implements View.OnLongClickListener { 
	final DelayedStartupTask task; 
	RightClickLongClick(DelayedStartupTask task) {
		this.task=task; 
	}

	public boolean onLongClick(View v) {
		// JavaScript is switched on first so the injected javascript: URL can run.
		NakedBrowserProActivity.currentTab.webView.getSettings().setJavaScriptEnabled(true); 
		task.host.showToast("Next touch performs RIGHT-click"); 
		task.host.hideControls(); 
		// The script covers the page with a full-size fixed div. The next tap removes it, finds
		// the element under the tap point and, after 99 ms, dispatches a contextmenu mouse event
		// with button 2 there.
		NakedBrowserProActivity.currentTab.webView.loadUrlSafe("javascript:("
				+"function(){"
				+"var p=document.createElement('div');"
				+"p.style.position='fixed';"
				+"p.style.top='0px';"
				+"p.style.left='0px';"
				+"p.style.height='100%';"
				+"p.style.width='100%';"
				+"p.onclick=function(e){"
				+"p.parentElement.removeChild(p);"
				+"var f=document.elementFromPoint(e.clientX,e.clientY);"
				+"var m=document.createEvent('MouseEvent');"
				+"m.initMouseEvent('contextmenu',true,true,window,null,0,0,e.clientX,e.clientY,false,false,false,false,2,null);"
				+"setTimeout(function(){f.dispatchEvent(m);},99);"
				+"};"
				+"document.body.appendChild(p);"
				+"})()"); 
		return true; 
	}
}
