/*
 * Provides an in-place radix-2 FFT over an interleaved array, a reader of scaled magnitudes for
 * that same layout, and an evenly spaced 0–100 ramp. Every method first calls
 * Statistics.checkLicense. In the layout, complex sample k has its real part at data[2k+1] and its
 * imaginary part at data[2k+2], so data must hold at least 2*nn+1 values. magnitudes is meant to
 * read an array that fft has already transformed.
 */
package in.co.drarelin.math;

import in.co.drarelin.vitalslicense.VitalsLicenseException;

public final class FftUtils {
	// In-place radix-2 FFT over interleaved real/imaginary values starting at index 1
	public static void fft (double[] data, int nn) throws VitalsLicenseException{
		
	    Statistics.checkLicense();
        // n counts doubles, not complex samples. nn must be a power of two for the index reversal
        // and the butterfly pairing to line up.
        int n = nn << 1;
        int j = 1;
        // Bit-reversal reordering: j tracks the bit-reversed position of i. The pair is swapped
        // only when j > i, so each pair is swapped exactly once.
        for (int i = 1; i < n; i = i + 2) {
            if (j > i) {
                double tempr = data[j];
                data[j] = data[i];
                data[i] = tempr;
                tempr = data[j + 1];
                data[j + 1] = data[i + 1];
                data[i + 1] = tempr;
            }
            int m = n >> 1;
            // Clears the high set bits of j and then adds the next bit, which increments j in
            // reversed bit order.
            while (m >= 2 && j > m) {
                j = j - m;
                m = m >> 1;
            }
            j = j + m;
        }
        // Butterfly passes whose span mmax doubles from 2 up to n. The twiddle factor w is
        // advanced by the recurrence w += w*(wpr + i·wpi) instead of calling sin and cos at every
        // step.
        int mmax = 2;
        while (n > mmax) {
            int istep = mmax << 1;
            double theta = 6.283186/(mmax * 1);
            double wtemp = Math.sin(0.5*theta);
            double wpr = -2.0 * wtemp * wtemp;
            double wpi = Math.sin(theta);
            double wr = 1.0;
            double wi = 0.0;
            for (int m = 1; m < mmax; m = m + 2) {
                for (int i = m; i <= n; i = i + istep) {
                    j = i + mmax;
                    double tempr = wr * data[j] - wi * data[j + 1];
                    double tempi = wr * data[j + 1] + wi * data[j];
                    data[j] = data[i] - tempr;
                    data[j + 1] = data[i + 1] - tempi;
                    data[i] = data[i] + tempr;
                    data[i + 1] = data[i + 1] + tempi;
                }
                // wtemp keeps the old wr so that the wi update on the next line uses the value
                // from before this step.
                wr = (wtemp = wr) * wpr - wi * wpi + wr;
                wi = wi * wpr + wtemp * wpi + wi;
            }
            mmax = istep;
        }
    }

	/**
	 * Returns 2·|re + i·im| for each of the first n complex slots; for example the pair (3,4)
	 * gives 10. n must not exceed the number of slots in data.
	 */
	public static double[] magnitudes(int n, double[] data) throws VitalsLicenseException {
		Statistics.checkLicense();
		double[] magnitude = new double[n];
		for (int i = 0; i < n; i++) {
			magnitude[i] = 2 * Math.sqrt(data[(i * 2) + 1] * data[(i * 2) + 1]
					+ data[(i * 2) + 2] * data[(i * 2) + 2]);
		}
		return magnitude;
	}
	
	/**
	 * Fills size values spread evenly from 0 to 100; for example size 5 gives 0, 25, 50, 75, 100.
	 * The last value is set to exactly 100 after the loop. Size 1 gives {100}, and size 0 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static double[] percentRamp(int size) throws VitalsLicenseException {
		Statistics.checkLicense();
		double[] ramp = new double[size];
		double diff = (100 - 0);
		double percentIncrement = 1.00D / ((double) size - 1);
		int i ;
		for(i = 0; i <= size-2; i++) {
		     double percentage = percentIncrement * i;
		     double value = percentage * diff + 0;
		     ramp[i] = value;
		}
		ramp[size-1] = 100;
		return ramp;
	}
}
