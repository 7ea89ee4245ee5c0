package in.co.drarelin.vitalsbt;

/**
 * Receives blood pressure events: the sample count and latest pressure every 50 samples, the
 * estimated result, and the warnings that do not end the measurement.
 */
public interface OnVitalsBTBPListener extends OnVitalsBTBaseListener {
    void onVitalsBPProgress(int sampleCount, int pressure);

    void onVitalsBPComplete(int systole, int diastole, int heartRate);

    void onVitalsSpuriousError(VitalsBTClient.SPURIOUS_ERROR error, VitalsBTClient.ERRMSG errmsg, String detail);
}
