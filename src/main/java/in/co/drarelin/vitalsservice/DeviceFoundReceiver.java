package in.co.drarelin.vitalsservice;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives Bluetooth broadcasts for the scan dialog: each found device that passes a class filter
 * is added once to the dialog's list as name, newline, address, and the receiver unregisters
 * itself from the activity when discovery finishes.
 */
final class DeviceFoundReceiver extends BroadcastReceiver {
    final VitalsBTScanDialog scanDialog;

    DeviceFoundReceiver (VitalsBTScanDialog dialog)
    {
      this.scanDialog = dialog;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean actionMatches = "android.bluetooth.device.action.FOUND".equals(action);
      if (actionMatches){
        BluetoothDevice dev = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        // Only devices with major class 7936 on API levels above 19, or with major class 2304 and
        // device class 2332, get past this check; all others are ignored.
        if (((Build.VERSION.SDK_INT <= 19) || (dev.getBluetoothClass().getMajorDeviceClass() != 7936)) && ((dev.getBluetoothClass().getMajorDeviceClass() != 2304) || (dev.getBluetoothClass().getDeviceClass() != 2332)))
          return;
        boolean alreadyListed = false;
        for (int i=0; i<this.scanDialog.deviceAdapter.getCount(); ++i){
          // Entries compare case-insensitively, so a device reported twice by discovery is listed
          // once.
          boolean sameDevice = this.scanDialog.deviceAdapter.getItem(i).toString().equalsIgnoreCase(dev.getName() + "\n" + dev.getAddress());
          if (sameDevice){
            alreadyListed = true;
          }
        }
        if (!alreadyListed){
          this.scanDialog.deviceAdapter.add(dev.getName() + "\n" + dev.getAddress());
        }
      }

      action = intent.getAction();
      actionMatches = "android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action);
      if (!actionMatches)
        return;
      else{
        this.scanDialog.activity.unregisterReceiver(this);
      }
    }
  }
