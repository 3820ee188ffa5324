/*
 * Calls onUrlEdited after each edit when the URL bar holds non-empty text that differs from the
 * current tab's URL. Clearing the bar or typing the page's URL back in triggers nothing. It reads
 * the bar itself rather than the callback's text, and the other two callbacks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class UrlTextWatcher implements TextWatcher {

    final StartupTask task;

    UrlTextWatcher(StartupTask task) {
        this.task = task;
    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        String currentText = NakedBrowserProActivity.urlBar
                .getText().toString();
        if (currentText.length() > 0
                && !currentText.equals(NakedBrowserProActivity.currentTab.url))
            task.activity.onUrlEdited();
    }
}
