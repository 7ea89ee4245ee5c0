package in.co.drarelin.fitting;

/**
 * Least-squares straight line through the points (x[i], y[i]).
 */
public final class LinearRegression {
	/** Coefficient of determination of the line, 1 for a perfect fit. */
	public double rSquare;
	/** The line's value at each x[i]. */
	public double[] coefficients;

	public LinearRegression(double[] x, double[] y) {
		if (x.length != y.length || x.length == 0) {
			throw new IllegalArgumentException("x and y must be non-empty and of equal length");
		}
		int n = x.length;
		double meanX = 0, meanY = 0;
		for (int i = 0; i < n; i++) {
			meanX += x[i];
			meanY += y[i];
		}
		meanX /= n;
		meanY /= n;
		double sxx = 0, sxy = 0, syy = 0;
		for (int i = 0; i < n; i++) {
			sxx += (x[i] - meanX) * (x[i] - meanX);
			sxy += (x[i] - meanX) * (y[i] - meanY);
			syy += (y[i] - meanY) * (y[i] - meanY);
		}
		double slope = sxx == 0 ? 0 : sxy / sxx;
		double intercept = meanY - slope * meanX;
		coefficients = new double[n];
		double residual = 0;
		for (int i = 0; i < n; i++) {
			coefficients[i] = intercept + slope * x[i];
			residual += (y[i] - coefficients[i]) * (y[i] - coefficients[i]);
		}
		rSquare = syy == 0 ? 1 : 1 - residual / syy;
	}
}
