/*
 * Android bound Service that connects to a Bluetooth LE ECG device and relays its data to the app
 * as broadcast Intents. A client binds, gets the instance through LocalBinder, then calls
 * initBluetooth and connect. gattCallback then discovers services, enables ECG notifications, and
 * obtains the device ID and battery level. It turns each notified byte pair into an int with
 * native pceg and broadcasts it. The GATT handle is static and is closed on disconnect and on
 * unbind.
 */
package com.ixviza.sanketlife.development;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import com.ixviza.sanketlife.R;

import java.util.UUID;

public class SeSe extends Service {

    static {
        // Loads the native library when the class loads. pceg is resolved from it, and loading the
        // class fails if the library cannot be found.
        System.loadLibrary("dll1");
    }

    /**
     * Sends an Intent with the given action and puts value under the extra key from
     * R.string.ex_dat. Receivers therefore read every int broadcast under that one key, whatever
     * the action.
     */
    private void broadcastIntValue(final String action, int value) {
        final Intent intent = new Intent(action);
        intent.putExtra(getResources().getString(R.string.ex_dat), value);
        sendBroadcast(intent);
    }

    private void broadcastStringValue(final String action, String value) {
        final Intent intent = new Intent(action);
        intent.putExtra(getResources().getString(R.string.ex_id), value);
        sendBroadcast(intent);
    }

    /**
     * Native conversion of two consecutive notification bytes into one int, implemented in the
     * loaded library.
     */
    static native int pceg(byte b1, byte b2);

    /**
     * Hex-encodes each byte as two lowercase digits. Masking with 255 stops negative bytes from
     * sign-extending, so 0xFF gives "ff" rather than "ffffffff". Single-digit results get a
     * leading 0, so {0x0A, 0xFF} becomes "0aff". An empty array yields an empty string.
     */
    private static String bytesToHex(byte[] bArr) {
        String str = "";
        if (bArr.length > 0) {
            for (byte b : bArr) {
                int b1 = b & 255;
                if (Integer.toHexString(b1).length() == 1) {
                    str = str + "0";
                }
                str = str + Integer.toHexString(b1);
            }
        }
        return str;
    }

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Static, so it is shared by every SeSe instance and by the callback. The disconnect handler
     * closes and clears it.
     */
    private static BluetoothGatt gatt;
    private String deviceAddress;
    /**
     * Set to CONNECTING by connect, and to CONNECTED or DISCONNECTED by the callback.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private static final String TAG = "SeSe";
    /**
     * These hold resource ids, not UUIDs. Each one is looked up and parsed with UUID.fromString at
     * the point of use.
     */
    private final int deviceServiceIdRes = R.string.e_ser_dev_id;
    private final int deviceCharIdRes = R.string.e_char_dev_id;
    private final int batteryCharRes = R.string.b_char;
    private final int batteryServiceRes = R.string.b_ser;
    private final int descriptorRes = R.string.e_des;

    private EcgData sdkHelper = EcgData.getInstance();

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Returns the first byte as unsigned, 0 to 255. Null or empty input gives 0 instead of
        // failing.
        int firstByteUnsigned(byte[] data) {
            if ((data == null) || (data.length <= 0))
                return 0;
            else
                return (data[0] & 0xFF);

        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Only the ECG characteristic is decoded; notifications from other characteristics are
            // ignored.
            if (characteristic.getUuid().equals(UUID.fromString(getResources().getString(R.string.e_char)))) {
                byte[] arrayOfByte = characteristic.getValue();
                int i = 0;
                // Walks byte pairs while i is below length-2. A 20-byte value gives j=18, so pairs
                // start at 0, 2, …, 16: nine values, and the pair at 18 is not decoded. Values of
                // 2 bytes or fewer produce nothing.
                for (int j = arrayOfByte.length - 2; i < j; i += 2) {
                    int k = pceg(arrayOfByte[i], arrayOfByte[(i + 1)]);
                    broadcastIntValue(getResources().getString(R.string.ex_dat), k);
                }
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Battery read: the first byte, unsigned, is broadcast under the data-available
            // action.
            if (characteristic.getUuid().equals(UUID.fromString(getResources().getString(batteryCharRes)))) {
                int i = firstByteUnsigned(characteristic.getValue());
                broadcastIntValue(getResources().getString(R.string.act_da_ava), i);
            }
            // Device ID read: the raw bytes are broadcast as a hex string.
            if (characteristic.getUuid().equals(UUID.fromString(getResources().getString(deviceCharIdRes)))) {
                String str = bytesToHex(characteristic.getValue());
                broadcastStringValue(getResources().getString(R.string.ex_id), str);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // On connect, announces it and starts service discovery, which continues in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastAction(getResources().getString(R.string.act_gat_con));
                connectionState = BluetoothProfile.STATE_CONNECTED;
                if (gatt != null) {
                    gatt.discoverServices();
                }
            }
            // Closes and nulls the shared static handle, not the callback parameter. The next
            // connect() then builds a new GATT client instead of reusing this one.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (SeSe.gatt != null) {
                    SeSe.gatt.close();
                    SeSe.gatt = null;
                }
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcastAction(getResources().getString(R.string.act_gat_dis));
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService localBluetoothGattService = gatt.getService(UUID.fromString(getResources().getString(R.string.e_ser)));
                final BluetoothGattCharacteristic ecgCharacteristic = localBluetoothGattService.getCharacteristic(UUID.fromString(getResources().getString(R.string.e_char)));
                if (ecgCharacteristic != null) {
                    // A fixed device has its ID read from the device itself. Otherwise the ID is
                    // taken from BleDeviceScanner.value and broadcast at once.
                    if (BleDeviceScanner.isFixedDevice) {
                        gatt.readCharacteristic(gatt.getService(UUID.fromString(getResources().getString(deviceServiceIdRes))).getCharacteristic(UUID.fromString(getResources().getString(deviceCharIdRes))));
                    }
                    if (!BleDeviceScanner.isFixedDevice) {
                        broadcastStringValue(getResources().getString(R.string.ex_id), String.valueOf(BleDeviceScanner.value));
                    }
                }
                if (ecgCharacteristic != null) {
                    // The descriptor write waits one second and the battery read two seconds. This
                    // spaces these GATT requests apart, because Android's GATT client handles one
                    // outstanding request at a time.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothGattDescriptor ecgDescriptor = ecgCharacteristic.getDescriptor(UUID.fromString(getResources().getString(descriptorRes)));
                            if (ecgDescriptor != null) {
                                // Writing ENABLE_NOTIFICATION_VALUE tells the device to send
                                // notifications. setCharacteristicNotification only enables
                                // delivery on the phone, so both are needed for
                                // onCharacteristicChanged to fire.
                                ecgDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(ecgDescriptor);
                            }
                        }
                    }, 1000);
                }
                if (ecgCharacteristic != null)
                    gatt.setCharacteristicNotification(ecgCharacteristic, true);
                // Broadcast immediately, before the delayed descriptor write and battery read have
                // run.
                broadcastAction(getResources().getString(R.string.act_ser_dis));
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothGattService batteryService = gatt.getService(UUID.fromString(getResources().getString(batteryServiceRes)));
                        BluetoothGattCharacteristic batteryCharacteristic = batteryService.getCharacteristic(UUID.fromString(getResources().getString(batteryCharRes)));
                        gatt.readCharacteristic(batteryCharacteristic);
                    }
                }, 2000);
            }
            super.onServicesDiscovered(gatt, status);
        }
    };

    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    @SuppressLint("InlinedApi")
    boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
                return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    boolean connect(final String address) { //Connect to gatt with specific protocols
        if (bluetoothAdapter == null || address == null) {
            return false;
        }

        // Same address with an existing handle: reconnects through it rather than creating a new
        // client.
        if (deviceAddress != null && address.equals(deviceAddress) && gatt != null) {
            if (gatt.connect()) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }
        BluetoothDevice localBluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        if (localBluetoothDevice == null) {
            return false;
        }
        // From API 23, the LE transport is requested explicitly. autoConnect is false, so this is
        // a direct connection attempt.
        if (Build.VERSION.SDK_INT > 22) {
            gatt = localBluetoothDevice.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = localBluetoothDevice.connectGatt(this, false, gattCallback);
        }
        // Returning true means only that the attempt started; the result arrives later in
        // onConnectionStateChange.
        deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    void disconnect() {
        if ((bluetoothAdapter == null) || (gatt == null)) {
            return;
        }
        gatt.disconnect();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    void closeGatt() {
        try {
            if (gatt == null) {
                return;
            }
            gatt.close();
            gatt = null;
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Something went wrong. Please try again..", Toast.LENGTH_SHORT).show();
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * In-process binder that hands clients the service instance directly.
     */
    class LocalBinder extends Binder {
        SeSe getService() {
            return SeSe.this;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean onUnbind(Intent intent) {
        closeGatt();
        return super.onUnbind(intent);
    }
}
