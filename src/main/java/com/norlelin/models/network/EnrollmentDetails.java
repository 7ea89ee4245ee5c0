/*
 * Bundles one enrollment: its start and end date strings, a numeric id, four nested profiles and a
 * language array, so the whole set can travel between components as one Parcelable. writeToParcel
 * and the Parcel constructor must keep the same order: two strings, the long, the patient,
 * hospital, doctor and kit profiles, then the languages. Each nested profile is written with
 * writeParcelable, which records its class name. The reader therefore passes that class's loader
 * to locate its CREATOR. There are no setters, so the values are fixed once built.
 */
package com.norlelin.models.network;

import android.os.Parcel;
import android.os.Parcelable;

public class EnrollmentDetails implements Parcelable {

    private String startDate;
    private String endDate;
    private long enrollmentId;

    private PatientProfile patientProfile;
    private HospitalProfile hospitalProfile;
    private DoctorProfile doctorProfile;
    private KitProfile kitProfile;

    /**
     * Null is allowed; writeStringArray and createStringArray carry a null array through a parcel
     * unchanged.
     */
    private String[] languages;

    /**
     * Stores the given objects and the languages array by reference without copying, so later
     * changes a caller makes to that array show through getLanguages.
     */
    public EnrollmentDetails(String startDate, String endDate, long enrollmentId, PatientProfile patientProfile,
                             HospitalProfile hospitalProfile, DoctorProfile doctorProfile, KitProfile kitProfile, String[] languages) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.enrollmentId = enrollmentId;
        this.patientProfile = patientProfile;
        this.hospitalProfile = hospitalProfile;
        this.doctorProfile = doctorProfile;
        this.kitProfile = kitProfile;
        this.languages = languages;
    }

    protected EnrollmentDetails(Parcel in) {
        startDate = in.readString();
        endDate = in.readString();
        enrollmentId = in.readLong();
        // Each nested profile is read with its own class's loader so the stored class name
        // resolves to that type's CREATOR.
        patientProfile = in.readParcelable(PatientProfile.class.getClassLoader());
        hospitalProfile = in.readParcelable(HospitalProfile.class.getClassLoader());
        doctorProfile = in.readParcelable(DoctorProfile.class.getClassLoader());
        kitProfile = in.readParcelable(KitProfile.class.getClassLoader());
        languages = in.createStringArray();
    }

    public static final Creator<EnrollmentDetails> CREATOR = new Creator<EnrollmentDetails>() {
        @Override
        public EnrollmentDetails createFromParcel(Parcel in) {
            return new EnrollmentDetails(in);
        }

        @Override
        public EnrollmentDetails[] newArray(int size) {
            return new EnrollmentDetails[size];
        }
    };

    public long getEnrollmentId() {
        return enrollmentId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public PatientProfile getPatientProfile() {
        return patientProfile;
    }

    public HospitalProfile getHospitalProfile() {
        return hospitalProfile;
    }

    public DoctorProfile getDoctorProfile() {
        return doctorProfile;
    }

    public KitProfile getKitProfile() {
        return kitProfile;
    }

    /**
     * Returns the stored array itself, so changes to its elements alter this object's state.
     */
    public String[] getLanguages() {
        return languages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeLong(enrollmentId);
        // A null profile is written as a null marker and read back as null, so any of the four may
        // be absent.
        dest.writeParcelable(patientProfile, flags);
        dest.writeParcelable(hospitalProfile, flags);
        dest.writeParcelable(doctorProfile, flags);
        dest.writeParcelable(kitProfile, flags);
        dest.writeStringArray(languages);
    }
}
