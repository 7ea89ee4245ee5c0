/*
 * Holds the license state shared by the whole package, which is a licensed flag, the expiry date
 * and the decrypted license text, all stored in static fields. verifyLicense sets this state, and
 * checkLicense reads it before almost every computation here and in Complex, FftUtils and
 * FourierTransform, so verifyLicense must succeed before any of those calls. The remaining methods
 * are descriptive statistics over lists and arrays. The max and min searches return an Extremum
 * holding the index and the value. The array helpers for differences, sign filtering, sorting
 * checks, reversal and zero crossings skip the license check.
 */
package in.co.drarelin.math;

import in.co.drarelin.vitalslicense.VitalsLicenseException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import in.co.drarelin.matrix.Matrix;

public final class Statistics {

	/**
	 * licensed becomes true only after verifyLicense succeeds, and checkLicense sets it back to
	 * false once the expiry date has passed.
	 */
	private static boolean licensed = false;
	private static String licenseData = "";
	private static Date expiry;

	/**
	 * Mean of the elements from startIndex inclusive to totalData exclusive; for example [2,4,6]
	 * with 1 and 3 gives (4+6)/2 = 5. If startIndex equals totalData the check passes and the
	 * result is 0/0, which is NaN.
	 */
	public static double meanOfRange(ArrayList<Double> dataset
			, int startIndex, int totalData) throws VitalsLicenseException {
		checkLicense();
		double sum = 0;
		if(dataset.size() == 0 || startIndex> dataset.size() || startIndex> totalData || totalData > dataset.size()) {
			throw new IllegalArgumentException("Incorrect arguments passed - Unable to calculate Mean");
		}

		for(int i = startIndex; i < totalData; i++) {
			sum += dataset.get(i);
		}
		return sum/(totalData - startIndex);
	}

	/**
	 * Returns the first index that holds the largest value, because ties do not replace the
	 * current maximum (strict >). An empty list throws IllegalArgumentException.
	 */
	public static Extremum maxWithIndex(ArrayList<Double> array0) throws VitalsLicenseException{
		int len = array0.size();
		checkLicense();
		int index = 0;
		if(array0.size() == 0 || array0.size() < 0 || len < 0 || len > array0.size()){
			throw new IllegalArgumentException("Incorrect arguments passed - Unable to calculate Max and Index Value");
		}
		double max = array0.get(0);
		for(int i = 1; i < len; i++){
			if(array0.get(i) > max){
				max = array0.get(i);
				index = i;
			}
		}
		return new Extremum(index, max);
	}

	/**
	 * Searches from inclusive to to exclusive; for example [3,9,9,1] with 0 and 4 returns index 1
	 * and value 9. When from equals to, array0[from] is still read and returned.
	 */
	public static Extremum maxWithIndexInRange(double[] array0, int from, int to) throws VitalsLicenseException{
		checkLicense();
		int len =to;
		int index = from;
		if(array0.length == 0 || index > array0.length|| index > len || len > array0.length){
			throw new IllegalArgumentException("Incorrect arguments passed - Unable to calculate Max and Index Value");
		}
		double max = array0[index];
		for(int i = index+1; i < len; i++){
			if(array0[i] > max){
				max = array0[i];
				index = i;
			}
		}
		return new Extremum(index, max);
	}

	public static boolean verifyLicense(String key, String deviceId) throws VitalsLicenseException{

		String encStr;
		String KEY = "";
		String TEMP = "";
		int slice;
		String algo;
		// The key interleaves the encrypted text with a header: cipher name (3 chars) and secret key length (2 digits)
		try {
			// Each of the first five 11-character blocks gives its first ten characters to the
			// encrypted text and its eleventh to the header; for example count=1 takes characters
			// 11–20 and character 21. A key that is too short, or a length field that is not a
			// number, ends in INVALID_LICENSE.
			for (int count = 0; count < 5; count++) {
				TEMP = TEMP + key.substring(10 * count + count, 10 * count + (count + 10));
				KEY = KEY + key.substring(10 * count + (count + 10), 10 * count + (count + 11));
			}
			encStr = TEMP + key.substring(55);
			slice = Integer.parseInt(KEY.substring(3, 5));
			algo = KEY.substring(0, 3);
		}catch (Exception e ) {
			throw new VitalsLicenseException(Matrix.INVALID_LICENSE);
		}

		// Tries every offset as the position of the embedded secret key
		int s = 0;
		while (s + slice <= encStr.length()) {
			try{
				// At offset s, the slice characters form the cipher key. The rest of the text,
				// with that slice removed, is Base64-decoded and then decrypted.
				String bKey = encStr.substring(s, s + slice);
				SecretKeySpec secretKey = new SecretKeySpec(bKey.getBytes(), algo);
				Cipher _cipher = Cipher.getInstance(algo);
				_cipher.init(_cipher.DECRYPT_MODE, secretKey);

				// Base64 is located by reflection. java.util.Base64 is used when it is present,
				// otherwise android.util.Base64 with flags 0, and if neither exists the license is
				// invalid.
				Class c1 = null, c2 = null;
				boolean flag = false;
				try {
					c1 = Class.forName("java.util.Base64");
					if (c1 != null) {
						flag = true;
					}
				} catch (ClassNotFoundException e) {
					flag = false;
				}
				try {
					if (flag == false) {
						c2 = Class.forName("android.util.Base64");
					}
				} catch (ClassNotFoundException e) {
					throw new VitalsLicenseException(Matrix.INVALID_LICENSE);
				}
				byte[] bPlain;
				try {
					if (flag == true) {
						Method m = c1.getMethod("getDecoder");
						Object o = m.invoke(null);
						Method dc = o.getClass().getMethod("decode", String.class);
						Object res = dc.invoke(o, encStr.substring(0, s) + encStr.substring(s + slice));
						bPlain = (byte[])res;
					} else {
						Method dc = c2.getMethod("decode", String.class, int.class);
						Object res = dc.invoke(null, encStr.substring(0, s) + encStr.substring(s + slice), 0);
						bPlain = (byte[])res;
					}
				} catch (NoSuchMethodException e) {
					throw new VitalsLicenseException(Matrix.INVALID_LICENSE);
				} catch (IllegalAccessException e) {
					throw new VitalsLicenseException(Matrix.INVALID_LICENSE);
				}

				byte[] plain = _cipher.doFinal(bPlain);
				String plainStr = new String(plain);

				// The last character of the plaintext is compared with deviceId, ignoring case. A
				// VitalsLicenseException thrown here is not in the catch list below, so it ends
				// the offset search immediately.
				if (!plainStr.substring(plainStr.length() - 1).equalsIgnoreCase(deviceId)) {
					throw new VitalsLicenseException(Matrix.INVALID_LICENSE);
				}
					// The expiry text runs from 4·slice + slice/2 + 3 to 6·slice − 1, using
					// integer division; for example slice 16 gives characters 75 to 95. expiry is
					// stored before the check, so an expired license still leaves its date set.
					expiry = new SimpleDateFormat(Matrix.EXPIRY_DATE_FORMAT, Locale.getDefault())
					.parse(plainStr.toString().substring((4 * slice) + (slice / 2) + 5 - 2, (6 * slice) - 1));
				if(expiry.before(new Date())) {
					throw new VitalsLicenseException(Matrix.LICENSE_EXPIRED);
				}
				licensed = true;
				// The stored license data is the plaintext without its last two characters.
				licenseData = plainStr.substring(0, plainStr.length() - 2);
				return true;
			}catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | ParseException | IllegalArgumentException | InvocationTargetException e) {
				s++;
			}
		}
		throw new VitalsLicenseException(Matrix.INVALID_LICENSE);
	}

	public static double mean(ArrayList<Double> a) throws VitalsLicenseException{
		return meanOfRange(a, 0, a.size());
	}

	/**
	 * Returns the first index that holds the smallest value, because ties do not replace the
	 * current minimum (strict <). The range rules are the same as in maxWithIndexInRange.
	 */
	public static Extremum minWithIndexInRange(double[] array0, int from, int to) throws VitalsLicenseException{
		checkLicense();
		int len =to;
		int index = from;
		if(array0.length == 0 || index > array0.length|| index > len || len > array0.length){
			throw new IllegalArgumentException("Incorrect arguments passed - Unable to calculate Min and Index Value");
		}
		double min = array0[index];
		for(int i = index+1; i < len; i++){
			if(array0[i] < min){
				min = array0[i];
				index = i;
			}
		}
		return new Extremum(index, min);
	}

	/**
	 * Checks in this order: no expiry means an invalid license, a past expiry clears licensed and
	 * reports expiry, and otherwise licensed must be true. It either throws or returns true.
	 */
	public static boolean checkLicense() throws VitalsLicenseException{
		if(expiry == null) {
			throw new VitalsLicenseException(Matrix.INVALID_LICENSE);
		}
		else if(expiry.before(new Date())) {
			licensed = false;
			throw new VitalsLicenseException(Matrix.LICENSE_EXPIRED);
		}
		else if(licensed == false)throw new VitalsLicenseException(Matrix.INVALID_LICENSE);
		else return licensed;
	}

	/**
	 * Sorts a copy, so the caller's list stays unchanged. For an even count it averages the two
	 * middle values; for example [4,1,3,2] sorts to 1,2,3,4 and gives (2+3)/2 = 2.5.
	 */
	public static double median(ArrayList<Double> a) throws VitalsLicenseException{
		int len = a.size();
		checkLicense();
		if(a.size() == 0 || a.size() < 0 || len < 0 || len > a.size()){
			throw new IllegalArgumentException("Incorrect arguments passed - Unable to calculate Mean");
		}
		if((len - 0) == 1 ){
			return a.get(0);
		}else{
			double[] array0 = new double[len - 0];
			for(int i=0; i < array0.length; i++){
				array0[i] = a.get(i + 0);
			}
			Arrays.sort(array0);
			if(array0.length % 2 == 0){
				return (array0[(array0.length/2)-1]+array0[array0.length/2])/2;
			}else{
				return array0[array0.length/2];
			}
		}
	}

	public static Extremum maxWithIndexOfArray(double[] array0) throws VitalsLicenseException{
		int index = 0;
		return maxWithIndexInRange(array0, index, array0.length);
	}

	public static Date getExpiry() {
		return expiry;
	}

	/**
	 * diffs[i−low] = a[i+1] − a[i] for i from low up to high exclusive, which reads a[high], so
	 * high must be at most a.length − 1.
	 */
	public static double[] differencesInRange(double[] a, int low, int high) {
		double[] diffs = new double[high - low];
		for (int i = low; i < high; i++) {
			diffs[i - low] = a[i + 1] - a[i];
		}
		return diffs;
	}

	/**
	 * Population standard deviation, which divides by n rather than n−1; for example
	 * [2,4,4,4,5,5,7,9] has mean 5 and gives 2.
	 */
	public static double standardDeviation(ArrayList<Double> b) throws VitalsLicenseException{
		int len = b.size();
		checkLicense();
		if(b.size() == 0 || b.size() < 0 || len < 0 || len > b.size()){
			throw new IllegalArgumentException("Incorrect arguments passed - Unable to calculate Mean");
		}
		double mean = meanOfRange(b, 0, len);
		double sum1 = 0;
		for(int i = 0; i < len; i++){
			sum1 += (Math.pow((b.get(i) - mean) , 2)) ;
		}
		double variance = sum1/(len - 0);
		return (Math.sqrt(variance));
	}

	public static Extremum minWithIndexOfArray(double[] array0) throws VitalsLicenseException{
		int index = 0;
		return minWithIndexInRange(array0, index, array0.length);
	}

	public static String getLicenseData() {
		return licenseData;
	}

	/**
	 * Keeps, in their original order, the indexes whose value in k is strictly positive when iMax
	 * is true or strictly negative when it is false. Indexes whose value is zero are always
	 * dropped.
	 */
	public static ArrayList<Integer> filterBySign(ArrayList<Integer> peakIndexes
			, double[] k, boolean iMax) {
		ArrayList<Integer> b = new ArrayList<>();
		for (int i = 0; i < peakIndexes.size(); i++) {
			if ((k[peakIndexes.get(i)] > 0 && iMax == true)
					|| (k[peakIndexes.get(i)] < 0 && iMax == false)) {
				b.add(peakIndexes.get(i));
			}
		}
		return b;
	}

	public static double meanOfArray(double[] b) throws VitalsLicenseException {
		int startIndex = 0;
		int totalData = b.length;
		double sum = 0;
		checkLicense();
		if(b.length == 0 || startIndex> b.length || startIndex> totalData || totalData > b.length) {
			throw new IllegalArgumentException("Incorrect arguments passed - Unable to calculate Mean");
		}

		for(int i = startIndex; i < totalData; i++) {
			sum += b[i];
		}
		return sum/(totalData - startIndex);
	}

	/**
	 * Checks for non-decreasing order; empty and single-element arrays return true.
	 */
	public static boolean isSorted(double[] a) {
		for (int i = 0; i < a.length - 1; i++) {
			if (a[i + 1] < a[i])
				return false;
		}
		return true;
	}

	/**
	 * Returns a.length − 1 differences. An empty array throws NegativeArraySizeException.
	 */
	public static double[] differences(double[] a) {
		double[] diffs = new double[a.length - 1];
		for (int i = 0; i < a.length - 1; i++) {
			diffs[i] = a[i + 1] - a[i];
		}
		return diffs;
	}

	/**
	 * Reverses in place by swapping mirrored pairs, and the middle element of an odd-length array
	 * stays where it is.
	 */
	public static void reverse(double[] m) {
		int len = m.length;
		for (int start = 0; start < (len / 2); start++) {
			double temp = m[start];
			m[start] = m[len - start - 1];
			m[len - start - 1] = temp;
		}
	}

	/**
	 * Records i wherever the slope changes from falling to rising, which marks a local minimum at
	 * y[i+1]; for example [3,1,2] has differences [−2,1] and gives [0]. Flat steps (a difference
	 * of 0) never count. When nothing is found the result is [0], which looks the same as a real
	 * crossing at 0.
	 */
	public static ArrayList<Integer> findRisingZeroCrossings(double[] y) {

		double[] d = differences(y);
		ArrayList<Integer> inds = new ArrayList<Integer>();
		for (int i = 0; i < d.length - 1; i++) {
			if ((d[i] < 0) && (d[i + 1] > 0)) {
				inds.add(i);
			}
		}
		if(inds.size()<=0) {
			inds.add(0);
		}
		return inds;
	}
}
