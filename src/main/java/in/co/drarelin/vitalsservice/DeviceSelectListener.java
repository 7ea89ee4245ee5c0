package in.co.drarelin.vitalsservice;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

/**
 * Handles a tap on a listed device: it stops discovery, splits the tapped entry back into name and
 * address, and opens a Yes/No prompt whose listeners act on that pair.
 */
final class DeviceSelectListener
  implements DialogInterface.OnClickListener
{
  final VitalsBTScanDialog scanDialog;

  DeviceSelectListener(VitalsBTScanDialog dialog)
  {
    this.scanDialog = dialog;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which)
  {
    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    // Entries are built as name, newline, address, so index 0 is the name and index 1 the address.
    String[] deviceParts = this.scanDialog.deviceAdapter.getItem(which).split("\n");
    AlertDialog.Builder builder = new AlertDialog.Builder(this.scanDialog.activity);
    builder.setMessage(String.format("Select Device: %s, Address: %s ?", new Object[] { deviceParts[0], deviceParts[1] }));
    builder.setTitle("Confirm Selection");
    builder.setPositiveButton("Yes", new ConfirmYesListener(this, deviceParts));
    builder.setNegativeButton("No", new ConfirmNoListener(this));
    builder.show();
  }
}
