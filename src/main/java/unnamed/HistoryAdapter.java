package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;
import com.syvofen.nakedbrowserpro.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Adapter for the history panel and its own context-menu click handler. All history data is static
 * and shared. recentUrls holds each URL once, newest first, and entriesByUrl maps those same URLs
 * to their entries.
 */
public final class HistoryAdapter extends BaseExpandableListAdapter implements MenuItem.OnMenuItemClickListener {
	static NakedBrowserProActivity activity;
	/* The views */
	private static ExpandableListView listView;
	/* The adapter's data */
	private static boolean historyLoaded; // true once the saved history is loaded
	/* Store visits that occur before the saved history is loaded */
	private static ArrayList pendingEntries = new ArrayList();
	/* Store the most recent URLs */
	private static ArrayList recentUrls = new ArrayList();
	/* Store the hash of Entry objects */
	private static HashMap entriesByUrl = new HashMap();
	/* The groups are recent days, or a single most-visited group */
	private static ArrayList groupTitles = new ArrayList();
	/* The children are the entries of each group */
	private static ArrayList groupChildren = new ArrayList();
	/* Prevent two threads from accessing the data concurrently */
	private static final Object lock = new Object();
	/* Count the number of writes since the history was last saved */
	private static int pendingWrites;
	/* Whether we're showing groups by days visited or most visits */
  protected static int sortMode = 1; // 1 = recent days, 2 = most visits

	public HistoryAdapter(NakedBrowserProActivity activity) {

		// These fields are static, so every static method uses the activity of the most recently
		// constructed adapter.
		this.activity = activity;
		listView = (ExpandableListView)activity.findViewById(R.id.elvHistory);
	}

	/**
	 * Builds HTML listing the most recent history links, grouped by domain.
	 * 
	 * @return the HTML with history links
	 * @param maxLinks
	 *          the number of links to create
	 */
	public static String buildHistoryHtml(int maxLinks) {
		String url;
		String html; // HTML for a group
		int i;
		int limit; // the (smallest) number of links we can display
		BookmarkEntry entry;
		Object[] visitUrls;
		HashMap urlsByDomain = new HashMap();
		String urlDomain; // the domain name for a given URL
		StringBuilder webview = new StringBuilder(); // full string for the WebView
		String title; // truncated entry title to display
		ArrayList urlDomains = new ArrayList();

		/* Take a snapshot of the most recent URLs */
		synchronized (lock) {
			limit = recentUrls.size();
			// Clamp so subList stays in range. With 5 stored URLs and maxLinks 10, all 5 are used.
			if (maxLinks > limit) maxLinks = limit;
			visitUrls = recentUrls.subList(0, maxLinks).toArray();
		}
		/* For each URL (starting with most recent) */
		for (Object urlObject : visitUrls) {
			url = urlObject.toString();
			if (url == null || url.length() == 0) continue;

			// An entry removed since the snapshot is no longer in the map, so it is skipped.
			entry = (BookmarkEntry) entriesByUrl.get(url);
			if (entry == null) continue;
			urlDomain = NakedBrowserProActivity.getDomain(url);
			/* Shorten up the title to fit */
			title = entry.title;
			if (title.length() == 0) title = url;
			// A title over 85 characters keeps its first 83 and gains "...", making 86 in all.
			if (title.length() > 85) {
				title = title.substring(0, 83) + "...";
			}
			/* If other URLs are already in this domain, append to them */
			if (urlsByDomain.containsKey(urlDomain)) {
				html = (String) urlsByDomain.get(urlDomain);
				html += buildLinkHtml(url, title);
				urlsByDomain.put(urlDomain, html);
			} else { /* Otherwise start a new subtree */
				html = buildLinkHtml(url, title);
				urlsByDomain.put(urlDomain, html);
				urlDomains.add(urlDomain);
			}
		}
		i = 0;
		for (String domain : (ArrayList<String>) urlDomains) {
			// The domain link and its div share the id "h" plus the domain's index, which pairs
			// each header with its links.
			webview.append("<br><b><a href=\"javascript:C('h" +
				i + "')\">" + BookmarkEntry.escapeHtml(domain) +
				"</a></b> <a href=\"http://" + BookmarkEntry.escapeUrl(domain) +
				"\">&rarr;</a>" + "<div id=h" + i + " class=O>" +
				(String) urlsByDomain.get(domain) + "</div>");
			i++;
		}
		return webview.toString();
	}

	/**
	 * Both indices refer to the current grouping built by groupByDate or groupByVisits.
	 */
	protected static BookmarkEntry getEntry(int group, int child) {

		ArrayList collection = (ArrayList) groupChildren.get(group);
		return (BookmarkEntry) collection.get(child);
	}

	public static void recordVisit(String url, String pageTitle) {

		// -1 records the visit without touching the entry.
		addOrUpdate(url, pageTitle, -1);
	}

	/**
	 * Adds a visit to the history. If the URL exists, it is moved to the front
	 * and its entry is updated. Otherwise, it's put at the front of the history,
	 * and a new Entry instance is created.
	 * 
	 * @param url
	 *          the loaded URL
	 * @param title
	 *          the page title, or null if unknown/unchanged
	 * @param incrementCount
	 *          -1 to leave the entry untouched, 0 or 1 to touch it with false or true
	 */
	private static void addOrUpdate(String url, String title, int incrementCount) {
		BookmarkEntry entry;

		/* If the saved history hasn't been loaded yet, delay this */
		synchronized (lock) {
			// Until loadHistory runs, visits are buffered as url/title pairs. loadHistory replays
			// them with incrementCount 1.
			if (historyLoaded == false) {
				// loadHistory sets this to null once the buffer has been replayed.
				if (pendingEntries == null) pendingEntries = new ArrayList();
				pendingEntries.add(new String[] { url, title });
				return;
			}
			entry = (BookmarkEntry)entriesByUrl.get(url);
			if (entry == null) {
				recentUrls.add(0, url); // newest menu location
				entry = new BookmarkEntry(url);
				entry.setTitle(title);
				entriesByUrl.put(url, entry);
				// At most 420 URLs are kept. Trimming from the tail drops the oldest URLs and
				// their entries; with 421 URLs, index 420 goes.
				int size = recentUrls.size();
				/* Drop older sites if we have too many to store */
				while (size > 420)
					entriesByUrl.remove(recentUrls.remove(--size));
			} else {
				// Each URL is stored once, so removing it and reinserting it moves it to the
				// front.
				recentUrls.remove(url);
				recentUrls.add(0, url);
				/* Touch the entry when a flag was given */
				if (incrementCount == 0)
					entry.touch(false);
				else if (incrementCount == 1) entry.touch(true);
				/* If we have a title, update it */
				entry.setTitle(title);
			}

			/* Save everything now and then, otherwise append to history.log */
			if (++pendingWrites > 99) saveHistory();
			else try {
				/* Fine if this call fails; saveHistory will catch it later */
				FileOutputStream writer = activity.openFileOutput("history.log", Context.MODE_APPEND);
				// Each write adds one line in the entry's string form for loadHistory to parse. The
				// 100th write since the last save calls saveHistory instead, and saveHistory deletes
				// this file.
				try {
					writer.write((entry + "\n").getBytes());
				} finally {
					writer.close();
				}
			} catch (Exception ne) {
			}

			/* Update the list */
			NakedBrowserProActivity.refreshPanel(2);
		}
	}
	
	protected static void recordVisitFlagged(String url, boolean countIt) {
    // Maps the flag to 1 or 0 so the entry is touched with true or false.
    addOrUpdate(url, null, countIt ? 1 : 0);
  }

	/**
	 * Loading counterpart of addOrUpdate for a parsed log line, with no buffering, log write or
	 * panel refresh. A known URL moves to the front and takes only the new title; the parsed
	 * entry's other fields are not copied.
	 */
	private static void insertEntry(BookmarkEntry entry) {
		String url;
		BookmarkEntry existing;

		url = entry.url;
		synchronized (lock) {
			existing = (BookmarkEntry)entriesByUrl.get(url);
			if (existing == null)
			{
				recentUrls.add(0, url);
				entriesByUrl.put(url, entry);
				int size = recentUrls.size();
				// Same 420-URL cap as addOrUpdate.
				while (size > 420)
				  entriesByUrl.remove(recentUrls.remove(--size));
			} else {
				recentUrls.remove(url);
				recentUrls.add(0, url);
				existing.setTitle(entry.title);
			}
		}
	}

	public static boolean isInHistory(String url) {

		return entriesByUrl.containsKey(url);
	}

	public static String getTitle(String url) {
		BookmarkEntry entry;

		entry = (BookmarkEntry) entriesByUrl.get(url);
		// An unknown URL returns the URL itself as its title.
		return (entry != null) ? entry.title : url;
	}

	private static String buildLinkHtml(String url, String pageTitle) {

		// The "&sup;" entity opens each link line.
		return "&sup;<a href=\"" + BookmarkEntry.escapeUrl(url) +
			"\">" + BookmarkEntry.escapeHtml(pageTitle) + "</a><br>";
	}

	/**
	 * Removes every entry last visited on the day the given number of days back.
	 * If days = 0, it clears only today.
	 * 
	 * @param days
	 *          how many days back the day to delete is (0 deletes only today)
	 */
	protected static void removeDay(int days) {
		BookmarkEntry entry;
		Calendar today = new GregorianCalendar();

		// Calendar.add rolls months and years, so days 1 on the first of a month selects the last
		// day of the previous month.
		if (days > 0) today.add(Calendar.DATE, -days);
		int year = today.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, while entries store months 1 to 12.
		int month = today.get(Calendar.MONTH) + 1;
		int day = today.get(Calendar.DAY_OF_MONTH);

		synchronized (lock) {
			Iterator i = recentUrls.iterator();
			// Removes only entries last visited on that one day, not everything before it.
			while (i.hasNext()) {
				String url = (String) i.next();
				entry = (BookmarkEntry) entriesByUrl.get(url);
				if (entry != null && entry.day == day && entry.month == month
					&& entry.year == year) {
					i.remove();
					entriesByUrl.remove(url);
				}
			}
		}
		saveHistory();
		NakedBrowserProActivity.refreshPanel(2);
	}

	/**
	 * Multi-term search for entries matching a search query. Search terms are
	 * delimited by spaces.
	 * 
	 * @param query
	 *          the search term string
	 * @return a list of matching Entry instances
	 */
	public static ArrayList search(String query) {
		ArrayList results;
		String prefixlessQuery;

		// Matches for the query come first. After them come the new matches among the first 11
		// results for the rewritten query. Any exception yields an empty list rather than a
		// partial one.
		try {
			results = findMatches(query);

			prefixlessQuery = NakedBrowserProActivity.rewriteQuery(query, null);
			if (prefixlessQuery != null) { /* search the rewritten query too */
				int i = 0;
				for (Object matchObject : findMatches(prefixlessQuery)) {
					BookmarkEntry bookmark = (BookmarkEntry) matchObject;
					i++;
					if (i > 11) break; /* only look at the first 11 of these */
					if (!results.contains(bookmark))
						results.add(bookmark);
				}
			}
		} catch (Exception ne) {
			results = new ArrayList();
		}
		return (results);
	}

	/**
	 * Reads in the user's saved history: first the lines stored in the
	 * preferences, then the lines appended to history.log since the last save.
	 * Visits recorded before loading finished are added afterwards.
	 */
	public static void loadHistory() {
		int newline, lineStart;
		String historyText;
		BookmarkEntry entry;

		/* A new start in the same process reads the saved history afresh */
		recentUrls.clear();
		entriesByUrl.clear();
		/* Parse up the SharedPreferences history */
		historyText = NakedBrowserProActivity.preferences.getString("history", "");
		// saveHistory writes one entry per line, newest first, so appending each line rebuilds
		// recentUrls in order. Text after the last newline is not parsed.
		newline = historyText.indexOf('\n');
		lineStart = 0;
		while (newline > 0) {
			loadLine(historyText.substring(lineStart, newline));
			lineStart = newline + 1;
			newline = historyText.indexOf('\n', lineStart);
		}

		/* Load history.log data, overwriting the SharedPreferences one */
		try {
			historyText = NakedBrowserProActivity.readAll(activity.openFileInput("history.log"));
		} catch (IOException ioe) {
			historyText = "";
		}
		// Log lines go through insertEntry, which puts each one at the front. The last-written
		// line ends up newest, and a URL that is already loaded moves forward instead of being
		// duplicated.
		newline = historyText.indexOf('\n');
		lineStart = 0;
		while (newline > 0) {
			entry = BookmarkEntry.fromLine(historyText.substring(lineStart, newline));
			try {
				// A null entry makes insertEntry throw on entry.url, and that line is skipped.
				insertEntry(entry);
			} catch (NullPointerException npe) {
			}
			lineStart = newline + 1;
			newline = historyText.indexOf('\n', lineStart);
		}
		if (historyText.length() > 64 * 1024) pendingWrites = 99;
		synchronized (lock) {
			// Set before the replay so addOrUpdate records these visits instead of buffering them
			// again. Java monitors are reentrant, so its own synchronized block does not deadlock
			// here.
			historyLoaded = true;
			try {
				for (Object pendingEntry : pendingEntries) {
					String[] pair = (String[]) pendingEntry;
					addOrUpdate(pair[0], pair[1], 1);
				}
			} catch (NullPointerException npe) {
			}
		}
		try {
			pendingEntries.clear();
			// historyLoaded is private and never reset, so nothing is buffered after this.
			pendingEntries = null;
		} catch (NullPointerException npe) {
		}
	}

	protected static String stripPrefix(String url) {
		/* Remove prefix - http:// or https:// */
		if (url.startsWith("http://"))
			url = url.substring(7);
		else if (url.startsWith("https://")) url = url.substring(8);
		/* Skip over www. */
		if (url.startsWith("www.")) url = url.substring(4);
		return url;
	}

	protected static void removeUrl(String url) {

		synchronized (lock) {
			recentUrls.remove(url);
			entriesByUrl.remove(url);
			saveHistory();
			NakedBrowserProActivity.refreshPanel(2);
		}
	}

	protected static void removeDomain(String domain) {
		synchronized (lock) {
			Iterator i = recentUrls.iterator();
			String url;
			while (i.hasNext()) {
				url = (String)i.next();
				// A host must equal domain exactly; a host that merely ends in it is kept.
				if (SiteOptions.hostOf(url).equals(domain)) {
					i.remove();
					entriesByUrl.remove(url);
				}
			}
		}
		saveHistory();
		NakedBrowserProActivity.refreshPanel(2);
	}

	/**
	 * Returns a list of all domains in the user's history.
	 */
	protected static ArrayList getDomains() {
		BookmarkEntry entry;
		String host;
		ArrayList domains = new ArrayList();

		// Hosts appear once each, in order of first appearance, so the most recently visited host
		// comes first.
		for (Object urlObject : recentUrls) {
			String url = (String)urlObject;
			entry = (BookmarkEntry) entriesByUrl.get(url);
			if (entry == null) continue;
			host = SiteOptions.hostOf(entry.url);
			if (domains.contains(host) == false)
				domains.add(host);
		}
		return domains;
	}

	/**
	 * Parses a line of the saved history and appends its entry.
	 * 
	 * @param line
	 *          the line from the history
	 */
	private static void loadLine(String line) {
		BookmarkEntry entry = BookmarkEntry.fromLine(line);

		try {
			// Appends rather than prepends because the saved text is already newest first. A null
			// entry throws on entry.url, so that line is skipped.
			recentUrls.add(entry.url);
			entriesByUrl.put(entry.url, entry);
		} catch (NullPointerException npe) {
		}
	}

	/**
	 * Multi-term search for search suggestions. Compares the lower case URLs and
	 * titles of each entry. Entries whose title or URL starts with the query come
	 * first (pure domains before paths), then entries that merely contain the
	 * query, or all of its terms.
	 */
	private static ArrayList findMatches(String query) {
		String tmpUrl, tmpTitle; // lower case URL/title substrings
		int seekIndex;

		BookmarkEntry bestMatch = null; // most visited prefix match
		int bestScore = 0; // visit count of best match
		BookmarkEntry bestOtherMatch = null; // second most visited prefix match
		int bestOtherScore = 0; // visit count of second best match
		ArrayList path, otherMatches, all; // prefix matches with a path, other matches, all results
		path = new ArrayList();
		otherMatches = new ArrayList();
		all = new ArrayList();
		String lowercaseQuery = query.toLowerCase();
		String prefixlessQuery = stripPrefix(lowercaseQuery).trim();

		String[] tokens;

		StringTokenizer st = new StringTokenizer(prefixlessQuery, " ");
		int nTokens = st.countTokens();
		tokens = new String[nTokens];
		for (int i = 0; i < nTokens; i++) {
			tokens[i] = st.nextToken();
		}

		for (Object urlObject : recentUrls) {
			String url = (String) urlObject;
			BookmarkEntry entry = (BookmarkEntry)entriesByUrl.get(url);
			if (entry == null) continue;
			tmpUrl = stripPrefix(url.toLowerCase());
			tmpTitle = entry.title.toLowerCase();

			/* Match URL to query */
			if (tmpTitle.startsWith(prefixlessQuery) ||
				tmpTitle.contains(" " + prefixlessQuery)
				|| tmpUrl.startsWith(prefixlessQuery)) {
				// A pure domain has no slash, or only one slash at the very end.
				seekIndex = tmpUrl.indexOf('/');
				/* Stick pure domain matches at top */
				if (seekIndex < 0 || seekIndex == tmpUrl.length() - 1)
					all.add(entry);
				else
					path.add(entry);
				// Tracks the two highest visit counts. Strict > lets the more recent entry win
				// ties: counts 5, 9, 7 in that order leave best 9 and second 7.
				if (entry.count > bestOtherScore)
				{
					if (entry.count > bestScore) {
						bestOtherScore = bestScore;
						bestOtherMatch = bestMatch;
						bestScore = entry.count;
						bestMatch = entry;
					} else {
						bestOtherScore = entry.count;
						bestOtherMatch = entry;
					}
				}
			} else if (tmpTitle.contains(prefixlessQuery) ||
				tmpUrl.contains(prefixlessQuery)) {
				otherMatches.add(entry);
			} else if (nTokens>1) {
				/* All search terms must match (in any order) */
				boolean allMatch = true;
				for (int j=0; j < nTokens; j++) {
					if (tmpTitle.contains(tokens[j]) || tmpUrl.contains(tokens[j])) {
						continue;
					}
					allMatch = false;
					break;
				}
				if (allMatch)
				otherMatches.add(entry);
			}
		}
		// Pure domains come first, then prefix matches with paths, each group in recency order.
		all.addAll(path);
		// A size above 3 keeps add(1) and add(3) in range after the remove. The most visited entry
		// goes to index 1 unless it is at 0. The second goes to index 3 unless it is already
		// within 0 to 2.
		if (all.size() > 3 && bestMatch != null) {
			/* Always put the most- and second-most-visited entries near the top.
			 * Don't move them if they're already there, so the most recent is
			 * still first. */
			if (all.get(0) != bestMatch) {
				all.remove(bestMatch);
				all.add(1, bestMatch);
			}
			if (bestOtherMatch != null && all.get(0) != bestOtherMatch
					&& all.get(1) != bestOtherMatch && all.get(2) != bestOtherMatch) {
				all.remove(bestOtherMatch);
				all.add(3, bestOtherMatch);
			}
		}
		// Contains-only and all-token matches come last.
		all.addAll(otherMatches);
		return all;
	}

	/**
	 * Returns all history entries.
	 */
	public static String[] getUrls() {

		// Returns a copy of the URLs, newest first.
		return ((String[]) recentUrls.toArray(new String[recentUrls.size()]));
	}

	/**
	 * Permanently clears the entire history.
	 */
	public static void clearAll() {

		// Stores an empty history and deletes history.log.
		synchronized (lock) {
			entriesByUrl.clear();
			recentUrls.clear();
			saveHistory();
			NakedBrowserProActivity.refreshPanel(2);
		}
	}

	/**
	 * Removes the most recent URLs from the history through (and including) the
	 * specified URL.
	 * @param url the least recent URL to remove
	 */
	private static void removeUpTo(String url) {
		// Walks from the newest entry and removes through url inclusive. If url is absent, every
		// entry is removed.
		synchronized (lock) {
			Iterator i = recentUrls.iterator();
			while (i.hasNext()) {
				String tmpUrl = (String)i.next();
				i.remove();
				entriesByUrl.remove(tmpUrl);
				if (tmpUrl.equals(url)) break;
			}
		}
		saveHistory();
		NakedBrowserProActivity.refreshPanel(2);
	}

	/**
	 * Saves the whole history to the "history" preference, one entry per line,
	 * and deletes history.log.
	 */
	private static void saveHistory() {
		int i, size;
		BookmarkEntry bookmark;

		synchronized (lock) {
			size = recentUrls.size();
			StringBuilder out = new StringBuilder(65536);
			// Lines are written newest first, the order loadHistory reads back.
			for (i = 0; i < size; i++) {
				bookmark = (BookmarkEntry)entriesByUrl.get(recentUrls.get(i));
				try {
					out.append(bookmark + "\n");
				} catch (NullPointerException npe) {
				}
			}

			NakedBrowserProActivity.savePreference("history", out.toString());

			/* Wipe out the history.log file */
			activity.deleteFile("history.log");
			// history.log's lines are now in the preference, so the count toward the next full
			// save at 100 starts over.
			pendingWrites = 0;
		}
	}

	/**
	 * Collapse all but the first group when the history is first accessed.
	 */
	public void collapseAllButFirst() {
		// Group 0 is "today" in date mode and the only group in visits mode.
		int count = getGroupCount();

		/* Collapse all groups (except today), expand today */
		for (int i = 1; i < count; i++) {
			listView.collapseGroup(i);
		}
		listView.expandGroup(0);
	}

	public void bindView() {

		listView.setAdapter(this);
		listView.setOnChildClickListener(new HistoryChildClickListener(this));
		listView.setOnCreateContextMenuListener(new HistoryContextMenuListener(this,
				this));
		activity.setupList(listView, 180, 0);
	}

	public void refreshGroups() {

		// Any mode other than 1 groups by visits.
		if (sortMode == 1) groupByDate();
		else
			groupByVisits();
	}

	/**
	 * Group the history by most-visited.
	 */
	public void groupByVisits() {

		sortMode = 2;
		groupTitles.clear();
		groupChildren.clear();
		// Collections.sort is stable, so entries with equal counts keep the HashMap's iteration
		// order.
		ArrayList items = new ArrayList(entriesByUrl.values());
		Collections.sort(items, new VisitCountComparator(this));
		groupTitles.add("sorted by most visits");
		groupChildren.add(items);
		notifyDataSetChanged();
		listView.expandGroup(0);
	}

	/**
	 * Group the history by most recent date.
	 */
	public void groupByDate() {
		BookmarkEntry entry;
		int year, month, day;

		sortMode = 1;
		/* Dates of today and the three days before */
		Calendar today = new GregorianCalendar();
		int thisYear = today.get(Calendar.YEAR),
			thisMonth = today.get(Calendar.MONTH) + 1,
			todayDay = today.get(Calendar.DAY_OF_MONTH);
		// On the first of January, yesterday gets month 12 of the previous year.
		today.add(Calendar.DATE, -1);
		int yearYesterday = today.get(Calendar.YEAR),
			monthYesterday = today.get(Calendar.MONTH) + 1,
			yesterday = today.get(Calendar.DAY_OF_MONTH);
		today.add(Calendar.DATE, -1);
		int yearBeforeYesterday = today.get(Calendar.YEAR),
			monthBeforeYesterday = today.get(Calendar.MONTH) + 1,
			beforeYesterday = today.get(Calendar.DAY_OF_MONTH);
		today.add(Calendar.DATE, -1);
		int yearBeforeThatYesterday = today.get(Calendar.YEAR),
			monthBeforeThatYesterday = today.get(Calendar.MONTH) + 1,
			beforeThatYesterday = today.get(Calendar.DAY_OF_MONTH);

		/* items for each group */
		ArrayList groupToday = new ArrayList();
		ArrayList groupYesterday = new ArrayList();
		ArrayList groupDayBeforeYesterday = new ArrayList();
		ArrayList groupDayBeforeThatYesterday = new ArrayList();
		ArrayList groupOther = new ArrayList();

		// Walking recentUrls keeps each group newest first. Dates outside the last four days,
		// including future ones, fall into "older".
		for (Object urlObject : recentUrls) {
			String url = (String)urlObject;
			entry = (BookmarkEntry) entriesByUrl.get(url);
			if (entry == null) continue;
			year = entry.year;
			month = entry.month;
			day = entry.day;
			if (day == todayDay && month == thisMonth && year == thisYear)
				groupToday.add(entry);
			else if (day == yesterday && month == monthYesterday &&
				year == yearYesterday)
				groupYesterday.add(entry);
			else if (day == beforeYesterday && month == monthBeforeYesterday &&
				year == yearBeforeYesterday)
				groupDayBeforeYesterday.add(entry);
			else if (day == beforeThatYesterday && month == monthBeforeThatYesterday &&
				year == yearBeforeThatYesterday)
				groupDayBeforeThatYesterday.add(entry);
			else
				groupOther.add(entry);
		}

		// The four day groups are always present, even when empty, so group indices 0 to 3 always
		// mean 0 to 3 days back. Context-menu ids 10 to 13 and removeDay(itemId - 10) rely
		// on this. "older" is added only when it is non-empty.
		groupTitles.clear();
		groupChildren.clear();
		groupTitles.add("today");
		groupChildren.add(groupToday);
		groupTitles.add("yesterday");
		groupChildren.add(groupYesterday);
		groupTitles.add("2 days ago");
		groupChildren.add(groupDayBeforeYesterday);
		groupTitles.add("3 days ago");
		groupChildren.add(groupDayBeforeThatYesterday);
		if (groupOther.size() > 0) {
			groupTitles.add("older");
			groupChildren.add(groupOther);
		}
		notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChild(int, int)
	 */
	public Object getChild(int groupPosition, int childPosition) {

		return ((ArrayList)groupChildren.get(groupPosition)).get(childPosition);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChildId(int, int)
	 */
	public long getChildId(int groupPosition, int childPosition) {

		// Ids are positions within the current grouping.
		return childPosition;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean,
	 * android.view.View, android.view.ViewGroup)
	 */
	public View getChildView(int groupPosition, int childPosition,
		boolean isLastChild, View convertView, ViewGroup parent) {
		Object child = getChild(groupPosition, childPosition);
		String url, title;

		BookmarkEntry entry = (BookmarkEntry) child;
		/* Show the title (or the URL if untitled) above the URL, both truncated */
		url = entry.url;
		final int INDENT = 15;
		final int MAX_TITLE_CHARS = 140;
		final int MAX_URL_CHARS = 140;
		// The URL and title each keep 140 characters plus "...", at most 143. An empty title shows
		// the shortened URL.
		if (url.length() > MAX_URL_CHARS) url = url.substring(0,
			MAX_URL_CHARS) + "...";
		title = entry.title;
		int titleLength = title.length();
		if (titleLength == 0)
			title = url;
		else if (titleLength > MAX_TITLE_CHARS)
			title = title.substring(0, MAX_TITLE_CHARS) + "...";
		// Rows are recycled, so both texts and paddings are set on every call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)HistoryAdapter.activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.link_child_row, parent, false);
		}
		TextView tvTitle = (TextView)convertView.findViewById(R.id.LinkRowTitle);
		TextView tvUrl = (TextView)convertView.findViewById(R.id.LinkRowURL);
		tvTitle.setText(title);
		tvTitle.setPadding(INDENT, 0, 0, 0);
		tvUrl.setText(url);
		tvUrl.setPadding(INDENT, 0, 0, 0);
		return convertView;
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
	 */
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		try {
			// An out-of-range group gives 0 children instead of throwing.
			count = ((ArrayList)groupChildren.get(groupPosition)).size();
		} catch (Exception e) {
		}
		return count;
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroup(int)
	 */
	public Object getGroup(int groupPosition) {

		return groupTitles.get(groupPosition);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupCount()
	 */
	public int getGroupCount() {

		return groupTitles.size();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupId(int)
	 */
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean,
	 * android.view.View, android.view.ViewGroup)
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
		View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.link_group_row, parent, false);
		}
		TextView tvTitle = (TextView)convertView.findViewById(R.id.LinkGroupTitle);
		tvTitle.setText(getGroup(groupPosition).toString());
		return convertView;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#hasStableIds()
	 */
	public boolean hasStableIds() {

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.view.MenuItem.OnMenuItemClickListener#onMenuItemClick(android.view
	 * .MenuItem)
	 */
	public boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();
		// Ids below 10 act on one entry: 0 removes it, 1 removes its host, 2 removes it and
		// everything newer. Ids 10 and up clear one day, itemId - 10 days back, so 10 is today and
		// 13 is three days ago. Id 3, the last-visit line, removes nothing.
		if (itemId < 10) {
			ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)item.getMenuInfo();
			long ePos = info.packedPosition;
			int epType = ExpandableListView.getPackedPositionType(ePos);
			int epGroup = ExpandableListView.getPackedPositionGroup(ePos);
			int epChild = -1;
			if (epType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) epChild = ExpandableListView.getPackedPositionChild(ePos);
			BookmarkEntry clickedEntry = getEntry(epGroup, epChild);
			switch (itemId) {
				case 0:
					removeUrl(clickedEntry.url);
					break;
				case 1:
					removeDomain(SiteOptions.hostOf(clickedEntry.url));
					break;
				case 2:
					removeUpTo(clickedEntry.url);
			}
		} else {
			removeDay(itemId - 10);
		}
		// Removals only change the stored history, so the groups are rebuilt from it here.
		refreshGroups();
		return true;
	}
}
