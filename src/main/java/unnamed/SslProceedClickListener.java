/*
 * On the security dialog's OK button, clears sslRefused so later errors on the same page proceed
 * with only a toast, and lets this request continue.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

class SslProceedClickListener implements DialogInterface.OnClickListener {

    final BrowserViewClient client;
    private final SslErrorHandler handler;

    SslProceedClickListener(BrowserViewClient client, SslErrorHandler handler) {
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        client.sslRefused = false;
        handler.proceed();
    }

}
