/*
 * Connects one browser tab's WebView to the activity. Some page events are handled directly, such
 * as geolocation, custom views and file choosers. Others are posted as numbered messages to the
 * activity's shared static handler, such as new windows, closing and focus requests. JavaScript
 * alert, confirm and prompt dialogs share a rate limit: createDialogBuilder refuses dialogs while
 * paused, and showJsDialog offers a pause button when dialogs come in quick succession. Both read
 * and update lastPopupTime. A popup window opens only in the selected tab, and only on a user
 * gesture, a recent bookmarklet run or the user's approval.
 */
package com.syvofen.nakedbrowserpro;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;

import unnamed.HistoryAdapter;
import unnamed.BrowserTab;
import unnamed.JsCancelClickListener;
import unnamed.JsPromptCancelClickListener;
import unnamed.JsPromptConfirmClickListener;
import unnamed.JsCancelListener;
import unnamed.JsBlockDialogClickListener;
import unnamed.DialogMessageClickListener;
import unnamed.MessageSendClickListener;

public final class ChromeClient extends WebChromeClient {
  /**
   * Static, so every constructor call replaces it for all ChromeClient instances. Dialogs, prompts
   * and choosers use whichever activity was passed last.
   */
  private static NakedBrowserProActivity activity;

  private BrowserTab tab;
  /**
   * Cleared by createDialogBuilder and set only through setPopupsPaused. lastPopupTime holds the
   * millis at which the last JavaScript dialog was shown.
   */
  private boolean popupsPaused;
  private long lastPopupTime;

  public ChromeClient(NakedBrowserProActivity activity, BrowserTab tab) {
    ChromeClient.activity = activity;
    this.tab = tab;
  }

  /**
   * Returns null and cancels the JavaScript result while paused and the last shown dialog is under
   * 60 s old, so callers must check for null. Example: last dialog at 0, new one at 30000 gives
   * null; at 60000 the pause is cleared and a builder is returned. Cancelled dialogs don't update
   * lastPopupTime, so a pause ends 60 s after the last dialog that was actually shown.
   */
  private AlertDialog.Builder createDialogBuilder(long currentTime, JsResult jsResult) {
    AlertDialog.Builder dialogBuilder = null;

    if (popupsPaused && (currentTime-lastPopupTime < 60000)) {
      jsResult.cancel();
    } else {
      popupsPaused = false;
      dialogBuilder = new AlertDialog.Builder(activity);
    }

    return dialogBuilder;
  }

  /**
   * Shows the text in an inflated EditText so it can be selected and copied. The plain message is
   * cleared so only the view shows.
   */
  private void setDialogText(AlertDialog.Builder dialogBuilder, String text) {
    LayoutInflater layoutInflater = LayoutInflater.from(activity);
    View selectableTextView = layoutInflater.inflate(R.layout.selectable_text_dialog, (ViewGroup) activity.findViewById(R.id.showText));
    EditText selectableText = (EditText)selectableTextView.findViewById(R.id.showText);
    dialogBuilder.setMessage(null);
    selectableText.setText(text);
    dialogBuilder.setView(selectableTextView);
  }

  /**
   * The title is the page URL, or "" when null, followed by " JavaScript alert", "confirm" or
   * "prompt". input is null for alert and confirm. The pause button appears only when the previous
   * dialog was under 15 s ago, so the second of two rapid dialogs offers it. lastPopupTime is
   * stored before show so the next call measures from this dialog.
   */
  private void showJsDialog(AlertDialog.Builder dialogBuilder, String title, String jsDialogType, String message, EditText input, long currentTime, JsResult jsResult) {
    dialogBuilder.setTitle(NakedBrowserProActivity.valueOrDefault(title, "") + " JavaScript " + jsDialogType)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, new JsPromptConfirmClickListener(this, input, jsResult))
      .setOnCancelListener(new JsCancelListener(this, jsResult, input));

    if (currentTime - lastPopupTime < 15000) {
      dialogBuilder.setNeutralButton("Pause these popups", new JsBlockDialogClickListener(this, jsResult, input));
    }

    lastPopupTime = currentTime;
    dialogBuilder.show();
  }

  private void postTabMessage(Message message) {
    // Packs [message, tab] in that order into a two-element list, sent with what code 120.
    ArrayList toPass = new ArrayList(2);
    toPass.add(message);
    toPass.add(tab);
    NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler.obtainMessage(120, toPass));
  }

  /**
   * These static helpers take the instance explicitly, so outside classes can post a message or
   * change the pause flag.
   */
  public static void dispatchMessage(ChromeClient chromeClient, Message msg) {
    chromeClient.postTabMessage(msg);
  }

  public static void setPopupsPaused(ChromeClient chromeClient, boolean popupsPaused) {
    chromeClient.popupsPaused = popupsPaused;
  }

  @Override
  public void getVisitedHistory(ValueCallback callback) {
    // Hands WebView the URLs known to HistoryAdapter, used for styling visited links.
    callback.onReceiveValue(HistoryAdapter.getUrls());
  }

  @Override
  public void onCloseWindow(WebView window) {
    if (tab != null) {
      NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler.obtainMessage(119, tab));
    }
  }

  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    return true;
  }

  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    // Only the selected tab may open windows. Background tabs are refused outright.
    if (!tab.selected) {
      return false;
    }

    // On SDK above 20, a pendingData value of the form "nbmlet:<tab id>\n<millis>" counts as a user
    // gesture if it names this tab and is under 7 s old. The id starts at index 7, right after the
    // 7-character prefix.
    if (Build.VERSION.SDK_INT > 20) {
      if (NakedBrowserProActivity.pendingData != null) {
        if (NakedBrowserProActivity.pendingData.startsWith("nbmlet:")) {
          int idEnd = NakedBrowserProActivity.pendingData.indexOf('\n');
          // startsWith guarantees the first 7 characters hold no newline, so idEnd is either -1 or
          // at least 7; the check rejects only a missing newline. A timestamp part that isn't a
          // number makes Long.valueOf throw NumberFormatException, which is not caught.
          if (idEnd > 0 && NakedBrowserProActivity.pendingData.substring(7, idEnd).equals(tab.getTabId())) {
            long currentTime = System.currentTimeMillis();
            long bookmarkTime = Long.valueOf(NakedBrowserProActivity.pendingData.substring(idEnd+1));
            // Example: stored time 1000 and now 7999 gives 6999 < 7000, so this counts as a
            // gesture; at 8000 it does not.
            if ((currentTime-bookmarkTime) < 7000) {
              isUserGesture = true;
            }
          }
        }
      }
    }

    // On a gesture, resultMsg goes to the activity and true tells WebView a window will be
    // supplied. Otherwise the "allowpopups" preference decides: false blocks and returns false,
    // true asks the user, and either button's listener gets resultMsg.
    if (isUserGesture) {
      postTabMessage(resultMsg);
      return true;
    } else {
      if (!NakedBrowserProActivity.preferences.getBoolean("allowpopups", false)) {
        activity.showMessage("Blocking popup.");
        return false;
      } else {
        new AlertDialog.Builder(activity)
          .setMessage("Allow site to display a popup window?")
          .setPositiveButton(android.R.string.ok, new DialogMessageClickListener(this, resultMsg))
          .setNegativeButton(android.R.string.cancel, new MessageSendClickListener(this, resultMsg)).show();
        return true;
      }
    }
  }

  @Override
  public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                      long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    // Grants 1.5 times the estimate, truncated, capped at 524288. Example: 200000 gives 300000;
    // 400000 would give 600000, so it is capped.
    long newQuota = (long)(estimatedSize*1.5);
    if (newQuota > 524288) {
      newQuota = 524288;
    }
    quotaUpdater.updateQuota(newQuota);
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    // For an unselected tab the callback is never invoked, so no permission is granted or denied.
    if (tab.selected) {
      activity.showGeolocationPrompt(origin, callback);
    }
  }

  @Override
  public void onHideCustomView() {
    // pendingData may be null. The caught exception then only skips message 1222, and 116 is always
    // sent.
    if (Build.VERSION.SDK_INT > 19) {
      try {
        if (NakedBrowserProActivity.pendingData.startsWith("s:")) {
          NakedBrowserProActivity.handler.sendEmptyMessage(1222);
        }
      } catch (NullPointerException e) {}
    }
    NakedBrowserProActivity.handler.sendEmptyMessage(116);
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult jsResult) {
    String jsString = "alert";
    long currentTime = System.currentTimeMillis();
    AlertDialog.Builder dialogBuilder = createDialogBuilder(currentTime, jsResult);

    if (dialogBuilder != null) {
      // Messages of 100 or more characters go into the selectable view. message is nulled so the
      // text isn't set twice.
      if (message != null && message.length() > 99) {
        setDialogText(dialogBuilder, message);
        message = null;
      }

      showJsDialog(dialogBuilder, url, jsString, message, null, currentTime, jsResult);
    }
    // Returns true even when createDialogBuilder cancelled the result, so WebView never shows its
    // own dialog.
    return true;
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message, JsResult jsResult) {
    String jsString = "confirm";
    long currentTime = System.currentTimeMillis();
    AlertDialog.Builder dialogBuilder = createDialogBuilder(currentTime, jsResult);

    if (dialogBuilder != null) {
      dialogBuilder.setNegativeButton(android.R.string.cancel, new JsCancelClickListener(this, jsResult));
      showJsDialog(dialogBuilder, url, jsString, message, null, currentTime, jsResult);
    }
    return true;
  }

  @Override
  public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult jsResult) {
    String jsString = "prompt";
    long currentTime = System.currentTimeMillis();
    AlertDialog.Builder dialogBuilder = createDialogBuilder(currentTime, jsResult);

    if (dialogBuilder != null) {
      // Prefilled with the default and fully selected so typing replaces it. It is passed to
      // showJsDialog so the OK listener can read it.
      EditText input = new EditText(activity);

      input.setText(defaultValue);
      input.selectAll();
      activity.onPromptShown();
      dialogBuilder.setView(input)
        .setNegativeButton(android.R.string.cancel, new JsPromptCancelClickListener(this, jsResult));
      showJsDialog(dialogBuilder, url, jsString, message, input, currentTime, jsResult);
    }
    return true;
  }

  @Override
  public void onProgressChanged(WebView view, int newProgress) {
    tab.setProgress(newProgress);
  }

  @Override
  public void onReceivedTitle(WebView view, String title) {
    String currentUrl = null;

    // Any NullPointerException while reading the URL is ignored. tab.url then keeps its previous
    // value, and that value is what history records below.
    try {
      currentUrl = view.getUrl();
      if (currentUrl != null) {
        tab.setUrl(currentUrl);
      }
    } catch (NullPointerException e) {}

    tab.setTitle(title);

    // A visit is recorded only when history is on and the URL isn't excluded. The title view is
    // refreshed only while the tab list is shown.
    if (NakedBrowserProActivity.historyEnabled) {
      if (!NakedBrowserProActivity.isHistoryExcluded(tab.url)) {
        HistoryAdapter.recordVisit(tab.url, title);
        tab.addHistory(tab.url);
      }
    }

    if (NakedBrowserProActivity.tabListShown) {
      tab.refreshTitleView();
    }
  }

  @Override
  public void onRequestFocus(WebView view) {
    if (!tab.selected) {
      // A focus request from a background tab posts what code 120's neighbour 121 with the tab.
      // The selected tab needs nothing.
      NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler.obtainMessage(121, tab));
    }
  }

  /**
   * Not an override of WebChromeClient. It only clears the tab's suspended flag.
   */
  public void onSelectionDone(WebView webView) {
    tab.suspended = false;
  }

  @Override
  public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
    if (tab.selected) {
      activity.showCustomView(view, requestedOrientation, callback);
    }
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    if (tab.selected) {
      // The two-argument form passes -1 as the requested orientation.
      activity.showCustomView(view, -1, callback);
    }
  }

  /* The file field's call on Android 5 and later: the picked file, or null, reaches the page as an array. */
  @Override
  public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
    // Adapts the single-Uri callback to the array form: a null file gives null, otherwise a
    // one-element array. If an upload is already pending, the wrapper is never called.
    openFileChooser(new ValueCallback<Uri>() {
      public void onReceiveValue(Uri file) {
        filePathCallback.onReceiveValue(file == null ? null : new Uri[] {file});
      }
    }, "", "");
    return true;
  }

  public void openFileChooser(ValueCallback callback) {
    openFileChooser(callback, "", "");
  }

  public void openFileChooser(ValueCallback callback, String acceptType) {
    openFileChooser(callback, "", "");
  }

  public void openFileChooser(ValueCallback callback, String acceptType, String capture) {
    // An unselected tab gets null at once. Only one upload may be pending, in the static
    // fileUploadCallback. Requests made while it is set get no reply. The result arrives in the
    // activity under request code 901.
    if (!tab.selected) {
      callback.onReceiveValue(null);
    } else {
      if (NakedBrowserProActivity.fileUploadCallback == null) {
        NakedBrowserProActivity.fileUploadCallback = callback;
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType("*/*");
        activity.showMessage("Not all file choosers work");
        activity.startActivityForResult(Intent.createChooser(fileIntent, "OI File Manager (free, open source) works!"), 901);
      }
    }
  }
}
