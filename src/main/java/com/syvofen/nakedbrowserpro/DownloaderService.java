/*
 * Runs browser downloads as a foreground service. Each start intent builds a DownloadItem from its
 * action and extras, adds it to the list shown by DownloadsListActivity and to the service's own
 * lock-guarded list, then starts it. A partial wake lock is held while downloads run, and each
 * start re-arms a delayed handler message 101 for 31 minutes. Progress and completion share
 * notification id 1: updateNotification summarises running items, and removeDownload stops the
 * service once its list is empty. notifyDownloadDone is a static path that reports a finished
 * download without the service.
 */
package com.syvofen.nakedbrowserpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import unnamed.DownloadItem;
import unnamed.DownloadHandler;
import unnamed.DownloadListAdapter;

public final class DownloaderService extends Service {
  /**
   * Guards only the service's own downloads list. DownloadsListActivity.downloads is touched
   * without it.
   */
  private static final Object lock = new Object();
  /**
   * Replaced on every onCreate through createHandler. Being volatile, other threads see the new
   * handler.
   */
  private static volatile Handler handler;
  public boolean running = false;
  static {
    // Below SDK 8, HTTP keep-alive is turned off for the whole process when this class loads.
    if (Build.VERSION.SDK_INT < 8) {
      System.setProperty("http.keepAlive", "false");
    }
  }
  private ArrayList downloads = new ArrayList();
  static NotificationManager notificationManager;
  static Notification notification;
  private static PowerManager.WakeLock wakeLock;

  /**
   * Adds a finished item, then scans the whole shared list, not just this item, for errors
   * containing the certificate marker. Example: two such items give "Downloading done 2 SECURITY
   * ISSUES", with both error texts joined as the description. It reuses id 1, shows a toast and
   * refreshes the list if its adapter exists.
   */
  static void notifyDownloadDone(Context context, String url, String fileName) {
    DownloadItem downloadItem = new DownloadItem();
    downloadItem.url = url;
    downloadItem.fileName = fileName;
    downloadItem.done = true;
    DownloadsListActivity.downloads.add(downloadItem);

    int numberOfSecurityIssues = 0;
    String description = "";
    for (DownloadItem currentItem: (List<DownloadItem>) DownloadsListActivity.downloads) {
      String currentError = currentItem.error;
      if (currentError != null && currentError.contains("UNTRUSTED SECURITY CERTIFICATE")) {
        description += currentError + " ";
        numberOfSecurityIssues++;
      }
    }

    String doneMessage = "Downloading done";
    if (numberOfSecurityIssues > 0) {
      doneMessage += " " + numberOfSecurityIssues + " SECURITY ISSUE" + (numberOfSecurityIssues > 1 ? "S" : "");
    }

    notification = new Notification(R.drawable.download_button, "Downloading done", 0);
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    notification.setLatestEventInfo(context, doneMessage, description, PendingIntent.getActivity(context, 0, new Intent(context, DownloadsListActivity.class), 0));
    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT > 23) {
      notificationManager.cancel(1);
    }
    notificationManager.notify(1, notification);
    Toast.makeText(context, "Download done" + ": " + downloadItem.fileName, Toast.LENGTH_SHORT).show();
    DownloadListAdapter downloadListAdapter = DownloadsListActivity.adapter;
    if (downloadListAdapter != null) {
      downloadListAdapter.notifyDataSetChanged();
    }
  }

  public static PowerManager.WakeLock getWakeLock() {
    return wakeLock;
  }

  /**
   * Lists each item still below 100%, with "~" for 0%. Example: items at 0, 45 and 100 give "2
   * files: ~, 45%". Returns "" when none are running.
   */
  private String buildProgressText() {
    String message = "";
    int filesDownloading = 0;

    synchronized (lock) {
      for (DownloadItem downloadItem: (ArrayList<DownloadItem>) downloads) {
        int percentDone = downloadItem.progress;
        if (percentDone < 100) {
          if (filesDownloading > 0) {
            message += ", ";
          }
          filesDownloading++;
          if (percentDone < 1) {
            message += "~";
          } else {
            message += percentDone + "%";
          }
        }
      }
    }

    if (filesDownloading > 1) {
      message = filesDownloading + " files: " + message;
    } else if (filesDownloading == 1) {
      message = "1 file: " + message;
    }
    return message;
  }

  public void updateNotification() {
    String progressText = buildProgressText();

    String downloadState = "Downloading...";

    // An empty progress text means nothing is running. The static notification is then replaced by
    // a done one, titled with the security-issue count and carrying the errors as text. Otherwise
    // the existing object is reused with "Downloading...".
    if (progressText.length() == 0) {
      int numberOfSecurityIssues = 0;
      for (DownloadItem currentItem: (List<DownloadItem>) DownloadsListActivity.downloads) {
        String currentError = currentItem.error;
        if (currentError != null && currentError.contains("UNTRUSTED SECURITY CERTIFICATE")) {
          progressText += currentError + " ";
          numberOfSecurityIssues++;
        }
      }

      String doneMessage = "Downloading done";
      if (numberOfSecurityIssues > 0) {
        doneMessage += " " + numberOfSecurityIssues + " SECURITY ISSUE" + (numberOfSecurityIssues > 1 ? "S" : "");
      }
      downloadState = doneMessage;

      DownloaderService.notification = new Notification(R.drawable.download_button, "Downloading done", 0);
      DownloaderService.notification.flags |= Notification.FLAG_AUTO_CANCEL;
      if (Build.VERSION.SDK_INT > 23) {
        notificationManager.cancel(1);
      }
    }

    Context context = getApplicationContext();
    PendingIntent viewDownloads = PendingIntent.getActivity(context, 0, new Intent(context, DownloadsListActivity.class), 0);
    DownloaderService.notification.setLatestEventInfo(context, downloadState, progressText, viewDownloads);
    // Id 1 matches startForeground, so this updates the foreground notification in place.
    notificationManager.notify(1, notification);
  }

  public IBinder onBind(Intent intent) {
    // Returns null, so the service can only be started, not bound.
    return null;
  }

  public void sendStatusMessage(String message) {
    handler.sendMessage(handler.obtainMessage(103, message));
  }

  public void removeDownload(DownloadItem downloadItem) {
    // Message 102 is posted before removal. When the list empties, stopForeground(false) keeps the
    // notification, the pending 101 is cancelled, the wake lock is freed and the service stops.
    handler.sendMessage(handler.obtainMessage(102, downloadItem));

    synchronized (lock) {
      downloads.remove(downloadItem);
      if (downloads.size() == 0) {
        stopForeground(false);
        handler.removeMessages(101);
        if (wakeLock.isHeld()) {
          wakeLock.release();
        }
        stopSelf();
      }
    }
  }

  public void createHandler() {
    handler = new DownloadHandler(this, this);
  }

  public void onCreate() {
    super.onCreate();
    createHandler();
    wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NakedBrowserProDownloader");
    // Not reference counted, so one release frees it however many acquires preceded it.
    wakeLock.setReferenceCounted(false);

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notification = new Notification(R.drawable.downloading, "Downloading...", 0);
  }

  public void onDestroy() {
    super.onDestroy();
    running = false;
    handler.removeMessages(101);
    if (wakeLock.isHeld()) {
      wakeLock.release();
    }

    synchronized (lock) {
      // Every item still in the list is interrupted when the service is destroyed.
      for (DownloadItem downloadItem: (ArrayList<DownloadItem>) downloads) {
        downloadItem.interrupt();
      }
    }
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    running = true;
    // Called before the download starts so the service is in the foreground first.
    startForeground(1, notification);
    final DownloadItem downloadItem = new DownloadItem(this, intent.getAction(), intent.getStringExtra("referer"),
          intent.getStringExtra("useragent"), intent.getStringExtra("contentDisposition"), intent.getStringExtra("mimeType"));
    DownloadsListActivity.downloads.add(downloadItem);
    synchronized (lock) {
      downloads.add(downloadItem);
    }
    downloadItem.start();
    super.onStartCommand(intent, flags, startId);

    // If the lock is already held, the pending 101 is removed so the repost below restarts the
    // timer. Each new download pushes it to 31 minutes (1,860,000 ms) from now.
    if (wakeLock.isHeld()) {
      handler.removeMessages(101);
    } else {
      wakeLock.acquire();
    }

    handler.sendEmptyMessageDelayed(101, 31 * 60 * 1000);

    // After the process is killed, the system redelivers this intent, which starts the download
    // again from it.
    return START_REDELIVER_INTENT;
  }
}
