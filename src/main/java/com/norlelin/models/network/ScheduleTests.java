/*
 * Holds one scheduled test entry with an int status meant to be compared against the two constants
 * below. The vital id is the only value that can change after construction.
 */
package com.norlelin.models.network;

public class ScheduleTests {

    /**
     * Two distinct status codes; the constructor accepts any int and does not check it against
     * them.
     */
    public static final int SCHEDULE_COMPLETED = 100;
    public static final int SCHEDULE_PENDING = 200;

    private String scheduleId;
    private int status;
    private String time;
    private String vitalName;
    private String vitalId;

    public ScheduleTests(String scheduleId, int status, String time, String vitalName, String vitalId) {
        this.scheduleId = scheduleId;
        this.status = status;
        this.time = time;
        this.vitalName = vitalName;
        this.vitalId = vitalId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public int getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public String getVitalId() {
        return vitalId;
    }

    public String getVitalName() {
        return vitalName;
    }

    /**
     * The only setter, so the vital link can be changed while the other fields stay fixed.
     */
    public void setVitalId(String vitalId) {
        this.vitalId = vitalId;
    }
}
