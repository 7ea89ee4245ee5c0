/*
 * Mutable holder for one ECG result: measured intervals, heart-rate variability values, report and
 * file details, device data, and saved/synced flags. Every field except ECGCOUNT is
 * package-private. Code in this package fills them, and outside callers read them through the
 * getters. clearEcgConfig resets an instance so it can be reused.
 */
package com.ixviza.sanketlife.development;

public class EcgConfig {

    public int ECGCOUNT;
    double signalQuality;
    int sampleCount;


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
    int batteryLevel = 0;
    double pnn50 = 0.0;
    boolean converted = false;
    String summary = "";
    String stressLevel = "";
    String createdAt = "";
    String updatedAt = "";

    /**
     * These are boxed Booleans, unlike the other flags. getSynced returns the wrapper object
     * itself.
     */
    Boolean saved = false;
    Boolean synced = false;

    /**
     * Restores each field it lists to its declared default. signalQuality, sampleCount and status
     * are not touched, so a reused object keeps those values.
     */
    public void clearEcgConfig(){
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
        this.batteryLevel = 0;
        this.pnn50 = 0.0;
        this.converted = false;
        this.summary = "";
        this.stressLevel = "";
        this.createdAt = "";
        this.updatedAt = "";
        this.saved = false;
        this.synced = false;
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

    public Boolean getSynced() {
        return synced;
    }

    /**
     * Exposes meanRR under a short name. getpR, getqRs, getqT and getqTc likewise map to
     * prInterval, qrsDuration, qtInterval and qtcInterval.
     */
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
}
