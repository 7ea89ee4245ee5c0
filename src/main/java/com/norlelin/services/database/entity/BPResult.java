/*
 * Maps one blood-pressure reading, with systole, diastole and pulse values, to a row of the
 * bptestresult table through OrmLite annotations. Unlike the other result entities here, it
 * implements Serializable, so instances can be written to Java object streams.
 */
package com.norlelin.services.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "bptestresult")
public class BPResult implements Serializable{
    /**
     * The three-argument constructor leaves this at 0; because of generatedId, the database
     * assigns the value when the row is inserted.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "systole")
    private int systole;
    @DatabaseField(columnName = "diastole")
    private int diastole;
    @DatabaseField(columnName = "pulse")
    private int pulse;

    public BPResult() {
    }

    public BPResult(int systole, int diastole, int pulse ) {
        this.systole = systole;
        this.diastole = diastole;
        this.pulse = pulse;
    }


    public int getDiastole() {
        return diastole;
    }

    public int getId() {
        return id;
    }

    public int getPulse() {
        return pulse;
    }

    public int getSystole() {
        return systole;
    }

    public void setDiastole(int diastole) {
        this.diastole = diastole;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public void setSystole(int systole) {
        this.systole = systole;
    }
}
