/*
 * Connects a VitalsClient to one device in the background and reports success on the UI thread.
 * execute() leads to doInBackground, which calls connectDevice to run doConnect and log the
 * outcome. onPostExecute passes the result to notifyConnected, which calls the listener only when
 * the connection succeeded.
 */
package com.velbenia.devicelibrary.core;

import android.os.AsyncTask;
import android.util.Log;

import com.velbenia.devicelibrary.listeners.DeviceStateListener;

import in.co.drarelin.vitalsbt.VitalsBT;
import in.co.drarelin.vitalslicense.VitalsLicenseException;
import in.co.drarelin.vitalsservice.VitalsClient;

public class VitalsConnectionRequest extends AsyncTask<Void, Void, Boolean> {

    private VitalsBT.LICENSED_DEVICE_TYPE device_type;
    private VitalsClient vitalsClient;
    private String address;
    private String device;
    private DeviceStateListener listener;

    public VitalsConnectionRequest(VitalsClient vitalsClient, VitalsBT.LICENSED_DEVICE_TYPE device_type, String device, String address, DeviceStateListener listener) {
        this.vitalsClient = vitalsClient;
        this.device_type = device_type;
        this.device = device;
        this.address = address;
        this.listener = listener;
    }

    /**
     * Returns false when the client is null or when doConnect throws a license exception. A thrown
     * exception is only printed. The log line records the device, the address and the result.
     */
    protected Boolean connectDevice(Void... voids) {
        Boolean flag = false;
        String log;
        if (vitalsClient != null) {
            try {
                flag = vitalsClient.doConnect(device_type, device, address);
            } catch (VitalsLicenseException e) {
                e.printStackTrace();
            }
            log = "attempting to connect " + device + "  " + address + "  SUCCESS: " + flag;
        } else {
            log = "Not available";
        }
        Log.i("Vital Client", log);
        return flag;
    }

    /**
     * No callback is made on failure, so a listener waiting for a connection hears nothing when
     * flag is false.
     */
    protected void notifyConnected(Boolean flag) {
        if (flag) {
            listener.onDeviceConnected();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return connectDevice(voids);
    }

    @Override
    protected void onPostExecute(Boolean flag) {
        notifyConnected(flag);
    }
}
