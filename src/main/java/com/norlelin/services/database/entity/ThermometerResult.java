/*
 * Maps one temperature reading to a row of thermometertestresult through OrmLite, keeping the
 * fahrenheit and celsius values in two separate columns.
 */
package com.norlelin.services.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "thermometertestresult")
public class ThermometerResult {
    @DatabaseField(columnName = "fahrenheit")
    private double fahrenheit;
    @DatabaseField(columnName = "celsius")
    private double celsius;
    /**
     * Package-private id, assigned by the database on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    int id;

    /**
     * Stores both values as given without converting one from the other, so the caller must pass a
     * matching pair.
     */
    public ThermometerResult(double fahrenheit, double celsius) {
        this.fahrenheit = fahrenheit;
        this.celsius = celsius;
    }

    public ThermometerResult() { }

    public double getCelsius() {
        return celsius;
    }

    public double getFahrenheit() {
        return fahrenheit;
    }

    public int getId() {
        return id;
    }

    public void setCelsius(double celsius) {
        this.celsius = celsius;
    }

    public void setFahrenheit(double fahrenheit) {
        this.fahrenheit = fahrenheit;
    }

    public void setId(int id) {
        this.id = id;
    }
}
