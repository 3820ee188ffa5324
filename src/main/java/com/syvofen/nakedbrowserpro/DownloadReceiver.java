/*
 * Handles the system DownloadManager's broadcasts. A tap on a download notification opens the
 * system downloads view, or on SDK above 23 falls back to launching the documents UI app. A
 * completed download posts a "Downloading done" notification and a short toast.
 */
package com.syvofen.nakedbrowserpro;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

public final class DownloadReceiver extends BroadcastReceiver {
  private void launchDownloadsApp(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT > 23) {
      PackageManager packageManager = context.getPackageManager();
      // Opens the documents UI package's launcher activity. The passed intent is not used.
      Intent startUp = packageManager.getLaunchIntentForPackage("com.android.documentsui");
      startUp.addCategory(Intent.CATEGORY_LAUNCHER);
      context.startActivity(startUp);
    }
  }

  public void onReceive(Context context, Intent intent) {
    // The DownloadManager actions exist only from SDK 9, so older systems ignore every broadcast.
    if (Build.VERSION.SDK_INT >= 9) {
      String action = intent.getAction();

      if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
        intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // NEW_TASK is needed because a receiver's context is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
          context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
          launchDownloadsApp(context, intent);
        }
      } else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
        final NotificationManager downloadNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationDownloadingText = "Downloading done";

        Notification downloadNotification = new Notification(R.drawable.download_button, notificationDownloadingText, 0);
        intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // Tapping the notification opens the system downloads view; FLAG_AUTO_CANCEL removes it
        // after the tap.
        PendingIntent launchDownloads = PendingIntent.getActivity(context, 0, intent, 0);
        downloadNotification.setLatestEventInfo(context, notificationDownloadingText, "", launchDownloads);
        downloadNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Id 1 is the same id DownloaderService uses, so each notification replaces the other. On
        // SDK above 23 the old one is cancelled first.
        if (Build.VERSION.SDK_INT > 23) {
          downloadNotificationManager.cancel(1);
        }
        downloadNotificationManager.notify(1, downloadNotification);
        Toast.makeText(context, "Download done.", Toast.LENGTH_SHORT).show();
      }
    }
  }
}
