package in.co.drarelin.vitalsservice;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import in.co.drarelin.vitalsbt.OnVitalsBTBaseListener;
import in.co.drarelin.vitalsbt.VitalsBT;
import in.co.drarelin.vitalsbt.VitalsBT.LICENSED_DEVICE_TYPE;
import in.co.drarelin.vitalsbt.VitalsBTClient.GLUCHOBIN_STRIP_TYPE;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

import java.util.ArrayList;
import java.util.List;

/**
 * High level client for the Vitals Service. It binds a context to {@link VitalsService}
 * and forwards the device operations to the shared {@link VitalsBT} instance of the service.
 * <p>Most operations return false or an empty value while the client is not bound.
 */
public class VitalsClient {
	/**
	 * The same connection object is used for bind and unbind, so unbindService matches the earlier
	 * bindService.
	 */
	private ServiceConnection mConnection = new VitalsServiceConnection(this);
	/**
	 * Set when binding is requested, before onServiceConnected creates the shared VitalsBT.
	 */
	boolean bound = false;
	boolean connected = false;
	Context context = null;
	String licenseKey = null;
	/**
	 * Holds strips given before the shared VitalsBT exists. VitalsServiceConnection adds them and
	 * clears this list when it creates the instance.
	 */
	ArrayList<String> pendingStrips = new ArrayList<String>();
	/**
	 * 
	 * @param context
	 *            - Context to bind with the service; it is also registered as
	 *            {@link OnVitalsBTBaseListener} once the service is connected
	 * @param licenseKey
	 *            - Key Assigned to a vendor for using this API
	 *            (Application Specific)
	 */
	public VitalsClient(Context context, String licenseKey) {
		// The context must implement OnVitalsBTBaseListener, because the service connection and
		// doUnbind cast it to that type.
		this.context = context;
		this.licenseKey = licenseKey;
	}
	/**
	 * Function to check if a particular device type is connected or not.
	 * @param aDeviceType - Source Device
	 * @param aSource - Device Source Key
	 * @return - Boolean Status
	 */
	public boolean IsConnected(LICENSED_DEVICE_TYPE aDeviceType, LICENSED_DEVICE_TYPE aSource){
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.IsConnected(aDeviceType, aSource);
		}
		return false;
	}
	
	/**
	 * Function to check if a particular device type is running or not.
	 * @param aDeviceType - Source Device
	 * @param aSource - Device Source Key
	 * @return - Boolean Status
	 */
	public boolean IsRunning(LICENSED_DEVICE_TYPE aDeviceType, LICENSED_DEVICE_TYPE aSource){
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.IsRunning(aDeviceType, aSource);
		}
		return false;
	}
	
	/**
	 * Add the listener after Service is bound to receive CallBacks from the service
	 * @param aListener - Object instance of a class implementing {@link OnVitalsBTBaseListener} interface
	 */
	public void addListener(OnVitalsBTBaseListener aListener){
		if (bound && VitalsService.mVitalsBT != null){
			VitalsService.mVitalsBT.addListener(aListener);
		}
	}
	
	/**
	 * Add Gluchobin strip codes. If the service instance does not exist yet, the strips
	 * are kept and added once the service is connected.
	 * @param strips - Strip codes in a array list
	 * @throws VitalsLicenseException 
	 */
	public void addStrips(ArrayList<String> strips) throws VitalsLicenseException{
		// Checks the shared instance rather than bound, so strips can be queued before doBind.
		// When the instance exists, a null argument sends the queued list instead.
		if (VitalsService.mVitalsBT != null){
			VitalsService.mVitalsBT.addStrips(strips != null ? strips : pendingStrips);
		}else{
			// Replaces any queued strips rather than adding to them. The caller's own list is
			// stored and is cleared after it is added on connection.
			pendingStrips = strips;
		}
	}
	/**
	 * Function to calibrate the Height sensor.
	 * @throws VitalsLicenseException 
	 */
	public void calibrateHeight() throws VitalsLicenseException{
		// Sends stopHeightMeasuring. There is no bound or null check, so the shared instance must
		// already exist.
		VitalsService.mVitalsBT.stopHeightMeasuring();
	}
	/**
	 * Function to calibrate the Weight sensor.
	 * @param aWeight - Zero Base Value
	 * @throws VitalsLicenseException 
	 */
	public void calibrateWeight(double aWeight) throws VitalsLicenseException{
		// There is no bound or null check, so the shared instance must already exist.
		VitalsService.mVitalsBT.calibrateWeight(aWeight);
	}
	
	/**
	 * Clear the Gluchobin strip codes.
	 * @throws VitalsLicenseException 
	 */
	public void clearStrips() throws VitalsLicenseException{
		if (VitalsService.mVitalsBT != null){
			VitalsService.mVitalsBT.clearStrips();
		}
	}
	/**
	 * Close the device connection of the type specified.
	 * @param aDeviceType - Device type to close
	 */
	public void close(LICENSED_DEVICE_TYPE aDeviceType){
		if (bound && VitalsService.mVitalsBT != null){
			VitalsService.mVitalsBT.close(aDeviceType);
		}
	}
	/**
	 * Function to bind the current context (generally an Activity) with this service.
	 * 
	 */
	public void doBind(){
		// BIND_AUTO_CREATE starts the service if it is not running. The connection callback
		// arrives later.
		Intent serv = new Intent(context, VitalsService.class);
		context.bindService(serv, mConnection, Context.BIND_AUTO_CREATE);
		// Marked bound immediately. The shared VitalsBT is created later, in
		// VitalsServiceConnection.onServiceConnected.
		bound = true;
	}
	/**
	 * Function to connect a device.
	 * @param aDeviceType - Device type to connect
	 * @param aDevice - Device name
	 * @param aAddress - Device address
	 * @return - Boolean result of the attempt to connect
	 * @throws VitalsLicenseException 
	 */
	public boolean doConnect(LICENSED_DEVICE_TYPE aDeviceType, String aDevice, String aAddress) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.startDevice(aDeviceType, aDevice, aAddress);
		}
		return false;
	}
	/**
	 * Function to unbind the current context from this service and remove it as listener.
	 * 
	 */
	public void doUnbind(){
		if (bound){
			context.unbindService(mConnection);
			if (VitalsService.mVitalsBT != null)
				VitalsService.mVitalsBT.removeListener((OnVitalsBTBaseListener)context);
			connected = false;
			bound = false;
		}
	}
	/**
	 * Function to get the connection status of the accessory items associated with a particular
	 * Device.
	 * @param aDeviceType - Source Device
	 * @param aSource - Device Source Key
	 * @throws VitalsLicenseException 
	 */
	public void getAccessoryConnectedStatus(LICENSED_DEVICE_TYPE aDeviceType, LICENSED_DEVICE_TYPE aSource) throws VitalsLicenseException{
		// The result of isDeviceReady is discarded. The shared instance must already exist.
		VitalsService.mVitalsBT.isDeviceReady(aDeviceType, aSource);
	}
	/**
	 * Get device cached paired address details.
	 * @param aDeviceType - Source Device
	 * @return - Address String
	 * @throws VitalsLicenseException 
	 */
	public String getAddress(LICENSED_DEVICE_TYPE aDeviceType) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.getAddress(aDeviceType);
		}
		// Returns an empty string, not null, when not bound.
		return "";
	}
	/**
	 * Get device cached paired device details.
	 * @param aDeviceType - Source Device
	 * @return - Device String
	 * @throws VitalsLicenseException 
	 */
	public String getDevice(LICENSED_DEVICE_TYPE aDeviceType) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.getDevice(aDeviceType);
		}
		return "";
	}
	/**
	 * Request the Firmware version of the source device of the device type specified.
	 * @return - boolean
	 * @throws VitalsLicenseException 
	 */
	public boolean getFirmwareVersion(LICENSED_DEVICE_TYPE aDeviceType, LICENSED_DEVICE_TYPE aSource) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.getFirmwareVersion(aDeviceType, aSource);
		}
		return false;
	}
	/**
	 * Function to get the Glucose reading from a Gluchobin meter.
	 * @param aDeviceType - Device type
	 * @param aStripType - Strip type
	 * @param aSource - String identifying the device
	 * @return - RETURN 'false' if command cannot be sent or 'true'
	 * @throws VitalsLicenseException
	 */
	public boolean getGluchobinValue(LICENSED_DEVICE_TYPE aDeviceType, GLUCHOBIN_STRIP_TYPE aStripType, String aSource) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.getGluchobinValue(aDeviceType, aStripType, aSource);
		}
		return false;
	}
	/**
	 * Start height measurement.
	 * @throws VitalsLicenseException 
	 */
	public void getHeight() throws VitalsLicenseException{
		// There is no bound or null check, so the shared instance must already exist.
		VitalsService.mVitalsBT.startHeightMeasuring();
	}
	/**
	 * Function to get ID of the Device class specified by aDeviceType.
	 * @param aDeviceType - Vitals Device Type for which the device ID is required
	 * @param aSource - Source Device
	 * @throws VitalsLicenseException 
	 */
	public void getId(LICENSED_DEVICE_TYPE aDeviceType, LICENSED_DEVICE_TYPE aSource) throws VitalsLicenseException{
		// Sends enableDevice. The shared instance must already exist.
		VitalsService.mVitalsBT.enableDevice(aDeviceType, aSource);
	}
	/**
	 * Function to get power status of the meter device.
	 * @param aDeviceType - Vitals Device Type for which the battery status is to be captured
	 * @return - Boolean
	 * @throws VitalsLicenseException 
	 */
	public boolean getPowerStatus(LICENSED_DEVICE_TYPE aDeviceType) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.getPowerStatus(aDeviceType);
		}
		return false;
	}
	/**
	 * Fetch the Strips that were added
	 * @param aType - Strip type
	 * @return List<String> - Collection of StripCodes, empty if there is no service instance
	 */
	public List<String> getStripCodes(GLUCHOBIN_STRIP_TYPE aType) throws VitalsLicenseException{
		// Checks the shared instance rather than bound, and returns a new empty list when there is
		// none.
		if (VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.getStripCodes(aType);
		}
		return new ArrayList<String>();
	}
	/**
	 * Start weight measurement of the connected weight sensor.
	 * @throws VitalsLicenseException 
	 */
	public void getWeight() throws VitalsLicenseException{
		// There is no bound or null check, so the shared instance must already exist.
		VitalsService.mVitalsBT.startWeightMeasuring();
	}
	/**
	 * Remove the listener after Service is bound.
	 * @param aListener - Object instance of the listener to be removed.
	 */
	public void removeListener(OnVitalsBTBaseListener aListener){
		if (bound && VitalsService.mVitalsBT != null){
			VitalsService.mVitalsBT.removeListener(aListener);
		}
	}
	/**
	 * Function to set device name for Bluetooth devices.
	 * @param aDeviceType - Source Device
	 * @param aName - String identifying device
	 * @return - RETURN 'false' or 'true'
	 * @throws VitalsLicenseException
	 */
	public boolean setDeviceName(LICENSED_DEVICE_TYPE aDeviceType, String aName) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.setDeviceName(aDeviceType, aName);
		}
		return false;
	}
	/**
	 * Function to start a BP measurement.
	 * @return - Boolean
	 * @throws VitalsLicenseException 
	 */
	public boolean startBP() throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.startBP();
		}
		return false;
	}
	/**
	 * Function to start an ECG measurement.
	 * @return - Boolean
	 * @throws VitalsLicenseException 
	 */
	public boolean startECG() throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.startECG();
		}
		return false;
	}
	/**
	 * Function to start an IR measurement.
	 * @param aDeviceType - Device type
	 * @return  Boolean
	 * @throws VitalsLicenseException 
	 */
	public boolean startIR(LICENSED_DEVICE_TYPE aDeviceType) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.startIR(aDeviceType);
		}
		return false;
	}
	/**
	 * Function to start a SpO2 measurement.
	 * @param aDeviceType - Device type
	 * @return  Boolean
	 * @throws VitalsLicenseException 
	 */
	public boolean startSPO2(LICENSED_DEVICE_TYPE aDeviceType) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.startSPO2(aDeviceType);
		}
		return false;
	}
	/**
	 * Function to start a Spirometer measurement.
	 * @return boolean
	 * @throws VitalsLicenseException 
	 */
	public boolean startSpiro() throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.startSpiro();
		}
		return false;
	}
	/**
	 * Function to start a Thermometer measurement.
	 * @param aDeviceType - Device type
	 * @return  Boolean
	 * @throws VitalsLicenseException 
	 */
	public boolean startThermometer(LICENSED_DEVICE_TYPE aDeviceType) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.startThermometer(aDeviceType);
		}
		return false;
	}
	/**
	 * Function to stop BP Measurement.
	 * @return Boolean value of the command sent.
	 * @throws VitalsLicenseException 
	 */
	public boolean stopBP() throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.stopBP();
		}
		return false;
	}
	/**
	 * Function to stop an ECG Measurement.
	 * @return Boolean value of the command sent.
	 * @throws VitalsLicenseException 
	 */
	public boolean stopECG() throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.stopECG();
		}
		return false;
	}
	/**
	 * Function to stop an IR measurement.
	 * @param aDeviceType - Device type
	 * @return Boolean value of the command sent.
	 * @throws VitalsLicenseException 
	 */
	public boolean stopIR(LICENSED_DEVICE_TYPE aDeviceType) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.stopIR(aDeviceType);
		}
		return false;
	}
	/**
	 * Function to stop a SpO2 measurement.
	 * @param aDeviceType - Device type
	 * @return Boolean value of the command sent.
	 * @throws VitalsLicenseException 
	 */
	public boolean stopSPO2(LICENSED_DEVICE_TYPE aDeviceType) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.stopSPO2(aDeviceType);
		}
		return false;
	}
	/**
	 * Function to stop the Thermometer measurement.
	 * @param aDeviceType - Device type
	 * @return Boolean value of the command sent.
	 * @throws VitalsLicenseException 
	 */
	public boolean stopThermometer(LICENSED_DEVICE_TYPE aDeviceType) throws VitalsLicenseException{
		if (bound && VitalsService.mVitalsBT != null){
			return VitalsService.mVitalsBT.stopThermometer(aDeviceType);
		}
		return false;
	}

}
