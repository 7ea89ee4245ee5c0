package in.co.drarelin.vitalsbt;

/**
 * Receives strip state changes and strip results (glucose, haemoglobin or cholesterol) from the
 * strip port of the given device.
 */
public interface OnVitalsBTGluchobinListener extends OnVitalsBTBaseListener {
    void onVitalsGluchobinStripStatus(VitalsBTClient.DEVICE_TYPE deviceType,
                                      VitalsBTClient.GLUCHOBIN_STRIP_TYPE stripType,
                                      VitalsBTClient.GLUCHOBIN_STRIP_STATUS stripStatus);

    void onVitalsGluchobinResult(VitalsBTClient.DEVICE_TYPE deviceType,
                                 VitalsBTClient.GLUCHOBIN_STRIP_TYPE stripType,
                                 double temperature, double value);
}
