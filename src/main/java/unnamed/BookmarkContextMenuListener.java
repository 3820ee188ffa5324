/*
 * Builds the long-press menu for the bookmark list, whose rows are groups with bookmark children.
 * Every item sends its click to the one BookmarkAdapter listener, which tells items apart by id.
 * The header shows the bookmark's title for a child row or the group's name for a group row, both
 * read from the adapter's static lists.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;

class BookmarkContextMenuListener implements View.OnCreateContextMenuListener {
    final BookmarkAdapter adapter;
    private final BookmarkAdapter menuListener;

    BookmarkContextMenuListener(BookmarkAdapter adapter, BookmarkAdapter menuListener) {
        this.adapter = adapter;
        this.menuListener = menuListener;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // Ids 0 to 5 are what the click listener switches on. Each item's order equals its id, so
        // the conditional id 3 still sorts between Delete and Import.
        contextMenu.add(0, 0, 0, "Edit").setOnMenuItemClickListener(this.menuListener);
        contextMenu.add(0, 1, 1, "Move").setOnMenuItemClickListener(this.menuListener);
        contextMenu.add(0, 2, 2, "Delete").setOnMenuItemClickListener(this.menuListener);
        contextMenu.add(0, 4, 4, "Import bookmarks.txt").setOnMenuItemClickListener(this.menuListener);
        contextMenu.add(0, 5, 5, "Export bookmarks.txt").setOnMenuItemClickListener(this.menuListener);
        // The cast holds only when the menu is registered on an ExpandableListView. packedPosition
        // encodes both the row type and the group and child indexes.
        ExpandableListView.ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) contextMenuInfo;
        int packedPositionType = ExpandableListView.getPackedPositionType(expandableListContextMenuInfo.packedPosition);
        // Only a child row, i.e. a bookmark rather than a group, gets id 3.
        if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            contextMenu.add(0, 3, 3, "Update with current URL...").setOnMenuItemClickListener(this.menuListener);
        }
        int packedPositionGroup = ExpandableListView.getPackedPositionGroup(expandableListContextMenuInfo.packedPosition);
        if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // groupBookmarks holds one ArrayList per group and is indexed by the same group
            // position as groupNames.
            contextMenu.setHeaderTitle(((TsvRecord) ((ArrayList) BookmarkAdapter.groupBookmarks.get(packedPositionGroup)).get(ExpandableListView.getPackedPositionChild(expandableListContextMenuInfo.packedPosition))).title);
        } else {
            contextMenu.setHeaderTitle((CharSequence) BookmarkAdapter.groupNames.get(packedPositionGroup));
        }
    }
}
