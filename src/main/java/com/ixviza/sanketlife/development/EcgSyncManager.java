/*
 * Coordinates ECG and stress recordings: it checks preconditions and opens the recording screens,
 * saves finished recordings to the local database, syncs them, exports PDFs and lists stored
 * records. Data moves through singletons. A recording leaves its results in EcgData or
 * EcgSessionData, and the save methods copy them into an EcgReport row and reset the singleton.
 * The sync and export methods call EcgUtils.loadEcgRecord or loadLongEcgRecord with the chosen
 * config before reading the singleton or starting an upload task. Stress sessions reuse
 * EcgReport's ECG columns, so buildStressPayload and loadLongEcgConfigs must keep the same field
 * mapping. Results and errors come back through callbacks, except from the two list loaders.
 */
package com.ixviza.sanketlife.development;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.ixviza.sanketlife.R;
import com.ixviza.sanketlife.callbacks.LongPdfCallBack;
import com.ixviza.sanketlife.callbacks.PdfCallback;
import com.ixviza.sanketlife.callbacks.ResponseCallback;
import com.ixviza.sanketlife.callbacks.SaveEcgCallBack;
import com.ixviza.sanketlife.callbacks.SaveLongEcgCallBack;
import com.ixviza.sanketlife.callbacks.SyncEcgCallBack;
import com.ixviza.sanketlife.callbacks.SyncLongEcgCallBack;
import com.ixviza.sanketlife.database.SDKDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

class EcgSyncManager {
    /**
     * Holds the callback from the most recent openEcgGraph or openStressGraph call. It is replaced
     * before any check, so a call that fails still overwrites the previous one.
     */
    static ResponseCallback responseCallback;

    /**
     * The checks run in a fixed order and stop at the first failure: room to store records (code
     * 11), location permission on API 23 and later (11), an enabled GPS or network provider (1),
     * Bluetooth hardware (12) and Bluetooth enabled (2). Only when all of them pass does it start
     * Ba, with detId under the "L_V" extra. Success is not reported through the callback here.
     */
    void openEcgGraph(Context context, int detId, ResponseCallback callback) {
        responseCallback = callback;
        if (!EcgUtils.canStoreMoreRecords(context)) {
            callback.onError(Errors.create(11, "Kindly sync your previous ECGs in order to continue"));
        } else {
            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                callback.onError(Errors.create(11, context.getResources().getString(R.string.e_loc_per)));
            } else {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // A null LocationManager counts as location being off; either provider being
                // enabled is enough.
                if (locationManager == null || !(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                    callback.onError(Errors.create(1,
                            context.getResources().getString(R.string.e_loc_en)));
                }else if (BluetoothAdapter.getDefaultAdapter() == null) {
                    callback.onError(Errors.create(12, context.getResources().getString(R.string.e_ble_sup)));
                } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    callback.onError(Errors.create(2, context.getResources().getString(R.string.e_ble_en)));
                } else {
                    Intent intent = new Intent(context, Ba.class);
                    intent.putExtra("L_V", detId);
                    // Starting an activity from a non-Activity context, such as the application
                    // context, requires FLAG_ACTIVITY_NEW_TASK.
                    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Runs the same checks with the same error codes as openEcgGraph, except that the storage
     * message comes from e_sync_pre. On success it opens StressActivity with detId as "L_V" and
     * lTimeReq as "m_t".
     */
    void openStressGraph(Context context, int detId, int lTimeReq, ResponseCallback callback) {
        responseCallback = callback;
        if (!EcgUtils.canStoreMoreRecords(context)) {
            callback.onError(Errors.create(11, context.getString(R.string.e_sync_pre)));
        } else {
            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                callback.onError(Errors.create(11, context.getResources().getString(R.string.e_loc_per)));
            } else {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null || !(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                    callback.onError(Errors.create(1,
                            context.getResources().getString(R.string.e_loc_en)));
                }else if (BluetoothAdapter.getDefaultAdapter() == null) {
                    callback.onError(Errors.create(12, context.getResources().getString(R.string.e_ble_sup)));
                } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    callback.onError(Errors.create(2, context.getResources().getString(R.string.e_ble_en)));
                } else {
                    Intent intent = new Intent(context, StressActivity.class);
                    intent.putExtra("L_V", detId);
                    intent.putExtra("m_t", lTimeReq);
                    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Builds a one-item request body from the recording. The new row starts with converted and
     * synced false, type "ecg", resourceId "0" and an empty dataType, and createdTs holds the
     * current time.
     */
    private ApiRequestBody buildEcgPayload(EcgData ecgData, String username) {
        long now = System.currentTimeMillis();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat mdyFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String testDate = mdyFormat.format(now);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The Z in the pattern is a literal, so the zone must be UTC for the label to be true. For
        // example, 0 ms formats as "1970-01-01T00:00:00.000Z".
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String isoDateTimeString = sdf.format(now);

        ApiRequestBody requestBody = new ApiRequestBody();
        List<ApiDataItem> dataItems = new ArrayList<>();
        EcgReport attributes = new EcgReport();
        attributes.heartRate = ecgData.heartRate;
        attributes.pulseRate = ecgData.pulseRate;
        attributes.qtInterval = ecgData.qtInterval;
        attributes.qtcInterval = ecgData.qtcInterval;
        attributes.qrsDuration = ecgData.qrsDuration;
        attributes.lead1 = ecgData.lead1;
        attributes.lead2 = ecgData.lead2;
        attributes.lead3 = ecgData.lead3;
        attributes.avL = ecgData.avL;
        attributes.avR = ecgData.avR;
        attributes.avF = ecgData.avF;
        attributes.v1 = ecgData.v1;
        attributes.v2 = ecgData.v2;
        attributes.v3 = ecgData.v3;
        attributes.v4 = ecgData.v4;
        attributes.v5 = ecgData.v5;
        attributes.v6 = ecgData.v6;
        attributes.username = username;
        attributes.deviceId = ecgData.deviceId;
        attributes.longLead = ecgData.longLead;
        attributes.batteryLevel = ecgData.batteryLevel;
        attributes.sdnn = ecgData.sdnn;
        attributes.rmssd = ecgData.rmssd;
        attributes.mrr = ecgData.mrr;
        attributes.pnn50 = ecgData.pnn50;
        attributes.createdTs = isoDateTimeString;
        attributes.type = "ecg";
        attributes.fileUrl = ecgData.fileUrl;
        attributes.findings = ecgData.findings;
        attributes.converted = false;
        attributes.synced = false;
        ApiDataItem apiDataItem = new ApiDataItem();
        apiDataItem.attributes = attributes;
        apiDataItem.dataType = "";
        apiDataItem.resourceId = "0";
        dataItems.add(apiDataItem);

        requestBody.data = dataItems;
        return requestBody;
    }

    /**
     * Packs a stress session into the same EcgReport columns used for ECGs, under type "stress".
     * For example, sampleCount goes into heartRate, averageHr into sdnn, duration into mrr,
     * reportTitle into deviceId and doctorName into fileUrl. loadLongEcgConfigs reads these
     * columns back under their ECG names, so both mappings must change together. converted and
     * synced are not set here.
     */
    private ApiRequestBody buildStressPayload(EcgSessionData ecgData, String username) {
        long now = System.currentTimeMillis();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat mdyFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String testDate = mdyFormat.format(now);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String isoDateTimeString = sdf.format(now);

        ApiRequestBody requestBody = new ApiRequestBody();
        List<ApiDataItem> dataItems = new ArrayList<>();
        EcgReport attributes = new EcgReport();
        attributes.heartRate = ecgData.sampleCount;
        // values carries the session samples; buildEcgPayload does not set this field.
        attributes.values = ecgData.samples;
        attributes.pulseRate = ecgData.abnormalCount;
        attributes.qtInterval = ecgData.noiseCount;
        attributes.qtcInterval = ecgData.pauseCount;
        attributes.qrsDuration = ecgData.artifactCount;
        attributes.sdnn = ecgData.averageHr;
        attributes.mrr = ecgData.duration;
        attributes.rmssd = ecgData.minHr;
        attributes.pnn50 = ecgData.maxHr;
        attributes.deviceId = ecgData.reportTitle;
        attributes.batteryLevel = ecgData.heartRate;
        attributes.username = username;
        attributes.createdTs = isoDateTimeString;
        attributes.type = "stress";
        attributes.fileUrl = ecgData.doctorName;
        attributes.findings = ecgData.notes;
        ApiDataItem apiDataItem = new ApiDataItem();
        apiDataItem.attributes = attributes;
        apiDataItem.dataType = "";
        apiDataItem.resourceId = "0";
        dataItems.add(apiDataItem);

        requestBody.data = dataItems;
        return requestBody;
    }

    /**
     * Saves the recording held in EcgData only when it has a non-empty deviceId, and otherwise
     * reports 1090 with e_no_da. The single payload item is inserted, and an id of -1 is reported
     * as 1090 with e_try_again.
     */
    void saveEcg(final Context context, String username, final SaveEcgCallBack callback) {
        if (EcgData.getInstance().deviceId != null && !EcgData.getInstance().deviceId.isEmpty()) {
            ApiRequestBody payload = buildEcgPayload(EcgData.getInstance(), username);
            long id = SDKDatabase.getInstance(context).getRequestAttributesDao().insert(payload.data.get(0).attributes);
            if (id != -1) {
                Success success = new Success(context.getString(R.string.s_data_save), 10000);
                EcgData ecgData = EcgData.getInstance();
                // The new row id goes onto the singleton before conversion so the returned
                // EcgConfig carries it. reset runs only after toEcgConfig has copied the data.
                ecgData.recordId = id;
                EcgConfig ecgConfig = EcgUtils.toEcgConfig(ecgData);
                ecgData.reset();
                callback.onSuccess(success, ecgConfig);
            } else {
                callback.onError(
                        Errors.create(1090, context.getString(R.string.e_try_again)));
            }
        } else {
            callback.onError(Errors.create(1090, context.getString(R.string.e_no_da)));
        }
    }

    /**
     * Stress counterpart of saveEcg. A session counts as present when reportTitle is non-empty,
     * and it is saved through buildStressPayload.
     */
    void saveLongEcg(final Context context, String username, final SaveLongEcgCallBack callback) {
        if (EcgSessionData.getInstance().reportTitle != null &&
                !EcgSessionData.getInstance().reportTitle.isEmpty()) {
            ApiRequestBody payload = buildStressPayload(EcgSessionData.getInstance(), username);
            long id = SDKDatabase.getInstance(context).getRequestAttributesDao().insert(payload.data.get(0).attributes);
            if (id != -1) {
                Success success = new Success(context.getString(R.string.s_data_save), 10000);
                EcgSessionData ecgData = EcgSessionData.getInstance();
                // The row id is stored in startTime before toLongEcgConfig, and the session
                // singleton is reset afterwards.
                ecgData.startTime = id;
                LongEcgConfig ecgConfig = EcgUtils.toLongEcgConfig(ecgData);
                ecgData.reset();
                callback.onSuccess(success, ecgConfig);
            } else {
                callback.onError(
                        Errors.create(1090, context.getString(R.string.e_try_again)));
            }
        } else {
            callback.onError(Errors.create(1090, context.getString(R.string.e_no_da)));
        }
    }

    /**
     * Requires a non-empty deviceId (otherwise 1090) and an available network (otherwise 16).
     * loadEcgRecord runs before the upload task is created and handed EcgData.getInstance(). The
     * task's result is passed on with the e_data_sync_success message, and its error is passed on
     * unchanged.
     */
    void syncEcg(final Context context, EcgConfig config, final UserDetails user, boolean shouldMaintain,
                 String authToken, final SyncEcgCallBack callback) {
        if (config.deviceId != null && !config.deviceId.isEmpty()) {
            if (EcgUtils.isNetworkAvailable(context)) {
                EcgUtils.loadEcgRecord(context, config);
                new PdfUploadTask(context, user, shouldMaintain, authToken, EcgData.getInstance(), new PdfCallback() {
                    @Override
                    public void onPdfAvailable(EcgConfig config) {
                        Success success = new Success(context.getString(R.string.e_data_sync_success), 10000);
                        callback.onSuccess(success, config);
                    }

                    @Override
                    public void onError(Errors errors) {
                        callback.onError(errors);
                    }
                }).execute();
            } else {
                callback.onError(Errors.create(16,
                        context.getResources().getString(R.string.e_no_in)));
            }
        } else {
            callback.onError(Errors.create(1090, context.getString(R.string.e_no_da)));
        }
    }

    /**
     * Stress counterpart of syncEcg, with the same checks and codes. Unlike PdfUploadTask,
     * LongPdfUploadTask is given no data object.
     */
    void syncLongEcg(final Context context, LongEcgConfig config, final UserDetails user, boolean shouldMaintain,
                     String authToken, final SyncLongEcgCallBack callback) {
        if (config.deviceId != null && !config.deviceId.isEmpty()) {
            if (EcgUtils.isNetworkAvailable(context)) {
                EcgUtils.loadLongEcgRecord(context, config);
                new LongPdfUploadTask(context, user, shouldMaintain, authToken, new LongPdfCallBack() {
                    @Override
                    public void onPdfAvailable(LongEcgConfig config) {
                        Success success = new Success(context.getString(R.string.e_data_sync_success), 10000);
                        callback.onSuccess(success, config);
                    }

                    @Override
                    public void onError(Errors errors) {
                        callback.onError(errors);
                    }
                }).execute();
            } else {
                callback.onError(Errors.create(16,
                        context.getResources().getString(R.string.e_no_in)));
            }
        } else {
            callback.onError(Errors.create(1090, context.getString(R.string.e_no_da)));
        }
    }

    /**
     * synchronized on this manager, so two exports on the same instance cannot interleave loading
     * a record into EcgData and handing it to the exporter.
     */
    synchronized void exportEcgPdf(Context context, UserDetails user, boolean shouldMaintain, String authToken,
                                   EcgConfig config, PdfCallback callback) {
        PdfExporter pdfExporter = new PdfExporter(context);
        EcgUtils.loadEcgRecord(context, config);
        pdfExporter.export(callback, user, shouldMaintain, authToken, EcgData.getInstance());
    }

    /**
     * Checks the storage permission on API 23 and later (15), loads the record and requires a
     * non-empty reportTitle (14). A null or empty doctorName starts LongPdfUploadTask; otherwise
     * the config that was passed in is returned at once. doctorName is what buildStressPayload
     * stores as fileUrl, so it plays the part here that fileUrl plays in PdfExporter.
     */
    synchronized void exportLongEcgPdf(Context context, UserDetails user, boolean shouldMaintain, String authToken,
                                       LongEcgConfig config, LongPdfCallBack callback) {
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            callback.onError(Errors.create(15, context.getResources().getString(R.string.e_sto)));
        } else {
            EcgUtils.loadLongEcgRecord(context, config);
            EcgSessionData ecgData = EcgSessionData.getInstance();
            if (ecgData.reportTitle == null || ecgData.reportTitle.isEmpty()) {
                callback.onError(Errors.create(14, context.getResources().getString(R.string.e_no_da)));
            } else {
                if (ecgData.doctorName == null) {
                    new LongPdfUploadTask(context, user, shouldMaintain, authToken, callback).execute();
                } else if (ecgData.doctorName.isEmpty()) {
                    new LongPdfUploadTask(context, user, shouldMaintain, authToken, callback).execute();
                } else {
                    callback.onPdfAvailable(config);
                }
            }
        }
    }

    /**
     * Maps every stored row of type "ecg" for username to an EcgConfig, in the order the DAO
     * returns them. The pulseRate column is exposed as prInterval, and an empty query gives an
     * empty list.
     */
    List<EcgConfig> loadEcgConfigs(Context context, String username) {
        List<EcgConfig> ecgConfigs = new ArrayList<>();
        List<EcgConfig> sortedConfigs = new ArrayList<>();
        List<EcgReport> requestAttributes = SDKDatabase.getInstance(context).getRequestAttributesDao()
                .getByTypeAndUsername("ecg", username);
        for (int i = 0; i < requestAttributes.size(); i++) {
            EcgConfig config = new EcgConfig();
            config.id = requestAttributes.get(i).recordId;
            config.deviceId = requestAttributes.get(i).deviceId;
            config.batteryLevel = requestAttributes.get(i).batteryLevel;
            config.heartRate = requestAttributes.get(i).heartRate;
            config.finding = requestAttributes.get(i).findings;
            config.prInterval = requestAttributes.get(i).pulseRate;
            config.qtInterval = requestAttributes.get(i).qtInterval;
            config.qtcInterval = requestAttributes.get(i).qtcInterval;
            config.qrsDuration = requestAttributes.get(i).qrsDuration;
            config.sdnn = requestAttributes.get(i).sdnn;
            config.meanRR = requestAttributes.get(i).mrr;
            config.pnn50 = requestAttributes.get(i).pnn50;
            config.rmssd = requestAttributes.get(i).rmssd;
            config.fileUrl = requestAttributes.get(i).fileUrl;
            config.converted = requestAttributes.get(i).converted;
            config.synced = requestAttributes.get(i).synced;
            ecgConfigs.add(config);
        }
        sortedConfigs = ecgConfigs;
        return sortedConfigs;
    }

    /**
     * Does the same for "stress" rows. The field names follow the ECG columns, so heartRate holds
     * the session's sampleCount, deviceId its reportTitle and fileUrl its doctorName, as written
     * by buildStressPayload. converted and synced are not copied.
     */
    List<LongEcgConfig> loadLongEcgConfigs(Context context, String username) {
        List<LongEcgConfig> configs = new ArrayList<>();
        List<LongEcgConfig> sortedConfigs = new ArrayList<>();
        List<EcgReport> requestAttributes = SDKDatabase.getInstance(context).getRequestAttributesDao()
                .getByTypeAndUsername("stress", username);
        for (int i = 0; i < requestAttributes.size(); i++) {
            LongEcgConfig config = new LongEcgConfig();
            config.id = requestAttributes.get(i).recordId;
            config.deviceId = requestAttributes.get(i).deviceId;
            config.heartRate = requestAttributes.get(i).heartRate;
            config.finding = requestAttributes.get(i).findings;
            config.prInterval = requestAttributes.get(i).pulseRate;
            config.qtInterval = requestAttributes.get(i).qtInterval;
            config.qtcInterval = requestAttributes.get(i).qtcInterval;
            config.qrsDuration = requestAttributes.get(i).qrsDuration;
            config.sdnn = requestAttributes.get(i).sdnn;
            config.meanRR = requestAttributes.get(i).mrr;
            config.pnn50 = requestAttributes.get(i).pnn50;
            config.rmssd = requestAttributes.get(i).rmssd;
            config.rmssd = requestAttributes.get(i).rmssd;
            config.fileUrl = requestAttributes.get(i).fileUrl;
            configs.add(config);
        }
        sortedConfigs = configs;
        return sortedConfigs;
    }

    private class PdfExporter {
        final Context context;

        PdfExporter(Context context) {
            this.context = context;
        }

        /**
         * Checks the storage permission (15) and a non-empty deviceId (14) first. A null or empty
         * fileUrl starts PdfUploadTask, while a set fileUrl is taken as an existing PDF and
         * reported straight away through onPdfAvailable.
         */
        void export(PdfCallback callback, UserDetails user, boolean shouldMaintain, String authToken, EcgData ecgData) {
            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                callback.onError(Errors.create(15, context.getResources().getString(R.string.e_sto)));
            } else {
                if (ecgData.deviceId == null || ecgData.deviceId.isEmpty()) {
                    callback.onError(Errors.create(14, context.getResources().getString(R.string.e_no_da)));
                } else {
                    if (ecgData.fileUrl == null) {
                        new PdfUploadTask(context, user, shouldMaintain, authToken, ecgData, callback).execute();
                    } else if (ecgData.fileUrl.isEmpty()) {
                        new PdfUploadTask(context, user, shouldMaintain, authToken, ecgData, callback).execute();
                    } else {
                        callback.onPdfAvailable(EcgUtils.toEcgConfig(ecgData));
                    }
                }
            }
        }
    }

}
