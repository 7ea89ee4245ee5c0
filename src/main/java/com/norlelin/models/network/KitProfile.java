/*
 * Groups a kit's numeric id and number with its list of devices, passed as a Parcelable. The
 * device list is written with writeTypedList and read back with createTypedArrayList through
 * KitDevice.CREATOR. In that form no class name is stored per element, and the element type is
 * fixed by the reader. There are no setters, so values are fixed once built.
 */
package com.norlelin.models.network;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class KitProfile implements Parcelable {

    private long kitId;

    private String kitNumber;

    private ArrayList<KitDevice> devices;

    public KitProfile(long kitId, String kitNumber, ArrayList<KitDevice> devices) {
        this.kitId = kitId;
        this.kitNumber = kitNumber;
        this.devices = devices;
    }

    protected KitProfile(Parcel in) {
        kitId = in.readLong();
        kitNumber = in.readString();
        // A null list is written as a length of -1 and comes back as null, not as an empty list.
        devices = in.createTypedArrayList(KitDevice.CREATOR);
    }

    public static final Creator<KitProfile> CREATOR = new Creator<KitProfile>() {
        @Override
        public KitProfile createFromParcel(Parcel in) {
            return new KitProfile(in);
        }

        @Override
        public KitProfile[] newArray(int size) {
            return new KitProfile[size];
        }
    };

    public long getKitId() {
        return kitId;
    }

    public String getKitNumber() {
        return kitNumber;
    }

    /**
     * Returns the stored list itself, so adding or removing devices changes this profile.
     */
    public ArrayList<KitDevice> getDevices() {
        return devices;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(kitId);
        dest.writeString(kitNumber);
        dest.writeTypedList(devices);
    }
}
