package com.syvofen.nakedbrowserpro;

/**
 * Moves focus off the URL bar, to the current tab's page when there is one.
 */
final class FocusMover {
  void moveFocus(int direction) {
    if (NakedBrowserProActivity.currentTab != null && NakedBrowserProActivity.currentTab.webView != null) {
      NakedBrowserProActivity.currentTab.webView.requestFocusSafe(direction);
    } else {
      NakedBrowserProActivity.urlBar.clearFocus();
    }
  }
}
