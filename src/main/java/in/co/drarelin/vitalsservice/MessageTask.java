package in.co.drarelin.vitalsservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Shows a non-cancelable progress dialog while a background thread waits a given number of
 * seconds, then dismisses it and tells the activity through onMessageTaskComplete. onPreExecute
 * builds the dialog on the UI thread, doInBackground advances it every 100 ms, and onPostExecute
 * dismisses it.
 */
public class MessageTask extends AsyncTask {
	Activity activity = null;
	String title = "";
	String message = "Please Wait...";
	boolean indeterminate = false;
	boolean reportResult = false;
	ProgressDialog progressDialog = null;
	private OnMessageTaskListener listener = null;

	public MessageTask(Activity activity, String title, String message,
			boolean indeterminate, boolean reportResult) {
		super();
		this.activity = activity;
		// The activity must implement OnMessageTaskListener, or this cast throws
		// ClassCastException.
		this.listener = (OnMessageTaskListener) activity;
		this.message = message;
		this.title = title;
		this.indeterminate = indeterminate;
		this.reportResult = reportResult;
	}

	protected Integer runProgress(Integer... param) {
		Integer totalTime = param[0];
		// Seconds outside 1 to 45 fall back to 2; the count then becomes 100 ms ticks, so 5 gives
		// 50 ticks and about 5 seconds.
		if (totalTime <= 0 || totalTime > 45)
			totalTime = 2;
		totalTime *= 10;
		if (!indeterminate) {
			progressDialog.setMax(totalTime);
			progressDialog.setProgress(0);
			progressDialog.setProgressNumberFormat(null);
		}
		try {
			for (
			int timer = 0; timer < totalTime; ++timer) {
				Thread.sleep(100);
				progressDialog.incrementProgressBy(1);
			}
		} catch (InterruptedException e) {
			// An interrupt ends the wait early but still returns null, so completion is reported
			// the same way.
			return null;
		}
		return null;
	}

	protected void dismissAndNotify(Integer aResult) {
		super.onPostExecute(aResult);
		progressDialog.dismiss();
		// The second argument is always true; reportResult passes through from the constructor.
		if (listener != null)
			listener.onMessageTaskComplete(reportResult, true);
	}

	@Override
	/**
	 * AsyncTask override method
	 */
	protected Object doInBackground(Object... arg0) {
		return runProgress((Integer) arg0[0]);
	}

	@Override
	/**
	 * AsyncTask override method
	 */
	protected void onPostExecute(Object result) {
		dismissAndNotify((Integer) result);
	}

	@Override
	/**
	 * AsyncTask override method
	 */
	protected void onPreExecute() {
		// create dialog
		progressDialog = new ProgressDialog(activity);
		if (title.isEmpty())
			progressDialog.setTitle("Health Monitor");
		else
			progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		// show dialog
		progressDialog.show();
	}
}
