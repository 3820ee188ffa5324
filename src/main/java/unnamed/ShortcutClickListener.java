/*
 * Creates a home-screen shortcut for the current tab's URL when the dialog button is pressed. The
 * shortcut's name comes from the text field, and its icon is a 96×96 black square with the name's
 * first character centred in the color R.color.mainwhite. The request is sent as a broadcast with
 * the launcher's INSTALL_SHORTCUT action, carrying the view intent, name and icon as extras.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.EditText;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;
import com.syvofen.nakedbrowserpro.R;

public class ShortcutClickListener implements DialogInterface.OnClickListener
{
	final NakedBrowserProActivity activity;
	private final EditText nameField;

	public ShortcutClickListener(final NakedBrowserProActivity activity, final EditText nameField)
	{
		this.activity = activity;
		this.nameField = nameField;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int whichButton)
	{
		final String shortcutName = nameField.getText().toString();
		final Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(NakedBrowserProActivity.currentTab.url));
		final Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
		// An empty name draws "*" on the icon instead.
		final String initial = shortcutName.length() > 0 ? shortcutName.charAt(0) + "" : "*";
		final Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_4444);
		final Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPaint(paint);
		paint.setColor(activity.getResources().getColor(R.color.mainwhite));
		paint.setAntiAlias(true);
		paint.setTextSize(64);
		final Rect bounds = new Rect();
		paint.getTextBounds(initial, 0, 1, bounds);
		// Centres the glyph by its measured bounds. For width 40 and left 2, x is (96-40)/2-2 =
		// 26. top is negative above the baseline, so subtracting it moves the baseline down until
		// the glyph box is vertically centred.
		canvas.drawText(initial, (96 - bounds.width()) / 2 - bounds.left, (96 - bounds.height()) / 2 - bounds.top, paint);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		activity.sendBroadcast(intent);
		// The bitmap is recycled once the broadcast has been sent, so it must not be drawn or
		// reused after this line.
		bitmap.recycle();
	}
}
