/*
 * Watches touches on one suggestion button. From ACTION_DOWN it tracks the leftmost and rightmost
 * raw x of the gesture. On release or cancel, it sends message 105 with the suggestion text only
 * if the finger stayed within the button's width plus touchSlop but ended beyond its height plus
 * touchSlop. It always returns false, so the button still gets the event.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class SuggestTouchListener implements View.OnTouchListener {

    /**
     * Both bounds reset to the x of each ACTION_DOWN, so only the current gesture counts.
     */
    float minX;
    float maxX;
    final SearchSuggestTask task;
    private final Button button;
    private final String text;

    SuggestTouchListener(SearchSuggestTask task, Button button,
            String text) {
        this.task = task;
        this.button = button;
        this.text = text;
    }

    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        float x = event.getRawX();
        if (action == MotionEvent.ACTION_MOVE) {
            if (x > maxX)
                maxX = x;
            else if (x < minX)
                minX = x;
        } else if (action == MotionEvent.ACTION_DOWN) {
            // onSuggestTouchDown is called only while the activity's suggestTouchStarted is false.
            if (!NakedBrowserProActivity.suggestTouchStarted)
                task.activity.onSuggestTouchDown();
            maxX = x;
            minX = x;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int location[] = new int[2];
            button.getLocationOnScreen(location);
            int left = location[0];
            int right = left + button.getWidth();
            int minLeft = left - NakedBrowserProActivity.touchSlop;
            int maxRight = right + NakedBrowserProActivity.touchSlop;
            int top = location[1];
            // For example, with left 100, width 200 and touchSlop 8, the allowed x range is 92 to
            // 308; a drag reaching 310 ends the touch with no message.
            if (maxX > maxRight || minX < minLeft)
                return false;
            // the finger stayed over the button horizontally but left it vertically
            float y = event.getRawY();
            if (y > top + button.getHeight()
                    + NakedBrowserProActivity.touchSlop
                    || y < top - NakedBrowserProActivity.touchSlop)
                NakedBrowserProActivity.handler.sendMessage(
                        NakedBrowserProActivity.handler.obtainMessage(105, text));
        }
        return false;
    }
}
