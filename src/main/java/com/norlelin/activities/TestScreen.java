package com.norlelin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.norlelin.norlelin.R;
import com.velbenia.devicelibrary.core.BaseUnit;
import com.velbenia.devicelibrary.core.DeviceFactory;
import com.velbenia.devicelibrary.core.TestConstants;
import com.velbenia.devicelibrary.listeners.DeviceStateListener;

import in.co.drarelin.vitalsbt.OnVitalsBTBaseListener;
import in.co.drarelin.vitalslicense.VitalsLicenseException;
import in.co.drarelin.vitalsservice.OnMessageTaskListener;
import in.co.drarelin.vitalsservice.OnVitalsBTScanListener;

/**
 * The device test screen, started for request 1001 with extras TEST_NAME (the test type code,
 * 100 BP .. 108 weight, see models.ui.Test) and SCHEDULE_ID. It answers RESULT_OK once a test
 * result is finished; anything else (back) is RESULT_CANCELED.
 * The FSRK cuff's BluetoothService writes its readings into the static fields below.
 * (The device work itself is added separately.)
 */
public class TestScreen extends AppCompatActivity
        implements OnVitalsBTBaseListener, OnVitalsBTScanListener, OnMessageTaskListener, DeviceStateListener {

    /** Systolic pressure, mmHg (FSRK cuff). */
    public static int high_press;
    /** Diastolic pressure, mmHg (FSRK cuff). */
    public static int low_press;
    /** Pulse, beats per minute (FSRK cuff). */
    public static int heart;
    /** Whether the FSRK cuff is connected. */
    public static boolean isConnect;

    protected int testType;
    protected String scheduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_screen);

        testType = getIntent().getIntExtra("TEST_NAME", 0);
        scheduleId = getIntent().getStringExtra("SCHEDULE_ID");
        setResult(Activity.RESULT_CANCELED);

        TextView title = (TextView) findViewById(R.id.test_screen_title);
        title.setText(titleOf(testType));
        if (testType != TestConstants.TEST_TYPE_BP && testType != TestConstants.TEST_TYPE_ECG) startVitalsTest();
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

    /* The Vitals base unit (com.velbenia.devicelibrary): every other test code with a unit. */

    /** The Vitals SDK licence key, a setting; the SDK refuses to start without a valid one. */
    private static final String VITALS_LICENSE_KEY = System.getProperty("norlelin.vitals.key", "");

    private BaseUnit vitalsUnit;

    /** Starts the unit for testType: the licence check, then the device picker. */
    private void startVitalsTest() {
        vitalsUnit = DeviceFactory.createDevice(testType);
        if (vitalsUnit == null) return;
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

    @Override
    protected void onDestroy() {
        if (vitalsUnit != null) vitalsUnit.onDestroy();
        super.onDestroy();
    }
}
