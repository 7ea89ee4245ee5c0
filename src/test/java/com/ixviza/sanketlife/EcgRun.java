package com.ixviza.sanketlife;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.ixviza.sanketlife.database.SDKDatabase;
import com.ixviza.sanketlife.development.SeSe;
import com.norlelin.AppRun;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import stubs.ecgserver.EcgServer;

/** Test helpers for the ECG SDK: a device ready for the patch, the stand-in ECG servers, the SDK's capture screens. */
public final class EcgRun {
    /** An active key of stubs/ecg-server-data.json. */
    public static final String KEY = "sanket-test-key-1";

    /**
     * The SDK as a new process has it, location granted, Bluetooth on, and the stand-in ECG servers started, which
     * the SDK reaches through its settings.
     */
    public static EcgServer start() throws Exception {
        freshProcess();
        EcgServer server = EcgServer.start(0);
        System.setProperty("sanketlife.api.url", server.baseUrl());
        System.setProperty("sanketlife.lead.url", server.leadUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Android lists an app's own bound services among its running ones; Robolectric only lists what it is given.
        ActivityManager.RunningServiceInfo seSe = new ActivityManager.RunningServiceInfo();
        seSe.service = new ComponentName(app, SeSe.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(seSe));
        return server;
    }

    /** The screen the SDK started, created as Android would. */
    public static ActivityController<Activity> open() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Once the screen has finished, takes it down as Android would. */
    public static void close(ActivityController<Activity> screen) {
        AppRun.until(screen.get()::isFinishing);
        screen.pause().stop().destroy();
    }

    /** The SDK's process-wide state as a new process has it: Robolectric keeps static fields from test to test. */
    private static void freshProcess() throws Exception {
        String sdk = "com.ixviza.sanketlife.development.";
        Field database = SDKDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null) ((SDKDatabase) database.get(null)).close();
        database.set(null, null);
        set(Class.forName(sdk + "EcgData"), "instance", null);
        set(Class.forName(sdk + "EcgSessionData"), "instance", null);
        set(Class.forName(sdk + "BleDeviceScanner"), "service", null);
        set(Class.forName(sdk + "BleDeviceScanner"), "scanResults", new ArrayList<>());
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
