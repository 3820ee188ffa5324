/*
 * Passes system network broadcasts on to the browser activity. A CONNECTIVITY_CHANGE sets the
 * activity's connectivity flag to the inverse of the "noConnectivity" extra, so a missing extra
 * counts as connected. A wifi STATE_CHANGE whose network is connected marks wifi as connected. A
 * CONNECTIVITY_CHANGE about a wifi network that is not connected marks wifi as disconnected. Any
 * other state or network type leaves the wifi flag as it was.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public class ConnectivityReceiver extends BroadcastReceiver {

    final NakedBrowserProActivity activity;

    public ConnectivityReceiver(NakedBrowserProActivity activity) {
        super();
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkinfo = (NetworkInfo) intent
                .getParcelableExtra("networkInfo");
        if (intent.getAction().equals(
                "android.net.conn.CONNECTIVITY_CHANGE"))
            NakedBrowserProActivity.setConnectivity(activity, !intent
                    .getBooleanExtra("noConnectivity", false));
        if (intent.getAction().equals(
                "android.net.wifi.STATE_CHANGE")) {
            if (networkinfo.isConnected())
                NakedBrowserProActivity.setWifiConnected(true);
        } else if (intent.getAction().equals(
                "android.net.conn.CONNECTIVITY_CHANGE")
                && networkinfo.getType() == ConnectivityManager.TYPE_WIFI
                && !networkinfo.isConnected())
            NakedBrowserProActivity.setWifiConnected(false);
    }
}
