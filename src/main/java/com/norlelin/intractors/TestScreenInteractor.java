/*
 * Sends a finished test's results to the server for a schedule, either as a JSON body or as a
 * multipart upload with a file. createScheduleDataToSend builds the JSON that submitTestData
 * posts. The two ECG methods build form fields plus a file part named ecg_points. Every listener
 * forwards auth failures and errors, and passes the raw response string on without parsing it.
 */
package com.norlelin.intractors;

import android.content.Context;

import com.norlelin.constants.NetworkConstants;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.models.results.TestResult;
import com.norlelin.services.network.NetworkCall;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TestScreenInteractor extends BaseInteractor {
    public TestScreenInteractor(Context context) {
        super(context);
    }

    public void submitTestData(JSONObject jsonToSend, final InteractorResponseListener responseListener){
        NetworkResponseListener listener = new NetworkResponseListener() {
            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }

            @Override
            public void onFailure(String error) {
                responseListener.onFailure(error);
            }

            @Override
            public void onResponse(String response) {
                responseListener.onResponse(response);
            }
        };

        // The JSON is sent exactly as given. createScheduleDataToSend produces the shape of
        // schedule_id plus vital_data.
        NetworkCall.doPostRequest(context, NetworkConstants.URL_SCHEDULE_DATA, jsonToSend,true,listener);
    }

    public void submitECGPDFData(File pdfFile, String result, String scheduleId, final InteractorResponseListener responseListener){
        // For the PDF upload the respiration and hrv fields carry the literal four-character
        // string "null", not an absent value.
        Map<String, String> params = new HashMap<>();
        params.put("result", result);
        params.put("respiration", "null");
        params.put("hrv", "null");
        params.put("schedule_id", scheduleId);

        NetworkResponseListener listener = new NetworkResponseListener() {
            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }

            @Override
            public void onFailure(String error) {
                responseListener.onFailure(error);
            }

            @Override
            public void onResponse(String response) {
                responseListener.onResponse(response);
            }
        };

        // The same endpoint and part name as submitECGData are used; only the uploaded filename
        // differs, with a .pdf rather than a .json extension.
        NetworkCall.doMultipartRequest(context, NetworkConstants.URL_SCHEDULE_ECG_DATA, "ecg_points",  "ecg_points.pdf",
                pdfFile, params, true, listener);
    }

    public void submitECGData(File ecgFile, String result, int respirationRate, double hrvValue, String scheduleId, final InteractorResponseListener responseListener) {
        Map<String, String> params = new HashMap<>();
        params.put("result", result);
        // Numbers are sent as decimal text: respirationRate 16 gives "16", and hrvValue 42.5 gives
        // "42.5" while 42 gives "42.0".
        params.put("respiration", String.valueOf(respirationRate));
        params.put("hrv", String.valueOf(hrvValue));
        params.put("schedule_id", scheduleId);

        NetworkResponseListener listener = new NetworkResponseListener() {
            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }

            @Override
            public void onFailure(String error) {
                responseListener.onFailure(error);
            }

            @Override
            public void onResponse(String response) {
                responseListener.onResponse(response);
            }
        };

        NetworkCall.doMultipartRequest(context, NetworkConstants.URL_SCHEDULE_ECG_DATA, "ecg_points",  "ecg_points.json",
                ecgFile, params, true, listener);
    }

    /**
     * Unlike the interactors' other JSON builders, this method lets JSONException reach the caller
     * instead of swallowing it. vital_data holds whatever testResult.toVitalData returns.
     */
    public JSONObject createScheduleDataToSend(String scheduleId, TestResult testResult) throws JSONException{
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("schedule_id", scheduleId);

        jsonObject.put("vital_data", testResult.toVitalData());
        return jsonObject;
    }
}
