/*
 * Drives BTConnectService through its start actions and Bluetooth broadcasts, and checks the
 * ordered ACTION_STATUS broadcasts it sends. The service works on its own HandlerThread; the test
 * takes that thread's looper by reflection and idles it by hand together with the main looper, so
 * timeouts pass by moving the worker's clock. A shadow adapter holds one bondable device whose
 * name matches the target, and a stub HID proxy records which device gets connected.
 */
package tv.tvip.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BTConnectServiceTest {

    /** The system's HID host proxy: BTConnectService finds connect and setPriority by reflection. */
    public static class HidProxy implements BluetoothProfile {
        /**
         * Set by connect, so tests can check which device the service chose.
         */
        public BluetoothDevice connected;

        /**
         * Records the device and reports the connection attempt as accepted.
         */
        public boolean connect(BluetoothDevice device) {
            connected = device;
            return true;
        }

        /**
         * Always accepts, since no test checks priorities.
         */
        public boolean setPriority(BluetoothDevice device, int priority) {
            return true;
        }

        public List<BluetoothDevice> getConnectedDevices() { return Collections.emptyList(); }

        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) { return Collections.emptyList(); }

        public int getConnectionState(BluetoothDevice device) { return STATE_DISCONNECTED; }

        public BluetoothAdapter getAdapter() { return null; }

        public void onServiceConnected(IBinder service) { }

        public void onServiceDisconnected() { }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final HidProxy mProxy = new HidProxy();
    private final BluetoothDevice mRemote = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    private BluetoothAdapter mAdapter;
    private ServiceController<BTConnectService> mController;
    private Looper mWorker;
    /**
     * Increases with each start(), so every onStartCommand call gets a new start id.
     */
    private int mStartId;

    @Before
    public void setUp() {
        // Both permissions are granted up front so the service's connect and scan calls are
        // allowed.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // This static flag outlives a service instance, so it is cleared here to stop a value left
        // by an earlier test from carrying over.
        BTConnectService.sServiceOnline = false;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setEnabled(true);
        // Registers mProxy as the adapter's proxy for profile 4, so the service's request for that
        // profile receives HidProxy.
        shadowOf(mAdapter).setProfileProxy(4, mProxy);
        // The name contains "Remote", the target that every start() sends, so this is the device a
        // scan should match.
        shadowOf(mRemote).setName("TVIP Remote");
        // setCreatedBond(true) makes createBond on this device succeed.
        shadowOf(mRemote).setCreatedBond(true);
        // Only create() is run; start actions are delivered by calling onStartCommand directly.
        mController = Robolectric.buildService(BTConnectService.class).create();
        // The worker looper is read from the private field mThread, so renaming that field breaks
        // every test here.
        mWorker = ((HandlerThread) ReflectionHelpers.getField(mController.get(), "mThread")).getLooper();
    }

    @After
    public void tearDown() {
        mController.destroy();
    }

    private void start(String action) {
        // Each start names "Remote" as EXTRA_TARGET and is processed at once through
        // run(Duration.ZERO).
        mController.get().onStartCommand(new Intent(action).putExtra(BTConnectService.EXTRA_TARGET, "Remote"), 0, ++mStartId);
        run(Duration.ZERO);
    }

    // Lets the worker and the main thread run, the clock moved on by the given time.
    private void run(Duration time) {
        // The worker runs first, with its clock moved on so that delayed tasks fall due. The main
        // looper runs next, which delivers broadcasts, and then the worker again for anything the
        // main thread handed back. With Duration.ZERO, only tasks already due run.
        shadowOf(mWorker).idleFor(time);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(mWorker).idle();
    }

    private void broadcast(String action) {
        // Every broadcast carries mRemote as EXTRA_DEVICE, as the service expects of Bluetooth
        // broadcasts.
        mApp.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, mRemote));
        run(Duration.ZERO);
    }

    /**
     * Collects the EXTRA_STATUS of every ACTION_STATUS broadcast in the order sent, skipping
     * others such as the test's own Bluetooth broadcasts.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (BTConnectService.ACTION_STATUS.equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(BTConnectService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    @Test
    public void connectFindsPairsAndConnectsTheTarget() {
        // INIT, then CONNECT, starts a scan. ACTION_FOUND for the matching device starts pairing,
        // and the bond-state change leads on to connecting and then connected.
        start(BTConnectService.ACTION_INIT);
        start(BTConnectService.ACTION_CONNECT);
        broadcast(BluetoothDevice.ACTION_FOUND);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        assertEquals(Arrays.asList(BTConnectService.STATUS_INIT, BTConnectService.STATUS_SCANNING,
                BTConnectService.STATUS_PAIRING, BTConnectService.STATUS_CONNECTING,
                BTConnectService.STATUS_CONNECTED), statuses());
        // Confirms that the service really connected the found device through the HID proxy, not
        // just reported that it did.
        assertSame(mRemote, mProxy.connected);
    }

    @Test
    public void leScanResultIsPaired() {
        start(BTConnectService.ACTION_INIT);
        start(BTConnectService.ACTION_CONNECT);
        // An LE scan result is handled like ACTION_FOUND: it starts pairing, which is the third
        // status after INIT and SCANNING, and the LE callback is unregistered.
        shadowOf(mAdapter).getSingleLeScanCallback().onLeScan(mRemote, 0, new byte[0]);
        run(Duration.ZERO);
        assertEquals(BTConnectService.STATUS_PAIRING, statuses().get(2));
        assertEquals(0, shadowOf(mAdapter).getLeScanCallbacks().size());
    }

    @Test
    public void bondedTargetsSkipTheScan() {
        // With the target already bonded, CONNECT never reaches SCANNING. While the device reports
        // itself connected, the status is just CONNECTED; once it does not, the statuses are
        // DISCONNECTED, CONNECTING and CONNECTED.
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(mRemote));
        start(BTConnectService.ACTION_INIT);
        shadowOf(mRemote).setConnected(true);
        start(BTConnectService.ACTION_CONNECT);
        shadowOf(mRemote).setConnected(false);
        start(BTConnectService.ACTION_CONNECT);
        assertEquals(Arrays.asList(BTConnectService.STATUS_INIT, BTConnectService.STATUS_CONNECTED,
                BTConnectService.STATUS_DISCONNECTED, BTConnectService.STATUS_CONNECTING,
                BTConnectService.STATUS_CONNECTED), statuses());
        assertSame(mRemote, mProxy.connected);
    }

    @Test
    public void scanThatFindsNothingEndsInNoDeviceAndReleasesTheRequest() {
        start(BTConnectService.ACTION_INIT);
        start(BTConnectService.ACTION_CONNECT);
        start(BTConnectService.ACTION_RESET); // dropped: the connect request still runs
        // After 60 seconds with no device found, the scan ends in NO_DEVICE. The next CONNECT
        // scans again, which shows the request was released rather than left held.
        run(Duration.ofSeconds(60));
        start(BTConnectService.ACTION_CONNECT);
        assertEquals(Arrays.asList(BTConnectService.STATUS_INIT, BTConnectService.STATUS_SCANNING,
                BTConnectService.STATUS_NO_DEVICE, BTConnectService.STATUS_SCANNING), statuses());
    }

    @Test
    public void resetRemovesTheBond() {
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(mRemote));
        // RESET on a bonded target removes the bond, leaving BOND_NONE, and reports NO_DEVICE.
        shadowOf(mRemote).setBondState(BluetoothDevice.BOND_BONDED);
        start(BTConnectService.ACTION_INIT);
        start(BTConnectService.ACTION_RESET);
        assertEquals(BluetoothDevice.BOND_NONE, mRemote.getBondState());
        assertEquals(Arrays.asList(BTConnectService.STATUS_INIT, BTConnectService.STATUS_NO_DEVICE), statuses());
    }

    @Test
    public void pairingThatNeverCompletesReleasesTheRequest() {
        start(BTConnectService.ACTION_INIT);
        start(BTConnectService.ACTION_CONNECT);
        broadcast(BluetoothDevice.ACTION_FOUND);
        // Once pairing has started, five seconds without a bond-state change give NOT_PAIRED,
        // after which a new CONNECT can start another scan.
        run(Duration.ofSeconds(5));
        start(BTConnectService.ACTION_CONNECT);
        assertEquals(Arrays.asList(BTConnectService.STATUS_INIT, BTConnectService.STATUS_SCANNING,
                BTConnectService.STATUS_PAIRING, BTConnectService.STATUS_NOT_PAIRED,
                BTConnectService.STATUS_SCANNING), statuses());
    }

    @Test
    public void adapterStateChangesBeforeInitAndUpdatesAfterTheTargetIsDroppedAreSafe() {
        // A state change arriving before INIT must produce no status and no failure.
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(mRemote));
        start(BTConnectService.ACTION_INIT);
        // The adapter goes off and then on after INIT, and the final UPDATE follows. The whole run
        // reports only INIT and a single NO_DEVICE.
        shadowOf(mAdapter).setState(BluetoothAdapter.STATE_OFF);
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        shadowOf(mAdapter).setState(BluetoothAdapter.STATE_ON);
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        start(BTConnectService.ACTION_UPDATE);
        assertEquals(Arrays.asList(BTConnectService.STATUS_INIT, BTConnectService.STATUS_NO_DEVICE), statuses());
    }

    @Test
    public void repeatedUpdatesMerge() {
        // Two UPDATE requests are sent before any INIT. After the worker runs for five seconds,
        // only one NO_DEVICE has been sent, so the requests were merged rather than each reported.
        start(BTConnectService.ACTION_UPDATE);
        start(BTConnectService.ACTION_UPDATE);
        run(Duration.ofSeconds(5));
        assertEquals(Collections.singletonList(BTConnectService.STATUS_NO_DEVICE), statuses());
    }
}
