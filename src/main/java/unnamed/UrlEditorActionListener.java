package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The keyboard's Go, Done, Search or Send action submits the URL bar. A plain Enter key event is
 * not handled here: MyEditText.onKeyDown already submits on Enter, and the Enter it lets through
 * (in "cookie overlay mode") is meant to get default handling.
 */
class UrlEditorActionListener implements TextView.OnEditorActionListener {
	final DelayedStartupTask task;
	UrlEditorActionListener(DelayedStartupTask task) {
		this.task = task;
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_GO:
		case EditorInfo.IME_ACTION_DONE:
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_ACTION_SEND:
			task.host.submitUrl();
			return true;
		}
		return false;
	}
}
