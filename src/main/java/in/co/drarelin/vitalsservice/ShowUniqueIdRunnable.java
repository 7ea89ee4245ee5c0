package in.co.drarelin.vitalsservice;

import android.app.Activity;
import android.app.AlertDialog;

import in.co.drarelin.vitalsbt.VitalsBTClient.DEVICE_TYPE;

/**
 * Shows the unique id of a device in a dialog titled with its device type. Run on the UI thread.
 */
final class ShowUniqueIdRunnable implements Runnable {
	private final DEVICE_TYPE deviceType;
	private final Activity activity;
	private final String uniqueId;

	ShowUniqueIdRunnable(DEVICE_TYPE deviceType, Activity activity, String uniqueId) {
		this.deviceType = deviceType;
		this.activity = activity;
		this.uniqueId = uniqueId;
	}

	@Override
	public final void run() {
		new AlertDialog.Builder(activity)
				.setTitle(deviceType + " ID")
				.setMessage(uniqueId)
				.setPositiveButton("OK", null)
				.show();
	}
}
