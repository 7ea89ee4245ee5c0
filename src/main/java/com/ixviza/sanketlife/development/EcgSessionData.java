/*
 * Holds one process-wide ECG recording session: raw samples, heart-rate statistics, report
 * metadata and upload state. A single lazily created instance is shared, so the upload task reads
 * the same object the recording side fills. reset clears samples, statistics, metadata and the
 * ready and uploaded flags for the next session once the PDF has been handed out.
 */
package com.ixviza.sanketlife.development;

import java.util.ArrayList;
import java.util.List;

public class EcgSessionData {
    private static EcgSessionData instance;

    List<Double> samples;
    long startTime;
    double totalSeconds;
    int heartRate;
    double averageHr;
    double minHr;
    double maxHr;
    double duration;
    int artifactCount;
    int noiseCount;
    int pauseCount;
    int abnormalCount;
    int sampleCount;
    String reportTitle;
    String patientId;
    String doctorName;
    String notes;
    boolean ready;
    int pageIndex;
    boolean uploaded = false;
    String username;
    String stressLevel;
    String createdAt;

    private EcgSessionData() {
        samples = new ArrayList<>();
    }

    /**
     * Created on the first call; every later call returns the same object.
     */
    static EcgSessionData getInstance() {
        if (instance == null) {
            instance = new EcgSessionData();
        }
        return instance;
    }

    public void reset() {
        samples.clear();
        averageHr = 0;
        minHr = 0;
        maxHr = 0;
        noiseCount = 0;
        abnormalCount = 0;
        pauseCount = 0;
        artifactCount = 0;
        notes = "";
        sampleCount = 0;
        ready = false;
        reportTitle = "";
        patientId = "";
        doctorName = "";
        notes = "";
        uploaded = false;
    }

    public void setUploaded(boolean flag){
        uploaded = flag;
    }
}
