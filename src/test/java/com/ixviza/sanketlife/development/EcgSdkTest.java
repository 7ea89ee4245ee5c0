/*
 * Tests of InitiateEcg's save, list, sync and report calls that skip the capture screens: save and
 * saveLong fill the EcgData and EcgSessionData singletons as a finished capture would, then call
 * the save methods. One EcgServer runs for the whole class, its base and lead URLs handed to the
 * SDK through the RetrofitBuilder system properties, and tests read what it received through
 * server.uploads. Patient details go into static UserDetails fields before each test, and the
 * report tests read the resulting PDF's text and count its drawn traces.
 */
package com.ixviza.sanketlife.development;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.ixviza.sanketlife.callbacks.LongPdfCallBack;
import com.ixviza.sanketlife.callbacks.PdfCallback;
import com.ixviza.sanketlife.callbacks.ResponseCallback;
import com.ixviza.sanketlife.callbacks.SaveEcgCallBack;
import com.ixviza.sanketlife.callbacks.SaveLongEcgCallBack;
import com.ixviza.sanketlife.callbacks.SyncEcgCallBack;
import com.ixviza.sanketlife.callbacks.SyncLongEcgCallBack;
import com.ixviza.sanketlife.database.SDKDatabase;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.norlelin.AppRun;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stubs.ecgserver.EcgServer;

/** The ECG SDK's jobs as a host calls them through InitiateEcg, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class EcgSdkTest {
    /**
     * The same value as EcgRun.KEY; records saved under it are not listed for a different key.
     */
    private static final String KEY = "sanket-test-key-1";
    /**
     * Shared by every test in the class, so uploads accumulate and each test reads only the newest
     * one.
     */
    private static EcgServer server;
    private final InitiateEcg ecg = new InitiateEcg();
    private Application app;

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the server take any free port; baseUrl and leadUrl then carry the one it
        // got.
        server = EcgServer.start(0);
        System.setProperty(RetrofitBuilder.API_URL_PROPERTY, server.baseUrl());
        System.setProperty(RetrofitBuilder.LEAD_URL_PROPERTY, server.leadUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so later test classes in the same JVM do not inherit this server's URLs.
        System.clearProperty(RetrofitBuilder.API_URL_PROPERTY);
        System.clearProperty(RetrofitBuilder.LEAD_URL_PROPERTY);
    }

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // Granted for the PDF reports that the sync and report calls write.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The reports are checked for these static values: the short report joins name, gender and
        // age, the long one the patient name, email and phone.
        UserDetails.name = "Asha Rao";
        UserDetails.gender = "Female";
        UserDetails.age = "34";
        UserDetails.fnameOfPatient = "Asha Rao";
        UserDetails.emailOfPatient = "asha@mail.example";
        UserDetails.phoneOfPatient = "9876543210";
    }

    @Test
    public void savedEcgIsListed() {
        EcgConfig saved = save();
        assertEquals("41395", saved.deviceId);
        // Looked up by id rather than position, since the list may hold other saved records.
        EcgConfig listed = find(ecg.getListOfUnsyncedEcg(app, KEY), saved.id);
        assertEquals(72, listed.heartRate);
        // prInterval is 160 because save puts 160 in EcgData.pulseRate.
        assertEquals(160, listed.prInterval);
        assertEquals("Normal", listed.finding);
        // sdnn, rmssd, meanRR and pnn50 must equal save's 21.5, 30.2, mrr 833 and 4 exactly, with
        // a delta of 0.
        assertArrayEquals(new double[] {21.5, 30.2, 833, 4}, new double[] {listed.sdnn, listed.rmssd, listed.meanRR, listed.pnn50}, 0);
        assertFalse(listed.synced);
        assertTrue(ecg.getListOfUnsyncedEcg(app, "sanket-test-key-2").isEmpty());
    }

    @Test
    public void syncProcessesLeadsWritesPdfUploadsAndMarksSynced() {
        EcgConfig saved = save();
        TimeZone zone = TimeZone.getDefault();
        // A zone 5.5 hours off UTC would make a local time written with a Z suffix fail the age
        // check below; the old zone is restored in finally for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        EcgConfig synced;
        try {
            synced = (EcgConfig) sync(saved, KEY);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertTrue(new File(synced.fileUrl).isFile());
        List<JsonObject> uploads = server.uploads("ecg");
        // The shared server keeps uploads from earlier tests, so only the last entry belongs to
        // this sync.
        JsonObject upload = uploads.get(uploads.size() - 1);
        assertEquals("41395", upload.get("deviceId").getAsString());
        assertEquals(synced.fileUrl, upload.get("fileUrl").getAsString());
        double[] hrv = {upload.get("sdnn").getAsDouble(), upload.get("rmssd").getAsDouble(), upload.get("mrr").getAsDouble(), upload.get("pnn50").getAsDouble()};
        assertArrayEquals(new double[] {21.5, 30.2, 833, 4}, hrv, 0);
        long age = System.currentTimeMillis() - Instant.parse(upload.get("createdTs").getAsString()).toEpochMilli();
        assertTrue("created " + age + " ms ago", age >= 0 && age < 120_000);       // in UTC, as its Z says
        // lead III as the lead server derives it from the captured leads I and II
        assertEquals(0.4 * ecgSample(300) / 2, upload.getAsJsonArray("lead3").get(300).getAsDouble(), 1e-9);
        EcgConfig stored = find(ecg.getListOfUnsyncedEcg(app, KEY), saved.id);
        // Syncing sets synced on the short record, which stays in getListOfUnsyncedEcg with the
        // same fileUrl.
        assertTrue(stored.synced);
        assertEquals(synced.fileUrl, stored.fileUrl);
    }

    @Test
    public void reportHoldsPatientAndLeads() throws IOException {
        EcgConfig saved = save();
        AtomicReference<Object> result = new AtomicReference<>();
        ecg.makeEcgReport(app, new UserDetails(), false, KEY, saved, new PdfCallback() {
            @Override public void onPdfAvailable(EcgConfig config) { result.set(config); }
            @Override public void onError(Errors error) { result.set(error); }
        });
        // The report arrives only through the callback, so result is polled until either branch
        // has set it.
        AppRun.until(() -> result.get() != null);
        String pdf = ((EcgConfig) result.get()).fileUrl;
        String text = text(pdf);
        assertTrue(text, text.contains("Asha Rao / Female / 34") && text.contains("PR: 160") && text.contains("Device ID: 41395"));
        // leads I, II, III, aVR, aVL, aVF and the long lead II, each under its label
        assertEquals(7, traces(pdf));
        assertTrue(text.contains(" III\n") && text.contains(" aVF\n"));
    }

    @Test
    public void longEcgIsSavedAndListed() {
        // 4800 samples are 30 s at 160 a second.
        LongEcgConfig saved = saveLong(4800);
        LongEcgConfig listed = ecg.getListOfUnsyncedLongEcg(app, KEY).get(0);
        assertEquals(saved.id, listed.id);
        assertEquals("41395", listed.deviceId);
        // 72 is the value saveLong puts in sampleCount; the 87 it puts in heartRate is not what
        // the record lists as heart rate.
        assertEquals(72, listed.heartRate);
        assertEquals("Normal", listed.finding);
    }

    @Test
    public void longSyncUploadsWritesPdfAndDropsTheRecord() {
        LongEcgConfig saved = saveLong(4800);
        LongEcgConfig synced = (LongEcgConfig) syncLong(saved, KEY);
        assertTrue(new File(synced.fileUrl).isFile());
        List<JsonObject> uploads = server.uploads("stress");
        // The upload's value array holds all 4800 saved samples.
        assertEquals(4800, uploads.get(uploads.size() - 1).getAsJsonArray("value").size());
        // Unlike the short record, a synced long record leaves the unsynced list.
        for (LongEcgConfig left : ecg.getListOfUnsyncedLongEcg(app, KEY)) assertTrue(left.id != saved.id);
    }

    @Test
    public void longReportHoldsPatientAndLead() throws IOException {
        String pdf = longReport(saveLong(4800));
        String text = text(pdf);
        assertTrue(text, text.contains("Asha Rao / asha@mail.example / 9876543210") && text.contains("Device Id: 41395"));
        assertTrue(text, text.contains("HR       bpm72"));                 // the heart rate, not the battery level
        // lead II: 4800 samples less the 200 the report drops, two ten-second rows and the rest
        assertTrue(text.contains(" II\n"));
        // 4800 − 200 = 4600 samples; with a ten-second row of 1600, that is 1600 + 1600 + 1400, so
        // three traces.
        assertEquals(3, traces(pdf));
    }

    @Test
    public void tenSecondLongReportDrawsItsOneRow() throws IOException {
        // 1600 − 200 = 1400 samples, less than one ten-second row, still draws one trace.
        assertEquals(1, traces(longReport(saveLong(1600))));
    }

    private String longReport(LongEcgConfig saved) {
        AtomicReference<Object> result = new AtomicReference<>();
        ecg.makeLongEcgReport(app, new UserDetails(), false, KEY, saved, new LongPdfCallBack() {
            @Override public void onPdfAvailable(LongEcgConfig config) { result.set(config); }
            @Override public void onError(Errors error) { result.set(error); }
        });
        AppRun.until(() -> result.get() != null);
        return ((LongEcgConfig) result.get()).fileUrl;
    }

    @Test
    public void eleventhEcgAfterTenSyncedIsTaken() {
        // Ten saved records are each passed to markUploaded before the eleventh capture is asked
        // for.
        for (int i = 0; i < 10; i++) SDKDatabase.getInstance(app).getRequestAttributesDao().markUploaded(save().id);
        // This class does not use EcgRun.start, so location and Bluetooth are set up here for
        // takeEcg.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Any refusal throws from inside the callback and fails the test.
        ecg.takeEcg(app, KEY, 1, new ResponseCallback() {
            @Override public void onError(Errors error) { throw new AssertionError(error.getMessage()); }
            @Override public void onSuccess(Success success) { }
        });
        // Ba being started is what shows the eleventh capture went ahead.
        assertEquals(Ba.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverRefusalsEndInTheirCodes() {
        EcgConfig saved = save();
        LongEcgConfig savedLong = saveLong(4800);
        String[] keys = {"sanket-unknown-key", "sanket-quota-key", "sanket-busy-key", "sanket-expired-key"};
        // Codes pair with keys by index, so the unknown key expects 18 and the expired one 21;
        // each assertion message names its key.
        int[] codes = {18, 19, 20, 21};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], codes[i], ((Errors) sync(saved, keys[i])).getCode());
            assertEquals(keys[i], codes[i], ((Errors) syncLong(savedLong, keys[i])).getCode());
        }
        // a refused long sync still writes its PDF in the background, with the shared session data: it ends first
        AtomicBoolean written = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this marker runs only
        // after every task queued on it earlier has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> written.set(true));
        AppRun.until(written::get);
    }

    /**
     * Returns either the Errors or the synced EcgConfig, whichever callback fires; callers cast to
     * the one they expect.
     */
    private Object sync(EcgConfig config, String key) {
        AtomicReference<Object> result = new AtomicReference<>();
        ecg.syncEcgData(app, config, new UserDetails(), true, key, new SyncEcgCallBack() {
            @Override public void onError(Errors error) { result.set(error); }
            @Override public void onSuccess(Success success, EcgConfig config) { result.set(config); }
        });
        AppRun.until(() -> result.get() != null);
        return result.get();
    }

    private Object syncLong(LongEcgConfig config, String key) {
        AtomicReference<Object> result = new AtomicReference<>();
        ecg.syncLongEcgData(app, config, new UserDetails(), true, key, new SyncLongEcgCallBack() {
            @Override public void onError(Errors error) { result.set(error); }
            @Override public void onSuccess(Success success, LongEcgConfig config) { result.set(config); }
        });
        AppRun.until(() -> result.get() != null);
        return result.get();
    }

    /** Fills EcgData as the capture screen leaves it after lead I and lead II, and saves it as a host does next. */
    private EcgConfig save() {
        EcgData captured = EcgData.getInstance();
        // Reset first so leads left by an earlier test are not appended to.
        captured.reset();
        for (int i = 0; i < 2400; i++) {
            double sample = ecgSample(i) / 2;
            if (i < 1000) {
                captured.lead1.add(sample * 0.6);
                captured.lead2.add(sample);
            }
            captured.longLead.add(sample);
        }
        captured.heartRates.add(72);
        captured.heartRates.add(72);
        captured.heartRate = 72;
        captured.pulseRate = 160;
        captured.qtInterval = 380;
        captured.qtcInterval = 416;
        captured.qrsDuration = 90;
        // With 72, 160 and 90 this gives "Normal", the finding the listing test expects.
        captured.findings = EcgUtils.classifyHeartRate(72, 160, 90);
        captured.deviceId = "41395";
        captured.batteryLevel = 87;
        captured.sdnn = 21.5;
        captured.rmssd = 30.2;
        captured.mrr = 833;
        captured.pnn50 = 4;
        AtomicReference<Object> result = new AtomicReference<>();
        // No wait follows because the callback has already run when saveEcgData returns; otherwise
        // result would still be null and null would be returned.
        ecg.saveEcgData(app, KEY, new SaveEcgCallBack() {
            @Override public void onError(Errors error) { result.set(error); }
            @Override public void onSuccess(Success success, EcgConfig config) { result.set(config); }
        });
        return (EcgConfig) result.get();
    }

    /** Fills EcgSessionData as the long-capture screen leaves it after a capture of lead II (4800 samples: 30 s), and saves it. */
    private LongEcgConfig saveLong(int samples) {
        EcgSessionData captured = EcgSessionData.getInstance();
        captured.reset();                               // as the capture screen starts
        // Cleared as well, so the record holds exactly the requested number of samples, which the
        // 4800 upload count checks.
        captured.samples.clear();
        // The int cast drops the fraction before halving, so halves round down: ecgSample(300) ≈
        // 2013.3 becomes 2013, then 1006.
        for (int i = 0; i < samples; i++) captured.samples.add((double) ((int) ecgSample(i) / 2));
        // These values follow save's in the same order (72, 160, 380, 416, 90, the findings,
        // "41395", 87); the listing shows 72 as heart rate and 41395 as device id.
        captured.pageIndex = 8;
        captured.sampleCount = 72;
        captured.abnormalCount = 160;
        captured.noiseCount = 380;
        captured.pauseCount = 416;
        captured.artifactCount = 90;
        captured.notes = EcgUtils.classifyHeartRate(72, 160, 90);
        captured.reportTitle = "41395";
        captured.heartRate = 87;
        AtomicReference<Object> result = new AtomicReference<>();
        ecg.saveLongEcgData(app, KEY, new SaveLongEcgCallBack() {
            @Override public void onError(Errors error) { result.set(error); }
            @Override public void onSuccess(Success success, LongEcgConfig config) { result.set(config); }
        });
        return (LongEcgConfig) result.get();
    }

    /** A beat every 0.83 s at 160 samples a second: a narrow R wave on a 2000 baseline. */
    private static double ecgSample(int i) {
        // i % 133 repeats every 133 samples, 0.83 s at 160 a second; t is 0 at i % 133 = 40, where
        // the 1200 peak sits, and the 250 bump peaks 45 samples later.
        double t = (i % 133) - 40;
        // At t = 0 the value is about 3200, since the second term is near 0 there; far from both
        // peaks it falls back to the 2000 baseline.
        return 2000 + 1200 * Math.exp(-t * t / 8) + 250 * Math.exp(-(t - 45) * (t - 45) / 120);
    }

    private static EcgConfig find(List<EcgConfig> list, long id) {
        // Linear search by id; a missing record fails with its id in the message.
        for (EcgConfig config : list) if (config.id == id) return config;
        throw new AssertionError("no record " + id);
    }

    /** The traces the report draws: each one sets the 0.7 line width first. */
    private static int traces(String pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        int count = 0;
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            // Each page is read as ISO-8859-1 so every byte maps to one character; split with
            // limit −1 keeps trailing empty pieces, so pieces minus one counts the "0.7 w" lines.
            count += new String(reader.getPageContent(page), StandardCharsets.ISO_8859_1).split("\n0\\.7 w\n", -1).length - 1;
        }
        reader.close();
        return count;
    }

    private static String text(String pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        StringBuilder out = new StringBuilder();
        // A new extractor for each page, with the pages' text joined and nothing between them.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) out.append(new PdfTextExtractor(reader).getTextFromPage(page));
        reader.close();
        return out.toString();
    }
}
