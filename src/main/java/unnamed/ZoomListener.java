package unnamed;

import android.widget.ZoomButtonsController;

import com.syvofen.nakedbrowserpro.MyWebView;

public class ZoomListener implements ZoomButtonsController.OnZoomListener {

    final MyWebView webview;

    public ZoomListener(MyWebView mywebview) {
        webview = mywebview;
    }

    public void onVisibilityChanged(boolean flag) {
    }

    /**
     * true zooms in and false zooms out. Visibility changes need no action.
     */
    public void onZoom(boolean flag) {
        if (flag)
            webview.zoomIn();
        else
            webview.zoomOut();
    }
}
