/*
 * Builds the long-press menu for a history row, titled with the entry's title or, if that is
 * empty, its URL. It offers an edit item for bookmarks, a clear item and a clear-domain item, all
 * sent to menuAdapter.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

class UrlListContextMenuListener implements View.OnCreateContextMenuListener {
    final UrlListAdapter adapter;
    private final UrlListAdapter menuAdapter;

    UrlListContextMenuListener(UrlListAdapter adapter, UrlListAdapter menuAdapter) {
        this.adapter = adapter;
        this.menuAdapter = menuAdapter;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Fills the menu only once; if it already has visible items it is left as it is.
        if (!menu.hasVisibleItems()) {
            final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            final BookmarkEntry be = (BookmarkEntry) UrlListAdapter.entries.get(position);
            menu.setHeaderTitle((be.title.length() == 0 ? be.url : be.title));
            String host = SiteOptions.hostOf(be.url);
            // A count of -3 marks a bookmark. Ids 0, 1 and 2 match
            // UrlListAdapter.onMenuItemClick.
            if (be.count == -3) { // Edit bookmark.
                menu.add(0, 2, 0, "Edit bookmark").setOnMenuItemClickListener(menuAdapter);
            }
            menu.add(0, 0, 0, "Clear this from history").setOnMenuItemClickListener(menuAdapter);
            // The domain item appears only when the registrable domain is shorter than the URL and
            // longer than three characters.
            if (host.length() < be.url.length() && host.length() > 3) {
                menu.add(0, 1, 1, "Clear all " + host).setOnMenuItemClickListener(menuAdapter);
            }
        }
    }
}
