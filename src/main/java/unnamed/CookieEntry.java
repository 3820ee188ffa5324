package unnamed;

/**
 * One "name=value" cookie piece. secure is 1 to write it back with the Secure attribute, else 0.
 */
final class CookieEntry {
	final CookieCleaner cleaner;
	String cookie;
	int secure;

	CookieEntry(CookieCleaner cookiecleaner, String s, int j) {
		cleaner = cookiecleaner;
		cookie = s;
		secure = j;
	}
}
