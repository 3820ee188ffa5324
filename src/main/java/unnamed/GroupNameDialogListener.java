/*
 * Confirms the dialog for creating or renaming a bookmark group. An empty name, or one already in
 * groupNames, is refused with a message that differs for create and rename. A new group is
 * appended to groupNames with an empty list in groupBookmarks, then expanded and made the move
 * target. A rename updates groupNames and the group field of each bookmark in the group. Both
 * paths then refresh the list and save.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;

class GroupNameDialogListener implements DialogInterface.OnClickListener {
    final BookmarkAdapter adapter;
    private final EditText nameField;
    // Index of the group being renamed, negative when creating a new group
    private final int groupIndex;

    GroupNameDialogListener(BookmarkAdapter bookmarkAdapter, EditText editText, int index) {
        this.adapter = bookmarkAdapter;
        this.nameField = editText;
        this.groupIndex = index;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        String name = this.nameField.getText().toString();
        // The check is exact and case-sensitive. It also matches the group's own current name, so
        // renaming a group to the same name is refused.
        if (BookmarkAdapter.groupNames.indexOf(name) > -1) {
            if (this.groupIndex < 0) {
                BookmarkAdapter.activity.showMessage("Cannot create. Group name already used.");
                return;
            } else {
                BookmarkAdapter.activity.showMessage("Cannot rename. Group name already used.");
                return;
            }
        } else if (name.length() == 0) {
            BookmarkAdapter.activity.showMessage("Group name required.");
            return;
        } else {
            if (this.groupIndex < 0) {
                BookmarkAdapter.groupNames.add(name);
                BookmarkAdapter.groupBookmarks.add(new ArrayList());
                // getGroupCount() - 1 is taken as the new group's position, the last slot after
                // the append.
                BookmarkAdapter.bookmarkList.expandGroup(this.adapter.getGroupCount() - 1);
                this.adapter.moveToGroup(this.adapter.getGroupCount() - 1);
            } else {
                BookmarkAdapter.groupNames.set(this.groupIndex, name);
                Iterator it = ((ArrayList) BookmarkAdapter.groupBookmarks.get(this.groupIndex)).iterator();
                while (it.hasNext()) {
                    ((TsvRecord) it.next()).group = name;
                }
            }
            this.adapter.notifyDataSetChanged();
            this.adapter.saveBookmarks();
            return;
        }
    }
}
