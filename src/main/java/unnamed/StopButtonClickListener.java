/*
 * Stop button on a running download row. It sets the item's cancelled flag and hides the button;
 * the row's text changes to "Cancelled:" only when the adapter next binds it.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;

class StopButtonClickListener implements View.OnClickListener {
    final DownloadListAdapter adapter;
    private final DownloadItem item;
    private final ImageButton button;

    StopButtonClickListener(DownloadListAdapter downloadListAdapter, DownloadItem downloadItem, ImageButton imageButton) {
        this.adapter = downloadListAdapter;
        this.item = downloadItem;
        this.button = imageButton;
    }

    @Override
    public void onClick(View view) {
        this.item.cancelled = true;
        this.button.setVisibility(View.GONE);
    }
}
