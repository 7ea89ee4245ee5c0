package in.co.drarelin.vitalsbt;

/**
 * Turns the queued ECG respiration buffers into respiration rates until a stop is requested.
 */
final class RespirationServiceRunnable implements Runnable {
  final VitalsBT vitalsBT;

  RespirationServiceRunnable(VitalsBT vitalsBT) {
    this.vitalsBT = vitalsBT;
  }

  @Override
  public final void run() {
    vitalsBT.runRespirationLoop();
  }
}
