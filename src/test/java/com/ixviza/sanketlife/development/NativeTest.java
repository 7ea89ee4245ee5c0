package com.ixviza.sanketlife.development;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixviza.sanketlife.EcgRun;
import com.ixviza.sanketlife.callbacks.RegisterDeviceResponse;
import com.ixviza.sanketlife.callbacks.ResponseCallback;
import com.norlelin.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.EcgPatch;
import stubs.ecgserver.EcgServer;

/**
 * The rules of the SDK's native library dll1, as the capture screens and the report call it. Robolectric runs it
 * in the same sandbox as the SDK's other tests, which the library is loaded into once.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    private static final int FS = 160;

    @Test
    public void sampleIsTwoBytesHighByteFirst() {
        assertEquals(0x0FA0, SeSe.pceg((byte) 0x0F, (byte) 0xA0));
        assertEquals(0x80FF, SeSe.pceg((byte) 0x80, (byte) 0xFF));
    }

    /**
     * A synthetic ECG, one beat every rr samples: P at -160 ms, Q at -20, R at 0, S at +25 and T at +280 ms (and the
     * beat before's T), each a gaussian. A wave starts or ends where it falls below a tenth, 2.15 sigma from its
     * centre: so PR is
     * (160 + 2.15 * 20) - (20 + 2.15 * 8) = 166 ms, QRS (25 + 2.15 * 8) - (-20 - 2.15 * 8) = 79 ms and QT
     * (280 + 2.15 * 45) - (-20 - 2.15 * 8) = 414 ms.
     */
    @Test
    public void beatsGiveHeartRateAndIntervals() {
        for (int rr : new int[] {128, 160}) {
            Ba.BeatDetectAndClassify(0);                     // lead off: the detector starts afresh
            int beats = 0;
            for (int i = 0; i < 15 * FS; i++) {
                Ba.BeatDetectAndClassify(ecg(i, rr, 280));
                int hr = Ba.fdatumglobal();
                if (hr == 0) continue;
                beats++;
                assertTrue(i >= 2 * FS);                     // the first two seconds set the threshold
                assertEquals(60 * FS / rr, hr);
                if (Ba.QRSD() == 0) continue;                // measured from the third beat on
                assertEquals(166, Ba.gPRInterval(), 25);
                assertEquals(79, Ba.QRSD(), 25);
                assertEquals(414, Ba.gQTInterval(), 25);
                assertEquals(Math.round(Ba.gQTInterval() / Math.sqrt(rr / (double) FS)), Ba.gQTcInterval());
            }
            assertEquals(13 * FS / rr, beats, 1);
        }
    }

    /** Leads I and II taken in a row through the standard screen, the patch at a steady 52 bpm: each starts afresh. */
    @Test
    public void eachCaptureStartsAfresh() throws Exception {
        EcgServer server = EcgRun.start();
        EcgPatch patch = new EcgPatch("sanket-a", "00:11:22:33:44:55", 41394).heartRate(52);
        InitiateEcg ecg = new InitiateEcg();
        Host host = new Host();
        ecg.registerDevice(RuntimeEnvironment.getApplication(), EcgRun.KEY, host);
        AppRun.until(patch::advertise);
        AppRun.until(() -> host.answers > 0);
        for (int lead = 1; lead <= 2; lead++) {
            ecg.takeEcg(RuntimeEnvironment.getApplication(), EcgRun.KEY, lead, host);
            ActivityController<Activity> screen = EcgRun.open();
            AppRun.until(patch::advertise);
            EcgRun.close(screen);
        }
        server.stop();
        EcgData captured = EcgData.getInstance();
        assertEquals(captured.heartRates.get(0), captured.heartRates.get(1));
        assertEquals(0, captured.sdnn, 1);
    }

    /**
     * At 120 and 130 bpm, T at +170 ms: the beat before's T wave reaches into the 250 ms before the QRS, and at 130 bpm
     * the T wave's tail meets the next beat's P wave above a tenth of T's height. PR is 166 ms still, and QT
     * (170 + 2.15 * 45) - (-20 - 2.15 * 8) = 304 ms.
     */
    @Test
    public void intervalsAtFastRates() {
        for (int rr : new int[] {FS / 2, 74}) {
            Ba.BeatDetectAndClassify(0);
            int measured = 0;
            for (int i = 0; i < 10 * FS; i++) {
                Ba.BeatDetectAndClassify(ecg(i, rr, 170));
                if (Ba.QRSD() == 0) continue;
                assertEquals(166, Ba.gPRInterval(), 25);
                assertEquals(304, Ba.gQTInterval(), 20);
                measured++;
            }
            assertEquals(8 * FS / rr - 2, measured, 1);
        }
    }

    @Test
    public void meanAndRootMeanSquare() {
        assertEquals(2.5, Ba.rrm(10, 4), 1e-12);
        assertEquals(3.0, Ba.rhv(18, 2), 1e-12);
        assertEquals(0.0, Ba.rrm(10, 0), 0);
        assertEquals(0.0, Ba.rhv(18, 0), 0);
    }

    @Test
    public void filterSmoothsOneTwoOne() {
        assertArrayEquals(new double[] {1.5, 1, 1.5, 2.5, 4, 5.5}, Cpf.dllavf(new double[] {2, 0, 2, 2, 4, 6}), 1e-12);
    }

    private static int ecg(int i, int rr, int tWave) {
        double t = ((i % rr) - rr / 2) * 1000.0 / FS;
        return (int) (2000 + wave(t, -160, 150, 20) + wave(t, -20, -100, 8) + wave(t, 0, 1500, 10)
                + wave(t, 25, -250, 8) + wave(t, tWave, 350, 45) + wave(t + rr * 1000.0 / FS, tWave, 350, 45));
    }

    private static double wave(double t, double centre, double amplitude, double sigma) {
        return amplitude * Math.exp(-(t - centre) * (t - centre) / (2 * sigma * sigma));
    }

    private static final class Host implements RegisterDeviceResponse, ResponseCallback {
        int answers;

        @Override public void onError(Errors error) { answers++; }
        @Override public void onSuccess(String deviceId) { answers++; }
        @Override public void onSuccess(Success success) { answers++; }
    }
}
