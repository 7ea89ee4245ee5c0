/*
 * Base class for the device wrappers. It owns one VitalsClient, a scan dialog and the license key.
 * initialization must run first, because it creates and binds the client that connectToDevice,
 * performDeviceStatusCheck and each subclass's startTest and stopTest use. onDestroy closes and
 * unbinds that client. Subclasses supply the message, timing and start and stop calls, and may
 * override getLicensedDeviceType to pick the device type used when connecting and closing.
 */
package com.velbenia.devicelibrary.core;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.velbenia.devicelibrary.listeners.DeviceStateListener;

import in.co.drarelin.gluchobin.VitalsStrips;
import in.co.drarelin.vitalsbt.VitalsBT;
import in.co.drarelin.vitalslicense.VitalsLicenseException;
import in.co.drarelin.vitalsservice.MessageTask;
import in.co.drarelin.vitalsservice.OnVitalsBTScanListener;
import in.co.drarelin.vitalsservice.VitalsBTScanDialog;
import in.co.drarelin.vitalsservice.VitalsClient;
import in.co.drarelin.vitalsservice.VitalsUtility;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class BaseUnit {

    private VitalsBTScanDialog scanDialog = null;
    private VitalsClient vitalsClient = null;
    private String mLicenseKey = "";
    private boolean serviceAttached = true;

    /**
     * Device type that connectToDevice and onDestroy pass to the client. ECG overrides it, while
     * BP and Glucometer keep BASEUNIT.
     */
    protected VitalsBT.LICENSED_DEVICE_TYPE getLicensedDeviceType(){
        return VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT;
    }

    /**
     * The connection runs off the UI thread. session_id fills the request's device argument and
     * device_id fills its address. The listener is called only when the connection succeeds.
     */
    public void connectToDevice(String session_id, String device_id, DeviceStateListener listener) {
        new VitalsConnectionRequest(vitalsClient, this.getLicensedDeviceType(), session_id, device_id, listener).execute();
    }

    public void disconnectFromDevice() {
        vitalsClient.close(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT);
    }

    public abstract String getDisplayMessage();

    public abstract long getTestTime();

    public abstract String getVitalName();

    public VitalsClient getVitalsClient() {
        return vitalsClient;
    }

    public void initialization(Activity activity, String license_key) throws VitalsLicenseException {
        mLicenseKey = license_key;
        Log.i("LICENSE_KEY", VitalsUtility.LicenseText(mLicenseKey) + "\n Library Version: "
                + VitalsUtility.Version);
        vitalsClient = new VitalsClient(activity, mLicenseKey);
        Log.i("Vitals Client", "Created");
        // The difference is in milliseconds, and toDays truncates it to whole days. An expiry 7
        // days 20 hours away gives 7, and an expired license gives a negative count; both show the
        // warning.
        long diffInSec = VitalsUtility.GetLicenseExpiryDate().getTime() - new Date().getTime();
        long diffInDays = TimeUnit.MILLISECONDS.toDays(diffInSec);
        if (diffInDays <= 7) {
            new MessageTask(activity
                    , "License Information"
                    , String.format("License shall expire in %d day(s)", diffInDays)
                    , false, false)
                    .execute(2);
        }
        // Strip definitions are added after the client exists and before it is bound.
        vitalsClient.addStrips(VitalsStrips.getStrips());
        vitalsClient.doBind();
    }

    public void onDestroy() {
        // The null check lets onDestroy run even when initialization never ran or threw before
        // creating the client.
        if (vitalsClient != null) {
            vitalsClient.close(this.getLicensedDeviceType());
            vitalsClient.doUnbind();
        }
    }

    /**
     * Asks the base unit for firmware, id and power. It then asks whether each of four accessories
     * is connected: SPO2, IR, Gluchobin and thermometer. None of these calls returns a value used
     * here.
     */
    public void performDeviceStatusCheck() throws VitalsLicenseException {
        vitalsClient.getFirmwareVersion(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT, VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT);
        vitalsClient.getId(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT, VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT);
        vitalsClient.getPowerStatus(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT);
        vitalsClient.getAccessoryConnectedStatus(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT, VitalsBT.LICENSED_DEVICE_TYPE.SPO2);
        vitalsClient.getAccessoryConnectedStatus(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT, VitalsBT.LICENSED_DEVICE_TYPE.IR);
        vitalsClient.getAccessoryConnectedStatus(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT, VitalsBT.LICENSED_DEVICE_TYPE.GLUCHOBIN);
        vitalsClient.getAccessoryConnectedStatus(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT, VitalsBT.LICENSED_DEVICE_TYPE.THERMOMETER);
    }

    /**
     * Needs an earlier startScan, which is the only place scanDialog is created.
     */
    public void showBluetoothScanDialog() {
        scanDialog.show();
    }

    public void startScan(Activity activity) throws VitalsLicenseException {
        // The dialog is built once with the first activity and reused on later calls. That
        // activity must implement OnVitalsBTScanListener, or the cast throws ClassCastException.
        if (scanDialog == null)
            scanDialog = new VitalsBTScanDialog(activity, (OnVitalsBTScanListener) activity, mLicenseKey);
        // Other results of show() produce no toast.
        switch (scanDialog.show()) {
            case ENABLING_BT:
                Toast.makeText(activity, "Enabling Bluetooth", Toast.LENGTH_SHORT).show();
                break;
            case RESULT_OK:
                Toast.makeText(activity, "Please wait. Searching for devices.", Toast.LENGTH_LONG).show();
                break;
        }
    }

    public abstract void startTest() throws VitalsLicenseException;

    public abstract void stopTest() throws VitalsLicenseException;

}
