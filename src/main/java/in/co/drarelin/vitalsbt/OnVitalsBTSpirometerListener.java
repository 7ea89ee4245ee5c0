/*
 * Declares spirometer callbacks: start, progress counts, failure with a SPIRO_ERROR, completion
 * with flow and volume series, and results such as FEV1, FVC, their ratios, predicted percentage
 * and BMI.
 */
package in.co.drarelin.vitalsbt;

import java.util.ArrayList;

public interface OnVitalsBTSpirometerListener extends OnVitalsBTBaseListener {
    void onVitalsSpiroMeasurmentComplete(ArrayList<Double> flowValues,
                                         ArrayList<Double> volumeValues);

    void onVitalsSpiroMeasurmentFailed(VitalsBTClient.SPIRO_ERROR spiroError);

    void onVitalsSpiroProgress(int progess, int IvalueCount, int FvalueCount);

    void onVitalsSpiroResult(double FEV1, double FEV6, double PEF, double FVC,
                             double FEV1FVC, double FEV6FVC,
                             double predictedPercentage, double BMI);

    void onVitalsSpiroStarted();
}
