package in.co.drarelin.math;

/**
 * Filtering and smoothing of sampled series; every result has the length of its input.
 */
public final class CurveFitter {
	private CurveFitter() {
	}

	/**
	 * Runs x through the filter with numerator b and denominator a, starting from rest:
	 * a[0] y[n] = sum b[k] x[n-k] - sum a[k] y[n-k] for k >= 1.
	 */
	public static double[] fit(double[] b, double[] a, double[] x) {
		if (a.length == 0 || a[0] == 0) {
			throw new IllegalArgumentException("a[0] must not be zero");
		}
		double[] y = new double[x.length];
		for (int n = 0; n < x.length; n++) {
			double sum = 0;
			for (int k = 0; k < b.length && k <= n; k++) {
				sum += b[k] * x[n - k];
			}
			for (int k = 1; k < a.length && k <= n; k++) {
				sum -= a[k] * y[n - k];
			}
			y[n] = sum / a[0];
		}
		return y;
	}

	/**
	 * Centred moving average over 5 points. Near either end the window shrinks to stay centred,
	 * so the first and last points are kept and their neighbours average 3 points.
	 */
	public static double[] smooth(double[] y) {
		double[] out = new double[y.length];
		for (int i = 0; i < y.length; i++) {
			int half = Math.min(2, Math.min(i, y.length - 1 - i));
			double sum = 0;
			for (int k = i - half; k <= i + half; k++) {
				sum += y[k];
			}
			out[i] = sum / (2 * half + 1);
		}
		return out;
	}
}
