/*
 * STAND-IN for the FSRK Bluetooth blood-pressure cuff (FSRKB_BT-001 / FSRKB_BT-002), which cannot be had.
 * It plays the cuff through Robolectric's Bluetooth shadows: it answers the app's LE scan with its name,
 * serves service FFF0 with the write + notify characteristic FFF6 and its CCCD (2902), and, once the app has
 * written the CCCD, answers a command written to FFF6 with notifications carrying the frames that
 * devices/fsrk/BluetoothService parses (displayData for -001, displayData1 for -002), computed from the
 * reading it is told to measure, one every 400 ms. Bytes the app does not read are the stand-in's own.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class FsrkCuff {
    private static final UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID FFF6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final boolean second;          // FSRKB_BT-002 frames
    private int systolic, diastolic, pulse;
    private boolean busy, failing, notifying;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic fff6;

    public FsrkCuff(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        second = name.endsWith("002");
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** The reading it takes when asked to measure. */
    public FsrkCuff measures(int systolic, int diastolic, int pulse) {
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
        this.busy = false;
        this.failing = false;
        return this;
    }

    /** Answers the next command with its busy frame (a -001 frame). */
    public FsrkCuff busy() {
        busy = true;
        return this;
    }

    /** Inflates, then ends the measurement with its error frame. */
    public FsrkCuff failing() {
        failing = true;
        return this;
    }

    /** Answers the app's running LE scans with the cuff's name; true when a scan heard it. */
    public boolean advertise() {
        String name = device.getName();
        byte[] record = new byte[name.length() + 2];
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09;                                // complete local name
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) scan.onLeScan(device, -60, record);
        return !scans.isEmpty();
    }

    /** Goes out of range: the link drops. */
    public void walkAway() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** A connection from the app: serve FFF0 / FFF6, watch what the app writes, and report the link up. */
    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        fff6 = new BluetoothGattCharacteristic(FFF6, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        fff6.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(fff6);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(fff6);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** The frames a command starts, computed from the reading. */
    private List<byte[]> answer() {
        List<byte[]> frames = new ArrayList<>();
        int top = systolic + 30;
        int[] pressures = {top / 3, 2 * top / 3, top, systolic, diastolic};
        if (second) {
            frames.add(bytes(0xff, 0xfe, 0x03, 0x53, 0x50));                                    // START_MEASURE
            for (int p : pressures) frames.add(bytes(0xff, 0xfe, 0x05, 0, 0, 0, p));           // progress: byte 6
            frames.add(failing ? bytes(0xff, 0xfe, 0x04, 0, 0, 0x01)                           // error code: byte 5
                    : bytes(0xff, 0xfe, 0x08, 0, 0, 0, systolic, 0, diastolic, pulse));       // bytes 6, 8, 9
        } else if (busy) {
            frames.add(bytes(0xd0, 0xc2, 0x02, 0xff, 0xff, 0x9b));                             // DEVICE_BUSY
        } else {
            frames.add(bytes(0xd0, 0xc2, 0x02, 0x00, 0x00, 0x2f));                             // SEND_SUCC
            for (int p : pressures) frames.add(sum(0xd0, 0xc2, 0x04, 0x01, p, 0, 0));          // progress: bytes 4-6
            frames.add(failing ? sum(0xd0, 0xc2, 0x05, 0x02, 0x04, 0, 0, 0)                    // error: 04 00 00
                    : sum(0xd0, 0xc2, 0x05, 0x02, systolic, diastolic, pulse, 0));             // result: bytes 4-6
        }
        return frames;
    }

    private void send(byte[] frame) {
        if (!notifying || !shadowOf(gatt).isConnected()) return;
        fff6.setValue(frame);
        app.onCharacteristicChanged(gatt, fff6);
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /** The values and a last byte holding their sum. */
    private static byte[] sum(int... values) {
        int total = 0;
        for (int v : values) total += v;
        byte[] out = Arrays.copyOf(bytes(values), values.length + 1);
        out[values.length] = (byte) total;
        return out;
    }

    /** Stands between the shadow GATT and the app's callback: hands each event on, and acts on the app's writes. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = CCCD.equals(descriptor.getUuid()) && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            Handler main = new Handler(Looper.getMainLooper());
            List<byte[]> frames = answer();
            for (int i = 0; i < frames.size(); i++) {
                byte[] frame = frames.get(i);
                main.postDelayed(() -> send(frame), 400L * (i + 1));
            }
        }
    }
}
