/*
 * Holds a scheduled test's result string in the scheduledtestresult table. equals and hashCode
 * take identity from the schedule id alone; the generated id plays no part. For example, rows with
 * ids 4 and 9 that share a schedule id are equal and hash alike.
 */
package com.norlelin.services.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * result table to store results of scheduled tests.
 * each result is identified by its schedule id.
 */
@DatabaseTable(tableName = "scheduledtestresult")
public class ScheduledTestResult {

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "schedule_id")
    private String scheduleId;
    /**
     * Has no default value, so it is null after the no-argument constructor until it is set.
     */
    @DatabaseField(columnName = "result")
    private String result;

    public ScheduledTestResult(String scheduleId, String result){
        this.scheduleId = scheduleId;
        this.result = result;
    }


    public ScheduledTestResult(int id, String scheduleId, String result) {
        this.id = id;
        this.scheduleId = scheduleId;
        this.result = result;
    }

    public ScheduledTestResult(){}

    @Override
    public ScheduledTestResult clone() {
        // Copies all three fields, id included, through the three-argument constructor; the copy
        // shares the same immutable String references.
        return new ScheduledTestResult(id,scheduleId,result);
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScheduledTestResult)) return false;
        String otherScheduleId = ((ScheduledTestResult) obj).getScheduleId();
        if (otherScheduleId == null ? getScheduleId() == null : otherScheduleId.equals(getScheduleId())) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Reads the field directly while equals goes through the getter; both see the same value,
        // and a null id hashes to 0.
        return scheduleId == null ? 0 : scheduleId.hashCode();
    }

    public int getId() {
        return id;
    }

    public String getResult() {
        return result;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public String toString() {
        return "ID: "+ id +" ScheduleID: "+ scheduleId +" Result: "+ result;
    }
}
