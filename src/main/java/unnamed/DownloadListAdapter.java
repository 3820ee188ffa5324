/*
 * Feeds DownloadItem rows to a list view and reuses recycled row views. Each row shows the item's
 * URL. A cancelled, failed or done item shows a label and hides the progress bar and stop button.
 * A running item shows its name, its progress and a stop button wired to StopButtonClickListener.
 * getView records each item's name view, progress bar and stop button in three maps keyed by the
 * item, and progressBars is public, so code outside the adapter can reach an item's bar.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvofen.nakedbrowserpro.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DownloadListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list is held by reference, and getCount and getItem read it directly.
     */
    private List items;
    /**
     * Each map links a DownloadItem to the view last bound for it. Because rows are recycled, an
     * entry can point at a view that now shows another item.
     */
    private Map fileNameViews;
    public Map progressBars;
    private Map stopButtons;

    public DownloadListAdapter(Context context, List list) {
        this.context = context;
        this.items = list;
        this.fileNameViews = new HashMap();
        this.progressBars = new HashMap();
        this.stopButtons = new HashMap();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Only a new row is inflated; a recycled view is rebound as it is.
            view = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.download_row, viewGroup, false);
        }
        DownloadItem downloadItem = (DownloadItem) this.items.get(position);
        TextView textView = (TextView) view.findViewById(R.id.DownloadRow_FileName);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.DownloadRow_ProgressBar);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.DownloadRow_btStop);
        ((TextView) view.findViewById(R.id.DownloadRow_URL)).setText(downloadItem.url);
        // finished serves only as a flag: non-null hides the progress bar and stop button.
        Object finished;
        // Cancelled takes precedence over error, and error over done.
        if (downloadItem.cancelled) {
            textView.setText("Cancelled: " + downloadItem.fileName);
            finished = 1;
        } else if (downloadItem.error != null) {
            textView.setText("Error: " + downloadItem.fileName + " [" + downloadItem.error + ']');
            finished = 1;
        } else if (downloadItem.done) {
            textView.setText("Done: " + downloadItem.fileName);
            finished = 1;
        } else {
            progressBar.setProgress(downloadItem.progress);
            textView.setText(downloadItem.fileName);
            imageButton.setOnClickListener(new StopButtonClickListener(this, downloadItem, imageButton));
            finished = null;
        }
        // Visibility is set in both branches because a recycled row may still carry the other
        // state's settings.
        if (finished != null) {
            progressBar.setVisibility(View.GONE);
            imageButton.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            imageButton.setVisibility(View.VISIBLE);
        }
        this.fileNameViews.put(downloadItem, textView);
        this.progressBars.put(downloadItem, progressBar);
        this.stopButtons.put(downloadItem, imageButton);
        return view;
    }
}
