/*
 * Orders history entries by descending visit count for the most-visited grouping, and entries with
 * equal counts compare as 0.
 */
package unnamed;

import java.util.Comparator;

class VisitCountComparator implements Comparator {
  final HistoryAdapter outer;
  VisitCountComparator(HistoryAdapter outer) {
    this.outer = outer;
  }
  public int compareVisits(BookmarkEntry first, BookmarkEntry second) {
    return second.count - first.count;
  }
  public int compare(Object first, Object second) {
    return compareVisits((BookmarkEntry) first, (BookmarkEntry) second);
  }
}
