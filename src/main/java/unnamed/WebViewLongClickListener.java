package unnamed;

import android.view.View;
import android.webkit.WebView;

import com.syvofen.nakedbrowserpro.MyWebView;
import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class WebViewLongClickListener implements View.OnLongClickListener {

    final MyWebView v;

    public WebViewLongClickListener(MyWebView view) {
        v = view;
    }

    /**
     * Returning true eats the long press, so no text selection starts. That happens only when the
     * preference is off, the hit type is UNKNOWN_TYPE and the tab is not suspended.
     */
    public boolean onLongClick(View view) {
        WebView.HitTestResult hittestresult;
        if (!NakedBrowserProActivity.prefs
                .getBoolean("longpresstextselect", true)
                && (hittestresult = v.getHitTestResult()) != null
                && hittestresult.getType() == WebView.HitTestResult.UNKNOWN_TYPE
                && !MyWebView.getTab(v).suspended)
            return true;
        return false;
    }
}
