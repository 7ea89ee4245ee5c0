/*
 * Stores one ECG record as a Room table row and also serves as the Gson model for its JSON form,
 * mapping each field to a column and a JSON key through annotations. Sample series are lists of
 * doubles stored through DoubleListConverter, alongside whole-number measurements, device state
 * and local flags.
 */
package com.ixviza.sanketlife.development;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverters;

import com.ixviza.sanketlife.database.DoubleListConverter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Room names the table after the class, since the entity sets no table name.
 */
@Entity
public class EcgReport implements Serializable {

    /**
     * Room assigns the id on insert while it is 0. It has no SerializedName, so its JSON key is
     * the field name.
     */
    @PrimaryKey (autoGenerate = true)
    @ColumnInfo (name = "id")
    @Expose
    public long recordId;

    /**
     * Uses the Boolean wrapper, so null means the value was never set. It is reached only through
     * getBlocked and setBlocked.
     */
    @SerializedName ("blocked")
    @ColumnInfo (name = "blocked")
    @Expose
    private Boolean blocked;

    @SerializedName ("active-ts")
    @ColumnInfo (name = "active-ts")
    @Expose
    public String activeTs;

    @SerializedName ("active")
    @ColumnInfo (name = "active")
    @Expose
    public Boolean active;

    @SerializedName ("deviceId")
    @ColumnInfo (name = "deviceId")
    @Expose
    public String deviceId;

    @SerializedName ("value")
    @ColumnInfo (name = "value")
    @TypeConverters(DoubleListConverter.class)
    public List <Double> values;

    @SerializedName ("type")
    @ColumnInfo (name = "type")
    @Expose
    public String type;

    /**
     * Primitive ints read as 0 when the key is missing from the JSON.
     */
    @SerializedName ("hr")
    @ColumnInfo (name = "hr")
    @Expose
    public int heartRate;

    @SerializedName ("pr")
    @ColumnInfo (name = "pr")
    @Expose
    public int pulseRate;

    @SerializedName ("qt")
    @ColumnInfo (name = "qt")
    @Expose
    public int qtInterval;


    @SerializedName ("qtc")
    @ColumnInfo (name = "qtc")
    @Expose
    public int qtcInterval;

    @SerializedName ("pnn50")
    @ColumnInfo (name = "pnn50")
    public double pnn50;

    @SerializedName ("rmssd")
    @ColumnInfo (name = "rmssd")
    public double rmssd;

    @SerializedName ("sdnn")
    @ColumnInfo (name = "sdnn")
    public double sdnn;

    @SerializedName ("mrr")
    @ColumnInfo (name = "mrr")
    public double mrr;

    @SerializedName ("qrs")
    @ColumnInfo (name = "qrs")
    @Expose
    public int qrsDuration;

    @SerializedName ("lead1")
    @ColumnInfo (name = "lead1")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> lead1;

    @SerializedName ("lead2")
    @ColumnInfo (name = "lead2")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> lead2;

    @SerializedName ("lead3")
    @ColumnInfo (name = "lead3")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> lead3;

    @SerializedName ("v1")
    @ColumnInfo (name = "v1")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> v1;

    @SerializedName ("v2")
    @ColumnInfo (name = "v2")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> v2;

    @SerializedName ("v3")
    @ColumnInfo (name = "v3")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> v3;

    @SerializedName ("v4")
    @ColumnInfo (name = "v4")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> v4;

    @SerializedName ("v5")
    @ColumnInfo (name = "v5")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> v5;

    @SerializedName ("v6")
    @ColumnInfo (name = "v6")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> v6;

    @SerializedName ("avL")
    @ColumnInfo (name = "avL")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> avL;

    @SerializedName ("avF")
    @ColumnInfo (name = "avF")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> avF;

    @SerializedName ("avR")
    @ColumnInfo (name = "avR")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> avR;

    @SerializedName ("longLead")
    @ColumnInfo (name = "longLead")
    @Expose
    @TypeConverters(DoubleListConverter.class)
    public List <Double> longLead;

    @SerializedName ("username")
    @ColumnInfo (name = "username")
    @Expose
    public String username;

    /**
     * Distinct from createdTimestamp, which uses the key and column "created-ts". Each is read and
     * written separately.
     */
    @SerializedName ("createdTs")
    @ColumnInfo (name = "createdTs")
    @Expose
    public String createdTs;

    @SerializedName ("findings")
    @ColumnInfo (name = "findings")
    public String findings;

    @SerializedName ("batteryLevel")
    @ColumnInfo (name = "batteryLevel")
    @Expose
    public int batteryLevel;

    @SerializedName ("fileUrl")
    @ColumnInfo (name = "fileUrl")
    public String fileUrl;

    /**
     * The JSON key carries an "is" prefix that the field name does not.
     */
    @SerializedName ("isConverted")
    @ColumnInfo (name = "isConverted")
    public boolean converted;

    @SerializedName ("isSynced")
    @ColumnInfo (name = "isSynced")
    public boolean synced;

    /**
     * Private, like blocked, and reached only through its getter and setter.
     */
    @Expose
    @SerializedName ("created-ts")
    @ColumnInfo (name = "created-ts")
    private String createdTimestamp;

    public String getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setBlocked(Boolean blocked) {
        this.blocked = blocked;
    }

    public void setCreatedTimestamp(String createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public Boolean getBlocked() {
        return blocked;
    }
}
