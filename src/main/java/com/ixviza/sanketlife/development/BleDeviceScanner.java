/*
 * Finds nearby BLE devices by name and binds the SeSe service to the one chosen, keeping all of
 * its state in static fields. On Lollipop and later, startBleScan builds scanCallback and starts
 * an unfiltered scan, and matching results collect in scanResults. connectNearestDevice then picks
 * the strongest result, reads a value from its manufacturer data and calls bindToDevice. On older
 * versions leScanCallback binds as soon as a device with the saa name is seen. bindToDevice
 * records deviceAddress, binds SeSe and stops the scan, and serviceConnection then initializes the
 * service and connects it to that address. setContext must run first, because the callbacks,
 * connectNearestDevice and unbindDeviceService read the static context.
 */
package com.ixviza.sanketlife.development;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;

import com.ixviza.sanketlife.R;

import java.util.ArrayList;
import java.util.List;

class BleDeviceScanner {

    /**
     * This callback serves versions before Lollipop. Each advertisement is handled on a new
     * thread, and a device whose lower-cased name equals the saa string resource is bound at once,
     * without comparing signal strength. A device with a null name makes getName().toLowerCase()
     * throw NullPointerException, which the empty catch drops.
     */
    private static final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        if (device.getName().toLowerCase().equals(context.getResources().getString(R.string.saa))) {
                            bindToDevice(context, device);
                        }
                    } catch (NullPointerException e) {
                    }
                }
            };
            thread.start();
        }
    };

    /**
     * Holds results from the Lollipop path whose device name matched one of the two configured
     * names. It is cleared when each scan starts and read by getStrongestResult.
     */
    public static ArrayList<ScanResult> scanResults = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static boolean connected;

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind, so it stays null until a bind
     * completes.
     */
    static SeSe service;
    private static boolean bound;

    private static ScanCallback scanCallback;
    /**
     * Written before bindService because onServiceConnected reads it to choose the device to
     * connect to.
     */
    static String deviceAddress;

    /**
     * Looked up on every call rather than cached. It is null on hardware without Bluetooth, which
     * checkBluetoothState and startBleScan check for.
     */
    static BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Set by connectNearestDevice: false for a device with the saa name, true for one with the
     * other configured name.
     */
    public static boolean isFixedDevice = false;
    /**
     * Value decoded from the manufacturer data of a device with the saa name. It is 0 when no
     * entry was read or when the device matched the other name.
     */
    public static int value = 0;
    private static String lastValue;

    /**
     * Encodes bytes as lowercase hex, two characters per byte. The mask turns a signed byte into
     * 0..255, and a single hex digit gets a leading zero, so {0x0A, (byte) 0xFF} becomes "0aff".
     * An empty array gives an empty string.
     */
    private static String toHex(byte[] array) {
        String s = "";
        if (array.length > 0) {
            for (byte bt : array) {
                int bb = bt & 0xff;
                if (Integer.toHexString(bb).length() == 1) {
                    s = s + "0";
                }
                s = s + Integer.toHexString(bb);
            }
        }
        return s;
    }

    static void setContext(Context context) {
        BleDeviceScanner.context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    static void setScanning(boolean mScanning) {
        // Scans with no filters, in low-power mode on Lollipop and above, and matching by name
        // happens in the callback.
        // Clearing first keeps getStrongestResult to devices from this scan.
        if (mScanning) {
            scanResults.clear();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
                ArrayList<ScanFilter> filters = new ArrayList<>();
                // The filter list is empty, so every advertisement reaches scanCallback, which
                // initScanCallback must already have assigned.
                getAdapter().getBluetoothLeScanner().startScan(filters, settings, scanCallback);
            } else {
                getAdapter().startLeScan(leScanCallback);
            }
        } else {
            // Stopping checks for a missing adapter, while starting assumes one. Start and stop
            // must pass the same callback object, because the scanner identifies the scan to stop
            // by that callback.
            if (getAdapter() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                } else {
                    getAdapter().stopLeScan(leScanCallback);
                }
            }
        }
    }

    /**
     * Compares serviceClass's fully qualified name with the class name of each running service the
     * ActivityManager reports.
     */
    private static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager != null ? manager.getRunningServices(Integer.MAX_VALUE) : null;

        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when there is no adapter, 1 when Bluetooth was off and enable() has been
     * requested, and 2 when it is already on. A 1 does not mean the radio is on yet, because
     * enable() only starts turning it on.
     */
    static int checkBluetoothState() {
        if (getAdapter() == null)
            return 0;
        else {
            if (!getAdapter().isEnabled()) {
                getAdapter().enable();
                return 1;
            } else {
                return 2;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    static void startBleScan(Context context) {
        if (getAdapter() == null) {
            return;
        }
        // When Bluetooth is off, this only requests enabling and returns without scanning, so the
        // caller has to call again once it is on.
        if (!getAdapter().isEnabled()) {
            getAdapter().enable();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The callback is rebuilt before each scan so it captures the context passed here.
                // It must exist before setScanning hands it to the scanner.
                initScanCallback(context);
            }
            setScanning(true);
        }
    }

    /**
     * The address is recorded before binding because onServiceConnected connects to deviceAddress.
     * BIND_AUTO_CREATE creates SeSe if it is not running. bound is set straight away, before the
     * connection callback arrives, and on JB MR2 and later scanning stops because a device has
     * been chosen.
     */
    private static void bindToDevice(Context context, BluetoothDevice mBluetoothDevice) {
        deviceAddress = mBluetoothDevice.getAddress();
        Intent bindIntent = new Intent(context, SeSe.class);
        context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            setScanning(false);
    }

    /**
     * Both bindToDevice and unbindDeviceService use this one instance, so unbindService releases
     * the same connection that was bound.
     */
    private static final ServiceConnection serviceConnection = new ServiceConnection() {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            service = ((SeSe.LocalBinder) rawBinder).getService();
            // initBluetooth() runs before connect() on the newly bound service.
            service.initBluetooth();
            service.connect(deviceAddress);
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }

    };


    /**
     * Does nothing unless SeSe appears among the running services. Otherwise it clears connected,
     * unbinds serviceConnection and drops the service reference, and it prints any exception from
     * unbindService instead of throwing it.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    static void unbindDeviceService() {
        if (!isServiceRunning(SeSe.class)) {
            return;
        }

        try {
            connected = false;
            if (serviceConnection != null)
                context.unbindService(serviceConnection);
            service = null;
            bound = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void initScanCallback(final Context context) {
        // Collects results on the Lollipop path without binding. A result is added when the
        // lower-cased device name equals either configured name, and one equal to a result already
        // in the list is skipped. A null name throws inside the try and is ignored.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                if (device != null) {
                    try {
                        if (device.getName().toLowerCase().equals(context.getResources().getString(R.string.sa))) {
                            if (!scanResults.contains(result))
                                scanResults.add(result);
                        }
                        if (device.getName().toLowerCase().equals(context.getResources().getString(R.string.saa))) {
                            if (!scanResults.contains(result))
                                scanResults.add(result);
                        }
                    } catch (NullPointerException ignore) {
                    }
                }
            }
        };
    }

    /**
     * Picks the strongest collected result, sets isFixedDevice and value from its name, then binds
     * to it. A device with the saa name takes value from its manufacturer data, and the other
     * configured name gives isFixedDevice true and value 0. Any other name, or a null name, leaves
     * both fields unchanged but still binds. Nothing happens when no results were collected.
     */
    public static void connectNearestDevice() {
        ScanResult resultTemp = getStrongestResult();
        if (resultTemp != null) {
            if (resultTemp.getDevice().getName() != null) {
                if (resultTemp.getDevice().getName().equalsIgnoreCase(context.getResources().getString(R.string.saa))){
                    // the value is read from characters 4..10 of the hex encoded manufacturer data
                    lastValue = null;
                    // With several manufacturer entries the last one wins, because lastValue is
                    // overwritten on each pass. Each entry needs at least five bytes, or
                    // substring(4, 10) throws. Example: bytes 01 02 00 01 2c encode to
                    // "010200012c", characters 4..10 are "00012c", and value becomes 300.
                    for (int i = 0; i < resultTemp.getScanRecord().getManufacturerSpecificData().size(); i++) {
                        String str = toHex(resultTemp.getScanRecord().getManufacturerSpecificData().valueAt(i));
                        lastValue = str.substring(4, 10);
                        try {
                            Integer value = Integer.parseInt(lastValue, 16);
                        } catch (Exception ignore) {
                        }
                    }
                    isFixedDevice = false;
                    // With no manufacturer entries, lastValue stays null and value falls back to
                    // 0.
                    value = lastValue != null ? Integer.parseInt(lastValue, 16) : 0;
                } else if (resultTemp.getDevice().getName().equalsIgnoreCase(context.getResources().getString(R.string.sa))){
                    isFixedDevice = true;
                    value = 0;
                }
            }
            bindToDevice(context, resultTemp.getDevice());
        }
    }

    /**
     * Does a linear search for the highest RSSI. The starting maximum is below any real RSSI, so
     * the first result always replaces it, and ties keep the earlier entry. For RSSIs of -70, -55
     * and -80 it returns the -55 result; an empty list gives null.
     */
    public static ScanResult getStrongestResult() {
        if (scanResults.size() != 0) {
            int maxRssi = -200000;
            ScanResult res = null;
            for (ScanResult s : scanResults) {
                if (s.getRssi() > maxRssi) {
                    maxRssi = s.getRssi();
                    res = s;
                }
            }
            return res;
        }
        return null;
    }

}
