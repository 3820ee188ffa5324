/*
 * Feeds the history and suggestion list from a static list of BookmarkEntry that the row views,
 * click handlers and context menus all index by position. setEntries replaces the list and, when
 * the URL bar is at the bottom, reverses it and scrolls to its end. bindListView connects the list
 * view to this adapter and to its touch, key and menu listeners. Row taps open a URL or switch
 * tabs, and menu items remove history, edit a bookmark or cut a URL to a prefix.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;
import com.syvofen.nakedbrowserpro.R;

import java.util.ArrayList;
import java.util.Collections;

public final class UrlListAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener {
	/**
	 * Static so that the context menu listener reads the same list; setEntries replaces the
	 * reference instead of copying into it.
	 */
	static ArrayList entries = new ArrayList();
	static NakedBrowserProActivity activity;
  private static ListView listView;
	public UrlListAdapter(NakedBrowserProActivity act) {
		activity = act;
    listView = (ListView) NakedBrowserProActivity.mainLayout.findViewById(R.id.lvHistoryAndSuggestions);
	}
	public BookmarkEntry getEntry(int pos) {
		return (BookmarkEntry) entries.get(pos);
	}
	public void bindListView() {
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
		listView.setOnTouchListener(new HistoryTouchListener(this));
		listView.setOnKeyListener(new HistoryKeyListener(this));
		listView.setOnCreateContextMenuListener(new UrlListContextMenuListener(this, this));
	}

	public void setEntries(ArrayList list) {
		if (NakedBrowserProActivity.urlBarAtBottom) {
			// Reverses the caller's list in place, then keeps that same list.
			Collections.reverse(list);
    }
		entries = list;
		notifyDataSetChanged();
		if (NakedBrowserProActivity.urlBarAtBottom) {
			listView.setSelection(entries.size() - 1);
		} else {
			listView.setSelectionAfterHeaderView();
    }
  }
	public void clearEntries() {
		entries.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BookmarkEntry be = (BookmarkEntry) entries.get(position);
		String url = be.url;
		// URLs and titles over 140 characters are cut to 140 plus an ellipsis; an empty title
		// falls back to the shortened URL.
		if (url.length() > 140) {
			url = url.substring(0, 140) + "...";
    }
		String title = be.title;
		int len = title.length();
		if (len == 0) {
			title = url;
		} else if (len > 140) {
			title = title.substring(0, 140) + "...";
    }
		View view;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.link_child_row_arrow, null);
		} else {
			view = convertView;
		}
		((TextView) view.findViewById(R.id.LinkRowTitle)).setText(title);
		((TextView) view.findViewById(R.id.LinkRowURL)).setText(url);

    ImageButton button = ((ImageButton) view.findViewById(R.id.LinkRowArrow));
    // setRotation needs API level 11, hence the version check; the arrow is turned only for a
    // bottom URL bar.
    if (NakedBrowserProActivity.urlBarAtBottom && Build.VERSION.SDK_INT > 10) {
			button.setRotation(-90f);
    }
    // New listeners are attached on every bind, so a recycled row always acts on the entry now at
    // this position.
    button.setOnClickListener(new HistoryClickListener(this, be));
    button.setOnCreateContextMenuListener(new UrlPartsContextMenuListener(this, be, position, this));

		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {
    BookmarkEntry e = getEntry(pos);
    // A count of -1 marks a tab entry. The list position is the tab index, counted from the end
    // when setEntries reversed the list for a bottom URL bar.
    if (e.count == -1) { // Switch to a different tab
      ((BrowserTab) NakedBrowserProActivity.tabs.get(NakedBrowserProActivity.urlBarAtBottom ? entries.size() - 1 - pos : pos)).activate(false);
      NakedBrowserProActivity.onTabSwitched();
    } else {
      NakedBrowserProActivity.setUrlBarText(e.url, true);
      activity.goToUrl();
    }
		// Hides the top menu after either action unless the topmenuonload preference is on, which
		// is its default.
		if (!NakedBrowserProActivity.prefs.getBoolean("topmenuonload", true)) {
			activity.hideTopMenu();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		final int id = item.getItemId();
    // UrlPartsContextMenuListener packs the row position into the id and the prefix length into
    // the group id, each plus 100: id 103 with group 125 keeps the first 25 characters of entry
    // 3's URL.
    if (id > 99) { // One of the URL parts.
      final int cutTo = item.getGroupId() - 100;
      NakedBrowserProActivity.setUrlBarText(((BookmarkEntry) entries.get(id - 100)).url.substring(0, cutTo), true);
      NakedBrowserProActivity.urlBar.setSelection(cutTo);
      activity.hideKeyboard();
      activity.focusUrlBar();
    } else { // History entry context menu item.
      // Ids 0 to 2 come from UrlListContextMenuListener.
      BookmarkEntry be = (BookmarkEntry) entries.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
      if (id == 0) { // "Clear this from history"
        HistoryAdapter.removeUrl(be.url);
        activity.refreshHistory();
      } else if (id == 1) { // "Clear all entries for domain"
        HistoryAdapter.removeDomain(SiteOptions.hostOf(be.url));
        activity.refreshHistory();
      } else if (id == 2) { // "Edit bookmark"
        NakedBrowserProActivity.bookmarkManager.editBookmark(be.year);
      }
    }
    return true;
  }


}
