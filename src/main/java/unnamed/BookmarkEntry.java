/*
 * Holds one bookmark record (URL, title, last-use day, month and year, and a use counter) and
 * converts it to and from a single tab-separated line. toString writes the six fields in the order
 * fromLine reads them. Tabs and newlines in the URL and title become spaces, so each record stays
 * one line with six columns. touch stamps the current date and bumps the counter.
 */
package unnamed;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class BookmarkEntry {
    protected int count;
    protected int day;
    protected int month;
    protected String title = "";
    protected String url;
    protected int year;

    /**
     * An entry built from a URL alone starts with an empty title, today's date and a count of 1,
     * since count starts at 0 and touch(false) adds one.
     */
    BookmarkEntry(String url) {
        this.url = url;
        touch(false);
    }

    public BookmarkEntry(String url, String title, int year, int month, int day, int count) {
        this.url = url;
        this.title = title;
        this.year = year;
        this.month = month;
        this.day = day;
        this.count = count;
    }

    /**
     * Encodes only double quotes and angle brackets, so a"b becomes a%22b.
     */
    protected static String escapeUrl(String str) {
        return str.replace("\"", "%22").replace("<", "%3C").replace(">", "%3E");
    }

    /**
     * Escapes only angle brackets, so ampersands and quotes pass through unchanged.
     */
    protected static String escapeHtml(String str) {
        return str.replace("<", "&lt;").replace(">", "&gt;");
    }

    protected static String sanitizeField(String str) {
        return str.replace('\n', ' ').replace('\t', ' ');
    }

    // Parses a tab-separated line: url, title, year, month, day, count
    protected static BookmarkEntry fromLine(String str) {
        int urlEnd = str.indexOf('\t');
        int titleStart = urlEnd + 1;
        int titleEnd = str.indexOf('\t', titleStart);
        int yearStart = titleEnd + 1;
        int yearEnd = str.indexOf('\t', yearStart);
        int monthStart = yearEnd + 1;
        int monthEnd = str.indexOf('\t', monthStart);
        int dayStart = monthEnd + 1;
        int dayEnd = str.indexOf('\t', dayStart);
        // A line with fewer than five tabs yields null. A number that fails to parse becomes 0, so
        // u\tt\tx\t3\t4\t5 gives year 0, month 3, day 4 and count 5. Everything after the fifth
        // tab is the count text.
        if (urlEnd < 0 || titleEnd < 0 || yearEnd < 0 || monthEnd < 0 || dayEnd < 0) {
            return null;
        }
        return new BookmarkEntry(str.substring(0, urlEnd), str.substring(titleStart, titleEnd), parseIntOrZero(str.substring(yearStart, yearEnd)), parseIntOrZero(str.substring(monthStart, monthEnd)), parseIntOrZero(str.substring(dayStart, dayEnd)), parseIntOrZero(str.substring(dayEnd + 1)));
    }

    protected static int parseIntOrZero(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected void touch(boolean keepCount) {
        Calendar gregorianCalendar = new GregorianCalendar();
        this.year = gregorianCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to store months as 1 to 12.
        this.month = gregorianCalendar.get(Calendar.MONTH) + 1;
        this.day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
        // With keepCount true only the date is refreshed. The counter stops at Integer.MAX_VALUE
        // instead of wrapping.
        if (!keepCount && this.count < Integer.MAX_VALUE) {
            this.count++;
        }
    }

    protected void setTitle(String str) {
        // A null title or an unchanged title leaves the field as it is.
        if (str != null && !str.equals(this.title)) {
            this.title = str;
        }
    }

    @Override
    public String toString() {
        return sanitizeField(this.url) + "\t" + sanitizeField(this.title) + "\t" + this.year + "\t" + this.month + "\t" + this.day + "\t" + this.count;
    }
}
