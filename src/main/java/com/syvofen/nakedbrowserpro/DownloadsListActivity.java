/*
 * Shows the process-wide downloads list, which DownloaderService fills, through a
 * DownloadListAdapter. The adapter is kept in a static field so the service and updateProgress can
 * refresh it. Tapping a finished, successful item opens its file with a viewer chosen by
 * extension. The menu clears finished and failed entries or opens the system download list.
 */
package com.syvofen.nakedbrowserpro;

import android.app.DownloadManager;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.DownloadListAdapter;
import unnamed.DownloadItem;

public final class DownloadsListActivity extends ListActivity {
  /**
   * Static, so items outlive this activity and are shared with DownloaderService.
   */
  static List downloads = new ArrayList();
  public static DownloadListAdapter adapter;

  /**
   * Finds the item's bar in the adapter's progressBars map. It does nothing if the screen was
   * never created or the item has no bar.
   */
  public static void updateProgress(DownloadItem downloadItem) {
    DownloadListAdapter downloadListAdapter = adapter;
    if (downloadListAdapter != null) {
      ProgressBar progressBar = (ProgressBar) downloadListAdapter.progressBars.get(downloadItem);
      if (progressBar != null) {
        progressBar.setProgress(downloadItem.progress);
      }
    }
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.downloads_list);
    // Each onCreate replaces the static adapter with one bound to the new activity.
    adapter = new DownloadListAdapter(this, downloads);
    setListAdapter(adapter);
    NakedBrowserProActivity.setupActivity(this);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(0, 0, 0, "Clear list (does not delete files)").setIcon(R.drawable.exit);
    // The system list item is offered only when findDownloadsActivity returns an index above -1.
    if (NakedBrowserProActivity.findDownloadsActivity(getPackageManager(), null) > -1) {
      menu.add(0, 1, 1, "View system download list").setIcon(R.drawable.download_button);
    }
    return true;
  }

  protected void onListItemClick(ListView listView, View view, int position, long id) {
    super.onListItemClick(listView, view, position, id);

    DownloadItem downloadItem = (DownloadItem)adapter.getItem(position);
    if (downloadItem != null) {
      if (downloadItem.done && !downloadItem.failed) {
        File file = new File(DownloadItem.resolvePath(downloadItem.fileName, false));
        // Missing files are ignored silently.
        if (file.exists()) {
          // Text after the last '.', lower-cased; "Report.PDF" gives "pdf". A name without '.'
          // uses the whole name, since lastIndexOf gives -1. An unknown extension leaves mimeType
          // null.
          String extension = file.getName().substring(file.getName().lastIndexOf('.')+1).toLowerCase();
          String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.fromFile(file), mimeType);
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Error launching file.", Toast.LENGTH_SHORT).show();
          }
        }
      }
    }
  }

  public boolean onMenuItemSelected(int menuItemId, MenuItem menuItem) {
    boolean handled;

    switch (menuItem.getItemId()) {
      case 0:
        // Only done or failed items are dropped; running ones stay. Removing through the iterator
        // avoids a ConcurrentModificationException.
        Iterator iterator = downloads.iterator();
        while (iterator.hasNext()) {
          DownloadItem downloadItem = (DownloadItem)iterator.next();
          if (downloadItem.done || downloadItem.failed) {
            iterator.remove();
          }
        }
        adapter.notifyDataSetChanged();
        handled = true;
        break;
      case 1:
          Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          handled = true;
        break;
      default:
        handled = false;
        break;
    }

    return handled;
  }
}
