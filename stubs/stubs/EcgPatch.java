/*
 * STAND-IN for the Bluetooth ECG patch that the ECG SDK (com.ixviza.sanketlife) reads, which cannot be had.
 * It plays the patch through Robolectric's Bluetooth shadows: it answers the SDK's running LE scans with its
 * name ("sanket-a": its id in bytes 2-4 of its manufacturer data; "sanket": its id in the first three bytes
 * of its device-id characteristic) and serves what SeSe reads, under the UUIDs of the SDK's string resources:
 * the ECG service FFF0 with the notify characteristic FFF4 and its CCCD (e_ser, e_char, e_des), the battery
 * level 180F/2A19 (b_ser, b_char) and the device id 180A/2A25 (e_ser_dev_id, e_char_dev_id). Once the SDK has
 * written the CCCD it sends, 160 samples a second, 20-byte notifications of nine two-byte big-endian samples
 * (bytes 18-19 are a packet counter of its own) of an ECG waveform that it computes at the heart rate it is
 * told. Off the skin its samples read below 100, the SDK's lead-off threshold. A "sanket" patch sends the
 * waveform inverted, as the SDK plots that kind upside down.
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
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class EcgPatch {
    public static final int SAMPLE_RATE = 160;
    private static final UUID ECG_SERVICE = uuid("fff0"), ECG = uuid("fff4"), CCCD = uuid("2902");
    private static final UUID BATTERY_SERVICE = uuid("180f"), BATTERY = uuid("2a19");
    private static final UUID ID_SERVICE = uuid("180a"), ID = uuid("2a25");

    private final BluetoothDevice device;
    private final int id;
    private final boolean inverted;                 // a "sanket" patch
    private int bpm = 72, battery = 85;
    private boolean offSkin, linkUp, notifying, streaming;
    private long start, sent;
    private int packets;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic ecg;

    /** A patch named "sanket-a" or "sanket" with its decimal id (e.g. 41394, as in stubs/ecg-server-data.json). */
    public EcgPatch(String name, String address, int id) {
        this.id = id;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        inverted = name.equalsIgnoreCase("sanket");
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** The heart rate of the waveform it sends. */
    public EcgPatch heartRate(int bpm) {
        this.bpm = bpm;
        return this;
    }

    /** The battery level it reports, in percent. */
    public EcgPatch battery(int percent) {
        this.battery = percent;
        return this;
    }

    /** Off the skin (true) its samples read below the lead-off threshold; back on (false) the waveform again. */
    public EcgPatch leadOff(boolean off) {
        this.offSkin = off;
        return this;
    }

    /** Answers the app's running LE scans with its scan record; true when a scan heard it. */
    public boolean advertise() {
        String name = device.getName();
        byte[] record = new byte[3 + 2 + name.length() + 2 + 7];
        int i = 0;
        record[i++] = 2; record[i++] = 0x01; record[i++] = 0x06;                      // flags
        record[i++] = (byte) (name.length() + 1); record[i++] = 0x09;                  // complete local name
        for (byte b : name.getBytes()) record[i++] = b;
        record[i++] = 8; record[i++] = (byte) 0xff;                                    // manufacturer data:
        record[i++] = (byte) 0xff; record[i++] = (byte) 0xff;                          //   company FFFF (tests)
        record[i++] = 0x01; record[i++] = 0x00;                                        //   bytes 0-1: its own
        record[i++] = (byte) (id >> 16); record[i++] = (byte) (id >> 8); record[i] = (byte) id;   // 2-4: the id
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothAdapter.LeScanCallback> legacy = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : legacy) scan.onLeScan(device, -55, record);
        List<ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -55, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : scans) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        return !legacy.isEmpty() || !scans.isEmpty();
    }

    /** A connection from the app: serve the services, watch what the app writes, and report the link up. */
    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        linkUp = false;
        notifying = false;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService ecgService = new BluetoothGattService(ECG_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ecg = new BluetoothGattCharacteristic(ECG, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ecg.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        ecgService.addCharacteristic(ecg);
        shadow.addDiscoverableService(ecgService);
        shadow.allowCharacteristicNotification(ecg);
        shadow.addDiscoverableService(readable(BATTERY_SERVICE, BATTERY, new byte[] {(byte) battery}));
        shadow.addDiscoverableService(readable(ID_SERVICE, ID, new byte[] {(byte) (id >> 16), (byte) (id >> 8), (byte) id, 0x0e, 0x43, 0x47}));
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private BluetoothGattService readable(UUID serviceId, UUID characteristicId, byte[] value) {
        BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicId,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return service;
    }

    /** Sends the packets due since notifications were enabled, then looks again in 50 ms; stops when the link is down. */
    private void stream() {
        if (!notifying || !linkUp || !shadowOf(gatt).isConnected()) {
            streaming = false;
            return;
        }
        long due = (SystemClock.uptimeMillis() - start) * SAMPLE_RATE / 1000;
        while (sent + 9 <= due) {
            byte[] packet = new byte[20];
            for (int i = 0; i < 9; i++) {
                int v = sample(sent++);
                packet[2 * i] = (byte) (v >> 8);
                packet[2 * i + 1] = (byte) v;
            }
            packet[18] = (byte) (packets >> 8);
            packet[19] = (byte) packets++;
            ecg.setValue(packet);
            app.onCharacteristicChanged(gatt, ecg);
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::stream, 50);
    }

    /** Sample n: the waveform (in ADC units, about 1000 a mV) of the beats around it, or lead-off noise. */
    private int sample(long n) {
        if (offSkin) return 20 + (int) (n % 7) * 5;
        double t = (double) n / SAMPLE_RATE, rr = 60.0 / bpm, w = 0;
        long beat = (long) Math.floor(t / rr);
        for (long k = beat - 1; k <= beat + 1; k++) {
            double d = t - (k * rr + rr / 2);                                          // time from the R peak
            w += wave(d, -0.16, 0.020, 150)                                            // P
                    + wave(d, -0.025, 0.006, -100) + wave(d, 0, 0.010, 1200) + wave(d, 0.030, 0.008, -250)   // QRS
                    + wave(d, 0.25 * Math.sqrt(rr), 0.040, 300);                       // T (QT follows the rate)
        }
        return (int) Math.round(inverted ? 4000 - w : 1500 + w);
    }

    private static double wave(double t, double at, double width, double amplitude) {
        double x = (t - at) / width;
        return amplitude * Math.exp(-x * x / 2);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** Stands between the shadow GATT and the app's callback: hands each event on, and acts on the app's writes. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            linkUp = newState == BluetoothProfile.STATE_CONNECTED;
            if (!linkUp) notifying = false;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = CCCD.equals(descriptor.getUuid()) && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
            if (notifying && !streaming) {
                streaming = true;
                start = SystemClock.uptimeMillis();
                sent = 0;
                new Handler(Looper.getMainLooper()).postDelayed(EcgPatch.this::stream, 50);
            }
        }
    }
}
