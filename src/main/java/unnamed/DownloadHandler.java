/*
 * Turns download events from DownloaderService into UI effects on the looper of the thread that
 * built it, keyed by message.what. Code 101 releases the service's wake lock. Code 102 reports a
 * finished or cancelled DownloadItem in a toast and refreshes the notification and the downloads
 * list. Code 103 shows a certificate warning with the message object's text.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.syvofen.nakedbrowserpro.DownloaderService;
import com.syvofen.nakedbrowserpro.DownloadsListActivity;

public class DownloadHandler extends Handler {
    final DownloaderService service;
    private final Context context;

    public DownloadHandler(DownloaderService downloaderService, Context context) {
        this.service = downloaderService;
        this.context = context;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == 101) {
            // Checking isHeld first avoids the exception that release throws on a lock that is not
            // held.
            if (DownloaderService.getWakeLock().isHeld()) {
                DownloaderService.getWakeLock().release();
            }
        } else if (message.what == 102) {
            DownloadItem downloadItem = (DownloadItem) message.obj;
            String outcome = "Download done";
            if (downloadItem.cancelled) {
                outcome = "Download canceled";
            }
            this.service.updateNotification();
            Toast.makeText(this.context, outcome + ": " + downloadItem.fileName, Toast.LENGTH_SHORT).show();
            // The static adapter may be null, in which case the list refresh is skipped.
            if (DownloadsListActivity.adapter != null) {
                DownloadsListActivity.adapter.notifyDataSetChanged();
            }
        } else if (message.what == 103) {
            Toast.makeText(this.context, "UNTRUSTED SECURITY CERTIFICATE " + message.obj.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
