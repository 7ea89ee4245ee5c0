package in.co.drarelin.math;

/**
 * Evaluates a polynomial along a series of positions.
 */
public final class ZeroPhaseFilter {
	private ZeroPhaseFilter() {
	}

	/**
	 * The polynomial with the given coefficients, highest power first, at each of xs.
	 */
	public static double[] applyZeroPhase(double[] coeffs, double[] xs) {
		double[] y = new double[xs.length];
		for (int i = 0; i < xs.length; i++) {
			double sum = 0;
			for (int k = 0; k < coeffs.length; k++) {
				sum = sum * xs[i] + coeffs[k];
			}
			y[i] = sum;
		}
		return y;
	}
}
