/*
 * Powers on the Bluetooth adapter, finds a device whose name or address contains a target string,
 * pairs it and connects it through the HID host profile proxy, broadcasting each stage as
 * ACTION_STATUS. onStartCommand turns actions into messages for a handler on a private
 * HandlerThread, which runs the steps: INIT and INIT_2 fetch adapter and proxy and must come
 * first, PRESCAN connects a bonded match or starts a scan, and a scan match leads to PAIR,
 * BONDING_SUCCESS and CONNECT. Delayed check messages serve as timeouts. A broadcast receiver and
 * an LE scan callback post discovery and bond events back, sharing the flags and mFoundDevice with
 * the worker thread.
 */
package tv.tvip.app;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that finds, pairs and connects the targeted Bluetooth remote and
 * reports its state through ACTION_STATUS broadcasts.
 */

public class BTConnectService extends Service {
    public BTConnectService() {
    }

    /**
     * Actions accepted by onStartCommand; INIT, CONNECT and RESET read EXTRA_TARGET, while UPDATE
     * reuses whatever target is already stored.
     */
    public final static String ACTION_INIT = "tv.tvip.app.service.BT_INIT";
    public final static String ACTION_CONNECT = "tv.tvip.app.service.BT_CONNECT";
    public final static String ACTION_UPDATE = "tv.tvip.app.service.BT_UPDATE";
    public final static String ACTION_RESET = "tv.tvip.app.service.BT_RESET";
    /**
     * Action of every outgoing broadcast built by sendStatus, which carries EXTRA_STATUS and, when
     * a device is known, EXTRA_ADDRESS and EXTRA_NAME.
     */
    public final static String ACTION_STATUS = "tv.tvip.app.service.BT_STATUS";
    public final static String EXTRA_TARGET = "target";
    public final static String EXTRA_STATUS = "status";
    public final static String EXTRA_ADDRESS = "address";
    public final static String EXTRA_NAME = "name";

    /**
     * Values placed under EXTRA_STATUS; receivers compare these exact strings, so changing one
     * changes the broadcast contract.
     */
    public final static String STATUS_ERROR = "error";
    public final static String STATUS_INIT = "init";
    public final static String STATUS_SCANNING = "scanning";
    public final static String STATUS_PAIRING = "pairing";
    public final static String STATUS_CONNECTING = "connecting";
    public final static String STATUS_CONNECTED = "connected";
    public final static String STATUS_DISCONNECTED = "disconnected";
    public final static String STATUS_NOT_PAIRED = "not paired";
    public final static String STATUS_NO_DEVICE = "no device";

    // manager flow
    private final static int MESSAGE_ERROR = -1;
    // init service
    private final static int MESSAGE_INIT = 1;
    /**
     * Posted only after enableBluetooth returned true, to request the HID host proxy. The codes
     * are not in step order, but each must stay distinct because handleMessage switches on them.
     */
    private final static int MESSAGE_INIT_2 = 101;
    // scanning
    private final static int MESSAGE_PRESCAN = 2;
    /**
     * SCAN_ON starts LE scanning and classic discovery together; SCAN_OFF stops both.
     */
    private final static int MESSAGE_SCAN_ON = 3;
    private final static int MESSAGE_SCAN_OFF = 5;
    // pairing
    private final static int MESSAGE_PAIR = 4;
    // unpairing
    private final static int MESSAGE_UNPAIR = 104;
    // connect
    private final static int MESSAGE_CONNECT = 9;
    /**
     * Not handled by any case, so posting it would only reach the default log line.
     */
    private final static int MESSAGE_CONNECT_SUCCESS = 10;
    // checkin
    private final static int MESSAGE_CHECK_POWER = 6;
    /**
     * Timeout posted DELAY_BONDING after a bond request; removed by BONDING_SUCCESS when the bond
     * completes first.
     */
    private final static int MESSAGE_BONDING_CHECK = 7;
    private final static int MESSAGE_BONDING_SUCCESS = 8;
    /**
     * Scan timeout posted DELAY_SCAN after scanning starts.
     */
    private final static int MESSAGE_CHECK_SCAN = 103;
    /**
     * Read-only status query; it never sets or clears mInProgress.
     */
    private final static int MESSAGE_UPDATE = 102;

    /**
     * Sixty seconds of scanning before CHECK_SCAN stops it and ends the request.
     */
    private final static long DELAY_SCAN = 60 * 1000L;
    /**
     * The bond must reach BOND_BONDED within 5 s, or BONDING_CHECK ends the request.
     */
    private final static long DELAY_BONDING = 5 * 1000L;
    /**
     * Delay for RESET and UPDATE while the adapter is powering on or the service is not yet
     * online.
     */
    private final static long DELAY_RESET = 5 * 1000L;
    /**
     * Pause between removing a bond and the PRESCAN that follows it.
     */
    private final static long DELAY_REMOVE = 3 * 1000L;
    /**
     * Used both as the power-on timeout and as the delay before PRESCAN when the adapter is not
     * ready.
     */
    private final static long DELAY_INIT = 5 * 1000L;

    /**
     * Static, so it outlives this instance. Set by INIT_2 or the STATE_ON broadcast, cleared when
     * the adapter turns off and in onDestroy; while set, ACTION_INIT is skipped.
     */
    public static boolean sServiceOnline = false; // is service online after init
    /**
     * Set only when enable() accepted a power-on request; cleared by STATE_ON or by the adapter
     * turning off.
     */
    private boolean mBtPoweringOn = false; // adapter is being switched on
    /**
     * Gates both discovery callbacks, so results arriving after scanOff are ignored.
     */
    private boolean mScanning = false; // scanning status
    /**
     * Set in pair() before createBond; the bond broadcast is only acted on while it is set.
     */
    private boolean mBonding = false; // flag to indicate bonding in progress
    /**
     * While set, onStartCommand drops every action. Cleared when CONNECT finishes, a scan or a bond
     * times out, MESSAGE_ERROR runs, or PRESCAN finds the target already connected.
     */
    private boolean mInProgress = false; // flag to indicate user started action (config, reset, connect, etc) is in progress

    // adapter
    private BluetoothAdapter mAdapter;
    // HID BT device service proxy
    private Object mProxy;
    // HID BT device proxy listener
    private BluetoothProfile.ServiceListener mServiceListener;
    // BT event broadcast listeners
    private BroadcastReceiver mBroadcastReceiver;
    // targeted device name or address part
    private String mTarget;
    // found target device
    private BluetoothDevice mFoundDevice;
    // device le scann callback
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    // worker thread of the message handler
    private HandlerThread mThread;

    /**
     * Returns null, so clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the worker thread and its handler before the receiver and LE callback, because both
     * post to mServiceHandler. The adapter is not fetched here; that waits for MESSAGE_INIT.
     */
    @Override
    @SuppressLint ("HandlerLeak")
    public void onCreate() {

        Log.d(BTConnectService.TAG, "onCreate");
        // All handleMessage work runs on this thread, keeping Bluetooth calls and delays off the
        // main thread.
        mThread = new HandlerThread("BTConnectServiceThread");
        mThread.start();
        mServiceHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {

                switch (message.what) {

                    // enableBluetooth may only start powering on; INIT_2 still runs at once, and
                    // if the adapter is not yet enabled, sServiceOnline is left for the STATE_ON
                    // broadcast to set.
                    case MESSAGE_INIT:
                        Log.d(BTConnectService.TAG, "handleMessage: init");
                        sendStatus(BTConnectService.ACTION_STATUS,
                                BTConnectService.EXTRA_STATUS,
                                BTConnectService.STATUS_INIT,
                                null);
                        if (enableBluetooth()) {
                            mServiceHandler.sendEmptyMessage(BTConnectService.MESSAGE_INIT_2);
                        } else {
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_ERROR,
                                    null);
                        }
                        break;

                    case MESSAGE_INIT_2:
                        Log.d(BTConnectService.TAG, "handleMessage: init 2");
                        // A true result only means the proxy request was accepted; mProxy itself
                        // arrives later in onServiceConnected.
                        if (setProfileProxy()) {
                            if (mAdapter != null && mAdapter.isEnabled()) {
                                sServiceOnline = true;
                            }
                        }
                        break;

                    // Three outcomes: connected if the bonded target reports connected,
                    // disconnected if it is bonded but not connected, and no device if no bonded
                    // device matches.
                    case MESSAGE_UPDATE:
                        BluetoothDevice device = getTargetDevice();
                        if (checkPairedDevices()) {
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_CONNECTED,
                                    device);
                        } else if(device != null) {
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_DISCONNECTED,
                                    device);
                        } else {
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_NO_DEVICE,
                                    null);
                        }
                        break;

                    // Prefers an already bonded match over scanning: connected ends the request at
                    // once, bonded but not connected goes straight to CONNECT, and no match starts
                    // a scan.
                    case MESSAGE_PRESCAN:
                        Log.d(BTConnectService.TAG, "handleMessage: prescan");
                        // Cleared so a device left over from an earlier request is never reused.
                        mFoundDevice = null;
                        BluetoothDevice pairedDevice = getTargetDevice();
                        if (checkPairedDevices()) {
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_CONNECTED,
                                    pairedDevice);
                            mFoundDevice = pairedDevice;
                            mInProgress = false;
                        } else if (pairedDevice != null) {
                            mFoundDevice = pairedDevice;
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_DISCONNECTED,
                                    pairedDevice);
                            mServiceHandler.sendEmptyMessage(BTConnectService.MESSAGE_CONNECT);
                        } else {
                            // Called unqualified, this is the anonymous handler's own method, so
                            // it posts to the same queue as mServiceHandler.
                            sendEmptyMessage(BTConnectService.MESSAGE_SCAN_ON);
                        }
                        break;

                    case MESSAGE_SCAN_ON:
                        Log.d(BTConnectService.TAG, "handleMessage: scan on");
                        // On failure the error status goes out and MESSAGE_ERROR clears
                        // mInProgress so new actions are accepted.
                        if (scanOn()) {
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_SCANNING,
                                    null);
                            // Only the ACTION_FOUND path removes this timer; after an LE match it
                            // still fires 60 s later, stopping any scan, clearing mInProgress and
                            // posting UPDATE.
                            mServiceHandler.sendEmptyMessageDelayed(BTConnectService.MESSAGE_CHECK_SCAN,
                                    DELAY_SCAN);
                        } else {
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_ERROR,
                                    null);
                            mServiceHandler.sendEmptyMessage(BTConnectService.MESSAGE_ERROR);
                        }
                        break;

                    case MESSAGE_SCAN_OFF:
                        Log.d(BTConnectService.TAG, "handleMessage: scan off");
                        scanOff();
                        break;

                    case MESSAGE_PAIR:
                        Log.d(BTConnectService.TAG, "handleMessage: pairing");
                        // pair() returns createBond's result; false also covers a null
                        // mFoundDevice.
                        if (pair()) {
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_PAIRING,
                                    mFoundDevice);
                            mServiceHandler.sendEmptyMessageDelayed(BTConnectService.MESSAGE_BONDING_CHECK,
                                    DELAY_BONDING);
                        } else {
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_ERROR,
                                    null);
                            mServiceHandler.sendEmptyMessage(BTConnectService.MESSAGE_ERROR);
                        }
                        break;

                    case MESSAGE_BONDING_CHECK:
                        Log.d(BTConnectService.TAG, "handleMessage: check bonding");
                        // Only the BOND_BONDED broadcast or the adapter turning off clears
                        // mBonding, so a set flag here means pairing has not completed. Either
                        // way no bond arrived in time, and the request ends here.
                        if (mBonding) {
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_NOT_PAIRED,
                                    null);
                        }
                        mInProgress = false;
                        break;

                    // Removing the pending timeout keeps it from reporting NOT_PAIRED or clearing
                    // mInProgress once the connect has begun.
                    case MESSAGE_BONDING_SUCCESS:
                        Log.d(BTConnectService.TAG, "handleMessage: bonding success");
                        mServiceHandler.removeMessages(BTConnectService.MESSAGE_BONDING_CHECK);
                        mServiceHandler.sendEmptyMessage(MESSAGE_CONNECT);
                        break;

                    // CONNECTING is sent first; whatever connect() returns, the request ends here
                    // by clearing mInProgress.
                    case MESSAGE_CONNECT:
                        Log.d(BTConnectService.TAG, "handleMessage: connect");
                        sendStatus(BTConnectService.ACTION_STATUS,
                                BTConnectService.EXTRA_STATUS,
                                BTConnectService.STATUS_CONNECTING,
                                mFoundDevice);
                        // Fails while mProxy is still null, for example when CONNECT runs before
                        // onServiceConnected has delivered the proxy.
                        if (connect()) {
                            Log.d(BTConnectService.TAG, "handleMessage: connected");
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_CONNECTED,
                                    mFoundDevice);
                        } else {
                            Log.e(BTConnectService.TAG, "handleMessage: failed to connect");
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_DISCONNECTED,
                                    mFoundDevice);
                        }
                        mInProgress = false;
                        break;

                    // Whatever unpair() returns, NO_DEVICE is reported and PRESCAN follows after
                    // DELAY_REMOVE with the same target, so a reset continues into reconnecting or
                    // scanning; mInProgress stays set until that flow ends.
                    case MESSAGE_UNPAIR:
                        Log.d(BTConnectService.TAG, "handleMessage: unpair");
                        unpair();
                        sendStatus(BTConnectService.ACTION_STATUS,
                                BTConnectService.EXTRA_STATUS,
                                BTConnectService.STATUS_NO_DEVICE,
                                null);
                        mServiceHandler.sendEmptyMessageDelayed(BTConnectService.MESSAGE_PRESCAN,
                                DELAY_REMOVE);
                        break;

                    // Removed by the STATE_ON broadcast, so it only runs when the adapter did not
                    // come up within DELAY_INIT; it reports an error but leaves mBtPoweringOn set.
                    case MESSAGE_CHECK_POWER:
                        Log.d(BTConnectService.TAG, "handleMessage: check power on");
                        if (mBtPoweringOn) {
                            // adapter did not come up in time
                            sendStatus(BTConnectService.ACTION_STATUS,
                                    BTConnectService.EXTRA_STATUS,
                                    BTConnectService.STATUS_ERROR,
                                    null);
                        }
                        break;

                    // Ends a scan that found no unbonded target in time; the UPDATE posted after
                    // it reports whatever bonded state exists.
                    case MESSAGE_CHECK_SCAN:
                        Log.d(BTConnectService.TAG, "handleMessage: check scan");
                        scanOff();
                        mInProgress = false;
                        mServiceHandler.sendEmptyMessage(BTConnectService.MESSAGE_UPDATE);
                        break;

                    // Only releases the in-progress gate; the error status was already sent by the
                    // failing step.
                    case MESSAGE_ERROR:
                        mInProgress = false;
                        break;

                    default:
                        Log.d(BTConnectService.TAG, "handleMessage: unhandled msg " + message.what);
                }
            }
        };

        // start broadcast listeners
        mBroadcastReceiver = new BroadcastReceiver() {
            // Registered without a handler, so it runs on the main thread and only posts work to
            // the worker.
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;
                if (intent.getAction() == null)
                    return;
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // this intent = adapter change status
                    Log.d(BTConnectService.TAG, "onReceive: adapter state changed");
                    // Before INIT there is no adapter, and no state to keep.
                    if (mAdapter == null)
                        return;
                    // Power-on finished: clears the powering flag, marks the service online and
                    // cancels the power-on timeout.
                    if (mAdapter.getState() == BluetoothAdapter.STATE_ON) {
                        Log.d(BTConnectService.TAG, "onReceive: adapter ready");
                        mBtPoweringOn = false;
                        sServiceOnline = true;
                        mServiceHandler.removeMessages(BTConnectService.MESSAGE_CHECK_POWER);
                    } else if (mAdapter.getState() == BluetoothAdapter.STATE_OFF || mAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                        // adapter is switched off, reset the state
                        sServiceOnline = mBonding = mBtPoweringOn = mScanning = false;
                        // With mTarget null, isTargetDevice matches nothing until a new action
                        // supplies a target.
                        mFoundDevice = null;
                        mTarget = null;
                    }
                } else if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                    // this intent = bt device found in disc process
                    Log.d(BTConnectService.TAG, "onReceive: new bt device found");
                    // Discovery results are ignored unless a scan started by SCAN_ON is active.
                    if (!mScanning)
                        return;
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null)
                        return;
                    Log.d(BTConnectService.TAG, String.format("found device: %s : %s : target: %s",
                            device.getAddress(), device.getName(), mTarget));
                    if (isTargetDevice(device)) {
                        Log.d(BTConnectService.TAG, "onReceive: found target device");
                        mFoundDevice = device;
                        // Only an unbonded match starts pairing; a bonded one found here is just
                        // stored as mFoundDevice.
                        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                            // Removing the scan timeout keeps CHECK_SCAN from clearing mInProgress
                            // while pairing runs.
                            mServiceHandler.removeMessages(BTConnectService.MESSAGE_CHECK_SCAN);
                            // SCAN_OFF is queued before PAIR on the same handler, so discovery
                            // stops before createBond is called.
                            mServiceHandler.sendEmptyMessage(BTConnectService.MESSAGE_SCAN_OFF);
                            mServiceHandler.sendEmptyMessage(BTConnectService.MESSAGE_PAIR);
                        }
                    }
                } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    Log.d(BTConnectService.TAG, "onReceive: device bonding state changed");
                    // The broadcast's own device extra is not read; the state of mFoundDevice is
                    // checked instead, and only while pair() waits for its bond.
                    if (mFoundDevice == null || !mBonding)
                        return;
                    if (mFoundDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                        Log.d(BTConnectService.TAG, "onReceive: device bonding in progress");
                    } else if (mFoundDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        mBonding = false;
                        // BOND_NONE after a failed bond is not handled here; that case is left to
                        // the BONDING_CHECK timeout.
                        mServiceHandler.sendEmptyMessage(BTConnectService.MESSAGE_BONDING_SUCCESS);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Stays registered for the service's lifetime and is unregistered in onDestroy.
        registerReceiver(mBroadcastReceiver, filter);

        // initiate scan callback
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (device == null)
                    return;
                if (!mScanning)
                    return;
                // Same matching as the ACTION_FOUND path, but it leaves the CHECK_SCAN timer in
                // place.
                if (isTargetDevice(device)) {
                    mFoundDevice = device;
                    Log.d(BTConnectService.TAG, "onLeScan: " +
                            String.format("found device: %s : %s", mFoundDevice.getAddress(),
                                    mFoundDevice.getName())
                    );
                    if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        mServiceHandler.sendEmptyMessage(BTConnectService.MESSAGE_SCAN_OFF);
                        mServiceHandler.sendEmptyMessage(BTConnectService.MESSAGE_PAIR);
                    }
                }
            }
        };
    }

    /**
     * Drops every pending message, then queues SCAN_OFF; quitSafely lets that already due message
     * run before the looper stops.
     */
    @Override
    public void onDestroy() {
        Log.d(BTConnectService.TAG, "onDestroy");
        sServiceOnline = false;
        if (mThread.isAlive()) {
            mServiceHandler.removeCallbacksAndMessages(null);
            mServiceHandler.sendEmptyMessage(BTConnectService.MESSAGE_SCAN_OFF);
            mThread.quitSafely();
        }
        if (mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver);
        // mAdapter is set whenever mProxy is, since the proxy only comes from setProfileProxy,
        // which needs an adapter.
        if (mProxy != null)
            mAdapter.closeProfileProxy(BluetoothProfile.HID_HOST, (BluetoothProfile) mProxy);
    }

    /**
     * Every action is dropped while mInProgress is set. CONNECT and RESET set the flag, while
     * UPDATE and INIT never do.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && !mInProgress) {
                if (action.equals(ACTION_INIT)) {
                    // INIT also stores the target, so a later UPDATE can match a device without a
                    // CONNECT first.
                    if (!sServiceOnline) {
                        mServiceHandler.sendEmptyMessage(BTConnectService.MESSAGE_INIT);
                        mTarget = intent.getStringExtra(EXTRA_TARGET);
                    }
                } else if (action.equals(ACTION_CONNECT)) {
                    // Overwritten even when the extra is absent; a null target then matches no
                    // device.
                    mTarget = intent.getStringExtra(EXTRA_TARGET);
                    Log.d(BTConnectService.TAG, "onStartCommand: " + String.format("%s: powering status: %b delay %d",
                            ACTION_CONNECT,
                            mBtPoweringOn,
                            mBtPoweringOn ? BTConnectService.DELAY_INIT : 0));
                    // Set before PRESCAN is posted, since the worker may end the request at once.
                    mInProgress = true;
                    // Delay is DELAY_INIT while powering on or not yet online, otherwise 0.
                    // Example: a CONNECT sent right after INIT, before STATE_ON, runs PRESCAN 5 s
                    // later.
                    mServiceHandler.sendEmptyMessageDelayed(BTConnectService.MESSAGE_PRESCAN,
                            mBtPoweringOn || !sServiceOnline ? BTConnectService.DELAY_INIT : 0);
                } else if (action.equals(ACTION_RESET)) {
                    Log.d(BTConnectService.TAG, "onStartCommand: " + String.format("%s: powering status: %b delay %d",
                            ACTION_RESET,
                            mBtPoweringOn,
                            mBtPoweringOn ? BTConnectService.DELAY_RESET : 0));
                    mTarget = intent.getStringExtra(EXTRA_TARGET);
                    // mInProgress is set after posting, which is harmless here because UNPAIR
                    // never clears it.
                    mServiceHandler.sendEmptyMessageDelayed(BTConnectService.MESSAGE_UNPAIR,
                            mBtPoweringOn || !sServiceOnline ? BTConnectService.DELAY_RESET : 0);
                    mInProgress = true;
                } else if (action.equals(ACTION_UPDATE)) {
                    // Removing the pending UPDATE first collapses repeated requests into one
                    // status broadcast.
                    mServiceHandler.removeMessages(BTConnectService.MESSAGE_UPDATE);
                    mServiceHandler.sendEmptyMessageDelayed(BTConnectService.MESSAGE_UPDATE,
                            mBtPoweringOn || !sServiceOnline ? BTConnectService.DELAY_RESET : 0);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Returns the first bonded device that isTargetDevice accepts, in the bonded set's iteration
     * order, or null with no adapter or no match.
     */
    private BluetoothDevice getTargetDevice() {
        if (mAdapter == null)
            return null;
        List<BluetoothDevice> pairedDevices = new ArrayList<>(mAdapter.getBondedDevices());
        for (BluetoothDevice pairedDevice : pairedDevices) {
            if (isTargetDevice(pairedDevice)) {
                return pairedDevice;
            }
        }
        return null;
    }

    /**
     * Same match as getTargetDevice but without the adapter check, so it needs INIT to have set
     * mAdapter.
     */
    private boolean isTargetDevicePaired() {
        // check if already paired
        Log.d(BTConnectService.TAG, "isTargetDevicePaired: ");
        List<BluetoothDevice> pairedDevices = new ArrayList<>(mAdapter.getBondedDevices());
        for (BluetoothDevice pairedDevice : pairedDevices) {
            if (isTargetDevice(pairedDevice))
                return true;
        }
        return false;
    }
    /**
     * Enable adapter
     */
    private boolean enableBluetooth() {
        Log.d(BTConnectService.TAG, "enableBluetooth: ");
        // try to get default adapter
        if (mAdapter == null)
            mAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth, and INIT reports an error.
        if (mAdapter == null) {
            return false;
        } else if (!mAdapter.isEnabled()) {
            // enable() returning true only starts power-on, so the flag and a DELAY_INIT timeout
            // are set; an adapter already enabled returns true without either.
            if (!mAdapter.enable()) {
                Log.e(BTConnectService.TAG, "initBt: failed to enable bt adapter");
                return false;
            } else {
                mBtPoweringOn = true;
                mServiceHandler.sendEmptyMessageDelayed(BTConnectService.MESSAGE_CHECK_POWER,
                        BTConnectService.DELAY_INIT);
            }
        }
        return true;
    }
    /**
     * Set HID profile proxy
     */
    private boolean setProfileProxy() {
        Log.d(BTConnectService.TAG, "setProfileProxy: ");
        if (mAdapter == null)
            return false;
        // The listener is replaced on each call; its callbacks set or clear mProxy, which
        // connect() and onDestroy read.
        mServiceListener = new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.d(BTConnectService.TAG, "onServiceConnected: input profile proxy connected");
                mProxy = proxy;
            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.d(BTConnectService.TAG, "onServiceDisconnected: input profile proxy disconnected");
                mProxy = null;
            }
        };
        // Returns whether the proxy request was accepted, not whether the proxy is ready.
        return mAdapter.getProfileProxy(
                getApplicationContext(),
                mServiceListener,
                BluetoothProfile.HID_HOST
        );
    }

    /**
     * Send status broadcast
     * if device not null put address and name in intent payload
     * @param action    broadcast action
     * @param extra     status extra name
     * @param value     status value
     * @param device    device to related status if any
     */
    private void sendStatus(final String action, final String extra,
                                final String value, BluetoothDevice device) {
        Intent response = new Intent();
        response.setAction(action);
        if (device != null) {
            response.putExtra(EXTRA_ADDRESS, device.getAddress());
            // The name can be null; the address is always put when a device is given.
            response.putExtra(EXTRA_NAME, device.getName());
        }
        response.putExtra(extra, value);
        sendBroadcast(response);
    }

    /**
     * Matches when mTarget is a substring of the name or the address. With no target, as after the
     * adapter turned off, nothing matches.
     */
    private boolean isTargetDevice(final BluetoothDevice device) {
        if (mTarget == null)
            return false;
        final String name = device.getName();
        final String address = device.getAddress();
        // Matching is case-sensitive: target "Remote" matches the name "TV Remote 2" but not
        // "remote".
        if (name != null) {
            if (name.contains(mTarget))
                return true;
        }
        if (address != null) {
            if (address.contains(mTarget))
                return true;
        }
        return false;
    }

    /**
     * Start scan for BT
     */
    private boolean scanOn() {
        // Sets mScanning before starting so early callbacks are not dropped. The result covers
        // only classic discovery: true if it is already running or startDiscovery accepted the
        // request.
        Log.d(BTConnectService.TAG, "scanOn: ");
        if (mAdapter == null) {
            return false;
        } else {
            mScanning = true;
            mAdapter.startLeScan(mLeScanCallback);
            if (mAdapter.isDiscovering())
                return true;
            else
                return mAdapter.startDiscovery();
        }
    }

    /**
     * Stop scan for BT
     */
    private boolean scanOff() {
        Log.d(BTConnectService.TAG, "scanOff: ");
        if (mAdapter == null) {
            return false;
        } else {
            // mScanning is cleared first so late callbacks are ignored; returns true when no
            // discovery is running or cancelDiscovery succeeded.
            mScanning = false;
            mAdapter.stopLeScan(mLeScanCallback);
            if (!mAdapter.isDiscovering())
                return true;
            return mAdapter.cancelDiscovery();
        }
    }

    /**
     * Pair device
     */
    private boolean pair() {
        Log.d(BTConnectService.TAG, "pair: ");
        if (mFoundDevice == null)
            return false;
        mBonding = true;
        // mBonding is set before the call so the bond broadcast passes the receiver's check.
        return mFoundDevice.createBond();
    }

    /**
     * Connect to device
     */
    private boolean connect() {
        Log.d(BTConnectService.TAG, "connect: ");
        if (mFoundDevice == null)
            return false;
        if (mProxy == null)
            return false;
        // Calls connect(BluetoothDevice) on the proxy's class by reflection, then setPriority with
        // 1000 on success. A missing method, a failed invoke or a null result, which throws when
        // unboxed, all give false.
        try {
            Boolean result = (Boolean) mProxy.getClass()
                .getMethod("connect", BluetoothDevice.class)
                .invoke(mProxy, mFoundDevice);
            if (result) {
                mProxy.getClass()
                    .getMethod("setPriority", BluetoothDevice.class, int.class)
                    .invoke(mProxy, mFoundDevice, 1000);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Unpair device
     */
    private boolean unpair() {
        Log.d(BTConnectService.TAG, "unpair: ");
        mFoundDevice = getTargetDevice();
        if (mFoundDevice == null) {
            // device not found
            return false;
        } else {
            if (mFoundDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                // not bonded, nothing to do
                return false;
            } else {
                // removeBond is called by reflection; its Boolean result is returned, and any
                // exception gives false.
                try {
                    // try unpair
                    return (Boolean) mFoundDevice.getClass()
                            .getMethod("removeBond")
                            .invoke(mFoundDevice);

                } catch (Exception e) {
                    return false;
                }
            }
        }
    }

    /**
     * Check whether the paired target device is connected
     */
    private boolean checkPairedDevices() {
        // True only when the first bonded target match reports isConnected through reflection; no
        // match or any exception gives false.
        BluetoothDevice device = getTargetDevice();
        if (device == null)
            return false;
        Boolean connected;
        try {
            connected  = (Boolean) device.getClass()
                    .getMethod("isConnected")
                    .invoke(device);
        } catch (Exception ignored) {
            connected = false;
        }
        return connected;
    }
    /**
     * Messaging handler
     */
    private Handler mServiceHandler;

    private static final String TAG = "BTConnectService";
}
