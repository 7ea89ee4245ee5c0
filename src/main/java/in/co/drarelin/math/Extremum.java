package in.co.drarelin.math;

/**
 * A value and the index it was found at, as returned by the max and min searches of Statistics.
 */
public final class Extremum {
	public int index;
	public double value;

	public Extremum(int index, double value) {
		this.index = index;
		this.value = value;
	}

	public int index() {
		return index;
	}
}
