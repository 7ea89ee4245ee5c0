package in.co.drarelin.math;

import java.util.ArrayList;

/**
 * Digital Butterworth filter design: the analog prototype is scaled to the pre-warped cut-off and
 * mapped to the z-plane by the bilinear transform.
 */
public final class FilterDesign {
	public enum FilterType {
		LOWPASS, HIGHPASS
	}

	private FilterDesign() {
	}

	/**
	 * Designs a filter of the given order with cut-off wn[0], a fraction of the Nyquist frequency
	 * between 0 and 1 (wn[1] is not used). Returns the numerator coefficients b and appends the
	 * denominator coefficients a, with a[0] = 1, to aOut. The gain is 1 at zero frequency for
	 * LOWPASS and at the Nyquist frequency for HIGHPASS.
	 */
	public static double[] design(int order, double[] wn, FilterType type, ArrayList<Double> aOut) {
		if (order < 1 || !(wn[0] > 0 && wn[0] < 1)) {
			throw new IllegalArgumentException("Order must be positive and the cut-off between 0 and 1");
		}
		// Bilinear transform at a sample rate of 2: s = 4 (z - 1) / (z + 1).
		double warped = 4 * Math.tan(Math.PI * wn[0] / 2);
		double[] poleRe = new double[order];
		double[] poleIm = new double[order];
		// product of (4 - s) over the analog poles, for the gain below
		double prodRe = 1, prodIm = 0;
		for (int k = 0; k < order; k++) {
			double theta = Math.PI * (2 * k + order + 1) / (2.0 * order);
			double sRe = warped * Math.cos(theta);
			double sIm = warped * Math.sin(theta);
			if (type == FilterType.HIGHPASS) {
				// warped / p for a prototype pole p on the unit circle
				sIm = -sIm;
			}
			// z = (4 + s) / (4 - s)
			double nRe = 4 + sRe, nIm = sIm;
			double dRe = 4 - sRe, dIm = -sIm;
			double d = dRe * dRe + dIm * dIm;
			poleRe[k] = (nRe * dRe + nIm * dIm) / d;
			poleIm[k] = (nIm * dRe - nRe * dIm) / d;
			double re = prodRe * dRe - prodIm * dIm;
			prodIm = prodRe * dIm + prodIm * dRe;
			prodRe = re;
		}
		double[] a = expand(poleRe, poleIm);
		// All zeros sit at z = -1 (low-pass) or z = 1 (high-pass).
		double zero = type == FilterType.LOWPASS ? -1 : 1;
		double[] b = expand(filled(order, zero), new double[order]);
		// Gain carried over by the bilinear transform: the analog gain is warped^order (low-pass)
		// or 1 with order zeros at s = 0 (high-pass).
		double gain = Math.pow(type == FilterType.LOWPASS ? warped : 4, order) / prodRe;
		for (int k = 0; k <= order; k++) {
			b[k] *= gain;
			aOut.add(a[k]);
		}
		return b;
	}

	private static double[] filled(int n, double value) {
		double[] v = new double[n];
		for (int k = 0; k < n; k++) {
			v[k] = value;
		}
		return v;
	}

	/**
	 * Coefficients of the product of (1 - r z^-1) over the roots r, highest order first. The
	 * roots come in conjugate pairs, so the imaginary parts cancel.
	 */
	private static double[] expand(double[] rootRe, double[] rootIm) {
		int n = rootRe.length;
		double[] re = new double[n + 1];
		double[] im = new double[n + 1];
		re[0] = 1;
		for (int r = 0; r < n; r++) {
			for (int k = r + 1; k > 0; k--) {
				re[k] -= rootRe[r] * re[k - 1] - rootIm[r] * im[k - 1];
				im[k] -= rootRe[r] * im[k - 1] + rootIm[r] * re[k - 1];
			}
		}
		return re;
	}
}
