package com.ixviza.sanketlife;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.ixviza.sanketlife.callbacks.LongPdfCallBack;
import com.ixviza.sanketlife.callbacks.RegisterDeviceResponse;
import com.ixviza.sanketlife.callbacks.ResponseCallback;
import com.ixviza.sanketlife.callbacks.SaveLongEcgCallBack;
import com.ixviza.sanketlife.callbacks.SyncLongEcgCallBack;
import com.ixviza.sanketlife.development.Errors;
import com.ixviza.sanketlife.development.InitiateEcg;
import com.ixviza.sanketlife.development.LongEcgConfig;
import com.ixviza.sanketlife.development.Success;
import com.ixviza.sanketlife.development.UserDetails;
import com.norlelin.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubs.EcgPatch;
import stubs.ecgserver.EcgServer;

/**
 * An example, not a test: the long-ECG calls of the ECG SDK that the app does not make, as a host app makes them,
 * against the stand-in patch and ECG servers, each answer printed. It registers the patch, takes and saves two long
 * ECGs, lists the unsynced ones, syncs the first and makes the report of the second (a sync or a report uploads
 * its record, which then leaves the list). Run it with
 * {@code mvn -q test -Dtest=LongEcgExample -Dmaven.test.redirectTestOutputToFile=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class LongEcgExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final InitiateEcg ecg = new InitiateEcg();
    private final Host host = new Host();

    @Test
    public void run() throws Exception {
        EcgServer server = EcgRun.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);   // for the PDFs
        UserDetails.fnameOfPatient = "Meera Nair";
        UserDetails.emailOfPatient = "meera@mail.example";
        UserDetails.phoneOfPatient = "9876543210";
        EcgPatch patch = new EcgPatch("sanket", "00:11:22:33:44:56", 41394).heartRate(90);

        call("registerDevice", () -> {
            ecg.registerDevice(app, EcgRun.KEY, host);
            AppRun.until(patch::advertise);
        });
        for (int i = 0; i < 2; i++) {
            call("takeLongEcg", () -> {
                ecg.takeLongEcg(app, EcgRun.KEY, 1, 10, host);                // lead 1, 10 seconds
                ActivityController<Activity> screen = EcgRun.open();          // the SDK's screen records while the patch is on
                AppRun.until(patch::advertise);
                EcgRun.close(screen);
            });
            call("saveLongEcgData", () -> ecg.saveLongEcgData(app, EcgRun.KEY, host));
        }
        List<LongEcgConfig> unsynced = ecg.getListOfUnsyncedLongEcg(app, EcgRun.KEY);
        System.out.println("getListOfUnsyncedLongEcg: " + unsynced.size() + " records");
        for (LongEcgConfig record : unsynced) System.out.println("  " + describe(record));
        call("syncLongEcgData", () -> ecg.syncLongEcgData(app, unsynced.get(0), new UserDetails(), true, EcgRun.KEY, host));
        call("makeLongEcgReport", () -> ecg.makeLongEcgReport(app, new UserDetails(), false, EcgRun.KEY, unsynced.get(1), host));
        server.stop();
    }

    /** Makes one call, and waits for its answer. */
    private void call(String name, Runnable call) {
        int answers = host.answers;
        host.name = name;
        call.run();
        AppRun.until(() -> host.answers > answers);
    }

    private static String describe(LongEcgConfig record) {
        return "record " + record.getId() + ": heart rate " + record.getHeartRate() + ", PR " + record.getpR() + ", QT " + record.getqT()
                + ", QTc " + record.getqTc() + ", QRS " + record.getqRs() + " ms, " + record.getFinding()
                + (record.getFileUrl() == null || record.getFileUrl().isEmpty() ? "" : ", PDF " + record.getFileUrl());
    }

    /** A host app's callbacks: each answer printed under the name of the call. */
    private static final class Host implements RegisterDeviceResponse, ResponseCallback, SaveLongEcgCallBack, SyncLongEcgCallBack,
            LongPdfCallBack {
        String name;
        int answers;

        private void print(String answer) {
            System.out.println(name + ": " + answer);
            answers++;
        }

        @Override
        public void onError(Errors error) {
            print("error " + error.getCode() + " " + error.getMessage());
        }

        @Override
        public void onSuccess(String deviceId) {
            print("registered " + deviceId);
        }

        @Override
        public void onSuccess(Success success) {
            print(success.getCode() + " " + success.getMessage());
        }

        @Override
        public void onSuccess(Success success, LongEcgConfig record) {
            print(success.getCode() + " " + success.getMessage() + ", " + describe(record));
        }

        @Override
        public void onPdfAvailable(LongEcgConfig record) {
            print(describe(record));
        }
    }
}
