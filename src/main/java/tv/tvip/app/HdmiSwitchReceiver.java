/*
 * Reads the boolean "state" extra from each received intent, taking false when the extra is
 * absent.
 */
package tv.tvip.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives device HDMI connection state changes
 */

public class HdmiSwitchReceiver extends BroadcastReceiver {
    public HdmiSwitchReceiver() {

    }

    public static String TAG = "HdmiSwitchReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getBooleanExtra("state", false);
    }
}
