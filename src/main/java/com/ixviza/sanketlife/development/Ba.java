/*
 * Runs one ECG lead recording. It checks that location services are on, scans over Bluetooth LE
 * for a device whose lowercased name matches one of two resource strings, then binds the SeSe
 * service to connect to that device and receives its data through statusReceiver. Each data value
 * is fed to the native beat analysis routines, drawn on a live line chart, and stored in the
 * shared EcgData list for the lead chosen by the "L_V" extra. One ScanCountdownTimer class drives
 * a 10 s connect phase and a 15 s measurement phase, and NoDeviceTimer aborts the run when too few
 * samples arrive. The device ID is checked against the blocked and registered lists before the
 * recording goes on, and every outcome is reported through the ResponseCallback.
 */
package com.ixviza.sanketlife.development;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixviza.sanketlife.R;
import com.ixviza.sanketlife.callbacks.ResponseCallback;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;

public class Ba extends AppCompatActivity {

    /**
     * Hex slice taken from manufacturer data in the scan callback; it is static, so every instance
     * of the activity shares it.
     */
    private static String rawHex;
    private LinearLayout horizontalLines;
    private LinearLayout verticalLines;
    /**
     * Shared EcgData instance from getInstance, set in bindViews; each run writes its lead
     * samples, device ID, battery level and computed results into it.
     */
    private EcgData session;
    private LineChart chart;
    /**
     * Counts every data sample since the last reset: plotIfReady skips the first 20 for the chart,
     * NoDeviceTimer aborts below 100, and the measurement only completes above 600.
     */
    private int sampleCounter;
    /**
     * Incremented once per data packet and passed as the second argument of addChartPoint; no
     * reset path sets it back to zero.
     */
    private int beatCount;
    /**
     * Set by a GATT-connected broadcast and cleared by the first data broadcast after it, so the
     * switch to the measurement phase happens once per connection.
     */
    private boolean gattConnected;
    private String patientId;
    /**
     * True from connectToDevice until a disconnect clears it; disconnectService returns at once
     * while it is false.
     */
    private boolean connected;
    private TextView timerText;
    private TextView leadLabel;
    /**
     * Set by onPause so that onResume rebuilds the countdown from remainingMillis.
     */
    private boolean paused;
    private ArrayList<Double> bpmValues;
    private ArrayList<Integer> beatIntervals;

    private ResponseCallback responseCallback;

    private String deviceAddress;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;

    private ArrayList<String> blockedDevices;
    private ArrayList<String> registeredDevices;
    private ScanCallback scanCallback;

    private TextView connectingText;
    private TextView batteryText;
    /**
     * Number shown on screen. Each timer tick decrements it; it starts at 10 for the connect phase
     * and at 15 for the measurement phase.
     */
    private int countdown = 10;
    /**
     * Time left at the last tick, used to resume the timer after a pause.
     */
    private long remainingMillis;
    private ScanCountdownTimer connectTimer;
    private NoDeviceTimer noDeviceTimer;
    /**
     * 0 for the connect phase and 1 for the measurement phase; it is passed as the mode of each
     * new ScanCountdownTimer.
     */
    private int timerState = 0;
    private long tickMillis = 1000;
    private long timeoutMillis = 10000;
    private final long baseTickMillis = 1000;
    /**
     * Length of NoDeviceTimer. That timer starts when the connect phase ends and fails the run if
     * fewer than 100 samples have arrived by then.
     */
    private long noDeviceTimeoutMillis = 5000;
    private SeSe service;
    private int leadType;
    private double mean, stdDev, rmssd, pnn50;
    private int heartRateAvg;
    private ArrayList<Integer> qrsDurations, qtIntervals, qtcIntervals, prIntervals;
    /**
     * packetCount is zeroed on GATT connection and in resetMeasurement, and incremented once per
     * data packet.
     */
    private int packetCount = 0, sampleCount = 0;
    /**
     * Raw values of every accepted packet since the last check; hasIrregularBeats reads this list
     * and empties it.
     */
    private ArrayList<Integer> recentBeats = new ArrayList<>();

    static {
        // Loaded once when the class is initialized, so the native methods below can be bound. A
        // missing library makes this throw UnsatisfiedLinkError, and the activity then cannot
        // start.
        System.loadLibrary("dll1");
    }

    // ECG analysis routines of the native library
    static native int BeatDetectAndClassify(int b);

    /**
     * QRSD, gQTInterval, gQTcInterval, gPRInterval and fdatumglobal are read in statusReceiver
     * after BeatDetectAndClassify has taken a sample, and only positive results are kept.
     */
    static native int QRSD();

    /**
     * computeStats passes a sum of squares and the value count; it stores the results as the
     * session's SDNN and RMSSD.
     */
    static native double rhv(double avg1, int i);

    /**
     * computeStats passes the sum of the values and their count, and takes the result as the mean.
     */
    static native double rrm(double avg, int s2);


    static native int gQTInterval();

    static native int gQTcInterval();

    static native int gPRInterval();

    static native int fdatumglobal();

    /**
     * Builds the filter for statusReceiver from six action strings held in resources; the receiver
     * also uses ex_dat and ex_id as extra keys.
     */
    static IntentFilter createIntentFilter(Context context) {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(context.getResources().getString(R.string.act_gat_con));
        intentFilter.addAction(context.getResources().getString(R.string.act_gat_dis));
        intentFilter.addAction(context.getResources().getString(R.string.act_ser_dis));
        intentFilter.addAction(context.getResources().getString(R.string.act_da_ava));
        intentFilter.addAction(context.getResources().getString(R.string.ex_dat));
        intentFilter.addAction(context.getResources().getString(R.string.ex_id));

        return intentFilter;
    }

    @Override
    public void onBackPressed() {

        // Clears only the current lead's samples, so leaving the screen drops this recording
        // without touching the other leads in the session.
        finish();
        clearSamples();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ecg_graph_plotting);

        // Lead number from the launching intent: 1 selects lead1, 2 to 7 select v1 to v6, and 8
        // selects lead2. The default 0, or any other value, sets no label and stores no samples.
        leadType = getIntent().getIntExtra("L_V", 0);
        // This callback reports every success and error of this screen. It comes from a static
        // field of EcgSyncManager, so that field has to be set before the activity starts.
        responseCallback = EcgSyncManager.responseCallback;
        // Scanning only starts when the GPS or network location provider is on; otherwise error 1
        // is reported and the activity closes.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {

            sampleCounter = 0;
            bindViews();

            // Each lead starts from an empty list, so samples from an earlier recording of the
            // same lead are not mixed in.
            if (leadType == 1) {
                leadLabel.setText(getResources().getString(R.string.l1));
                if (session.lead1.size() > 0) {
                    session.lead1.clear();
                }
            } else if (leadType == 2) {
                leadLabel.setText(getResources().getString(R.string.v1));
                if (session.v1.size() > 0) {
                    session.v1.clear();
                }
            } else if (leadType == 3) {
                leadLabel.setText(getResources().getString(R.string.v2));
                if (session.v2.size() > 0) {
                    session.v2.clear();
                }
            } else if (leadType == 4) {
                leadLabel.setText(getResources().getString(R.string.v3));
                if (session.v3.size() > 0) {
                    session.v3.clear();
                }
            } else if (leadType == 5) {
                leadLabel.setText(getResources().getString(R.string.v4));
                if (session.v4.size() > 0) {
                    session.v4.clear();
                }
            } else if (leadType == 6) {
                leadLabel.setText(getResources().getString(R.string.v5));
                if (session.v5.size() > 0) {
                    session.v5.clear();
                }
            } else if (leadType == 7) {
                leadLabel.setText(getResources().getString(R.string.v6));
                if (session.v6.size() > 0) {
                    session.v6.clear();
                }
            } else if (leadType == 8) {
                leadLabel.setText(getResources().getString(R.string.l2));
                if (session.lead2.size() > 0) {
                    session.lead2.clear();
                }
            }
            // The order matters: setupChart looks up the two layouts that drawGridLines fills, and
            // startMeasurement creates the timers that later callbacks cancel.
            setupChart();
            drawGridLines();
            startMeasurement();
            // Tapping the retry text shown by resetMeasurement hides the chart and starts a fresh
            // connect phase.
            connectingText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chart.setVisibility(View.GONE);
                    connectingText.setVisibility(View.VISIBLE);
                    startMeasurement();
                }
            });
        } else {
            Errors errors = Errors.create(1, getResources().getString(R.string.e_loc_en));
            responseCallback.onError(errors);
            finish();
        }
    }

    /**
     * statusReceiver calls this once per data packet with a halved, sign-adjusted value. When the
     * current lead's list is full, the sample is dropped without notice.
     */
    private void addSample(int b) {

        // per-lead lists keep at most 1000 samples; the full lead II list is not capped
        if (leadType == 1 && session.lead1.size() < 1000) {
            session.lead1.add((double) b);
        } else if (leadType == 2 && session.v1.size() < 1000) {
            session.v1.add((double) b);
        } else if (leadType == 3 && session.v2.size() < 1000) {
            session.v2.add((double) b);
        } else if (leadType == 4 && session.v3.size() < 1000) {
            session.v3.add((double) b);
        } else if (leadType == 5 && session.v4.size() < 1000) {
            session.v4.add((double) b);
        } else if (leadType == 6 && session.v5.size() < 1000) {
            session.v5.add((double) b);
        } else if (leadType == 7 && session.v6.size() < 1000) {
            session.v6.add((double) b);
        } else if (leadType == 8) {
            if (session.lead2.size() < 1000) {
                session.lead2.add((double) b);
            }
            session.longLead.add((double) b);
        }
    }

    /**
     * Appends one point to the live chart, creating the data set through createDataSet when the
     * lookup at index 0 returns null. Nothing happens while the chart has no data, which
     * setupChart provides.
     */
    private void addChartPoint(int b, int c) {

        com.github.mikephil.charting.d.l lineData = chart.getData();

        if (lineData != null) {

            com.github.mikephil.charting.g.b.e set = (com.github.mikephil.charting.g.b.e) lineData.a(0);

            if (set == null) {
                set = createDataSet();
                lineData.a(set);
            }

            lineData.a("");
            lineData.a(new com.github.mikephil.charting.d.k(b, c), 0);

            chart.h();
            // At most 500 points are visible at once, so the trace scrolls as new points arrive.
            chart.setVisibleXRangeMaximum(500 / 1);
            chart.a(lineData.m() - 121);
        }
    }

    /**
     * deviceAddress is stored before binding because onServiceConnected connects with it. Scanning
     * stops as soon as a device is chosen.
     */
    private void connectToDevice(BluetoothDevice device) {

        deviceAddress = device.getAddress();
        bindService(new Intent(this, SeSe.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Marked as connected when the bind is requested, before the service is actually attached.
        connected = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setScanning(false);
        }
    }

    /**
     * Derives statistics from the per-beat values: the mean via rrm, the spread via rhv over
     * squared deviations, RMSSD via rhv over squared successive differences, and pNN50 as the
     * percent of successive differences above 50. An empty list leaves every field unchanged.
     */
    private void computeStats(ArrayList<Double> arrValues) {

        if (arrValues.size() != 0) {

            double sum = 0.00000;
            for (int k = 0; k < arrValues.size(); k++) {

                sum = sum + arrValues.get(k);
            }
            mean = rrm(sum, arrValues.size());

            double sum2 = 0.00000;
            for (int k = 0; k < arrValues.size(); k++) {

                sum2 = sum2 + ((arrValues.get(k) - mean) * (arrValues.get(k) - mean));
            }

            stdDev = rhv(sum2, arrValues.size());

            double sqrDiff = 0.000;
            // For n values there are n-1 successive pairs; for example, [1000, 1060, 1070] gives
            // differences of 60 and 10.
            for (int k = 0; k <= arrValues.size() - 2; k++) {
                sqrDiff = sqrDiff + ((arrValues.get(k + 1) - arrValues.get(k)) * (arrValues.get(k + 1) - arrValues.get(k)));
            }

            rmssd = rhv(sqrDiff, arrValues.size());
            // A single value has no successive differences, so pnn50 keeps its previous value.
            if (arrValues.size() != 1) {

                int icount50 = 0;
                for (int k = 0; k <= arrValues.size() - 2; k++) {

                    if (Math.abs(arrValues.get(k + 1) - arrValues.get(k)) > 50) {
                        icount50++;
                    }
                }

                // In the example above, one of the two differences exceeds 50, so pnn50 is 1 *
                // 100.0 / 2 = 50.0. Unlike the other three values, it is stored without rounding.
                pnn50 = (icount50 * 100.0) / (arrValues.size() - 1);
            }

            // Rounds to two decimals: 12.345 becomes Math.round(1234.5) / 100.0 = 12.35.
            mean = Math.round(mean * 100.0) / 100.0;
            stdDev = Math.round(stdDev * 100.0) / 100.0;
            rmssd = Math.round(rmssd * 100.0) / 100.0;

            session.rmssd = rmssd;
            session.mrr = mean;
            session.pnn50 = pnn50;
            session.sdnn = stdDev;
            // The average beat interval minus 8, kept at 0 when the average is 0; for example, an
            // average of 800 gives 792.
            session.adjustedInterval = (double) EcgUtils.average(beatIntervals) == 0 ? 0 : ((double) EcgUtils.average(beatIntervals) - 8);
        }
    }

    @SuppressLint("NewApi")
    private void setScanning(boolean isef) {

        // Below Android M, the adapter's older LE scan API with legacyScanCallback is used. From M
        // on, leScanner is used with the filters, settings and callback from
        // checkBluetoothAndScan. Starting and stopping take the same branch, so the callback that
        // was registered is the one removed.
        if (isef) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                bluetoothAdapter.startLeScan(legacyScanCallback);
            } else {

                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        } else {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                bluetoothAdapter.stopLeScan(legacyScanCallback);
            } else {
                leScanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * Returns true when any running service has the same class name as cls.
     */
    private boolean isServiceRunning(Class<?> cls) {
        boolean z = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager != null ? activityManager.getRunningServices(Integer.MAX_VALUE) : null) {
            if (cls.getName().equals(runningServiceInfo.service.getClassName())) {
                z = true;
            }
        }
        return z;
    }

    /**
     * One class drives both phases. Mode 0 counts down the connect phase on connectingText; mode 1
     * counts down the measurement phase on timerText.
     */
    private class ScanCountdownTimer extends CountDownTimer {
        private final int mode;

        public ScanCountdownTimer(int mode, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.mode = mode;
        }

        /**
         * Ending the connect phase arms NoDeviceTimer. Ending the measurement phase completes the
         * run only when more than 600 samples arrived; otherwise it resets for a retry.
         */
        @SuppressLint("SetTextI18n")
        public void onFinish() {
            if (noDeviceTimer != null) {
                noDeviceTimer.start();
            }
            if (mode == 0) {
                connectingText.setText("Connecting...");
            } else if (sampleCounter > 600) {
                computeStats(bpmValues);
                finishMeasurement();
            } else {
                resetMeasurement();
            }
        }

        public void onTick(long millisUntilFinished) {

            // Saved on each tick so that a pause can resume with the remaining time.
            remainingMillis = millisUntilFinished;
            // Posted to the UI thread because the tick handler changes views.
            runOnUiThread(new Runnable() {
                @SuppressLint("SetTextI18n")
                public void run() {

                    if (mode == 0) {
                        connectingText.setVisibility(View.VISIBLE);
                        countdown--;
                        connectingText.setText(countdown + "");

                        // Five ticks into the connect phase, both scanners stop. If
                        // BleDeviceScanner has collected results, the nearest device is connected;
                        // otherwise the attempt resets.
                        if (countdown == 5) {

                            BleDeviceScanner.setScanning(false);
                            if (leScanner != null || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && bluetoothAdapter != null)) {
                                setScanning(false);
                            }
                            if (BleDeviceScanner.scanResults.size() != 0) {
                                BleDeviceScanner.connectNearestDevice();
                            } else {
                                resetMeasurement();
                            }
                        }
                    } else {

                        connectingText.setVisibility(View.GONE);
                        countdown--;
                        timerText.setText(countdown + "");
                        // Five ticks into the measurement phase (15 down to 10), hasIrregularBeats
                        // checks the values collected so far and empties them; a false result
                        // resets the attempt.
                        if (countdown == 10) {

                            boolean isRetakeNeeded = hasIrregularBeats();
                            if (!isRetakeNeeded) {
                                resetMeasurement();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Every sample counts toward sampleCounter, but the first 20 after a reset stay off the chart.
     */
    private void plotIfReady(int b) {

        sampleCounter++;
        if (sampleCounter > 20) {
            addChartPoint(b, beatCount);
        }
    }

    /**
     * Draws a grid from one-pixel-thick TextViews with 25 px margins, one per 25 px of screen
     * width in each layout. A 1080 px wide screen gives i = 0, 25, ..., 1075, which is 44 views
     * per layout.
     */
    private void drawGridLines() {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 0);
        params.setMargins(25, 25, 25, 25);

        horizontalLines.setOrientation(LinearLayout.VERTICAL);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        for (int i = 0; i < width; i = i + 25) {

            TextView textView = new TextView(this);
            textView.setAlpha(0.6f);

            textView.setLayoutParams(params);
            textView.setBackgroundColor(ContextCompat.getColor(Ba.this, R.color.graphBackground));
            horizontalLines.addView(textView);
        }

        LinearLayout.LayoutParams paramsV = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        paramsV.setMargins(25, 25, 25, 25);
        verticalLines.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < width; i = i + 25) {

            TextView textView = new TextView(this);
            textView.setAlpha(0.6f);

            textView.setLayoutParams(paramsV);
            textView.setBackgroundColor(ContextCompat.getColor(Ba.this, R.color.graphBackground));
            verticalLines.addView(textView);
        }

    } // drawGridLines ends

    /**
     * Must run before any other view access, because it sets the text views, the chart and the
     * session that the rest of the activity uses.
     */
    private void bindViews() {

        timerText = findViewById(R.id.textview_timer);
        timerText.setTypeface(EcgUtils.loadTypeface(Ba.this));
        batteryText = findViewById(R.id.txt_battery_level);
        batteryText.setTypeface(EcgUtils.loadTypeface(Ba.this));
        connectingText = findViewById(R.id.textview_connecting);
        leadLabel = findViewById(R.id.textview_lead_label);
        leadLabel.setTypeface(EcgUtils.loadTypeface(Ba.this));
        chart = findViewById(R.id.line_chart_graph);
        session = EcgData.getInstance();
    }

    /**
     * Starts a connect phase. It sets the countdown back to 10, waits one second before checking
     * Bluetooth and scanning, and starts a 10 s timer that ticks every second. It also prepares
     * the 5 s NoDeviceTimer without starting it.
     */
    private void startMeasurement() {

        tickMillis = baseTickMillis;
        timeoutMillis = 10000;
        countdown = 10;
        connectingText.setText("10");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The Handler is tied to the calling thread, which here is the UI thread from onCreate or
        // the retry tap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBluetoothAndScan();
            }
        }, 1000);
        timerState = 0;
        connectTimer = new ScanCountdownTimer(timerState, timeoutMillis, tickMillis);
        noDeviceTimer = new NoDeviceTimer(noDeviceTimeoutMillis, 1000);
        connectTimer.start();
        // Fresh lists for each attempt, so values from a failed attempt never reach the
        // statistics.
        beatIntervals = new ArrayList<>();
        bpmValues = new ArrayList<>();
        prIntervals = new ArrayList<>();
        qtIntervals = new ArrayList<>();
        qtcIntervals = new ArrayList<>();
        qrsDurations = new ArrayList<>();
        recentBeats.clear();
    }

    /**
     * Ends a successful run: it disconnects, averages the collected intervals into the session,
     * classifies them, reports success with code 200 and closes the activity.
     */
    @SuppressLint("SetTextI18n")
    private void finishMeasurement() {

        timerText.setText("finish");
        disconnectService();
        heartRateAvg = EcgUtils.average(beatIntervals);
        // session.heartRates gets one value per completed run, so session.heartRate is the average
        // over every run in that list.
        session.heartRates.add(heartRateAvg);
        session.heartRate = EcgUtils.average(session.heartRates);
        session.pulseRate = EcgUtils.average(prIntervals);
        session.qtInterval = EcgUtils.average(qtIntervals);
        session.qtcInterval = EcgUtils.average(qtcIntervals);
        session.qrsDuration = EcgUtils.average(qrsDurations);
        session.findings = EcgUtils.classifyHeartRate(session.heartRate, session.pulseRate, session.qrsDuration);
        Success success = new Success("Complete", 200);
        responseCallback.onSuccess(success);
        finish();
    } // finishMeasurement ends

    /**
     * Reports error 12 when the device has no Bluetooth adapter, and error 2 (then closes) when
     * Bluetooth is off; otherwise scanning starts.
     */
    private void checkBluetoothAndScan() {

        if (bluetoothAdapter == null) {

            Errors errors = Errors.create(12, getResources().getString(R.string.e_ble_sup));
            responseCallback.onError(errors);
        } else {

            if (!bluetoothAdapter.isEnabled()) {

                Errors errors = Errors.create(2, getResources().getString(R.string.e_ble_en));
                responseCallback.onError(errors);
                finish();
            } else {

                // An SDK above LOLLIPOP_MR1 is M or later, which matches the setScanning branch
                // that uses leScanner. The filter list is empty, so the scanner filters out no
                // device.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    scanFilters = new ArrayList<>();
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
                    createScanCallback();
                }
                setScanning(true);
            }
        }
    }

    /**
     * Matches scanned devices by lowercased name against two resource strings. The first marks a
     * fixed device and connects at once; the second first reads a device number from the
     * manufacturer data. A device without a name throws NullPointerException, which is caught, so
     * that result is skipped.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createScanCallback() {

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                if (device != null) {
                    try {
                        if (device.getName().toLowerCase().equals(getResources().getString(R.string.sa))) {
                            BleDeviceScanner.isFixedDevice = true;
                            connectToDevice(device);
                        }
                        if (device.getName().toLowerCase().equals(getResources().getString(R.string.saa))) {
                            BleDeviceScanner.isFixedDevice = false;
                            Integer decimal = null;
                            for (int i = 0; i < result.getScanRecord().getManufacturerSpecificData().size(); i++) {
                                // Takes hex characters 4 to 9, which are bytes 2 to 4 of each
                                // manufacturer entry; for example, bytes 01 02 0a 0b 0c give
                                // "0a0b0c", parsed as 658188. With several entries the last
                                // parsable one wins, and if none parses the value stays null.
                                rawHex = bytesToHex((byte[]) result.getScanRecord().getManufacturerSpecificData().valueAt(i)).substring(4, 10);
                                try {
                                    decimal = Integer.parseInt(rawHex, 16);
                                } catch (Exception e1) {
                                }
                            }
                            BleDeviceScanner.value = decimal;

                            connectToDevice(device);
                        }
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        };

    }

    /**
     * Closes the GATT link and unbinds only when connected is set and the service is still
     * running. Any exception is swallowed, and the fields then keep their values.
     */
    @SuppressLint("NewApi")
    private void disconnectService() {
        if (!connected || !isServiceRunning(SeSe.class)) {
            return;
        }
        try {
            service.closeGatt();
            unbindService(serviceConnection);
            service = null;
            connected = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * Aborts the current attempt and returns the screen to its retry state: timers stop, the
     * service is disconnected and unbound, the chart is cleared and hidden, and the scan results
     * and this lead's samples are dropped.
     */
    @SuppressLint({"SetTextI18n", "NewApi"})
    private void resetMeasurement() {

        packetCount = 0;
        connectTimer.cancel();
        if (noDeviceTimer != null) {
            noDeviceTimer.cancel();
        }
        if (service != null) {
            service.disconnect();
            try {
                service.closeGatt();
                unbindService(serviceConnection);
                service = null;
                connected = false;
            } catch (Exception ignored) {
                finish();
            }
        }
        // When the block above has already cleared connected, this call's guard makes it return at
        // once.
        disconnectService();
        chart.setVisibility(View.GONE);
        chart.t();
        sampleCounter = 0;
        timerText.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        connectingText.setText(getResources().getString(R.string.ret));
        BleDeviceScanner.scanResults.clear();
        clearSamples();
    }

    /**
     * Follows the same lead mapping as onCreate; for lead 8 it clears both the capped list and
     * longLead.
     */
    private void clearSamples() {

        if (leadType == 1) {
            session.lead1.clear();
        } else if (leadType == 2) {
            session.v1.clear();
        } else if (leadType == 3) {
            session.v2.clear();
        } else if (leadType == 4) {
            session.v3.clear();
        } else if (leadType == 5) {
            session.v4.clear();
        } else if (leadType == 6) {
            session.v5.clear();
        } else if (leadType == 7) {
            session.v6.clear();
        } else if (leadType == 8) {
            session.lead2.clear();
            session.longLead.clear();
        }
    }

    /**
     * Sets up how the chart looks. The left axis range depends on BleDeviceScanner.isFixedDevice,
     * because statusReceiver plots -b for a fixed device and b otherwise.
     */
    private void setupChart() {

        horizontalLines = (LinearLayout) findViewById(R.id.llLayout);
        verticalLines = (LinearLayout) findViewById(R.id.ll_layoutVertical);

        chart.setBackgroundColor(Color.TRANSPARENT);
        com.github.mikephil.charting.d.l data = new com.github.mikephil.charting.d.l();
        data.b(Color.WHITE);

        chart.setDescription("");
        chart.setData(data);

        com.github.mikephil.charting.c.c l = chart.getLegend();
        l.a(com.github.mikephil.charting.c.c.b.LINE);
        l.a(Color.WHITE);

        com.github.mikephil.charting.c.f xl = chart.getXAxis();
        xl.a(Color.WHITE);
        xl.a(false);
        xl.b(false);
        xl.d(true);

        chart.getAxisLeft().c(false);
        chart.getAxisRight().c(false);

        chart.getLegend().d(false);

        com.github.mikephil.charting.c.g leftAxis = chart.getAxisLeft();
        leftAxis.a(Color.WHITE);

        if (BleDeviceScanner.isFixedDevice) {
            leftAxis.b(-1000f);
            leftAxis.a(-6500f);
        } else {
            leftAxis.b(3900f);
            leftAxis.a(-1000f);
        }

        leftAxis.a(false);
        leftAxis.b(false);

        com.github.mikephil.charting.c.g rightAxis = chart.getAxisRight();
        rightAxis.b(false);
        rightAxis.d(false);
    } // setupChart ends

    /**
     * Style of the single line data set that holds the live trace; addChartPoint calls this when
     * the chart data has no set at index 0.
     */
    private com.github.mikephil.charting.d.m createDataSet() {

        com.github.mikephil.charting.d.m set = new com.github.mikephil.charting.d.m(null, "Dynamic Data");

        set.a(com.github.mikephil.charting.c.g.a.LEFT);
        set.c(ContextCompat.getColor(Ba.this, R.color.graphBackground));
        set.b(1f);
        set.b(false);
        set.j(ContextCompat.getColor(Ba.this, R.color.graphBackground));
        set.a(Color.rgb(244, 117, 117));
        set.d(Color.WHITE);
        set.a(9f);
        set.a(false);

        return set;
    } // createDataSet ends

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnectService();
        if (connectTimer != null) {
            connectTimer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering throws when the receiver is not registered, and that exception is ignored.
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception ignored) {
        }
        // Both timers stop here; onResume starts a new connectTimer from remainingMillis.
        connectTimer.cancel();
        noDeviceTimer.cancel();
        paused = true;
        timerText.setVisibility(View.GONE);
        chart.setVisibility(View.GONE);
        chart.t();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        // The receiver stays registered while the screen is visible, and onPause removes it.
        IntentFilter intentFilter = createIntentFilter(this);
        registerReceiver(statusReceiver, intentFilter);
        // Reconnects to the saved address when the service is still bound from before the pause.
        if (service != null) {
            service.connect(deviceAddress);
        }
        if (paused) {
            // Keeps the same phase and tick length, but runs only for the time left at the last
            // tick.
            connectTimer = new ScanCountdownTimer(timerState, remainingMillis, tickMillis);
            connectTimer.start();
            paused = false;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        @SuppressLint("NewApi")
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // Called when the Service is connected.
            SeSe.LocalBinder binder = (SeSe.LocalBinder) service;
            Ba.this.service = binder.getService();
            // If initBluetooth returns false, finish is called, and the connect request below
            // still runs in either case.
            if (!Ba.this.service.initBluetooth()) {
                finish();
            }

            // Tell the Service to connect
            Ba.this.service.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null; // clear the reference to the unbound service
        }
    };

    /**
     * Callback for scans below Android M. It accepts only the first device name, and it neither
     * sets BleDeviceScanner.isFixedDevice nor reads manufacturer data.
     */
    private final BluetoothAdapter.LeScanCallback legacyScanCallback = new BluetoothAdapter.LeScanCallback() {

        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // These callbacks can arrive off the UI thread, so the match runs on the UI thread.
            runOnUiThread(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {

                    try {
                        if (device.getName().toLowerCase().equals(getResources().getString(R.string.sa))) {
                            connectToDevice(device);
                        }
                    } catch (NullPointerException ignored) {
                    }
                }
            });
        }
    };

    /**
     * Handles broadcasts from the service: device ID checks, GATT connect and disconnect, battery
     * level and data packets. The ID check runs apart from the else-if chain that tests the other
     * actions.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // For a fixed device the ID comes from the intent extra; otherwise it comes from the
            // number read from advertising data.
            if (getResources().getString(R.string.ex_id).equals(action)) {

                if (!BleDeviceScanner.isFixedDevice) {

                    session.deviceId = String.valueOf(BleDeviceScanner.value);
                    patientId = String.valueOf(BleDeviceScanner.value);
                }
                if (BleDeviceScanner.isFixedDevice) {

                    // Parses the first six hex characters as a number; for example, "0a0b0c" gives
                    // 658188. Six hex digits are at most 16777215, so intValue cannot overflow.
                    String strforDeviceId = intent.getStringExtra(getResources().getString(R.string.ex_id)).substring(0, 6);

                    Long longVdata = Long.parseLong(strforDeviceId, 16);
                    int decimaldata = longVdata.intValue();
                    session.deviceId = Long.toString(decimaldata);
                    patientId = Long.toString(decimaldata);
                }

                // Blocked and registered IDs are stored under "bDevs" and "rDevs", and the match
                // ignores case.
                PrefsStore prefsStore = new PrefsStore(Ba.this);
                blockedDevices = prefsStore.getStringList("bDevs");
                if (blockedDevices == null) {
                    // No devices added before
                    blockedDevices = new ArrayList<>();
                }

                registeredDevices = prefsStore.getStringList("rDevs");
                if (registeredDevices == null) {
                    registeredDevices = new ArrayList<>();
                }

                boolean isFound = false;
                for (String deviceId : blockedDevices) {

                    if (patientId.equalsIgnoreCase(deviceId)) {
                        isFound = true;
                        break;
                    }
                }

                // A blocked ID stops the timers, disconnects, reports error 3 and closes the
                // activity.
                if (isFound) {

                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    if (noDeviceTimer != null) {
                        noDeviceTimer.cancel();

                    }
                    try {
                        disconnectService();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    connected = false;

                    Errors errors = Errors.create(3, getResources().getString(R.string.e_blo_dev));
                    responseCallback.onError(errors);
                    finish();
                } else {

                    // When the registered list is empty, no ID can match, so error 4 follows.
                    boolean isDeviceExists = false;
                    if (registeredDevices.size() > 0) {

                        for (String deviceId : registeredDevices) {

                            if (patientId.equalsIgnoreCase(deviceId)) {
                                isDeviceExists = true;
                                break;
                            }
                        }
                    }

                    // Only a registered, unblocked ID lets the recording go on.
                    if (isDeviceExists) {

                        session.deviceId = patientId + "";
                    } else {

                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                        if (noDeviceTimer != null) {
                            noDeviceTimer.cancel();
                        }
                        try {
                            disconnectService();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        Errors errors = Errors.create(4, getResources().getString(R.string.e_dev_reg));
                        responseCallback.onError(errors);
                        connected = false;
                        finish();
                    }
                }
            }

            if (getResources().getString(R.string.act_gat_con).equals(action)) {

                // Zeroes packetCount for the new link and sets gattConnected, so the next data
                // packet starts the measurement phase.
                packetCount = 0;
                gattConnected = true;
            } else if (getResources().getString(R.string.act_gat_dis).equals(action)) {

                // A lost link aborts the attempt and shows the retry text.
                resetMeasurement();
            } else if (getResources().getString(R.string.act_da_ava).equals(action)) {

                // This action carries the battery percent in the ex_dat extra, with 0 when the
                // extra is absent.
                session.batteryLevel = intent.getIntExtra(getResources().getString(R.string.ex_dat), 0);
                batteryText.setText(getResources().getString(R.string.bl) + intent.getIntExtra(getResources().getString(R.string.ex_dat), 0) + " %");

            } else if (getResources().getString(R.string.ex_dat).equals(action)) {

                // The first packet after a connection switches from the connect phase to the 15 s
                // measurement phase.
                if (gattConnected) {

                    gattConnected = false;
                    BeatDetectAndClassify(0);          // a lead-off value: the beat detector starts afresh
                    connectingText.setVisibility(View.GONE);
                    timerText.setVisibility(View.VISIBLE);
                    timerText.setText("15");
                    chart.setVisibility(View.VISIBLE);

                    countdown = 15;
                    timeoutMillis = 15000;
                    timerState = 1;
                    // Calling onFinish directly ends the connect phase at once and arms
                    // NoDeviceTimer; the cancel that follows stops the timer from finishing a
                    // second time.
                    connectTimer.onFinish();
                    connectTimer.cancel();
                    connectTimer = new ScanCountdownTimer(timerState, timeoutMillis, tickMillis);
                    connectTimer.start();
                }

                int b = intent.getIntExtra(getResources().getString(R.string.ex_dat), 0);

                // A value under 100 aborts the attempt before anything is analysed, plotted or
                // stored.
                if (b < 100) {
                    resetMeasurement();
                    return;
                }
                BeatDetectAndClassify(b);

                // Positive results are appended, and bpmValues gets 60000 divided by the result
                // with integer division; for example, 800 gives 75 and 801 gives 74.
                int nb = fdatumglobal();
                if (nb > 0) {

                    beatIntervals.add(nb);
                    bpmValues.add((double) (60000 / nb));
                }

                int pr = gPRInterval();

                if (pr > 0) {
                    prIntervals.add(pr);

                }

                int qt = gQTInterval();
                if (qt > 0) {

                    qtIntervals.add(qt);
                }

                int qtc = gQTcInterval();
                if (qtc > 0) {

                    qtcIntervals.add(qtc);
                }

                int qrsd = QRSD();
                if (qrsd > 0) {

                    qrsDurations.add(qrsd);
                }

                // Plotted and stored values have opposite signs, and the stored one is halved with
                // truncation toward zero. With b = 2001, a fixed device plots -2001 and stores
                // 1000; any other device plots 2001 and stores -1000.
                if (BleDeviceScanner.isFixedDevice) {

                    plotIfReady(-1 * b);
                    beatCount++;
                    addSample(b / 2);
                } else {

                    plotIfReady(b);
                    beatCount++;
                    addSample(-1 * b / 2);
                }

                // Every packet that reaches this point goes into recentBeats for the check at
                // countdown 10.
                recentBeats.add(b);
                packetCount++;

            }
        }
    };

    /**
     * Converts bytes to a lowercase hexadecimal string.
     */
    private static String bytesToHex(byte[] bytes) {
        String result = "";
        if (bytes.length > 0) {

            for (byte singleByte : bytes) {
                // Each byte gives two characters. Masking with 0xFF maps negative bytes into 0 to
                // 255, so (byte) -1 becomes "ff", and a leading 0 pads values under 16, so 10
                // becomes "0a". An empty array gives "".
                int decimal = singleByte & 0xFF;
                String hex = Integer.toHexString(decimal);
                if (hex.length() == 1) {
                    result += "0";
                }
                result += hex;
            }
        }
        return result;
    }

    /**
     * Returns true when two neighbouring values, from index 100 on, differ by more than 100, such
     * as 1200 followed by 1350. The list is emptied in both cases, so the next check starts fresh.
     */
    private boolean hasIrregularBeats() {

        boolean isRetake = false;
        // The loop runs from index 100 while i < size - 2. With 150 values, indexes 100 to 147 are
        // each compared with the next one; with 102 or fewer values, nothing is compared.
        for (int i = 100; i < recentBeats.size() - 2; i++) {
            int firstValue = recentBeats.get(i);
            int secondValue = recentBeats.get(i + 1);
            if (Math.abs((secondValue - firstValue)) > 100) {

                isRetake = true;
                break;
            }
        }
        recentBeats.clear();
        return isRetake;
    }

    /**
     * Started when the connect phase ends. Its ticks do nothing, and only onFinish acts.
     */
    private class NoDeviceTimer extends CountDownTimer {

        public NoDeviceTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @SuppressLint("NewApi")
        public void onFinish() {

            // When fewer than 100 samples have arrived after 5 s, it closes the link, sets
            // session.status to 0, reports error 8 and closes the activity. With 100 or more
            // samples it does nothing.
            if (sampleCounter < 100) {

                if (service != null) {

                    service.disconnect();
                    try {

                        service.closeGatt();
                        unbindService(serviceConnection);
                        service = null;
                        connected = false;
                    } catch (Exception ignored) {
                        finish();
                    }

                }
                disconnectService();
                session.status = 0;
                Errors errors = Errors.create(8, getResources().getString(R.string.e_dev_n_f));
                responseCallback.onError(errors);
                finish();
            }
        }

        public void onTick(long millisUntilFinished) {

        }
    }

}
