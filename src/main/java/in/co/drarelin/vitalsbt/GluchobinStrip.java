package in.co.drarelin.vitalsbt;

import in.co.drarelin.vitalsbt.VitalsBTClient.GLUCHOBIN_STRIP_TYPE;

/**
 * One strip record of VitalsStrips: its type and code, the eight values sent to the strip port
 * when the strip is selected, and the polynomials that turn the strip reading into a result.
 */
final class GluchobinStrip {
	private final GLUCHOBIN_STRIP_TYPE type;
	private final String code;
	private final byte group;
	private final int alpha;
	private final int beta;
	private final int psi;
	private final int xi;
	private final int startTemperature;
	private final int endTemperature;
	private final int limit;
	private final double[] aPoly;
	private final double[] bPoly;
	private final double[] cPoly;

	/**
	 * Each polynomial has four coefficients, highest power first.
	 */
	GluchobinStrip(GLUCHOBIN_STRIP_TYPE type, String code, byte group, int alpha, int beta, int psi, int xi,
			int startTemperature, int endTemperature, int limit, double[] aPoly, double[] bPoly, double[] cPoly) {
		this.type = type;
		this.code = code;
		this.group = group;
		this.alpha = alpha;
		this.beta = beta;
		this.psi = psi;
		this.xi = xi;
		this.startTemperature = startTemperature;
		this.endTemperature = endTemperature;
		this.limit = limit;
		this.aPoly = aPoly.clone();
		this.bPoly = bPoly.clone();
		this.cPoly = cPoly.clone();
	}

	GLUCHOBIN_STRIP_TYPE getType() {
		return type;
	}

	String getCode() {
		return code;
	}

	/**
	 * Largest strip reading this record applies to; a code may have several records with rising
	 * limits.
	 */
	int getUpperLimit() {
		return limit;
	}

	int getFirstCalibrationValue() {
		return group;
	}

	int getSecondCalibrationValue() {
		return alpha;
	}

	int getThirdCalibrationValue() {
		return beta;
	}

	int getFourthCalibrationValue() {
		return psi;
	}

	int getFifthCalibrationValue() {
		return xi;
	}

	int getSixthCalibrationValue() {
		return startTemperature;
	}

	int getSeventhCalibrationValue() {
		return endTemperature;
	}

	int getEighthCalibrationValue() {
		return limit;
	}

	/**
	 * Result for strip reading t at the given temperature (degrees Celsius): a(t) * b(temperature)
	 * + c(temperature). A b polynomial of zeros, as cholesterol records have, leaves a(t) unscaled.
	 */
	double calculate(double t, double temperature) {
		double scale = isZero(bPoly) ? 1.0 : evaluate(bPoly, temperature);
		return evaluate(aPoly, t) * scale + evaluate(cPoly, temperature);
	}

	private static double evaluate(double[] poly, double x) {
		double y = 0;
		for (int i = 0; i < poly.length; i++) {
			y = y * x + poly[i];
		}
		return y;
	}

	private static boolean isZero(double[] poly) {
		for (int i = 0; i < poly.length; i++) {
			if (poly[i] != 0) {
				return false;
			}
		}
		return true;
	}
}
