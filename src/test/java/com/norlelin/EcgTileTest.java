package com.norlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ixviza.sanketlife.EcgRun;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.norlelin.activities.HomeScreen;
import com.norlelin.activities.TestScreen;
import com.norlelin.database.DynamicDbHelper;
import com.norlelin.models.results.EcgDbItem;
import com.norlelin.norlelin.R;
import com.norlelin.services.database.DatabaseHelper;
import com.norlelin.utils.SharedPreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.EcgPatch;
import stubs.ecgserver.EcgServer;
import stubs.server.ApiServer;

/** The ECG test: the dashboard's ECG tile, TestScreen, the ECG SDK and the stand-in patch, then the server or the offline queue. */
@RunWith(RobolectricTestRunner.class)
public class EcgTileTest {
    private static final String PATIENT = "9876543210";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private ApiServer api;
    private EcgServer ecgServer;
    private HomeScreen home;
    private RecyclerView tiles;
    private EcgPatch patch;

    /** The enrolled patient, signed in, on the dashboard at 08:30, when only the 08:00 ECG is due. */
    @Before
    public void setUp() throws Exception {
        DatabaseHelper.mInstance = null;   // the helper keeps the previous test's database
        ecgServer = EcgRun.start();
        System.setProperty("norlelin.ecg.key", EcgRun.KEY);
        api = AppRun.api();
        AppRun.clockAt(8);
        AppRun.signIn(PATIENT, "secret1");
        // HomeScreen asks for storage; on Android 6-9 the grant covers the group, writing too, which the report needs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = AppRun.next(AppRun.launch(), HomeScreen.class);
        tiles = home.findViewById(R.id.testListView);
        AppRun.until(() -> tiles.getAdapter() != null && tiles.getChildCount() > 0);
        assertEquals("ECG;", names());
        patch = new EcgPatch("sanket-a", "00:11:22:33:44:55", 41394).heartRate(72);
    }

    @After
    public void tearDown() {
        ecgServer.stop();
        System.clearProperty("norlelin.ecg.key");
        TimeZone.setDefault(zone);
    }

    @Test
    public void reportReachesTheServer() throws Exception {
        TestScreen test = ecgTest(() -> { });
        AppRun.until(() -> AppRun.dialogText().contains("ECG report received"));
        AppRun.ok();
        RecyclerView.Adapter<?> shown = tiles.getAdapter();
        AppRun.back(test, home);
        AppRun.until(() -> tiles.getAdapter() != shown);     // today's schedules reloaded, the ECG done
        assertEquals("BP;Blood Oxygen Level;Glucose;", names());
        byte[] pdf = read(reportFile(test.getIntent().getStringExtra("SCHEDULE_ID")));
        int age = Period.between(LocalDate.parse("1958-06-14"), LocalDate.now()).getYears();
        String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
        assertTrue(text, text.contains("Meera Nair / FEMALE / " + age));
    }

    @Test
    public void offlineReportIsQueuedAndSentWhenTheNetworkReturns() throws Exception {
        TestScreen test = ecgTest(() -> AppRun.network(false));   // the network drops once the patch is registered
        AppRun.until(() -> AppRun.dialogText().contains("the result is saved"));
        AppRun.ok();
        AppRun.back(test, home);
        String schedule = test.getIntent().getStringExtra("SCHEDULE_ID");
        DynamicDbHelper queue = new DynamicDbHelper(app);
        List<EcgDbItem> queued = queue.getEcgById(schedule);
        assertEquals(LocalDate.now().toString(), queued.get(0).getDate());
        assertTrue(new File(queued.get(0).getPath()).isFile());
        AppRun.until(() -> tiles.getChildAt(0).getAlpha() < 1f);    // done offline
        AppRun.network(true);
        AppRun.until(() -> api.resultCount(PATIENT) == 1);
        assertTrue(queue.getEcgById(schedule).isEmpty());
        assertEquals("%PDF", new String(read(reportFile(schedule)), 0, 4, StandardCharsets.US_ASCII));
    }

    /** Taps the ECG tile: the patch is registered, then records; returns the test screen once the SDK's screen has closed. */
    private TestScreen ecgTest(Runnable whenRegistered) {
        tiles.getChildAt(0).performClick();
        TestScreen test = AppRun.next(home, TestScreen.class);
        AppRun.until(patch::advertise);
        AppRun.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        whenRegistered.run();
        ActivityController<Activity> capture = EcgRun.open();
        AppRun.until(patch::advertise);
        EcgRun.close(capture);
        return test;
    }

    /** The tile names of today's list, in order. */
    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            int position = i;
            tiles.scrollToPosition(position);
            AppRun.until(() -> tiles.findViewHolderForAdapterPosition(position) != null);
            names.append(((TextView) tiles.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.testName)).getText()).append(';');
        }
        tiles.scrollToPosition(0);
        return names.toString();
    }

    /** The address of the ECG report file that the server holds for the schedule, from the patient's report page. */
    private String reportFile(String schedule) throws Exception {
        String page = new String(read(new SharedPreferenceUtils().getMedicalProfileURL(app)), StandardCharsets.UTF_8).replace("&quot;", "\"");
        Matcher ecg = Pattern.compile("\\{\"file\":\"([^\"]+)\",[^}]*\"schedule_id\":\"" + schedule + "\"").matcher(page);
        assertTrue(page, ecg.find());
        return ecg.group(1);
    }

    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
