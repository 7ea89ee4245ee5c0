/*
 * Lets the user pick a Bluetooth device from a live discovery list and reports the confirmed name
 * and address to an OnVitalsBTScanListener. show either launches the system enable request or
 * locks the orientation, registers a DeviceFoundReceiver that fills deviceAdapter, opens the list
 * and starts discovery. The cancel, select and confirm listeners read this object's fields and
 * call unRegister.
 */
package in.co.drarelin.vitalsservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import in.co.drarelin.vitalsbt.VitalsBT;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

public class VitalsBTScanDialog {
	/**
	 * Outcome of show: RESULT_OK when the list was opened, ENABLING_BT when the enable request was
	 * launched instead.
	 */
	public enum RESULT {
		RESULT_OK,
		ENABLING_BT,
	}

	/**
	 * Request code passed to startActivityForResult, so the host activity can recognise the
	 * enable-Bluetooth result.
	 */
	public static final int REQUEST_ENABLE_BT = 1974;
	Activity activity;
	ArrayAdapter<String> deviceAdapter;
	BroadcastReceiver deviceReceiver = null;
	boolean receiverRegistered = false;
	OnVitalsBTScanListener listener;
	String address;
	String device;

	// Keeps the current screen orientation fixed while the scan dialog is open
	private void lockOrientation(Activity activity) {
		int rotation = ((WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int orientation = activity.getResources().getConfiguration().orientation;
		int requested;
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Portrait at rotation 0 or 270 locks to portrait, any other rotation to reverse
			// portrait; landscape at 0 or 90 locks to landscape, otherwise reverse, e.g. rotation
			// 270 gives reverse landscape.
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
				requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else
				requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
				requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			else
				requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		default:
			// Any other configuration value locks to landscape.
			requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		}
		activity.setRequestedOrientation(requested);
	}

	/**
	 * Undoes what show set up: unregisters the receiver if registered and drops it so show builds
	 * a new one, then always unlocks the orientation.
	 */
	final void unRegister() {
		if (receiverRegistered) {
			activity.unregisterReceiver(deviceReceiver);
			deviceReceiver = null;
			receiverRegistered = false;
		}
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public VitalsBTScanDialog(Activity parentActivity,
			OnVitalsBTScanListener listener, String aLicense)
			throws VitalsLicenseException {
		// Constructing VitalsBT checks the license; a VitalsLicenseException from it ends this
		// constructor. The instance itself is not kept.
		new VitalsBT(aLicense);
		// Without a default adapter this throws an unchecked exception before any field is set.
		if (!hasBT())
			throw new UnsupportedOperationException("No Bluetooth Devices Found");
		this.activity = parentActivity;
		this.listener = listener;
		deviceAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.select_dialog_singlechoice);
		deviceReceiver = new DeviceFoundReceiver(this);
	}

	public boolean IsBTEnabled() {
		if (hasBT()) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter.isEnabled();
		}
		return false;
	}

	/**
	 * Returns true only when it launched the system enable request; false when there is no adapter
	 * or Bluetooth is already on.
	 */
	public boolean enableBT() {
		if (hasBT()) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (!adapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				return true;
			}
		}
		return false;
	}

	@Override
	public void finalize() {
		unRegister();
	}

	public String getAddress() {
		return address;
	}

	public String getDevice() {
		return device;
	}

	public boolean hasBT() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	/**
	 * Public method for showing device scan dialog
	 * 
	 * @return Returns ENABLING_BT if Bluetooth is not enabled. In this case
	 *         enableBT() will be called internally to start the system activity
	 *         for enabling Bluetooth
	 * @return Returns RESULT_OK if device scan dialog is shown successfully.
	 *         IsBTEnabled()<br>
	 *         &nbsp&nbsp&nbsp&nbsp&nbsp&nbsp returns true after the Bluetooth
	 *         device is brought online by the user [using system activity]
	 */
	public RESULT show() {
		if (!IsBTEnabled()) {
			enableBT();
			return RESULT.ENABLING_BT;
		}
		lockOrientation(activity);
		if (!receiverRegistered) {
			// A fresh receiver is needed here because unRegister sets the field to null.
			if (deviceReceiver == null)
				deviceReceiver = new DeviceFoundReceiver(this);
			activity.registerReceiver(deviceReceiver, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));
			receiverRegistered = true;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.stat_sys_data_bluetooth);
		builder.setTitle("Select Vitals Device");
		builder.setNegativeButton("Cancel", new CancelDiscoveryListener(this));
		builder.setAdapter(deviceAdapter, new DeviceSelectListener(this));
		builder.show();
		// Discovery starts after the dialog is shown; found devices appear in the list as the
		// receiver adds them to deviceAdapter.
		BluetoothAdapter.getDefaultAdapter().startDiscovery();
		return RESULT.RESULT_OK;
	}
}
