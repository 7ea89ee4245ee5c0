/*
 * Uploads test results kept in the local database once the device has a network. A Firebase
 * JobDispatcher job, queued by schedule, sends the first plain result row as a JSON packet and the
 * first ECG row whose file exists together with that file, both through TestScreenInteractor. Each
 * kind runs as its own chain: a success callback deletes the row it sent (and, for ECG, its file)
 * and then queries again for the next row of that kind. A failure, an auth failure or an
 * unparsable result ends that chain and leaves the row stored for a later run.
 */
package com.norlelin.scheduler;

import android.content.Context;
import android.util.Log;

import com.norlelin.intractors.TestScreenInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.services.database.dao.ScheduledECGTestResultRepo;
import com.norlelin.services.database.dao.ScheduledTestResultRepo;
import com.norlelin.services.database.entity.ScheduledECGTestResult;
import com.norlelin.services.database.entity.ScheduledTestResult;
import com.norlelin.utils.LogUtils;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultUploadService extends JobService {

    /**
     * Has the job run once a network is up, to upload the results stored offline. Scheduling
     * again replaces a run that is still waiting.
     */
    public static void schedule(Context context) {
        // The driver hands the job to Google Play services to run.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // No trigger or recurrence is set, so under the builder's defaults this is a one-off job
        // that runs once the network constraint holds; later uploads need another schedule call.
        dispatcher.schedule(dispatcher.newJobBuilder()
                .setService(ResultUploadService.class)
                .setTag("ResultUploadService")
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        Log.e("ResultUploadService", "onStartJob");
        searchForAvailableSchedules();
        // False tells the dispatcher the job is finished when this returns; the uploads started
        // above go on through their callbacks without the job being held open.
        return false;
    }

    /**
     * Takes only the first row of each kind. The remaining rows are reached because every
     * successful upload goes on with the next row of its own kind, so each table drains one
     * record per server round trip and no record is sent while its upload is still open.
     */
    private void searchForAvailableSchedules() {
        ScheduledTestResult scheduleData = getPendingSchedulesToUpload();

        if (null != scheduleData) {
            generateResultInPacket(scheduleData);
        }

        ScheduledECGTestResult scheduledECGTestResult = getPendingECGSchedulesToUpload();

        if(null != scheduledECGTestResult) {

            uploadECGDataToServer(scheduledECGTestResult);

        }

    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Log.e("ResultUploadService", "onStopJob");
        // False asks the dispatcher not to retry the job once it has been stopped.
        return false;
    }

    /**
     * Builds {"schedule_id": id, "vital_data": result}; for schedule id 7 and a stored string
     * {"a":1} the packet is {"schedule_id":7,"vital_data":{"a":1}}. If the stored string is not a
     * JSON object, the exception is printed and nothing is sent, so the row stays and this run's
     * chain stops.
     */
    private void generateResultInPacket(ScheduledTestResult scheduledTestResult) {
        Log.e("ResultUploadService", "generateResultInPacket");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("schedule_id", scheduledTestResult.getScheduleId());
            // Parsing the stored string makes vital_data a nested object instead of quoted text.
            jsonObject.put("vital_data", new JSONObject(scheduledTestResult.getResult()));

            sendTestToServer(jsonObject, scheduledTestResult);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void sendTestToServer(JSONObject testPacket, final ScheduledTestResult scheduledTestResult) {
        Log.e("ResultUploadService", "sendTestToServer");
        Log.e("ResultUploadService", testPacket.toString());

        TestScreenInteractor testScreenInteractor = new TestScreenInteractor(this);
        // The listener keeps the row it was built with, so the success callback deletes exactly
        // the record this packet came from.
        testScreenInteractor.submitTestData(testPacket, new InteractorResponseListener<String>() {
            @Override
            public void onResponse(String responseString) {
                Log.e("ResultUploadService", "onResponse: " + responseString);
                performDataUploadCompleteOperation(scheduledTestResult);
            }

            // Does nothing, so the row is kept and no further row is sent in this run.
            @Override
            public void onAuthFailure() {

            }

            @Override
            public void onFailure(String failureString) {
                // Only logged; the row stays for a later job run and the chain does not move on to
                // other rows.
                Log.e("ResultUploadService", "onFailure: " + failureString);
            }
        });

    }

    /**
     * The next row comes from a fresh query rather than a position, so it depends on the delete
     * having removed the sent row; a row still stored would be picked and sent again.
     */
    private void performDataUploadCompleteOperation(ScheduledTestResult scheduledTestResult) {
        Log.e("ResultUploadService", "performDataUploadCompleteOperation");

        if (null != scheduledTestResult) {
            removeResultFromDb(scheduledTestResult);
        }


        ScheduledTestResult scheduleData = getPendingSchedulesToUpload();
        if (null != scheduleData) {
            generateResultInPacket(scheduleData);
        }
    }

    private void removeResultFromDb(ScheduledTestResult scheduledTestResult) {
        Log.e("ResultUploadService", "removeResultFromDb");
        ScheduledTestResultRepo scheduledTestResultRepo = new ScheduledTestResultRepo(this);
        scheduledTestResultRepo.delete(scheduledTestResult);

    }

    private ScheduledTestResult getPendingSchedulesToUpload() {
        Log.e("ResultUploadService", "getPendingSchedulesToUpload");
        ScheduledTestResultRepo scheduledTestResultRepo = new ScheduledTestResultRepo(this);
        List<ScheduledTestResult> schedulesPendingToUpload = scheduledTestResultRepo.findAll();

        // First row in findAll order, or null for an empty table, which is what ends the chain.
        if (schedulesPendingToUpload.size() > 0) {
            return schedulesPendingToUpload.get(0);
        } else {
            return null;
        }
    }

    /**
     * Rows whose file is missing are skipped here but not deleted, so they stay in the table
     * across runs.
     */
    private ScheduledECGTestResult getPendingECGSchedulesToUpload() {
        Log.e("ResultUploadService", "getPendingSchedulesToUpload");
        ScheduledECGTestResultRepo scheduledECGTestResultRepo = new ScheduledECGTestResultRepo(this);
        List<ScheduledECGTestResult> schedulesSchedulesPendingToUpload = scheduledECGTestResultRepo.findAll();

        // The first row whose result file still exists; the others can't be sent.
        for (ScheduledECGTestResult pending : schedulesSchedulesPendingToUpload) {
            if (LogUtils.getResultFile(this, pending.getFileName()).exists()) {
                return pending;
            }
        }
        return null;
    }

    private void uploadECGDataToServer(final ScheduledECGTestResult scheduledECGTestResult) {

        File file = LogUtils.getResultFile(this, scheduledECGTestResult.getFileName());

        // Checked again just before sending, since the file can be removed after the lookup;
        // without it the method returns with no callback, ending this run's ECG chain.
        if (!file.exists()) {
            Log.e("ECG Result", "Result file does not exist.");
            return;
        }

        TestScreenInteractor testScreenInteractor = new TestScreenInteractor(this);
        // Sends the file with the row's result, respiration, hrv and schedule id; the raw listener
        // type makes the response an Object, and it is not read.
        testScreenInteractor.submitECGData(file,scheduledECGTestResult.getResult(),
                scheduledECGTestResult.getRespiration(),
                scheduledECGTestResult.getHrv(),
                scheduledECGTestResult.getScheduleId(),
                new InteractorResponseListener() {
                    @Override
                    public void onResponse(Object responseString) {
                        performECGDataUploadCompleteOperation(scheduledECGTestResult);
                    }

                    @Override
                    public void onAuthFailure() {

                    }

                    @Override
                    public void onFailure(String failureString) {
                        Log.e("ResultUploadService", "onFailure: " + failureString);
                    }
                });

    }

    /**
     * Same drain step as for plain results: delete the sent row and its file, then send the first
     * remaining row whose file exists.
     */
    private void performECGDataUploadCompleteOperation(ScheduledECGTestResult scheduledECGTestResult) {
        Log.e("ResultUploadService", "performDataUploadCompleteOperation");

        if (null != scheduledECGTestResult) {
            removeECGResultFromDb(scheduledECGTestResult);
        }

        ScheduledECGTestResult next = getPendingECGSchedulesToUpload();
        if (null != next) {
            uploadECGDataToServer(next);
        }
    }

    private void removeECGResultFromDb(ScheduledECGTestResult scheduledECGTestResult) {
        Log.e("ResultUploadService", "removeResultFromDb");
        ScheduledECGTestResultRepo scheduledECGTestResultRepo = new ScheduledECGTestResultRepo(this);
        // The row goes before the file; if the file delete then fails, the leftover file is never
        // reached again, because lookups start from the table rows.
        scheduledECGTestResultRepo.delete(scheduledECGTestResult);

        File file = LogUtils.getResultFile(this, scheduledECGTestResult.getFileName());

        if (file.exists())
            file.delete();
    }

}
