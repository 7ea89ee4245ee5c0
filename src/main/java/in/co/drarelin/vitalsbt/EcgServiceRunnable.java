package in.co.drarelin.vitalsbt;

import java.io.IOException;

/**
 * Runs the ECG unit's read loop on the opened socket until the link ends.
 */
final class EcgServiceRunnable implements Runnable {
  final VitalsBT vitalsBT;

  EcgServiceRunnable(VitalsBT vitalsBT) {
    this.vitalsBT = vitalsBT;
  }

  @Override
  public final void run() {
    try {
      vitalsBT.connectEcg(vitalsBT.ecgSocket.getInputStream(), vitalsBT.ecgSocket.getOutputStream());
    } catch (IOException ex) {
      vitalsBT.notifyError(VitalsBTClient.ERROR_TYPE.ECG, VitalsBTClient.ERRMSG.ECG_CONNECT_FAILED, ex.getMessage());
    }
  }
}
