package in.co.drarelin.vitalsservice;

import android.app.Activity;

import in.co.drarelin.vitalsbt.VitalsBTClient.SPURIOUS_ERROR;

/**
 * Shows a measurement warning in a dialog titled with its kind. Run on the UI thread.
 */
final class ShowSpuriousErrorRunnable extends ShowErrorRunnable {
	ShowSpuriousErrorRunnable(SPURIOUS_ERROR type, Activity activity, String message) {
		super("Warning: " + type, activity, message);
	}
}
