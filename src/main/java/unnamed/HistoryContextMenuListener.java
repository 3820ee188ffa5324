/*
 * Builds the long-press menu for the history list. A group header gets one clear-day item, but
 * only in date mode and only for groups 0 to 3. An entry row gets items to clear that URL and its
 * domain, plus, in date mode, everything newer. It also gets an italic last-visit line. Every item
 * is handed to the adapter, whose onMenuItemClick chooses the action from the item id.
 */
package unnamed;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;

class HistoryContextMenuListener implements OnCreateContextMenuListener {
  final HistoryAdapter outer;
private final HistoryAdapter menuListener;
  HistoryContextMenuListener(HistoryAdapter outer, HistoryAdapter menuListener) {
    this.outer = outer;
this.menuListener = menuListener;
  }
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenuInfo menuInfo) {
    int epType, epGroup, epChild;

    ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)menuInfo;
    // The packed position holds whether a header or a row was pressed, together with the group and
    // child indices.
    epType = ExpandableListView.getPackedPositionType(info.packedPosition);
    epGroup = ExpandableListView.getPackedPositionGroup(info.packedPosition);
    // -1 marks a press on a group header; it is replaced only when the packed type is a child.
    epChild = -1;
    if (epType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) epChild = ExpandableListView.getPackedPositionChild(info.packedPosition);
    // A group header gets a clear option only in date mode and only for groups 0 to 3. Id 10 plus
    // the group index is the days-back value removeDay receives, and the "older" group gets
    // no option.
    if (epChild < 0) { // not on child - show batch clear option
      /* Only show batch clearing in date mode */
      if (HistoryAdapter.sortMode != 2) {
        if (epGroup == 0) menu.add(Menu.NONE, 10, Menu.NONE, "Clear today's").setOnMenuItemClickListener(menuListener);
        else if (epGroup == 1) menu.add(Menu.NONE, 11, Menu.NONE, "Clear yesterday's").setOnMenuItemClickListener(menuListener);
        else if (epGroup == 2) menu.add(Menu.NONE, 12, Menu.NONE, "Clear 2 days ago").setOnMenuItemClickListener(menuListener);
        else if (epGroup == 3) menu.add(Menu.NONE, 13, Menu.NONE, "Clear 3 days ago").setOnMenuItemClickListener(menuListener);
      }
    } else {
      BookmarkEntry clickedEntry = HistoryAdapter.getEntry(epGroup, epChild);
      menu.setHeaderTitle(clickedEntry.title.length() == 0 ? clickedEntry.url : clickedEntry.title);
      String domain = SiteOptions.hostOf(clickedEntry.url);
      menu.add(Menu.NONE, 0, 0, "Clear this from history").setOnMenuItemClickListener(menuListener);
      // The domain item is offered only when the host is shorter than the whole URL and longer
      // than three characters, so a URL no longer than its host gets no domain item.
      if (domain.length() < clickedEntry.url.length() && domain.length() > 3) menu.add(Menu.NONE, 1, 1, "Clear all " + domain).setOnMenuItemClickListener(menuListener);
      // removeUpTo deletes from the front of the recent list through this URL, which matches
      // "newer" only in recent-days order.
      if (HistoryAdapter.sortMode == 1) menu.add(Menu.NONE, 2, 2, "Clear this & all newer").setOnMenuItemClickListener(menuListener);

      /*
       * Last visit info in italics, formatted as YYYY/MM/DD.
       */
      String lv = "Last visit " + clickedEntry.year + "/" + (clickedEntry.month < 10 ? "0" : "") + clickedEntry.month + "/" + (clickedEntry.day < 10 ? "0" : "") + clickedEntry.day;
      // Month and day are zero-padded, so month 3 and day 7 show as 03/07.
      SpannableStringBuilder sb = new SpannableStringBuilder(lv);
      sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, lv.length(), 0);
      // Id 3 matches no case in the adapter's switch, so tapping this line only regroups the list.
      menu.add(Menu.NONE, 3, 3, sb).setOnMenuItemClickListener(menuListener);
    }
  }
}
