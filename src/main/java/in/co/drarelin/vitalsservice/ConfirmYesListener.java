package in.co.drarelin.vitalsservice;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

/**
 * Handles Yes in the confirmation prompt by reporting the chosen name and address to the scan
 * dialog's listener, then releasing the receiver and orientation lock and closing the prompt.
 */
final class ConfirmYesListener
  implements DialogInterface.OnClickListener
{
  final DeviceSelectListener selectListener;
  /**
   * Name at index 0 and address at index 1, split from the tapped list entry.
   */
  private final String[] deviceParts;

  ConfirmYesListener(DeviceSelectListener selectListener, String[] deviceParts)
  {
    this.selectListener = selectListener;
    this.deviceParts = deviceParts;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which)
  {
    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    this.selectListener.scanDialog.listener.OnVitalsDeviceSelected(this.deviceParts[0], this.deviceParts[1]);
    this.selectListener.scanDialog.unRegister();
    dialogInterface.dismiss();
  }
}
