package in.co.drarelin.vitalsservice;

import android.app.Activity;
import android.app.AlertDialog;

import in.co.drarelin.vitalsbt.VitalsBTClient.ERROR_TYPE;

/**
 * Shows an SDK error in a dialog titled with its error type. Run on the UI thread.
 */
final class ShowErrorRunnable implements Runnable {
	private final ERROR_TYPE type;
	private final Activity activity;
	private final String message;

	ShowErrorRunnable(ERROR_TYPE type, Activity activity, String message) {
		this.type = type;
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run() {
		new AlertDialog.Builder(activity)
				.setTitle("Error: " + type)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}
}
