/*
 * Opens the URL of a tapped history row in the browser and then hides the history panel.
 */
package unnamed;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class HistoryChildClickListener implements OnChildClickListener {
  final HistoryAdapter outer;
  HistoryChildClickListener(HistoryAdapter outer) {
    this.outer = outer;
  }
  public boolean onChildClick(ExpandableListView parent,
      View v, int groupPosition, int childPosition, long id) {
    // getEntry reads the adapter's current groupChildren, so the positions must match the grouping
    // last built by groupByDate or groupByVisits.
    NakedBrowserProActivity.openUrl(HistoryAdapter.getEntry(groupPosition,
      childPosition).url);
    HistoryAdapter.activity.hidePanel();
    return false;
  }
}
