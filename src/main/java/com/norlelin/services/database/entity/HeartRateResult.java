/*
 * Maps a single heart-rate value, held as a double, to a row of heartratetestresult through
 * OrmLite.
 */
package com.norlelin.services.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "heartratetestresult")
public class HeartRateResult {
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "heartRate")
    private double heartRate;

    public HeartRateResult(double heartRate) {
        this.heartRate = heartRate;
    }

    /**
     * OrmLite needs this no-argument constructor to create instances when it reads rows back; the
     * fields keep their defaults until they are populated.
     */
    public HeartRateResult() {
    }

    public double getHeartRate() {
        return heartRate;
    }

    public int getId() {
        return id;
    }

    public void setHeartRate(double heartRate) {
        this.heartRate = heartRate;
    }

    public void setId(int id) {
        this.id = id;
    }
}
