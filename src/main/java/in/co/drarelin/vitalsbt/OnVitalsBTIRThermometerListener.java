package in.co.drarelin.vitalsbt;

/**
 * Receives the final reading of the IR thermometer on the given device.
 */
public interface OnVitalsBTIRThermometerListener extends OnVitalsBTBaseListener {
    void onVitalsIRComplete(VitalsBTClient.DEVICE_TYPE deviceType, double fahrenheit, double celsius);
}
