/*
 * Declares ECG session callbacks: completion, lead status, incremental ECGData samples, graph
 * points as doubles and respiration values as integers.
 */
package in.co.drarelin.vitalsbt;

import in.co.drarelin.ecg.ECGData;

import java.util.ArrayList;

public interface OnVitalsBTECGListener extends OnVitalsBTBaseListener {
    void onVitalsECGComplete();

    void onVitalsECGLeadStatus(VitalsBTClient.ECG_LEAD_STATUS vitalsECGLeadStatus);

    void onVitalsECGProgress(ECGData ecg);

    void onVitalsECGGraph(ArrayList<Double> y);

    void onVitalsECGRespirationProgress(ArrayList<Integer> respvalues);
}
