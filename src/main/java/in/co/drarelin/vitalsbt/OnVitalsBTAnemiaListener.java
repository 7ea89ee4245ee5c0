package in.co.drarelin.vitalsbt;

/**
 * Marks a listener for anemia events. The client reports none yet.
 */
public interface OnVitalsBTAnemiaListener extends OnVitalsBTBaseListener {
}
