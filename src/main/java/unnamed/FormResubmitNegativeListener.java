/*
 * On the prompt's cancel button, sends the stored resend message once and clears both stored
 * messages, which lets onFormResubmission show a new prompt later.
 */
package unnamed;

import android.content.DialogInterface;

class FormResubmitNegativeListener implements DialogInterface.OnClickListener {

    final BrowserViewClient client;

    FormResubmitNegativeListener(BrowserViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (client.resendMessage != null) {
            client.resendMessage.sendToTarget();
            client.dontResendMessage = null;
            client.resendMessage = null;
        }
    }

}
