/*
 * Routes zoom-button presses to the web view, calling zoomIn or zoomOut for each press; visibility
 * changes are ignored.
 */
package unnamed;

import android.widget.ZoomButtonsController;

import com.syvofen.nakedbrowserpro.MyWebView;

public class ZoomListener implements ZoomButtonsController.OnZoomListener {

    final MyWebView webview;

    public ZoomListener(MyWebView webview) {
        this.webview = webview;
    }

    public void onVisibilityChanged(boolean visible) {
    }

    public void onZoom(boolean zoomIn) {
        if (zoomIn)
            webview.zoomIn();
        else
            webview.zoomOut();
    }
}
