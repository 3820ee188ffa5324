/*
 * Completes an HTTP authentication challenge from the sign-in dialog's OK button. It reads the
 * user name and password typed into the dialog's two fields, stores them in the tab's WebView for
 * this host and realm, and then proceeds the request with them.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import com.syvofen.nakedbrowserpro.R;

class AuthPositiveClickListener implements DialogInterface.OnClickListener {

    final BrowserViewClient client;
    private final View dialogView;
    private final String host;
    private final String realm;
    private final HttpAuthHandler handler;

    AuthPositiveClickListener(BrowserViewClient client, View dialogView, String host, String realm, HttpAuthHandler handler) {
        this.client = client;
        this.dialogView = dialogView;
        this.host = host;
        this.realm = realm;
        this.handler = handler;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final String name = ((EditText)dialogView
            .findViewById(R.id.username_edit)).getText().toString();
        final String password = ((EditText)dialogView
            .findViewById(R.id.password_edit)).getText().toString();
        // Saved before proceeding so a later challenge for the same host and realm can be answered
        // from storage without asking again.
        client.tab.webView.setHttpAuthUsernamePassword(host, realm, name, password);
        handler.proceed(name, password);
    }

}
