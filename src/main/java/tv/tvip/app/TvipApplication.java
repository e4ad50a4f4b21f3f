/*
 * Keeps the running Application in a static field returned by getInstance, null until onCreate,
 * and at startup installs resources on Tvip set-top boxes or provisioning on other devices.
 */
package tv.tvip.app;

import android.app.Application;

public class TvipApplication extends Application
{
    private static final String TAG = "Tvip";
    private static TvipApplication _instance = null;

    public static TvipApplication getInstance() { 
    	return _instance; 
    }


    public boolean WIFI_SCAN_COMPLETED = false;

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;

        // install resources on Tvip STBs, provisioning otherwise
        if (JavaProxy.isTvipStb()) {
            JavaProxy.installResources();
        } else {
            JavaProxy.installProvisioning();
        }
    }
}
