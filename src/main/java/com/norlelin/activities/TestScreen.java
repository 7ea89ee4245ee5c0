package com.norlelin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.norlelin.norlelin.R;

/**
 * The device test screen, started for request 1001 with extras TEST_NAME (the test type code,
 * 100 BP .. 108 weight, see models.ui.Test) and SCHEDULE_ID. It answers RESULT_OK once a test
 * result is finished; anything else (back) is RESULT_CANCELED.
 * The FSRK cuff's BluetoothService writes its readings into the static fields below.
 * (The device work itself is added separately.)
 */
public class TestScreen extends AppCompatActivity {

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
}
