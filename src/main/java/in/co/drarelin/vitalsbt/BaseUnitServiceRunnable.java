package in.co.drarelin.vitalsbt;

import java.io.IOException;

/**
 * Runs the base unit's read loop on the opened socket until the link ends.
 */
final class BaseUnitServiceRunnable implements Runnable {
  final VitalsBT vitalsBT;

  BaseUnitServiceRunnable(VitalsBT vitalsBT) {
    this.vitalsBT = vitalsBT;
  }

  @Override
  public final void run() {
    try {
      vitalsBT.connectBaseUnit(vitalsBT.baseUnitSocket.getInputStream(), vitalsBT.baseUnitSocket.getOutputStream());
    } catch (IOException ex) {
      vitalsBT.notifyError(VitalsBTClient.ERROR_TYPE.CONNECTION, VitalsBTClient.ERRMSG.CONNECT_FAILED, ex.getMessage());
    }
  }
}
