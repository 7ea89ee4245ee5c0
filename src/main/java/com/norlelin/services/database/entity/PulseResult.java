/*
 * Maps a single pulse value, stored as a double, to a row of pulsetestresult through OrmLite.
 */
package com.norlelin.services.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "pulsetestresult")
public class PulseResult {
    /**
     * Package-private and left at 0 until the database generates it on insert; setId overwrites it
     * directly.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    int id;
    @DatabaseField(columnName = "pulse")
    private double pulse;

    public PulseResult(double pulse) {
        this.pulse = pulse;
    }

    public PulseResult() {
    }

    public int getId() {
        return id;
    }

    public double getPulse() {
        return pulse;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPulse(double pulse) {
        this.pulse = pulse;
    }

}
