/*
 * Holds one schedule entry whose values are all strings, including its status, so callers compare
 * text rather than the int constants used by ScheduleTests. It also keeps an actual test time
 * beside the scheduled time. There are no setters, so every value is fixed at construction.
 */
package com.norlelin.models.network;

public class Schedules {

    private String scheduleId;

    private String scheduleStatus;

    private String scheduleTime;

    /**
     * Separate from scheduleTime, so the planned and actual times of a test are kept apart.
     */
    private String actualTestTime;

    private String vitalID;

    private String vitalName;

    public Schedules(String scheduleId, String scheduleStatus, String scheduleTime, String actualTestTime, String vitalID, String vitalName) {
        this.scheduleId = scheduleId;
        this.scheduleStatus = scheduleStatus;
        this.scheduleTime = scheduleTime;
        this.actualTestTime = actualTestTime;
        this.vitalID = vitalID;
        this.vitalName = vitalName;
    }

    public String getActualTestTime() {
        return actualTestTime;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public String getScheduleStatus() {
        return scheduleStatus;
    }

    public String getScheduleTime() {
        return scheduleTime;
    }

    public String getVitalID() {
        return vitalID;
    }

    public String getVitalName() {
        return vitalName;
    }
}
