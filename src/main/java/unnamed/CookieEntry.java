/*
 * Holds one trimmed name=value cookie piece and whether it is rewritten as Secure (1) or not.
 */
package unnamed;

final class CookieEntry {
	final CookieCleaner cleaner;
	String cookie;
	int secure;

	CookieEntry(CookieCleaner cookiecleaner, String cookie, int secure) {
		cleaner = cookiecleaner;
		this.cookie = cookie;
		this.secure = secure;
	}
}
