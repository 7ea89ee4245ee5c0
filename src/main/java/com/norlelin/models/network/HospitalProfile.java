/*
 * Pairs a numeric hospital id with a name and passes them between components as a Parcelable.
 * There are no setters, so both values are fixed at construction or when unparcelled. The long is
 * written before the string and must be read back in that order.
 */
package com.norlelin.models.network;

import android.os.Parcel;
import android.os.Parcelable;

public class HospitalProfile implements Parcelable {

    private long hospitalID;

    private String hospitalName;

    public HospitalProfile(long hospitalID, String hospitalName) {
        this.hospitalID = hospitalID;
        this.hospitalName = hospitalName;
    }

    /**
     * Reads the long before the string, matching writeToParcel.
     */
    protected HospitalProfile(Parcel in) {
        hospitalID = in.readLong();
        hospitalName = in.readString();
    }

    public static final Creator<HospitalProfile> CREATOR = new Creator<HospitalProfile>() {
        @Override
        public HospitalProfile createFromParcel(Parcel in) {
            return new HospitalProfile(in);
        }

        @Override
        public HospitalProfile[] newArray(int size) {
            return new HospitalProfile[size];
        }
    };

    public long getHospitalID() {
        return hospitalID;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(hospitalID);
        dest.writeString(hospitalName);
    }
}
