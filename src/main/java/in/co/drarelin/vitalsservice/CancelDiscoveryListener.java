package in.co.drarelin.vitalsservice;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

/**
 * Handles the scan dialog's Cancel button: it stops Bluetooth discovery, releases the receiver and
 * orientation lock through unRegister, then closes the dialog.
 */
final class CancelDiscoveryListener implements DialogInterface.OnClickListener
{
  final VitalsBTScanDialog scanDialog;

  CancelDiscoveryListener(VitalsBTScanDialog dialog)
  {
    this.scanDialog = dialog;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which)
  {
    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    this.scanDialog.unRegister();
    dialogInterface.dismiss();
  }
}
