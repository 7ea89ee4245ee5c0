package in.co.drarelin.math;

/**
 * Least-squares polynomial fit.
 */
public final class Interpolator {
	private Interpolator() {
	}

	/**
	 * Coefficients, highest power first, of the polynomial of degree n that fits the points (x[i],
	 * y[i]) best in the least-squares sense. With fewer than n + 1 points the degree drops to one
	 * less than the number of points.
	 */
	public static double[] interpolate(double[] x, double[] y, int n) {
		if (x.length != y.length || x.length == 0) {
			throw new IllegalArgumentException("x and y must be non-empty and of equal length");
		}
		int m = x.length;
		int cols = Math.min(n, m - 1) + 1;
		// Vandermonde matrix, highest power in column 0, reduced in place by Householder reflections
		double[][] v = new double[m][cols];
		double[] rhs = y.clone();
		for (int i = 0; i < m; i++) {
			double p = 1;
			for (int j = cols - 1; j >= 0; j--) {
				v[i][j] = p;
				p *= x[i];
			}
		}
		for (int j = 0; j < cols; j++) {
			double norm = 0;
			for (int i = j; i < m; i++) {
				norm += v[i][j] * v[i][j];
			}
			norm = Math.sqrt(norm);
			if (norm == 0) {
				continue;
			}
			double alpha = v[j][j] > 0 ? -norm : norm;
			double[] u = new double[m];
			u[j] = v[j][j] - alpha;
			for (int i = j + 1; i < m; i++) {
				u[i] = v[i][j];
			}
			double uu = 0;
			for (int i = j; i < m; i++) {
				uu += u[i] * u[i];
			}
			if (uu == 0) {
				continue;
			}
			for (int c = j; c < cols; c++) {
				double dot = 0;
				for (int i = j; i < m; i++) {
					dot += u[i] * v[i][c];
				}
				for (int i = j; i < m; i++) {
					v[i][c] -= 2 * dot / uu * u[i];
				}
			}
			double dot = 0;
			for (int i = j; i < m; i++) {
				dot += u[i] * rhs[i];
			}
			for (int i = j; i < m; i++) {
				rhs[i] -= 2 * dot / uu * u[i];
			}
		}
		// back substitution on the upper triangle; a dependent column gets coefficient 0
		double[] coeffs = new double[cols];
		for (int j = cols - 1; j >= 0; j--) {
			double sum = rhs[j];
			for (int c = j + 1; c < cols; c++) {
				sum -= v[j][c] * coeffs[c];
			}
			coeffs[j] = v[j][j] == 0 ? 0 : sum / v[j][j];
		}
		return coeffs;
	}
}
