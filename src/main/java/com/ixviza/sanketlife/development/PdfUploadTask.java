/*
 * Sends one ECG record's lead samples to a processing endpoint, hands the record to
 * Cpf.generateReport, then uploads the record's measurements and reports one outcome to the
 * caller. onPreExecute stamps the run with a local and a UTC time. The background step snapshots
 * each lead's sample count and then either posts the leads through buildRequestJson and postJson,
 * or, when offline or when building throws, marks the record unsynced and goes straight to
 * generatePdf. handleResult then runs on the main thread and, unless an error was already
 * reported, saves the file URL and either calls uploadReport or hands the record back directly.
 * Every outcome passes through a wrapper callback that forwards only the first, and the static
 * Cpf.pdfFile and pdfPath are shared between the report step and the result handlers.
 */
package com.ixviza.sanketlife.development;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ixviza.sanketlife.R;
import com.ixviza.sanketlife.callbacks.PdfCallback;
import com.ixviza.sanketlife.database.SDKDatabase;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The task holds a Context for its whole run, so the static-field-leak lint check is suppressed
 * for the class.
 */
@SuppressLint("StaticFieldLeak")
class PdfUploadTask extends AsyncTask {
    /**
     * Never the caller's own handler: the constructor wraps it, and every onError and
     * onPdfAvailable call in this class goes through that wrapper.
     */
    private PdfCallback callback;
    /**
     * Local-time string set in onPreExecute, which AsyncTask runs before the background step, so
     * it is already set when generatePdf passes it to Cpf.
     */
    private String timestamp;
    /**
     * The same instant as timestamp, formatted in UTC with milliseconds; it is sent as createdTs
     * in the upload request.
     */
    private String isoTimestamp;
    /**
     * Changed in place: postJson swaps its lead lists for server values, and its synced and
     * uploaded flags are set before it is released.
     */
    private EcgData ecgRecord;
    /**
     * Stays 0 until postJson receives a status, so 0 after the request means no response arrived.
     */
    int responseCode;
    /**
     * Filled only for leads whose count is non-zero; a lead with no samples leaves its field null.
     */
    private List<Double> lead1Values, lead2Values, v1Values, v2Values,
            v3Values, v4Values, v5Values, lead6Values;
    /**
     * Used for string resources, the database and both network checks.
     */
    private Context context;
    private UserDetails userDetails;
    /**
     * Sent as the Authorization header by postJson and passed again to the upload call.
     */
    private String authToken;
    /**
     * Holds the parsed body of the processing response; only postJson reads it.
     */
    private JSONObject responseJson;
    /**
     * Only passed through to Cpf.
     */
    private boolean notifyFlag;
    /**
     * Sample counts taken at the start of runInBackground; they decide which leads go into the
     * request and which server arrays may replace the record's lists.
     */
    private int lead1Count, v1Count, v2Count, v3Count,
            v4Count, v5Count, v6Count, lead2Count;
    /**
     * Static, so every task instance shares it; it holds a path only while a result is handed back
     * and is reset to empty right after, on the error path as well.
     */
    private static String pdfPath = "";
    /**
     * Set by the first outcome; the caller hears only that one.
     */
    private volatile boolean reported;


    /**
     * Only stores its arguments; nothing runs until the task is executed.
     */
    PdfUploadTask(Context context, UserDetails userDetails, boolean notifyFlag, String authToken, EcgData ecgData, final PdfCallback callbackHandler) {
        this.context = context;
        this.ecgRecord = ecgData;
        this.userDetails = userDetails;
        this.authToken = authToken;
        // Each method sets reported before delegating, so any later error, for example from
        // handleResult or the upload callback, is dropped once one outcome has gone out.
        this.callback = new PdfCallback() {
            @Override
            public void onError(Errors error) {
                if (!reported) {
                    reported = true;
                    callbackHandler.onError(error);
                }
            }

            @Override
            public void onPdfAvailable(EcgConfig ecgConfig) {
                if (!reported) {
                    reported = true;
                    callbackHandler.onPdfAvailable(ecgConfig);
                }
            }
        };
        this.notifyFlag = notifyFlag;

    }

    // Extracts the message value from the last "key": "value" pair of an error body
    private String readBody(InputStream inputStream) {
        // With no error stream there is nothing to read, and the early return skips the slicing
        // below.
        if (inputStream == null) {
            return "";
        }
        // Each line is re-terminated with a newline, so a non-empty body always ends in one, and
        // the trailing count below includes it.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This expects one space and an opening quote after the last colon, and exactly four
        // trailing characters, one of which is the appended newline. A shorter body is returned
        // whole. Callers match the result with contains(), not equality.
        String body = sb.toString();
        // Example: for the line {"e": {"m": "abc"}} plus its newline, start lands on the a after
        // colon, space and quote, and end drops the four characters quote, brace, brace and
        // newline, leaving abc.
        int start = body.lastIndexOf(":") + 3;
        int end = body.length() - 4;
        // Example: two characters, no colon and the newline give start -1 + 3 = 2 and end 3 - 4 =
        // -1, so the whole body comes back.
        if (start > end) {
            return body;
        }
        return body.substring(start, end);

    }

    /**
     * Elements that can't be read as numbers are logged and skipped, so the list can be shorter
     * than the array; an empty array gives an empty list.
     */
    private ArrayList<Double> toDoubleList(@NonNull JSONArray jsonArray) {
        ArrayList<Double> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                result.add(jsonArray.getDouble(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds the request from the leads that have samples, fills gaps from another lead, then
     * hands the object to postJson. Lead1 travels under the key name. k ends as the position of
     * the last present lead in the order name=1, v1 to v6 = 2 to 7, lead2 = 9; it chooses which
     * lead fills earlier gaps and becomes count unless lead2 is present.
     */
    private void buildRequestJson() {
        if (lead1Count != 0) {
            lead1Values = this.ecgRecord.lead1;
        }
        if (v1Count != 0) {
            v1Values = this.ecgRecord.v1;
        }
        if (v2Count != 0) {
            v2Values = this.ecgRecord.v2;
        }
        if (v3Count != 0) {
            v3Values = this.ecgRecord.v3;
        }
        if (v4Count != 0) {
            v4Values = this.ecgRecord.v4;
        }
        if (v5Count != 0) {
            v5Values = this.ecgRecord.v5;
        }
        if (v6Count != 0) {
            lead6Values = this.ecgRecord.v6;
        }
        if (lead2Count != 0) {
            lead2Values = this.ecgRecord.lead2;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArrayLead1 = new JSONArray(lead1Values);
            JSONArray jsonArrayLead2 = new JSONArray(lead2Values);
            JSONArray jsonArrayV1 = new JSONArray(v1Values);
            JSONArray jsonArrayV2 = new JSONArray(v2Values);
            JSONArray jsonArrayV3 = new JSONArray(v3Values);
            JSONArray jsonArrayV4 = new JSONArray(v4Values);
            JSONArray jsonArrayV5 = new JSONArray(v5Values);
            JSONArray jsonArrayV6 = new JSONArray(lead6Values);
            // Example: only lead1 and v2 recorded. k ends at 3, lead2 is absent so count is 3, and
            // the k == 3 branch copies v2 into v1 while name keeps lead1.
            int k = 0;
            if (jsonArrayLead1.length() > 0) {
                jsonObject.put("name", jsonArrayLead1);
                k = 1;
            }
            if (jsonArrayV1.length() > 0) {
                jsonObject.put("v1", jsonArrayV1);
                k = 2;
            }
            if (jsonArrayV2.length() > 0) {
                jsonObject.put("v2", jsonArrayV2);
                k = 3;
            }
            if (jsonArrayV3.length() > 0) {
                jsonObject.put("v3", jsonArrayV3);
                k = 4;
            }
            if (jsonArrayV4.length() > 0) {
                jsonObject.put("v4", jsonArrayV4);
                k = 5;
            }
            if (jsonArrayV5.length() > 0) {
                jsonObject.put("v5", jsonArrayV5);
                k = 6;
            }
            if (jsonArrayV6.length() > 0) {
                jsonObject.put("v6", jsonArrayV6);
                k = 7;
            }
            if (jsonArrayLead2.length() > 0) {
                jsonObject.put("lead2", jsonArrayLead2);
                k = 9;
            }
            // Missing leads are filled with the last recorded lead so that every slot is present
            if (jsonArrayLead1.length() > 0 && jsonArrayLead2.length() > 0) {
                if (jsonArrayV1.length() <= 0) {
                    jsonObject.put("v1", jsonArrayLead1);
                }
                if (jsonArrayV2.length() <= 0) {
                    jsonObject.put("v2", jsonArrayLead1);
                }
                if (jsonArrayV3.length() <= 0) {
                    jsonObject.put("v3", jsonArrayLead1);
                }
                if (jsonArrayV4.length() <= 0) {
                    jsonObject.put("v4", jsonArrayLead1);
                }
                if (jsonArrayV5.length() <= 0) {
                    jsonObject.put("v5", jsonArrayLead1);
                }
                if (jsonArrayV6.length() <= 0) {
                    jsonObject.put("v6", jsonArrayLead1);
                }
                // With both lead1 and lead2, all six v slots are present afterwards, count is 8,
                // and since k becomes 8 none of the branches below runs.
                jsonObject.put("count", 8);
                k = 8;
            } else {
                // Otherwise count is the position of the last present lead; with no leads at all
                // it is 0 and only count is sent.
                jsonObject.put("count", k);
            }

            // Each branch fills the slots before the last present lead with that lead's array;
            // slots after it stay absent. Example: only v3 gives k = 4, so name, v1 and v2 all
            // receive v3's array and count stays 4.
            if (k == 2) {
                if (jsonArrayLead1.length() <= 0) {
                    jsonObject.put("name", jsonArrayV1);
                }
            } else if (k == 3) {
                if (jsonArrayLead1.length() <= 0) {
                    jsonObject.put("name", jsonArrayV2);
                }
                if (jsonArrayV1.length() <= 0) {
                    jsonObject.put("v1", jsonArrayV2);
                }
            } else if (k == 4) {
                if (jsonArrayLead1.length() <= 0) {
                    jsonObject.put("name", jsonArrayV3);
                }
                if (jsonArrayV1.length() <= 0) {
                    jsonObject.put("v1", jsonArrayV3);
                }

                if (jsonArrayV2.length() <= 0) {
                    jsonObject.put("v2", jsonArrayV3);
                }
            } else if (k == 5) {
                if (jsonArrayLead1.length() <= 0) {
                    jsonObject.put("name", jsonArrayV4);
                }
                if (jsonArrayV1.length() <= 0) {
                    jsonObject.put("v1", jsonArrayV4);
                }
                if (jsonArrayV2.length() <= 0) {
                    jsonObject.put("v2", jsonArrayV4);
                }
                if (jsonArrayV3.length() <= 0) {
                    jsonObject.put("v3", jsonArrayV4);
                }
            } else if (k == 6) {
                if (jsonArrayLead1.length() <= 0) {
                    jsonObject.put("name", jsonArrayV5);
                }
                if (jsonArrayV1.length() <= 0) {
                    jsonObject.put("v1", jsonArrayV5);
                }
                if (jsonArrayV2.length() <= 0) {
                    jsonObject.put("v2", jsonArrayV5);
                }
                if (jsonArrayV3.length() <= 0) {
                    jsonObject.put("v3", jsonArrayV5);
                }
                if (jsonArrayV4.length() <= 0) {
                    jsonObject.put("v4", jsonArrayV5);
                }
            } else if (k == 7) {
                if (jsonArrayLead1.length() <= 0) {
                    jsonObject.put("name", jsonArrayV6);
                }
                if (jsonArrayV1.length() <= 0) {
                    jsonObject.put("v1", jsonArrayV6);
                }
                if (jsonArrayV2.length() <= 0) {
                    jsonObject.put("v2", jsonArrayV6);
                }
                if (jsonArrayV3.length() <= 0) {
                    jsonObject.put("v3", jsonArrayV6);
                }
                if (jsonArrayV4.length() <= 0) {
                    jsonObject.put("v4", jsonArrayV6);
                }
                if (jsonArrayV5.length() <= 0) {
                    jsonObject.put("v5", jsonArrayV6);
                }
            } else if (k == 9) {
                if (jsonArrayLead1.length() <= 0) {
                    jsonObject.put("name", jsonArrayLead2);
                }
                if (jsonArrayV1.length() <= 0) {
                    jsonObject.put("v1", jsonArrayLead2);
                }
                if (jsonArrayV2.length() <= 0) {
                    jsonObject.put("v2", jsonArrayLead2);
                }
                if (jsonArrayV3.length() <= 0) {
                    jsonObject.put("v3", jsonArrayLead2);
                }
                if (jsonArrayV4.length() <= 0) {
                    jsonObject.put("v4", jsonArrayLead2);
                }
                if (jsonArrayV5.length() <= 0) {
                    jsonObject.put("v5", jsonArrayLead2);
                }
                if (jsonArrayV6.length() <= 0) {
                    jsonObject.put("v6", jsonArrayLead2);
                }
                jsonObject.put("count", 8);
            }
            // On 200 or 201 postJson itself calls generatePdf, so this path produces the report
            // only through that call.
            postJson(jsonObject);
        } catch (Exception e) {
            // If building or posting throws, the record is marked unsynced and the report is built
            // from the unprocessed leads.
            SDKDatabase.getInstance(context).getRequestAttributesDao().updateSyncStatus(false, ecgRecord.recordId);
            generatePdf(ecgRecord);
        }

    }

    /**
     * Returns without reporting anything; handleResult later reads Cpf.pdfFile to hand the result
     * back.
     */
    private void generatePdf(EcgData ecgData) {
        // Day-month-year, then hours, minutes and seconds joined by underscores, in the device's
        // zone.
        String outputFilePath = new SimpleDateFormat("dd-MM-yyyy_HH_mm_ss").format(new Date());
        new Cpf(context, timestamp, ecgData, notifyFlag, userDetails).generateReport(outputFilePath);
    }

    /**
     * Posts the measurement body asynchronously through APICaller with a fixed version string, the
     * token and the R.string.po_ek resource; Retrofit calls back after handleResult has already
     * returned.
     */
    private void uploadReport(ApiRequestBody requestBody, String authToken) {
        APICaller.getInstance(context)
                .uploadPdf("0.0.1",
                        authToken, context.getResources().getString(R.string.po_ek))
                .withBody(requestBody)
                .enqueue(new Callback<ApiResponseBody>() {

                    @Override
                    public void onFailure(Call<ApiResponseBody> call, Throwable t) {
                        try {
                            // pdfPath is set before the config is built and cleared after release,
                            // and Cpf.pdfFile is nulled so a later run starts without this file.
                            pdfPath = Cpf.pdfFile.getAbsolutePath();
                            ecgRecord.uploaded = false;
                            callback.onPdfAvailable(EcgUtils.toEcgConfig(ecgRecord));
                            ecgRecord.release();
                            pdfPath = "";
                            Cpf.pdfFile = null;
                        } catch (NullPointerException npx) {
                            pdfPath = "";
                            Errors errors = Errors.of(14, context.getResources().getString(R.string.e_no_da));
                            callback.onError(errors);
                        }
                    }

                    @Override
                    public void onResponse(Call<ApiResponseBody> call, Response<ApiResponseBody> response) {
                        // Only a 201 whose body has non-null data marks the record uploaded. A 201
                        // without data is reported as error 22.
                        if (response.code() == 201 && response.body() != null) {
                            if (response.body().data != null) {
                                // The database is marked uploaded before the file is checked, so
                                // it stays marked even when error 14 follows.
                                SDKDatabase.getInstance(context).getRequestAttributesDao().markUploaded(ecgRecord.recordId);
                                try {
                                    pdfPath = Cpf.pdfFile.getAbsolutePath();
                                    ecgRecord.uploaded = true;
                                    callback.onPdfAvailable(EcgUtils.toEcgConfig(ecgRecord));
                                    ecgRecord.release();
                                    pdfPath = "";
                                    Cpf.pdfFile = null;
                                } catch (NullPointerException npx) {
                                    pdfPath = "";
                                    Errors errors = Errors.of(14, context.getResources().getString(R.string.e_no_da));
                                    callback.onError(errors);
                                }

                            } else {
                                Errors errors = Errors.of(22, response.message());
                                callback.onError(errors);
                            }
                        } else {
                            // 400, 409, 203, 204, 408, 500 and any unlisted status map to error 22
                            // with the HTTP status message; only 403, 429 and 401 get codes of
                            // their own.
                            if (response.code() == 400) {
                                Errors errors = Errors.of(22, response.message());
                                callback.onError(errors);
                            } else if (response.code() == 409) {
                                Errors errors = Errors.of(22, response.message());
                                callback.onError(errors);
                            } else if (response.code() == 203) {
                                Errors errors = Errors.of(22, response.message());
                                callback.onError(errors);
                            } else if (response.code() == 204) {
                                Errors errors = Errors.of(22, response.message());
                                callback.onError(errors);
                            } else if (response.code() == 408) {
                                Errors errors = Errors.of(22, response.message());
                                callback.onError(errors);
                            } else if (response.code() == 500) {
                                Errors errors = Errors.of(22, response.message());
                                callback.onError(errors);
                            } else if (response.code() == 403) {
                                // Here the message comes from EcgUtils.readErrorMessage and must
                                // equal a resource string ignoring case, so surrounding text sends
                                // it to error 22 with the body text.
                                String stringBody = EcgUtils.readErrorMessage(response);
                                if (stringBody.equalsIgnoreCase(context.getResources().getString(R.string.e_q_ex))) {
                                    Errors errors = Errors.of(19, context.getResources().getString(R.string.e_q_ex));
                                    callback.onError(errors);
                                } else if (stringBody.equalsIgnoreCase(context.getResources().getString(R.string.e_k_n_a))) {
                                    Errors errors = Errors.of(18, context.getResources().getString(R.string.e_k_n_a));
                                    callback.onError(errors);
                                } else {
                                    Errors errors = Errors.of(22, stringBody);
                                    callback.onError(errors);
                                }

                            } else if (response.code() == 429) {
                                // 429 maps to error 20 with a fixed resource message, whatever the
                                // body says.
                                Errors errors = Errors.of(20, context.getResources().getString(R.string.e_r_li_ex));
                                callback.onError(errors);
                            } else if (response.code() == 401) {
                                // A 401 matching neither R.string.e_a_f_m nor R.string.e_key_exp
                                // reports the status message rather than the body, unlike the 403
                                // branch.
                                String stringBody = EcgUtils.readErrorMessage(response);
                                if (stringBody.equalsIgnoreCase(context.getResources().getString(R.string.e_a_f_m))) {
                                    Errors errors = Errors.of(24, context.getResources().getString(R.string.e_a_f_m));
                                    callback.onError(errors);
                                } else if (stringBody.equalsIgnoreCase(context.getResources().getString(R.string.e_key_exp))) {
                                    Errors errors = Errors.of(21, context.getResources().getString(R.string.e_key_exp));
                                    callback.onError(errors);
                                } else {
                                    Errors errors = Errors.of(22, response.message());
                                    callback.onError(errors);
                                }
                            } else {
                                Errors errors = Errors.of(22, response.message());
                                callback.onError(errors);
                            }
                        }
                    }
                });
    }

    /**
     * Copies the record's measurements and every lead list into a single data item. It runs after
     * postJson, so any leads the server returned are already in the record, and createdTs carries
     * the UTC time from onPreExecute.
     */
    private ApiRequestBody buildUploadRequest() {
        ApiRequestBody apiRequestBody = new ApiRequestBody();

        List<ApiDataItem> data = new ArrayList<>();
        EcgReport attributes = new EcgReport();

        attributes.recordId = this.ecgRecord.recordId;
        attributes.heartRate = this.ecgRecord.heartRate;
        attributes.pulseRate = this.ecgRecord.pulseRate;
        attributes.qtInterval = this.ecgRecord.qtInterval;
        attributes.qtcInterval = this.ecgRecord.qtcInterval;
        attributes.qrsDuration = this.ecgRecord.qrsDuration;
        attributes.lead1 = this.ecgRecord.lead1;
        attributes.lead2 = this.ecgRecord.lead2;
        attributes.lead3 = this.ecgRecord.lead3;
        attributes.avL = this.ecgRecord.avL;
        attributes.avR = this.ecgRecord.avR;
        attributes.avF = this.ecgRecord.avF;
        attributes.v1 = this.ecgRecord.v1;
        attributes.v2 = this.ecgRecord.v2;
        attributes.v3 = this.ecgRecord.v3;
        attributes.v4 = this.ecgRecord.v4;
        attributes.v5 = this.ecgRecord.v5;
        attributes.v6 = this.ecgRecord.v6;
        attributes.deviceId = this.ecgRecord.deviceId;
        attributes.longLead = this.ecgRecord.longLead;
        attributes.batteryLevel = this.ecgRecord.batteryLevel;
        attributes.sdnn = this.ecgRecord.sdnn;
        attributes.rmssd = this.ecgRecord.rmssd;
        attributes.mrr = this.ecgRecord.mrr;
        attributes.pnn50 = this.ecgRecord.pnn50;
        attributes.createdTs = isoTimestamp;
        attributes.fileUrl = ecgRecord.fileUrl;
        attributes.findings = ecgRecord.findings;
        ApiDataItem item = new ApiDataItem();
        item.attributes = attributes;
        item.dataType = "";
        item.resourceId = "0";

        data.add(item);
        apiRequestBody.data = data;

        return apiRequestBody;
    }

    /**
     * Posts the lead JSON synchronously on the worker thread and maps error statuses to the
     * callback. On 200 or 201 it copies the server's processed leads into the record, marks it
     * synced and calls generatePdf. It returns true only for 200 or 201.
     */
    private boolean postJson(@NonNull JSONObject jsonObject) {
        boolean res = false;
        HttpURLConnection urlConnection = null;
        try {
            // The system property named by RetrofitBuilder.LEAD_URL_PROPERTY overrides the
            // endpoint; without it the R.string.fil resource is used.
            URL api = new URL(System.getProperty(RetrofitBuilder.LEAD_URL_PROPERTY, context.getResources().getString(R.string.fil)));
            urlConnection = (HttpURLConnection) api.openConnection();
            // 25 seconds each for connect and read; a timeout is caught below and leaves
            // responseCode at 0.
            urlConnection.setReadTimeout(25000 );
            urlConnection.setConnectTimeout(25000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("version", context.getResources().getString(R.string.vr));
            urlConnection.setRequestProperty("Authorization", this.authToken);

            String str = jsonObject.toString();
            // getOutputStream already opens the connection, so the later connect() has no further
            // effect; writeBytes writes the low eight bits of each char.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(str);
            wr.flush();
            wr.close();

            urlConnection.connect();
            responseCode = urlConnection.getResponseCode();
            // After 500, 403, 429 and 401 the method returns from inside the try, so finally still
            // disconnects but the sync steps after the try are skipped.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                res = true;
            } else if (responseCode == 500) {
                // A 500 reports error 17 and produces no report; handleResult then stops because
                // an outcome was reported.
                Errors errors = Errors.of(17, context.getResources().getString(R.string.e_twelve));
                callback.onError(errors);
                return false;
            } else if (responseCode == 403) {
                InputStream inputStream = urlConnection.getErrorStream();
                String stringBody = readBody(inputStream);
                // contains() is used because readBody returns only an approximate slice of the
                // body.
                if (stringBody.contains(context.getResources().getString(R.string.e_q_ex))) {
                    Errors errors = Errors.of(19, context.getResources().getString(R.string.e_q_ex));
                    callback.onError(errors);
                    return false;
                } else if (stringBody.contains(context.getResources().getString(R.string.e_k_n_a))) {
                    Errors errors = Errors.of(18, context.getResources().getString(R.string.e_k_n_a));
                    callback.onError(errors);
                    return false;
                } else {
                    Errors errors = Errors.of(22, stringBody);
                    callback.onError(errors);
                    return false;
                }

            } else if (responseCode == 429) {
                Errors errors = Errors.of(20, context.getResources().getString(R.string.e_r_li_ex));
                callback.onError(errors);
                return false;
            } else if (responseCode == 401) {
                InputStream inputStream = urlConnection.getErrorStream();
                String stringBody = readBody(inputStream);
                if (stringBody.contains(context.getResources().getString(R.string.e_a_f_m))) {
                    Errors errors = Errors.of(24, context.getResources().getString(R.string.e_a_f_m));
                    callback.onError(errors);
                    return false;
                } else if (stringBody.contains(context.getResources().getString(R.string.e_key_exp))) {
                    Errors errors = Errors.of(21, context.getResources().getString(R.string.e_key_exp));
                    callback.onError(errors);
                    return false;
                } else {
                    Errors errors = Errors.of(22, stringBody);
                    callback.onError(errors);
                    return false;
                }

            }

            // Statuses not handled above also arrive here; one of 400 or more reads the error
            // stream, and a body that isn't a JSON object makes the parse throw into the catch-all
            // below.
            InputStream responseStream = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));
            String inputLine;
            StringBuffer response = new StringBuffer();
            // Lines are joined without separators before parsing.
            while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
            }
            in.close();
            this.responseJson = new JSONObject(response.toString());

            if (responseJson != null) {
                // Under 200 or 201, a body with an Error key reports error 17, yet the record is
                // still marked synced and the report generated after the try.
                if (responseJson.has("Error")) {
                    Errors errors = Errors.of(17, context.getResources().getString(R.string.e_twelve));
                    callback.onError(errors);
                } else {
                    // Replace the recorded leads with the processed values returned by the server
                    if (responseJson.has("lead1")) {
                        // Only leads that had samples at the start are replaced; clear() empties
                        // the old list first, so any other holder of it sees it empty.
                        if (lead1Count > 0) {
                            JSONArray jsonArrayLead1 = responseJson.getJSONArray("lead1");
                            ecgRecord.lead1.clear();
                            ecgRecord.lead1 = toDoubleList(jsonArrayLead1);
                        }
                    }

                    if (responseJson.has(context.getResources().getString(R.string.vo))) {
                        if (v1Count > 0) {
                            JSONArray jsonArrayLeadV1 = responseJson.getJSONArray(context.getResources().getString(R.string.vo));
                            ecgRecord.v1.clear();
                            ecgRecord.v1 = toDoubleList(jsonArrayLeadV1);
                        }
                    }

                    if (responseJson.has(context.getResources().getString(R.string.vt))) {
                        if (v2Count > 0) {
                            JSONArray jsonArrayLeadV2 = responseJson.getJSONArray(context.getResources().getString(R.string.vt));
                            ecgRecord.v2.clear();
                            ecgRecord.v2 = toDoubleList(jsonArrayLeadV2);
                        }
                    }

                    if (responseJson.has(context.getResources().getString(R.string.vth))) {
                        if (v3Count > 0) {
                            JSONArray jsonArrayLeadV3 = responseJson.getJSONArray(context.getResources().getString(R.string.vth));
                            ecgRecord.v3.clear();
                            ecgRecord.v3 = toDoubleList(jsonArrayLeadV3);
                        }
                    }

                    if (responseJson.has(context.getResources().getString(R.string.vf))) {
                        if (v4Count > 0) {
                            JSONArray jsonArrayLeadV4 = responseJson.getJSONArray(context.getResources().getString(R.string.vf));
                            ecgRecord.v4.clear();
                            ecgRecord.v4 = toDoubleList(jsonArrayLeadV4);
                        }
                    }

                    if (responseJson.has(context.getResources().getString(R.string.vfi))) {
                        if (v5Count > 0) {
                            JSONArray jsonArrayLeadV5 = responseJson.getJSONArray(context.getResources().getString(R.string.vfi));
                            ecgRecord.v5.clear();
                            ecgRecord.v5 = toDoubleList(jsonArrayLeadV5);
                        }
                    }

                    if (responseJson.has(context.getResources().getString(R.string.vs))) {
                        if (v6Count > 0) {
                            JSONArray jsonArrayLeadV6 = responseJson.getJSONArray(context.getResources().getString(R.string.vs));
                            ecgRecord.v6.clear();
                            ecgRecord.v6 = toDoubleList(jsonArrayLeadV6);
                        }

                    }

                    if (responseJson.has("avr")) {
                        // The derived leads avR, avL, avF and lead3 are replaced only when both
                        // lead1 and lead2 were recorded.
                        if (lead1Count > 0 && lead2Count > 0) {
                            JSONArray jsonArrayLeadAvr = responseJson.getJSONArray("avr");
                            ecgRecord.avR.clear();
                            ecgRecord.avR = toDoubleList(jsonArrayLeadAvr);
                        }

                    }

                    if (responseJson.has("avl")) {
                        if (lead1Count > 0 && lead2Count > 0) {
                            JSONArray jsonArrayLeadAvl = responseJson.getJSONArray("avl");
                            ecgRecord.avL.clear();
                            ecgRecord.avL = toDoubleList(jsonArrayLeadAvl);
                        }
                    }

                    if (responseJson.has("avf")) {
                        if (lead1Count > 0 && lead2Count > 0) {
                            JSONArray jsonArrayLeadAvf = responseJson.getJSONArray("avf");
                            ecgRecord.avF.clear();
                            ecgRecord.avF = toDoubleList(jsonArrayLeadAvf);
                        }
                    }

                    if (responseJson.has("lead3")) {
                        if (lead1Count > 0 && lead2Count > 0) {
                            JSONArray jsonArrayLeadLead3 = responseJson.getJSONArray("lead3");
                            ecgRecord.lead3.clear();
                            ecgRecord.lead3 = toDoubleList(jsonArrayLeadLead3);
                        }
                    }

                    if (responseJson.has(context.getResources().getString(R.string.lt))) {
                        if (lead2Count > 0) {
                            JSONArray jsonArrayLead2 = responseJson.getJSONArray(context.getResources().getString(R.string.lt));
                            ecgRecord.lead2.clear();
                            ecgRecord.lead2 = toDoubleList(jsonArrayLead2);
                        }
                    }
                }

            }

        } catch (SocketTimeoutException e) {
            // Every failure is only logged; if it came before a status arrived, responseCode is
            // still 0 and the check below reports it.
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // For any other status reaching this point nothing is reported here, unless the Error
        // check did so, and handleResult goes on to the upload.
        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_INTERNAL_ERROR && responseCode != HttpURLConnection.HTTP_CREATED) {

            // No response code means the request never reached the server
            if (responseCode == 0) {
                // With no status, the record is marked unsynced, error 16 is reported and no
                // report is generated; handleResult then stops because an outcome was reported.
                this.ecgRecord.synced = false;
                SDKDatabase.getInstance(context).getRequestAttributesDao().updateSyncStatus(false, this.ecgRecord.recordId);
                callback.onError(Errors.of(16, context.getResources().getString(R.string.e_no_in)));
            }
        } else {
            // The report is generated after the server's leads were copied in, so it uses the
            // processed values.
            this.ecgRecord.synced = true;
            SDKDatabase.getInstance(context).getRequestAttributesDao().updateSyncStatus(true, this.ecgRecord.recordId);
            generatePdf(this.ecgRecord);
        }
        return res;
    }


    /**
     * Called with no arguments and always returns null. The lead lists must be non-null because
     * their sizes are read; a task cancelled before this point sends and generates nothing.
     */
    protected JSONObject runInBackground(String... strings) {
        if (!isCancelled()) {
            lead1Count = ecgRecord.lead1.size();
            v1Count = ecgRecord.v1.size();
            v2Count = ecgRecord.v2.size();
            v3Count = ecgRecord.v3.size();
            v4Count = ecgRecord.v4.size();
            v5Count = ecgRecord.v5.size();
            v6Count = ecgRecord.v6.size();
            lead2Count = ecgRecord.lead2.size();
            // Offline, the record is marked unsynced and the report is built from the raw leads
            // without any request.
            if (EcgUtils.isNetworkAvailable(context)) {
                buildRequestJson();
            } else {
                SDKDatabase.getInstance(context).getRequestAttributesDao().updateSyncStatus(false, this.ecgRecord.recordId);
                generatePdf(this.ecgRecord);
            }
        }

        return null;

    }

    /**
     * Runs on the main thread after the background step. It stops if an error was already
     * reported; otherwise it saves the record's fileUrl and, with the network checked again,
     * either uploads the measurements or hands the record back without setting its uploaded flag.
     */
    protected void handleResult(JSONObject result) {
        super.onPostExecute(result);
        if (reported) {
            return;
        }
        // The fileUrl saved here is whatever the record holds once the background step has
        // finished.
        SDKDatabase.getInstance(context).getRequestAttributesDao().updateFileUrl(ecgRecord.fileUrl,ecgRecord.recordId);
        if (EcgUtils.isNetworkAvailable(context)) {
            uploadReport(buildUploadRequest(), this.authToken);
        } else {
            try {
                // Offline, the outcome is delivered here; a NullPointerException, such as when no
                // file was set, becomes error 14.
                pdfPath = Cpf.pdfFile.getAbsolutePath();
                callback.onPdfAvailable(EcgUtils.toEcgConfig(ecgRecord));
                ecgRecord.release();
                pdfPath = "";
                Cpf.pdfFile = null;
            } catch (NullPointerException npx) {
                pdfPath = "";
                Errors errors = Errors.of(14, context.getResources().getString(R.string.e_no_da));
                callback.onError(errors);
            }

        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return runInBackground();
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((JSONObject) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        EcgData.loading = true;
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        timestamp = dateFormat.format(currentTime);
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        isoTimestamp = iso8601Format.format(currentTime);
    }
}
