package in.co.drarelin.math;

import java.util.ArrayList;

/**
 * Local maxima and minima of a sampled series.
 */
public final class PeakLocator {
	private PeakLocator() {
	}

	/**
	 * Indices, in ascending order, of the samples higher than the sample before them and than the
	 * first different sample after them. A flat top counts once, at its first sample; the first and
	 * last samples never count.
	 */
	public static int[] findPeaks(double[] x) {
		return find(x, 1);
	}

	/**
	 * Indices, in ascending order, of the local minima, found as for findPeaks.
	 */
	public static int[] findValleys(double[] x) {
		return find(x, -1);
	}

	private static int[] find(double[] x, int sign) {
		ArrayList<Integer> found = new ArrayList<Integer>();
		int i = 1;
		while (i < x.length - 1) {
			if (sign * (x[i] - x[i - 1]) > 0) {
				int j = i;
				while (j < x.length - 1 && x[j + 1] == x[i]) {
					j++;
				}
				if (j < x.length - 1 && sign * (x[i] - x[j + 1]) > 0) {
					found.add(i);
				}
				i = j + 1;
			} else {
				i++;
			}
		}
		int[] result = new int[found.size()];
		for (int k = 0; k < result.length; k++) {
			result[k] = found.get(k);
		}
		return result;
	}
}
