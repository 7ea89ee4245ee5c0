/*
 * Mutable holder for one long ECG result. It has fewer fields than EcgConfig (no battery, summary,
 * saved or update time) and uses a primitive synced flag. Code in this package fills the fields,
 * and outside callers read them through the getters.
 */
package com.ixviza.sanketlife.development;

public class LongEcgConfig {

    public int ECGCOUNT;
    double signalQuality;

    /**
     * Primitive, so it defaults to false and cannot be null, unlike EcgConfig's Boolean synced.
     */
    boolean synced;
    long id = 0;
    int heartRate = 0;
    int prInterval = 0;
    int qtInterval = 0;
    int qtcInterval = 0;
    int qrsDuration = 0;
    double sdnn = 0.0;
    double rmssd = 0.0;
    double stDeviation = 0.0;
    double meanRR = 0.0;
    String finding = "";
    String reportName = "";
    String fileUrl = "";
    int status = 0;
    String deviceId = "";
    double pnn50 = 0.0;
    String stressLevel = "";
    String createdAt = "";


    /**
     * Resets measurement, report and device fields to their defaults. signalQuality, status and
     * synced are not touched, so a cleared record keeps its sync state.
     */
    public void clearLongEcgConfig(){
        this.id = 0;
        this.heartRate = 0;
        this.prInterval = 0;
        this.qtInterval = 0;
        this.qtcInterval = 0;
        this.qrsDuration = 0;
        this.sdnn = 0.0;
        this.rmssd = 0.0;
        this.stDeviation = 0.0;
        this.meanRR = 0.0;
        this.ECGCOUNT = 0;
        this.reportName = "";
        this.fileUrl = "";
        this.finding = "";
        this.deviceId = "";
        this.pnn50 = 0.0;
        this.stressLevel = "";
        this.createdAt = "";
    }


    public String getFileUrl() {
        return fileUrl;
    }

    public String getFinding() {
        return finding;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public long getId() {
        return id;
    }

    public double getRmssd() {
        return rmssd;
    }

    public double getSdnn() {
        return sdnn;
    }

    public double getmRR() {
        return meanRR;
    }

    public int getpR() {
        return prInterval;
    }

    public int getqRs() {
        return qrsDuration;
    }

    public int getqT() {
        return qtInterval;
    }

    public int getqTc() {
        return qtcInterval;
    }

    public boolean isSynced() {
        return synced;
    }
}
