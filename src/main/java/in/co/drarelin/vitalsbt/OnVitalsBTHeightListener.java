package in.co.drarelin.vitalsbt;

/**
 * Receives height readings and the result of a height sensor calibration.
 */
public interface OnVitalsBTHeightListener extends OnVitalsBTBaseListener {
    void onVitalsHeight(double cm, double inch);

    void onVitalsHeightCalibrationResult(VitalsBTClient.HEIGHT_CALIBRATION_RESULT result);
}
