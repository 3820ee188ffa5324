/*
 * Click listener that hides the activity's controls each time the view it is attached to is
 * clicked.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class ButtonClickListener implements View.OnClickListener {
	final NakedBrowserProActivity activity;
	public ButtonClickListener(NakedBrowserProActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.hideControls();
	}
}
