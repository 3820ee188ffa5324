package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class SuggestTouchListener implements View.OnTouchListener {

    /**
     * The horizontal range covered by the gesture, in raw screen x.
     */
    float minX;
    float maxX;
    final SearchSuggestTask task;
    private final Button button;
    private final String text;

    SuggestTouchListener(SearchSuggestTask searchsuggesttask, Button button1,
            String s) {
        task = searchsuggesttask;
        button = button1;
        text = s;
    }

    public boolean onTouch(View view, MotionEvent motionevent) {
        // MotionEvent actions: 0 DOWN, 1 UP, 2 MOVE, 3 CANCEL.
        int i = motionevent.getAction();
        float f = motionevent.getRawX();
        if (i == 2) {
            if (f > maxX)
                maxX = f;
            else if (f < minX)
                minX = f;
        } else if (i == 0) {
            // onSuggestTouchDown is called only when no suggestion touch has started yet.
            if (!NakedBrowserProActivity.suggestTouchStarted)
                task.activity.onSuggestTouchDown();
            // Each DOWN resets the range to the touch point.
            maxX = f;
            minX = f;
        } else if (i == 1 || i == 3) {
            int location[] = new int[2];
            button.getLocationOnScreen(location);
            int j = location[0];
            int k = j + button.getWidth();
            int l = j - NakedBrowserProActivity.touchSlop;
            int i1 = k + NakedBrowserProActivity.touchSlop;
            int j1 = location[1];
            // Drifting past either side ends without a message. Example: at x 100, width 200 and
            // slop 8, the range must stay within 92..308.
            if (maxX > i1 || minX < l)
                return false;
            // the finger stayed over the button horizontally but left it vertically
            float f1 = motionevent.getRawY();
            // Message 105 carries the suggestion text and is sent only when the finger ends above
            // or below the button plus slop.
            if (f1 > j1 + button.getHeight()
                    + NakedBrowserProActivity.touchSlop
                    || f1 < j1 - NakedBrowserProActivity.touchSlop)
                NakedBrowserProActivity.handler.sendMessage(
                        NakedBrowserProActivity.handler.obtainMessage(105, text));
        }
        // Always false, so the button's normal touch and click handling still runs.
        return false;
    }
}
