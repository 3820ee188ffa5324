/*
 * The browser's URL bar. It adds copy, paste, go, download, open-elsewhere and share entries to
 * the context menu, each handled by the activity as a menu click listener with ids 303 to 308.
 * Enter submits the URL, Back ends editing, and Escape goes to the activity. While D-pad
 * navigation is flagged, focus changes and programmatic text updates are ignored. The activity,
 * focus and navigation state are static, so they are shared by every instance.
 */
package com.syvofen.nakedbrowserpro;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public final class MyEditText extends EditText implements View.OnCreateContextMenuListener, View.OnFocusChangeListener {
  /**
   * White by default. It is protected so other code may change it. The secure colour is a light
   * yellow.
   */
  protected static int normalBackground = Color.WHITE;
  private static final int secureBackground = Color.rgb(255, 255, 153);
  private static NakedBrowserProActivity activity;
  private static boolean focused;
  protected static boolean navigating;
  public View frame; // the view around the bar, set by the activity
  final FocusMover focusMover = new FocusMover();

  public MyEditText(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    // The context must be NakedBrowserProActivity, or this cast throws ClassCastException.
    activity = (NakedBrowserProActivity) context;
    setOnCreateContextMenuListener(this);
  }

  public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    if (Build.VERSION.SDK_INT < 24) {
      contextMenu.setHeaderTitle("");
    }

    int size = contextMenu.size();
    boolean hasCopyAll = false;
    boolean hasPaste = false;
    boolean hasShare = false;

    for (int i = 0; i < size; i++) {
      // Titles are compared in lower case so system items match regardless of case. An entry is
      // added only when the system lacks it, avoiding duplicates. "Copy all" also needs non-empty
      // text.
      String title = contextMenu.getItem(i).getTitle().toString().toLowerCase();

      if (title.equals("copy all")) {
        hasCopyAll = true;
      } else if (title.equals("paste")) {
        hasPaste = true;
      } else if (title.startsWith("share")) {
        hasShare = true;
      }
    }

    if (!hasCopyAll && getText().length() > 0) {
      contextMenu.add(0, 303, 0, "Copy all").setOnMenuItemClickListener(activity);
    }

    if (!hasPaste) {
      contextMenu.add(0, 307, 0, "Clear & paste").setOnMenuItemClickListener(activity);
    }

    // These three entries are added every time.
    contextMenu.add(0, 306, 0, "CLEAR, PASTE & GO").setOnMenuItemClickListener(activity);
    contextMenu.add(0, 304, 0, "Download").setOnMenuItemClickListener(activity);
    contextMenu.add(0, 308, 0, "Open in alternate app").setOnMenuItemClickListener(activity);

    if (!hasShare) {
      contextMenu.add(0, 305, 0, "Share").setOnMenuItemClickListener(activity);
    }
  }

  /**
   * Runs only when registered as a focus listener. Gaining focus restores the normal colour and
   * notifies the activity, and also signals text focus when text is present. Losing focus ends URL
   * editing.
   */
  public void onFocusChange(View view, boolean hasFocus) {
    focused = hasFocus;

    if (!navigating) {
      if (focused) {
        NakedBrowserProActivity.onUrlBarFocused();
        super.setBackgroundColor(normalBackground);

        if (getText().length() > 0) {
          activity.onUrlTextFocused();
        }
      } else {
        NakedBrowserProActivity.onUrlBarUnfocused();
        NakedBrowserProActivity.endUrlEditing();
      }
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_DPAD_DOWN:
        navigating = true;
        break;
      // Enter submits and consumes the key, unless pendingData equals the cookie overlay marker.
      // In that case it counts as navigation and goes to the default handling.
      case KeyEvent.KEYCODE_ENTER:
        if (NakedBrowserProActivity.pendingData != null && NakedBrowserProActivity.pendingData.equals("cookie overlay mode")) {
          navigating = true;
        } else {
          activity.submitUrl();
          return true;
        }
    }

    // KEYCODE_ESCAPE exists only from SDK 11.
    if (Build.VERSION.SDK_INT > 10 && keyCode == KeyEvent.KEYCODE_ESCAPE) {
      activity.onEscapeKey();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Back is caught before the keyboard sees it, so editing ends and focus moves down instead of
    // the keyboard just closing.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      NakedBrowserProActivity.endUrlEditing();
      NakedBrowserProActivity.urlBar.focusMover.moveFocus(View.FOCUS_DOWN);
      NakedBrowserProActivity.onUrlBarUnfocused();
      activity.onBackFromUrlBar();
      return true;
    }

    return super.onKeyPreIme(keyCode, event);
  }

  public void setSecure(boolean isSecure) {
    // Works on the static urlBar's frame, not this instance's. The drawable is cleared first so
    // the plain colour shows.
    NakedBrowserProActivity.urlBar.frame.setBackgroundDrawable(null);

    if (isSecure) {
      super.setBackgroundColor(secureBackground);
      NakedBrowserProActivity.urlBar.frame.setBackgroundColor(secureBackground);
    } else {
      super.setBackgroundColor(normalBackground);
      NakedBrowserProActivity.urlBar.frame.setBackgroundColor(normalBackground);
    }
  }

  protected void setTextIfNotInEdit(String text) {
    // If in edit, don't set text because it will stomp what the user is typing.
    if (!focused && !navigating) {
      super.setText(text);
    }
  }
}
