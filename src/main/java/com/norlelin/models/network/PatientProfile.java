/*
 * Holds one patient's id and personal and medical details, with two string arrays for procedures
 * and emergency contacts, passed as a Parcelable. There are no setters. The constructor keeps the
 * given arrays by reference, and the getters return those same arrays. writeToParcel and the
 * Parcel constructor share one order: the long, six strings, then the two arrays. Dates, gender,
 * diabetic status and blood group all stay as free-form strings with no validation.
 */
package com.norlelin.models.network;

import android.os.Parcel;
import android.os.Parcelable;

public class PatientProfile implements Parcelable {

    private long patientId;

    private String patientName;

    private String phoneNumber;

    private String dob;

    private String gender;

    private String diabeticStatus;

    private String bloodGroup;

    private String[] proceduresUndergone;

    private String[] emergencyContacts;

    /**
     * Arrays are assigned as given, not copied, so a caller changing them later also changes this
     * profile.
     */
    public PatientProfile(long patientId, String patientName, String phoneNumber, String dob,
                          String gender, String diabeticStatus, String bloodGroup, String[] proceduresUndergone, String[] emergencyContacts) {
        this.patientId = patientId;
        this.patientName = patientName;
        this.phoneNumber = phoneNumber;
        this.dob = dob;
        this.gender = gender;
        this.diabeticStatus = diabeticStatus;
        this.bloodGroup = bloodGroup;
        this.proceduresUndergone = proceduresUndergone;
        this.emergencyContacts = emergencyContacts;
    }

    /**
     * Reads the long, six strings, then two arrays, in the order writeToParcel writes them.
     */
    protected PatientProfile(Parcel in) {
        patientId = in.readLong();
        patientName = in.readString();
        phoneNumber = in.readString();
        dob = in.readString();
        gender = in.readString();
        diabeticStatus = in.readString();
        bloodGroup = in.readString();
        // createStringArray returns null when a null array was written, so either array may be
        // null after unparcelling.
        proceduresUndergone = in.createStringArray();
        emergencyContacts = in.createStringArray();
    }

    public static final Creator<PatientProfile> CREATOR = new Creator<PatientProfile>() {
        @Override
        public PatientProfile createFromParcel(Parcel in) {
            return new PatientProfile(in);
        }

        @Override
        public PatientProfile[] newArray(int size) {
            return new PatientProfile[size];
        }
    };

    public long getPatientId() {
        return patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDob() {
        return dob;
    }

    public String getGender() {
        return gender;
    }

    public String getDiabeticStatus() {
        return diabeticStatus;
    }

    public String getBloodGroup() {
        return bloodGroup;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getProceduresUndergone() {
        return proceduresUndergone;
    }

    public String[] getEmergencyContacts() {
        return emergencyContacts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must stay the same as the Parcel constructor, since the parcel holds no field
        // names.
        dest.writeLong(patientId);
        dest.writeString(patientName);
        dest.writeString(phoneNumber);
        dest.writeString(dob);
        dest.writeString(gender);
        dest.writeString(diabeticStatus);
        dest.writeString(bloodGroup);
        dest.writeStringArray(proceduresUndergone);
        dest.writeStringArray(emergencyContacts);
    }
}
