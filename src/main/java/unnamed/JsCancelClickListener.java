/*
 * Dialog button handler that cancels the page's pending JsResult, so a confirm() call returns
 * false to the script.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.syvofen.nakedbrowserpro.ChromeClient;

public class JsCancelClickListener implements DialogInterface.OnClickListener {
    final ChromeClient client;
    private final JsResult result;

    public JsCancelClickListener(ChromeClient chromeClient, JsResult jsResult) {
        this.client = chromeClient;
        this.result = jsResult;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.result.cancel();
    }
}
