/*
 * Runs one timed ECG recording from a Bluetooth LE device and reports the outcome through the
 * ResponseCallback taken from EcgSyncManager. onCreate checks location and Bluetooth, then
 * startMeasurement starts a phase-0 MeasureTimer that scans and connects to the nearest device
 * found. stateReceiver handles the device's broadcasts: it checks the device id against the stored
 * blocked and registered lists and, on the first data sample, switches to a phase-1 MeasureTimer
 * that runs for the requested number of seconds. Each sample goes to Ba, is plotted and is kept in
 * EcgSessionData.samples, and positive heart rate and interval results are collected in lists.
 * When phase 1 ends with more than 600 samples, computeStatistics and completeMeasurement write
 * results into the shared EcgSessionData singleton and report success; otherwise stopMeasurement
 * tears the connection down so a tap can retry. Connection state is shared through
 * BleDeviceScanner's static fields.
 */
package com.ixviza.sanketlife.development;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixviza.sanketlife.R;
import com.ixviza.sanketlife.callbacks.ResponseCallback;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;

/**
 * The fields are used without synchronization; the receiver, the timers, the posted Runnable and
 * the click listener are all created on and called back on the main thread.
 */
public class StressActivity extends AppCompatActivity {
    /**
     * Set when the GATT-connected action arrives and cleared by the first data sample after it, so
     * the switch to the phase-1 timer happens once per connection.
     */
    private boolean gattConnected;
    private boolean measuring;
    /**
     * Set by onPause; onResume restarts the countdown only while it is true, and then clears it.
     */
    private boolean paused;
    private TextView timerText;
    private TextView leadLabel;
    private TextView batteryText;
    private TextView connectingText;
    private LineChart chart;
    private LinearLayout gridRows;
    private LinearLayout gridColumns;
    private BluetoothAdapter bluetoothAdapter;
    private MeasureTimer mainTimer;
    private TimeoutTimer timeoutTimer;
    /**
     * 0 while scanning and connecting, 1 while recording; each new MeasureTimer copies it, and
     * onResume reuses it to restart the same phase.
     */
    private int timerPhase = 0;
    private long tickInterval = 1000L;
    private long timerMillis = 10000L;
    private EcgSessionData session;
    /**
     * Decremented on every tick of either phase and shown on screen; reset to 10 before scanning
     * and to measureDuration when recording starts, and onResume builds the restarted timer from
     * it.
     */
    private int remainingSeconds = 5;
    /**
     * Zeroed on connect and on stop, and raised once per accepted data sample.
     */
    private int dataCount = 0;
    private int skipCount = 0;
    /**
     * Raw samples collected since the last hasIrregularBeats call, which empties it.
     */
    private ArrayList<Integer> beatBuffer = new ArrayList<>();
    /**
     * testLevel comes from the "L_V" extra and picks the lead label; sampleCount counts accepted
     * samples and is passed with each plotted value; tickCount also counts every accepted sample,
     * including the first 20 that are not drawn, and the timers compare it with 600 and 100;
     * measureDuration is the "m_t" extra in seconds.
     */
    private int testLevel, sampleCount, tickCount, measureDuration;
    /**
     * Filled by the receiver whenever Ba reports a value above zero; rrIntervals and heartRates
     * feed computeStatistics, and heartRates and the four interval lists are averaged in
     * completeMeasurement.
     */
    private ArrayList<Double> rrIntervals;
    private ArrayList<Integer> heartRates;
    private  ArrayList<Integer> prIntervals;
    private  ArrayList<Integer> qtIntervals;
    private  ArrayList<Integer> qtcIntervals;
    private  ArrayList<Integer> qrsDurations;
    /**
     * Taken from EcgSyncManager.responseCallback in onCreate; every error and the final success
     * are delivered through it.
     */
    ResponseCallback callback;
    private double meanRr, sdnn, rmssd,pnn50;
    /**
     * For fixed devices this is the decimal form of a hex prefix of the id extra, otherwise
     * BleDeviceScanner.value as a string; it is matched case-insensitively against both lists.
     */
    private String deviceId;
    /**
     * Read from PrefsStore under "bDevs" and "rDevs" each time the id action arrives, and replaced
     * by empty lists when absent.
     */
    private ArrayList<String> blockedDevices;
    private ArrayList<String> registeredDevices;

    /**
     * API level 33, the release that added the receiver export flags; 0x4 matches the value of
     * Context.RECEIVER_NOT_EXPORTED.
     */
    private static final int SDK_TIRAMISU = 33;
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;

    /**
     * Must run before setupChart and setupGridLines, which use chart; it also binds session to the
     * EcgSessionData singleton and gives BleDeviceScanner this activity as its context.
     */
    private void initViews() {
        timerText = (TextView) findViewById(R.id.textview_timer);
        timerText.setTypeface(EcgUtils.loadTypeface(this));
        batteryText = (TextView) findViewById(R.id.txt_battery_level);
        batteryText.setTypeface(EcgUtils.loadTypeface(this));
        connectingText = (TextView) findViewById(R.id.textview_connecting);
        leadLabel = (TextView) findViewById(R.id.textview_lead_label);
        leadLabel.setTypeface(EcgUtils.loadTypeface(this));
        chart = (LineChart) findViewById(R.id.line_chart_graph);
        session = EcgSessionData.getInstance();
        BleDeviceScanner.setContext(this);
    }

    /**
     * Samples pile up in the shared session until onCreate clears them at the start of the next
     * recording.
     */
    private void addTimedValue(double t) {

        session.samples.add(t);
    }

    /**
     * The 21st and later samples are drawn; on the 20th call tickCount becomes 20 and nothing is
     * plotted, though the sample is still counted.
     */
    private void plotAfterWarmup(int y) {
        tickCount++;
        if (tickCount > 20) {
            plotPoint(y, sampleCount);
        }
    }

    /**
     * Does nothing when the chart holds no data object, so setupChart must have set one first; the
     * data set is created on the first point and reused afterwards.
     */
    private void plotPoint(int d, int z) {
        com.github.mikephil.charting.d.l data = chart.getData();
        if (data != null) {
            com.github.mikephil.charting.g.b.e set = data.a(0);

            if (set == null) {
                set = createChartDataSet();
                data.a(set);
            }

            data.a("");
            data.a(new com.github.mikephil.charting.d.k(d, z), 0);

            chart.h();

            // Non-fixed devices keep a visible window of at most 750 x units, fixed devices 500.
            if (!BleDeviceScanner.isFixedDevice) {
                chart.setVisibleXRangeMaximum(750f);
            } else {
                chart.setVisibleXRangeMaximum(500f);
            }
            chart.a(data.m() - 121);
        }
    }

    /**
     * Three passes: the sum and count go to Ba.rrm to give meanRr, the squared deviations from
     * meanRr go to Ba.rhv for sdnn, and the squared differences of neighbours go to Ba.rhv for
     * rmssd, with the full list size as divisor in both calls. An empty list leaves every field
     * and the session untouched.
     */
    private void computeStatistics(ArrayList<Double> rr) {
        double sum1 = 0;
        double  sumOfSquares =0;
        double sumRR = 0;
        double sumDiff = 0;
        int no50 =0;
        if (rr.size() != 0) {
            for (int i = 0; i < rr.size(); i++) {
                sum1 = sum1 + rr.get(i);
            }

            meanRr = Ba.rrm(sum1, rr.size());

            for(int i=0;i<rr.size();i++){
                sumRR=sumRR+((rr.get(i)-meanRr)*(rr.get(i)-meanRr));
            }
            sdnn = Ba.rhv(sumRR,rr.size());


            // Runs size - 1 times, so a single interval leaves sumDiff at 0.
            for(int i=0;i<=rr.size()-2;i++){
                sumDiff = sumDiff + ((rr.get(i+1)-rr.get(i))*(rr.get(i+1)-rr.get(i)));
            }
            rmssd = Ba.rhv(sumDiff,rr.size());

            if (rr.size() != 1) {
                for (int m = 0; m <= rr.size() - 2; m++) {

                    // Strict comparison: 800 then 850 differ by exactly 50 and are not counted,
                    // while 800 then 851 are.
                    if (Math.abs(rr.get(m + 1) - rr.get(m)) > 50) {
                        no50 = no50 + 1;
                    }

                }
                // 1 * 100 / 2 gives 50, and 3 of 7 differences gives 300 / 7 = 42.86. With a single
                // interval pnn50 keeps its earlier value.
                pnn50 = ((no50 * 100.0) / (rr.size() - 1));
            }
            // Rounds to two decimals: 812.3456 becomes 81234.56, Math.round gives 81235, and
            // dividing by 100 yields 812.35.
            meanRr = Math.round(meanRr*100d)/100d;
            sdnn = Math.round(sdnn*100d)/100d;
            rmssd = Math.round(rmssd*100d)/100d;

            // Copies the four results into the session fields exactly as assigned here.
            session.minHr = rmssd;
            session.duration = meanRr;
            session.maxHr = pnn50;
            session.averageHr = sdnn;
            // An average heart rate of 72 stores 64; an average of 0 stores 0.
            session.totalSeconds = EcgUtils.average(heartRates) == 0 ? 0 : EcgUtils.average(heartRates) - 8;
        }
    }

    /**
     * Runs after initViews; the two layout lookups here must happen before setupGridLines, which
     * fills those layouts.
     */
    private void setupChart() {
        gridRows = (LinearLayout) findViewById(R.id.llLayout);
        gridColumns = (LinearLayout) findViewById(R.id.ll_layoutVertical);
        chart.setBackgroundColor(0);
        com.github.mikephil.charting.d.l data = new com.github.mikephil.charting.d.l();
        data.b(Color.WHITE);
        chart.setDescription("");
        chart.setData(data);

        com.github.mikephil.charting.c.c l = chart.getLegend();
        l.a(com.github.mikephil.charting.c.c.b.LINE);
        l.a(Color.WHITE);

        com.github.mikephil.charting.c.f xAxis = chart.getXAxis();
        xAxis.a(Color.WHITE);
        xAxis.a(false);
        xAxis.b(false);
        xAxis.d(true);
        chart.getAxisLeft().c(false);
        chart.getAxisRight().c(false);
        chart.getLegend().d(false);
        com.github.mikephil.charting.c.g leftAxis = chart.getAxisLeft();
        leftAxis.a(Color.WHITE);
        // The bounds follow the sign of the plotted samples: non-fixed devices plot raw values and
        // get 3900 and -1000, fixed devices plot negated values (see the receiver) and get -1000
        // and -6500.
        if (!BleDeviceScanner.isFixedDevice) {
            leftAxis.b(3900f);
            leftAxis.a(-1000f);
        } else {
            leftAxis.b(-1000f);
            leftAxis.a(-6500f);
        }
        leftAxis.a(false);
        leftAxis.b(false);
        com.github.mikephil.charting.c.g rightAxis = chart.getAxisRight();
        rightAxis.b(false);
        rightAxis.d(false);
    }

    /**
     * Draws graph-paper lines as 1-pixel TextViews tinted with graphBackground at 0.6 alpha. Both
     * loops count from the screen width in steps of 25: a width of 1080 gives i = 0, 25, ...,
     * 1075, so 44 horizontal and 44 vertical lines.
     */
    private void setupGridLines() {
        LinearLayout.LayoutParams mExamModulesTitleParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1, 0);
        // With 25-pixel margins on both sides, each 1-pixel line takes 51 pixels, so neighbouring
        // lines sit 51 pixels apart.
        mExamModulesTitleParam.setMargins(25, 25, 25, 25);

        gridRows.setOrientation(LinearLayout.VERTICAL);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        for (int i = 0; i < width; i += 25) {
            TextView testName = new TextView(this);
            testName.setAlpha(0.6f);
            testName.setLayoutParams(mExamModulesTitleParam);
            testName.setBackgroundColor(ContextCompat.getColor(this, R.color.graphBackground));
            gridRows.addView(testName);
        }

        LinearLayout.LayoutParams mExamModulesTitleParams = new LinearLayout.LayoutParams(
                1,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        mExamModulesTitleParams.setMargins(25, 25, 25, 25);

        gridColumns.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < width; i += 25) {
            TextView testName = new TextView(this);
            testName.setAlpha(0.6f);
            testName.setLayoutParams(mExamModulesTitleParams);
            testName.setBackgroundColor(ContextCompat.getColor(this, R.color.graphBackground));
            gridColumns.addView(testName);
        }
    }

    /**
     * A missing adapter only reports error 12; otherwise the phase-0 state is reset and a
     * 10-second countdown with 1-second ticks starts, while the scan itself begins one second
     * later.
     */
    private void startMeasurement() {
        bluetoothAdapter = BleDeviceScanner.getAdapter();
        if (bluetoothAdapter == null) {
            Errors errors = Errors.create(12, getResources().getString(R.string.e_ble_sup));
            callback.onError(errors);
        } else {
            tickInterval = 1000L;
            timerMillis = 10000L;
            // onTick decrements before checking, so the fifth tick takes this from 10 to 5, which
            // is when the scan stops and the nearest device is connected.
            remainingSeconds = 10;
            timerPhase = 0;
            // The Handler binds to the calling thread's looper, the main thread here, since this
            // runs from onCreate or the click listener.
            new Handler().postDelayed(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {
                    BleDeviceScanner.startBleScan(StressActivity.this);
                }
            }, 1000L);

            mainTimer = new MeasureTimer(timerPhase, timerMillis, tickInterval);
            // Created here but started only from MeasureTimer.onFinish; timeoutMillis and
            // timeoutTick are already set because field initializers run when the activity is
            // constructed.
            timeoutTimer = new TimeoutTimer(timeoutMillis, timeoutTick);
            mainTimer.start();
        }

    }

    /**
     * Leaves the activity open for a retry, since a tap on connectingText calls startMeasurement
     * again. mainTimer is cancelled without a null check, so this relies on startMeasurement
     * having created it.
     */
    @SuppressLint({"SetTextI18n", "NewApi"})
    private void stopMeasurement() {
        dataCount = 0;
        mainTimer.cancel();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        measuring = false;
        if (BleDeviceScanner.service != null) {
            BleDeviceScanner.service.disconnect();

            // If closing or unbinding throws, the activity finishes instead of waiting for a
            // retry; unbindDeviceService is called again below either way.
            try {
                BleDeviceScanner.service.closeGatt();
                BleDeviceScanner.unbindDeviceService();
                BleDeviceScanner.service = null;
                measuring = false;

            } catch (Exception e) {
                finish();
            }
        }
         BleDeviceScanner.unbindDeviceService();

        chart.setVisibility(View.GONE);
        chart.t();

        // Zeroing tickCount restarts the 20-sample plotting warm-up and the sample thresholds for
        // the next attempt.
        tickCount = 0;
        timerText.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        connectingText.setText(getResources().getString(R.string.ret));
        // Emptying the scan results means the next phase-0 check at the fifth tick sees only
        // devices found by the new scan.
        BleDeviceScanner.scanResults.clear();
        resetSession();
    }

    private void resetSession() {
        session.reset();
    }

    /**
     * The timeout's onTick does nothing, so only its 4-second total matters.
     */
    long timeoutTick = 1000L; // 1 sec

    long timeoutMillis = 4000L; // 4 sec

    /**
     * Writes the averages of the heart rate list and the four interval lists into session
     * counters, adds the label from classifyHeartRate, then reports success with code 200. It is
     * reached from the phase-1 onFinish after computeStatistics.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void completeMeasurement() {
        BleDeviceScanner.unbindDeviceService();


        session.sampleCount= EcgUtils.average(heartRates);
        session.abnormalCount=EcgUtils.average(prIntervals);
        session.noiseCount=EcgUtils.average(qtIntervals);
        session.pauseCount=EcgUtils.average(qtcIntervals);
        session.artifactCount=EcgUtils.average(qrsDurations);
        // classifyHeartRate receives the averages just stored rather than the raw lists.
        session.notes = EcgUtils.classifyHeartRate(session.sampleCount,session.abnormalCount,session.artifactCount);
        // The callback is told of success once the results are stored, before the activity finishes.
        Success success = new Success("Complete", 200);
        callback.onSuccess(success);
        finish();
    }

    /**
     * Handles every action in the filter from Ba.createIntentFilter. The id check is a separate
     * if, so an intent with the id action is also tested against the chain that follows.
     */
    @SuppressLint("SetTextI18n")
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            /* Check data select is Blocked */
            if (getResources().getString(R.string.ex_id).equals(action)) {

                if (!BleDeviceScanner.isFixedDevice) {
                    session.reportTitle = String.valueOf(BleDeviceScanner.value);
                    deviceId= String.valueOf(BleDeviceScanner.value);
                }
                if (BleDeviceScanner.isFixedDevice) {
                    // Takes the first six characters of the id extra as hex: "00A1F3..." gives
                    // 0x00A1F3, stored as "41459". A shorter or non-hex extra makes substring or
                    // parseLong throw.
                    Long deviceIdLong = Long.parseLong(intent.getStringExtra(getResources()
                            .getString(R.string.ex_id)).substring(0, 6), 16);
                    session.reportTitle =Long.toString(deviceIdLong);
                    deviceId=Long.toString(deviceIdLong);
                }

                PrefsStore store = new PrefsStore(StressActivity.this);
                blockedDevices = store.getStringList("bDevs");
                if(blockedDevices==null){
                   blockedDevices= new ArrayList<>();
                }
                registeredDevices = store.getStringList("rDevs");
                if(registeredDevices==null){
                    registeredDevices=new ArrayList<>();
                }
                // A blocked match cancels both timers, reports error 3, finishes, and skips the
                // registration check.
                boolean blockedDeviceFound = false;
                for(String dev: blockedDevices){
                    if(deviceId.equalsIgnoreCase(dev)){
                        if (mainTimer != null) {
                            mainTimer.cancel();
                        }
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                        try {
                            BleDeviceScanner.unbindDeviceService();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        measuring = false;

                        Errors errors = Errors.create(3, getResources().getString(R.string.e_blo_dev));
                        callback.onError(errors);
                        finish();
                        blockedDeviceFound=true;
                        break;
                    }
                }
                if(!blockedDeviceFound){
                    boolean registeredDeviceFound = false;
                    // An empty or missing registered list leaves registeredDeviceFound false, so
                    // any id then gets error 4 and the activity finishes.
                    if(registeredDevices.size()>0){
                        for (String dev: registeredDevices){
                            if(deviceId.equalsIgnoreCase(dev)){
                                registeredDeviceFound=true;
                                break;
                            }
                        }
                    }
                    if(!registeredDeviceFound){
                        if (mainTimer != null) {
                            mainTimer.cancel();
                        }
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                        try {
                            BleDeviceScanner.unbindDeviceService();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Errors errors = Errors.create(4, getResources().getString(R.string.e_dev_reg));
                        callback.onError(errors);
                        measuring = false;
                        finish();
                    }else{
                        session.reportTitle = ""+deviceId;
                    }
                }
            }
            // Connecting only arms gattConnected; the recording itself starts with the first data
            // sample.
            if (getResources().getString(R.string.act_gat_con).equals(action)) {
                dataCount = 0;
                gattConnected = true;
            } else if (getResources().getString(R.string.act_gat_dis).equals(action)) {
                    stopMeasurement();
            } else if (getResources().getString(R.string.act_da_ava).equals(action)) {
                // The same int extra, 0 when absent, goes both to session.heartRate and to the
                // text in batteryText.
                session.heartRate = intent.getIntExtra(getResources().getString(R.string.ex_dat), 0);
                batteryText.setText(getResources().getString(R.string.bl) + intent.getIntExtra(getResources().getString(R.string.ex_dat), 0) + " " + "%");
            } else if (getResources().getString(R.string.ex_dat).equals(action)) {


                // Calling onFinish on the phase-0 timer by hand starts timeoutTimer, so the
                // 4-second sample check counts from the first sample. The old timer is then
                // cancelled and replaced by a phase-1 timer of measureDuration seconds; for
                // example, 60 gives 60000 ms.
                if (gattConnected == true) {
                    gattConnected = false;
                    Ba.BeatDetectAndClassify(0);        // a lead-off value: the beat detector starts afresh

                    connectingText.setVisibility(View.GONE);
                    timerText.setVisibility(View.VISIBLE);
                    timerText.setText("60");
                    chart.setVisibility(View.VISIBLE);
                    remainingSeconds = measureDuration;
                    timerMillis = measureDuration * 1000;
                    timerPhase = 1;

                    mainTimer.onFinish();
                    mainTimer.cancel();

                    mainTimer = new MeasureTimer(timerPhase, timerMillis, tickInterval);
                    mainTimer.start();
                }
                int plotData = intent.getIntExtra(
                        getResources().getString(R.string.ex_dat), 0);
                // A missing extra reads as 0, so it and any value up to 99 end the recording
                // before the sample reaches Ba, the chart or the lists.
                if(plotData<100) {
                    // stops the measurement if abnormal data is received
                    stopMeasurement();
                    return;
                }

                Ba.BeatDetectAndClassify(plotData);     // send "plotdata" to the beat detector

                int n = Ba.fdatumglobal();              // get hr value

                if (n > 0) {
                    //send heartRate & rhymthRR values to array
                    int rr = 60000 / n;

                    heartRates.add(n);
                    rrIntervals.add(Double.valueOf(rr));
                }

                /**p-R interval*/
                int gprint=Ba.gPRInterval();
                // Only results above zero are kept, so zero or negative results never enter the
                // averages.
                if(gprint>0) {
                   prIntervals.add(gprint);
                }

                int gqtint=Ba.gQTInterval();
                if(gqtint>0) {
                    qtIntervals.add(gqtint);
                }
                int gqtcint=Ba.gQTcInterval();
                if(gqtcint>0) {
                    qtcIntervals.add(gqtcint);
                }
                int qrsd=Ba.QRSD();
                if(qrsd>0) {
                    qrsDurations.add(qrsd);
                }

                // plot the sample and store it
                if(BleDeviceScanner.isFixedDevice){
                    plotAfterWarmup(plotData*-1);
                    sampleCount++;
                    addTimedValue(plotData / 2);
                }else {
                    plotAfterWarmup(plotData);
                    sampleCount++;
                    addTimedValue((plotData*-1) / 2);
                }

                // Keeps the raw value for the irregularity check at five seconds into the
                // recording.
                beatBuffer.add(plotData);

                dataCount++;
            }
        }
    };

    /**
     * The timers and the receiver are stopped afterwards by onPause as the activity finishes.
     */
    @Override
    public void onBackPressed() {
        session.reset();
        finish();
        super.onBackPressed();
    }

    /**
     * requestWindowFeature must come before setContentView, which the platform enforces. Location
     * must be on through GPS or network, or error 1 is reported and the activity finishes. A null
     * Bluetooth adapter still passes the next check and is reported by startMeasurement as error
     * 12, while a disabled adapter reports error 2 without finishing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_stress);
        callback = EcgSyncManager.responseCallback;
        rrIntervals = new ArrayList<>();
        heartRates = new ArrayList<>();
        rrIntervals = new ArrayList<>();
        prIntervals =new ArrayList<>();
        qtIntervals =new ArrayList<>();
        qtcIntervals =new ArrayList<>();
        qrsDurations =new ArrayList<>();


        // Levels 1 to 8 set the matching lead label and the same number as session.pageIndex; any
        // other level leaves both unchanged.
        testLevel = getIntent().getIntExtra("L_V", 0);
        measureDuration = getIntent().getIntExtra("m_t", 0);
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            initViews();
            timerText.setText("" + measureDuration);
            // Clears samples from any earlier recording before this one starts.
            EcgSessionData.getInstance().samples.clear();


            switch (testLevel) {
                case 1:
                    leadLabel.setText(getResources().getString(R.string.l1));
                    session.pageIndex = 1;
                    break;
                case 2:
                    leadLabel.setText(getResources().getString(R.string.v1));
                    session.pageIndex =  2;
                    break;
                case 3:
                    leadLabel.setText(getResources().getString(R.string.v2));
                    session.pageIndex =  3;
                    break;
                case 4:
                    leadLabel.setText(getResources().getString(R.string.v3));
                    session.pageIndex =  4;
                    break;
                case 5:
                    leadLabel.setText(getResources().getString(R.string.v4));
                    session.pageIndex =  5;
                    break;
                case 6:
                    leadLabel.setText(getResources().getString(R.string.v5));
                    session.pageIndex =  6;
                    break;
                case 7:
                    leadLabel.setText(getResources().getString(R.string.v6));
                    session.pageIndex =  7;
                    break;
                case 8:
                    leadLabel.setText(getResources().getString(R.string.l2));
                    session.pageIndex =  8;
                    break;
            }

            // Chart setup comes before receiver registration, so plotPoint finds chart data from
            // the first broadcast.
            setupChart();
            setupGridLines();

            registerStateReceiver();

            if (BleDeviceScanner.getAdapter() == null || BleDeviceScanner.getAdapter().isEnabled()) {
                if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {

                    startMeasurement();
                    // The retry listener checks Bluetooth and location again before calling
                    // startMeasurement.
                    connectingText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            chart.setVisibility(View.GONE);
                            connectingText.setVisibility(View.VISIBLE);

                            if (BleDeviceScanner.getAdapter() != null && !BleDeviceScanner.getAdapter().isEnabled()) {
                                Errors errors = Errors.create(2, getResources().getString(R.string.e_ble_en));
                                callback.onError(errors);
                            } else if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                                startMeasurement();

                            } else {
                                Errors errors = Errors.create(1, getResources().getString(R.string.e_loc_en));
                                callback.onError(errors);
                            }

                        }
                    });

                } else {
                    Errors errors = Errors.create(1, getResources().getString(R.string.e_loc_en));
                    callback.onError(errors);
                }

            } else {
                Errors errors = Errors.create(2, getResources().getString(R.string.e_ble_en));
                callback.onError(errors);

            }
        } else {
            Errors errors = Errors.create(1, getResources().getString(R.string.e_loc_en));
            callback.onError(errors);

            finish();
        }
    }

    /**
     * Timers are cancelled, not paused; CountDownTimer keeps no remaining time, so onResume
     * rebuilds it from remainingSeconds.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // error is ignored. onResume registers it again.
        try {
            unregisterReceiver(stateReceiver);
        } catch (Exception e) {
        }

        if (mainTimer != null) {
            mainTimer.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        paused = true;
        timerText.setVisibility(View.GONE);
        chart.setVisibility(View.GONE);
        chart.t();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the receiver is registered again and the countdown goes on from where it stopped.
        if (paused && mainTimer != null) {
            registerStateReceiver();
            // Pausing with 42 seconds shown restarts the same phase with 42000 ms.
            mainTimer = new MeasureTimer(timerPhase, remainingSeconds * 1000L, tickInterval);
            mainTimer.start();
            paused = false;
        }
    }

    @SuppressLint({"NewApi", "WrongConstant"})
    private void registerStateReceiver() {
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it; older releases use the plain overload.
        if (Build.VERSION.SDK_INT >= SDK_TIRAMISU) {
            registerReceiver(stateReceiver, Ba.createIntentFilter(StressActivity.this),
                    FLAG_RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, Ba.createIntentFilter(StressActivity.this));
        }
    }

    /**
     * Builds the single data set that plotPoint adds on its first point, labelled "Dynamic Data"
     * and coloured with graphBackground, white and rgb(244, 117, 117).
     */
    private com.github.mikephil.charting.d.m createChartDataSet() {
        com.github.mikephil.charting.d.m set = new com.github.mikephil.charting.d.m(null, "Dynamic Data");
        set.a(com.github.mikephil.charting.c.g.a.LEFT);
        set.c(ContextCompat.getColor(StressActivity.this, R.color.graphBackground));
        set.b(1f);
        set.b(false);
        set.j(ContextCompat.getColor(StressActivity.this, R.color.graphBackground));
        set.a(Color.rgb(244, 117, 117));
        set.d(Color.WHITE);
        set.a(9f);
        set.a(false);
        return set;
    }

    /**
     * Looks for a jump of more than 100 between consecutive raw samples, skipping the first 100
     * and stopping before the last pair; for example, 500 followed by 620 differs by 120 and
     * returns true. The buffer is emptied either way, and a buffer of 102 samples or fewer returns
     * false.
     */
    private boolean hasIrregularBeats() {
        boolean hasIrregularRR = false;
        for (int i = 100; i < beatBuffer.size() - 2; i++) {
            int curr = beatBuffer.get(i);
            int next = beatBuffer.get(i + 1);
            if (Math.abs(next - curr) > 100) {
                hasIrregularRR = true;
                break;
            }
        }

        beatBuffer.clear();
        return hasIrregularRR;
    }

    // Phase 0 counts down while connecting, phase 1 runs the measurement.
    private class MeasureTimer extends CountDownTimer {

        /**
         * Fixed at construction, so changing phase means creating a new timer, as the receiver and
         * onResume do.
         */
        private final int phase;

        public MeasureTimer(int timerPhase, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            phase = timerPhase;
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onFinish() {
            // The timeout check starts after either phase ends, including the manual onFinish call
            // from the receiver.
            if (timeoutTimer != null) {
                timeoutTimer.start();
            }

            if (phase == 0) {
                connectingText.setText("Connecting...");

            } else {
                // 601 or more accepted samples complete the recording; 600 or fewer lead to
                // stopMeasurement and a retry.
                if (tickCount > 600) {
                    timerText.setText("finish");
                    BleDeviceScanner.unbindDeviceService();
                    computeStatistics(rrIntervals);
                    completeMeasurement();
                    finish();
                } else {
                    stopMeasurement();
                }
            }
        }

        @Override
        public void onTick(long l) {
            // Posts to the UI thread; in both phases remainingSeconds drops by one per tick before
            // it is shown.
            runOnUiThread(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    if (phase == 0) {
                        connectingText.setVisibility(View.VISIBLE);
                        remainingSeconds--;
                        connectingText.setText("" + remainingSeconds);
                        // At 5 the scan stops; with no scan results the attempt ends through
                        // stopMeasurement.
                        if (remainingSeconds == 5) {
                            BleDeviceScanner.setScanning(false);
                            if (BleDeviceScanner.scanResults.size() != 0) {
                                BleDeviceScanner.connectNearestDevice();
                            } else {
                                stopMeasurement();
                            }
                        }
                    } else {
                        connectingText.setVisibility(View.GONE);
                        remainingSeconds--;
                        timerText.setText("" + remainingSeconds);
                        // With a 60-second duration the check runs when 55 is shown; a buffer
                        // without any large jump stops the recording.
                        if (remainingSeconds == (measureDuration - 5)) {
                            if (!hasIrregularBeats()) {
                                stopMeasurement();
                            }
                        }
                    }
                }
            });
        }
    }

    // Finishes the activity when too few samples have been received.
    private class TimeoutTimer extends CountDownTimer {
        /**
         * Started by MeasureTimer.onFinish and runs for 4 seconds; fewer than 100 accepted samples
         * by then disconnect, unbind and finish the activity, while 100 or more leave it running.
         */
        public TimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onFinish() {
            if (tickCount < 100) {
                measuring = false;
                if (BleDeviceScanner.service != null) {
                    BleDeviceScanner.service.disconnect();
                }
                BleDeviceScanner.unbindDeviceService();
                finish();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

}
