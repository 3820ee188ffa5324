/*
 * OK button for a JavaScript dialog. With an input field, the result is confirmed with the typed
 * text and dismissPrompt runs; without one, it is a plain confirm.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;

import com.syvofen.nakedbrowserpro.ChromeClient;
import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class JsPromptConfirmClickListener implements DialogInterface.OnClickListener {
    final ChromeClient client;
    private final EditText input;
    private final JsResult result;

    public JsPromptConfirmClickListener(ChromeClient chromeClient, EditText editText, JsResult jsResult) {
        this.client = chromeClient;
        this.input = editText;
        this.result = jsResult;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // A non-null input is what marks the result as a JsPromptResult. Pairing an input with a
        // plain JsResult would make this cast fail.
        if (this.input != null) {
            ((JsPromptResult) this.result).confirm(this.input.getText().toString());
            NakedBrowserProActivity.dismissPrompt();
            return;
        }
        this.result.confirm();
    }
}
