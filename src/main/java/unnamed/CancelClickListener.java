/*
 * Dialog button listener whose onClick body is empty, so its button runs no action of its own. It
 * keeps the activity it is given.
 */
package unnamed;

import android.content.DialogInterface;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class CancelClickListener implements DialogInterface.OnClickListener
{
	final NakedBrowserProActivity activity;

	public CancelClickListener(final NakedBrowserProActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int whichButton)
	{
	}
}
