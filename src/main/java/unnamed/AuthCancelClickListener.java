/*
 * Cancels the pending HTTP authentication request when the sign-in dialog's cancel button is
 * pressed, so the page gets no credentials.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

class AuthCancelClickListener implements DialogInterface.OnClickListener {

    final BrowserViewClient client;
    private final HttpAuthHandler handler;

    AuthCancelClickListener(BrowserViewClient client, HttpAuthHandler handler) {
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        handler.cancel();
    }

}
