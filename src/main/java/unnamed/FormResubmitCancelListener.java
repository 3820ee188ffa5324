/*
 * When the resubmission prompt is cancelled without a button, sends the stored resend message once
 * and clears both stored messages so the next prompt can open.
 */
package unnamed;

import android.content.DialogInterface;

class FormResubmitCancelListener implements DialogInterface.OnCancelListener {

    final BrowserViewClient client;

    FormResubmitCancelListener(BrowserViewClient client) {
        this.client = client;
    }
    
    @Override
    public void onCancel(final DialogInterface dialog) {
        if (client.resendMessage != null) {
            client.resendMessage.sendToTarget();
            client.dontResendMessage = null;
            client.resendMessage = null;
        }
    }

}
