package in.co.drarelin.vitalsservice;

import android.app.Activity;
import android.app.AlertDialog;

import in.co.drarelin.vitalsbt.VitalsBTClient.SPURIOUS_ERROR;

/**
 * Shows a measurement warning in a dialog titled with its kind. Run on the UI thread.
 */
final class ShowSpuriousErrorRunnable implements Runnable {
	private final SPURIOUS_ERROR type;
	private final Activity activity;
	private final String message;

	ShowSpuriousErrorRunnable(SPURIOUS_ERROR type, Activity activity, String message) {
		this.type = type;
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run() {
		new AlertDialog.Builder(activity)
				.setTitle("Warning: " + type)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}
}
