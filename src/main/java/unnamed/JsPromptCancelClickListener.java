/*
 * Cancel button for a JavaScript prompt dialog. Cancelling the JsPromptResult makes the page's
 * prompt() call return null, after which NakedBrowserProActivity.dismissPrompt is called.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import com.syvofen.nakedbrowserpro.ChromeClient;
import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class JsPromptCancelClickListener implements DialogInterface.OnClickListener {
    final ChromeClient client;
    private final JsPromptResult result;

    public JsPromptCancelClickListener(ChromeClient chromeClient, JsPromptResult jsPromptResult) {
        this.client = chromeClient;
        this.result = jsPromptResult;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.result.cancel();
        NakedBrowserProActivity.dismissPrompt();
    }
}
