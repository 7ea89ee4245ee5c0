/*
 * Builds a report request from the shared session, tries to upload it off the main thread, and
 * generates a PDF on every path through doInBackground. onPreExecute runs first on the UI thread
 * and sets the three timestamps that doInBackground and savePdf depend on. doInBackground posts
 * the request only when the network is up. onPostExecute then hands a config built from the
 * session to the callback and resets the session, unless a server refusal was already reported.
 * The fields uploadSucceeded and errorReported carry the outcome from the background step to the
 * UI step.
 */
package com.ixviza.sanketlife.development;

import android.content.Context;
import android.os.AsyncTask;

import com.ixviza.sanketlife.R;
import com.ixviza.sanketlife.callbacks.LongPdfCallBack;
import com.ixviza.sanketlife.database.SDKDatabase;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

class LongPdfUploadTask extends AsyncTask<Void, Void, Boolean> {
    Context context;
    UserDetails userDetails;
    /**
     * Set by uploadReport to the upload outcome, then forced to true by doInBackground on every
     * other path, so after the background step it only means a PDF was produced.
     */
    boolean uploadSucceeded;
    /**
     * Set when the server refused the upload and onError has been called.
     */
    boolean errorReported;

    /**
     * The shared singleton, read in the background and reset on the UI thread after delivery.
     */
    EcgSessionData session;
    boolean saveLocally;
    /**
     * These three timestamps are all filled in onPreExecute, before the background work reads
     * them.
     */
    String displayTime;
    String isoTimestamp;
    String fileTimestamp;
    int pageCount;

    String authToken;
    LongPdfCallBack callback;

    /**
     * Only stores the arguments and fetches the session; nothing runs until the task is executed.
     */
    LongPdfUploadTask(Context ctx, UserDetails details, boolean save, String token,
                      LongPdfCallBack cb) {
        context = ctx;
        userDetails = details;
        saveLocally = save;
        authToken = token;
        callback = cb;
        session = EcgSessionData.getInstance();
    }

    /**
     * Passes displayTime to the writer and fileTimestamp to generatePdf, so it relies on
     * onPreExecute having run.
     */
    private void savePdf(EcgSessionData s) {
        new SimpleDateFormat("dd-MM-yyyy_HH_mm_ss").format(new Date());
        PdfReportWriter writer = new PdfReportWriter(context, displayTime, s,
                saveLocally, userDetails);
        writer.generatePdf(fileTimestamp);
    }

    /**
     * Blocking Retrofit call that must stay off the main thread. Only a 201 whose body has
     * non-null data counts as success; then the PDF is generated here, the session is marked
     * uploaded and the database entry keyed by session.startTime is deleted.
     */
    private boolean uploadReport(ApiRequestBody body, String token) {
        // The call is only built here; execute below sends it on the current thread.
        Call<ApiResponseBody> call = ApiClient.getService(context).createUpload("0.0.1", token,
                context.getResources().getString(R.string.po_st)).submit(body);
        try {
            Response<ApiResponseBody> resp = call.execute();
            // A 201 with a null body or null data leaves uploadSucceeded false on a fresh task and
            // reports no error, so doInBackground generates the PDF instead and it is still
            // delivered.
            if (resp.code() == 201) {
                if (resp.body() != null && resp.body().data != null) {
                    savePdf(session);
                    session.setUploaded(true);
                    SDKDatabase.getInstance(context).getRequestAttributesDao()
                            .deleteById(session.startTime);
                    uploadSucceeded = true;
                }
            } else {
                // Every non-201 code reports exactly one error through the callback, and
                // errorReported is then set so onPostExecute does not also deliver the PDF.
                if (resp.code() == 400) {
                    callback.onError(Errors.create(
                            22, resp.message()));
                } else if (resp.code() == 409) {
                    callback.onError(Errors.create(
                            22, resp.message()));
                } else if (resp.code() == 203) {
                    callback.onError(Errors.create(
                            22, resp.message()));
                } else if (resp.code() == 204) {
                    callback.onError(Errors.create(
                            22, resp.message()));
                } else if (resp.code() == 408) {
                    callback.onError(Errors.create(
                            22, resp.message()));
                } else if (resp.code() == 500) {
                    callback.onError(Errors.create(
                            22, resp.message()));
                } else if (resp.code() == 403) {
                    // For 403 and 401 the server's error text is matched case-insensitively
                    // against resource strings to choose a specific error code; any other text is
                    // passed on with code 22, as in the other branches.
                    String msg = EcgUtils.readErrorMessage(resp);
                    if (msg.equalsIgnoreCase(context.getResources().getString(R.string.e_q_ex))) {
                        callback.onError(Errors.create(
                                19, context.getResources()
                                        .getString(R.string.e_q_ex)));
                    } else if (msg.equalsIgnoreCase(context.getResources().getString(R.string.e_k_n_a))) {
                        callback.onError(Errors.create(
                                18, context.getResources()
                                        .getString(R.string.e_k_n_a)));
                    } else {
                        callback.onError(Errors.create(
                                22, msg));
                    }
                    uploadSucceeded = false;
                } else if (resp.code() == 429) {
                    callback.onError(Errors.create(
                            20, context.getResources()
                                    .getString(R.string.e_r_li_ex)));
                } else if (resp.code() == 401) {
                    String msg = EcgUtils.readErrorMessage(resp);
                    if (msg.equalsIgnoreCase(context.getResources().getString(R.string.e_a_f_m))) {
                        callback.onError(Errors.create(
                                24, context.getResources()
                                        .getString(R.string.e_a_f_m)));
                    } else if (msg.equalsIgnoreCase(context.getResources().getString(R.string.e_key_exp))) {
                        callback.onError(Errors.create(
                                21, context.getResources()
                                        .getString(R.string.e_key_exp)));
                    } else {
                        callback.onError(Errors.create(
                                22, msg));
                    }
                } else {
                    callback.onError(Errors.create(
                            22, resp.message()));
                }
                errorReported = true;
                uploadSucceeded = false;
            }
        } catch (IOException e) {
            // A network failure reports nothing and leaves errorReported false, so the caller
            // still receives the generated PDF.
            uploadSucceeded = false;
        }
        return uploadSucceeded;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        pageCount = session.samples.size();
        ApiRequestBody body = new ApiRequestBody();
        // Copies session values into the report; values refers to the same samples list, not a
        // copy.
        EcgReport report = new EcgReport();
        report.values = session.samples;
        report.sdnn = session.averageHr;
        report.rmssd = session.minHr;
        report.mrr = session.duration;
        // The cast truncates, so 59.9 seconds is sent as 59.
        report.heartRate = (int) session.totalSeconds;
        report.deviceId = session.reportTitle;
        report.batteryLevel = session.heartRate;
        // isoTimestamp is in UTC, as set in onPreExecute.
        report.createdTs = isoTimestamp;
        ApiDataItem item = new ApiDataItem();
        item.attributes = report;
        item.dataType = "";
        item.resourceId = "0";
        List<ApiDataItem> list = new ArrayList<>();
        list.add(item);
        body.data = list;
        // true unless the report was uploaded to the server
        boolean failed = true;
        // Without a network connection the upload is skipped and the PDF is generated directly.
        if (EcgUtils.isNetworkAvailable(context)) {
            uploadReport(body, authToken);
            if (uploadSucceeded) {
                failed = false;
            } else {
                savePdf(session);
                // Marks the PDF as available, not uploaded, so onPostExecute still delivers it
                // unless the server's refusal was reported. The return value still reports the
                // failure.
                uploadSucceeded = true;
            }
        } else {
            savePdf(session);
            uploadSucceeded = true;
        }
        // Returns true on every path except a confirmed upload; onPostExecute ignores this value
        // and uses the two flags instead.
        return failed;
    }

    @Override
    protected void onPostExecute(Boolean failed) {
        super.onPostExecute(failed);
        // Delivery follows a successful upload, an I/O failure, a 201 without data, or no network;
        // a reported server refusal suppresses it and leaves the session untouched.
        if (uploadSucceeded && !errorReported) {
            LongEcgConfig cfg = EcgUtils.toLongEcgConfig(session);
            session.reset();
            callback.onPdfAvailable(cfg);
        }
    }

    @Override
    protected void onPreExecute() {
        // All three strings are formatted from one now value, so they describe the same instant; a
        // local time of 15:05:09 appears as 15:05:09 in displayTime and as 15_05_09 in
        // fileTimestamp.
        super.onPreExecute();
        // Set before doInBackground runs; reset clears it again.
        session.ready = true;
        long now = System.currentTimeMillis();
        displayTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                .format(now);
        SimpleDateFormat iso = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Without the UTC zone, the literal 'Z' would label local time as UTC.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        isoTimestamp = iso.format(now);
        fileTimestamp = new SimpleDateFormat("dd-MM-yyyy_HH_mm_ss")
                .format(now);
    }
}
