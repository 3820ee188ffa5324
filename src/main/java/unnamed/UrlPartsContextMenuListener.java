/*
 * Builds an arrow button's long-press menu as a list of URL prefixes, cutting after each run of
 * separators (/, &, ? or #) that follows the scheme. Each item's group id holds the prefix length
 * plus 100, and its item id holds the row position plus 100; UrlListAdapter.onMenuItemClick
 * decodes them to put that prefix in the URL bar.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class UrlPartsContextMenuListener implements View.OnCreateContextMenuListener {
    final UrlListAdapter adapter;
    private final BookmarkEntry entry;
    private final int position;
    private final UrlListAdapter menuAdapter;

    UrlPartsContextMenuListener(UrlListAdapter adapter, BookmarkEntry entry, int position, UrlListAdapter menuAdapter) {
        this.adapter = adapter;
        this.entry = entry;
        this.position = position;
        this.menuAdapter = menuAdapter;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int part = 0, start = 0, n = entry.url.length();
        char[] url = entry.url.toCharArray();
        boolean slashy = false;
        int schemeEnd = entry.url.indexOf("://");
        if (schemeEnd < 0) {
            return;
        }
        int i = schemeEnd + 4; // Skips the "://" and the first character after it.
        if (i > n) {
            return;
        }
        for (; i < n; ++i) {
            if (url[i] == '/' || url[i] == '&' || url[i] == '?' || url[i] == '#') {
                slashy = true;
            } else {
                if (slashy) {
                    slashy = false;
                    menu.add(i + 100, position + 100, part + 100,
                            (NakedBrowserProActivity.urlBarAtBottom ? "\u2199" : "\u2196") + (part > 0 ? "\u2026" : "") + entry.url.substring(start, i)).setOnMenuItemClickListener(menuAdapter);
                    start = i;
                    part++;
                }
            }
        }
        menu.add(i + 100, position + 100, part + 100,
                (NakedBrowserProActivity.urlBarAtBottom ? "\u2199" : "\u2196") + (part > 0 ? "\u2026" : "") + entry.url.substring(start, i)).setOnMenuItemClickListener(menuAdapter);
    }
}
