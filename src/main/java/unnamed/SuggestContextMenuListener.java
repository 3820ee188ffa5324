/*
 * Builds the long-press menu of a suggestion button. The button's text goes into the shared
 * contextText and becomes the menu title, and one item is added per entry of getSuggestMenuItems.
 * Item clicks go to the activity given here.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

class SuggestContextMenuListener implements View.OnCreateContextMenuListener {

    final SearchSuggestTask task;
    private final NakedBrowserProActivity activity;

    SuggestContextMenuListener(SearchSuggestTask task,
            NakedBrowserProActivity activity) {
        this.task = task;
        this.activity = activity;
    }

    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        NakedBrowserProActivity.contextText = ((Button) view).getText()
                .toString();
        menu.setHeaderTitle(NakedBrowserProActivity.contextText);
        for (int i = 0; i < NakedBrowserProActivity
                .getSuggestMenuItems(task.activity).length; i++) {
            // Item ids start at 600, so the third entry gets 602; the title is the first column of
            // each entry.
            android.view.MenuItem item = menu.add(0, 600 + i, 0,
                    NakedBrowserProActivity.getSuggestMenuItems(task.activity)[i][0]);
            item.setOnMenuItemClickListener(activity);
        }

    }
}
