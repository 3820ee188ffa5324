/*
 * Dialog button handler that pauses further popups through ChromeClient.setPopupsPaused and
 * cancels the page's pending JsResult so the script stops waiting. When the dialog had an input
 * field, it also calls dismissPrompt.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;
import android.widget.EditText;

import com.syvofen.nakedbrowserpro.ChromeClient;
import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class JsBlockDialogClickListener implements DialogInterface.OnClickListener {
    final ChromeClient client;
    private final JsResult result;
    private final EditText input;

    public JsBlockDialogClickListener(ChromeClient chromeClient, JsResult jsResult, EditText editText) {
        this.client = chromeClient;
        this.result = jsResult;
        this.input = editText;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        ChromeClient.setPopupsPaused(this.client, true);
        this.result.cancel();
        if (this.input != null) {
            NakedBrowserProActivity.dismissPrompt();
        }
    }
}
