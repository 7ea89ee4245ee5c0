package com.ixviza.sanketlife.development;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder for one standard ECG: the capture screen fills it lead by lead, the save
 * stores it, and sync and the report load a stored record back into it. Its names follow the
 * stored record (EcgReport): pulseRate holds the PR interval, longLead the full lead II capture,
 * findings the heart-rate class and fileUrl the path of the PDF.
 */
public class EcgData {
    private static EcgData instance;

    /**
     * Set while a report task runs.
     */
    static boolean loading;

    long recordId;
    int heartRate;
    int pulseRate;
    int qtInterval;
    int qtcInterval;
    int qrsDuration;
    int batteryLevel;
    int status;
    List<Double> lead1, lead2, lead3, v1, v2, v3, v4, v5, v6, avL, avR, avF, longLead;
    /**
     * The average heart rate of each captured lead; heartRate is their mean.
     */
    ArrayList<Integer> heartRates;
    String deviceId;
    String fileUrl;
    String findings;
    String username;
    String summary;
    String stressLevel;
    String createdAt;
    String updatedAt;
    double mrr;
    double pnn50;
    double rmssd;
    double sdnn;
    double adjustedInterval;
    boolean uploaded;
    boolean synced;

    private EcgData() {
        reset();
    }

    static EcgData getInstance() {
        if (instance == null) {
            instance = new EcgData();
        }
        return instance;
    }

    /**
     * Empties the record for the next capture. The lists are new objects, so a stored or loaded
     * record that shares the old ones is not changed.
     */
    void reset() {
        recordId = 0;
        heartRate = 0;
        pulseRate = 0;
        qtInterval = 0;
        qtcInterval = 0;
        qrsDuration = 0;
        batteryLevel = 0;
        status = 0;
        lead1 = new ArrayList<>();
        lead2 = new ArrayList<>();
        lead3 = new ArrayList<>();
        v1 = new ArrayList<>();
        v2 = new ArrayList<>();
        v3 = new ArrayList<>();
        v4 = new ArrayList<>();
        v5 = new ArrayList<>();
        v6 = new ArrayList<>();
        avL = new ArrayList<>();
        avR = new ArrayList<>();
        avF = new ArrayList<>();
        longLead = new ArrayList<>();
        heartRates = new ArrayList<>();
        deviceId = "";
        fileUrl = "";
        findings = "";
        username = "";
        summary = "";
        stressLevel = "";
        createdAt = "";
        updatedAt = "";
        mrr = 0;
        pnn50 = 0;
        rmssd = 0;
        sdnn = 0;
        adjustedInterval = 0;
        uploaded = false;
        synced = false;
    }

    /**
     * Called once a report has been handed over: the record is emptied and the task is done.
     */
    void release() {
        reset();
        loading = false;
    }
}
