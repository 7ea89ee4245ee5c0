package in.co.drarelin.spirometer;

import in.co.drarelin.math.CurveFitter;

import java.util.ArrayList;

/**
 * Smooths a spirometer flow series before it is reported.
 */
public final class SpiroFilter {
	private SpiroFilter() {
	}

	/**
	 * A new list of the same length with each sample replaced by the centred 5-point average of
	 * CurveFitter.smooth.
	 */
	public static ArrayList<Double> filter(ArrayList<Double> flow) {
		double[] samples = new double[flow.size()];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = flow.get(i);
		}
		samples = CurveFitter.smooth(samples);
		ArrayList<Double> smoothed = new ArrayList<Double>(samples.length);
		for (int i = 0; i < samples.length; i++) {
			smoothed.add(samples[i]);
		}
		return smoothed;
	}
}
