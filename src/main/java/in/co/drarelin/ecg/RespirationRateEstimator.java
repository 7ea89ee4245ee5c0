/*
 * Estimates breathing rates, in cycles per minute, from successive batches of samples taken at 500
 * per second. estimateRates prepends the samples held back by the previous call and mirror-pads
 * the batch. It passes the batch through a 20 Hz low-pass and a 0.1 Hz high-pass filter built by
 * filter, then uses dominantFrequency to choose a final low-pass cutoff. It then finds alternating
 * peaks and troughs and turns the spacing between peaks into rates. The tail of each batch is
 * saved in sampleBuffer for the next call, so calls must come in time order; clearBuffer starts a
 * fresh stream.
 */
package in.co.drarelin.ecg;

import in.co.drarelin.math.CurveFitter;
import in.co.drarelin.math.Extremum;
import in.co.drarelin.math.FftUtils;
import in.co.drarelin.math.FilterDesign;
import in.co.drarelin.math.Statistics;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

import java.util.ArrayList;

public final class RespirationRateEstimator {
	public enum LogLevel {
		NONE, INFO, WARN, ERROR, DEBUG, VERBOSE
	}

	static int sampleFactor = 4;

	LogLevel logLevel = LogLevel.NONE;
	/**
	 * Samples per second; every filter cutoff, the three-second minimum length and the conversion
	 * from interval to rate are derived from it.
	 */
	private int sampleRate = 500;
	public double baseline = 0, processTime = 0, offset = 0;

	/**
	 * Input samples held back from the previous call's tail and prepended to the next batch.
	 */
	ArrayList<Double> sampleBuffer = new ArrayList<Double>();
	ArrayList<Double> carryOver = new ArrayList<Double>();
	/**
	 * Result list returned by estimateRates; the same object is cleared and refilled on each call,
	 * so a caller that keeps it sees it change.
	 */
	ArrayList<Integer> rates = new ArrayList<Integer>();
	ArrayList<Integer> peakIndices = new ArrayList<>();
	ArrayList<Double> peakValues = new ArrayList<>();
	/**
	 * Set when fewer than two peaks survive; reset at the start of each estimate.
	 */
	public boolean lowQuality = false;

	/**
	 * Statistics.checkLicense may throw VitalsLicenseException, in which case no estimator is
	 * created.
	 */
	public RespirationRateEstimator() throws VitalsLicenseException {
		Statistics.checkLicense();
	}

	/**
	 * Returns true when the configured logLevel admits a message of level toCheck: INFO through
	 * DEBUG each admit themselves and the levels before them in the enum, VERBOSE admits all and
	 * NONE admits none. Example: with logLevel WARN, an ERROR message is refused and an INFO
	 * message passes.
	 */
	private boolean isLoggable(LogLevel toCheck) {
		if (logLevel == LogLevel.NONE)
			return false;
		else if (logLevel == LogLevel.VERBOSE)
			return true;
		else if (toCheck == LogLevel.INFO && logLevel == LogLevel.INFO)
			return true;
		else if ((toCheck == LogLevel.INFO || toCheck == LogLevel.WARN)
				&& logLevel == LogLevel.WARN)
			return true;
		else if ((toCheck == LogLevel.INFO || toCheck == LogLevel.WARN || toCheck == LogLevel.ERROR)
				&& logLevel == LogLevel.ERROR)
			return true;
		else if ((toCheck == LogLevel.INFO || toCheck == LogLevel.WARN
		    || toCheck == LogLevel.ERROR || toCheck == LogLevel.DEBUG)
		        && logLevel == LogLevel.DEBUG)
			return true;

		return false;
	}

	/**
	 * Designs a second-order filter of type t with normalized cutoffs c, given as fractions of the
	 * Nyquist rate (20 Hz at 500 samples per second gives 20 / 250 = 0.08). It takes b from the
	 * return value and a from the taps list that design fills, then runs the signal through
	 * CurveFitter.fit.
	 */
	private static double[] filter(double[] c, FilterDesign.FilterType t, double[] unfiltered)
	        throws VitalsLicenseException {
		ArrayList<Double> taps = new ArrayList<Double>();
		double[] a;
		double[] b = FilterDesign.design(2, c, t, taps); // 2 (order), c
		                                                          // (cut-off
		                                                          // frequency
		                                                          // vector),
		                                                          // t (filter
		                                                          // type)

		a = new double[taps.size()];

		for (int i = 0; i < a.length; i++)
			a[i] = taps.get(i);

		taps.clear();

		return CurveFitter.fit(b, a, unfiltered);
	}

	private static double dominantFrequency(double[] derivative)
	        throws VitalsLicenseException {
		double[] transform;
		double[] out;
		// Next power of two at or above the length, e.g. 4500 samples give 8192.
		int nearestPow = (int) Math.pow(2,
		        Math.ceil(Math.log(derivative.length) / Math.log(2.0))), i, np;

		// Holds nearestPow complex values as interleaved real and imaginary parts starting at
		// index 1, so slot 0 is left unused.
		out = new double[nearestPow * 2 + 1];

		for (i = 0; i < derivative.length; i++) {
			out[2 * i + 1] = derivative[i];
			out[2 * i + 2] = 0;
		}

		// Zero-pads the remaining complex slots up to the power-of-two size.
		for (i = derivative.length; i < nearestPow; i++) {
			out[2 * i + 1] = 0;
			out[2 * i + 2] = 0;
		}

		new FftUtils();
		FftUtils.fft(out, nearestPow);

		// Scales by the unpadded length, not by nearestPow.
		for (i = 0; i < nearestPow; i++) {
			out[2 * i + 1] /= derivative.length;
			out[2 * i + 2] /= derivative.length;
		}

		// Keeps only the first half plus one bins, the non-negative frequencies of a real input.
		np = nearestPow / 2 + 1;
		transform = FftUtils.magnitudes(np, out);

		Extremum peak = Statistics.maxWithIndexOfArray(transform);

		// The index of the largest magnitude is mapped through FftUtils.percentRamp(np);
		// estimateRates uses the result as a frequency in Hz.
		return FftUtils.percentRamp(np)[peak.index()];
	}

	public final void clearBuffer() {
		sampleBuffer.clear();
	}

	/**
	 * Synchronized because every call reads and rewrites the shared buffers and result lists. Any
	 * exception inside the work is caught and printed only when logging admits ERROR, so a failed
	 * call returns whatever rates were collected before the failure, possibly none.
	 */
	public synchronized final ArrayList<Integer> estimateRates(
	        ArrayList<Double> samples) {
		long startTime = System.currentTimeMillis();

		carryOver.clear();
		rates.clear();

		ArrayList<Double> ts;
		lowQuality = false;
		// sampleBuffer is emptied before the length check, so a batch rejected as too short is not
		// carried into the next call.
		ts = new ArrayList<Double>(sampleBuffer);
		sampleBuffer.clear();

		ts.addAll(samples);

		try {
			// At 500 samples per second this needs at least 1500 samples, three seconds.
			if (ts.size() < (sampleRate * 3)) {
				throw new IllegalArgumentException(
				        "Samples too less to compute");
			}

			// copy the list to an array with mirrored padding on both sides

			double[] padded = new double[ts.size() * 3];
			double[] u;
			double[] c = new double[2];
			double[] derivative;
			double[] upper;

			int i, j, q, r, p, l;
			double dominant;

			// Builds a reversed copy, the original, then a reversed copy; e.g. [a, b, c] becomes
			// [c, b, a, a, b, c, c, b, a]. The filters' start-up transients fall on the mirrored
			// thirds, which are dropped by the arraycopy below.
			for (i = 0; i < ts.size(); i++) {
				padded[i] = ts.get(ts.size() - i - 1);
				padded[ts.size() + i] = ts.get(i);
				padded[ts.size() * 2 + i] = ts.get(ts.size() - i - 1);
			}

			// apply low-pass filter to the array

			c[0] = 20.0 / ((double) sampleRate / 2.0);
			c[1] = 0.0;
			u = filter(c, FilterDesign.FilterType.LOWPASS, padded);

			// apply high-pass filter to the result of the low-pass filter

			c[0] = 0.1 / ((double) sampleRate / 2.0);
			c[1] = 0;
			derivative = filter(c, FilterDesign.FilterType.HIGHPASS, u);

			// perform fft to find out the dominant frequency

			dominant = dominantFrequency(derivative);

			// Places the cutoff 0.3 Hz above the dominant frequency, normalized by the Nyquist
			// rate of 250.
			c[0] = (dominant + 0.3) / (sampleRate / 2);
			c[1] = 0.0;
			u = filter(c, FilterDesign.FilterType.LOWPASS, derivative); // filter value

			derivative = new double[ts.size()]; // re-use this array

			// Keeps only the middle third, the part aligned with ts.
			System.arraycopy(u, ts.size(), derivative, 0, ts.size()); // remove
			                                                                   // the
			                                                                   // padding

			upper = new double[derivative.length];

			System.arraycopy(derivative, 0, upper, 0, derivative.length);

			// locate candidate maxima and minima of the filtered signal

			ArrayList<Integer> rising = Statistics
			        .findRisingZeroCrossings(upper);
			ArrayList<Integer> maxima = Statistics.filterBySign(rising,
			        upper, true);
			ArrayList<Integer> minima = Statistics.filterBySign(rising,
			        upper, false);

			peakIndices.clear();
			peakValues.clear();

			Extremum e;

			ArrayList<Integer> mw = new ArrayList<Integer>();
			ArrayList<Double> mwv = new ArrayList<Double>();
			ArrayList<Integer> nz = new ArrayList<Integer>();
			ArrayList<Double> nzv = new ArrayList<Double>();

			// For each pair of successive minima candidates, the search window starts at the first
			// maxima candidate inside it. The highest point in the window is recorded if positive.
			// The lowest point between the previous recorded maximum (or the window start) and
			// this one is recorded if negative.
			for (j = 1; j < minima.size(); j++) {
				p = minima.get(j - 1);
				r = minima.get(j);
				for (i = 0; i < maxima.size(); i++) {
					if (maxima.get(i) >= p && maxima.get(i) <= r) {
						p = maxima.get(i);
						break;
					}
				}

				e = Statistics.maxWithIndexInRange(upper, p, r);
				if (j == 1 || mw.size() <= 0)
					l = p;
				else
					l = mw.get(mw.size() - 1);

				p = e.index();
				if (e.value > 0) {
					mw.add(e.index());
					mwv.add(e.value);
				}

				e = Statistics.minWithIndexInRange(upper, l, p);
				if (e.value < 0) {
					nz.add(e.index());
					nzv.add(e.value);
				}
			}

			// keep a maximum only if a negative minimum lies between it and
			// the previous maximum
			q = 0;
			// The first maximum is always kept; q carries the previous maximum's index.
			for (i = 0; i < mw.size(); i++) {
				p = mw.get(i);
				boolean hasTrough = true;
				if (i != 0) {
					hasTrough = false;
					for (r = 0; r < nz.size(); r++) {
						if (nz.get(r) > q && nz.get(r) < p) {
							hasTrough = true;
							break;
						}
					}
				}

				if (hasTrough) {
					peakIndices.add(mw.get(i));
					peakValues.add(mwv.get(i));
				}

				q = p;
			}

			// If some maxima were dropped, a dropped maximum that is higher
			// replaces the previously kept peak.
			if (mw.size() != peakIndices.size()) {
				q = -1;
				for (i = 0; i < peakIndices.size(); i++) {
					q++;
					if (q <= mw.size()
					        && peakIndices.get(i) != mw.get(q)) {
						if (upper[mw.get(q)] > upper[mw.get(i)]) {
							peakIndices.set(i - 1, mw.get(q));
							peakValues.set(i - 1, mwv.get(q));
						}

						q++;
					}
				}
			}

			// eliminate points with less than 10% of the average as they would
			// be noise artifacts.

			double av = Statistics.mean(peakValues);

			// Walks backwards so removals do not shift indices still to be visited. Example:
			// values 10, 10 and 0.5 average 6.83, so 0.5 falls below 0.683 and is dropped.
			for (i = peakIndices.size() - 1; i >= 0; i--) {
				if (peakValues.get(i) < av * 0.1) {
					peakValues.remove(i);
					peakIndices.remove(i);
				}
			}

			// subtract the indices from one another to get the peak width.
			double[] peakWidths = new double[peakIndices.size()];
			for (i = 0; i < peakIndices.size(); i++)
				peakWidths[i] = peakIndices.get(i);
			if (peakWidths.length > 0)
				peakWidths = Statistics.differences(peakWidths);
			// Each gap is converted from samples to seconds and then to a rate: a gap of 1500
			// samples is 3 s, giving 60 / 3 = 20 per minute. Rates outside 7 to 80 are not
			// reported.
			for (i = 0; i < peakWidths.length; i++) {
				peakWidths[i] /= sampleRate;
				q = (int) Math.round(60.0 / peakWidths[i]);
				if (q > 6 && q < 81) {
					if (peakWidths[i] > 10)
						lowQuality = true;

					rates.add(q);
				}

				peakWidths[i] /= sampleRate;
			}

			if (peakIndices.size() < 2) // less than 2 peaks means low quality
			{
				lowQuality = true;
			}

			// calculate the array to carry over to the next set.
			// walk back over the trailing positive values and stop just before
			// the last non-positive point
			for (i = upper.length - 1; i >= 0; i--) {
				if (!(upper[i] > 0)) {
					i--;
					break;
				}
			}

			if (i > 0) {

				// Moves the cut back by 50 samples, or by 20 when the index is smaller, so the
				// next batch starts before the last crossing. Example: 1500 samples with the last
				// non-positive value at 1400 give i = 1399, then 1349, and samples 1349 to 1499
				// are held for the next call.
				if (i > 50)
					i -= 50;
				else if (i > 20)
					i -= 20;

				for (r = 0; r < i; r++) {
					carryOver.add(upper[r]);
				}

				for (; i < ts.size(); i++) {
					sampleBuffer.add(ts.get(i));
				}

			}
		} catch (ArrayIndexOutOfBoundsException ae) {
			if (isLoggable(LogLevel.ERROR)) {
				ae.printStackTrace();
				System.out
				        .println("ArrayIndexOutOfBoundsException:" + ae.getMessage());
			}
		} catch (Exception e) {
			if (isLoggable(LogLevel.ERROR)) {

				e.printStackTrace();
				System.out.println("Exception:" + e.getMessage());

			}
		} finally {
			// processTime is recorded in seconds even when the work failed.
			long endTime = System.currentTimeMillis();

			processTime = (endTime - startTime) / 1000.0;
			if (isLoggable(LogLevel.DEBUG))
				System.out
				        .println("Process time (seconds) - Respiration Data:"
				                + processTime);
		}

		return rates;
	}
}
