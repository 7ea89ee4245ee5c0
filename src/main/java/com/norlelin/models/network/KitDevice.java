/*
 * Describes one device in a kit by a numeric id plus number, type and vendor strings, and passes
 * it as a Parcelable. There are no setters, so values are fixed once built. KitProfile parcels
 * lists of these through CREATOR, so the field order here is shared by every device in a kit.
 */
package com.norlelin.models.network;

import android.os.Parcel;
import android.os.Parcelable;

public class KitDevice implements Parcelable {

    private long deviceId;

    private String deviceNumber;

    private String deviceType;

    private String vendorName;

    public KitDevice(long deviceId, String deviceNumber, String deviceType, String vendorName) {
        this.deviceId = deviceId;
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.vendorName = vendorName;
    }

    /**
     * Reads the long, then the three strings, in the order writeToParcel writes them.
     */
    protected KitDevice(Parcel in) {
        deviceId = in.readLong();
        deviceNumber = in.readString();
        deviceType = in.readString();
        vendorName = in.readString();
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getVendorName() {
        return vendorName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each device in a typed list is written with this order, and no class name is stored per
        // element.
        dest.writeLong(deviceId);
        dest.writeString(deviceNumber);
        dest.writeString(deviceType);
        dest.writeString(vendorName);
    }

    public static final Creator<KitDevice> CREATOR = new Creator<KitDevice>() {
        @Override
        public KitDevice createFromParcel(Parcel in) {
            return new KitDevice(in);
        }

        @Override
        public KitDevice[] newArray(int size) {
            return new KitDevice[size];
        }
    };
}
