/*
 * Declares the callbacks a client implements to hear about device-level events. They cover
 * listener attach and detach, per-device attach status, and name, unique id and firmware reports.
 * They also cover errors carrying a category, a message and detail text, connect and disconnect
 * for each device type, and power readings.
 */
package in.co.drarelin.vitalsbt;

public interface OnVitalsBTDeviceListener extends OnVitalsBTBaseListener {
    void onVitalsServiceListenerAttached();

    void onVitalsServiceListenerDetached();

    void onVitalsDeviceAttached(VitalsBTClient.DEVICE_TYPE deviceType,
                                VitalsBTClient.DEVICE_TYPE deviceType1, boolean status);


    void onVitalsDeviceNameChanged(VitalsBTClient.DEVICE_TYPE deviceType, String btDevice);

    void onVitalsUniqueId(VitalsBTClient.DEVICE_TYPE deviceType,
                          VitalsBTClient.DEVICE_TYPE deviceType1, String btMac);


    void onVitalsFirmwareVersion(VitalsBTClient.DEVICE_TYPE deviceType,
                                 VitalsBTClient.DEVICE_TYPE deviceType1, String firmwareVersion);


    void onVitalsError(VitalsBTClient.ERROR_TYPE vERROR_TYPE, VitalsBTClient.ERRMSG ERRMSG, String detail);

    void onVitalsConnected(VitalsBTClient.DEVICE_TYPE deviceType);

    void onVitalsDisconnected(VitalsBTClient.DEVICE_TYPE deviceType);

    /**
     * The adapter argument carries battery and adapter voltages, battery percentage and the two
     * connection flags.
     */
    void onVitalsAdapterStatus(VitalsBTClient.DEVICE_TYPE deviceType,
                               VitalsAdapter adapter);
}
