/*
 * Computes the envelope of a real signal from its analytic signal. The steps are a forward FFT,
 * keeping only the positive-frequency half, an inverse FFT built from conjugate–FFT–conjugate
 * scaled by 1/N, and taking the modulus of each sample. Both FFT passes use the recursive radix-2
 * fftComplex, so the input length must be a power of two.
 */
package in.co.drarelin.math;

import in.co.drarelin.vitalslicense.VitalsLicenseException;

public final class FourierTransform {

	public static double[] fourierTransform(double[] y)throws VitalsLicenseException{

		Statistics.checkLicense();
		// Arrays of length two or less are returned as the same instance, untransformed.
		if (y.length <= 2) {
			return y;
		}

		Complex[] temp = new Complex[y.length];
		for (int i = 0; i < y.length; i++) {
			temp[i] = new Complex(y[i], 0);
		}

		Complex[] fft = fftComplex(temp);

		// Bin 0 (DC) is left untouched, bins 1 to N/2−1 are doubled, bin N/2 keeps its value, and
		// higher bins are zeroed. For N=8, bins 1–3 are doubled, bin 4 is kept and bins 5–7 become
		// 0.
		for (int i = 1; i < y.length; i++) {
			if (i < fft.length / 2) {
				fft[i] = fft[i].scale(2);
			} else if (i == fft.length / 2) {
				fft[i] = fft[fft.length / 2];
			} else {
				fft[i] = fft[i].scale(0);
			}
		}

		int len = fft.length;
		Complex[] fft2 = new Complex[len];
		for (int i = 0; i < len; i++) {
			fft2[i] = fft[i].conjugate();
		}

		Complex[] filteredComplex = fftComplex(fft2);

		double[] filteredComplexO = new double[len];
		for (int i = 0; i < len; i++) {
			filteredComplex[i] = filteredComplex[i].conjugate();
			filteredComplex[i] = filteredComplex[i].scale(1d / (double) len);
			filteredComplexO[i] = filteredComplex[i].magnitude();
		}
		return filteredComplexO;
	}

	/**
	 * Recursive decimation-in-time FFT that splits into even and odd halves. Any odd length above
	 * 1 throws; for example length 6 splits into halves of 3 and then fails. Checked exceptions
	 * such as license failures are printed and rethrown wrapped in a RuntimeException.
	 */
	private static Complex[] fftComplex(Complex[] temp) {

		Complex[] fftCompR = null;
		try{
			int n = temp.length;
			if (n == 1)
				return new Complex[]{temp[0]};
			if (n % 2 != 0) {
				throw new RuntimeException("N is not a power of 2");
			}
			Complex[] temp0 = new Complex[n / 2];
			Complex[] temp1 = new Complex[n / 2];
			for (int i = 0; i < n / 2; i++) {
				temp0[i] = temp[2 * i];
				temp1[i] = temp[2 * i + 1];
			}
			Complex[] q0 = fftComplex(temp0);
			Complex[] q1 = fftComplex(temp1);
			fftCompR = new Complex[n];
			for (int k = 0; k < n / 2; k++) {
				// Twiddle factor e^(−2πik/n). Each pair of odd and even results fills slot k and
				// slot k+n/2.
				double kth = -2 * k * Math.PI / n;
				Complex wk = new Complex(Math.cos(kth), Math.sin(kth));
				fftCompR[k] = q0[k].add(wk.multiply(q1[k]));
				fftCompR[k + n / 2] = q0[k].subtract(wk.multiply(q1[k]));
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return fftCompR;
	}
}
