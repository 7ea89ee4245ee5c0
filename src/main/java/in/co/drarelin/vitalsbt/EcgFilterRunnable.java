package in.co.drarelin.vitalsbt;

/**
 * Filters the queued ECG sample windows for the graph until a stop is requested.
 */
final class EcgFilterRunnable implements Runnable {
  final VitalsBT vitalsBT;

  EcgFilterRunnable(VitalsBT vitalsBT) {
    this.vitalsBT = vitalsBT;
  }

  @Override
  public final void run() {
    vitalsBT.runEcgGraphLoop();
  }
}
