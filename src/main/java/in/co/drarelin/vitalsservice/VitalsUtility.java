package in.co.drarelin.vitalsservice;

import android.app.Activity;

import in.co.drarelin.math.Statistics;
import in.co.drarelin.vitalsbt.VitalsBT;
import in.co.drarelin.vitalsbt.VitalsBTClient.DEVICE_TYPE;
import in.co.drarelin.vitalsbt.VitalsBTClient.ERROR_TYPE;
import in.co.drarelin.vitalsbt.VitalsBTClient.SPURIOUS_ERROR;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

import java.util.Date;

/**
 * Static helpers for license information and for showing SDK errors on the UI thread.
 */
public class VitalsUtility {
	/** Version of Vitals Bluetooth SDK */
	public static String Version = "1.6.2.4";
	
	/**
	 * Get License Expiry Date
	 * @return Date of the license expiry
	 */
	public static Date GetLicenseExpiryDate(){
		return Statistics.getExpiry();
	}
	/**
	 * Get License String
	 * @return "license" - returns the license String
	 */
	public static String LicenseText(){
		return Statistics.getLicenseData();
	}
	/**
	 * Get License String after checking the given license
	 * @return "license" - returns the license String
	 */
	public static String LicenseText(String aLicense) throws VitalsLicenseException{
		// Creating VitalsBT runs the check on aLicense before the license text is returned. The
		// instance itself is not used.
		@SuppressWarnings("unused")
		VitalsBT temp = new VitalsBT(aLicense);
		return Statistics.getLicenseData();
	}
	public static void showError(final Activity aContext,
			ERROR_TYPE aType, String aSource){
		final ERROR_TYPE inType = aType;
		final String inData = aSource;
		// runOnUiThread lets these helpers be called from any thread. The runnable runs at once if
		// the caller is already on the UI thread.
		aContext.runOnUiThread(new ShowErrorRunnable(inType, aContext, inData));
	}
	public static void showSpuriousError(final Activity aContext,
			SPURIOUS_ERROR aType, String aSource) {
		final SPURIOUS_ERROR inType = aType;
		final String inData = aSource;
		aContext.runOnUiThread(new ShowSpuriousErrorRunnable(inType, aContext, inData));
	}
	public static void showUniqueId(final Activity aContext,
			DEVICE_TYPE aDeviceType, String aSource) {
		final String inData = aSource;
		final DEVICE_TYPE inDeviceType = aDeviceType;
		aContext.runOnUiThread(new ShowUniqueIdRunnable(inDeviceType, aContext, inData));
	}
}
