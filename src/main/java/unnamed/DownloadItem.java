package unnamed;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import com.syvofen.nakedbrowserpro.DownloaderService;
import com.syvofen.nakedbrowserpro.DownloadsListActivity;
import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

/**
 * One download on its own thread. The service and the downloads list read the public fields while
 * the thread writes them. At the end done is set, failed too unless the file is complete, and the
 * item is handed back to the service.
 */
public class DownloadItem extends Thread {
    /* relative to external storage */
    public static String downloadDir = Environment.DIRECTORY_DOWNLOADS;

    public volatile String url, fileName, error;
    public volatile boolean done, failed, cancelled;
    public volatile int progress;
    private DownloaderService service;
    private String referer, userAgent, host;
    /* user name and password the web view saved for the host's auth realm */
    private String[] credentials;

    public DownloadItem() {
    }

    /**
     * Runs on the main thread, where the current web view may be asked for saved credentials.
     */
    public DownloadItem(DownloaderService service, String url, String referer, String userAgent,
            String contentDisposition, String mimeType) {
        this.service = service;
        this.url = url;
        this.referer = referer;
        this.userAgent = userAgent;
        this.fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        this.host = Uri.parse(url).getHost();
        String realm = (String) BrowserViewClient.authRealms.get(this.host);
        if (realm != null && NakedBrowserProActivity.currentTab != null && NakedBrowserProActivity.currentTab.webView != null) {
            this.credentials = NakedBrowserProActivity.currentTab.webView.getHttpAuthUsernamePassword(this.host, realm);
        }
    }

    /**
     * The absolute path of fileName in downloadDir. For writing, the directory is created and a
     * taken name gets a number: "a.txt" becomes "a-1.txt", then "a-2.txt".
     */
    public static synchronized String resolvePath(String fileName, boolean forWriting) {
        File dir = new File(Environment.getExternalStorageDirectory(), downloadDir);
        File file = new File(dir, fileName);
        if (forWriting) {
            dir.mkdirs();
            int dot = fileName.lastIndexOf('.');
            String base = dot > 0 ? fileName.substring(0, dot) : fileName;
            String extension = dot > 0 ? fileName.substring(dot) : "";
            for (int i = 1; file.exists(); i++) {
                file = new File(dir, base + "-" + i + extension);
            }
        }
        return file.getAbsolutePath();
    }

    @Override
    public void run() {
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // The progress bar belongs to the UI thread.
        final Runnable showProgress = new Runnable() {
            public void run() {
                DownloadsListActivity.updateProgress(DownloadItem.this);
            }
        };
        HttpURLConnection connection = null;
        OutputStream out = null;
        File file = null;
        boolean complete = false;
        try {
            // The authenticator is process wide, so it is set just before this connection.
            if (this.credentials != null && this.credentials[0] != null && this.credentials[1] != null) {
                Authenticator.setDefault(new CredentialsAuthenticator(this.credentials[0], this.credentials[1]));
            } else {
                Authenticator.setDefault(new NullAuthenticator());
            }
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                // Both check with the platform, so a bad certificate or host name still fails.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] {new PlatformTrustManager(this)}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(new PlatformHostnameVerifier(this));
            }
            connection.setRequestProperty("Referer", this.referer);
            connection.setRequestProperty("User-Agent", this.userAgent);
            InputStream in = new EndOfStreamInputStream(connection.getInputStream());
            int length = connection.getContentLength();
            // Picking the name and creating the file together keeps two downloads off one name.
            synchronized (DownloadItem.class) {
                file = new File(resolvePath(this.fileName, true));
                out = new FileOutputStream(file);
            }
            this.fileName = file.getName();
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while (!this.cancelled && !isInterrupted() && (read = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                // Without a content length progress stays 0, which the notification shows as "~".
                if (length > 0 && total * 100 / length != this.progress) {
                    this.progress = (int) (total * 100 / length);
                    uiHandler.post(showProgress);
                    this.service.updateNotification();
                }
            }
            in.close();
            out.close();
            complete = !this.cancelled && !isInterrupted();
            if (!complete && !this.cancelled) {
                this.error = "interrupted";
            }
        } catch (SSLException e) {
            this.error = "UNTRUSTED SECURITY CERTIFICATE " + this.host;
            this.service.sendStatusMessage(this.host);
        } catch (Exception e) {
            this.error = e.toString();
        }
        if (connection != null) {
            connection.disconnect();
        }
        if (!complete) {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {}
            // A partial file is not kept.
            if (file != null) {
                file.delete();
            }
            this.failed = true;
        }
        this.progress = 100;
        this.done = true;
        this.service.removeDownload(this);
    }
}
