/*
 * Chooser-dialog listener that opens the URI in the app picked from the list. which is the tapped
 * row and indexes entries to get that app's component, so the ACTION_VIEW intent is explicit.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class OpenUriClickListener implements DialogInterface.OnClickListener {
	final NakedBrowserProActivity activity;
	private final Uri uri;
	private final IconEntry[] entries;
	public OpenUriClickListener(NakedBrowserProActivity activity, Uri uri, IconEntry[] entries) {
		this.activity = activity;
		this.uri = uri;
		this.entries = entries;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// The flag clears the started activity from this task when the task is reset.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setComponent(entries[which].component);
		activity.startActivity(intent);
	}
}
