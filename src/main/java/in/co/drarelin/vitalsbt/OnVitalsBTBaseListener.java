package in.co.drarelin.vitalsbt;

/**
 * Common type of every listener that VitalsBTClient keeps. The client tests each listener with
 * instanceof against the narrower interfaces below before it calls back, on its own threads.
 */
public interface OnVitalsBTBaseListener {
}
