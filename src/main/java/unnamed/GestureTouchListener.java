/*
 * Detects a straight swipe across a view and, once it is long enough, closes the context menu and
 * then the bookmarks (mode 0) or the menus (mode 1). It tracks the bounding box of raw screen
 * coordinates since ACTION_DOWN. rotation picks the direction: 180 leftward, 90 upward, 270
 * downward.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class GestureTouchListener implements View.OnTouchListener {
	final NakedBrowserProActivity activity;
	private final int rotation;
	private final int mode;
	private float minX;
	private float maxX;
	private float minY;
	private float maxY;
	private boolean swiped;
	public GestureTouchListener(NakedBrowserProActivity activity, int rotation, int mode) {
		this.activity = activity; 
		this.rotation = rotation;
		this.mode = mode;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			swiped=false;
			minX = maxX = event.getRawX();
			minY = maxY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getRawX();
			// Example with swipeSlop 68 and swipeCrossSlop 32: for rotation 180, the swipe fires
			// when x lies left of minX and the box is over 68 wide and under 32 tall.
			float y = event.getRawY();
			//  A long enough swipe in the direction given by rotation triggers the action for mode
			if (rotation==180 && x<minX && (maxX-minX)>NakedBrowserProActivity.swipeSlop && (maxY-minY)<NakedBrowserProActivity.swipeCrossSlop
					|| rotation==90 && y<minY && (maxY-minY)>NakedBrowserProActivity.swipeSlop && (maxX-minX)<NakedBrowserProActivity.swipeCrossSlop
					|| rotation==270 && y>maxY && (maxY-minY)>NakedBrowserProActivity.swipeSlop && (maxX-minX)<NakedBrowserProActivity.swipeCrossSlop) {
				activity.closeContextMenu();
				if (mode==0) {
					activity.closeBookmarks();
				} else if (mode==1) activity.closeMenus();
				//  Suppress ACTION_UP if long move detected
				swiped=true;
				// Returning here skips the bounding-box update and consumes this move.
				return true;
			}
			// The box grows only after the check, so each point is compared with earlier extremes.
			// For 180 the finger must still be moving left when the width passes the slop.
			minX = Math.min(minX,x);
			maxX = Math.max(maxX,x);
			minY = Math.min(minY,y);
			maxY = Math.max(maxY,y);
			break;
		case MotionEvent.ACTION_UP:
			// ACTION_UP is consumed only after a swipe, so a plain tap still reaches the view's
			// click handling.
			return swiped;
		}
		return false;
	}
}
