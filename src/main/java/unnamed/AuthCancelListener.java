/*
 * Cancels the pending HTTP authentication request when the sign-in dialog is cancelled rather than
 * answered by a button, for example with the back key.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

class AuthCancelListener implements DialogInterface.OnCancelListener {

    final BrowserViewClient client;
    private final HttpAuthHandler handler;

    AuthCancelListener(BrowserViewClient client, HttpAuthHandler handler) {
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        handler.cancel();
    }

}
