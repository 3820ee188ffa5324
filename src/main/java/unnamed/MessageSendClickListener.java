/*
 * Dialog button handler that sends its stored Message to the Handler set as the message's target.
 * The Message needs a target and can be sent only once.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Message;

import com.syvofen.nakedbrowserpro.ChromeClient;

public class MessageSendClickListener implements DialogInterface.OnClickListener {
    final ChromeClient client;
    private final Message message;

    public MessageSendClickListener(ChromeClient chromeClient, Message message) {
        this.client = chromeClient;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.message.sendToTarget();
    }
}
