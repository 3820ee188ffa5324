/*
 * Builds the content-policy context menu from the current preferences and the blocked-content
 * flag. An item is added only when its kind of content is held back, and every item uses the
 * activity as its click listener. A combined entry, ID 420, is added when items of both kinds are
 * present or when there are two run items. The menu ends with a link long-press item.
 */
package unnamed;

import android.os.Build;
import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class ContentPolicyMenu implements View.OnCreateContextMenuListener { 
	final DelayedStartupTask task; 
	ContentPolicyMenu(DelayedStartupTask task, NakedBrowserProActivity activity) {
		this.task=task; 
		this.activity=activity; 
	}

	private final NakedBrowserProActivity activity;

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// showItems counts images and blocked content; runItems counts JavaScript and plugins.
		int showItems=0; 
		int runItems=0; 
		String s = ""; 
		// Cleared so the activity's shared target URL keeps no value from an earlier menu.
		NakedBrowserProActivity.menuTargetUrl=""; 
		if (!NakedBrowserProActivity.prefs.getBoolean("_javascript", true)) { 
			menu.add(0, 415, 0, "Run JavaScript").setOnMenuItemClickListener(activity);
			runItems++;
		} 
		s = NakedBrowserProActivity.prefs.getString("_imagepolicy","0");
		// Policies 1 and 2 both add Show images. With the default 0, or any other value, nothing
		// is added.
		if (s.equals("1") || s.equals("2")) {
			menu.add(0, 414, 0, "Show images").setOnMenuItemClickListener(activity);
			showItems++;
		} 
		// Offered only below API level 19. The default ON_DEMAND, like any value other than ON,
		// adds the item.
		if (Build.VERSION.SDK_INT < 19) {
			s = NakedBrowserProActivity.prefs.getString("_plugins", "ON_DEMAND");
			if (!s.equals("ON")) {
				menu.add(0, 411, 0, "Run all plugins on page").setOnMenuItemClickListener(activity);
				runItems++;
			} 
		} 
		if (NakedBrowserProActivity.hasBlockedContent) {
			menu.add(0, 418, 0, "Allow blocked content").setOnMenuItemClickListener(activity);
			showItems++;
		} 
		s = ""; 
		// Example: JavaScript and plugins off with nothing blocked gives showItems=0 and runItems=2,
		// so "RUN ALL". A single run item alone gets no combined entry.
		if (showItems > 0 && runItems > 0) {
			s = "RUN & SHOW ALL"; 
		} else { 
			if (runItems > 1) {
				s = "RUN ALL"; 
			} 
		} 
		if (s.length() > 0) {
			menu.add(0, 420, 0, s).setOnMenuItemClickListener(activity);
		} 
		// Added whenever the link long-press preference has any value other than its default, 0.
		if (!NakedBrowserProActivity.prefs.getString("linklongpressaction", "0").equals("0")) {
			menu.add(0, 421, 0, "Use link long press menu").setOnMenuItemClickListener(activity);
		} 
	}
}
