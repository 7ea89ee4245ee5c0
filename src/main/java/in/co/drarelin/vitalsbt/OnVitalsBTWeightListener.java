package in.co.drarelin.vitalsbt;

/**
 * Receives weight readings and the result of a weight scale calibration.
 */
public interface OnVitalsBTWeightListener extends OnVitalsBTBaseListener {
    void onVitalsWeight(double kg, double lb);

    void onVitalsWeightCalibrationResult(VitalsBTClient.WEIGHT_CALIBRATION_RESULT result);
}
