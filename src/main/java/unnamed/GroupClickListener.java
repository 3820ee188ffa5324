/*
 * Handles a tap on a group header. During a move (moveGroup above -1) it moves the bookmark into
 * that group and consumes the tap. Otherwise it saves the group's expansion, sets pendingRefresh,
 * and returns false, so the list still expands or collapses the group itself.
 */
package unnamed;

import android.view.View;
import android.widget.ExpandableListView;

class GroupClickListener implements ExpandableListView.OnGroupClickListener {
    final BookmarkAdapter adapter;

    GroupClickListener(BookmarkAdapter bookmarkAdapter) {
        this.adapter = bookmarkAdapter;
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        if (BookmarkAdapter.moveGroup > -1) {
            this.adapter.moveToGroup(groupPosition);
            return true;
        }
        this.adapter.saveGroupExpansion(groupPosition);
        BookmarkAdapter.pendingRefresh = true;
        return false;
    }
}
