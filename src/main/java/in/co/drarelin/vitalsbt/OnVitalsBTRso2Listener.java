package in.co.drarelin.vitalsbt;

/**
 * Marks a listener for RSO2 events. The client reports none yet.
 */
public interface OnVitalsBTRso2Listener extends OnVitalsBTBaseListener {
}
