package com.norlelin.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.ixviza.sanketlife.callbacks.PdfCallback;
import com.ixviza.sanketlife.callbacks.RegisterDeviceResponse;
import com.ixviza.sanketlife.callbacks.ResponseCallback;
import com.ixviza.sanketlife.callbacks.SaveEcgCallBack;
import com.ixviza.sanketlife.development.EcgConfig;
import com.ixviza.sanketlife.development.Errors;
import com.ixviza.sanketlife.development.InitiateEcg;
import com.ixviza.sanketlife.development.Success;
import com.ixviza.sanketlife.development.UserDetails;
import com.norlelin.database.DynamicDbHelper;
import com.norlelin.devices.fsrk.BlueTools;
import com.norlelin.devices.fsrk.BluetoothService;
import com.norlelin.devices.fsrk.Config;
import com.norlelin.intractors.ProfileScreenInteractor;
import com.norlelin.intractors.TestScreenInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.models.network.EnrollmentDetails;
import com.norlelin.models.network.PatientProfile;
import com.norlelin.models.results.BPTestResult;
import com.norlelin.models.results.EcgDbItem;
import com.norlelin.models.results.GlucometerResult;
import com.norlelin.models.results.HeartRateTest;
import com.norlelin.models.results.IRTestResult;
import com.norlelin.models.results.PulseTest;
import com.norlelin.models.results.SPO2TestResult;
import com.norlelin.models.results.TestResult;
import com.norlelin.norlelin.R;
import com.norlelin.scheduler.ResultUploadService;
import com.norlelin.services.database.dao.ScheduledTestResultRepo;
import com.norlelin.services.database.entity.ScheduledTestResult;
import com.norlelin.services.network.NetworkCall;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.UIUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import com.velbenia.devicelibrary.core.BaseUnit;
import com.velbenia.devicelibrary.core.DeviceFactory;
import com.velbenia.devicelibrary.core.TestConstants;
import com.velbenia.devicelibrary.listeners.DeviceStateListener;

import in.co.drarelin.vitalsbt.OnVitalsBTBPListener;
import in.co.drarelin.vitalsbt.OnVitalsBTBaseListener;
import in.co.drarelin.vitalsbt.OnVitalsBTGluchobinListener;
import in.co.drarelin.vitalsbt.OnVitalsBTIRThermometerListener;
import in.co.drarelin.vitalsbt.OnVitalsBTSPO2Listener;
import in.co.drarelin.vitalsbt.VitalsBTClient;
import in.co.drarelin.vitalslicense.VitalsLicenseException;
import in.co.drarelin.vitalsservice.OnMessageTaskListener;
import in.co.drarelin.vitalsservice.OnVitalsBTScanListener;

/**
 * The device test screen, started for request 1001 with extras TEST_NAME (the test type code,
 * 100 BP .. 108 weight, see models.ui.Test) and SCHEDULE_ID. It answers RESULT_OK once a test
 * result is finished; anything else (back, a device error) is RESULT_CANCELED.
 * The FSRK cuff's BluetoothService writes its readings into the static fields below.
 * A finished result is posted to the server, or, offline or when the post fails, kept in the
 * ScheduledTestResult table for ResultUploadService and the dashboard sync. An ECG's PDF report is
 * uploaded likewise, or queued in DynamicDbHelper, which HomeScreen sends when the network returns.
 */
public class TestScreen extends AppCompatActivity
        implements OnVitalsBTBaseListener, OnVitalsBTScanListener, OnMessageTaskListener, DeviceStateListener,
        OnVitalsBTSPO2Listener, OnVitalsBTGluchobinListener, OnVitalsBTIRThermometerListener, OnVitalsBTBPListener {

    /** Systolic pressure, mmHg (FSRK cuff). */
    public static int high_press;
    /** Diastolic pressure, mmHg (FSRK cuff). */
    public static int low_press;
    /** Pulse, beats per minute (FSRK cuff). */
    public static int heart;
    /** Whether the FSRK cuff is connected. */
    public static boolean isConnect;

    /**
     * Written to the cuff's FFF6 once it is connected, to start a measurement. The project holds
     * no command table for the cuff; this follows the d0 c2 framing of the cuff's own replies.
     * The cuff answers with SEND_SUCC or DEVICE_BUSY (-001) or START_MEASURE (-002).
     */
    private static final byte[] BP_START = BlueTools.hexStringToBytes("D0C2010101");

    protected int testType;
    protected String scheduleId;
    protected TextView status;

    private BluetoothService bluetoothService;
    private boolean bpRunning;
    private boolean cuffFound;

    private final ServiceConnection bpConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bluetoothService = ((BluetoothService.BLEBinder) binder).getService();
            // initialize() also switches Bluetooth on; false means the device has none.
            if (!bluetoothService.initialize()) {
                endWithError(R.string.bp_no_bluetooth);
                return;
            }
            bluetoothService.startSearch();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }
    };

    private final BroadcastReceiver bpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Config.FIND_DEVICE:
                    // The scan can report the cuff again before it stops; connect once.
                    if (cuffFound) {
                        break;
                    }
                    cuffFound = true;
                    bluetoothService.stopTimer();
                    bluetoothService.connect(BluetoothService.device_address);
                    status.setText(R.string.bp_connecting);
                    break;
                case Config.CON_SUCCESS:
                    bluetoothService.send(BP_START);
                    break;
                case Config.SEND_SUCC:
                case Config.START_MEASURE:
                    status.setText(R.string.bp_started);
                    break;
                case Config.TESTING:
                    // The cuff pressure: -001 frames carry it in high_press, -002 frames in low_press.
                    status.setText(getString(R.string.bp_measuring, Math.max(high_press, low_press)));
                    break;
                case Config.TEST_COMPLETE:
                    status.setText(getString(R.string.bp_result, high_press, low_press, heart));
                    stopBpTest();
                    handOn(new BPTestResult(high_press, low_press, heart));
                    break;
                case Config.TEST_ERROR:
                case Config.RETEST:
                    endWithError(R.string.bp_error);
                    break;
                case Config.DEVICE_BUSY:
                    endWithError(R.string.bp_busy);
                    break;
                case Config.DISCONNECTED:
                    endWithError(R.string.bp_disconnected);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_screen);

        testType = getIntent().getIntExtra("TEST_NAME", 0);
        scheduleId = getIntent().getStringExtra("SCHEDULE_ID");
        setResult(Activity.RESULT_CANCELED);

        TextView title = (TextView) findViewById(R.id.test_screen_title);
        title.setText(titleOf(testType));
        status = (TextView) findViewById(R.id.test_screen_status);

        switch (testType) {
            case 100:
                startBpTest();
                break;
            case 101:
                startEcgTest();
                break;
            default:
                status.setText(R.string.test_not_available);
                startVitalsTest();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        stopBpTest();
        if (vitalsUnit != null) vitalsUnit.onDestroy();
        super.onDestroy();
    }

    /** Binds the FSRK cuff's BluetoothService, which scans for the cuff once connected. */
    private void startBpTest() {
        high_press = 0;
        low_press = 0;
        heart = 0;
        bpRunning = true;
        registerReceiver(bpReceiver, Config.getfilter());
        bindService(new Intent(this, BluetoothService.class), bpConnection, Context.BIND_AUTO_CREATE);
        status.setText(R.string.bp_searching);
    }

    private void stopBpTest() {
        if (!bpRunning) {
            return;
        }
        bpRunning = false;
        unregisterReceiver(bpReceiver);
        if (bluetoothService != null) {
            // disconnect() may restart the search through its callback, so the timer stops after it.
            bluetoothService.disconnect();
            bluetoothService.stopTimer();
        }
        unbindService(bpConnection);
        bluetoothService = null;
    }

    private void endWithError(int message) {
        endWithError(getString(message));
    }

    private void endWithError(String message) {
        stopBpTest();
        UIUtils.showAlert(this, getString(R.string.error_title), message, getString(R.string.action_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /** Posts the result; offline, or when the post fails, stores it for the upload job. */
    protected void handOn(final TestResult result) {
        TestScreenInteractor interactor = new TestScreenInteractor(this);
        final JSONObject data;
        try {
            data = interactor.createScheduleDataToSend(scheduleId, result);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }
        if (!NetworkCall.isNetworkAvailable(this)) {
            storeOffline(data);
            return;
        }
        UIUtils.showLoader(this);
        interactor.submitTestData(data, doneOr(new Runnable() {
            @Override
            public void run() {
                storeOffline(data);
            }
        }));
    }

    /** Shows the server's answer when the result is sent; when the post fails, runs storeOffline instead. */
    private InteractorResponseListener<String> doneOr(final Runnable storeOffline) {
        return new InteractorResponseListener<String>() {
            @Override
            public void onResponse(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        showDone(R.string.title_success, message);
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        storeOffline.run();
                    }
                });
            }

            @Override
            public void onAuthFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        AppUtils.logOut(TestScreen.this);
                    }
                });
            }
        };
    }

    /** Keeps the result's vital_data for ResultUploadService, which runs once a network is up. */
    private void storeOffline(JSONObject data) {
        new ScheduledTestResultRepo(this).create(new ScheduledTestResult(scheduleId, data.optJSONObject("vital_data").toString()));
        ResultUploadService.schedule(this);
        showDone(R.string.title_alert, getString(R.string.message_result_stored_offline));
    }

    private void showDone(int title, String message) {
        UIUtils.showAlert(this, getString(title), message, getString(R.string.action_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult();
                    }
                });
    }

    /** Called when the test's result is done (sent or stored): the caller reloads its schedules. */
    protected void finishWithResult() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private static String titleOf(int type) {
        switch (type) {
            case 100: return "Blood Pressure";
            case 101: return "ECG";
            case 102: return "Glucose";
            case 103: return "Blood Oxygen Level";
            case 104: return "Temperature";
            case 105: return "Cholesterol";
            case 106: return "Heart Rate";
            case 107: return "Pulse";
            case 108: return "Weight";
            default: return "Test";
        }
    }

    /* The ECG patch (com.ixviza.sanketlife): registered once, then a standard ECG, saved, and its PDF report. */

    /** The lead the patch records (the SDK takes 1 to 8). */
    private static final int ECG_LEAD = 1;

    private InitiateEcg ecg;
    /** The ECG SDK's API key, the setting norlelin.ecg.key; the SDK refuses its calls without a valid one. */
    private String ecgKey;
    /** The enrolled patient, for the report; null while (or when) the server has not told. */
    private volatile PatientProfile patient;

    /** Registers the patch unless it is registered already (the SDK's error 7), then takes the ECG. */
    private void startEcgTest() {
        ecg = new InitiateEcg();
        ecgKey = System.getProperty("norlelin.ecg.key", "");
        new ProfileScreenInteractor(this).fetchEnrollmentDetails(new InteractorResponseListener<EnrollmentDetails>() {
            @Override
            public void onResponse(EnrollmentDetails details) {
                if (details != null) patient = details.getPatientProfile();
            }

            @Override
            public void onFailure(String message) {
            }

            @Override
            public void onAuthFailure() {
            }
        });
        status.setText(R.string.ecg_registering);
        // The SDK answers registrations and reports from its network threads.
        ecg.registerDevice(this, ecgKey, new RegisterDeviceResponse() {
            @Override
            public void onSuccess(String deviceId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        takeEcg();
                    }
                });
            }

            @Override
            public void onError(final Errors error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error.getCode() == 7) takeEcg();
                        else endWithError(error.getMessage());
                    }
                });
            }
        });
    }

    /** The SDK's capture screen; once it has stored its results, they are saved and the report is made. */
    private void takeEcg() {
        status.setText(R.string.ecg_taking);
        ecg.takeEcg(this, ecgKey, ECG_LEAD, new ResponseCallback() {
            @Override
            public void onSuccess(Success success) {
                ecg.saveEcgData(TestScreen.this, ecgKey, new SaveEcgCallBack() {
                    @Override
                    public void onSuccess(Success success, EcgConfig config) {
                        makeEcgReport(config);
                    }

                    @Override
                    public void onError(Errors error) {
                        endWithError(error.getMessage());
                    }
                });
            }

            @Override
            public void onError(Errors error) {
                endWithError(error.getMessage());
            }
        });
    }

    /** The PDF report, with the patient as the enrolment has them; it is sent, or queued offline. */
    private void makeEcgReport(EcgConfig config) {
        status.setText(getString(R.string.ecg_result, config.getHeartRate(), config.getFinding()));
        UserDetails.name = patient == null ? null : patient.getPatientName();
        UserDetails.gender = patient == null ? null : patient.getGender();
        UserDetails.age = patient == null ? null : ageOf(patient.getDob());
        ecg.makeEcgReport(this, new UserDetails(), false, ecgKey, config, new PdfCallback() {
            @Override
            public void onPdfAvailable(final EcgConfig report) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handOnEcg(new File(report.getFileUrl()), report.getFinding());
                    }
                });
            }

            @Override
            public void onError(final Errors error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        endWithError(error.getMessage());
                    }
                });
            }
        });
    }

    /** Uploads the report with the schedule id; offline, or when the upload fails, queues it for HomeScreen. */
    private void handOnEcg(final File pdf, final String finding) {
        if (!NetworkCall.isNetworkAvailable(this)) {
            queueEcg(pdf, finding);
            return;
        }
        UIUtils.showLoader(this);
        new TestScreenInteractor(this).submitECGPDFData(pdf, finding, scheduleId, doneOr(new Runnable() {
            @Override
            public void run() {
                queueEcg(pdf, finding);
            }
        }));
    }

    /** Queues the report under today's date; HomeScreen sends the day's queue when the network returns. */
    private void queueEcg(File pdf, String finding) {
        EcgDbItem item = new EcgDbItem();
        item.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        item.setPath(pdf.getPath());
        item.setEcgResult(finding);
        item.setTestId(scheduleId);
        item.setType("ecg");
        new DynamicDbHelper(this).addEcgToDb(item);
        showDone(R.string.title_alert, getString(R.string.message_result_stored_offline));
    }

    /** Whole years since a "yyyy-MM-dd" birth date; null for another date. */
    private static String ageOf(String dob) {
        if (dob == null || !dob.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        Calendar today = Calendar.getInstance();
        String[] ymd = dob.split("-");
        int age = today.get(Calendar.YEAR) - Integer.parseInt(ymd[0]);
        if ((today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH) < Integer.parseInt(ymd[1] + ymd[2])) age--;
        return String.valueOf(age);
    }

    /* The Vitals base unit (com.velbenia.devicelibrary): every other test code with a unit. */

    /** The Vitals SDK licence key, a setting; the SDK refuses to start without a valid one. */
    private static final String VITALS_LICENSE_KEY = System.getProperty("norlelin.vitals.key", "");

    private BaseUnit vitalsUnit;

    /** Starts the unit for testType: the licence check, then the device picker. */
    private void startVitalsTest() {
        vitalsUnit = DeviceFactory.createDevice(testType);
        if (vitalsUnit == null) return;
        status.setText(vitalsUnit.getDisplayMessage());
        try {
            vitalsUnit.initialization(this, VITALS_LICENSE_KEY);
            vitalsUnit.startScan(this);
        } catch (VitalsLicenseException e) {
            endVitalsTest(e);
        }
    }

    /** Shows why the SDK stopped, and closes the screen. */
    private void endVitalsTest(VitalsLicenseException e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void OnVitalsDeviceSelected(String device, String addr) {
        vitalsUnit.connectToDevice(device, addr, this);
    }

    @Override
    public void onDeviceConnected() {
        try {
            vitalsUnit.startTest();
        } catch (VitalsLicenseException e) {
            endVitalsTest(e);
            return;
        }
        if (vitalsUnit.getTestTime() > 0) {
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        vitalsUnit.stopTest();
                    } catch (VitalsLicenseException e) {
                        endVitalsTest(e);
                    }
                }
            }, vitalsUnit.getTestTime() * 1000);
        }
    }

    @Override
    public void onMessageTaskComplete(boolean reportResult, boolean done) {
    }

    /* The unit's readings, which VitalsBTClient delivers from its own thread. */

    /** The oximeter's last usable reading; the SDK gives -1 while it has none. */
    private int spo2 = -1;
    private int pulse = -1;

    @Override
    public void onVitalsSPO2Progress(VitalsBTClient.DEVICE_TYPE deviceType, int spo2, int pulse) {
        if (spo2 < 0) return;
        this.spo2 = spo2;
        this.pulse = pulse;
    }

    @Override
    public void onVitalsSPO2Complete(VitalsBTClient.DEVICE_TYPE deviceType) {
        if (spo2 < 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endWithError(R.string.vitals_no_reading);
                }
            });
            return;
        }
        handOnReading(testType == TestConstants.TEST_TYPE_PULSE ? new PulseTest(pulse) : new SPO2TestResult(spo2, pulse));
    }

    @Override
    public void onVitalsGluchobinStripStatus(VitalsBTClient.DEVICE_TYPE deviceType, VitalsBTClient.GLUCHOBIN_STRIP_TYPE stripType,
                                             VitalsBTClient.GLUCHOBIN_STRIP_STATUS stripStatus) {
    }

    @Override
    public void onVitalsGluchobinResult(VitalsBTClient.DEVICE_TYPE deviceType, VitalsBTClient.GLUCHOBIN_STRIP_TYPE stripType,
                                        double temperature, double value) {
        handOnReading(new GlucometerResult(value, temperature));
    }

    @Override
    public void onVitalsIRComplete(VitalsBTClient.DEVICE_TYPE deviceType, double fahrenheit, double celsius) {
        handOnReading(new IRTestResult(fahrenheit, celsius));
    }

    @Override
    public void onVitalsBPProgress(int sampleCount, int pressure) {
    }

    @Override
    public void onVitalsBPComplete(int systole, int diastole, int heartRate) {
        handOnReading(new HeartRateTest(heartRate));
    }

    @Override
    public void onVitalsSpuriousError(VitalsBTClient.SPURIOUS_ERROR error, VitalsBTClient.ERRMSG errmsg, String detail) {
    }

    private void handOnReading(final TestResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handOn(result);
            }
        });
    }

}
