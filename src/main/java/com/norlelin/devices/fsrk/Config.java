/*
 * Broadcast action names that BluetoothService and other screens exchange as Intents, plus
 * getfilter, which builds one IntentFilter holding every action so a single receiver can hear them
 * all.
 */
package com.norlelin.devices.fsrk;

import android.content.IntentFilter;

public class Config {
    public static final String TESTING = "testing";

    /**
     * Same value as REC_SCROLLING, so a receiver cannot tell these two actions apart.
     */
    public static final String MEA_SCROLLING = "scrolling";

    public static final String SHOW_DATA = "show_data";

    public static final String LOGIN_SUCC = "login_succ";

    public static final String GET_MEMBER = "get_member";

    public static final String SEND_SUCC = "send_succ";

    public static final String DEVICE_BUSY = "device_busy";

    public static final String REC_SCROLLING = "scrolling";

    public static final String REFRESH_DATA = "refresh_data";

    public static final String NO_MEMBER = "no_member";

    public static final String TEST_ERROR = "test_error";

    public static final String REFRESH_MEMBER = "refresh_member";

    /**
     * The value is the plain word success; BluetoothService sends it once the write characteristic
     * is found.
     */
    public static final String CON_SUCCESS = "success";

    public static final String DISCONNECTED = "disconnected";

    public static final String SHOUDONG_DUANKAI = "shoudong_duankai";

    public static final String TEST_COMPLETE = "test_complete";

    /**
     * This is Android's system connectivity-change action, not one of the app's own, so the filter
     * also catches network changes.
     */
    public static final String NET_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final String REFRESH_LOCAL = "refresh_local";

    public static final String REFRESH_LOCAL_DATA = "refresh_local_data";

    public static final String BLE_CONNECT = "ble_connect";

    public static final String BLE_DISCONNECT = "ble_disconnect";

    public static final String FIND_DEVICE = "find_device";

    /**
     * Action matching is case-sensitive, so the mixed case of this value must be kept on both
     * sides.
     */
    public static final String RETEST = "REtest";

    public static final String START_MEASURE = "start_measure";

    /**
     * A new filter is built on each call; actions with equal strings, such as the two scrolling
     * ones, give the same match.
     */
    public static IntentFilter getfilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REFRESH_MEMBER);
        intentFilter.addAction(REFRESH_LOCAL);
        intentFilter.addAction(DISCONNECTED);
        intentFilter.addAction(CON_SUCCESS);
        intentFilter.addAction(TESTING);
        intentFilter.addAction(TEST_COMPLETE);
        intentFilter.addAction(TEST_ERROR);
        intentFilter.addAction(SHOUDONG_DUANKAI);
        intentFilter.addAction(FIND_DEVICE);
        intentFilter.addAction(MEA_SCROLLING);
        intentFilter.addAction(REC_SCROLLING);
        intentFilter.addAction(REFRESH_DATA);
        intentFilter.addAction(SHOW_DATA);
        intentFilter.addAction(LOGIN_SUCC);
        intentFilter.addAction(GET_MEMBER);
        intentFilter.addAction(SEND_SUCC);
        intentFilter.addAction(DEVICE_BUSY);
        intentFilter.addAction(NO_MEMBER);
        intentFilter.addAction(NET_CHANGE);
        intentFilter.addAction(REFRESH_LOCAL_DATA);
        intentFilter.addAction(BLE_CONNECT);
        intentFilter.addAction(BLE_DISCONNECT);
        intentFilter.addAction(RETEST);
        intentFilter.addAction(START_MEASURE);
        return intentFilter;
    }

}
