/*
 * Robolectric tests that call InitiateEcg's registration and capture entry points as a host app
 * would, with an EcgPatch for the SDK to find and an EcgServer that EcgRun.start brings up before
 * each test (after resetting the SDK's statics) and tearDown stops after it. Every SDK answer
 * reaches the private Host, which turns it into one string in events, so assertions compare
 * strings such as "registered 41394" or "error 3". A capture runs in a fixed order: the SDK call
 * starts a screen, EcgRun.open creates it, AppRun.until repeats patch.advertise until it returns
 * true, the test waits for a new event, and EcgRun.close takes the screen down once it finishes.
 */
package com.ixviza.sanketlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.ixviza.sanketlife.callbacks.RegisterDeviceResponse;
import com.ixviza.sanketlife.callbacks.ResponseCallback;
import com.ixviza.sanketlife.callbacks.SaveEcgCallBack;
import com.ixviza.sanketlife.callbacks.SaveLongEcgCallBack;
import com.ixviza.sanketlife.development.Ba;
import com.ixviza.sanketlife.development.EcgConfig;
import com.ixviza.sanketlife.development.Errors;
import com.ixviza.sanketlife.development.InitiateEcg;
import com.ixviza.sanketlife.development.LongEcgConfig;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.EcgPatch;
import stubs.ecgserver.EcgServer;

/** The ECG SDK's device registration and capture screens, as a host calls them, against the stand-in patch and servers. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static final String KEY = EcgRun.KEY;
    /**
     * JUnit builds a new instance for each test method, so ecg, host and its events list start
     * empty in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final InitiateEcg ecg = new InitiateEcg();
    private final Host host = new Host();
    /**
     * Assigned in setUp, so each test talks to a newly started server.
     */
    private EcgServer server;

    @Test
    public void registersThePatch() {
        // The register answer echoes the patch's third argument, 41394, as the device id.
        EcgPatch patch = new EcgPatch("sanket-a", "00:11:22:33:44:55", 41394);
        assertEquals("registered 41394", register(patch));
        assertTrue(server.device("41394").get("active").getAsBoolean());
    }

    @Test
    public void registrationRefusesARegisteredABlockedAndAnUnknownPatch() {
        EcgPatch patch = new EcgPatch("sanket-a", "00:11:22:33:44:55", 41394);
        register(patch);
        // Registering the same patch a second time ends in error 7. The patch with another address
        // and id 41396 gets error 3, and that same patch is the blocked one in
        // captureRefusesAnUnregisteredOrBlockedPatch.
        assertEquals("error 7", register(patch));
        assertEquals("error 3", register(new EcgPatch("sanket-a", "00:11:22:33:44:57", 41396)));
        assertEquals("error 22", register(new EcgPatch("sanket", "00:11:22:33:44:58", 77777)));
        assertEquals(4, host.events.size());          // each attempt answers once
    }

    @Test
    public void standardCapture() {
        // The battery text and the saved record are checked against these 72 and 76.
        EcgPatch patch = new EcgPatch("sanket-a", "00:11:22:33:44:55", 41394).heartRate(72).battery(76);
        register(patch);
        // Host.onSuccess(Success) runs this right after adding its "captured" line, so the save
        // happens inside the capture callback while the screen is still open.
        host.afterCapture = () -> ecg.saveEcgData(app, KEY, host);
        ecg.takeEcg(app, KEY, 1, host);
        ActivityController<Activity> screen = EcgRun.open();
        // Repeats patch.advertise until it returns true, which is what lets the open screen reach
        // the patch.
        AppRun.until(patch::advertise);
        LineChart chart = screen.get().findViewById(R.id.line_chart_graph);
        // Waits until the chart is visible and the m() check on its data exceeds 100, before the
        // battery text is read.
        AppRun.until(() -> chart.isShown() && chart.getData().m() > 100);
        assertEquals("Battery: 76 %", text(screen, R.id.txt_battery_level));
        // Only the save callback adds "saved 10000", so this wait covers the chained saveEcgData
        // and not just the capture.
        AppRun.until(() -> host.events.contains("saved 10000"));
        EcgRun.close(screen);
        // The delta of 1 accepts 71 to 73 for the 72 the patch was given.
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
        ActivityController<Activity> screen = EcgRun.open();
        AppRun.until(patch::advertise);
        // Waiting for the timer to read 7 puts the pause and resume below inside the recording,
        // not before it starts.
        AppRun.until(() -> text(screen, R.id.textview_timer).equals("7"));
        screen.pause().resume();                        // something shows over it for a moment
        AppRun.until(() -> host.events.contains("saved 10000"));
        EcgRun.close(screen);
        assertEquals(90, host.longEcg.getHeartRate(), 1);
        assertNormal(host.longEcg.getpR(), host.longEcg.getqT(), host.longEcg.getqTc(), host.longEcg.getqRs());
    }

    @Test
    public void noPatchInRangeOffersARetryAfterAPause() {
        // There is neither a registration nor any advertising here, so the screen's connect
        // countdown runs with no patch to find.
        ecg.takeEcg(app, KEY, 1, host);
        ActivityController<Activity> screen = EcgRun.open();
        AppRun.until(() -> text(screen, R.id.textview_connecting).equals("8"));
        screen.pause().resume();                        // the connect countdown goes on
        AppRun.until(() -> text(screen, R.id.textview_connecting).equals("Tap to retry"));
        // Taken down directly rather than through EcgRun.close, which would first wait for the
        // screen to finish.
        screen.pause().stop().destroy();
    }

    @Test
    public void captureRefusesAnUnregisteredOrBlockedPatch() {
        // Nothing is registered on this newly started server, so the short capture is refused with
        // error 4.
        assertEquals("error 4", capture(new EcgPatch("sanket-a", "00:11:22:33:44:55", 41394), () -> ecg.takeEcg(app, KEY, 1, host)));
        EcgPatch blocked = new EcgPatch("sanket-a", "00:11:22:33:44:57", 41396);
        register(blocked);                              // the SDK keeps the server's blocked list
        // The long capture of the blocked patch, after its refused registration, ends in error 3
        // as well.
        assertEquals("error 3", capture(blocked, () -> ecg.takeLongEcg(app, KEY, 1, 10, host)));
    }

    @Test
    public void bluetoothOrLocationOff() {
        // With Bluetooth off, both calls answer with error 2, the first two entries of the
        // expected list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ecg.takeEcg(app, KEY, 1, host);
        ecg.takeLongEcg(app, KEY, 1, 10, host);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ecg.takeEcg(app, KEY, 1, host);
        // Kept so the screen this call started can be created only after location is switched off.
        Intent started = shadowOf(app).getNextStartedActivity();
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);     // before the screen opens
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The screen is created with both providers off and destroyed at once; this capture's
        // answer is the first error 1.
        Robolectric.buildActivity(Ba.class, started).create().destroy();
        ecg.takeEcg(app, KEY, 1, host);
        // With location still off, these two calls also answer error 1, and the null below shows
        // neither started a screen.
        ecg.registerDevice(app, KEY, host);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("error 2", "error 2", "error 1", "error 1", "error 1"), host.events);
    }

    @Test
    public void leadOffStopsTheCaptureUntilRetried() {
        EcgPatch patch = new EcgPatch("sanket-a", "00:11:22:33:44:55", 41394).leadOff(true);
        register(patch);
        ecg.takeEcg(app, KEY, 1, host);
        ActivityController<Activity> screen = EcgRun.open();
        AppRun.until(patch::advertise);
        AppRun.until(() -> text(screen, R.id.textview_connecting).equals("Tap to retry"));
        patch.leadOff(false);
        // Tapping the retry text starts the connection over, so the patch has to advertise again
        // before the capture can end.
        screen.get().findViewById(R.id.textview_connecting).performClick();
        AppRun.until(patch::advertise);
        AppRun.until(() -> host.events.size() > 1);
        EcgRun.close(screen);
        // The lead-off stop added no event of its own: the only answers are the registration and
        // the one capture after the retry.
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
        // Events before this index belong to earlier calls, so the first one at or after it is
        // this capture's answer.
        int before = host.events.size();
        take.run();
        ActivityController<Activity> screen = EcgRun.open();
        AppRun.until(patch::advertise);
        AppRun.until(() -> host.events.size() > before);
        EcgRun.close(screen);
        return host.events.get(before);
    }

    /** Registers the patch through the SDK, the patch advertising, and returns how it ended. */
    private String register(EcgPatch patch) {
        // Same pattern as capture, but registerDevice ends through its callback without an opened
        // screen.
        int before = host.events.size();
        ecg.registerDevice(app, KEY, host);
        AppRun.until(patch::advertise);
        AppRun.until(() -> host.events.size() > before);
        return host.events.get(before);
    }

    private static String text(ActivityController<Activity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a server on a free port, after EcgRun resets the SDK statics that
        // Robolectric carries over.
        server = EcgRun.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A host app's callbacks: each outcome as a line, the saved records. */
    private static final class Host implements RegisterDeviceResponse, ResponseCallback, SaveEcgCallBack, SaveLongEcgCallBack {
        /**
         * One line per callback in arrival order; tests compare its contents, its size and its
         * order.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Null unless a test sets it; when set, it runs after every "captured" line.
         */
        Runnable afterCapture;
        EcgConfig ecg;
        LongEcgConfig longEcg;

        @Override
        public void onError(Errors error) {
            // Every refusal, through any of the four interfaces, lands here as "error" plus its
            // code.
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
            // Both save callbacks write the same "saved" line, so only which field holds a record
            // tells the short save from the long one.
            ecg = config;
        }

        @Override
        public void onSuccess(Success success, LongEcgConfig config) {
            events.add("saved " + success.getCode());
            longEcg = config;
        }
    }
}
