/*
 * Fetches search suggestions for one query in the background, then on the UI thread adds one
 * button per suggestion to the activity's suggestion container. Results are dropped if the
 * activity's suggest query has changed meanwhile. Each button gets touch and context-menu
 * listeners that reach the activity through this task. An empty result for a long enough query
 * records a prefix through setNoSuggestPrefix.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.Button;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;
import com.syvofen.nakedbrowserpro.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SearchSuggestTask extends AsyncTask<Void, Integer, ArrayList<String>> {

    final NakedBrowserProActivity activity;
    private final String query;
    private final NakedBrowserProActivity menuActivity;

    public SearchSuggestTask(NakedBrowserProActivity activity, String query,
            NakedBrowserProActivity menuActivity) {
        super();
        this.activity = activity;
        this.query = query;
        this.menuActivity = menuActivity;
    }

    public ArrayList<String> fetchSuggestions(Void[] avoid) {
        // Runs on the background thread; the query is fixed when the task is built.
        return NakedBrowserProActivity.getSearchSuggestions(query);
    }

    public void showSuggestions(ArrayList<String> suggestions) {
        // ignore results for a query that is no longer current
        if (query.equals(NakedBrowserProActivity.getSuggestQuery())) {
            // With an empty list, only queries longer than seven characters record their first
            // eight. For example "abcdefghij" stores "abcdefgh", while a 7-character query records
            // nothing.
            if (suggestions.size() > 0) {
                LayoutInflater layoutinflater = (LayoutInflater) activity
                        .getSystemService("layout_inflater");
                for (Iterator<String> iterator = suggestions.iterator(); iterator
                        .hasNext();) {
                    String suggestion = iterator.next();
                    // Inflated against the suggestion parent for its layout parameters but not
                    // attached; addView below puts it in the container.
                    Button button = (Button) layoutinflater.inflate(
                            R.layout.search_suggest_button,
                            NakedBrowserProActivity.getSuggestParent(), false);
                    // fromHtml drops markup, so "<b>new</b> york" becomes "new york"; this plain
                    // text goes to both the touch listener and setupSuggestButton.
                    String text = Html.fromHtml(suggestion).toString();
                    button.setOnTouchListener(new SuggestTouchListener(this,
                            button, text));
                    NakedBrowserProActivity.setupSuggestButton(button, text);
                    button
                            .setOnCreateContextMenuListener(new SuggestContextMenuListener(
                                    this, menuActivity));
                    NakedBrowserProActivity.getSuggestContainer().addView(button);
                }

            } else if (query.length() > 7)
                NakedBrowserProActivity
                        .setNoSuggestPrefix(query.substring(0, 8));
        }
    }

    @Override
    public ArrayList<String> doInBackground(Void[] avoid) {
        return fetchSuggestions(avoid);
    }

    @Override
    public void onPostExecute(ArrayList<String> suggestions) {
        showSuggestions(suggestions);
    }
}
