/*
 * Maps one glucose level and the temperature recorded with it to a row of glucometertestresult
 * through OrmLite; both are stored as doubles with no range check.
 */
package com.norlelin.services.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "glucometertestresult")
public class GlucoseResult {
    /**
     * Assigned by the database on insert, so it reads 0 on an object built with the two-argument
     * constructor until the object is saved.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "glucoLevel")
    private double glucoLevel;
    @DatabaseField(columnName = "temperature")
    private double temperature;

    public GlucoseResult(double glucoLevel, double temperature) {
        this.glucoLevel = glucoLevel;
        this.temperature = temperature;
    }

    public GlucoseResult() {
    }

    public double getGlucoLevel() {
        return glucoLevel;
    }

    public int getId() {
        return id;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setGlucoLevel(double glucoLevel) {
        this.glucoLevel = glucoLevel;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }
}
