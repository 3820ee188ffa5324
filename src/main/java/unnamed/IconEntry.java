package unnamed;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * One app in the "open in alternate app" list. ArrayAdapter shows toString, the app label.
 */
public class IconEntry {
	public Drawable icon;
	public ComponentName component;
	private final String label;
	public IconEntry(String label, Drawable icon, ComponentName component) {
		this.label = label;
		this.icon = icon;
		this.component = component;
	}
	@Override
	public String toString() {
		return label;
	}
}
