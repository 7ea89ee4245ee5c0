package com.velbenia.devicelibrary.listeners;

/**
 * Told on the UI thread when BaseUnit.connectToDevice has connected the unit.
 */
public interface DeviceStateListener {
    void onDeviceConnected();
}
