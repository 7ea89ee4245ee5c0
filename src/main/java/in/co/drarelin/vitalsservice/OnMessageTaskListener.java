package in.co.drarelin.vitalsservice;

/**
 * Told by MessageTask when its dialog has run its time and closed.
 */
public interface OnMessageTaskListener {
	void onMessageTaskComplete(boolean reportResult, boolean done);
}
