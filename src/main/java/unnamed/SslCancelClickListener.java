/*
 * On the security dialog's cancel button, records the refusal in sslRefused so later errors on the
 * same page are cancelled silently, and cancels this request.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

class SslCancelClickListener implements DialogInterface.OnClickListener {

    final BrowserViewClient client;
    private final SslErrorHandler handler;

    SslCancelClickListener(BrowserViewClient client, SslErrorHandler handler) {
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        client.sslRefused = true;
        handler.cancel();
    }

}
