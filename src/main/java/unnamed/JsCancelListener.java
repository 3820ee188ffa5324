/*
 * Runs when a JavaScript dialog is dismissed without a button, such as by the back key. It cancels
 * the JsResult so the page is not left waiting and, when the dialog carried an input field, also
 * calls dismissPrompt.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;
import android.widget.EditText;

import com.syvofen.nakedbrowserpro.ChromeClient;
import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class JsCancelListener implements DialogInterface.OnCancelListener {
    final ChromeClient client;
    private final JsResult result;
    private final EditText input;

    public JsCancelListener(ChromeClient chromeClient, JsResult jsResult, EditText editText) {
        this.client = chromeClient;
        this.result = jsResult;
        this.input = editText;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.result.cancel();
        if (this.input != null) {
            NakedBrowserProActivity.dismissPrompt();
        }
    }
}
