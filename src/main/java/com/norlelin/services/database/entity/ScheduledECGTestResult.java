/*
 * Stores the outcome of one scheduled ECG test as a row of scheduledecgtestresult: a file name, a
 * result string, and respiration and hrv values. For comparison, each row is keyed by its schedule
 * id rather than its database id. equals and hashCode both use only scheduleId, so instances with
 * matching schedule ids act as one key in hash sets and maps even when their other fields differ.
 * clone builds a separate object through the full constructor.
 */
package com.norlelin.services.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * class to store ECG scheduled test results
 * also has a filename field
 */
@DatabaseTable(tableName = "scheduledecgtestresult")
public class ScheduledECGTestResult {

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "schedule_id")
    private String scheduleId;
    @DatabaseField(columnName = "fileName")
    private String fileName;
    /**
     * Starts as an empty string when the no-argument constructor is used; the other constructors
     * overwrite it with whatever is passed, including null.
     */
    @DatabaseField(columnName = "result")
    private String result = "";
    @DatabaseField(columnName = "respiration")
    private int respiration;
    @DatabaseField(columnName = "hrv")
    private double hrv;

    public ScheduledECGTestResult(String scheduleId, String fileName, String result, int respiration, double hrv) {
        this.scheduleId = scheduleId;
        this.fileName = fileName;
        this.result = result;
        this.respiration = respiration;
        this.hrv = hrv;
    }

    public ScheduledECGTestResult() {
    }

    /**
     * Takes an explicit id; clone uses it so the copy keeps the same database row identity.
     */
    public ScheduledECGTestResult(int id, String scheduleId, String fileName, String result, int respiration, double hrv) {
        this.id = id;
        this.scheduleId = scheduleId;
        this.fileName = fileName;
        this.result = result;
        this.respiration = respiration;
        this.hrv = hrv;
    }

    @Override
    public ScheduledECGTestResult clone() {
        return new ScheduledECGTestResult(id,scheduleId,fileName,result,respiration,hrv);
    }

    @Override
    public boolean equals(Object obj) {
        // A null or a different type fails instanceof and returns false. Two null schedule ids
        // count as equal, so two blank instances compare equal.
        if (!(obj instanceof ScheduledECGTestResult)) return false;
        String otherScheduleId = ((ScheduledECGTestResult) obj).getScheduleId();
        if (otherScheduleId == null ? getScheduleId() == null : otherScheduleId.equals(getScheduleId())) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null schedule id, which matches equals treating all null ids as one
        // value.
        return getScheduleId() == null ? 0 : getScheduleId().hashCode();
    }

    public String getFileName() {
        return fileName;
    }

    public double getHrv() {
        return hrv;
    }

    public int getId() {
        return id;
    }

    public int getRespiration() {
        return respiration;
    }

    public String getResult() {
        return result;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setHrv(double hrv) {
        this.hrv = hrv;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRespiration(int respiration) {
        this.respiration = respiration;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public String toString() {
        return "ID: "+id+" ScheduleID: "+scheduleId+" Respiration: "+respiration+" HRV: "+hrv;
    }
}
