/*
 * Black full-size container that swallows every touch, hides the activity's main layout once a
 * child view is added on SDK levels above 15, and reapplies the activity's full-screen mode
 * whenever its window focus changes on levels above 13.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class BlackFrameLayout extends FrameLayout {
	final NakedBrowserProActivity activity;
	
	public BlackFrameLayout(NakedBrowserProActivity activity, Context context) {
		super(context);
		this.activity = activity;
		setBackgroundColor(context.getResources().getColor(android.R.color.black));
	}
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		if (Build.VERSION.SDK_INT > 15) NakedBrowserProActivity.mainLayout.setVisibility(View.INVISIBLE);
	}
	/**
	 * Returning true consumes each touch, so none reaches the views behind this layout.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {return true;}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		if (Build.VERSION.SDK_INT > 13) {
			activity.applyFullScreen(true);
		}
	}
}
