/*
 * Checks which asset folder the application installs at start-up depending on the manufacturer,
 * and that a Wi-Fi scan-results broadcast sets WIFI_SCAN_COMPLETED.
 */
package tv.tvip.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TvipApplicationTest {

    @Test
    public void startInstallsProvisioningOffABoxAndResourcesOnABox() throws Exception {
        // Robolectric has already run onCreate once with the default manufacturer, which is not
        // TVIP, so only provisioning is installed at this point.
        TvipApplication app = (TvipApplication) RuntimeEnvironment.getApplication();
        File provisioning = new File(app.getFilesDir(), "provisioning/README.txt");
        File resources = new File(app.getFilesDir(), "resources/README.txt");
        // The copy is checked by comparing the asset stream's available() with the copied file's
        // length.
        assertEquals(app.getAssets().open("provisioning/README.txt").available(), provisioning.length());
        assertFalse(resources.exists());

        // Lower case still counts as a box, because JavaProxy.isTvipStb compares ignoring case;
        // calling onCreate again then installs resources.
        ShadowBuild.setManufacturer("tvip");
        app.onCreate();
        assertEquals(app.getAssets().open("resources/README.txt").available(), resources.length());
    }

    @Test
    public void scanResultsSetWifiScanCompleted() {
        TvipApplication app = (TvipApplication) RuntimeEnvironment.getApplication();
        // The broadcast reaches the receiver only when the main looper is idled.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.WIFI_SCAN_COMPLETED);
    }
}
