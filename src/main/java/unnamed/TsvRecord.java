package unnamed;

/**
 *  A single TSV record, with the bits it needs to write itself.
 */
public final class TsvRecord {
	protected String name;
	protected String url;
	protected String title;
	
	TsvRecord(String n, String u, String t) {
		name = n;
		url = u;
		title = t;
	}
	
	//  Make TSV record
	@Override
	public String toString() {
		// Three tab-separated columns, in the order name, url, title. Each field is escaped and no
		// line ending is added.
		return (TsvFormat.escape(name) + "\t" + TsvFormat.escape(url) + "\t" + TsvFormat.escape(title));
	}
}
