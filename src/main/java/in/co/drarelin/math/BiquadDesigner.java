package in.co.drarelin.math;

/**
 * Holds the polynomial coefficients, highest power first, that ZeroPhaseFilter evaluates.
 */
public final class BiquadDesigner {
	public final double[] coeffs;

	private BiquadDesigner(double[] coeffs) {
		this.coeffs = coeffs;
	}

	public static BiquadDesigner designBiquad(double[] coeffs) {
		return new BiquadDesigner(coeffs);
	}
}
