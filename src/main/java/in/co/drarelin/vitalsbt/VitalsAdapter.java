/*
 * Mutable holder for power state: battery and adapter voltages, battery percentage and two
 * connection flags.
 */
package in.co.drarelin.vitalsbt;

public class VitalsAdapter {
    public double Batteryvoltage = 0;
    public double BatteryvoltagePercentage = 0;
    public double Adaptervoltage = 0;
    public boolean AdapterconnectedStatus = false;
    public boolean BatteryconnectedStatus = true;

    VitalsAdapter() {

    }

    @Override
    public VitalsAdapter clone() {
        VitalsAdapter adapter = new VitalsAdapter();
        adapter.AdapterconnectedStatus = AdapterconnectedStatus;
        adapter.Adaptervoltage = Adaptervoltage;
        adapter.Batteryvoltage = Batteryvoltage;
        adapter.BatteryvoltagePercentage = BatteryvoltagePercentage;
        adapter.BatteryconnectedStatus = BatteryconnectedStatus;
        return adapter;
    }

    /**
     * Restores the field initializer defaults: zeros, adapter disconnected, battery connected.
     */
    public void init() {
        Batteryvoltage = 0;
        Adaptervoltage = 0;
        AdapterconnectedStatus = false;
        BatteryvoltagePercentage = 0;
        BatteryconnectedStatus = true;
    }
}
