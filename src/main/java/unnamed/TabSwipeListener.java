/*
 * Detects a release above or below a tab button after a drag that stayed within it horizontally.
 * Down activates the tab and starts tracking the horizontal range of the finger. On up or cancel,
 * if that range stayed inside the button's width plus touch slop and the finger ended outside its
 * height plus slop, the tab is activated with its selected flag. The touch is never consumed.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class TabSwipeListener implements View.OnTouchListener {
    final BrowserTab tab;
    /**
     * Leftmost and rightmost raw x seen since the last down.
     */
    float minX, maxX;
    /**
     * Set on the first such release over a selected tab and never cleared here, so that case acts
     * once per listener.
     */
    boolean moved;
    TabSwipeListener(BrowserTab tab) {
        this.tab = tab;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        float x = event.getRawX();
        if (action == MotionEvent.ACTION_MOVE) {
            if (x > maxX) {
                maxX = x;
            } else if (x < minX) {
                minX = x;
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            tab.activate(false);
            maxX = minX = x;
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            int[] location = new int[2];
            tab.tabButton.getLocationOnScreen(location);
            int leftOffset = location[0];
            int rightOffset = leftOffset + tab.tabButton.getWidth();
            leftOffset -= NakedBrowserProActivity.touchSlop;
            rightOffset += NakedBrowserProActivity.touchSlop;
            int topOffset = location[1];
            if (maxX > rightOffset || minX < leftOffset) {
                return false;
            }
            // Only act when the finger was released above or below the tab.
            float y = event.getRawY();
            if (y > (tab.tabButton.getHeight() + topOffset + NakedBrowserProActivity.touchSlop)
                    || y < (topOffset - NakedBrowserProActivity.touchSlop)) {
                if (tab.selected) {
                    if (!moved) {
                        moved = true;
                        tab.activate(tab.selected);
                    }
                } else {
                    tab.activate(tab.selected);
                }
            }
        }
        return false;
    }
}
