/*
 * Android bound service that scans for Bluetooth LE devices by name, connects over GATT, sends
 * commands through one characteristic and turns that characteristic's notifications into readings.
 * Scan matches fill the static myDevice and device_address and broadcast FIND_DEVICE. Callers then
 * use connect, after which GattCallback discovers the service, stores the write characteristic and
 * enables notifications. Incoming frames are parsed by displayData or displayData1, chosen by the
 * stored device name, written into TestScreen's static fields and announced as Config broadcast
 * actions. initialize must succeed before scanning or opening Bluetooth, because those calls use
 * the adapter without checking it.
 */
package com.norlelin.devices.fsrk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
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
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.apkfuns.logutils.LogUtils;
import com.norlelin.activities.TestScreen;

import java.util.UUID;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 蓝牙连接
 */
@SuppressLint("NewApi")
public class BluetoothService extends Service {
    //蓝牙的服务UUID
    public static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    //蓝牙的特征值UUID(write)
    public static final String WRITE_CHARA = "0000fff6-0000-1000-8000-00805f9b34fb";
    //蓝牙通知描述符UUID
    public static final String CHARACTERISTIC_UUID_RETURN = "00002902-0000-1000-8000-00805f9b34fb";
    //已连接设备名的存储key
    public static final String CONNECT_NAME = "connect_name";

    public static String name = "FSRKB_BT-001";

    public static String name1 = "FSRKB_BT-002";

    public static BluetoothDevice myDevice;

    public static String device_address;

    public static String imagePath;

    public static boolean isBleOpen;

    /**
     * Address of the last connect attempt, compared in connect to decide whether the existing GATT
     * object can be reused.
     */
    private String bleAddress;

    private BLEBinder ibinder = new BLEBinder();

    /**
     * Set by a displayData1 progress frame; result and error frames are only acted on while it is
     * set, and each clears it.
     */
    private boolean ifPostData = false;

    /**
     * displayData's counterpart: set by a 16-character in-progress frame so that the next valid
     * 18-character frame reports TEST_COMPLETE once.
     */
    private boolean ifPostData1 = false;

    private BluetoothAdapter mBluetoothAdapter = null;

    private BluetoothDevice mBluetoothDevice = null;

    public BluetoothGatt mBluetoothGatt = null;

    private BluetoothManager mBluetoothManager = null;

    /**
     * Runs for about eleven and a half days and ticks every 60 seconds; each tick forgets the last
     * found device and restarts the LE scan, giving a rescan once a minute while the timer runs.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(999999999L, 60000L) {

        public void onFinish() {

        }

        /**
         * 1分钟后再扫
         */
        public void onTick(long arg0) {
            myDevice = null;
            mBluetoothAdapter.stopLeScan(mLeCallback);
            mBluetoothAdapter.startLeScan(mLeCallback);

        }
    };


    BluetoothGattCallback gattCallback = new GattCallback();
    Handler handler = new Handler();
    /**
     * The same listener object is passed to every start and stop call, which is what lets
     * stopLeScan end a scan started elsewhere in this class.
     */
    private LeScanCallback mLeCallback = new LeScanListener();
    private BluetoothGattCharacteristic writeCh = null;

    /**
     * 直接广播
     *
     * @param action 广播名称
     */
    private void broadcastSend(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * 广播更新数据到界面
     *
     * @param bytes 数据
     */
    private void displayData(byte[] bytes) {
        // Frames are told apart by hex text length: 12 characters (6 bytes) are compared against
        // two fixed values, 16 is a reading taken during measurement and 18 a final reading.
        String data = BlueTools.bytesToHexString(bytes);
        if (!TextUtils.isEmpty(data)) {
            if (data.length() == 12) {
                if (data.equals("d0c20200002f"))
                    broadcastSend(Config.SEND_SUCC);
                else if (data.equals("d0c202ffff9b"))
                    broadcastSend(Config.DEVICE_BUSY);
            }
            if (data.length() == 16) {// 测量中的数据
                // Characters 8 to 13 are the fifth to seventh bytes; for example "78504b" there
                // gives high 120, low 80 and heart 75.
                TestScreen.high_press = Integer.parseInt(data.substring(8, 10), 16);
                TestScreen.low_press = Integer.parseInt(data.substring(10, 12), 16);
                TestScreen.heart = Integer.parseInt(data.substring(12, 14), 16);
                broadcastSend(Config.TESTING);
                ifPostData1 = true;
                System.out.println("high:" + TestScreen.high_press + ";low:" + TestScreen.low_press + ";heart:" + TestScreen.heart);
                return;

            } else if (data.length() == 18) {

                // Bytes 04 00 00 in these positions are reported as a test error before any value
                // is parsed.
                if (data.substring(8, 10).equals("04") && data.substring(10, 12).equals("00") && data.substring(12, 14).equals("00")) {
                    broadcastSend(Config.TEST_ERROR);
                    return;
                }

                TestScreen.high_press = Integer.parseInt(data.substring(8, 10), 16);
                TestScreen.low_press = Integer.parseInt(data.substring(10, 12), 16);
                TestScreen.heart = Integer.parseInt(data.substring(12, 14), 16);
                if (TestScreen.high_press == 0 || TestScreen.low_press == 0) {
                    broadcastSend(Config.TEST_ERROR);
                    return;
                }

                // Only a reading that followed at least one in-progress frame completes the test,
                // and clearing the flag keeps a repeated frame from reporting it again.
                if (ifPostData1) {
                    broadcastSend(Config.TEST_COMPLETE);
                    ifPostData1 = false;
                }
            }
        }
    }

    private void displayData1(byte[] bytes) {
        String data = BlueTools.bytesToHexString(bytes);
        if (!TextUtils.isEmpty(data)) {
            // The two fixed frames are compared whole, while the reading frames below are found by
            // the fffe05, fffe08 and fffe04 markers anywhere in the text, each with a minimum
            // length so the substrings stay in range.
            if (TextUtils.equals(data, "fffe035653"))
                broadcastSend(Config.RETEST);
            if (TextUtils.equals(data, "fffe035350"))
                broadcastSend(Config.START_MEASURE);
            if (data.contains("fffe05") && data.length() >= 14) {
                // A progress frame updates only the low value, from the seventh byte, and sets
                // ifPostData for the result or error frame that follows.
                TestScreen.low_press = Integer.parseInt(data.substring(12, 14), 16);
                broadcastSend(Config.TESTING);
                ifPostData = true;
                System.out.println("high:" + TestScreen.high_press + ";low:" + TestScreen.low_press + ";heart:" + TestScreen.heart);
                return;
            }
            if (data.contains("fffe08") && ifPostData && data.length() >= 20) {
                // In the result frame the high value is the seventh byte, the low value the ninth
                // and heart the tenth; the eighth byte is skipped.
                TestScreen.high_press = Integer.parseInt(data.substring(12, 14), 16);
                TestScreen.low_press = Integer.parseInt(data.substring(16, 18), 16);
                TestScreen.heart = Integer.parseInt(data.substring(18, 20), 16);
                if (TestScreen.high_press == 0 || TestScreen.low_press == 0)
                    broadcastSend(Config.TEST_ERROR);
                else
                    broadcastSend(Config.TEST_COMPLETE);
                ifPostData = false;
                return;
            }
            if (data.contains("fffe04") && ifPostData && data.length() >= 12) {
                // The code from the sixth byte is stored under ERROR_CODE; onCharacteristicChanged
                // resets that key to 0 before each frame reaches this method.
                PreferenceUtils.setPrefInt(BluetoothService.this, "ERROR_CODE", Integer.parseInt(data.substring(10, 12), 16));
                broadcastSend(Config.TEST_ERROR);
                ifPostData = false;
            }

        }
    }

    @SuppressLint("NewApi")
    public void ScanBLE(boolean enable) {
        if (enable) {
            mBluetoothAdapter.startLeScan(mLeCallback);
            // Each scan started here is stopped by ScanTimeout 4 seconds later.
            handler.postDelayed(new ScanTimeout(), 4000);
        } else {
            mBluetoothAdapter.stopLeScan(mLeCallback);
        }
    }

    /**
     * 连接蓝牙
     *
     * @param address 蓝牙ID
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null) {
            return false;
        }
        // Reconnecting to the same address reuses the existing GATT object, and the result is
        // whether the reconnect request was accepted.
        if (bleAddress != null && address.equals(bleAddress)
                && mBluetoothGatt != null) {
            if (mBluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }
        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (mBluetoothDevice == null) {
            return false;
        }
        // Any older GATT object is closed before a new one is made, so only one client connection
        // is held at a time.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // autoConnect is false; returning true here only means the attempt started, and the
        // outcome arrives in GattCallback.onConnectionStateChange.
        mBluetoothGatt = mBluetoothDevice.connectGatt(this, false, gattCallback);
        bleAddress = address;
        return true;
    }

    /**
     * 关闭蓝牙连接
     */
    public void disconnect() {
        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
            if (mBluetoothGatt != null) {
                // Closing and nulling the GATT object makes the next connect build a fresh one
                // instead of reusing it.
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                broadcastSend(Config.SHOUDONG_DUANKAI);
                TestScreen.isConnect = false;
            }
        }
    }

    /**
     * 初始化蓝牙BLE
     */
    public boolean initialize() {
        // The manager and adapter are fetched once and cached; false is returned if either is
        // unavailable, and a disabled adapter is asked to turn on.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothAdapter;
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return ibinder;
    }

    public void openBluetooth() {
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * 通过特征值发送数据
     */
    public void send(final byte[] data) {
        LogUtils.d(BlueTools.bytesToHexString(data));
        // Before onServicesDiscovered has stored writeCh, or after disconnect, the data is dropped
        // without error; the logged boolean only tells whether the write was queued.
        if (mBluetoothGatt != null && writeCh != null) {
            writeCh.setValue(data);
            LogUtils.d("发送数据是否成功" + "send : " + mBluetoothGatt.writeCharacteristic(writeCh));
        }
    }

    public void startSearch() {
        // Cancelling first makes each call restart the countdown from the beginning.
        mCountDownTimer.cancel();
        mCountDownTimer.start();
    }

    public void stopTimer() {
        // Stops the current scan as well as the once-a-minute rescans.
        if (mBluetoothAdapter != null && mLeCallback != null) {
            mBluetoothAdapter.stopLeScan(mLeCallback);
        }
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
    }

    public class BLEBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * 扫描蓝牙*
     */
    class LeScanListener implements LeScanCallback {

        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int i, byte[] bytes) {

            // The immediate schedulers run DeviceMatcher synchronously on the scan callback's own
            // thread.
            Observable.just(bluetoothDevice)
                    .subscribeOn(Schedulers.immediate())
                    .observeOn(Schedulers.immediate())
                    .subscribe(new DeviceMatcher());

        }

        class DeviceMatcher implements Action1<BluetoothDevice> {
            @Override
            public void call(BluetoothDevice bluetoothDevice) {
                // Matches a trimmed name equal to name when name and address are present, or a
                // name equal to name1; matches are ignored while connected, and every matching
                // scan result broadcasts FIND_DEVICE again.
                if (bluetoothDevice.getName() != null && bluetoothDevice.getAddress() != null && bluetoothDevice.getName().trim().equals(name) || TextUtils.equals(bluetoothDevice.getName(), name1)) {
                    if (!TestScreen.isConnect) {
                        myDevice = bluetoothDevice;
                        device_address = bluetoothDevice.getAddress();
                        broadcastSend(Config.FIND_DEVICE);
                    }
                }
            }
        }
    }

    class ScanTimeout implements Runnable {
        @Override
        public void run() {
            mBluetoothAdapter.stopLeScan(mLeCallback);
        }

    }

    /**
     * 连接蓝牙的回调
     */
    class GattCallback extends BluetoothGattCallback {
        //特征值变化通知
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            /*特定连接*/
            String typeTest = PreferenceUtils.getPrefString(getApplicationContext(), BluetoothService.CONNECT_NAME, name);
            // CONNECT_NAME is written on every connection change, so the parser follows the last
            // connected device: name uses displayData, any other name uses displayData1, and with
            // nothing stored the default is name.
            if (TextUtils.equals(typeTest, name)) {
                displayData(characteristic.getValue());
            } else {
                /*清除缓存的错误码*/
                PreferenceUtils.setPrefInt(getBaseContext(), "ERROR_CODE", 0);
                displayData1(characteristic.getValue());
            }
        }

        //蓝牙读取通知
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        //蓝牙写入通知
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("Write  ", "-----------" + BlueTools.bytesToHexString(characteristic.getValue()) + ";status:" + status);
        }

        //连接状态改变
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The name is saved before the state is checked, so a disconnect also overwrites
            // CONNECT_NAME.
            PreferenceUtils.setPrefString(getApplicationContext(), BluetoothService.CONNECT_NAME, gatt.getDevice().getName());
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (gatt.getDevice().getName().equals(BluetoothService.name) || gatt.getDevice().getName().equals(BluetoothService.name1)) {
                    TestScreen.isConnect = true;
                }
                // Discovery starts on every connection, and its result arrives in
                // onServicesDiscovered.
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastSend(Config.DISCONNECTED);
                TestScreen.isConnect = false;
                // After a drop the once-a-minute rescan starts again so the device can be found
                // anew.
                startSearch();
            }
        }

        //发现服务
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_UUID));//根据UUID查找服务
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {// 查找特征值
                    if (ch.getUuid().toString().equals(WRITE_CHARA)) {
                        writeCh = ch;
                        // Notifications are turned on, both locally and by writing the descriptor,
                        // only when this property bit is set; CON_SUCCESS is broadcast either way.
                        if ((writeCh.getProperties() & 0x10) > 0) {
                            mBluetoothGatt.setCharacteristicNotification(ch, true);
                            BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString(CHARACTERISTIC_UUID_RETURN));
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                mBluetoothGatt.writeDescriptor(descriptor);
                            }
                        }
                        broadcastSend(Config.CON_SUCCESS);
                    }
                }
            }
        }
    }

}
