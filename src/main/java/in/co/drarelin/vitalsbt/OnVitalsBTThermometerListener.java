package in.co.drarelin.vitalsbt;

/**
 * Receives the readings of the contact thermometer on the given device, then its completion.
 */
public interface OnVitalsBTThermometerListener extends OnVitalsBTBaseListener {
    void onVitalsThermometerProgress(VitalsBTClient.DEVICE_TYPE deviceType, double fahrenheit, double celsius);

    void onVitalsThermometerComplete(VitalsBTClient.DEVICE_TYPE deviceType);
}
