package in.co.drarelin.vitalsbt;

/**
 * Receives SpO2 readings from the oximeter on the given device. spo2 and pulse are -1 while the
 * sensor gives no usable reading.
 */
public interface OnVitalsBTSPO2Listener extends OnVitalsBTBaseListener {
    void onVitalsSPO2Progress(VitalsBTClient.DEVICE_TYPE deviceType, int spo2, int pulse);

    void onVitalsSPO2Complete(VitalsBTClient.DEVICE_TYPE deviceType);
}
