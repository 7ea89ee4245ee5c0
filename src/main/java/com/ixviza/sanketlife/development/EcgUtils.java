/*
 * Static helpers for ECG screens: they average integer readings, load a font asset, copy record
 * objects into config objects, rebuild record objects from stored EcgReport rows, turn heart
 * readings into a text label, read an error message from a failed Retrofit response, check
 * connectivity and cap the number of stored records. The config converters and the two loaders
 * work as pairs, because a config's id is the key the loaders pass to the DAO's getById. The class
 * keeps no state, and each database method fetches the SDKDatabase instance itself.
 */
package com.ixviza.sanketlife.development;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.ixviza.sanketlife.database.SDKDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Response;

class EcgUtils {

    /**
     * Sums into an int and then uses integer division, so the result is truncated; for example [1,
     * 2, 2] gives 5 / 3 = 1. An empty list returns 0 instead of dividing by zero, and a large
     * enough sum overflows int.
     */
    static int average(@NonNull ArrayList<Integer> values) {
        int avg = 0;
        if (values.size() != 0) {
            for (int i = 0; i < values.size(); i++) {
                avg += values.get(i);
            }
            avg /= values.size();
        }
        return avg;
    }

    /**
     * Builds a new Typeface from the asset on every call. Android throws a RuntimeException if the
     * font file is not among the app's assets.
     */
    static Typeface loadTypeface(Context context) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/HelveticaNeueMedium.ttf");
        return typeface;
    }

    /**
     * Setting id to recordId lets loadEcgRecord later find the same stored report from this
     * config.
     */
    public static EcgConfig toEcgConfig(EcgData ecgData) {
        EcgConfig config = new EcgConfig();
        config.id = ecgData.recordId;
        config.summary = ecgData.summary;
        config.fileUrl = ecgData.fileUrl;
        config.deviceId = ecgData.deviceId;
        config.finding = ecgData.findings;
        config.heartRate = ecgData.heartRate;
        config.stressLevel = ecgData.stressLevel;
        config.pnn50 = ecgData.pnn50;
        config.rmssd = ecgData.rmssd;
        config.sdnn = ecgData.sdnn;
        config.meanRR = ecgData.mrr;
        config.prInterval = ecgData.pulseRate;
        config.qtInterval = ecgData.qtInterval;
        config.qtcInterval = ecgData.qtcInterval;
        config.qrsDuration = ecgData.qrsDuration;
        config.createdAt = ecgData.createdAt;
        config.updatedAt = ecgData.updatedAt;
        return config;
    }

    public static LongEcgConfig toLongEcgConfig(EcgSessionData sessionData) {
        // Summary and updatedAt are not set for long-record configs. The session keeps the
        // stress values under the names that buildStressPayload maps to the stored columns.
        LongEcgConfig config = new LongEcgConfig();
        // The session's startTime becomes the database key, and loadLongEcgRecord writes
        // report.recordId back into startTime, so the two round-trip.
        config.id = sessionData.startTime;
        config.fileUrl = sessionData.doctorName;
        config.deviceId = sessionData.reportTitle;
        config.finding = sessionData.notes;
        config.heartRate = sessionData.sampleCount;
        config.stressLevel = sessionData.stressLevel;
        config.pnn50 = sessionData.maxHr;
        config.rmssd = sessionData.minHr;
        config.sdnn = sessionData.averageHr;
        config.meanRR = sessionData.duration;
        config.prInterval = sessionData.abnormalCount;
        config.qtInterval = sessionData.noiseCount;
        config.qtcInterval = sessionData.pauseCount;
        config.qrsDuration = sessionData.artifactCount;
        config.createdAt = sessionData.createdAt;
        return config;
    }

    public static EcgData loadEcgRecord(Context context, EcgConfig config) {
        // The report for config.id must exist in the database, otherwise reading its fields
        // throws a NullPointerException.
        EcgReport report = SDKDatabase.getInstance(context).getRequestAttributesDao().getById(config.id);
        // Only the fields assigned below are written. Any other field of the object from
        // getInstance keeps whatever value it already held.
        EcgData data = EcgData.getInstance();
        data.recordId = report.recordId;
        data.batteryLevel = report.batteryLevel;
        data.heartRate = report.heartRate;
        data.pulseRate = report.pulseRate;
        data.qrsDuration = report.qrsDuration;
        data.qtInterval = report.qtInterval;
        data.qtcInterval = report.qtcInterval;
        data.deviceId = report.deviceId;
        data.avF = report.avF;
        data.avR = report.avR;
        data.avL = report.avL;
        data.fileUrl = report.fileUrl;
        data.findings = report.findings;
        data.lead1 = report.lead1;
        data.lead2 = report.lead2;
        data.lead3 = report.lead3;
        data.v1 = report.v1;
        data.v2 = report.v2;
        data.v3 = report.v3;
        data.v4 = report.v4;
        data.v5 = report.v5;
        data.v6 = report.v6;
        data.longLead = report.longLead;
        data.username = report.username;
        data.mrr = report.mrr;
        data.pnn50 = report.pnn50;
        data.rmssd = report.rmssd;
        data.sdnn = report.sdnn;
        return data;
    }

    public static EcgSessionData loadLongEcgRecord(Context context, LongEcgConfig config) {
        // As in loadEcgRecord, a config whose id has no stored report fails on the first field
        // read.
        EcgReport report = SDKDatabase.getInstance(context).getRequestAttributesDao().getById(config.id);
        EcgSessionData data = EcgSessionData.getInstance();
        // The reverse of buildStressPayload's column map.
        data.startTime = report.recordId;
        data.heartRate = report.batteryLevel;
        data.sampleCount = report.heartRate;
        data.abnormalCount = report.pulseRate;
        data.artifactCount = report.qrsDuration;
        data.noiseCount = report.qtInterval;
        data.pauseCount = report.qtcInterval;
        data.reportTitle = report.deviceId;
        data.doctorName = report.fileUrl;
        data.notes = report.findings;
        data.duration = report.mrr;
        data.maxHr = report.pnn50;
        data.minHr = report.rmssd;
        data.averageHr = report.sdnn;
        // The sample values come from the report's values column, which loadEcgRecord does not
        // read.
        data.samples = report.values;
        data.username = report.username;
        return data;
    }

    /**
     * The heart rate is checked first, and PR and QRS matter only when it is 60 to 100. For
     * example, hr 110 gives "Tachycardia" and hr 50 gives "Bradycardia" whatever pr and qrs are,
     * while hr 70, pr 150, qrs 130 gives "Take care of your heart".
     */
    public static String classifyHeartRate(int hr, int pr, int qrs) {
        boolean normalHr = false, tachycardia = false, normalPr = false, normalQrs = false;
        if (hr >= 60 && hr <= 100) {
            normalHr = true;
        } else if (hr >= 60) {
            tachycardia = true;
        }

        if (pr >= 120 && pr <= 200) {
            normalPr = true;
        }

        if (qrs >= 50 && qrs <= 120) {
            normalQrs = true;
        }

        if (normalHr) {
            if (normalPr) {
                if (normalQrs) {
                    return "Normal";
                }
                return "Take care of your heart";
            }
            // Abnormal PR interval with a normal heart rate
            if (pr < 120) {
                return "Pre-Excitation";
            }
            return "1st Degree AV Block";
        } else if (tachycardia) {
            return "Tachycardia";
        }
        return "Bradycardia";
    }

    static String readErrorMessage(Response response) {
        Gson gson = new Gson();
        String message = "";
        try {
            // string() reads the error body. An empty body makes Gson return null, which leaves
            // the message empty.
            ErrorResponse errorResponse = gson.fromJson(response.errorBody().string(),
                    ErrorResponse.class);
            if (errorResponse != null) {
                // If the JSON has no "error" key, getError returns null, so callers can receive
                // null rather than "".
                message = errorResponse.getError();
            }
        } catch (IOException | JsonParseException e) {
            // Read and parse failures are only logged, and the method then returns the empty
            // default.
            e.printStackTrace();
        }
        return message;
    }

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }

        // Returns false when the connectivity service is unavailable or there is no active
        // network. It returns true only when the active network reports it is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Unsynced ECG and stress records together are limited to fewer than 10
    public static boolean canStoreMoreRecords(Context context){
        // Only "ecg" and "stress" reports count toward the limit. Reports of any other type do
        // not, nor does a synced ECG, which is kept. A synced stress record is deleted.
        int ecgCount = 0;
        for (EcgReport ecg : SDKDatabase.getInstance(context).getRequestAttributesDao().getByType("ecg")) if (!ecg.synced) ecgCount++;
        // Every stress report is counted, whatever its synced flag.
        int stressCount = SDKDatabase.getInstance(context).getRequestAttributesDao().getByType("stress").size();
        // For example, 6 unsynced ECG reports plus 3 stress reports give 9, so this returns true.
        // One more record of either kind makes 10 and returns false.
        return (ecgCount + stressCount) < 10;
    }

    /**
     * Gson fills the private error field from the JSON key "error" when readErrorMessage parses a
     * failed response body.
     */
    private class ErrorResponse {
        @SerializedName("error")
        private String error;

        public String getError() {
            return error;
        }
    }
}
