package in.co.drarelin.vitalsservice;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

/**
 * Handles No in the confirmation prompt: discovery is stopped, the scan dialog's receiver and
 * orientation lock are released, and the prompt closes without reporting a device to the listener.
 */
final class ConfirmNoListener
  implements DialogInterface.OnClickListener
{
  final DeviceSelectListener selectListener;

  ConfirmNoListener(DeviceSelectListener selectListener)
  {
    this.selectListener = selectListener;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which)
  {
    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    this.selectListener.scanDialog.unRegister();
    dialogInterface.dismiss();
  }
}
