/*
 * Runs one device registration attempt. register starts a countdown timer and a Bluetooth LE scan,
 * and registers a receiver for detection broadcasts. The first detection turns the reported id
 * into a device number, checks it against the locally stored blocked and registered lists, asks
 * the server for the device's status, and posts a registration. Results reach the caller as
 * onSuccess with the device id or onError with a numeric code: the detection and network path uses
 * the callback given to the constructor, while the location check and the timer use the one given
 * to register. The receiver, the timer and hasFoundDevice are shared by the broadcast, timer and
 * network callbacks, so several of them unregister the receiver inside try blocks, since another
 * path may already have removed it.
 */
package com.ixviza.sanketlife.development;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.ixviza.sanketlife.R;
import com.ixviza.sanketlife.callbacks.RegisterDeviceResponse;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class DeviceRegistration {
    /**
     * Set to true on detection and again before the status lookup. onFinish reads it to decide
     * whether to report the not-found error, then resets it to false.
     */
    private boolean hasFoundDevice;
    /**
     * With the one-second tick interval this gives the timer 15000 / 1000 = 15 ticks.
     */
    private final long timeoutMillis = 15000;
    private final RegisterDeviceResponse callback;
    private String deviceId;
    private String androidId = "";
    private String apiKey;
    private Context context;
    private RegistrationTimer timer;
    /**
     * Decremented on every tick and set nowhere else, so it keeps counting down across every timer
     * this instance starts.
     */
    private int remainingTicks = 15;
    private final long tickIntervalMillis = 1000;
    /**
     * True when checkBluetoothState returned 1. After a successful registration it decides whether
     * the Bluetooth adapter is turned off.
     */
    private boolean gpsEnabled;
    /**
     * Loaded from the stored bDevs list in onDeviceDetected, and replaced by an empty list when
     * nothing is stored.
     */
    private List<String> blockedDevices;
    /**
     * Loaded from the stored rDevs list in onDeviceDetected, and replaced by an empty list when
     * nothing is stored.
     */
    private List<String> registeredDevices;
    /**
     * Set from the server's active flag when a 200 status response reaches the registration step.
     */
    private boolean syncRequired = false;

    /**
     * Subscribes to five actions named by resource strings, but the receiver acts only on the
     * ex_id action. Broadcasts with the other four arrive and are ignored.
     */
    private IntentFilter buildIntentFilter(Context context) {
        final IntentFilter filter = new IntentFilter();

        filter.addAction(context.getResources().getString(R.string.act_gat_con));
        filter.addAction(context.getResources().getString(R.string.act_gat_dis));
        filter.addAction(context.getResources().getString(R.string.act_ser_dis));
        filter.addAction(context.getResources().getString(R.string.act_da_ava));
        filter.addAction(context.getResources().getString(R.string.ex_id));
        return filter;
    }

    /**
     * Reads the device id from an extra keyed by the same resource string as the action. The first
     * detection ends the attempt's scan timeout and its listening: the rest of it is network only.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The action is compared with the resource string ex_id, so every other subscribed
            // action falls through without effect.
            if (context.getResources().getString(R.string.ex_id).equals(action)) {
                String extraId = intent.getStringExtra(context.getResources().getString(R.string.ex_id));
                hasFoundDevice = true;
                // timer must be non-null here. register creates it only when checkBluetoothState
                // is not 0.
                timer.cancel();
                // Unregistering inside onReceive stops any later broadcast from starting a second
                // detection for the same attempt.
                context.unregisterReceiver(this);
                onDeviceDetected(context, extraId, callback);
            }

        }
    };

    /**
     * The callback stored here is the one the detection and network path reports to. register
     * takes its own callback for the location and timer errors.
     */
    DeviceRegistration(String apiKey, RegisterDeviceResponse callback) {
        this.callback = callback;
        this.apiKey = apiKey;
    }

    /**
     * This is a method for sending a registration request to the server
     *
     * @param info     This is a request object containing the device registration details
     *                 and the list of its users.
     * @param callback Callback notified with the device id on success or with an error.
     * @see RegisterDeviceResponse This class serves as a callback for the completion of this method.
     */
    private void sendRegistration(final Context context, DeviceRegistrationInfo info, final String deviceId, String apiKey, final RegisterDeviceResponse callback) {
        // Builds the endpoint from the ver and upd resource strings around the api key, sends info
        // as the body, and enqueues the call. The result arrives later in one of the two methods
        // below.
        ApiClient.create(context)
                .endpoint(context.getResources().getString(R.string.ver),
                        apiKey,
                        context.getResources().getString(R.string.upd))
                .body(info)
                .enqueue(new Callback<Object>() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        if (response.code() == 200) {
                            ArrayList<String> registeredDevices = new ArrayList<>();

                            final PrefsStore store = new PrefsStore(context);
                            // Appending the id to the stored rDevs list before success is reported
                            // means a later detection of the same id in onDeviceDetected ends with
                            // error 7 instead of registering again.
                            registeredDevices = store.getStringList("rDevs");
                            registeredDevices.add(deviceId);
                            store.putStringList("rDevs", registeredDevices);

                            callback.onSuccess(deviceId);
                            // Scanning is stopped whenever an adapter exists, but the adapter is
                            // disabled only when gpsEnabled is true. Exceptions here are printed
                            // and do not affect the success already reported.
                            if (BleDeviceScanner.getAdapter() != null) {
                                try {
                                    BleDeviceScanner.setScanning(false);
                                    if (gpsEnabled) {
                                        BleDeviceScanner.getAdapter().disable();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // unregisterReceiver throws if the receiver is not registered, as
                            // after the detection that removed it. The exception is swallowed for
                            // that reason.
                            try {
                                context.unregisterReceiver(deviceReceiver);
                            } catch (Exception e) {
                                Log.v("Internet", "Internet not available");
                            }
                            return;
                        } else if (response.code() == 403) {
                            String message = EcgUtils.readErrorMessage(response);
                            if (message.equalsIgnoreCase(context.getResources().getString(R.string.e_q_ex))) {
                                callback.onError(Errors.create(19, context.getResources().getString(R.string.e_q_ex)));
                            } else if (!message.equalsIgnoreCase(context.getResources().getString(R.string.e_k_n_a))) {
                                callback.onError(Errors.create(22, message));
                            } else {
                                callback.onError(Errors.create(18, context.getResources().getString(R.string.e_k_n_a)));
                            }

                        } else if (response.code() == 429) {
                            callback.onError(Errors.create(20, context.getResources().getString(R.string.e_r_li_ex)));
                        } else if (response.code() == 401) {
                            final String statusCode = EcgUtils.readErrorMessage(response);

                            if (statusCode.equalsIgnoreCase(context.getResources().getString(R.string.e_a_f_m))) {
                                callback.onError(Errors.create(24, context.getResources().getString(R.string.e_a_f_m)));
                            } else if (statusCode.equalsIgnoreCase(context.getResources().getString(R.string.e_key_exp))) {
                                Errors e_key_exp = Errors.create(21, context.getResources().getString(R.string.e_key_exp));
                                callback.onError(e_key_exp);
                            } else {
                                callback.onError(Errors.create(22, statusCode));
                            }
                        } else {
                            // Any other status code maps to 22 carrying the HTTP reason phrase.
                            callback.onError(Errors.create(22, response.message()));
                        }
                    }

                    // A transport failure reports 10.
                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {

                        Errors e_po_in = Errors.create(10, context.getResources().getString(R.string.e_po_in));
                        callback.onError(e_po_in);

                        // The receiver may already be gone, in which case the exception is caught.
                        // The logged text is the same whatever the cause.
                        try {
                            context.unregisterReceiver(deviceReceiver);
                        } catch (Exception e) {
                            Log.v("Internet", "Internet not available");
                        }
                        // Something went wrong
                    }

                });
    }

    /**
     * Called for the first ex_id broadcast. Blocked takes precedence over already registered, and a
     * device that is neither is sent to the server status lookup.
     */
    @SuppressLint("NewApi")
    private void onDeviceDetected(Context context, String id, RegisterDeviceResponse callback) {
        // In this mode the number comes from BleDeviceScanner.value, and the id argument is not
        // used.
        if (!BleDeviceScanner.isFixedDevice) {
            deviceId = String.valueOf(BleDeviceScanner.value);
        }
        // Example: an id starting with "0A1B2C" parses as hex 0x0A1B2C, so deviceId becomes
        // "662316". id needs at least six hex characters at its start, or substring or parsing
        // throws.
        if (BleDeviceScanner.isFixedDevice) {
            // the first six hex characters of the id form the device number
            deviceId = Long.toString(Long.valueOf(id.substring(0, 6), 16));
        }
        final PrefsStore store = new PrefsStore(context);

        // The refresh is asynchronous. The check below uses whatever bDevs list is stored when it
        // runs.
        if (EcgUtils.isNetworkAvailable(context)) {
            checkBlockedDevices(context, apiKey, callback);
        }

        blockedDevices = store.getStringList("bDevs");
        if (blockedDevices == null) {
            blockedDevices = new ArrayList<>();
        }
        registeredDevices = store.getStringList("rDevs");
        if (registeredDevices == null) {
            registeredDevices = new ArrayList<>();
        }

        // flag records that a list match already ended the attempt, so the later lists and the
        // server lookup are skipped.
        boolean flag = false;
        for (String id1 : blockedDevices) {
            // Ids are compared case-insensitively with the derived device number. The first match
            // releases the BLE link, reports code 3, and stops the loop.
            if (id1.equalsIgnoreCase(deviceId)) {
                flag = true;
                try {
                    if (BleDeviceScanner.service != null) {
                        BleDeviceScanner.service.disconnect();
                    }

                    BleDeviceScanner.unbindDeviceService();
                    Errors e_blo_dev = Errors.create(3, context.getResources().getString(R.string.e_blo_dev));
                    callback.onError(e_blo_dev);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
        }

        if (!flag) {
            // Reached only when the id is not blocked. A match reports code 7.
            for (String id2 : registeredDevices) {
                if (id2.equalsIgnoreCase(deviceId)) {
                    flag = true;
                    try {
                        // The BLE link is released only when the service is bound. The
                        // already-registered error is sent either way, and no registration follows.
                        if (BleDeviceScanner.service != null) {
                            try {
                                BleDeviceScanner.setScanning(false);
                                if (BleDeviceScanner.service != null) {
                                    BleDeviceScanner.service.disconnect();
                                }
                                BleDeviceScanner.unbindDeviceService();


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Errors e_al_re = Errors.create(7, context.getResources().getString(R.string.e_al_re));
                        callback.onError(e_al_re);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        if (!flag) {
            if (EcgUtils.isNetworkAvailable(context)) {
                // Marking the device found keeps the timer's onFinish from also reporting the
                // not-found error while the lookup runs.
                hasFoundDevice = true;
                if (BleDeviceScanner.service != null) {
                    // The BLE link is released before the server lookup, which needs only the
                    // device number.
                    BleDeviceScanner.service.disconnect();
                }
                BleDeviceScanner.unbindDeviceService();
                fetchDeviceStatus(context, deviceId, callback);
            } else {
                // Without a network neither list matched and the server cannot be asked, so the
                // attempt ends with code 16.
                Errors e_no_in = Errors.create(16, context.getResources().getString(R.string.e_no_in));
                callback.onError(e_no_in);
            }

        }
    }

    /**
     * Refreshes the locally stored list of blocked device ids from the server.
     */
    private void checkBlockedDevices(final Context context, String apiKey, final RegisterDeviceResponse callback) {
        // Requests the list at the bl_dev endpoint. A 200 response only refreshes storage and
        // reports nothing to the callback.
        ApiClient.create(context)
                .endpoint(context.getResources().getString(R.string.ver)
                        , apiKey, context.getResources().getString(R.string.bl_dev))
                .fetch()
                .enqueue(new Callback<DeviceListResponse>() {
                    @Override
                    public void onResponse(Call<DeviceListResponse> call, Response<DeviceListResponse> response) {
                        if (response.code() == 200) {
                            DeviceListResponse deviceListResponse = response.body();
                            if (deviceListResponse.getDevices() != null) {
                                // The untyped devices value is turned back into JSON and parsed as
                                // DeviceEntry[], so each entry's attributes give one device id.
                                String jsonString = new Gson().toJsonTree(deviceListResponse.getDevices()).toString();
                                Gson son = new Gson();
                                DeviceEntry[] entries = son.fromJson(jsonString, DeviceEntry[].class);
                                if (entries != null) {
                                    PrefsStore store = new PrefsStore(context);
                                    ArrayList<String> list = new ArrayList<>();
                                    for (DeviceEntry entry : entries) {
                                        list.add(entry.getAttributes().getDeviceId());
                                    }
                                    // The stored bDevs list is replaced as a whole. An empty array
                                    // from the server stores an empty list, which clears any
                                    // previously blocked ids.
                                    try {
                                        if (store.contains("bDevs")) {
                                            store.remove("bDevs");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    store.putStringList("bDevs", list);
                                }
                            }
                        } else if (response.code() == 403) {
                            String message = EcgUtils.readErrorMessage(response);
                            if (message.equalsIgnoreCase(context.getResources().getString(R.string.e_q_ex))) {
                                callback.onError(Errors.create(19, context.getResources().getString(R.string.e_q_ex)));
                            } else if (message.equalsIgnoreCase(context.getResources().getString(R.string.e_k_n_a))) {
                                callback.onError(Errors.create(18, context.getResources().getString(R.string.e_k_n_a)));
                            } else {
                                Errors errors = Errors.create(22, message);
                                callback.onError(errors);
                            }

                        } else if (response.code() == 429) {
                            callback.onError(Errors.create(20, context.getResources().getString(R.string.e_r_li_ex)));
                        } else if (response.code() == 401) {
                            final String statusCode = EcgUtils.readErrorMessage(response);
                            if (statusCode.equalsIgnoreCase(context.getResources().getString(R.string.e_a_f_m))) {
                                callback.onError(Errors.create(24, context.getResources().getString(R.string.e_a_f_m)));
                            } else if (statusCode.equalsIgnoreCase(context.getResources().getString(R.string.e_key_exp))) {
                                Errors e_key_exp = Errors.create(21, context.getResources().getString(R.string.e_key_exp));
                                callback.onError(e_key_exp);
                            } else {
                                callback.onError(Errors.create(22, statusCode));
                            }
                        } else {
                            Errors errors = Errors.create(22, response.message());
                            callback.onError(errors);
                        }
                    }

                    @Override
                    public void onFailure(Call<DeviceListResponse> call, Throwable t) {
                        // A transport failure here also stops listening for detections and reports
                        // 10, even while the scan is still running.
                        try {
                            context.unregisterReceiver(deviceReceiver);
                        } catch (Exception e) {
                            Log.v("Internet", "Internet not available");
                        }
                        Errors e_po_in = Errors.create(10, context.getResources().getString(R.string.e_po_in));
                        callback.onError(e_po_in);
                    }
                });

    }

    /**
     * The method to fetch the device registration status from the server.
     *
     * @param deviceId The id of the detected device.
     * @param callback Callback notified with the result of the registration.
     * @see RegisterDeviceResponse This class serves as a callback for the completion of this method.
     */
    private void fetchDeviceStatus(final Context context, String deviceId
            , final RegisterDeviceResponse callback) {
        // Uses RetrofitBuilder and the RegistrationService interface to look up the device by its
        // number.
        RegistrationService api = RetrofitBuilder.build(context).create(RegistrationService.class);
        Call<DeviceResponse> deviceResponseCall = api.getDeviceById(deviceId);
        deviceResponseCall.enqueue(new Callback<DeviceResponse>() {
            @SuppressLint("NewApi")
            @Override
            public void onResponse(Call<DeviceResponse> call, Response<DeviceResponse> response) {
                if (response.code() == 200) {
                    DeviceResponse deviceResponse = response.body();
                    // Converts the untyped data field through a Gson round trip. If that yields
                    // null, the attempt ends with an error.
                    DeviceData deviceData = new Gson().fromJson(new Gson().toJsonTree(deviceResponse.data).toString(), DeviceData.class);
                    if (deviceData == null) {
                        callback.onError(Errors.create(22, context.getResources().getString(R.string.i_s_e)));
                        return;
                    }

                    DeviceRegistrationInfo deviceInfo = new DeviceRegistrationInfo();
                    // The 'Z' is a literal character. The time is formatted in UTC, and the
                    // long is accepted as epoch milliseconds.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String datetime = dateFormat.format(System.currentTimeMillis());
                    // A null blocked flag counts as not blocked. A true flag releases the link and
                    // ends with code 3 without registering.
                    if (deviceData.getAttributes().getBlocked() != null && deviceData.getAttributes().getBlocked()) {
                        try {
                            if (BleDeviceScanner.service != null) {
                                BleDeviceScanner.service.disconnect();
                            }
                            BleDeviceScanner.unbindDeviceService();
                            Errors errors = Errors.create(3, context.getResources().getString(R.string.e_blo_dev));
                            callback.onError(errors);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }

                    deviceData.getAttributes().getDefaultCount();
                    deviceData.getAttributes().getUpdatedCount();

                    // A null active flag ends the attempt with an error.
                    if (deviceData.getAttributes().getActive() == null) {
                        callback.onError(Errors.create(22, context.getResources().getString(R.string.i_s_e)));
                        return;
                    }
                    // An already active device keeps the server's activeTs and sets syncRequired.
                    // Otherwise activeTs becomes the current time. Both branches send active as
                    // true.
                    if (deviceData.getAttributes().getActive()) {
                        syncRequired = true;
                        deviceInfo.updationTs = datetime;

                        deviceInfo.updationTs = datetime;
                        deviceInfo.active = true;
                        deviceInfo.activeTs = deviceData.getAttributes().getActiveTs();
                    } else {
                        syncRequired = false;
                        deviceInfo.active = true;
                        deviceInfo.activeTs = datetime;
                        deviceInfo.updationTs = datetime;
                    }

                    // The request lists a single user: this phone's ANDROID_ID with the current
                    // time as its link time and a fixed username.
                    deviceInfo.deviceId = deviceId;
                    List<DeviceInfo> deviceInfoList = new ArrayList<>();
                    DeviceInfo deviceInfo1 = new DeviceInfo();
                    deviceInfo1.mobileId = androidId;
                    deviceInfo1.linkTs = datetime;
                    deviceInfo1.username = "sanketlife-sdk";
                    deviceInfoList.add(deviceInfo1);
                    deviceInfo.users = deviceInfoList;

                    // The network is checked again because time has passed since the lookup was
                    // sent. Without it the attempt ends with 16.
                    if (EcgUtils.isNetworkAvailable(context)) {
                        sendRegistration(context, deviceInfo, deviceId, apiKey, callback);
                    } else {
                        Errors e_no_in = Errors.create(16, context.getResources().getString(R.string.e_no_in));
                        callback.onError(e_no_in);
                    }

                } else if (response.code() == 400) {
                    Errors e_b_rq = Errors.create(9, context.getResources().getString(R.string.e_b_rq));
                    callback.onError(e_b_rq);
                } else if (response.code() == 404) {
                    DeviceRegistrationInfo deviceInfo = new DeviceRegistrationInfo();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String datetime = dateFormat.format(System.currentTimeMillis());

                    deviceInfo.activeTs = datetime;
                    deviceInfo.deviceId = deviceId;
                    deviceInfo.active = true;
                    deviceInfo.updationTs = datetime;

                    List<DeviceInfo> deviceInfoList = new ArrayList<>();
                    DeviceInfo deviceInfo1 = new DeviceInfo();
                    deviceInfo1.mobileId = androidId;
                    deviceInfo1.linkTs = datetime;
                    deviceInfo1.username = context.getResources().getString(R.string.us);
                    deviceInfoList.add(deviceInfo1);
                    deviceInfo.users = deviceInfoList;

                    if (EcgUtils.isNetworkAvailable(context)) {
                        sendRegistration(context, deviceInfo, deviceId, apiKey, callback);
                    } else {
                        Errors e_no_in = Errors.create(16, context.getResources().getString(R.string.e_no_in));
                        callback.onError(e_no_in);
                    }

                } else if (response.code() == 403) {
                    String message = EcgUtils.readErrorMessage(response);

                    if (message.equalsIgnoreCase(context.getResources().getString(R.string.e_q_ex))) {
                        callback.onError(Errors.create(19, context.getResources().getString(R.string.e_q_ex)));
                    } else if (message.equalsIgnoreCase(context.getResources().getString(R.string.e_k_n_a))) {
                        callback.onError(Errors.create(18, context.getResources().getString(R.string.e_k_n_a)));
                    } else {
                        callback.onError(Errors.create(22, message));
                    }
                } else if (response.code() == 429) {
                    callback.onError(Errors.create(20, context.getResources().getString(R.string.e_r_li_ex)));
                } else if (response.code() == 401) {
                    final String statusCode = EcgUtils.readErrorMessage(response);
                    if (statusCode.equalsIgnoreCase(context.getResources().getString(R.string.e_a_f_m))) {
                        callback.onError(Errors.create(24, context.getResources().getString(R.string.e_a_f_m)));
                    } else if (statusCode.equalsIgnoreCase(context.getResources().getString(R.string.e_key_exp))) {
                        Errors e_key_exp = Errors.create(21, context.getResources().getString(R.string.e_key_exp));
                        callback.onError(e_key_exp);
                    } else {
                        callback.onError(Errors.create(22, statusCode));
                    }
                } else {
                    String message = context.getResources().getString(R.string.i_s_e);
                    Errors errors = Errors.create(22, message);
                    callback.onError(errors);
                }
            }

            @Override
            public void onFailure(Call<DeviceResponse> call, Throwable t) {
                try {
                    context.unregisterReceiver(deviceReceiver);
                } catch (Exception e) {
                    Log.v("Internet", "Internet not available");
                }
                Errors e_po_in = Errors.create(10, context.getResources().getString(R.string.e_po_in));
                callback.onError(e_po_in);
            }
        });
    }

    /**
     * The method to send request for device registration.
     *
     * @param context This is the context for the call made from. It can be the Main Activity or Application context.
     * @param callback This serves as a call back for the calling activity to notify the response for the method call.
     */
    @SuppressLint({"HardwareIds", "NewApi"})
    void register(Context context, RegisterDeviceResponse callback) {
        // Stored for RegistrationTimer, whose callbacks have no context of their own.
        this.context = context;
        // ANDROID_ID can be null, so it is replaced with an empty string before it becomes the
        // mobileId in the request.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "";
        }
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either the GPS or the network provider is enabled. Otherwise
        // code 1 is reported through register's callback, and the steps below still run.
        if (manager == null || !(manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {

            Errors e_loc_en = Errors.create(1, context.getResources().getString(R.string.e_loc_en));
            callback.onError(e_loc_en);

        }

        BleDeviceScanner.setContext(context);
        // checkBluetoothState is read twice. A value of 1 sets gpsEnabled, and a value of 0 skips
        // the timer, the reconnect and the scan.
        gpsEnabled = BleDeviceScanner.checkBluetoothState() == 1;
        if (BleDeviceScanner.checkBluetoothState() != 0) {

            // Prepare the timer
            timer = new RegistrationTimer(timeoutMillis, tickIntervalMillis, callback);

            // Start the timer
            timer.start();

            if (BleDeviceScanner.service != null) {
                // Reconnects to the stored deviceAddress when the service is already bound,
                // alongside the fresh scan.
                BleDeviceScanner.service.connect(BleDeviceScanner.deviceAddress);
            }
            BleDeviceScanner.startBleScan(context);
        }

        // register the callback here
        context.registerReceiver(deviceReceiver, buildIntentFilter(context));
    }

    /**
     * Bounds the scan. Halfway through it stops scanning and either connects to the nearest result
     * or gives up, and at the end it releases the BLE link.
     */
    private class RegistrationTimer extends CountDownTimer {

        final RegisterDeviceResponse callback;

        /**
         * Timer class for processing when the scan time has exceeded limit.
         *
         * @param millisInFuture    Time limit for device search in millis.
         * @param countDownInterval Time interval between calls of onTick
         * @param callback          This serves as a call back for the calling activity to notify the response for the method call.
         */
        public RegistrationTimer(long millisInFuture, long countDownInterval
                , RegisterDeviceResponse callback) {
            super(millisInFuture, countDownInterval);
            this.callback = callback;
        }

        /**
         * Callback for when the timer exceeds the time limit.
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onFinish() {

            // stop BLE LE Scanner
            if (BleDeviceScanner.service != null) {
                // At the timeout the link is always released, whether or not a device was found.
                BleDeviceScanner.service.disconnect();
            }

            BleDeviceScanner.unbindDeviceService();
            // Only an attempt without a detection stops listening and reports code 8 here. After a
            // detection, the network path reports the result.
            if (!hasFoundDevice) {
                try {
                    context.unregisterReceiver(deviceReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Errors e_dev_n_f = Errors.create(8, context.getResources().getString(R.string.e_dev_n_f));
                callback.onError(e_dev_n_f);
            }

            // Reset so the flag starts false for the next attempt on this instance.
            hasFoundDevice = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The decrement comes before the check, so starting from 15 the scan stops on the
            // seventh tick, when the value reaches 8.
            remainingTicks--;
            if (remainingTicks == 8) {
                BleDeviceScanner.setScanning(false);
                if (BleDeviceScanner.scanResults.size() != 0) {
                    // With scan results, the connection is expected to produce the ex_id broadcast
                    // that the receiver handles.
                    BleDeviceScanner.connectNearestDevice();
                } else {
                    Errors e_dev_n_f = Errors.create(8, context.getResources().getString(R.string.e_dev_n_f));
                    callback.onError(e_dev_n_f);
                    hasFoundDevice = false;
                    try {
                        context.unregisterReceiver(deviceReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cancelling prevents onFinish, so code 8 is not reported a second time at the
                    // timeout.
                    cancel();
                }

            }
        }
    }
}
