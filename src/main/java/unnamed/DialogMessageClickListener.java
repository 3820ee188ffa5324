/*
 * Dialog button listener that passes its stored Message and client to
 * ChromeClient.dispatchMessage, whichever button was pressed.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Message;

import com.syvofen.nakedbrowserpro.ChromeClient;

public class DialogMessageClickListener implements DialogInterface.OnClickListener {
    final ChromeClient client;
    private final Message message;

    public DialogMessageClickListener(ChromeClient chromeClient, Message message) {
        this.client = chromeClient;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        ChromeClient.dispatchMessage(this.client, this.message);
    }
}
