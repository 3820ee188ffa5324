/*
 * Hostname check for a download's HTTPS connection. Every call goes to the default verifier that
 * HttpsURLConnection returned when this object was built.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class PlatformHostnameVerifier implements HostnameVerifier {
    final DownloadItem item;
    private final HostnameVerifier platformVerifier;

    PlatformHostnameVerifier(DownloadItem downloadItem) {
        this.item = downloadItem;
        this.platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        return this.platformVerifier.verify(hostname, sslSession);
    }
}
