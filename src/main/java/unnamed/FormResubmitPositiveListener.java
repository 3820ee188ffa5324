/*
 * On the prompt's OK button, sends the stored dontResend message once and clears both stored
 * messages; the null check makes a repeated call do nothing.
 */
package unnamed;

import android.content.DialogInterface;

class FormResubmitPositiveListener implements DialogInterface.OnClickListener {

    final BrowserViewClient client;

    FormResubmitPositiveListener(BrowserViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (client.dontResendMessage != null) {
            client.dontResendMessage.sendToTarget();
            client.dontResendMessage = null;
            client.resendMessage = null;
        }
    }

}
