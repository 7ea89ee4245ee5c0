package in.co.drarelin.vitalsbt;

import java.io.IOException;

/**
 * Runs the spirometer's read loop on the opened socket until the link ends.
 */
final class SpiroServiceRunnable implements Runnable {
  final VitalsBT vitalsBT;

  SpiroServiceRunnable(VitalsBT vitalsBT) {
    this.vitalsBT = vitalsBT;
  }

  @Override
  public final void run() {
    try {
      vitalsBT.connectSpiro(vitalsBT.spiroSocket.getInputStream(), vitalsBT.spiroSocket.getOutputStream());
    } catch (IOException ex) {
      vitalsBT.notifyError(VitalsBTClient.ERROR_TYPE.SPIRO, VitalsBTClient.ERRMSG.SPIRO_CONNECT_FAILED, ex.getMessage());
    }
  }
}
