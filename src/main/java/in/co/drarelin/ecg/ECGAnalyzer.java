/*
 * Turns raw ECG sample lists into either a filtered window of sampleRate samples (one second at
 * 500 Hz) or a full beat-by-beat diagnosis. filterSamples keeps a half-second pad buffer between
 * calls so that consecutive windows are filtered as one stream, and reset makes the next call
 * rebuild that buffer. analyze copies the trace and hands it to diagnose. diagnose removes
 * amplitude outliers and runs detectQrsPeaks on what remains. It then walks each RR interval to
 * place Q, S and the next Q, uses findTWave and findPWave for the T, U and P waves, and compares
 * counts across beats against thresholds to set ECG_DIAGNOSIS bits. Both public entry points are
 * synchronized, record their wall-clock time in processTime and turn any exception into an empty
 * list or an INVALID_ECG result.
 */
package in.co.drarelin.ecg;

import in.co.drarelin.math.CurveFitter;
import in.co.drarelin.math.Extremum;
import in.co.drarelin.math.FilterDesign;
import in.co.drarelin.math.Statistics;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ECG signal processing and rhythm-analysis engine.
 * <p>
 * Filters raw ECG samples, detects QRS complexes, locates P, T and U waves,
 * extracts per-beat intervals (PR, QRS, QT, RR/HRV) and finally classifies the
 * trace into one or more {@link ECGData.ECG_DIAGNOSIS} conditions. Use
 * {@link #filterSamples(ArrayList)} for live filtering of sample windows and
 * {@link #analyze(ArrayList)} for full diagnosis of a buffered trace.
 */
public final class ECGAnalyzer {
    /**
     * Samples per second; every time span below is derived from it, e.g. 0.2 s becomes 100
     * samples, and filterSamples returns exactly this many samples.
     */
    private int sampleRate =500; //Hz
    /**
     * Wall-clock duration in seconds of the most recent filterSamples or analyze call, written in
     * their finally blocks so it is updated even when the call fails.
     */
    public double processTime = 0; //in seconds
    /**
     * Samples prepended to the next filterSamples window; it holds sampleRate / 2 values, built
     * from copies of the first input sample while needsPadding is set and afterwards refilled from
     * the latest input.
     */
    private ArrayList<Double> padBuffer =null;
    /**
     * True until filterSamples has built padBuffer; reset sets it again so the next stream starts
     * from copies of its own first sample.
     */
    private boolean needsPadding = true;
    public double baseline = 0;
    public double peakLevel = 0;

    public static double gain = 1.0*500/500;
    /**
     * Order passed to FilterDesign.design for both the low-pass and the high-pass stage in
     * filterSamples.
     */
    static int filterOrder = 4;
    /**
     * Checked by isLogEnabled; with NONE the only console output comes from the printStackTrace
     * calls in the catch blocks.
     */
    LogLevel logLevel = LogLevel.NONE;

    /**
     * Fraction of a second used as the moving-average width in detectQrsPeaks; 0.15 x 500 Hz gives
     * 75 samples.
     */
    private static double movingWindowFraction =0.15;

    /**
     * Runs Statistics.checkLicense before the instance is usable; if that throws
     * VitalsLicenseException the exception propagates and no analyzer is returned.
     */
    public ECGAnalyzer() throws VitalsLicenseException {
        Statistics.checkLicense();
        needsPadding=true;
    }

    /**
     * Generic peak finder used by all beat detectors.
     * <p>
     * A sample is reported as a peak when it is strictly greater than every other
     * sample within {@code window} samples on either side; the first and last
     * samples are never reported. The peak amplitudes are appended to
     * {@code peakAmp} and the corresponding sample indices to {@code peakIn}.
     */
    private static void findPeaks(double[] data, int window, ArrayList<Double> peakAmp, ArrayList<Integer> peakIn) {

        // Fewer than three samples leave no interior sample to test, so the output lists are left
        // as they were.
        if (data.length < 3) {
            return;
        }
        // Every index whose value is greater than negative infinity becomes a candidate, so only
        // NaN and negative-infinity samples are excluded and the candidates are otherwise
        // consecutive indices in ascending order.
        ArrayList<Integer> peaks = new ArrayList<>();
        for(int i=0;i<data.length;i++)
            if(data[i]>Double.NEGATIVE_INFINITY)
                peaks.add(i);

        // peakPointer starts at -1 because the loop increments it before reading, so the first
        // candidate read is position 0; peakCount is the last valid position.
        int peakCount = peaks.size()-1, peakPointer = -1;
        // Both hold the last data index; the first clips window ends, the second marks the
        // endpoint that is never reported.
        int dataLengthInclusive = data.length-1, dataLengthExclusive=data.length-1;
        // Index into peakIn of the most recently accepted peak, -1 while none; this relies on
        // peakIn being empty on entry, which every caller here ensures by passing a new list.
        int previousPeakIndex = -1;
        // The loop stops when candidates run out or when the count of accepted peaks reaches the
        // last data index.
        while (peakPointer < peakCount && previousPeakIndex < dataLengthExclusive) {
            peakPointer++; // Moving on..
            int currentPeak  = peaks.get(peakPointer);
            int minWindowValue = Math.max(0, currentPeak - window);

            if (previousPeakIndex >= 0) {
                // End of the exclusion zone: the previous peak's index plus window, capped at
                // data.length - 2.
                int skippedEvaluation = Math.min(peakIn.get(previousPeakIndex)+ window, dataLengthExclusive-1);
                if (currentPeak < skippedEvaluation) { // Still inside the previous peak's window
                    // Inside that zone the pointer moves one further candidate ahead, passing over
                    // any candidate at index 0, and the search ends when none remain; the new
                    // candidate is still tested in full, and one within window of an accepted peak
                    // cannot pass since that peak is strictly higher.
                    do {
                        peakPointer++;
                        if (peakPointer < peaks.size()) {
                            if (peaks.get(peakPointer) == 0) {
                                continue;
                            }
                            currentPeak = peaks.get(peakPointer);
                            break;
                        }
                        else {
                            return;
                        }
                    } while (true);
                }
            }
            // The window runs from currentPeak - window to currentPeak + window, clipped to the
            // array; e.g. with 100 samples, window 10 and currentPeak 5 it covers indices 0 to 15,
            // 16 samples.
            double windowDataLength = Math.min(currentPeak + window, dataLengthInclusive) - minWindowValue + 1;
            double[] slicedArray = new double[(int)windowDataLength];
            System.arraycopy(data, minWindowValue, slicedArray, 0, slicedArray.length);
            // The candidate's own slot is set to negative infinity so the strict comparison below
            // does not fail against itself.
            slicedArray[currentPeak - minWindowValue] = Double.NEGATIVE_INFINITY;

            // The first and last samples are skipped only after the slice is built, so they still
            // advance the pointer but are never reported.
            if (currentPeak == 0 || currentPeak == dataLengthExclusive) {
                continue;
            }
            boolean isMax = true;
            for (int i = 0; i < slicedArray.length; i++) {
                // The test is strict and negated, so an equal neighbour (a flat top) or a NaN
                // anywhere in the window rejects the candidate.
                if (!(data[currentPeak] > slicedArray[i] + 0.0))   {
                    isMax = false;
                    break;
                }
            }
            if (isMax) {
                // Advanced only on acceptance, keeping it equal to peakIn.size() - 1.
                previousPeakIndex++;
                peakIn.add(currentPeak);
                peakAmp.add(data[currentPeak]);
            }
        }
    }

    /**
     * Locates the T wave between the end of the S wave and the start of the next Q wave.
     * <p>
     * Searches the sub-range {@code [endS, startnQ - 1]} for positive peaks; if none
     * (or only late ones) are found it flips polarity and retries. Once
     * {@code segment.T} is located it is widened to {@code startT}/{@code endT}.
     * It then detects the P (and U) waves in the remaining range
     * ({@link #findPWave(double[], ECGSegment)}) and zeroes the samples between
     * the detected waves.
     */
    private void findTWave(ECGSegment segment, double[] dataBand) throws VitalsLicenseException {
        // The search covers endS up to the sample before startnQ inclusive; diagnose calls this
        // only when startnQ > endS > 0, so the copy holds at least one sample.
        int min = segment.endS;
        int max = segment.startnQ - 1;
        double[] dataSegment = new double[max - min + 1];
        System.arraycopy(dataBand, min, dataSegment, 0, dataSegment.length);
        // For an inverted T the copy is negated so its trough is found as a positive peak;
        // dataBand itself is not negated.
        if (segment.TInverted) {
            for (int i = 0; i < dataSegment.length; i++)
                dataSegment[i] *= -1;
        }
        ArrayList<Double> peaks = new ArrayList<>();
        ArrayList<Integer> peakIdx = new ArrayList<>();
        // A peak here must exceed every sample within 10 samples (20 ms at 500 Hz) on each side.
        findPeaks(dataSegment, 10, peaks, peakIdx);
        // Negative peaks are dropped, iterating from the end so each removal leaves the unvisited
        // lower positions in place.
        int i = peaks.size() - 1;
        while (i >= 0) {
            if (peaks.get(i) < 0) {
                peaks.remove(i);
                peakIdx.remove(i);
            }
            i--;
        }

        if (peakIdx.size() > 0) {
            Extremum typical;
            // The largest remaining peak is the first choice; its position is relative to the
            // copy, hence the + min below.
            typical = Statistics.maxWithIndex(peaks);
            int maxIndex = peakIdx.get(typical.index);
            // It is accepted only in the first half of the range: with 100 samples a peak at 40
            // passes (40 < 60) while one at 60 does not.
            if (maxIndex < (dataSegment.length - maxIndex)) {
                segment.T = maxIndex + min;
            } else if (peaks.size() > 2) {
                segment.T = peakIdx.get(0) + min;
                segment.TInverted = false;
                while (peaks.size() > 2) {
                    peaks.remove(typical.index);
                    peakIdx.remove(typical.index);
                    typical = Statistics.maxWithIndex(peaks);
                    maxIndex = peakIdx.get(typical.index);
                    if (maxIndex < (dataSegment.length - maxIndex)) {
                        segment.T = maxIndex + min;
                        break;
                    }
                }
            } else {
                // With one or two peaks and the largest in the second half, an upright search is
                // retried once as inverted; the nested call does its own widening, P search and
                // zeroing, so this call returns unless it found neither a T nor any P, in which
                // case the first positive peak becomes an upright T.
                if (!segment.TInverted) {
                    segment.TInverted = true;
                    findTWave(segment, dataBand);
                    if (segment.T <= 0 && segment.P.size() == 0) {
                        segment.TInverted = false;
                        segment.T = peakIdx.get(0) + min;
                    } else {
                        return;
                    }
                }
            }

            // If TInverted was already set in the branch above, T keeps whatever value it had; a T
            // that is not positive ends the search without widening or P detection.
            if (segment.T <= 0) {
                return;
            }
            // startT walks left while each sample is higher than its left neighbour, down the
            // rising flank to the trough, not passing min, then steps back one sample to the
            // right; this reads unnegated dataBand.
            segment.startT = segment.T - 1;
            while (segment.startT > min && dataBand[segment.startT] > dataBand[segment.startT - 1]) {
                segment.startT--;
            }
            segment.startT = segment.startT + 1;
            // endT walks right down the falling flank while samples keep decreasing, stopping at
            // max, and then steps back one sample.
            segment.endT = segment.T + 1;
            while (segment.endT < max && dataBand[segment.endT] > dataBand[segment.endT + 1]) {
                segment.endT++;
            }
            segment.endT = segment.endT - 1;
            // Zeroes from endS up to two samples before startT; the change is made in the caller's
            // array, so the P search below and later beats in diagnose read the zeroed samples.
            for (int j = min; j < segment.startT - 1; j++) {
                dataBand[j] = 0;
            }

            // The P and U search runs on a copy from endT to max; findPWave shifts its results
            // back into dataBand positions by adding endT - 1.
            double[] mashedData = new double[max - segment.endT + 1];
            System.arraycopy(dataBand, segment.endT, mashedData, 0, mashedData.length);
            findPWave(mashedData, segment);
            // An empty P list means no candidate reached the findPWave threshold, so the copy is
            // negated and searched again with PInverted set.
            if (segment.P.size() <= 0) {
                segment.PInverted = true;
                for (int j = 0; j < mashedData.length; j++) {
                    mashedData[j] = mashedData[j] * -1;
                }
                findPWave(mashedData, segment);
            }
            // No P either way: the flag is cleared and the zeroing between waves is skipped.
            if (segment.P.size() == 0) {
                segment.PInverted = false;
                return;
            }
            // Samples between consecutive P waves are zeroed, from one after a P's end to two
            // before the next P's start.
            for (int j = 1; j < segment.P.size(); j++) {
                for (int k = segment.P.get(j - 1).endP + 1; k < segment.P.get(j).startP - 1; k++) {
                    dataBand[k] = 0;
                }
            }
            // findPWave clears T when it folds T into the P list, so this zeroing after T (and
            // after U, when present) up to the first P runs only while T survives.
            if (segment.T > 0) {
                int compoundMax;
                if (segment.U > 0) {
                    for (int k = segment.endT + 1; k < segment.startU - 1; k++) {
                        dataBand[k] = 0;
                    }
                    compoundMax = segment.endU + 1;
                } else {
                    compoundMax = segment.endT + 1;
                }
                for (int k = compoundMax; k < segment.P.get(0).startP - 1; k++) {
                    dataBand[k] = 0;
                }
            }
            // The tail from after the last P up to the sample before max is zeroed.
            for (int k = segment.P.get(segment.P.size() - 1).endP + 1; k < max; k++) {
                dataBand[k] = 0;
            }
            return;
        } else {
            // No positive peak at all: after an inverted attempt the flag is cleared and T stays
            // as it was; after an upright attempt the search is repeated inverted. Nested calls
            // run with TInverted set, and both recursive branches need it clear, so recursion
            // never goes deeper than one level.
            if (segment.TInverted) {
                segment.TInverted = false;
                return;
            } else {
                segment.TInverted = true;
                findTWave(segment, dataBand);
                return;
            }
        }
    }

    /**
     * Searches the range following the T wave for the U and P waves.
     * <p>
     * Uses a low amplitude threshold ({@code 2.5e-05}) to collect candidate peaks.
     * If there is more than one candidate and the largest lies in the first half of
     * the range it is taken as the U wave. Remaining candidates above 0.4x the
     * largest become P waves, whose {@code startP}/{@code endP} are found by slope
     * and crest counting. Finally overlapping starts are clipped, and U or T waves
     * lying close to the first P wave are moved into the P list.
     */
    private void findPWave(double[] dataRange, ECGSegment segment) throws VitalsLicenseException {
        ArrayList<Double> peaks = new ArrayList<>();
        ArrayList<Integer> peakIdx = new ArrayList<>();
        findPeaks(dataRange, 10, peaks, peakIdx);
        int i = peaks.size() - 1;
        while (i >= 0) {
            // Candidates below 2.5e-05 are removed, which also drops every negative peak.
            if (peaks.get(i) < 0.000025) {
                peaks.remove(i);
                peakIdx.remove(i);
            }
            i--;
        }
        // Nothing left: segment is unchanged, so findTWave can retry on the negated copy.
        if (peakIdx.size() <= 0) {
            return;
        } else {
            Extremum ecgTypical
                    = Statistics.maxWithIndex(peaks);
            // With two or more candidates and the largest in the first half of the range (position
            // < length - position), that largest one is taken as the U wave.
            if(peaks.size()>1) {
                if ((peakIdx.get(ecgTypical.index) < (dataRange.length - peakIdx.get(ecgTypical.index)))){
                    segment.U = peakIdx.get(ecgTypical.index);
                    segment.startU = segment.U;
                    // startU walks left while the sample is positive or its left neighbour is
                    // higher, stopping above index 2.
                    while (segment.startU > 2 && (dataRange[segment.startU] > 0 || dataRange[segment.startU] < dataRange[segment.startU - 1])) {
                        segment.startU--;
                    }
                    // endU walks right while samples keep falling, stopping before the last
                    // sample.
                    segment.endU = segment.U + 1;
                    while (segment.endU < dataRange.length - 1 && dataRange[segment.endU] > dataRange[segment.endU + 1]) {
                        segment.endU++;
                    }
                    // Range positions become dataBand positions by adding endT - 1, the same shift
                    // used for each P below.
                    segment.U += segment.endT - 1;
                    segment.startU += segment.endT - 1;
                    segment.endU += segment.endT - 1;
                    // The U candidate is removed and the largest of the rest becomes the reference
                    // for the 40 % cut.
                    peaks.remove(ecgTypical.index);
                    peakIdx.remove(ecgTypical.index);
                    ecgTypical = Statistics.maxWithIndex(peaks);
                }
            }
            i = peakIdx.size() - 1;
            while (i >= 0) {
                // Candidates at or below 40 % of the reference are dropped, e.g. with a reference
                // of 0.5 anything up to 0.2; the reference itself always survives. Iterating from
                // the end and inserting at the front leaves segment.P in ascending position order.
                if (peaks.get(i) <= ecgTypical.value*0.4) {
                    peaks.remove(i);
                    peakIdx.remove(i);
                } else {
                    ECGP P = new ECGP();
                    P.P = peakIdx.get(i);
                    P.startP = P.P - 1;
                    P.crests = 0;
                    // startP walks left until it reaches a negative sample lower than its left
                    // neighbour, stopping above index 1; each positive sample on the way whose
                    // left neighbour is higher counts as a crest.
                    while (P.startP > 1 && !(dataRange[P.startP] < 0 && dataRange[P.startP] < dataRange[P.startP - 1])) {
                        if (dataRange[P.startP] > 0 && dataRange[P.startP] < dataRange[P.startP - 1]) {
                            P.crests++;
                        }
                        P.startP--;
                    }

                    P.endP = P.P + 1;
                    // endP walks right while the sample is negative or still falling, stopping
                    // before the last sample.
                    while (P.endP < dataRange.length - 1 && (dataRange[P.endP] < 0 || dataRange[P.endP] > dataRange[P.endP + 1])) {
                        P.endP++;
                    }
                    // The wave width is expressed as a rate: 500 x 60 / width, so a 50-sample wave
                    // gives 600. The width is at least 2 because startP begins left of P and endP
                    // right of it.
                    P.bpm = Math.round(this.sampleRate * 60.0 / (P.endP - P.startP));
                    P.P += segment.endT - 1;
                    P.startP += segment.endT - 1;
                    P.endP += segment.endT - 1;

                    segment.P.add(0, P);
                    if (P.crests > 0) {
                        segment.PCrestsFound = true;
                    }

                    // P_BPM sums per-wave rates here and is divided by the final wave count at the
                    // end.
                    segment.P_BPM += P.bpm;
                }
                i--;
            }

            // Walking from the last wave back, a start that overlaps its predecessor's end is
            // clipped to that end; the first wave is clipped to endU when U exists and overlaps
            // it, otherwise to endT when it starts before endT.
            i = segment.P.size() - 1;
            while (i >= 0) {
                int min = 0;
                if (i == 0) {
                    if (segment.endU > 0 && segment.P.get(i).startP < segment.endU) {
                        min = segment.endU;
                    } else if (segment.P.get(i).startP < segment.endT) {
                        min = segment.endT;
                    } else {
                        i--;
                        continue;
                    }
                } else if (segment.P.get(i).startP < segment.P.get(i - 1).endP) {
                    min = segment.P.get(i - 1).endP;
                } else {
                    i--;
                    continue;
                }
                segment.P.get(i).startP = min;

                i--;
            }


            if (segment.P.size() > 0) {
                // Without a U but with several P waves, the earliest P becomes U and its rate is
                // taken back out of the sum.
                if (segment.U <= 0 && segment.P.size() > 1) {
                    segment.startU = segment.P.get(0).startP;
                    segment.U = segment.P.get(0).P;
                    segment.endU = segment.P.get(0).endP;
                    segment.P_BPM -= segment.P.get(0).bpm;
                    segment.P.remove(0);
                }
                // A U that ends less than 5 samples before the first P starts is moved to the
                // front of the P list, with its rate added, and its own fields cleared.
                if (segment.U > 0 && (segment.P.get(0).startP - segment.endU) < 5) {
                    ECGP U = new ECGP();
                    U.startP = segment.startU;
                    U.P = segment.U;
                    U.endP = segment.endU;
                    U.bpm = Math.round(this.sampleRate * 60.0 / (U.endP - U.startP));
                    segment.P_BPM += U.bpm;
                    segment.P.add(0,U);
                    segment.startU=0;
                    segment.U=0;
                    segment.endU=0;
                }

                // Likewise, when the first P starts less than 30 samples (60 ms at 500 Hz) after
                // endT, T is moved into the P list and cleared, which is why findTWave checks T
                // again afterwards.
                if ((segment.P.get(0).startP - segment.endT) <30) {
                    ECGP T = new ECGP();
                    T.startP =segment.startT;
                    T.P = segment.T;
                    T.endP = segment.endT;
                    T.bpm = Math.round(this.sampleRate * 60.0 / (T.endP - T.startP));
                    segment.P_BPM += T.bpm;
                    segment.P.add(0,T);
                    segment.startT=0;
                    segment.T=0;
                    segment.endT=0;
                }

                // Mean rate over all waves now in the list, including a folded U or T, rounded to
                // a whole number.
                segment.P_BPM /= segment.P.size();
                segment.P_BPM =  Math.round(segment.P_BPM);}
        }
    }

    /**
     * R-peak detector.
     * <p>
     * Applies a derivative filter, normalizes and squares the result and integrates
     * it with a moving window, then applies adaptive thresholds on the integrated
     * envelope and on the raw signal (with search-back for missed beats and
     * rejection of T-wave-like peaks). Detected R offsets and their amplitudes are
     * appended to {@code rPeakIn} and {@code rPeakAmp} respectively.
     */
    private void detectQrsPeaks(double[] scaledArray, ArrayList<Double> rPeakAmp, ArrayList<Integer> rPeakIn) throws VitalsLicenseException {
        // Works on a copy, so scaledArray is read but never changed.
        double[] filteredData = new double[scaledArray.length];
        System.arraycopy(scaledArray, 0, filteredData, 0, filteredData.length);

        // Convolve the data with a derivative filter
        double[] derivativeFilter = {-0.125, -0.25, 0, 0.25, 0.125};
        // Full convolution appends 4 samples, so after this step filteredData positions trail
        // scaledArray positions by 2.
        filteredData = convolve(filteredData, derivativeFilter);

        // Normalize and square the result
        Extremum ecgAmplitude = Statistics.maxWithIndexOfArray(filteredData);
        for (int i = 0; i < filteredData.length; i++) {
            filteredData[i] /= ecgAmplitude.value;
            filteredData[i] *= filteredData[i];
        }

        // Compute a moving average
        int movingWindow = (int) Math.round(movingWindowFraction * this.sampleRate);
        double[] movingAverageFilter = new double[movingWindow];
        for (int i = 0; i < movingWindow; i++) {
            movingAverageFilter[i] = 1.0;
        }
        // Summing over the window and dividing by its width gives a running mean; full convolution
        // adds movingWindow - 1 more samples, so envelope peaks lag the raw R wave, which is why
        // the raw R is searched in a window before each envelope offset.
        filteredData = convolve(filteredData, movingAverageFilter);

        for (int i = 0; i < filteredData.length; i++) {
            filteredData[i] /= movingWindow;
        }

        //Peaks that are at least some distance apart
        ArrayList<Double> qrsPeaks = new ArrayList<>();
        ArrayList<Integer> qrsOffsets = new ArrayList<>();
        // Envelope peaks must be at least 0.2 s (100 samples) apart.
        findPeaks(filteredData, (int) (this.sampleRate * 0.2), qrsPeaks, qrsOffsets);

        // Starting levels: signal at a third of the maximum and noise at half the mean, for both
        // the envelope (signalLevel, noiseLevel) and the raw trace (movingWindowL, movingWindowN);
        // the noise trackers eighty4Cap and threshold84 start from the noise levels.
        double signalLevel = Statistics.maxWithIndexOfArray(filteredData).value * 1.0 / 3;
        double noiseLevel = Statistics.meanOfArray(filteredData) * 1.0 / 2;
        double movingWindowL = Statistics.maxWithIndexOfArray(scaledArray).value * 1 / 3;
        double movingWindowN = Statistics.meanOfArray(scaledArray) * 1 / 2;
        double eighty4Cap = movingWindowN;
        double threshold84 = noiseLevel;
        double interval = 0.0;
        double regularInterval = 0.0;
        double rawThreshold = movingWindowL;
        double threshold = signalLevel;
        // Width of the raw R search window before each envelope peak, 75 samples.
        int beatStartSign = (int) Math.round(this.sampleRate * 0.15);
        // rrPeaks and rrOffsets hold accepted envelope peaks; theRPeak and theRPeakOffsets collect
        // peaks classed as noise.
        ArrayList<Double> rrPeaks = new ArrayList<>();
        ArrayList<Integer> rrOffsets = new ArrayList<>();
        ArrayList<Double> theRPeak = new ArrayList<>();
        ArrayList<Integer> theRPeakOffsets = new ArrayList<>();

        for (int i = 0; i < qrsPeaks.size(); i++) {
            Extremum rPeak = null;
            double rrInterval;
            // For most candidates the raw R is the maximum in the window ending at the envelope
            // offset; its index is made relative to the window start here and added back when the
            // R is recorded.
            if ((qrsOffsets.get(i) - beatStartSign) > 0 && qrsOffsets.get(i) < scaledArray.length) {
                rPeak = Statistics.maxWithIndexInRange(scaledArray, qrsOffsets.get(i) - beatStartSign - 1, qrsOffsets.get(i));
                rPeak.index = rPeak.index - (qrsOffsets.get(i) - beatStartSign - 1);
            } else if (i == 0) {
                rPeak = Statistics.maxWithIndexInRange(scaledArray, 0, qrsOffsets.get(i));
            } else if (qrsOffsets.get(i) < scaledArray.length - 1) {
                // Do nothing
            } else {
                // A candidate at or past the last raw sample, which the convolution tails allow,
                // is searched up to the end of scaledArray.
                rPeak = Statistics.maxWithIndexInRange(scaledArray, qrsOffsets.get(i) - beatStartSign - 1, scaledArray.length - 1);
                rPeak.index = rPeak.index - (qrsOffsets.get(i) - beatStartSign - 1);
            }

            // Once nine beats are accepted, the mean of their last eight gaps is the reference
            // interval; with a mean of 400 samples a latest RR between 369 and 463 counts as
            // regular, while 360 (at most 368) halves both thresholds.
            if (rrPeaks.size() >= 9) {
                double[] previousRR = new double[9];
                for (int j = 1; j <= previousRR.length; j++) {
                    previousRR[previousRR.length - j] = rrOffsets.get(rrOffsets.size() - j);
                }
                previousRR = Statistics.differences(previousRR);
                interval = Statistics.meanOfArray(previousRR);
                // The latest RR is the gap between the two most recent accepted beats.
                rrInterval = rrOffsets.get(rrOffsets.size() - 1) - rrOffsets.get(rrOffsets.size() - 2);
                if (rrInterval <= 0.92 * interval || rrInterval >= 1.16 * interval) {
                    threshold = threshold * 0.5;
                    rawThreshold = rawThreshold * 0.5;
                } else {
                    regularInterval = interval;
                }
                // interval then becomes the most recent regular mean, or 0 while none has been
                // seen, which disables the search-back and the 0.4-interval test.
                if (regularInterval > 0) {
                    interval = regularInterval;
                } else if (interval != 0 || regularInterval != 0) {
                    interval = 0.0;
                }
            }

            // Search back for a missed beat after a long RR gap
            if (interval > 0 && qrsOffsets.get(i) - rrOffsets.get(rrOffsets.size() - 1) >= Math.round(1.66 * interval)) {
                int thirtySixCap = (int) Math.round(this.sampleRate * 0.2);
                Extremum rPLower = Statistics.maxWithIndexInRange(
                        filteredData,
                        rrOffsets.get(rrOffsets.size() - 1) + thirtySixCap - 1,
                        qrsOffsets.get(i) - thirtySixCap);
                double rPWMax = rPLower.value;
                int peakShift = rPLower.index - (rrOffsets.get(rrOffsets.size() - 1) + thirtySixCap - 1);
                int searchPoint = rrOffsets.get(rrOffsets.size() - 1) + thirtySixCap + peakShift - 1;
                if (rPWMax > noiseLevel) {
                    rrPeaks.add(rPWMax);
                    rrOffsets.add(searchPoint);
                    // The raw R of a search-back beat is the maximum in the 75 samples before
                    // searchPoint, ending at the last sample when searchPoint lies past the end.
                    int vs = (int) Math.round(this.sampleRate * 0.15);
                    if (searchPoint <= scaledArray.length - 1) {
                        rPLower = Statistics.maxWithIndexInRange(
                                scaledArray,
                                searchPoint - vs, searchPoint);
                    } else {
                        rPLower = Statistics.maxWithIndexInRange(
                                scaledArray,
                                searchPoint - vs, scaledArray.length - 1);
                    }
                    rPLower.index = rPLower.index - (searchPoint - vs);
                    // Search-back beats record the raw R only above movingWindowN and move their
                    // levels with weight 0.25 instead of 0.125.
                    if (rPLower.value > movingWindowN) {
                        rPeakIn.add(searchPoint - vs + (rPLower.index - 1));
                        rPeakAmp.add(rPLower.value);
                        movingWindowL = 0.25 * rPLower.value + 0.75 * movingWindowL;
                    }
                    signalLevel = 0.25 * rPWMax + 0.75 * signalLevel;
                }
            }

            boolean is84Beat = false;
            // A candidate above threshold within 0.36 s (180 samples) of the last beat, once three
            // beats exist, is tested as a possible T wave.
            if (qrsPeaks.get(i) >= threshold) {
                if (rrPeaks.size() >= 3) {
                    int nonRRInterval = (int) Math.round(this.sampleRate * 0.36);
                    // Math.round(37.5) gives a 38-sample slope window.
                    int derivativeWinSize = (int) Math.round(this.sampleRate * 0.075);
                    rrInterval = qrsOffsets.get(i) - rrOffsets.get(rrOffsets.size() - 1);
                    if (rrInterval <= nonRRInterval) {
                        double offsetReductRateSt = Statistics.meanOfArray(
                                Arrays.copyOfRange(
                                        filteredData,
                                        qrsOffsets.get(i) - derivativeWinSize,
                                        qrsOffsets.get(i) + 1));
                        double offsetReductRateEnd = Statistics.meanOfArray(
                                Arrays.copyOfRange(
                                        filteredData,
                                        rrOffsets.get(rrOffsets.size() - 1) - derivativeWinSize,
                                        rrOffsets.get(rrOffsets.size() - 1)));
                        // It is classed as noise when its mean envelope slope is at most half that
                        // of the previous beat, or when it lies within 0.4 interval of it; e.g.
                        // 150 samples after a beat with interval 400 is inside 160.
                        if (Math.abs(offsetReductRateSt) <= Math.abs(offsetReductRateEnd * 0.5) || (qrsOffsets.get(i) - rrOffsets.get(rrOffsets.size() - 1)) <= Math.round(0.4 * interval)) {
                            // Treated as a T wave, i.e. noise
                            theRPeak.add(qrsPeaks.get(i));
                            theRPeakOffsets.add(qrsOffsets.get(i));
                            // T-wave candidates pull both noise trackers 1/8 of the way toward
                            // their values.
                            eighty4Cap = 0.125 * rPeak.value + 0.875 * eighty4Cap;
                            threshold84 = 0.125 * qrsPeaks.get(i) + 0.875 * threshold84;
                            is84Beat = true;
                        }
                    }
                }
            }
            // Accepted beats join rrPeaks; the raw R is kept only if it reaches rawThreshold and
            // lies beyond the first beatStartSign samples, and both signal levels move 1/8 toward
            // the new peak.
            if (!is84Beat && qrsPeaks.get(i) >= threshold) {
                rrPeaks.add(qrsPeaks.get(i));
                rrOffsets.add(qrsOffsets.get(i));
                if (rPeak.value >= rawThreshold && qrsOffsets.get(i) > beatStartSign) {
                    rPeakIn.add(qrsOffsets.get(i) - beatStartSign + (rPeak.index - 1));
                    rPeakAmp.add(rPeak.value);
                    movingWindowL = 0.125 * rPeak.value + 0.875 * movingWindowL;
                }
                signalLevel = 0.125 * qrsPeaks.get(i) + 0.875 * signalLevel;
            } else if (!(noiseLevel <= qrsPeaks.get(i)) || !(qrsPeaks.get(i) < threshold)) {
                if (qrsPeaks.get(i) < noiseLevel) {
                    theRPeak.add(qrsPeaks.get(i));
                    theRPeakOffsets.add(qrsOffsets.get(i));
                    eighty4Cap = 0.125 * rPeak.value + 0.875 * eighty4Cap;
                    threshold84 = 0.125 * qrsPeaks.get(i) + 0.875 * threshold84;
                }
            } else {
                // Values between noiseLevel and threshold move the noise trackers without being
                // recorded.
                eighty4Cap = 0.125 * rPeak.value + 0.875 * eighty4Cap;
                threshold84 = 0.125 * qrsPeaks.get(i) + 0.875 * threshold84;
            }

            // Adapt the thresholds
            if (threshold84 != 0.0 || signalLevel != 0.0) {
                // The threshold sits a quarter of the way from noise to signal: signal 0.8 and
                // noise 0.2 give 0.35, and noiseLevel becomes half of that, 0.175.
                threshold = threshold84 + Math.abs(signalLevel - threshold84) * 0.25;
                noiseLevel = threshold * 0.5;
            }
            if (eighty4Cap != 0.0 || movingWindowL != 0.0) {
                // The raw-trace threshold adapts the same way from eighty4Cap and movingWindowL.
                rawThreshold = eighty4Cap + Math.abs(movingWindowL - eighty4Cap) * 0.25;
                movingWindowN = rawThreshold * 0.5;
            }

        }
    }

    /**
     * Removes peaks whose amplitude lies above {@code threshold} (when
     * {@code retainGreater} is true) or below it (when false) and zeroes the
     * samples around them.
     * <p>
     * An outlier at the end zeroes from 40 samples after the previous peak to the
     * end of the trace, one at the start zeroes from 40 samples before the next peak
     * back to the beginning, and one in between zeroes the span between its
     * neighbours. Indices of zeroed samples are appended to {@code supressedData}
     * so the caller can drop them.
     */
    private static void suppressPeaks(double[] data, ArrayList<Double> amplitudes, ArrayList<Integer> indexes, ArrayList<Integer> supressedData, double threshold,  boolean retainGreater) {
        ArrayList<Integer> ecgPeaksToSupress = new ArrayList<>();
        // Positions are collected in ascending order and handled from the last, so removing a peak
        // never shifts a position still waiting to be handled.
        for(int i=0;i<amplitudes.size();i++){
            if(retainGreater){
                if (amplitudes.get(i) > threshold) {
                    ecgPeaksToSupress.add(i);
                }
            }
            if(!retainGreater){
                if (amplitudes.get(i) < threshold) {
                    ecgPeaksToSupress.add(i);
                }
            }

        }
        while (ecgPeaksToSupress.size() > 0) {
            int wantedIndex = ecgPeaksToSupress.get(ecgPeaksToSupress.size() - 1);

            // A peak that is currently last (and not the only one) zeroes from the smaller of its
            // own index and the previous peak + 40 to the end; e.g. previous 1000 and last 1500
            // zero from 1040.
            if (wantedIndex > 0 && wantedIndex == indexes.size() - 1) {
                int minMarkScaler = indexes.get(indexes.size() - 1);
                while (minMarkScaler > (indexes.get(indexes.size() - 2) + 40)) {
                    minMarkScaler--;
                }
                for (int i = minMarkScaler; i < data.length; i++) {
                    // Indices can repeat across calls; diagnose only uses them to mark samples, so
                    // repeats change nothing.
                    supressedData.add(i);
                    data[i] = 0;
                }
                indexes.remove(indexes.size() - 1);
                amplitudes.remove(amplitudes.size() - 1);
            } else if (wantedIndex == 0 && indexes.size() > 0) {
                int maxMarkScaler = indexes.get(0);
                while (maxMarkScaler < (indexes.get(1) - 40)) {
                    maxMarkScaler++;
                }
                for (int i = maxMarkScaler; i >= 0; i--) {
                    supressedData.add(i);
                    data[i] = 0;
                }
                indexes.remove(0);
                amplitudes.remove(0);
            } else {
                // Any other peak zeroes the samples strictly between its two neighbours.
                int minPosition = indexes.get(wantedIndex - 1) + 1;
                int maxPosition = indexes.get(wantedIndex + 1) - 1;
                for (int i = minPosition; i <= maxPosition; i++) {
                    supressedData.add(i);
                    data[i] = 0;
                }

                indexes.remove(wantedIndex);
                amplitudes.remove(wantedIndex);
            }
            ecgPeaksToSupress.remove(ecgPeaksToSupress.size() - 1);
        }
    }

    /**
     * Reports whether a message of logLevel1 is printed. NONE prints nothing and VERBOSE
     * everything; otherwise the configured level enables itself and the levels declared before it,
     * e.g. ERROR enables INFO, WARN and ERROR but not DEBUG.
     */
    private boolean isLogEnabled(LogLevel logLevel1){
        if(this.logLevel== LogLevel.NONE){
            return false;
        }else if(this.logLevel== LogLevel.VERBOSE){
            return true;
        }else if(logLevel1== LogLevel.INFO && this.logLevel==LogLevel.INFO){
            return true;
        }else if((logLevel1==LogLevel.INFO ||logLevel1==LogLevel.WARN)&&this.logLevel==LogLevel.WARN ){
            return true;
        }else if((logLevel1==LogLevel.INFO ||logLevel1==LogLevel.WARN || logLevel1==LogLevel.ERROR)&&this.logLevel==LogLevel.ERROR ){
            return true;
        }else if((logLevel1==LogLevel.INFO ||logLevel1==LogLevel.WARN || logLevel1==LogLevel.ERROR || logLevel1==LogLevel.DEBUG)&&this.logLevel==LogLevel.DEBUG ){
            return true;
        }
        return false;
    }

    /**
     * Designs a filter of the given order and type for the normalized cut-off
     * frequencies in {@code sines} and applies it to {@code data}.
     */
    private static double[] applyFilter(int order, double[] sines, FilterDesign.FilterType type,  double[] data) throws VitalsLicenseException {
        ArrayList<Double> aCoeffArr = new ArrayList<>();

        // design returns one coefficient set and fills aCoeffArr with the other; both go to
        // CurveFitter.fit in the same (b, a) order as the fixed stages in filterSamples.
        double[] bCoeffs = FilterDesign.design(order, sines, type, aCoeffArr);

        // Convert aCoeffs to a double[] from ArrayList
        double[] aCoeffs = new double[aCoeffArr.size()];
        for (int i = 0; i < aCoeffs.length; i++) {
            aCoeffs[i] = aCoeffArr.get(i);
        }
        aCoeffArr.clear();
        return CurveFitter.fit(bCoeffs,aCoeffs, data);
    }

    /**
     * Discrete linear convolution of {@code x} and {@code y} returning a vector of
     * length {@code x.length + y.length - 1}. Used to apply FIR kernels (smoothing,
     * derivative) to the signal.
     */
    private static double[] convolve(double[] x,double[] y) {
        // z[i] is the sum of x[k] * y[i - k] over valid k; e.g. x = {1, 2, 3} and y = {1, 1} give
        // {1, 3, 5, 3}.
        double[] z = new double[x.length + y.length - 1];

        int offset = y.length - 1;

        for (int i = 0; i < z.length; i++) {
            double sum = 0;
            // x_i indexes y and y_i indexes x: y is read backwards from min(i, y.length - 1) while
            // x is read forwards from max(0, i - offset).
            int xStart = y.length - 1 - Math.max(0, offset - i);
            int xStartMin = Math.max(0, i - offset);
            for (int x_i = xStart, y_i =  xStartMin; (x_i >= 0) && (y_i < x.length); x_i--, y_i++) {
                sum += x[y_i] * y[x_i];
            }
            z[i] = sum;
        }
        return z;
    }

    /**
     * Zeroes samples whose value lies above {@code r14Typical} (when
     * {@code retainGreater} is true) or below it (when false).
     * <p>
     * Such samples after the last R peak zero the trace from 40 samples after that
     * peak to the end; samples before the first R peak zero it from 40 samples
     * before that peak back to the beginning; samples between two R peaks zero the
     * span between them and drop the left peak. Zeroed sample indices are appended
     * to {@code supressedData}.
     */
    private static void suppressPeaksBeyond(double[] data, ArrayList<Double> amplitudes, ArrayList<Integer> indexes, ArrayList<Integer> supressedData, double r14Typical,  boolean retainGreater) {
        ArrayList<Integer> ecgPeaksToSupress = new ArrayList<>();
        // Unlike suppressPeaks, every sample beyond the limit is collected, not only peaks, in
        // ascending order.
        for(int i=0;i<data.length;i++){
            if(retainGreater){
                if (data[i] > r14Typical) {
                    ecgPeaksToSupress.add(i);
                }
            }
            if(!retainGreater){
                if (data[i] < r14Typical) {
                    ecgPeaksToSupress.add(i);
                }
            }

        }
        // Each pass takes the last remaining outlier sample and clears every outlier its zeroing
        // covers; R peaks are removed only in the between-peaks case.
        while (indexes.size () > 0 && ecgPeaksToSupress.size() > 0) {
            // After the last R: zeroing starts at the smaller of the outlier and last R + 40 and
            // runs to the end; e.g. last R 2000 and outlier 2100 zero from 2040, and outliers from
            // 2040 on are dropped.
            if (ecgPeaksToSupress.get(ecgPeaksToSupress.size() - 1) > indexes.get(indexes.size()-1)) {
                int minMarkScaler = ecgPeaksToSupress.get(ecgPeaksToSupress.size() - 1);
                while (minMarkScaler > (indexes.get(indexes.size()-1) + 40)) {
                    minMarkScaler--;
                }
                while (ecgPeaksToSupress.size() > 0 && ecgPeaksToSupress.get(ecgPeaksToSupress.size() - 1) >= minMarkScaler) {
                    ecgPeaksToSupress.remove(ecgPeaksToSupress.size() - 1);
                }
                for (int i = minMarkScaler; i < data.length; i++) {
                    supressedData.add(i);
                    data[i] = 0;
                }

            }
            else if (ecgPeaksToSupress.get(ecgPeaksToSupress.size() - 1) < indexes.get(0)) {
                // Before the first R: zeroing runs from the larger of the outlier and first R - 40
                // back to sample 0, which covers every outlier still listed.
                int maxMarkScaler = ecgPeaksToSupress.get(ecgPeaksToSupress.size() - 1);
                while (maxMarkScaler < (indexes.get(0) - 40)) {
                    maxMarkScaler++;
                }
                while (ecgPeaksToSupress.size() > 0 && ecgPeaksToSupress.get(ecgPeaksToSupress.size() - 1) <= maxMarkScaler) {
                    ecgPeaksToSupress.remove(ecgPeaksToSupress.size() - 1);
                }
                for (int i = maxMarkScaler; i >= 0; i--) {
                    supressedData.add(i);
                    data[i] = 0;
                }
            }
            else {
                // Between two R peaks: the pair enclosing the outlier is found, outliers from the
                // left R on are dropped, samples from one after the left R to two before the right
                // R are zeroed, and the left R is removed.
                for(int i=0;i<indexes.size()-1;i++){
                    if(ecgPeaksToSupress.get(ecgPeaksToSupress.size() - 1)> indexes.get(i) && ecgPeaksToSupress.get(ecgPeaksToSupress.size() - 1)< indexes.get(i+1)){
                        int maxPosition = indexes.get(i+1);
                        while (ecgPeaksToSupress.size() > 0 && ecgPeaksToSupress.get(ecgPeaksToSupress.size() - 1) >= indexes.get(i)) {
                            ecgPeaksToSupress.remove(ecgPeaksToSupress.size() - 1);
                        }
                        for (int j = indexes.get(i) + 1; j < maxPosition - 1; j++) {
                            supressedData.add(j);
                            data[j] = 0;
                        }
                        indexes.remove(i);
                        amplitudes.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Makes the next call to {@link #filterSamples(ArrayList)} rebuild the padding
     * buffer, so that a new ECG stream can be processed from scratch.
     */
    public final void reset() {
        needsPadding = true;
    }

    /**
     * Filters a window of live ECG samples.
     * <p>
     * Prepends a padding buffer of {@code sampleRate / 2} samples (initially copies
     * of the first input sample), applies two second-order IIR filters, a low-pass
     * and a high-pass filter, subtracts a smoothed trend and returns
     * {@code sampleRate} filtered samples. The padding buffer is then refilled from
     * the current input.
     *
     * @param tempWave the raw ECG samples; at least {@code sampleRate} are required
     * @return a new list of filtered samples, or an empty list on error
     */
    public final synchronized ArrayList<Double> filterSamples(ArrayList<Double> tempWave) {
        long startProcessTime = System.currentTimeMillis();
        try {
            // Check if the input samples are sufficient to compute
            if (tempWave.size() < this.sampleRate) {
                throw new IllegalArgumentException("Samples too less to compute");
            }

            // If padding is required, pad the start of the samples with the first input
            if (needsPadding) {
                // 250 copies of the first sample at 500 Hz.
                padBuffer = new ArrayList<>(this.sampleRate / 2);
                for (int i = 0; i < this.sampleRate / 2; i++) {
                    padBuffer.add(tempWave.get(0));
                }
                needsPadding = false;
            }

            // Prepend the pad buffer to the input samples
            double[] dataBand = new double[tempWave.size() + padBuffer.size()];
            for (int i = 0; i < padBuffer.size(); i++) {
                dataBand[i] = padBuffer.get(i);
            }
            for (int i = padBuffer.size(); i < dataBand.length; i++) {
                dataBand[i] = tempWave.get(i - padBuffer.size());
            }

            // Two fixed second-order recursive stages applied in sequence through CurveFitter.fit
            // as (b, a) pairs with a leading a-coefficient of 1.
            double[] bCoeffs1 = {0.9911, -1.6036, 0.9911};
            double[] aCoeffs1 = {1.0, -1.6036, 0.9822};
            dataBand = CurveFitter.fit(bCoeffs1, aCoeffs1, dataBand);

            double[] bCoeffs2 = {0.9893, -1.4424, 0.9893};
            double[] aCoeffs2 = {1.0, -1.4424, 0.9787};
            dataBand = CurveFitter.fit(bCoeffs2, aCoeffs2, dataBand);

            // Low-pass filter
            double[] sines2 = {40.0 / (this.sampleRate / 2), 0.0};
            dataBand = applyFilter(filterOrder, sines2, FilterDesign.FilterType.LOWPASS,  dataBand);

            // High-pass filter
            sines2[0] = 0.01 / (this.sampleRate / 2);
            dataBand = applyFilter(filterOrder, sines2, FilterDesign.FilterType.HIGHPASS,  dataBand);

            // Smoothed trend of the filtered signal
            double[] bCoeffs3 = {0.0133, 0.0};
            double[] aCoeffs3 = {1.0, -0.9867};
            double[] ecgFilteredTrend = CurveFitter.fit(bCoeffs3, aCoeffs3, dataBand);

            // Remove the trendline from the filtered data to create a flat isoelectric line
            ArrayList<Double> tempWaveOut = new ArrayList<>();
            // Only the sampleRate samples that follow the pad are returned; e.g. 600 input samples
            // still give 500 outputs.
            for (int i = 0; i < this.sampleRate; i++) {
                tempWaveOut.add(dataBand[padBuffer.size() + i] - ecgFilteredTrend[padBuffer.size() + i]);
            }

            // Refill the pad buffer from the current input
            for (int i = padBuffer.size(); i < this.sampleRate; i++) {
                // Input samples 250 to 499 become the pad for the next call, so the next window is
                // preceded by the second half of this call's first sampleRate samples.
                padBuffer.set(i - padBuffer.size(), tempWave.get(i));
            }

            // Return the filtered data
            return tempWaveOut;
        } catch (ArrayIndexOutOfBoundsException ai) {
            // Handle index out of bounds errors
            ai.printStackTrace();
            // The stack trace above prints at every log level; this line only when ERROR output is
            // enabled.
            if (isLogEnabled(LogLevel.ERROR)) {
                System.out.println("ArrayIndexOutOfBoundsException:" + ai.getMessage());
            }
            // Return an empty list in case of an error
            return new ArrayList<>();
        } catch (Exception e) {
            // Handle general exceptions
            e.printStackTrace();
            if (isLogEnabled(LogLevel.ERROR)) {
                System.out.println("Exception:" + e.getMessage());
            }
            // Return an empty list in case of an error
            return new ArrayList<>();
        } finally {
            // Calculate and log processing time
            this.processTime = (System.currentTimeMillis() - startProcessTime) / 1000d;
            if (isLogEnabled(LogLevel.DEBUG)) {
                System.out.println("Process time (seconds) - ECG:" + this.processTime);
            }
        }
    }

    /**
     * Analyzes a buffered ECG trace.
     * <p>
     * Zeroes and drops artefacts around outlying peaks, detects the QRS complexes,
     * measures the waves and intervals of each beat and derives the rhythm
     * diagnosis, combined with bit operations.
     *
     * @param tempWave input samples from the device; at least {@code 3 * sampleRate} are required
     * @return the analysis result, marked {@link ECGData.ECG_DIAGNOSIS#INVALID_ECG} on error
     */
    public final synchronized ECGData analyze(ArrayList<Double> tempWave) {
        long startProcessTime = (System.currentTimeMillis());
        // A short input throws inside the try, so at 500 Hz fewer than 1500 samples are reported
        // as INVALID_ECG instead of escaping.
        try {
            // Check if there are enough samples to compute
            if (tempWave.size() < this.sampleRate * 3) {
                // Throw an exception if there are not enough samples
                throw new IllegalArgumentException("Samples too less to compute");
            }
            // diagnose edits its array in place, so the copy keeps tempWave itself unchanged.
            double[] dataBand = new double[tempWave.size()];
            for (int i = 0; i < tempWave.size(); i++) {
                dataBand[i] = tempWave.get(i);
            }

            return diagnose(dataBand);
        } catch (ArrayIndexOutOfBoundsException ai) {
            // Handle specific exceptions where applicable
            ai.printStackTrace();
            if (isLogEnabled(LogLevel.ERROR)) {
                System.out.println("ArrayIndexOutOfBoundsException:" + ai.getMessage());
            }
            // Return an invalid ECG data object in case of an error
            ECGData zo = new ECGData();
            // Only DiagnosedCondition is set; the other fields keep their ECGData defaults.
            zo.DiagnosedCondition = ECGData.ECG_DIAGNOSIS.INVALID_ECG.getValue();
            return zo;
        } catch (Exception e) {
            // Handle general exceptions
            e.printStackTrace();
            if (isLogEnabled(LogLevel.ERROR)) {
                System.out.println("Exception:" + e.getMessage());
            }
            // Return an invalid ECG data object in case of an error
            ECGData zo = new ECGData();
            zo.DiagnosedCondition = ECGData.ECG_DIAGNOSIS.INVALID_ECG.getValue();
            return zo;
        } finally {
            // Calculate and log processing time
            this.processTime = (System.currentTimeMillis() - startProcessTime) / 1000d; // in seconds
            if (isLogEnabled(LogLevel.DEBUG)) {
                System.out.println("Process time (seconds) - ECG:" + this.processTime);
            }
        }
    }

    /**
     * Runs the full pipeline on one trace: removes amplitude outliers, deletes the zeroed samples,
     * finds R peaks with detectQrsPeaks, measures each RR interval and then sets diagnosis bits
     * per segment and overall. It returns early with ASYSTOLE, POSSIBLE_ABNORMALITY or INVALID_ECG
     * when too little signal or too few beats remain, and segment positions refer to the cleaned
     * array stored in result.ECG.
     */
    private ECGData diagnose(double[] dataBand) throws VitalsLicenseException {
        ArrayList<Double> rPeakAmp = new ArrayList<>();
        ArrayList<Integer> rPeakOffsets = new ArrayList<>();
        ArrayList<Integer> supressedData = new ArrayList<>();
        // Coarse R candidates on the raw trace, at least sampleRate / 2 = 250 samples apart.
        findPeaks(dataBand, this.sampleRate / 2, rPeakAmp, rPeakOffsets);
        for(int i = rPeakAmp.size() - 1; i >= 0; i--){
            // Candidates under 0.00025 are discarded, which leaves only positive amplitudes.
            if(rPeakAmp.get(i)<0.00025){
                rPeakAmp.remove(i);
                rPeakOffsets.remove(i);
            }
        }
        // Fixed outer limit of 2.42 for the first two passes.
        double r14Typical = 2.42;
        if (rPeakAmp.size() > 0) {
            // Remove peaks above the fixed upper limit
            suppressPeaks(dataBand, rPeakAmp, rPeakOffsets, supressedData,  r14Typical, true);
        }

        if (rPeakAmp.size() > 0) {
            // Remove peaks below the fixed lower limit
            suppressPeaks(dataBand, rPeakAmp, rPeakOffsets, supressedData, -r14Typical, false);
        }

        if (rPeakAmp.size() > 0) {
            // Then peaks more than two standard deviations above the mean go; e.g. mean 1.0 and
            // deviation 0.1 give 1.2. The next pass reuses that same limit against the reduced
            // set.
            double std = Statistics.standardDeviation(rPeakAmp);
            double mean = Statistics.mean(rPeakAmp);
            r14Typical = mean + 2 * std;
            suppressPeaks(dataBand, rPeakAmp, rPeakOffsets, supressedData, r14Typical, true);
        }
        if (rPeakAmp.size() > 0) {
            // Repeat to remove a second set of outliers
            suppressPeaks(dataBand, rPeakAmp, rPeakOffsets, supressedData, r14Typical, true);
        }
        if (rPeakAmp.size() > 0) {
            // Next, any sample, not only a peak, above that limit is zeroed around the nearest R
            // peaks.
            suppressPeaksBeyond(dataBand, rPeakAmp, rPeakOffsets, supressedData, r14Typical, true);
        }
        if (rPeakAmp.size() > 0) {
            // Finally samples below minus the largest remaining amplitude are handled the same
            // way; e.g. a largest R of 1.1 targets samples under -1.1.
            Extremum rSeparated = Statistics.maxWithIndex(rPeakAmp);
            suppressPeaksBeyond(dataBand, rPeakAmp, rPeakOffsets, supressedData,  -rSeparated.value, false);
        }

        ECGData result = new ECGData();
        // When no R survives, result.ECG stays empty.
        if (rPeakAmp.size() <= 0) {
            // No peaks left: flat line
            result.DiagnosedCondition = ECGData.ECG_DIAGNOSIS.ASYSTOLE.getValue();
            result.DiagnosedCondition |= ECGData.ECG_DIAGNOSIS.POSSIBLE_ABNORMALITY.getValue();
            return result;
        } else {
            // Every zeroed position gets the marker and all marker samples are then skipped, so
            // repeated indices do no harm; the kept samples are joined end to end, shifting later
            // positions left, and a raw sample equal to 22342 would be dropped as well.
            for (int i = 0; i < supressedData.size(); i++) {
                dataBand[supressedData.get(i)] = 22342; //MARK FOR ELIMINATION FROM LATER SEARCHES
            }
            r14Typical = 22342;//MARK FOR ELIMINATION FROM LATER SEARCHES
            ArrayList<Double> realData = new ArrayList<>();
            supressedData.clear();
            for (int i = 0; i < dataBand.length; i++) {
                if (dataBand[i] == r14Typical) {
                    continue;
                }
                realData.add(dataBand[i]);
            }
            dataBand = new double[realData.size()];
            for (int i = 0; i < realData.size(); i++) {
                dataBand[i] = realData.get(i);
            }

            // result.ECG is filled before findTWave zeroes parts of dataBand, so it keeps the
            // cleaned, unzeroed trace.
            for (int i = 0; i < dataBand.length; i++) {
                result.ECG.add(dataBand[i]);
            }
            rPeakAmp.clear();
            rPeakOffsets.clear();
            // Less than 2 s (1000 samples at 500 Hz) left after cleaning.
            if (realData.size() < this.sampleRate * 2) {
                // Too little usable signal left
                result.DiagnosedCondition = ECGData.ECG_DIAGNOSIS.POSSIBLE_ABNORMALITY.getValue();
                return result;
            }
            detectQrsPeaks(dataBand, rPeakAmp, rPeakOffsets);
            if (rPeakAmp.size() <= 0 || rPeakOffsets.size() <= 0) {
                // No QRS complexes found
                result.DiagnosedCondition = ECGData.ECG_DIAGNOSIS.POSSIBLE_ABNORMALITY.getValue();
                rPeakAmp.clear();
                rPeakOffsets.clear();
                return result;
            }
            Extremum thisGroupHasLarge = Statistics.maxWithIndex(rPeakAmp);
            Extremum epYX = thisGroupHasLarge;
            // R peaks under half the largest are dropped; e.g. with a largest of 1.2 anything
            // under 0.6 goes.
            r14Typical = (epYX.value * 0.5);// half of the largest R amplitude
            int i = rPeakAmp.size() - 1;
            while (i >= 0) {
                if (rPeakAmp.get(i) < r14Typical) {
                    rPeakAmp.remove(i);
                    rPeakOffsets.remove(i);
                }
                i--;
            }
            // Scans neighbouring pairs from the end down to the pair starting at index 2; the rate
            // is 60 x sampleRate / gap, so a gap under 60 samples exceeds 500 per minute, and the
            // later peak is removed only if it is below half the largest amplitude.
            for (int b = rPeakOffsets.size() - 2; b > 1; b--) {
                // Beats per minute between neighbouring R peaks
                double RRInterval = 1.0 / ((rPeakOffsets.get(b + 1) - rPeakOffsets.get(b)) / (double) this.sampleRate / 60);
                while (b >= 0 && RRInterval > 500) {
                    int next = b + 1;
                    if (!(rPeakAmp.get(next) < r14Typical)) {
                        break;
                    }
                    rPeakOffsets.remove(next);
                    rPeakAmp.remove(next);
                    RRInterval = 1.0 / ((rPeakOffsets.get(next) - rPeakOffsets.get(b)) / (double) this.sampleRate / 60);
                    b--;
                }
            }
            ArrayList<Double> PRInterval = new ArrayList<>();//ArrayList of durations in seconds
            ArrayList<Double> HRV = new ArrayList<>();//ArrayList of durations in seconds
            ArrayList<Double> BPM = new ArrayList<>();//ArrayList of beats per minute
            ArrayList<Double> HRV_MLLS = new ArrayList<>();//ArrayList of durations in seconds
            // j walks the RR intervals, each iteration building one ECGSegment from R[j-1] to
            // R[j]; totBeats sums interval lengths in samples and totP the P waves found.
            int j = 1, totBeats = 0, totP = 0;
            while (j < rPeakOffsets.size()) {
                int newVectRs = rPeakOffsets.get(j - 1);
                int dVectRs = rPeakOffsets.get(j);
                // An R offset lower than its predecessor produces no segment.
                if (dVectRs < newVectRs) {
                    j = j + 1;
                    continue;
                }
                double sss = dVectRs * 1.0 / this.sampleRate;//GET SECONDS - RR INTERVAL FIRST STEP
                double sss1 = newVectRs * 1.0 / this.sampleRate;//GET SECONDS - RR INTERVAL SECOND STEP
                // RR duration in seconds, later used for RRMean, SDNN and the deviation SD.
                HRV_MLLS.add(sss - sss1);
                ECGSegment ecgSegment = new ECGSegment();
                // The Q search stops at the R before the previous one, or at sample 0 for the
                // first interval.
                int GET_Q_DATA_AVAILABLE = 0;
                if (j > 1) {
                    GET_Q_DATA_AVAILABLE = rPeakOffsets.get(j - 2);
                }
                // From the sample before R, qIndex moves left while the sample is positive or its
                // left neighbour is lower, stopping at a non-positive sample whose left neighbour
                // is at least as high; the increment puts Q just right of it.
                int qIndex = newVectRs - 1;
                while (qIndex > GET_Q_DATA_AVAILABLE && (dataBand[qIndex] > 0 || dataBand[qIndex - 1] < dataBand[qIndex])) {
                    qIndex--;
                }
                qIndex++;
                ecgSegment.Q = qIndex;
                if (qIndex > GET_Q_DATA_AVAILABLE && dataBand[qIndex] < 0) {
                    ecgSegment.Q = qIndex;
                }
                // startQ moves left while its left neighbour is higher, climbing the slope that
                // leads into Q, bounded by the same limit.
                ecgSegment.startQ = ecgSegment.Q - 1;
                while (ecgSegment.startQ > GET_Q_DATA_AVAILABLE && dataBand[ecgSegment.startQ - 1] > dataBand[ecgSegment.startQ]) {
                    ecgSegment.startQ--;
                }

                ecgSegment.startR = newVectRs;
                ecgSegment.endR = dVectRs;
                // S starts at R and moves right while the sample is positive or still falling,
                // bounded by one before the next R; the increment after the loop puts S one past
                // the stop.
                ecgSegment.S = newVectRs; //BEGINNING OF S
                while (ecgSegment.S < dVectRs - 1) {
                    if (dataBand[ecgSegment.S] > 0 || dataBand[ecgSegment.S] > dataBand[ecgSegment.S + 1]) {
                        ecgSegment.S++;
                    } else {
                        break;
                    }
                }
                ecgSegment.S++;
                // S counts only if it lies before the next R and is negative; otherwise endS is 0,
                // which later disables the T search and the QRS width.
                if (dVectRs > ecgSegment.S && dataBand[ecgSegment.S] < 0) {
                    ecgSegment.endS = ecgSegment.S; //END OF S
                    while (dataBand[ecgSegment.endS] > 0) {
                        ecgSegment.endS += 1; //END OF S
                    }
                } else {
                    ecgSegment.endS = 0; //END OF S
                }
                // nQ walks left from before the next R while it is past the interval midpoint and
                // the sample is positive or its left neighbour is lower; the increment puts it one
                // past the stop.
                ecgSegment.nQ = dVectRs - 1;//Q wave of the next beat
                while (ecgSegment.nQ > newVectRs + (dVectRs - newVectRs) / 2 && (dataBand[ecgSegment.nQ] > 0 || dataBand[ecgSegment.nQ] > dataBand[ecgSegment.nQ - 1])) {
                    ecgSegment.nQ--;
                }
                ecgSegment.nQ++;
                // The next Q is kept only if it lies beyond half the next R's absolute index and
                // is negative; startnQ then walks left to the first sample of that negative dip.
                if (ecgSegment.nQ > dVectRs / 2 && dataBand[ecgSegment.nQ] < 0) {
                    ecgSegment.startnQ = ecgSegment.nQ - 1;
                    while (dataBand[ecgSegment.startnQ] < 0) {
                        ecgSegment.startnQ--;
                    }
                    ecgSegment.startnQ++;
                } else {
                    ecgSegment.nQ = 0;
                }

                // findTWave needs both bounds, with endS before startnQ.
                if (ecgSegment.endS > 0 && ecgSegment.startnQ > 0 && ecgSegment.startnQ > ecgSegment.endS) {
                    findTWave(ecgSegment, dataBand);
                    if (ecgSegment.endT > 0) {
                        result.SegmentsWithT++;
                    }
                    if (ecgSegment.endU > 0) {
                        result.SegmentsWithU++;
                    }
                }


                // Per-beat rate from the RR length: 400 samples at 500 Hz give 75 per minute, and
                // HRV holds 0.8 s.
                int newVectBPM = dVectRs - newVectRs;
                totBeats += newVectBPM;
                ecgSegment.BPM = Math.round(this.sampleRate * 60.0 / (double) newVectBPM);
                // result.BPM accumulates here and is averaged after the loop.
                result.BPM += ecgSegment.BPM;
                BPM.add(Double.valueOf(ecgSegment.BPM));
                ecgSegment.HRV = (1 / (double) this.sampleRate) * (newVectBPM);
                HRV.add(ecgSegment.HRV);

                totP += ecgSegment.P.size();
                if (ecgSegment.P.size() == 0) {
                    result.SegmentsWithNoP++;
                } else if (ecgSegment.P.size() > 1) {
                    result.SegmentsWithMoreThanOneP++;
                }

                // QRS width in seconds from startQ to endS, set only when both Q and endS were
                // found.
                if (ecgSegment.Q > 0 && ecgSegment.endS > 0) {
                    ecgSegment.QRS = (1 / (double) this.sampleRate) * (ecgSegment.endS - ecgSegment.startQ);
                }
                // Accepted widths are 0.06 to 0.12 s, 30 to 60 samples at 500 Hz; a width of 0 is
                // irregular as well.
                if (ecgSegment.QRS < 0.06 || ecgSegment.QRS > 0.12) {
                    ecgSegment.IrregularQRS = true;
                }
                if (ecgSegment.QRS == 0) {
                    result.SegmentsWithNoQRS++;
                }
                if (ecgSegment.QRS > 0 && ecgSegment.QRS < 0.06) {
                    result.SegmentsWithShortQRS++;
                }
                if (ecgSegment.QRS > 0.12) {
                    result.SegmentsWithWideQRS++;
                }
                // QT spans startQ to endT, set only when Q and endT are positive.
                if (ecgSegment.Q > 0 && ecgSegment.endT > 0) {
                    ecgSegment.QT = (double) (1 / (double) this.sampleRate) * (ecgSegment.endT - ecgSegment.startQ);
                }
                // Check that the T wave was found after the end of S
                if (ecgSegment.endT > 0 && ecgSegment.endS > 0 && ecgSegment.endT > ecgSegment.endS) {
                    // ST spans endS to endT, in samples and in seconds.
                    ecgSegment.STS = ecgSegment.endT - ecgSegment.endS;
                    ecgSegment.ST = (1 / (double) this.sampleRate) * (ecgSegment.endT - ecgSegment.endS);
                }
                // PR runs from the start of the last P in the segment, the one nearest the next R,
                // to startnQ; PRS counts samples from that P's end. More than 0.2 s (100 samples)
                // counts as prolonged.
                if (ecgSegment.P.size() > 0 && ecgSegment.startnQ > 0) {
                    ecgSegment.PRS = ecgSegment.startnQ - ecgSegment.P.get(ecgSegment.P.size() - 1).endP;
                    ecgSegment.PR = (1 / (double) this.sampleRate) * (ecgSegment.startnQ - ecgSegment.P.get(ecgSegment.P.size() - 1).startP);
                    PRInterval.add(ecgSegment.PR);
                    if (ecgSegment.PR > 0.2) {
                        result.SegmentsWithProlongedPR++;
                    }
                }

                // startI and endI mark the segment span, beginning at startQ when one was found.
                ecgSegment.startI = newVectRs;
                if (ecgSegment.startQ > 0) {
                    ecgSegment.startI = ecgSegment.startQ;
                }
                ecgSegment.endI = dVectRs;
                result.ecgSegment.add(ecgSegment);
                // Collects flags already set on the segment; the classification pass below adds
                // more bits.
                result.DiagnosedCondition |= ecgSegment.DiagnosedCondition;
                j = j + 1;
            }
            // Fewer than two segments replace every flag gathered so far with INVALID_ECG.
            if (result.ecgSegment.size() < 2) {
                result.DiagnosedCondition = ECGData.ECG_DIAGNOSIS.INVALID_ECG.getValue();
                return result;
            }
            // RR durations within 20 % of the median are regular; a median of 0.8 s gives 0.64 to
            // 0.96 s.
            r14Typical = Statistics.median(HRV);
            double hrvLow = r14Typical * 0.80;
            double hrvHigh = r14Typical * 1.20;
            // Same 20 % band around the median PR; with no PR measured the band collapses to 0 to
            // 0.
            r14Typical = 0.0;
            if (PRInterval.size() > 0) {
                r14Typical = Statistics.median(PRInterval);
            }
            double prLow = r14Typical * 0.80;//20% decrement
            double prHigh = r14Typical * 1.20;//20% increment

            // Whole seconds covered by the RR intervals, by integer division: 4600 samples give 9.
            int SAMPLE_TIME = (int) (totBeats / this.sampleRate);//TOTAL TIME RECORDED IN SECONDS
            // Reference P counts of 4 and 350/60 per second, truncated; 9 s gives 36 and 52.
            int MIN_REFERENCE_VALUE_P = (SAMPLE_TIME * 240) / 60;
            int MAX_REFERENCE_VALUE_P = (SAMPLE_TIME * 350) / 60;
            result.SampleTime = SAMPLE_TIME;
            for (i = 0; i < result.ecgSegment.size(); i++) {
                ECGSegment ecgSegment = result.ecgSegment.get(i);
                // Segments outside either band are counted toward the 10 % thresholds below.
                if (ecgSegment.PR < prLow || ecgSegment.PR > prHigh) {
                    ecgSegment.IrregularPR = true;
                    result.SegmentsWithIrregularPR++;
                }
                if (ecgSegment.HRV < hrvLow || ecgSegment.HRV > hrvHigh) {
                    ecgSegment.IrregularRhythm = true;
                    result.SegmentsWithIrregularRhythm++;
                }

                if (i > 0) {
                    // Counts segments whose PR is longer than the previous segment's.
                    if (result.ecgSegment.get(i - 1).PR < result.ecgSegment.get(i).PR) {
                        result.SegmentsWithIncreasingPR++;
                    }
                }
            }

            // Thresholds are a share of the segment count, truncated, plus one; with 12 segments
            // 10 % gives 2, so the flag needs at least 3 irregular segments.
            int PERCENT_10P = (int) (result.ecgSegment.size() * 0.10) + 1;
            if (result.SegmentsWithIrregularRhythm > PERCENT_10P) {
                result.IrregularRhythm = true;
            }
            if (result.SegmentsWithIrregularPR > PERCENT_10P) {
                result.IrregularPR = true;
            }
            // With 12 segments these give 9 (70 %), 3 (20 %), 5 (40 %) and 7 (50 %).
            int PERCENT_70P = (int) (result.ecgSegment.size() * 0.70) + 1;
            int PERCENT_70P_REVISION = (int) (result.ecgSegment.size() * 0.70) + 1;
            int ABILITY_TO_DETECT_P = (int) (result.ecgSegment.size() * 0.20) + 1;
            int PERCENT_40P = (int) (result.ecgSegment.size() * 0.40) + 1;
            int PERCENT_40P_REVISION = (int) (result.ecgSegment.size() * 0.40) + 1;
            int PERCENT_20P_REVISION = (int) (result.ecgSegment.size() * 0.20) + 1;
            int PERCENT_50P = (int) (result.ecgSegment.size() * 0.50) + 1;

            // Sample standard deviation of the RR intervals
            double SD = 0;
            // Sample deviation with n - 1; HRV_MLLS has one entry per segment and at least two
            // segments exist here, so the divisor is at least 1.
            if (HRV_MLLS.size() > 0) {
                double mean = Statistics.mean(HRV_MLLS);
                for (i = 0; i < HRV_MLLS.size(); i++) {
                    SD += Math.pow(mean - HRV_MLLS.get(i), 2);
                }
                SD /= HRV_MLLS.size() - 1;
                SD = Math.sqrt(SD);
            }
            // Average of per-segment rates, rounded.
            result.BPM /= result.ecgSegment.size();
            result.BPM = Math.round(result.BPM);

            result.RRMean = (double)Statistics.mean(HRV_MLLS) * 1000; // average RR interval in ms
            result.SDNN = (double)Statistics.standardDeviation(HRV_MLLS) * 1000; // standard deviation of RR intervals in ms
            result.SDNNL = "ms"; // Unit of RR interval is in milliseconds
            // Both operands are ints, so the span is truncated to whole seconds before storing;
            // 4321 samples give 8.
            result.TotalRRDurationInSec = (rPeakOffsets.get(rPeakOffsets.size() - 1)
                    - rPeakOffsets.get(0)) / this.sampleRate;
            result.HRV = Statistics.mean(HRV);
            // When QRS problems, irregular PR and irregular rhythm each reach the 40 % threshold
            // and fewer P waves than the lower reference were found, only POSSIBLE_ABNORMALITY is
            // added and the per-segment classification is skipped.
            if (result.SegmentsWithNoQRS
                    + result.SegmentsWithShortQRS
                    + result.SegmentsWithWideQRS >= PERCENT_40P_REVISION
                    && result.SegmentsWithIrregularPR >= PERCENT_40P_REVISION
                    && result.SegmentsWithIrregularRhythm >= PERCENT_40P_REVISION
                    && totP < MIN_REFERENCE_VALUE_P) {
                result.DiagnosedCondition = result.DiagnosedCondition
                        | ECGData.ECG_DIAGNOSIS.POSSIBLE_ABNORMALITY
                        .getValue();
                return result;
            }

            for (i = 0; i < result.ecgSegment.size(); i++) {
                ECGSegment ecgSegment = result.ecgSegment.get(i);
                // && binds tighter than ||, so this is either (irregular rhythm, more P waves than
                // the upper reference and many multi-P segments) or (RR deviation above 0.1 s with
                // more P waves than the lower reference).
                if (result.IrregularRhythm
                        && totP > MAX_REFERENCE_VALUE_P
                        && result.SegmentsWithMoreThanOneP > PERCENT_40P
                        || (SD > 0.1 && totP > MIN_REFERENCE_VALUE_P)) {
                    ecgSegment.DiagnosedCondition = ecgSegment.DiagnosedCondition
                            | ECGData.ECG_DIAGNOSIS.ATRIAL_FIBRILLATION
                            .getValue();
                    ecgSegment.DiagnosedCondition = ecgSegment.DiagnosedCondition
                            | ECGData.ECG_DIAGNOSIS.POSSIBLE_ABNORMALITY
                            .getValue();
                } else if (result.SegmentsWithT >= PERCENT_40P_REVISION
                        || totP <= MIN_REFERENCE_VALUE_P
                        || totP >= MAX_REFERENCE_VALUE_P) {
                    // Both PR rules need a long PR in most segments and in this one, plus more
                    // than one P here; they differ in whether PR grew in over half the segments or
                    // in fewer than the 20 % threshold.
                    if (result.SegmentsWithIncreasingPR > PERCENT_50P
                            && result.SegmentsWithProlongedPR > PERCENT_50P
                            && (ecgSegment.P.size() > 1)
                            && ecgSegment.PR > 0.2) {
                        ecgSegment.DiagnosedCondition = ecgSegment.DiagnosedCondition
                                | ECGData.ECG_DIAGNOSIS.POSSIBLE_ABNORMALITY
                                .getValue();
                    } else if (result.SegmentsWithIncreasingPR < PERCENT_20P_REVISION
                            && result.SegmentsWithProlongedPR > PERCENT_50P
                            && (ecgSegment.P.size() > 1)
                            && ecgSegment.PR > 0.2) {
                        ecgSegment.DiagnosedCondition = ecgSegment.DiagnosedCondition
                                | ECGData.ECG_DIAGNOSIS.POSSIBLE_ABNORMALITY
                                .getValue();
                    } else if ((result.SegmentsWithMoreThanOneP
                            + result.SegmentsWithNoP > ABILITY_TO_DETECT_P
                            && result.SegmentsWithShortQRS > PERCENT_70P
                            && ecgSegment.QRS < 0.06
                            && ecgSegment.P.size() != 1
                            && ecgSegment.BPM < 50)
                            || (result.SegmentsWithMoreThanOneP
                            + result.SegmentsWithNoP > ABILITY_TO_DETECT_P
                            && result.SegmentsWithShortQRS > PERCENT_70P
                            && ecgSegment.QRS < 0.06
                            && ecgSegment.P.size() != 1
                            && (ecgSegment.BPM > 90 && ecgSegment.BPM < 151))
                            || (!result.IrregularRhythm
                            && result.SegmentsWithMoreThanOneP
                            + result.SegmentsWithNoP > PERCENT_40P
                            && result.SegmentsWithShortQRS
                            + result.SegmentsWithWideQRS > PERCENT_70P
                            && (ecgSegment.QRS < 0.06 || ecgSegment.QRS > 0.12)
                            && ecgSegment.P.size() != 1 && (ecgSegment.BPM > 150))) {
                        ecgSegment.DiagnosedCondition = ecgSegment.DiagnosedCondition
                                | ECGData.ECG_DIAGNOSIS.POSSIBLE_ABNORMALITY
                                .getValue();
                    } else if ((!result.IrregularRhythm)
                            && ((result.SegmentsWithWideQRS > PERCENT_70P_REVISION
                            && result.SegmentsWithMoreThanOneP
                            + result.SegmentsWithNoP > ABILITY_TO_DETECT_P && ecgSegment.P.size() != 1)
                            && ecgSegment.QRS > 0.12 && ecgSegment.BPM < 50)
                            || (result.SegmentsWithWideQRS > PERCENT_70P_REVISION
                            && result.SegmentsWithMoreThanOneP
                            + result.SegmentsWithNoP > ABILITY_TO_DETECT_P && ecgSegment.P.size() != 1)
                            && ecgSegment.QRS > 0.12
                            && ecgSegment.BPM > 119 && ecgSegment.BPM < 151
                            || (result.IrregularRhythm
                            && result.SegmentsWithWideQRS > 0 && result.SegmentsWithMoreThanOneP
                            + result.SegmentsWithNoP > PERCENT_40P
                            && ecgSegment.QRS > 0.12)
                            || (result.IrregularRhythm
                            && result.IrregularPR
                            && result.SegmentsWithShortQRS > 0 && ecgSegment.QRS <= 0.06)
                            || (result.IrregularPR && result.SegmentsWithShortQRS > PERCENT_70P
                            && ecgSegment.P.size() == 1 && ecgSegment.QRS < 0.06)
                            || (result.SegmentsWithProlongedPR > PERCENT_50P
                            && ecgSegment.PR > 0.2 && ecgSegment.P.size() == 1)) {
                        ecgSegment.DiagnosedCondition = ecgSegment.DiagnosedCondition
                                | ECGData.ECG_DIAGNOSIS.POSSIBLE_ABNORMALITY
                                .getValue();
                    }
                } else {
                    ecgSegment.DiagnosedCondition = ecgSegment.DiagnosedCondition
                            | ECGData.ECG_DIAGNOSIS.ATRIAL_FLUTTER.getValue();
                    ecgSegment.DiagnosedCondition = ecgSegment.DiagnosedCondition
                            | ECGData.ECG_DIAGNOSIS.POSSIBLE_ABNORMALITY
                            .getValue();
                }
                // Rate bits need both the overall rate and this segment's rate beyond the limit,
                // so a segment gets at most one of them.
                if (result.BPM < 50 && (ecgSegment.BPM < 50)) {
                    ecgSegment.DiagnosedCondition = ecgSegment.DiagnosedCondition
                            | ECGData.ECG_DIAGNOSIS.BRADYCARDIA.getValue();
                } else if ((result.BPM > 90 && ecgSegment.BPM > 90)) {
                    ecgSegment.DiagnosedCondition = ecgSegment.DiagnosedCondition
                            | ECGData.ECG_DIAGNOSIS.TACHYCARDIA.getValue();
                }
                result.DiagnosedCondition = result.DiagnosedCondition
                        | ecgSegment.DiagnosedCondition;
            }

            // The P cleanup runs only when the combined flags equal exactly one of these three
            // values.
            if (result.DiagnosedCondition == ECGData.ECG_DIAGNOSIS.NORMAL
                    .getValue()
                    || result.DiagnosedCondition == ECGData.ECG_DIAGNOSIS.BRADYCARDIA
                    .getValue()
                    || result.DiagnosedCondition == ECGData.ECG_DIAGNOSIS.TACHYCARDIA
                    .getValue()) {
                /*For normal, bradycardia and tachycardia results, reassign extra P waves to T and U*/
                for (i = 0; i < result.ecgSegment.size(); i++) {
                    // In a segment with several P waves the earliest fills a missing T (counted in
                    // SegmentsWithT), the next fills a missing U, and all but the last P are then
                    // dropped, leaving the one nearest the next R.
                    if (result.ecgSegment.get(i).P.size() > 1) {
                        if (result.ecgSegment.get(i).T <= 0) {
                            result.ecgSegment.get(i).T = result.ecgSegment.get(i).P.get(0).P;
                            result.ecgSegment.get(i).startT = result.ecgSegment.get(i).P.get(0).startP;
                            result.ecgSegment.get(i).endT = result.ecgSegment.get(i).P.get(0).endP;
                            result.SegmentsWithT++;
                            result.ecgSegment.get(i).P.remove(0);
                            if (result.ecgSegment.get(i).P.size() == 1) {
                                result.SegmentsWithMoreThanOneP--;
                            }
                        }

                        if (result.ecgSegment.get(i).P.size() > 1 && result.ecgSegment.get(i).U <= 0) {
                            result.ecgSegment.get(i).U = result.ecgSegment.get(i).P.get(0).P;
                            result.ecgSegment.get(i).startU = result.ecgSegment.get(i).P.get(0).startP;
                            result.ecgSegment.get(i).endU = result.ecgSegment.get(i).P.get(0).endP;
                            result.ecgSegment.get(i).P.remove(0);

                            if (result.ecgSegment.get(i).P.size() == 1) {
                                result.SegmentsWithMoreThanOneP--;
                            }
                        }

                        while (result.ecgSegment.get(i).P.size() > 1) {
                            result.ecgSegment.get(i).P.remove(0);
                        }
                        // Every multi-P segment ends with one P, so the counter is set to zero
                        // once any has been handled.
                        result.SegmentsWithMoreThanOneP = 0;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Log levels controlling console output.
     */
    public enum LogLevel{
        NONE,//Default mode
        /**
         * isLogEnabled compares constants directly, so their declaration order does not change
         * which messages print.
         */
        INFO,
        WARN,
        ERROR,
        DEBUG,
        VERBOSE
    }
}
