/*
 * Tests the Vitals device path through the app under Robolectric. Two tests sign in and reach
 * HomeScreen. One then opens the oxygen test from a dashboard tile until the SDK's licence check
 * refuses it. The other builds TestScreen hosts and feeds them SDK callbacks on a separate thread,
 * checking that results appear in AppRun.report() or wait in the local table until the network
 * returns. The remaining tests call the device unit's entry points and the math classes directly,
 * comparing arrays within 1e-9.
 */
package com.norlelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelin.activities.HomeScreen;
import com.norlelin.activities.TestScreen;
import com.norlelin.norlelin.R;
import com.norlelin.services.database.DatabaseHelper;
import com.norlelin.services.database.dao.ScheduledTestResultRepo;
import com.velbenia.devicelibrary.core.BaseUnit;
import com.velbenia.devicelibrary.core.DeviceFactory;
import com.velbenia.devicelibrary.core.TestConstants;

import in.co.drarelin.math.CurveFitter;
import in.co.drarelin.math.FilterDesign;
import in.co.drarelin.math.PeakLocator;
import in.co.drarelin.vitalsbt.VitalsBTClient;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.TimeZone;

/** The Vitals device library: its licence refusal through TestScreen, and the signal rules that run without a licence. */
@RunWith(RobolectricTestRunner.class)
public class VitalsTest {
    @Test
    public void oxygenTileEndsInLicenceRefusal() throws Exception {
        AppRun.api();
        // The dashboard shows the slots due by the local hour: at 3 in the morning the 00:00 ones (BP, SpO2).
        TimeZone zone = TimeZone.getDefault();
        // The offset is whatever makes the local hour 3. At 20:00 UTC, floorMod(3 - 20, 24) is 7,
        // giving UTC+7. At 10:00 UTC it is 17, which the next line turns into UTC-7, so offsets
        // stay within -11 to +12.
        int offset = Math.floorMod(3 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset)));
        // The default zone is shared by the whole process, so the finally restores it even when
        // the flow fails; otherwise later tests would run at the shifted hour.
        try {
            openOxygenTestFromDashboard();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void openOxygenTestFromDashboard() throws Exception {
        AppRun.signIn("9876543210", "secret12");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HomeScreen home = AppRun.next(AppRun.launch(), HomeScreen.class);
        RecyclerView tiles = home.findViewById(R.id.testListView);
        // Waits for more than one tile so that the scroll loop below has somewhere to go.
        AppRun.until(() -> tiles.getAdapter() != null && tiles.getAdapter().getItemCount() > 1);
        // One tile fills the row: swipe on to the oxygen one.
        for (int i = 1; !AppRun.text(home).contains("Blood Oxygen Level"); i++) {
            // Fails once every position has been tried, instead of looping forever when no tile
            // reads "Blood Oxygen Level".
            assertTrue(i < tiles.getAdapter().getItemCount());
            tiles.scrollToPosition(i);
            AppRun.until(() -> true);
        }
        // The click goes to the first ancestor of the matching label that has a click listener;
        // see click below.
        assertTrue(click(home.getWindow().getDecorView(), "Blood Oxygen Level"));
        // The tile opens a dialog, and clicking its Bluetooth view is what starts the TestScreen
        // fetched next.
        shadowOf(ShadowDialog.getLatestDialog()).clickOn(R.id.cv_bluetooth);
        TestScreen test = AppRun.next(home, TestScreen.class);
        // With no valid SDK key, TestScreen shows the refusal as a toast and finishes itself, yet
        // its status line still holds the in-progress text.
        assertEquals("Invalid Vitals SDK License", ShadowToast.getTextOfLatestToast());
        assertTrue(test.isFinishing());
        TextView status = test.findViewById(R.id.test_screen_status);
        assertEquals("Performing Test. This test will take about 30 seconds.", status.getText().toString());
    }

    @Test
    public void readingsAreSentOrStoredOffline() throws Exception {
        DatabaseHelper.mInstance = null;   // the helper keeps the previous test's database
        AppRun.api();
        AppRun.signIn("9876543210", "secret12");
        AppRun.next(AppRun.launch(), HomeScreen.class);
        // No key passes the licence check: the test delivers the readings as VitalsBTClient would after it.
        TestScreen oxygen = host();
        fromSdk(() -> {
            // The second progress call, with -1 values, must not replace the first, since the
            // report is expected to hold 97 and 72.
            oxygen.onVitalsSPO2Progress(VitalsBTClient.DEVICE_TYPE.BASEUNIT, 97, 72);
            oxygen.onVitalsSPO2Progress(VitalsBTClient.DEVICE_TYPE.BASEUNIT, -1, -1);
            oxygen.onVitalsSPO2Complete(VitalsBTClient.DEVICE_TYPE.BASEUNIT);
        });
        AppRun.until(() -> AppRun.dialogText().contains("result saved"));
        assertTrue(AppRun.report().contains("{\"spo2\":97,\"heart_rate\":72}"));

        AppRun.network(false);
        TestScreen heart = host();
        // Of the three values only the last, 68, is kept, as heart_rate; 131 and 85 appear in
        // neither the stored row nor the report check.
        fromSdk(() -> heart.onVitalsBPComplete(131, 85, 68));
        // Offline, the dialog wording differs ("the result is saved" against "result saved") and
        // the reading stays in the local table.
        AppRun.until(() -> AppRun.dialogText().contains("the result is saved"));
        ScheduledTestResultRepo stored = new ScheduledTestResultRepo(heart);
        assertEquals("{\"heart_rate\":68}", stored.findAll().get(0).getResult());
        AppRun.network(true);
        // Turning the network back on must empty the table. The report check then leaves off the
        // closing brace, so other fields may follow heart_rate.
        AppRun.until(() -> stored.findAll().isEmpty());
        assertTrue(AppRun.report().contains("{\"heart_rate\":68"));
    }

    @Test
    public void firstEntriesRefuseWithoutLicence() {
        TestScreen host = host();
        // Every entry point below must fail the licence check with the same message, whether the
        // key is empty or 90 characters long.
        BaseUnit unit = DeviceFactory.createDevice(TestConstants.TEST_TYPE_SUGAR);
        assertRefused(() -> unit.initialization(host, ""));
        assertRefused(() -> unit.initialization(host, "0123456789".repeat(9)));   // a made-up 90-character key
        assertRefused(() -> unit.startScan(host));
        unit.onDestroy();
    }

    @Test
    public void butterworthCoefficients() {
        ArrayList<Double> a = new ArrayList<>();
        // design returns the numerator and appends the denominator coefficients to a.
        double[] b = FilterDesign.design(4, new double[] {0.16, 0}, FilterDesign.FilterType.LOWPASS, a);
        // Gain at zero frequency is sum(b) / sum(a): 0.0357582672 over 0.0357582671, about 1, as a
        // low-pass needs.
        assertClose(new double[] {0.0022348917, 0.0089395668, 0.0134093502, 0.0089395668, 0.0022348917}, b);
        assertClose(new double[] {1, -2.692610987, 2.8673991091, -1.4034846714, 0.2644548164}, unbox(a));
        // design adds to a rather than replacing it, so a is emptied before reuse; otherwise the
        // next check would see eight values.
        a.clear();
        b = FilterDesign.design(2, new double[] {0.02, 0}, FilterDesign.FilterType.HIGHPASS, a);
        // The numerator sums to 0 (0.9565 - 1.9131 + 0.9565), so a constant input is removed.
        assertClose(new double[] {0.9565432256, -1.9130864511, 0.9565432256}, b);
        assertClose(new double[] {1, -1.9111970674, 0.9149758348}, unbox(a));
        assertThrows(IllegalArgumentException.class,
                () -> FilterDesign.design(2, new double[] {1, 0}, FilterDesign.FilterType.LOWPASS, new ArrayList<>()));
    }

    @Test
    public void filterRunsTheDifferenceEquation() {
        // fit(b, a, x) runs a[0]*y[n] = b[0]*x[n] + b[1]*x[n-1] - a[1]*y[n-1]. For example, y1 = 0
        // + 1 + 0.5*1 = 1.5 and y3 = 2 + 0 + 0.5*0.75 = 2.375.
        assertClose(new double[] {1, 1.5, 0.75, 2.375, 3.1875},
                CurveFitter.fit(new double[] {1, 1}, new double[] {1, -0.5}, new double[] {1, 0, 0, 2, 0}));
        // a[0] scales the output
        assertClose(new double[] {0.5, 0.25}, CurveFitter.fit(new double[] {1}, new double[] {2, -1}, new double[] {1, 0}));
        // With a[0] at 0 there is nothing to divide by, and fit throws instead.
        assertThrows(IllegalArgumentException.class, () -> CurveFitter.fit(new double[] {1}, new double[] {0}, new double[] {1}));
    }

    @Test
    public void peaksAndValleys() {
        // Plateaus count once, at their first index: 3,3 at indexes 3-4 gives peak 3, and 0,0 at
        // 6-7 gives valley 6. The first and last samples are never reported, so neither 0 at index
        // 0 nor 4 at index 8 counts.
        double[] x = {0, 2, 1, 3, 3, 1, 0, 0, 4};
        assertArrayEquals(new int[] {1, 3}, PeakLocator.findPeaks(x));
        assertArrayEquals(new int[] {2, 6}, PeakLocator.findValleys(x));
        // The 5 is an edge sample and the closing 2,2 plateau never falls, so no peak is found.
        assertArrayEquals(new int[0], PeakLocator.findPeaks(new double[] {5, 1, 2, 2}));
    }

    /** A host that implements the SDK's listeners; weight (108) starts no unit of its own. */
    private static TestScreen host() {
        Intent intent = new Intent().putExtra("TEST_NAME", 108).putExtra("SCHEDULE_ID", "CUSTOM");
        // setup() carries the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(TestScreen.class, intent).setup().get();
    }

    /** Runs the delivery on a thread of its own, as VitalsBTClient's read loop does. */
    private static void fromSdk(Runnable delivery) throws InterruptedException {
        // join makes the caller wait until every callback has returned, so the waits that follow
        // start after the last delivery.
        Thread sdk = new Thread(delivery);
        sdk.start();
        sdk.join();
    }

    /**
     * Like Runnable, but allowed to throw the checked VitalsLicenseException, so SDK entry points
     * can be passed as lambdas.
     */
    private interface Entry {
        void run() throws VitalsLicenseException;
    }

    private static void assertRefused(Entry entry) {
        // assertThrows fails on any other exception type or on no throw at all; the message must
        // then match exactly.
        assertEquals("Invalid Vitals SDK License", assertThrows(VitalsLicenseException.class, entry::run).getMessage());
    }

    private static double[] unbox(ArrayList<Double> list) {
        double[] out = new double[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    private static void assertClose(double[] expected, double[] actual) {
        assertArrayEquals(expected, actual, 1e-9);
    }

    private static boolean click(View view, String text) {
        // contentEquals compares any CharSequence, so a styled label matches on its characters
        // alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // A matching label with no clickable ancestor falls through and returns false, so the
            // caller's loop keeps searching.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v.performClick();
            }
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order, so the first matching label in layout
            // order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
