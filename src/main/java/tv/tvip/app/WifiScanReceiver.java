/*
 * Sets the application's scan-completed flag on every broadcast it receives, without reading the
 * intent.
 */
package tv.tvip.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiScanReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context c, Intent intent) {
        TvipApplication.getInstance().WIFI_SCAN_COMPLETED = true;
    }
}
