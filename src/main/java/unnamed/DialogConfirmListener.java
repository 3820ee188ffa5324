package unnamed;

import android.content.DialogInterface;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

/**
 * Dialog button listener that closes the activity's menus whichever button was pressed. The which
 * argument is not read.
 */
public class DialogConfirmListener implements DialogInterface.OnClickListener {
	final NakedBrowserProActivity activity;
	public DialogConfirmListener(NakedBrowserProActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.closeMenus();
	}
}
