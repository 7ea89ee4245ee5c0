package in.co.drarelin.vitalsbt;

import java.io.IOException;

/**
 * Runs the height sensor's read loop on the opened socket until the link ends.
 */
final class HeightServiceRunnable implements Runnable {
  final VitalsBT vitalsBT;

  HeightServiceRunnable(VitalsBT vitalsBT) {
    this.vitalsBT = vitalsBT;
  }

  @Override
  public final void run() {
    try {
      vitalsBT.connectHeight(vitalsBT.heightSocket.getInputStream(), vitalsBT.heightSocket.getOutputStream());
    } catch (IOException ex) {
      vitalsBT.notifyError(VitalsBTClient.ERROR_TYPE.HEIGHT, VitalsBTClient.ERRMSG.HEIGHT_CONNECT_FAILED, ex.getMessage());
    }
  }
}
