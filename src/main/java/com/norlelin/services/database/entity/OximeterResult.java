/*
 * Maps one spo2 value and one hr value, both ints, to a row of oximetertestresult through OrmLite.
 */
package com.norlelin.services.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "oximetertestresult")
public class OximeterResult {
    /**
     * The fields are package-private rather than private, so other classes in this package can
     * read them directly; the database fills id on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    int id;
    @DatabaseField(columnName = "spo2")
    int spo2;
    @DatabaseField(columnName = "hr")
    int hr;

    public OximeterResult(int spo2, int hr) {
        this.spo2 = spo2;
        this.hr = hr;
    }

    public OximeterResult() {
    }

    public int getHr() {
        return hr;
    }

    public int getId() {
        return id;
    }

    public int getSpo2() {
        return spo2;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSpo2(int spo2) {
        this.spo2 = spo2;
    }
}
