package in.co.drarelin.matrix;

/**
 * Licence messages and the licence expiry date pattern that Statistics reads.
 */
public final class Matrix {
	public static final String INVALID_LICENSE = "Invalid Vitals SDK License";
	public static final String LICENSE_EXPIRED = "Vitals SDK License Expired";
	/** Pattern of the expiry date inside a licence, in SimpleDateFormat form. */
	public static final String EXPIRY_DATE_FORMAT = "dd-MM-yyyy";

	private Matrix() {
	}
}
