package in.co.drarelin.vitalsservice;

/**
 * Receives the name and address the user confirmed in the scan dialog.
 */
public interface OnVitalsBTScanListener {
	public void OnVitalsDeviceSelected(String device, String addr);
}
