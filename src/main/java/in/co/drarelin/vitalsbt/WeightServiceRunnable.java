package in.co.drarelin.vitalsbt;

import java.io.IOException;

/**
 * Runs the weight scale's read loop on the opened socket until the link ends.
 */
final class WeightServiceRunnable implements Runnable {
  final VitalsBT vitalsBT;

  WeightServiceRunnable(VitalsBT vitalsBT) {
    this.vitalsBT = vitalsBT;
  }

  @Override
  public final void run() {
    try {
      vitalsBT.connectWeight(vitalsBT.weightSocket.getInputStream(), vitalsBT.weightSocket.getOutputStream());
    } catch (IOException ex) {
      vitalsBT.notifyError(VitalsBTClient.ERROR_TYPE.WEIGHT, VitalsBTClient.ERRMSG.WEIGHT_CONNECT_FAILED, ex.getMessage());
    }
  }
}
