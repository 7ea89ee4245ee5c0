package com.ixviza.sanketlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.ixviza.sanketlife.callbacks.RegisterDeviceResponse;
import com.ixviza.sanketlife.callbacks.ResponseCallback;
import com.ixviza.sanketlife.callbacks.SaveEcgCallBack;
import com.ixviza.sanketlife.callbacks.SaveLongEcgCallBack;
import com.ixviza.sanketlife.database.SDKDatabase;
import com.ixviza.sanketlife.development.Ba;
import com.ixviza.sanketlife.development.EcgConfig;
import com.ixviza.sanketlife.development.Errors;
import com.ixviza.sanketlife.development.InitiateEcg;
import com.ixviza.sanketlife.development.LongEcgConfig;
import com.ixviza.sanketlife.development.SeSe;
import com.ixviza.sanketlife.development.Success;
import com.norlelin.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.EcgPatch;
import stubs.ecgserver.EcgServer;

/** The ECG SDK's device registration and capture screens, as a host calls them, against the stand-in patch and servers. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static final String KEY = "sanket-test-key-1";
    private final Application app = RuntimeEnvironment.getApplication();
    private final InitiateEcg ecg = new InitiateEcg();
    private final Host host = new Host();
    private EcgServer server;

    @Test
    public void registersThePatch() {
        EcgPatch patch = new EcgPatch("sanket-a", "00:11:22:33:44:55", 41394);
        assertEquals("registered 41394", register(patch));
        assertTrue(server.device("41394").get("active").getAsBoolean());
    }

    @Test
    public void registrationRefusesARegisteredABlockedAndAnUnknownPatch() {
        EcgPatch patch = new EcgPatch("sanket-a", "00:11:22:33:44:55", 41394);
        register(patch);
        assertEquals("error 7", register(patch));
        assertEquals("error 3", register(new EcgPatch("sanket-a", "00:11:22:33:44:57", 41396)));
        assertEquals("error 22", register(new EcgPatch("sanket", "00:11:22:33:44:58", 77777)));
        assertEquals(4, host.events.size());          // each attempt answers once
    }

    @Test
    public void standardCapture() {
        EcgPatch patch = new EcgPatch("sanket-a", "00:11:22:33:44:55", 41394).heartRate(72).battery(76);
        register(patch);
        host.afterCapture = () -> ecg.saveEcgData(app, KEY, host);
        ecg.takeEcg(app, KEY, 1, host);
        ActivityController<Activity> screen = open();
        AppRun.until(patch::advertise);
        LineChart chart = screen.get().findViewById(R.id.line_chart_graph);
        AppRun.until(() -> chart.isShown() && chart.getData().m() > 100);
        assertEquals("Battery: 76 %", text(screen, R.id.txt_battery_level));
        AppRun.until(() -> host.events.contains("saved 10000"));
        close(screen);
        assertEquals(72, host.ecg.getHeartRate(), 1);
        assertNormal(host.ecg.getpR(), host.ecg.getqT(), host.ecg.getqTc(), host.ecg.getqRs());
        assertEquals("Normal", host.ecg.getFinding());
    }

    @Test
    public void longCapture() {
        EcgPatch patch = new EcgPatch("sanket", "00:11:22:33:44:56", 41394).heartRate(90);
        register(patch);
        host.afterCapture = () -> ecg.saveLongEcgData(app, KEY, host);
        ecg.takeLongEcg(app, KEY, 8, 10, host);
        ActivityController<Activity> screen = open();
        AppRun.until(patch::advertise);
        AppRun.until(() -> text(screen, R.id.textview_timer).equals("7"));
        screen.pause().resume();                        // something shows over it for a moment
        AppRun.until(() -> host.events.contains("saved 10000"));
        close(screen);
        assertEquals(90, host.longEcg.getHeartRate(), 1);
        assertNormal(host.longEcg.getpR(), host.longEcg.getqT(), host.longEcg.getqTc(), host.longEcg.getqRs());
    }

    @Test
    public void captureRefusesAnUnregisteredOrBlockedPatch() {
        assertEquals("error 4", capture(new EcgPatch("sanket-a", "00:11:22:33:44:55", 41394), () -> ecg.takeEcg(app, KEY, 1, host)));
        EcgPatch blocked = new EcgPatch("sanket-a", "00:11:22:33:44:57", 41396);
        register(blocked);                              // the SDK keeps the server's blocked list
        assertEquals("error 3", capture(blocked, () -> ecg.takeLongEcg(app, KEY, 1, 10, host)));
    }

    @Test
    public void bluetoothOrLocationOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ecg.takeEcg(app, KEY, 1, host);
        ecg.takeLongEcg(app, KEY, 1, 10, host);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ecg.takeEcg(app, KEY, 1, host);
        Intent started = shadowOf(app).getNextStartedActivity();
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);     // before the screen opens
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.buildActivity(Ba.class, started).create().destroy();
        ecg.takeEcg(app, KEY, 1, host);
        ecg.registerDevice(app, KEY, host);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("error 2", "error 2", "error 1", "error 1", "error 1"), host.events);
    }

    @Test
    public void leadOffStopsTheCaptureUntilRetried() {
        EcgPatch patch = new EcgPatch("sanket-a", "00:11:22:33:44:55", 41394).leadOff(true);
        register(patch);
        ecg.takeEcg(app, KEY, 1, host);
        ActivityController<Activity> screen = open();
        AppRun.until(patch::advertise);
        AppRun.until(() -> text(screen, R.id.textview_connecting).equals("Tap to retry"));
        patch.leadOff(false);
        screen.get().findViewById(R.id.textview_connecting).performClick();
        AppRun.until(patch::advertise);
        AppRun.until(() -> host.events.size() > 1);
        close(screen);
        assertEquals(Arrays.asList("registered 41394", "captured 200"), host.events);
    }

    /** Intervals of a normal ECG, as the patch sends it: PR 120-200, QT 300-440, QTc 350-440, QRS 50-120 ms. */
    private static void assertNormal(int pr, int qt, int qtc, int qrs) {
        assertTrue("PR " + pr, pr >= 120 && pr <= 200);
        assertTrue("QT " + qt, qt >= 300 && qt <= 440);
        assertTrue("QTc " + qtc, qtc >= 350 && qtc <= 440);
        assertTrue("QRS " + qrs, qrs >= 50 && qrs <= 120);
    }

    /** Starts a capture, the patch advertising, and returns how it ended. */
    private String capture(EcgPatch patch, Runnable take) {
        int before = host.events.size();
        take.run();
        ActivityController<Activity> screen = open();
        AppRun.until(patch::advertise);
        AppRun.until(() -> host.events.size() > before);
        close(screen);
        return host.events.get(before);
    }

    /** Registers the patch through the SDK, the patch advertising, and returns how it ended. */
    private String register(EcgPatch patch) {
        int before = host.events.size();
        ecg.registerDevice(app, KEY, host);
        AppRun.until(patch::advertise);
        AppRun.until(() -> host.events.size() > before);
        return host.events.get(before);
    }

    /** The screen the SDK started, created as Android would. */
    private ActivityController<Activity> open() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Once the screen has finished, takes it down as Android would. */
    private static void close(ActivityController<Activity> screen) {
        AppRun.until(screen.get()::isFinishing);
        screen.pause().stop().destroy();
    }

    private static String text(ActivityController<Activity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        freshProcess();
        server = EcgServer.start(0);
        System.setProperty("sanketlife.api.url", server.baseUrl());
        System.setProperty("sanketlife.lead.url", server.leadUrl());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Android lists an app's own bound services among its running ones; Robolectric only lists what it is given.
        ActivityManager.RunningServiceInfo seSe = new ActivityManager.RunningServiceInfo();
        seSe.service = new ComponentName(app, SeSe.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(seSe));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The SDK's process-wide state as a new process has it: Robolectric keeps static fields from test to test. */
    private static void freshProcess() throws Exception {
        String sdk = "com.ixviza.sanketlife.development.";
        Field database = SDKDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null) ((SDKDatabase) database.get(null)).close();
        database.set(null, null);
        set(Class.forName(sdk + "EcgData"), "instance", null);
        set(Class.forName(sdk + "EcgSessionData"), "instance", null);
        set(Class.forName(sdk + "BleDeviceScanner"), "service", null);
        set(Class.forName(sdk + "BleDeviceScanner"), "scanResults", new ArrayList<>());
        Method beat = Class.forName(sdk + "Ba").getDeclaredMethod("BeatDetectAndClassify", int.class);
        beat.setAccessible(true);
        beat.invoke(null, 0);                        // a lead-off sample starts the native beat detector afresh
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A host app's callbacks: each outcome as a line, the saved records. */
    private static final class Host implements RegisterDeviceResponse, ResponseCallback, SaveEcgCallBack, SaveLongEcgCallBack {
        final List<String> events = new ArrayList<>();
        Runnable afterCapture;
        EcgConfig ecg;
        LongEcgConfig longEcg;

        @Override
        public void onError(Errors error) {
            events.add("error " + error.getCode());
        }

        @Override
        public void onSuccess(String deviceId) {
            events.add("registered " + deviceId);
        }

        @Override
        public void onSuccess(Success success) {
            events.add("captured " + success.getCode());
            if (afterCapture != null) afterCapture.run();
        }

        @Override
        public void onSuccess(Success success, EcgConfig config) {
            events.add("saved " + success.getCode());
            ecg = config;
        }

        @Override
        public void onSuccess(Success success, LongEcgConfig config) {
            events.add("saved " + success.getCode());
            longEcg = config;
        }
    }
}
