package in.co.drarelin.vitalsbt;

/**
 * Analyses the queued 15000-sample ECG chunks until a stop is requested.
 */
final class EcgQueueRunnable implements Runnable {
  final VitalsBT vitalsBT;

  EcgQueueRunnable(VitalsBT vitalsBT) {
    this.vitalsBT = vitalsBT;
  }

  @Override
  public final void run() {
    vitalsBT.runEcgProgressLoop();
  }
}
