/*
 * ArrayAdapter whose rows show each entry's text with an icon drawn to its left. The icon comes
 * from a separate icons array at the same position.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class IconArrayAdapter extends ArrayAdapter {
	final NakedBrowserProActivity activity;
	public IconArrayAdapter(NakedBrowserProActivity activity, Context context, int resource, int textViewResourceId, IconEntry[] objects, IconEntry[] icons) {
		super(context,resource,textViewResourceId,objects);
		this.activity = activity;
		this.iconList = icons;
	}
	private final IconEntry[] iconList;
	//
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView textView = (TextView)view.findViewById(android.R.id.text1);
		// icons must be at least as long as the row list or this index throws.
		// setCompoundDrawables draws nothing unless the drawable's bounds are already set.
		textView.setCompoundDrawables(iconList[position].icon,null,null,null);
		// 5 dp of padding between icon and text, so density 2.0 gives 10 pixels.
		textView.setCompoundDrawablePadding((int)(5*activity.getResources().getDisplayMetrics().density));
		return view;
	}
}
