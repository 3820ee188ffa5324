package unnamed;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Contains a parsed requests filter.
 */
public final class FilterPattern {
    /** The tokens of the filter. */
    private String[] tokens;

    /** Creates a FilterPattern object. */
    FilterPattern(final String[] tokens) {
        this.tokens = tokens;
    }

    /** Returns true if the given URL contains every token of the pattern, false otherwise. */
    protected boolean matches(final String url) {
        // Tokens are plain substrings, checked in any order; an empty token list matches every
        // URL.
        for (String token : tokens) {
            if (!url.contains(token)) {
                return false;
            }
        }
        return true;
    }

    //
    // Methods for parsing.
    //

    /**
     * Parses an ad filter and returns its pattern, or null if it yields none.
     */
    public static FilterPattern parse(final String filter) {
        // Domain-restricted filters are not supported and yield no pattern. The filter must start
        // with the two-character "||" prefix.
        if (filter.contains("domain=")) return null;

        // Remove the first two characters (the double pipe) from the filter.
        String newFilter = filter.substring(2);

        // Remove the "$image" or similar tag.
        int tagIndex = newFilter.indexOf('$');
        // A '$' at index 0 is left in place.
        if (tagIndex > 0) {
          newFilter = newFilter.substring(0, tagIndex);
        }

        // Remove the pipes.
        newFilter = newFilter.replace("|", "");

        // Replace carets with asterisks.
        newFilter = newFilter.replace('^', '*');

        // Split into tokens.
        ArrayList<String> tokensList = new ArrayList<String>();
        // Runs of '*' give no empty tokens. "||abc^def$image" becomes "abc*def", tokens "abc" and
        // "def".
        StringTokenizer tokenizer = new StringTokenizer(newFilter, "*");
        while (tokenizer.hasMoreTokens()) {
            tokensList.add(tokenizer.nextToken());
        }

        String[] tokens = null;
        if (tokensList.size() > 0) {
            tokens = new String[tokensList.size()];
            tokens = tokensList.toArray(tokens);
            return new FilterPattern(tokens);
        }

        // A filter made only of separators yields null.
        return null;
    }
}
