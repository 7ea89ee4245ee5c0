package com.norlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norlelin.activities.HomeScreen;
import com.norlelin.activities.TestScreen;
import com.norlelin.norlelin.R;
import com.norlelin.services.database.DatabaseHelper;
import com.norlelin.services.database.dao.ScheduledECGTestResultRepo;
import com.norlelin.services.database.dao.ScheduledTestResultRepo;
import com.norlelin.services.database.entity.ScheduledECGTestResult;
import com.norlelin.utils.LogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import stubs.FsrkCuff;

/** The BP test: dashboard tile, TestScreen, BluetoothService and the stand-in cuff, the server or the offline table. */
@RunWith(RobolectricTestRunner.class)
public class BpTestTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreClock() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void cuffReadingReachesTheServer() throws Exception {
        HomeScreen home = home();
        // Counted before the test so success can be checked as exactly one BP tile fewer.
        int tiles = tiles(home, "BP").size();
        FsrkCuff cuff = new FsrkCuff("FSRKB_BT-001", "00:11:22:33:44:01").measures(128, 84, 71);
        TestScreen screen = bpTest(home);
        AppRun.until(cuff::advertise);
        // A measuring reading must show on the screen before the final result arrives.
        AppRun.until(() -> AppRun.text(screen).contains("Measuring: 158 mmHg"));
        AppRun.until(() -> AppRun.dialogText().contains("BP result saved"));
        assertTrue(AppRun.text(screen).contains("128/84 mmHg, pulse 71"));
        AppRun.ok();
        // Hands TestScreen's result to HomeScreen, which is what makes the done tile drop off.
        AppRun.back(screen, home);
        AppRun.until(() -> tiles(home, "BP").size() == tiles - 1);
        assertTrue(AppRun.report().contains("{\"systole\":128,\"diastole\":84,\"pulse\":71}"));
    }

    @Test
    public void offlineResultIsStoredAndUploadedWhenTheNetworkReturns() throws Exception {
        HomeScreen home = home();
        FsrkCuff cuff = new FsrkCuff("FSRKB_BT-002", "00:11:22:33:44:02").measures(141, 92, 66);
        // Taken down before the screen opens, so the finished reading goes to the offline table
        // instead of the server.
        AppRun.network(false);
        TestScreen screen = bpTest(home);
        AppRun.until(cuff::advertise);
        AppRun.until(() -> AppRun.dialogText().contains("the result is saved"));
        AppRun.ok();
        AppRun.back(screen, home);
        ScheduledTestResultRepo stored = new ScheduledTestResultRepo(app);
        assertEquals("{\"systole\":141,\"diastole\":92,\"pulse\":66}", stored.findAll().get(0).getResult());
        // A faded tile marks a test done offline; tapping it explains instead of starting another
        // run.
        AppRun.until(() -> tiles(home, "BP").get(0).getAlpha() < 1f);
        tiles(home, "BP").get(0).performClick();
        assertTrue(AppRun.dialogText().contains("already completed offline"));
        ScheduledECGTestResultRepo ecgs = new ScheduledECGTestResultRepo(app);   // ECG reports queued as well
        // No log file is ever written under this name, so its upload cannot be built.
        ecgs.create(new ScheduledECGTestResult("CUSTOM", "ecg_lost", "Normal sinus rhythm", 16, 42.5));   // its file is gone
        ecgs.create(new ScheduledECGTestResult("CUSTOM", "ecg_1", "Normal sinus rhythm", 15, 40.0));
        LogUtils.logToFile(app, "{\"points\":[{\"ecg_value\":0.12}]}", "ecg_1");
        AppRun.network(true);
        // The BP row is gone and one ECG row is left: the one whose file is missing stays queued.
        AppRun.until(() -> stored.findAll().isEmpty() && ecgs.findAll().size() == 1);
        // A pause and one more looper step give any second upload time to land before the report
        // is read.
        Thread.sleep(1000);
        AppRun.until(() -> true);
        String report = AppRun.report();
        assertTrue(report.contains("{\"systole\":141,\"diastole\":92,\"pulse\":66}"));
        // Splitting on the marker gives two pieces only when it appears exactly once.
        assertEquals("sent once", 2, report.split("<td>ecg</td>").length);
    }

    @Test
    public void cuffTroubleEndsWithItsMessage() throws Exception {
        HomeScreen home = home();
        FsrkCuff second = new FsrkCuff("FSRKB_BT-002", "00:11:22:33:44:02").measures(120, 80, 70).failing();
        FsrkCuff first = new FsrkCuff("FSRKB_BT-001", "00:11:22:33:44:01").busy();
        assertTrue(end(home, second, false).contains("could not take a reading"));
        assertTrue(end(home, first, false).contains("is busy"));
        // The third run reuses the first cuff's address, now set to measure, and walks it away
        // mid-reading.
        assertTrue(end(home, first.measures(120, 80, 70), true).contains("connection to the BP monitor was lost"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tiles(home, "BP").get(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cv_bluetooth).performClick();
        assertTrue(AppRun.dialogText().contains("Please enable bluetooth."));
        // With Bluetooth off, choosing Bluetooth shows a prompt and never opens TestScreen.
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    /** Runs a BP test on the cuff (walking it away once measuring) and returns the message it ends with. */
    private String end(HomeScreen home, FsrkCuff cuff, boolean walkAway) {
        TestScreen screen = bpTest(home);
        AppRun.until(cuff::advertise);
        if (walkAway) {
            // Waiting for the measuring text first makes the walk-away cut a reading already under
            // way.
            AppRun.until(() -> AppRun.text(screen).contains("Measuring: "));
            cuff.walkAway();
        }
        AppRun.until(() -> AppRun.dialogText().contains("Error"));
        String message = AppRun.dialogText();
        AppRun.ok();
        AppRun.back(screen, home);
        return message;
    }

    /** The enrolled patient, signed in, on today's dashboard with Bluetooth on. */
    private HomeScreen home() throws Exception {
        DatabaseHelper.mInstance = null;   // the helper keeps the previous test's database
        AppRun.api();
        AppRun.clockAt(3); // only the 00:00 slots are due: one BP tile
        AppRun.signIn("9876543210", "secret123");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HomeScreen home = AppRun.next(AppRun.launch(), HomeScreen.class);
        // Tiles arrive from the server after launch, so tests must not tap one before this holds.
        AppRun.until(() -> !tiles(home, "BP").isEmpty());
        return home;
    }

    /** Taps the first BP tile and picks the Bluetooth device: the test screen opens. */
    private static TestScreen bpTest(HomeScreen home) {
        tiles(home, "BP").get(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cv_bluetooth).performClick();
        return AppRun.next(home, TestScreen.class);
    }

    /**
     * Only rows the RecyclerView has laid out are seen, matched by their exact test name.
     */
    private static List<View> tiles(HomeScreen home, String name) {
        RecyclerView list = home.findViewById(R.id.testListView);
        List<View> tiles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View tile = list.getChildAt(i);
            if (((TextView) tile.findViewById(R.id.testName)).getText().toString().equals(name)) tiles.add(tile);
        }
        return tiles;
    }
}
