package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class OpenUriClickListener implements DialogInterface.OnClickListener {
	final NakedBrowserProActivity activity;
	private final Uri uri;
	private final IconEntry[] entries;
	public OpenUriClickListener(NakedBrowserProActivity activity, Uri uri, IconEntry[] en) {
		this.activity = activity;
		this.uri = uri;
		this.entries = en;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		i.addFlags(524288);
		// which indexes entries, which must match the dialog's list order. The explicit component
		// sends the URI to the chosen app.
		i.setComponent(entries[which].component);
		activity.startActivity(i);
	}
}
