/*
 * Pairs a numeric id with a doctor name and passes them between components as a Parcelable. There
 * are no setters, so both values are fixed at construction or when unparcelled. The long is
 * written before the string and must be read back in that order.
 */
package com.norlelin.models.network;

import android.os.Parcel;
import android.os.Parcelable;

public class DoctorProfile implements Parcelable {

    private long id;

    private String doctorName;

    public DoctorProfile(long id, String doctorName) {
        this.id = id;
        this.doctorName = doctorName;
    }

    /**
     * Reads the long before the string, matching writeToParcel.
     */
    protected DoctorProfile(Parcel in) {
        id = in.readLong();
        doctorName = in.readString();
    }

    public long getId() {
        return id;
    }

    public String getDoctorName() {
        return doctorName;
    }

    /**
     * Android finds this factory by the name CREATOR, for example when EnrollmentDetails reads its
     * nested doctor.
     */
    public static final Creator<DoctorProfile> CREATOR = new Creator<DoctorProfile>() {
        @Override
        public DoctorProfile createFromParcel(Parcel in) {
            return new DoctorProfile(in);
        }

        @Override
        public DoctorProfile[] newArray(int size) {
            return new DoctorProfile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(doctorName);
    }
}
