/*
 * Keeps the browser's bookmarks in shared static state and backs an expandable list with it.
 * groupNames and groupBookmarks are parallel per-group lists of names and records, while bookmarks
 * is a flat copy in group order that search, HTML rendering, export and index-based editing read.
 * loadBookmarks parses stored tab-separated lines into these lists. The move, edit and delete
 * paths here change the per-group lists, call notifyDataSetChanged, and then call saveBookmarks,
 * which rebuilds the flat list and stores it. The constructor must run before any static helper,
 * since it looks up the panels those helpers show and hide, and group expansion is kept as a
 * preference string of one flag per group.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;
import com.syvofen.nakedbrowserpro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public final class BookmarkAdapter extends BaseExpandableListAdapter implements MenuItem.OnMenuItemClickListener {
	static NakedBrowserProActivity activity;
	static ExpandableListView bookmarkList;
	
	private static TextView newBookmarkTitle;
	private static View newBookmarkPanel, editPanel;
	private static EditText editTitleField, editUrlField;
	static View newGroupPanel; static EditText newGroupField;
	private static Spinner groupSpinner;
	private static View movePanel;
	
	/**
	 * Index i of each list belongs to the same group: its name and its list of TsvRecord. Every
	 * insert or remove in one is mirrored in the other.
	 */
	static ArrayList groupNames = new ArrayList(), groupBookmarks = new ArrayList();
	/**
	 * Holds the same record objects as groupBookmarks, in group order, which lets editBookmark
	 * find a record by identity.
	 */
	private static ArrayList bookmarks = new ArrayList();
	
	/**
	 * moveGroup and moveChild hold the item picked for a move. A moveChild of -1 means a whole
	 * group is moving, and both at -1 mean no move is in progress.
	 */
	static int moveGroup = -1;
	private static int moveChild = -1;
	/**
	 * The page offered by showAddPrompt, read later by addBookmarkChecked.
	 */
	private static String editTitle = "", editUrl = "";
	/**
	 * The position of the bookmark being edited. If either value is -1, saveBookmark adds a new
	 * record instead.
	 */
	static int editGroup = -1, editChild = -1;
	
	/**
	 * A one-shot flag that refreshIfPending consumes.
	 */
	static boolean pendingRefresh;
	
	/**
	 * Looks up the list and panels inside the activity's bookmarkLayout and keeps them in static
	 * fields, so every static helper depends on this having run.
	 */
	public BookmarkAdapter(NakedBrowserProActivity activity) {
		this.activity = activity;
		
		bookmarkList = (ExpandableListView)NakedBrowserProActivity.bookmarkLayout.findViewById(R.id.elvBookmarks);
		bookmarkList.setAdapter(this);
		
		newBookmarkPanel = NakedBrowserProActivity.bookmarkLayout.findViewById(R.id.tbNewBookmark);
		newBookmarkTitle = (TextView)newBookmarkPanel.findViewById(R.id.tvNewBookmark);
		
		editPanel = NakedBrowserProActivity.bookmarkLayout.findViewById(R.id.tbEditBookmark);
		editTitleField = (EditText)editPanel.findViewById(R.id.tfEditBookmarkTitle);
		editUrlField = (EditText)editPanel.findViewById(R.id.tfEditBookmarkURL);
		groupSpinner = (Spinner)editPanel.findViewById(R.id.chBookmarkGroups);
		newGroupPanel = editPanel.findViewById(R.id.tbNewBookmarkGroup);
		newGroupField = (EditText)newGroupPanel.findViewById(R.id.tfEditBookmarkNewGroup);
		
		movePanel = NakedBrowserProActivity.bookmarkLayout.findViewById(R.id.tbMoveBookmark);
	}
	
	// one stored line: index, tab, record
	private static String toLine(int index, TsvRecord r) {
		// The index is only a filler field. loadBookmarks needs it to be non-empty but ignores its
		// value.
		return new StringBuilder().append(index).append("\t").append(r.toString()).append("\n").toString();
	}
	
	// search titles and URLs
	public static ArrayList searchBookmarks(String query) {
		// Matches case-insensitively on title or URL. i is each record's position in the flat list
		// and is passed into its result entry.
		query = query.toLowerCase();
		ArrayList results = new ArrayList();
		int i = 0;
		for (TsvRecord r : (ArrayList<TsvRecord>)bookmarks) {
			if (r.title.toLowerCase().contains(query) || r.url.toLowerCase().contains(query)) {
				results.add(new BookmarkEntry(r.url, "bookmark: " + r.title + " in " + r.group, i, 0, 0, -3));
			}
			i++;
		}
		return results;
	}
	
	static void beginMove(int groupIndex, int childIndex) {
		// Only one panel shows at a time, so the editor and add prompt are hidden before the move
		// panel appears.
		hideEditor(); newBookmarkPanel.setVisibility(View.GONE);
		movePanel.setVisibility(View.VISIBLE);
		// A childIndex of -1 marks a group move.
		moveGroup = groupIndex; moveChild = childIndex;
	}
	
	static TsvRecord getBookmark(int groupIndex, int childIndex) {
		return (TsvRecord)((ArrayList)groupBookmarks.get(groupIndex)).get(childIndex);
	}
	
	public static String toHtml() {
		// Relies on each group's records being contiguous in the flat list, as saveBookmarks
		// builds it. A change of group name closes the previous div and opens a new one, headed by
		// a link that calls C with the group's index.
		String currentGroup = "";
		int groupIndex = 0;
		final StringBuilder html = new StringBuilder();
		final String open = NakedBrowserProActivity.prefs.getString("openbookmarkgroups", "");
		// Groups past the end of the saved flag string render open. With the string "101", only
		// group 1 is collapsed.
		final int openCount = open.length();
		for (TsvRecord r : (ArrayList<TsvRecord>)bookmarks) {
			if (!r.group.equals(currentGroup)) {
				// The first group has no earlier div to close.
				if (currentGroup.length() > 0) html.append("</div>");
				// collapsed groups get class O
				html.append(new StringBuilder("<br><b><a href=\"javascript:C('").append(groupIndex).append("')\">")
						.append(BookmarkEntry.escapeHtml(r.group)).append("</a></b><div id=").append(groupIndex)
						.append(groupIndex < openCount && open.charAt(groupIndex) == '0' ? " class=O" : "").append(">").toString());
				groupIndex++;
				currentGroup = r.group;
			}
			html.append("&sup;<a href=\"" + BookmarkEntry.escapeUrl(NakedBrowserProActivity.fixUrl(r.url)) + "\">" + BookmarkEntry.escapeHtml(r.title) + "</a><br>");
		}
		// Closes the last group's div. With no bookmarks, the result is a lone closing tag.
		return html.append("</div>").toString();
	}
	
	public static void cancelMove() {
		// Setting both to -1 ends move mode and brings back the add prompt.
		moveGroup = -1; moveChild = -1;
		movePanel.setVisibility(View.GONE);
		newBookmarkPanel.setVisibility(View.VISIBLE);
	}
	
	final void saveGroupExpansion(int groupIndex) {
		final int l = getGroupCount();
		final StringBuilder areOpen = new StringBuilder(l);
		// Writes one flag per group but inverts the flag for groupIndex, so the stored string
		// shows that group in the opposite of its current state. For example, expanded states yes,
		// no, yes with groupIndex 1 give "111".
		for (int i = 0; i < l; i++) areOpen.append((i == groupIndex) ? (bookmarkList.isGroupExpanded(i) ? '0' : '1') : (bookmarkList.isGroupExpanded(i) ? '1' : '0'));
		NakedBrowserProActivity.savePreference("openbookmarkgroups", areOpen.toString());
	}
	
	private void realignExpansion(int startingPoint) {
		for (int i = startingPoint, l = getGroupCount(); i < l; i++) {
			// From startingPoint on, each group takes the expansion state of the group below it.
			// Once the caller removes group startingPoint, the remaining groups keep their own
			// states, so this must run before that removal.
			if (bookmarkList.isGroupExpanded(i+1)) bookmarkList.expandGroup(i); else bookmarkList.collapseGroup(i);
		}
		saveExpansionState();
	}
	
	private void saveExpansionState() {
		final int l = getGroupCount();
		final StringBuilder areOpen = new StringBuilder(l);
		// Appending an int writes the character 1 or 0.
		for (int i = 0; i < l; i++) areOpen.append(bookmarkList.isGroupExpanded(i) ? 1 : 0);
		NakedBrowserProActivity.savePreference("openbookmarkgroups", areOpen.toString());
	}
	
	
	public static void exportBookmarks() {
		final StringBuilder newBackup = new StringBuilder();
		// Unlike stored lines, these lines have no index prefix, so they take the three-field
		// group, URL, title shape that importLine accepts.
		for (Object o : bookmarks) newBackup.append(((TsvRecord)o) + "\n");
		activity.saveTextFile("bookmarks.txt", newBackup.toString());
	}

	public static void addBookmarkChecked() {
		// The editor opens even when the URL is already bookmarked. The loop only reports the
		// first bookmark with the exact same URL.
		showEditDialog(-1, -1, editTitle, editUrl, null);
		for (Object o : bookmarks) {
			final TsvRecord r = ((TsvRecord)o);
			if (r.url.equals(editUrl)) {
				activity.showMessage("Bookmark exists: " + r.group + " -> " + r.title);
				break;
			}
		}
	}
	
	public static void hideEditor() {
		editPanel.setVisibility(View.GONE);
		newBookmarkPanel.setVisibility(View.VISIBLE);
		activity.hideKeyboard();
	}	
	
	
	
	public void setupListeners() {
		// The listeners use the views found by the constructor, and each one gets this adapter to
		// call back into.
		groupSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
		bookmarkList.setOnGroupClickListener(new GroupClickListener(this));
		bookmarkList.setOnChildClickListener(new ChildClickListener(this));
		bookmarkList.setOnCreateContextMenuListener(new BookmarkContextMenuListener(this, this));
		activity.setupList(bookmarkList, 180, 0);
	}
	
	void moveToGroup(int groupIndex) {
		// A negative moveChild means a whole group is dropped onto group groupIndex. Dropping a
		// group onto itself just cancels.
		if (moveChild < 0) {
			if (moveGroup == groupIndex) {cancelMove(); return;}
			// The moved group always lands just after the target. Moving up shifts the insert
			// point past the target, while moving down gets the same shift from the removal. For
			// example, moveGroup 3 onto 1 inserts at 2, giving the order 0, 1, 3, 2.
			if (moveGroup > groupIndex) groupIndex++;
			
			final ArrayList isOpen = new ArrayList();
			// Expansion flags are permuted the same way as the groups and reapplied from the first
			// affected index, so each group keeps its own state.
			for (int i = 0, l = getGroupCount(); i < l; i++) isOpen.add("" + bookmarkList.isGroupExpanded(i));
			isOpen.add(groupIndex, (String)isOpen.remove(moveGroup));
			for (int i = Math.min(moveGroup, groupIndex), l = getGroupCount(); i < l; i++) {if (((String)isOpen.get(i)).equals("true")) bookmarkList.expandGroup(i); else bookmarkList.collapseGroup(i);}
			saveExpansionState();
			
			// Names and record lists move identically to keep the parallel lists aligned.
			groupNames.add(groupIndex, groupNames.remove(moveGroup));
			groupBookmarks.add(groupIndex, groupBookmarks.remove(moveGroup));
		} else {
			final ArrayList fromGroup = (ArrayList)groupBookmarks.get(moveGroup);
			// A bookmark dropped on a group header goes to the top of that group, and its group
			// field is renamed to match.
			final TsvRecord oldBookmark = (TsvRecord)fromGroup.remove(moveChild); oldBookmark.group = (String)groupNames.get(groupIndex);
			((ArrayList)groupBookmarks.get(groupIndex)).add(0, oldBookmark);
			// An emptied source group is removed, with expansion realigned first while the old
			// indices still hold.
			if (fromGroup.size() < 1) {realignExpansion(moveGroup); groupBookmarks.remove(moveGroup); groupNames.remove(moveGroup);}
		}
		// Refreshes the list, leaves move mode and persists, which also rebuilds the flat list.
		notifyDataSetChanged();
		cancelMove();
		saveBookmarks();
	}
	
	
	void showGroupDialog(final int group) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		final EditText nameDlgInput = new EditText(activity); nameDlgInput.setSingleLine(true);
		// A negative group opens the new-group dialog. Otherwise the current name is prefilled and
		// selected for renaming, and GroupNameDialogListener does the work on OK.
		if (group < 0) alert.setTitle("New group").setMessage("Enter name of new group.");
		else {alert.setTitle("Edit group").setMessage("Edit name of this group."); nameDlgInput.setText((String)groupNames.get(group)); nameDlgInput.selectAll();}
		
		alert.setView(nameDlgInput).setPositiveButton(android.R.string.ok, new GroupNameDialogListener(this, nameDlgInput, group)).setNegativeButton(android.R.string.cancel, new NoOpClickListener(this)).show();
	}
	
	void moveBookmark(int groupIndex, int childIndex) {
		if (moveChild < 0) {
			// While a group is moving, a drop on any bookmark counts as a drop on that bookmark's
			// group.
			moveToGroup(groupIndex);
		} else {
			// Within one group, the bookmark lands just after the target. moveChild 4 onto 1
			// inserts at 2. For moveChild 1 onto 3, the removal comes first, so index 3 falls
			// after the former item 3. Dropping a bookmark on itself changes nothing but still
			// saves.
			if (moveGroup == groupIndex) {
				if (moveChild != childIndex) {
					// move this index to different location
					if (moveChild > childIndex) childIndex++;
					final ArrayList fromGroup = (ArrayList)groupBookmarks.get(moveGroup);
					fromGroup.add(childIndex, fromGroup.remove(moveChild));
				}
			} else {
				// move this index to different group
				final ArrayList fromGroup = (ArrayList)groupBookmarks.get(moveGroup);
				// Across groups, the bookmark is inserted right after the target child and takes
				// the target group's name.
				final TsvRecord oldBookmark = (TsvRecord)fromGroup.remove(moveChild); oldBookmark.group = (String)groupNames.get(groupIndex);
				((ArrayList)groupBookmarks.get(groupIndex)).add(childIndex + 1, oldBookmark);
				if (fromGroup.size() < 1) {realignExpansion(moveGroup); groupBookmarks.remove(moveGroup); groupNames.remove(moveGroup);}
			}
			notifyDataSetChanged();
			cancelMove();
			saveBookmarks();
		}
	}
	
	public void importLine(String bookmarkNameGroupURL) {
		// Accepts three line shapes: a bare URL, two fields with title and URL in either order, or
		// group, URL, title. The shorter shapes are rewritten into the three-field form with group
		// "imported" and then passed through again.
		final int tabIndex = bookmarkNameGroupURL.indexOf('\t');
		if (tabIndex < 0) {
			// A line with no tab that is not a URL is ignored.
			if (NakedBrowserProActivity.isUrl(bookmarkNameGroupURL)) importLine("imported\t" + bookmarkNameGroupURL + "\tuntitled");
		} else {
			final int tabIndex2 = bookmarkNameGroupURL.indexOf('\t', tabIndex + 1);
			if (tabIndex2 < 0) {
				final String beforeTab = bookmarkNameGroupURL.substring(0, tabIndex); final String afterTab = bookmarkNameGroupURL.substring(tabIndex + 1);
				// When the first field is not a URL, it is taken as the title, and the two fields
				// are swapped into URL-then-title order.
				if (!NakedBrowserProActivity.isUrl(beforeTab)) importLine("imported\t" + afterTab + "\t" + beforeTab);
				else importLine("imported\t" + bookmarkNameGroupURL);
			} else {
				// Lines with four or more fields, such as stored lines with their index prefix,
				// are skipped.
				if (bookmarkNameGroupURL.indexOf('\t', tabIndex2 + 1) < 0) {
					// Selecting the position after the last group picks the new-group entry.
					// saveBookmark then reuses an existing group of that name or creates it, so
					// each accepted line saves and stores the whole set.
					groupSpinner.setSelection(getGroupCount());
					editUrlField.setText(bookmarkNameGroupURL.substring(tabIndex + 1, tabIndex2));
					editTitleField.setText(bookmarkNameGroupURL.substring(tabIndex2 + 1));
					newGroupField.setText(bookmarkNameGroupURL.substring(0, tabIndex));
					saveBookmark();
				}
			}
		}
	}
	
	static void showEditDialog(int groupIndex, int childIndex, String title, String url, String group) {
		newBookmarkPanel.setVisibility(View.GONE);
		
		// Negative indices make the later save add a new bookmark rather than edit one.
		editGroup = groupIndex; editChild = childIndex;
		// The clone keeps the trailing new-group entry, at index getGroupCount(), out of
		// groupNames. saveBookmark treats that spinner position as a new group.
		final ArrayList data = (ArrayList)groupNames.clone();
		data.add(">>NEW GROUP");
		final ArrayAdapter<String> adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(adapter);
		editTitleField.setText(title); editUrlField.setText(url);
		if (group != null) {groupSpinner.setSelection(groupNames.indexOf(group));}
		newGroupPanel.setVisibility(View.GONE);
		editPanel.setVisibility(View.VISIBLE);
		
		activity.findViewById(R.id.btSaveBookmark).requestFocus();
	}
	
	void editBookmark(int index) {
		// index is a position in the flat list. The record is then found in groupBookmarks by
		// identity, which works because both structures hold the same objects. If no record
		// matches, no editor opens.
		activity.showPanel(0);
		activity.hidePanels(true);
		final TsvRecord targetBookmark = ((TsvRecord)bookmarks.get(index));
		for (int i = 0, l = getGroupCount(); i < l; i++) {
			int childIndex = 0;
			for (Object r : (ArrayList)groupBookmarks.get(i)) {
				final TsvRecord ri = (TsvRecord)r;
				if (ri == targetBookmark) {showEditDialog(i, childIndex, ri.title, ri.url, ri.group); return;}
				childIndex++;
			}
		}
	}
	
	public void editSelected() {
		// While a group is picked for moving, this renames that group. Otherwise, including when a
		// bookmark is picked or no move is active, it opens the new-group dialog.
		if (moveChild < 0) showGroupDialog(moveGroup); else showGroupDialog(-1);
	}
	
	public static void showAddPrompt(String title, String url) {
		// Keeps the page for addBookmarkChecked, shows its URL, and drops any open edit or move.
		editTitle = title; editUrl = url;
		newBookmarkTitle.setText(url);
		editPanel.setVisibility(View.GONE);
		cancelMove();
		newBookmarkPanel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The flag is cleared before the refresh, so each request causes only one refresh.
	 */
	public static void refreshIfPending() {if (pendingRefresh) {pendingRefresh = false; NakedBrowserProActivity.refreshPage(1);}}
	
	public void saveBookmark() {
		activity.hideKeyboard();
		
		String title = editTitleField.getText().toString();
		final String url = editUrlField.getText().toString();
		// A position at or past the group count is the new-group entry added by showEditDialog.
		final int targetGroup = groupSpinner.getSelectedItemPosition();
		String targetGroupName;
		int targetGroupIndex = -1;
		if (targetGroup >= getGroupCount()) {
			// An empty name falls back to "bookmarks". A group that already has the name is reused
			// rather than duplicated.
			targetGroupName = newGroupField.getText().toString(); newGroupField.setText("");
			if (targetGroupName.length() == 0) targetGroupName = "bookmarks";
			for (int i = 0, l = getGroupCount(); i < l; i++) {if (((String)groupNames.get(i)).equals(targetGroupName)) {targetGroupIndex = i; break;}}
			
			// A new group is appended to both parallel lists and expanded.
			if (targetGroupIndex < 0) {targetGroupIndex = getGroupCount(); groupNames.add(targetGroupName); groupBookmarks.add(new ArrayList()); bookmarkList.expandGroup(targetGroupIndex);}
		} else {targetGroupIndex = targetGroup; targetGroupName = (String)groupNames.get(targetGroupIndex);}
		if (title.length() == 0) title = "[empty title]";
		// New records go to the end of the target group. An edited record is updated in place if
		// its group is unchanged. Otherwise it moves to the end of the target group, and an
		// emptied source group is removed after expansion is realigned.
		if ((editGroup < 0) || (editChild < 0)) {
			((ArrayList)groupBookmarks.get(targetGroupIndex)).add(new TsvRecord(targetGroupName, url, title));
		} else {
			final ArrayList fromGroup = (ArrayList)groupBookmarks.get(editGroup);
			final TsvRecord oldBookmark = (TsvRecord)fromGroup.get(editChild);
			if (editGroup == targetGroupIndex) {oldBookmark.title = title; oldBookmark.url = url;} else {
				final TsvRecord moved = (TsvRecord)fromGroup.remove(editChild); moved.title = title; moved.url = url; moved.group = (String)groupNames.get(targetGroupIndex);
				((ArrayList)groupBookmarks.get(targetGroupIndex)).add(moved);
				if (fromGroup.size() < 1) {realignExpansion(editGroup); groupNames.remove(editGroup); groupBookmarks.remove(editGroup);}
			}
		}
		notifyDataSetChanged();
		saveBookmarks();
		editPanel.setVisibility(View.GONE);
		newBookmarkPanel.setVisibility(View.VISIBLE);
	}
	
	@Override public Object getChild(int groupPosition, int childPosition) {
		return ((ArrayList)groupBookmarks.get(groupPosition)).get(childPosition);
	}
	@Override public long getChildId(int groupPosition, int childPosition) {return childPosition;}
	@Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.bookmark_child_row, parent, false);
		}
		final TextView bmTitle = (TextView)convertView.findViewById(R.id.BookmarkChildTitle);
		bmTitle.setText(((TsvRecord)getChild(groupPosition, childPosition)).title);
		
		return convertView;
	}
	/**
	 * During loadBookmarks, groupNames can get ahead of groupBookmarks, because a group's list is
	 * added only when the next group starts. A missing entry therefore counts as zero children.
	 */
	@Override public int getChildrenCount(int groupPosition) {try {return ((ArrayList)groupBookmarks.get(groupPosition)).size();} catch (Exception e) {return 0;}}
	@Override public Object getGroup(int groupPosition) {return groupNames.get(groupPosition);}
	@Override public int getGroupCount() {return groupNames.size();}
	@Override public long getGroupId(int groupPosition) {return groupPosition;}
	@Override public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.link_group_row, parent, false);
		}
		final TextView groupTitle = (TextView)convertView.findViewById(R.id.LinkGroupTitle);
		groupTitle.setText(getGroup(groupPosition).toString());
		
		return convertView;
	}
	@Override public boolean hasStableIds() {return true;}
	
	
	public void saveBookmarks() {
		final StringBuilder newBackup = new StringBuilder();
		// Replaces the flat list with the records in group order, so toHtml, search and export see
		// contiguous groups. Each stored line gets index 0.
		bookmarks = new ArrayList<Object>();
		for (int i = 0, l = getGroupCount(); i < l; i++) {
			for (Object r : (ArrayList)groupBookmarks.get(i)) {newBackup.append(toLine(0, (TsvRecord)r)); bookmarks.add(r);}
		}
		activity.storeData("bookmarks", newBackup.toString());
		NakedBrowserProActivity.refreshPage(1);
	}
	
	@Override public boolean isChildSelectable(int groupPosition, int childPosition) {return true;}
	
	// stored lines: index \t group \t url \t title
	public void loadBookmarks() {
		// The next group whose expansion is restored. It is declared here so the try and the catch
		// below share it.
		int groupIndex = 0;
		String stored = activity.loadData("bookmarks", null);
		// With nothing stored, a default set is seeded in group "bookmarks". The second entry is
		// added only below SDK 19.
		if (stored == null) {
			stored = new StringBuilder(toLine(0, new TsvRecord("bookmarks", "http://browserhelp.example/pro/", "browser help / how to import bookmarks")))
				.append(Build.VERSION.SDK_INT < 19 ? toLine(0, new TsvRecord("bookmarks", "http://helpx.adobe.com/flash-player/kb/archived-flash-player-versions.html", "Adobe Flash APK")) : "")
				.append(toLine(0, new TsvRecord("bookmarks", "javascript:window.open('').document.write('<html><head><title>page source</title></head><body><pre style=\"border:1px solid #099;width:80%;white-space:pre-wrap;word-wrap:break-word\">'+unescape(document.documentElement.innerHTML).replace(/</g,'&lt;').replace(/>/g,'&gt;')+'</pre></body></html>')", "view page source"))).toString();
		}
		String currentGroup = "";
		groupNames = new ArrayList();
		groupBookmarks = new ArrayList();
		bookmarks = new ArrayList();
		ArrayList group = new ArrayList();
		int lineStart = 0;
		while (true) {
			// Only newline-terminated lines are parsed, and any text after the last newline is
			// ignored.
			final int lineEnd = stored.indexOf('\n', lineStart);
			if (lineEnd < 0) {
				// Adds the list of the group still being built. If no line was valid, this is one
				// empty list with no name.
				groupBookmarks.add(group);
				notifyDataSetChanged();
				final int groupCount = getGroupCount();
				try {
					final String open = NakedBrowserProActivity.prefs.getString("openbookmarkgroups", "");
					for (; groupIndex < groupCount; groupIndex++) {
						// Any flag other than '0' expands the group. A saved string shorter than
						// the group count throws at charAt, and the catch expands every group from
						// that point on.
						if (open.charAt(groupIndex) != '0') bookmarkList.expandGroup(groupIndex);
					}
					return;
				} catch (Exception e) {
					// no saved state for the remaining groups: expand them
					for (; groupIndex < groupCount; groupIndex++) bookmarkList.expandGroup(groupIndex);
					return;
				}
			}
			final String line = stored.substring(lineStart, lineEnd);
			lineStart = lineEnd + 1;
			final int tab1 = line.indexOf('\t');
			final int tab2 = line.indexOf('\t', tab1 + 1);
			final int tab3 = line.indexOf('\t', tab2 + 1);
			// A valid line needs a non-empty index field and three tabs, and the title is
			// everything after the third tab. Each search starts past the previous tab, so these
			// checks fail only when a tab is missing.
			if (tab1 >= 1 && tab2 >= tab1 && tab3 >= tab2) {
				final TsvRecord r = new TsvRecord(line.substring(tab1 + 1, tab2), line.substring(tab2 + 1, tab3), line.substring(tab3 + 1));
				// A group is a contiguous run of one name, and its finished list is added when a
				// new name starts. A later run that reuses a name becomes a separate group.
				if (!r.group.equals(currentGroup)) {
					if (currentGroup.length() > 0) groupBookmarks.add(group);
					currentGroup = r.group;
					groupNames.add(currentGroup);
					group = new ArrayList();
				}
				group.add(r);
				bookmarks.add(r);
			}
		}
	}
	
	public void importBookmarks() {
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			// Reads bookmarks.txt from the download folder on external storage.
			File backupDirectory = new File(sdcard, DownloadItem.downloadDir);
			File backupFile = new File(backupDirectory, "bookmarks.txt");
			
			if (!backupFile.exists()) {
				activity.showMessage("No bookmarks.txt file found in downloads folder.");
				return;
			}
			
			// Resetting the edit position makes each saveBookmark call from importLine add a
			// record.
			this.editChild = this.editGroup = -1;
			
			BufferedReader br = new BufferedReader(new FileReader(backupFile));
			String line;
			while ((line = br.readLine()) != null) {
				importLine(line);
			}
			br.close();
		} catch (IOException e) {
			activity.showMessage("ERROR importing: " + e.getMessage());
		}
		
		// This notice follows both a completed read and an IOException, but not a missing file.
		activity.showMessage("IMPORTANT: A 3rd party may read your bookmarks backup file. You may want to delete it.");
	}


	@Override public boolean onMenuItemClick(MenuItem item) {
		// Any edit or move in progress is dropped before the chosen action runs.
		hideEditor();
		cancelMove();
		final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
		final int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		final int groupIndex = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childIndex = -1;
		// For a group, childIndex stays -1.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) childIndex = ExpandableListView.getPackedPositionChild(info.packedPosition);
		switch (item.getItemId()) {
		case 0:	// edit
			if (childIndex < 0) showGroupDialog(groupIndex);
			else {TsvRecord r = ((TsvRecord)((ArrayList)groupBookmarks.get(groupIndex)).get(childIndex)); showEditDialog(groupIndex, childIndex, r.title, r.url, r.group);}
			break;
		case 1:	// move
			beginMove(groupIndex, childIndex);
			break;
		case 2: // delete
			// Deleting a group drops all its bookmarks. Deleting the last bookmark in a group
			// removes the group, with expansion realigned first.
			if (childIndex < 0) {
				realignExpansion(groupIndex);
				groupNames.remove(groupIndex);
				groupBookmarks.remove(groupIndex);
			} else {
				final ArrayList fromGroup = (ArrayList)groupBookmarks.get(groupIndex);
				if (fromGroup.size() < 2) {realignExpansion(groupIndex); groupNames.remove(groupIndex); groupBookmarks.remove(groupIndex);}
				else fromGroup.remove(childIndex);
			}
			notifyDataSetChanged();
			saveBookmarks();
			break;
		case 3: // update
			// Shows the current tab's URL beside the stored one, and UrlUpdateDialogListener makes
			// the change on OK.
			final TsvRecord targetBookmark = ((TsvRecord)((ArrayList)groupBookmarks.get(groupIndex)).get(childIndex));
			new AlertDialog.Builder(activity).setTitle("Update " + targetBookmark.title + "?").setMessage("New\n" + NakedBrowserProActivity.currentTab.url + "\n\nOld\n" + targetBookmark.url)
			.setPositiveButton(android.R.string.ok, new UrlUpdateDialogListener(this, targetBookmark))
			.setNegativeButton(android.R.string.cancel, new NoOpClickListener(this)).show();
			break;
		case 4: // import
			importBookmarks();
			break;
		case 5: // export
			exportBookmarks();
			break;
		}
		// Every item is reported as handled.
		return true;
	}
}
