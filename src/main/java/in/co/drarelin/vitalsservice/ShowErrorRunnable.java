package in.co.drarelin.vitalsservice;

import android.app.Activity;
import android.app.AlertDialog;

import in.co.drarelin.vitalsbt.VitalsBTClient.ERROR_TYPE;

/**
 * Shows an SDK error in a dialog titled with its error type (ShowSpuriousErrorRunnable, a warning). Run on the UI thread.
 */
class ShowErrorRunnable implements Runnable {
	private final String title;
	private final Activity activity;
	private final String message;

	ShowErrorRunnable(ERROR_TYPE type, Activity activity, String message) {
		this("Error: " + type, activity, message);
	}

	ShowErrorRunnable(String title, Activity activity, String message) {
		this.title = title;
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run() {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}
}
