package unnamed;

/**
 *  A single TSV record, with the bits it needs to write itself.
 */
public final class TsvRecord {
	protected String group;
	protected String url;
	protected String title;
	
	TsvRecord(String group, String url, String title) {
		this.group = group;
		this.url = url;
		this.title = title;
	}
	
	//  Make TSV record
	@Override
	public String toString() {
		// Three tab-separated columns, in the order group, url, title. Each field is escaped and no
		// line ending is added.
		return (BookmarkEntry.sanitizeField(group) + "\t" + BookmarkEntry.sanitizeField(url) + "\t" + BookmarkEntry.sanitizeField(title));
	}
}
