package in.co.drarelin.vitalsbt;

import in.co.drarelin.ecg.ECGAnalyzer;
import in.co.drarelin.ecg.ECGData;
import in.co.drarelin.ecg.RespirationRateEstimator;
import in.co.drarelin.spirometer.SpiroFilter;
import in.co.drarelin.math.BloodPressureEstimator;
import in.co.drarelin.math.Statistics;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Subclasses build it through the protected constructor and drive it through the protected
 * operations, while any caller may register listeners through addListener and removeListener.
 */
public class VitalsBTClient {
	/**
	 * Names and ids per unit are set through setDeviceName2 and setUniqueId, and a name is also
	 * set when the device acknowledges a rename; getDeviceName and getUniqueId return them and are
	 * null until one of those runs.
	 */
	private String baseUnitName;
	private String spiroName;
	private String ecgName;
	private String heightName;
	private String weightName;
	private String baseUnitId;
	private String spiroId;
	private String ecgId;
	private String heightId;
	private String weightId;

	/**
	 * Plain ...Connected/...Measuring flags track sub-devices on the base unit, and the
	 * ecg-prefixed twins track the same kinds of sub-device plugged into the ECG unit; the two
	 * sets are set and cleared independently.
	 */
	private boolean baseUnitConnected = false; 
	private boolean bpMeasuring = false;
	/**
	 * Set by stopBP and reset by startBP; when the base unit's end-of-measurement packet arrives
	 * it makes the loop report a user cancel instead of computing a result.
	 */
	private boolean bpCancelRequested = false;
	/**
	 * Chooses BloodPressureEstimator.analyze over analyzeTrimmed at the end of a BP measurement;
	 * startBP sets it back to false.
	 */
	private boolean bpUseAltCalc = false;
	private boolean irConnected = false;
	private boolean irMeasuring = false;
	private boolean ecgIrConnected = false;
	private boolean ecgIrMeasuring = false;
	private boolean spo2Connected = false;
	private boolean spo2Measuring = false;
	private boolean ecgSpo2Connected = false;
	private boolean ecgSpo2Measuring = false;
	private boolean gluchobinConnected = false;
	private boolean ecgGluchobinConnected = false;
	private boolean spiroConnected = false;
	private boolean spiroMeasuring = false;
	private boolean ecgConnected = false;
	private boolean ecgMeasuring = false;	
	/**
	 * Starts true so the first ECG sample after connecting clears all ECG buffers and analyzer
	 * state; startECG and the ECG-complete packet set it again for the next run.
	 */
	private boolean ecgResetPending = true;
	private boolean rso2Connected = false;
	private boolean rso2Measuring = false;
	private boolean ecgRso2Connected = false;
	private boolean ecgRso2Measuring = false;
	private boolean anemiaConnected = false;
	private boolean anemiaMeasuring = false;
	private boolean ecgAnemiaConnected = false;
	private boolean ecgAnemiaMeasuring = false;
	private boolean thermoConnected = false;
	private boolean thermoMeasuring = false;
	private boolean ecgThermoConnected = false;
	private boolean ecgThermoMeasuring = false;
	private boolean heightConnected = false;
	private boolean heightMeasuring = false;
	private boolean weightConnected = false;
	private boolean weightMeasuring = false;
	/**
	 * Every stream stays null until its connect method wraps the caller's streams, which is why
	 * each close in a finally block is guarded by a null check.
	 */
	private DataOutputStream baseUnitOut = null;
	private DataInputStream baseUnitIn = null;
	private DataOutputStream spiroOut = null;
	private DataInputStream spiroIn = null;
	private DataOutputStream ecgOut = null;
	private DataInputStream ecgIn = null;
	private DataOutputStream heightOut = null;
	private DataInputStream heightIn = null;
	private DataOutputStream weightOut = null;
	private DataInputStream weightIn = null;
	/**
	 * One adapter object is mutated in place by every status packet from any unit and handed to
	 * listeners each time, so a listener that keeps the reference sees later updates.
	 */
	private VitalsAdapter adapter = null;
	
	/**
	 * SpO2 smoothing keeps the last 10 reported values per source in a ring buffer; their maximum
	 * is the reference a new value must stay within 5 points of.
	 */
	final int historySize = 10;
	double baseUnitHistory[] = new double[historySize];
	double ecgHistory[] = new double[historySize];
	/**
	 * The last 30 rounded SpO2 values per source sit in a circular window whose most frequent
	 * entry replaces the raw value once it is non-zero.
	 */
	final int medianWindowSize = 30;
	int baseUnitMedianWindow[] = new int[medianWindowSize];
	int ecgMedianWindow[] = new int[medianWindowSize];
	/**
	 * The counter drives both the ring-buffer slot (count % 10) and the warm-up test; it is
	 * bounded by subtracting 10 once it passes 20, which leaves the slot sequence unchanged.
	 */
	int baseUnitSampleCount = 0;
	int baseUnitMedianIndex = 0;
	double baseUnitSmoothed = 0.0;
	int ecgSampleCount = 0;
	int ecgMedianIndex = 0;
	double ecgSmoothed = 0.0;

	/**
	 * Each notification walks this list and casts by instanceof, so one listener implementing
	 * several listener interfaces receives every matching callback.
	 */
	protected ArrayList <OnVitalsBTBaseListener> listeners = new ArrayList <OnVitalsBTBaseListener> ();
	/**
	 * Two calibration voltages from the base unit: index 0 is mapped to 280 mmHg and index 1 to 0
	 * mmHg when raw pressure samples are converted.
	 */
	private double [] bpCalibration = new double [2];
	/**
	 * Pressure and pulse samples are appended in pairs, so the two lists always have the same
	 * length when handed to the estimator.
	 */
	private ArrayList <Double> bpPressures = new ArrayList <Double> ();
	private ArrayList <Double> bpPulses = new ArrayList <Double> ();
	/**
	 * IR samples alternate between the plain and Alt list per source; only the plain list's last
	 * entry becomes the reported temperature.
	 */
	private ArrayList <Double> baseIrTemps = new ArrayList <Double> ();
	private ArrayList <Double> baseIrTempsAlt = new ArrayList <Double> ();
	private ArrayList <Double> ecgIrTemps = new ArrayList <Double> ();
	private ArrayList <Double> ecgIrTempsAlt = new ArrayList <Double> ();
	/**
	 * Flow and volume samples of one spirometer run; a start packet replaces both with new lists,
	 * so lists already handed to listeners are left untouched.
	 */
	private ArrayList <Double> spiroFlow = new ArrayList <Double> ();
	private ArrayList <Double> spiroVolume = new ArrayList <Double> ();	
	/**
	 * Raw ECG samples wait here until 750 are buffered; a copy is queued and the first 500
	 * dropped, so each queued chunk repeats the last 250 samples of the one before.
	 */
	private ArrayList <Double> ecgSampleBuffer = new ArrayList <Double>(500+250);	
	Lock lock = new ReentrantLock(); // protects pendingStop flag
	/**
	 * Read by every worker loop through isStopRequested; nothing in this class sets it back to
	 * false, so once requestStop runs, worker loops stay stopped for this instance.
	 */
	private boolean pendingStop = false;	
	/**
	 * Sample chunks of 750 go from the ECG read loop to runEcgGraphLoop, which batches filtered
	 * samples into ecgChunkQueue for runEcgProgressLoop; full 10000-sample respiration buffers go
	 * to runRespirationLoop.
	 */
	private ConcurrentLinkedQueue<ArrayList <Double>> ecgSampleQueue = new ConcurrentLinkedQueue<ArrayList <Double>>();	
	private ConcurrentLinkedQueue<ArrayList <Double>> ecgChunkQueue = new ConcurrentLinkedQueue<ArrayList <Double>>();	
	private ConcurrentLinkedQueue<ArrayList <Double>> ecgRespirationQueue = new ConcurrentLinkedQueue<ArrayList <Double>>();
	/**
	 * Sized for the 10000-sample hand-off to the respiration loop, after which a fresh list
	 * replaces it.
	 */
	private ArrayList <Double> ecgRespirationBuffer = new ArrayList <Double> (10000);
	/**
	 * Created once in the constructor and reset at the start of each ECG run rather than
	 * recreated.
	 */
	ECGAnalyzer ecgGraph = null;
	RespirationRateEstimator ecgRespiration = null;
	/**
	 * A requested name waits here until the device acknowledges the rename, and is then copied
	 * into the matching name field.
	 */
	private String pendingBaseUnitName = "";
	private String pendingSpiroName = "";
	private String pendingEcgName = "";
	private String pendingHeightName = "";
	private String pendingWeightName = "";
	
	/**
	 * Strip catalog filled by addStrips; several entries may share a type and code and differ in
	 * upper limit, which the result lookup uses to pick one.
	 */
	protected List <GluchobinStrip> strips = new ArrayList <GluchobinStrip> ();
	/**
	 * Set by selectStrip; a strip result packet on the same unit reads its code, so a strip must
	 * be selected before results arrive.
	 */
	private GluchobinStrip baseUnitStrip = null;
	private GluchobinStrip ecgStrip = null;
	
	/**
	 * Written only by the constructor; the BP, SpO2 and IR paths of the base unit are not gated by
	 * any of these flags.
	 */
	private boolean gluchobinLicensed = false;
	private boolean anemiaLicensed = false;
	private boolean rso2Licensed = false;
	private boolean thermoLicensed = false;
	private boolean ecgLicensed = false;
	private boolean spiroLicensed = false;
	private boolean heightLicensed = false;
	private boolean weightLicensed = false;
	
	/*************
	 * constants *
	 *************/

	public enum DEVICE_TYPE {
		// Leave the order intact
		BASEUNIT, BP, SPO2, IR, GLUCHOBIN, SPIRO, ECG, RSO2, ANEMIA, THERMOMETER, HEIGHT, WEIGHT
	}

	/**
	 * Sent to listeners as the category of each error, paired with an ERRMSG and a text.
	 */
	public enum ERROR_TYPE {
		// Leave the order intact
		CONNECTION, READ, SEND, DEVICE, BATTERY, BP, SPO2, IR, GLUCHOBIN, SPIRO, ECG, RSO2, ANEMIA, THERMOMETER, HEIGHT, WEIGHT
	}

	/**
	 * Each constant is sent with a human-readable text; BP ones come from the base unit's command
	 * 1 sub-codes, strip-code ones from selectStrip and result lookup.
	 */
	public enum ERRMSG {
		// Leave the order intact
		CONNECT_FAILED, NOT_CONNECTED, EXCEPTION, BP_PRESSURE_GT_10, BP_HARDWARE_FAULT, BP_CHECK_CUFF_CONNECTION,
		BP_RELAX, BP_EXCESSIVE_ARM_MOVEMENT, BP_USER_CANCEL, BP_READING_DISCARDED, GLUCOMETER_INVALID_STRIP_CODE,
		CHOLESTROL_INVALID_STRIP_CODE, HEAMOGLOBIN_INVALID_STRIP_CODE, TEMPERATURE_NOT_IDEAL, SPIRO_CONNECT_FAILED,
		SPIRO_NOT_CONNECTED, ECG_CONNECT_FAILED, ECG_NOT_CONNECTED, ECG_EXCEPTION, ECG_EXCESSIVE_MOVEMENT, HEIGHT_CONNECT_FAILED,
		HEIGHT_NOT_CONNECTED, HEIGHT_EXCEPTION, WEIGHT_CONNECT_FAILED, WEIGHT_NOT_CONNECTED, WEIGHT_EXCEPTION
	}

	/**
	 * addStrips turns the first CSV field into a type through values(), so 0 is GLUCOSE, 1
	 * HEAMOGLOBIN and 2 CHOLESTROL; reordering would change how stored strip lists load.
	 */
	public enum GLUCHOBIN_STRIP_TYPE {
		GLUCOSE, HEAMOGLOBIN, CHOLESTROL
	}

	/**
	 * Looked up with values() from byte 2 of a strip status packet; a byte beyond the last
	 * constant throws and ends the read loop through its catch.
	 */
	public enum GLUCHOBIN_STRIP_STATUS {
		WRONG_STRIP, STRIP_REMOVED, STRIP_CONNECTED, STRIP_ADRUBTLY_REMOVED, BLOOD_DETECTED, STRIP_TIMEDOUT, STRIP_MISMATCH
	}

	/**
	 * Byte 2 of a spirometer failure packet indexes this: 0 is an exhale timeout, 1 an inhale
	 * timeout.
	 */
	public enum SPIRO_ERROR {
		EXHALE_TIMED_OUT, INHALE_TIMED_OUT
	}

	/**
	 * Reported through onVitalsSpuriousError to BP listeners only; the base unit loop emits RELAX
	 * and EXCESSIVE_ARM_MOVEMENT.
	 */
	public enum SPURIOUS_ERROR {
		SYSTEM, USER, RELAX, EXCESSIVE_ARM_MOVEMENT
	}
	
	/**
	 * Byte 2 of a height calibration packet indexes these, so the device's codes 0, 1 and 2 must
	 * stay in this order.
	 */
	public enum HEIGHT_CALIBRATION_RESULT {
		CALIBRATION_SUCCESS, IMPROPER_ALIGMENT_OR_VERTICALLY_SHIFTED, HEIGHT_TOO_SMALL_FOR_CALIBRATION
	}
	
	/**
	 * Byte 2 of a weight calibration packet indexes these: 0 success, 1 unstable weight.
	 */
	public enum WEIGHT_CALIBRATION_RESULT {
		CALIBRATION_SUCCESS, UNSTABLE_WEIGHT
	}
	
	/**
	 * Built from the lead byte by a switch rather than by ordinal, so codes the switch does not
	 * list fall back to LEADS_NORMAL.
	 */
	public enum ECG_LEAD_STATUS {
		LEADS_NORMAL, RIGHT_LEAD_OPEN, LEFT_LEAD_OPEN
	}
	
	
	/*****************
	 * Instantiation *
	 ******************/

	protected VitalsBTClient(String licenseKey, String cMN) throws VitalsLicenseException {
	    // Key verification runs before anything else, so a rejected key throws out of the
	    // constructor and no client exists.
	    Statistics.verifyLicense(licenseKey,cMN);
	
    	// Helpers are built once here; the ECG ones are reset at the start of each ECG run instead
    	// of being replaced.
    	adapter = new VitalsAdapter();
	    	
	    ecgGraph = new ECGAnalyzer();
	    ecgRespiration = new RespirationRateEstimator();
	    
	    char chr;
	    
	    // cMN is compared with three single-character codes built from arithmetic; each code
	    // unlocks a wider product set, and a cMN matching none leaves every license flag false.
	    chr = (char)(Math.pow(8, 2) + Math.pow(2, 3) - 1.0);
	    if(cMN.equals(Character.toString(chr))){
	    	gluchobinLicensed = true;
	    	// First tier unlocks only strips; returning keeps the later comparisons from running.
	    	return;
	    }
	    
	    // Second tier adds ECG, spirometer, thermometer, height and weight but leaves RSO2 and
	    // anemia locked.
	    chr = (char)(Math.pow(8, 2) + Math.pow(2, 3) - 2.0);
	    if(cMN.equals(Character.toString(chr))){
	    	gluchobinLicensed = true;
	    	ecgLicensed = true;
	    	spiroLicensed = true;
	    	thermoLicensed = true;
	    	heightLicensed = true;
	    	weightLicensed = true;
	    	return;
	    }
	    
	    // Third tier is the only one that enables all eight license flags.
	    chr = (char)(Math.pow(9, 2) - 4.0);
	    if(cMN.equals(Character.toString(chr))){
	    	gluchobinLicensed = true;
	    	ecgLicensed = true;
	    	spiroLicensed = true;
	    	anemiaLicensed = true;
	    	rso2Licensed = true;
	    	thermoLicensed = true;
	    	heightLicensed = true;
	    	weightLicensed = true;	    	
	    }	    
	}

	/**********
	 * Weight *
	 **********/	
	private void readWeightLoop() {		
		// The loop runs on the thread that called connectWeight and ends on a disconnect packet,
		// on an exception, or when weightConnected is false at the top of the next pass.
		try {
			VitalsPacket weightPacket;
						
			// writeWeight also clears this flag when a send fails, but readFrame blocks, so the
			// loop notices only after one more frame arrives or the stream fails.
			while(weightConnected) {
				weightPacket = readFrame(weightIn);
				// Frames that VitalsPacket rejects are skipped without a notification, and the
				// loop waits for the next one.
				if(weightPacket.isValid() == false) {
					continue;
				}
								
				// Header-only frames carry no data array to inspect, so they are skipped before
				// data[0] is read.
				if (weightPacket.length <= 0) {
					continue;
				}

				// device reports it is disconnecting
				if (weightPacket.command == 7 && weightPacket.data[0] == 3) {					
					// Breaking still runs the finally block, which clears the flags, reports the
					// disconnect and closes both streams.
					break;
				}

				switch (weightPacket.command) {
				case 15:
					// weight readings
					if (weightPacket.data[0] == 1 && weightPacket.data[1] == 0x03) {						
						// Readings are a 24-bit little-endian count of tenths in data[2..4]; bytes
						// 0x2C, 0x03, 0x00 give 0x032C = 812, so 81.2 is reported and the second
						// argument is 81.2 × 2.20462 ≈ 179.0.
						int raw = (weightPacket.data[4] & 0xFF) << 16 | (weightPacket.data[3] & 0xFF) << 8;
						double weightResult = ((weightPacket.data[2] & 0xFF) | raw) / 10.0;	
						// Clearing the flag lets startWeightMeasuring send a new start request
						// instead of returning early.
						weightMeasuring = false;						
						if (!listeners.isEmpty()) {
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTWeightListener) {
									((OnVitalsBTWeightListener) item).onVitalsWeight(weightResult, 2.20462*weightResult);
								}
							}
						}						

					} else if (weightPacket.data[0] == 2) {
						// Byte 2 picks the WEIGHT_CALIBRATION_RESULT constant; any other value
						// throws, and the catch below ends the connection.
						if (!listeners.isEmpty()) {
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTWeightListener) {
									((OnVitalsBTWeightListener) item).onVitalsWeightCalibrationResult(WEIGHT_CALIBRATION_RESULT.values()[weightPacket.data[2]]);
								}
							}
						}
					}
		
					break;
				case 6:
					// Battery and adapter voltages are decoded by the shared handler, tagged as
					// coming from the weight unit.
					handleAdapterStatus(weightPacket,DEVICE_TYPE.WEIGHT);
					break;
				case 7:
					// DEVICE BASED COMMANDS
					handleDeviceInfo(weightPacket,DEVICE_TYPE.WEIGHT);
					break;							
				}				
			}
	    } catch (Exception ex) {
	    	// Any exception, including the abrupt-end IOException from readFully, is reported once
	    	// as a WEIGHT error before the finally block tears the connection down.
	    	notifyError(ERROR_TYPE.WEIGHT, ERRMSG.EXCEPTION, ex.getMessage());
	    } finally {
	    	// Runs on every exit path, so listeners always hear onVitalsDisconnected(WEIGHT)
	    	// exactly once per loop run.
	    	weightConnected = false;
    		weightMeasuring = false;
			
			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsDisconnected(DEVICE_TYPE.WEIGHT);
					}
				}
	    	}		    	
	    	// Closing the wrapping Data streams also closes the streams handed to connectWeight;
	    	// close failures are ignored because the connection is already gone.
	    	try {
				if(weightIn != null)weightIn.close();
			} catch (IOException ex) {
			}	    	
	    	try {
				if(weightOut != null)weightOut.close();
			} catch (IOException ex) {
			}
	    }
	}
	
	/**********
	 * Height *
	 **********/
	private void readHeightLoop() {
		// Same loop shape as the weight loop, started by connectHeight on the calling thread and
		// ended by a disconnect packet, an exception or the flag.
		try {
			VitalsPacket heightPacket;
						
			while(heightConnected) {
				heightPacket = readFrame(heightIn);
				if(heightPacket.isValid() == false) {
					continue;
				}
								
				// Frames with no payload are skipped so that data[0] is only read when a data
				// array was filled.
				if (heightPacket.length <= 0) {
					continue;
				}

				// device reports it is disconnecting
				if (heightPacket.command == 7 && heightPacket.data[0] == 3) {					
					// Leaving here still runs the finally block, which reports
					// onVitalsDisconnected(HEIGHT) and closes both streams.
					break;
				}

				switch (heightPacket.command) {
				case 14:
					// height readings
					if (heightPacket.data[0] == 1 && heightPacket.data[1] == 0x03) {						
						// Height is a 24-bit little-endian count of tenths of a centimetre in
						// data[2..4]; bytes 0x8A, 0x06, 0x00 give 0x068A = 1674, that is 167.4 cm
						// and 167.4 / 2.54 ≈ 65.9 inches.
						int raw = (heightPacket.data[4] & 0xFF) << 16 | (heightPacket.data[3] & 0xFF) << 8;
						double CmHeightResult = ((heightPacket.data[2] & 0xFF) | raw) / 10.0;
						double InchHeightResult = CmHeightResult / 2.54;
						// Clearing the flag allows the next startHeightMeasuring call to send a
						// request again.
						heightMeasuring = false;
												
						if(!listeners.isEmpty()){
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTHeightListener) {
									((OnVitalsBTHeightListener) item).onVitalsHeight(CmHeightResult,InchHeightResult);
								}
							}			            
				        }	
												
					} else if (heightPacket.data[0] == 2) {
						// Byte 2 selects the HEIGHT_CALIBRATION_RESULT constant by ordinal; a code
						// above 2 throws and ends the loop through the catch below.
						if(!listeners.isEmpty()){
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTHeightListener) {
									((OnVitalsBTHeightListener) item).onVitalsHeightCalibrationResult(HEIGHT_CALIBRATION_RESULT.values()[heightPacket.data[2]]);
								}
							}			            
				        }
					}
		
					break;
				case 6:
					handleAdapterStatus(heightPacket,DEVICE_TYPE.HEIGHT);
					break;
				case 7:
					// DEVICE BASED COMMANDS
					handleDeviceInfo(heightPacket,DEVICE_TYPE.HEIGHT);
					break;			
				}				
			}
	    } catch (Exception ex) {
	    	// Read failures and decoding exceptions both land here and are reported as a HEIGHT
	    	// error before teardown.
	    	notifyError(ERROR_TYPE.HEIGHT, ERRMSG.EXCEPTION, ex.getMessage());
	    } finally {
	    	// Clearing both flags first makes isConnected and isMeasuring report false before
	    	// listeners hear about the disconnect.
	    	heightConnected = false;
    		heightMeasuring = false;
			
			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsDisconnected(DEVICE_TYPE.HEIGHT);
					}
				}
	    	}		    	
	    	try {
				// Closing the Data streams closes the caller's streams too; IOExceptions are
				// ignored since the link is being dropped anyway.
				if(heightIn != null)heightIn.close();
			} catch (IOException ex) {
			}	    	
	    	try {
				if(heightOut != null)heightOut.close();
			} catch (IOException ex) {
			}					
	    }
	}	
	
	/*******
	 * ECG *
	 *******/
	private void readEcgLoop() {
		try {
			VitalsPacket ecgPacket;
						
			// connectEcg already returns early when ECG is unlicensed, so this check mirrors that
			// gate for the loop itself.
			while(ecgConnected && ecgLicensed) {
				ecgPacket = readFrame(ecgIn);
				if(ecgPacket.isValid() == false) {
					continue;
				}
								
				if (ecgPacket.length <= 0) {
					continue;
				}

				// device reports it is disconnecting
				if (ecgPacket.command == 7 && ecgPacket.data[0] == 3) {					
					// Unlike the base unit, this branch only breaks; flag clearing and the
					// disconnect callback happen in the finally block.
					break;
				}

				// The ECG unit relays the same sub-device commands as the base unit (2, 3, 4, 13,
				// 9, 10, 11, 12), and each is handled by the shared handler tagged
				// DEVICE_TYPE.ECG.
				switch (ecgPacket.command) {
				case 2:
					// READING BASED COMMANDS
					handleIr(ecgPacket,DEVICE_TYPE.ECG);
					break;
				case 3:
					// READING BASED COMMANDS
					handleSpo2(ecgPacket,DEVICE_TYPE.ECG);
					break;
				case 4:
					handleStripPacket(ecgPacket,DEVICE_TYPE.ECG,GLUCHOBIN_STRIP_TYPE.GLUCOSE);
					break;
				case 13:
					// READING BASED COMMANDS
					handleStripPacket(ecgPacket,DEVICE_TYPE.ECG,GLUCHOBIN_STRIP_TYPE.CHOLESTROL);
					break;
				case 9:
					handleStripPacket(ecgPacket,DEVICE_TYPE.ECG,GLUCHOBIN_STRIP_TYPE.HEAMOGLOBIN);
					break;
				case 10:
					// READING BASED COMMANDS
					handleRso2(ecgPacket,DEVICE_TYPE.ECG);
					break;						
				case 11:
					// READING BASED COMMANDS
					handleAnemia(ecgPacket,DEVICE_TYPE.ECG);
					break;
				case 12:
					// READING BASED COMMANDS
					handleThermometer(ecgPacket,DEVICE_TYPE.ECG);
					break;
				case 5:
					// ECG readings
					
					if (ecgPacket.data[0] == 7 && ecgMeasuring) {
						// each sample is 3 respiration bytes followed by 3 ECG bytes, most significant first
						for (int i=0; i<ecgPacket.data[1]; ) {	
							
							// The reset happens on the first sample after a start rather than in
							// startECG, so analyzers, buffers and all three queues are cleared on
							// the reader thread just before new samples are added.
							if (ecgResetPending) {
								ecgGraph.reset();
								ecgRespiration.clearBuffer();
								ecgResetPending = false;	
								ecgSampleBuffer.clear();
								ecgRespirationBuffer.clear();
								ecgChunkQueue.clear();
								ecgSampleQueue.clear();
								ecgRespirationQueue.clear();
							}		
							
							
							// Each value is three bytes assembled most significant first, shifted
							// left 8, divided by 255 and scaled; for bytes 0x00, 0x10, 0x00 the
							// value is 4096, shifted to 1048576, divided to 4112, giving 4112 ×
							// 2.42 / 8388608 ≈ 0.00119 V.
							int hex1 = (ecgPacket.data[i+4]);
							int hex2 = (ecgPacket.data[i+3]) << 8;	
							int hex3 = (ecgPacket.data[i+2]) << 16;	
							int hex4 = (hex1 | hex2 | hex3) << 8;
							double respRes = adcToEcgVoltage(hex4/255);							
							ecgRespirationBuffer.add(respRes);
							
							// The ECG value sits in the three bytes after the respiration value
							// and goes through the same assembly and scaling.
							int hex6 = (ecgPacket.data[i+7]);
							int hex7 = (ecgPacket.data[i+6]) << 8;	
							int hex8 = (ecgPacket.data[i+5]) << 16;	
							int hex9 = (hex6 | hex7 | hex8) << 8;
																					
							double ecgRes = adcToEcgVoltage(hex9/255);
							ecgSampleBuffer.add(ecgRes);
							
							// One sample uses 6 payload bytes and data[1] is the payload byte
							// count, so a count of 60 yields 10 sample pairs.
							i = (byte)(i+6);
							
							// The full list itself is queued and replaced, so the respiration loop
							// gets sole use of it while new samples go into the fresh list.
							if (ecgRespirationBuffer.size() == 10000) {
								ecgRespirationQueue.add(ecgRespirationBuffer); // Hand the full buffer to the respiration thread.
								ecgRespirationBuffer = new ArrayList <Double> (10000);
							}
														
							// When 750 samples are buffered a copy is queued and the oldest 500
							// removed; the first chunk holds samples 0 to 749, the next 500 to
							// 1249, so every 500 new samples produce one chunk overlapping the
							// last by 250.
							if (ecgSampleBuffer.size() == 750) {
								ecgSampleQueue.add(new ArrayList <Double>(ecgSampleBuffer)); // Offer a copy to the graph thread.
								for (int j=0;j<500;j++) ecgSampleBuffer.remove(0); // keep the last 250 samples
							}							
								
						}
					} else if (ecgPacket.data[0] == 8) {
						// Marking a reset here makes the next run start from clean buffers even if
						// startECG is skipped by a device-started run.
						ecgResetPending = true;
						ecgMeasuring = false;
						if (!listeners.isEmpty()) {
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTECGListener) {
									((OnVitalsBTECGListener) item).onVitalsECGComplete();
								}
							}
						}
					} else if (ecgPacket.data[0] == 0) {
						if (!listeners.isEmpty()) {
							// Byte 2 carries the lead state: 0x09 or 0x0A means the right lead is
							// open, 0x0B or 0x0C the left; every other value is reported as
							// normal.
							ECG_LEAD_STATUS leadEnum = ECG_LEAD_STATUS.LEADS_NORMAL;
							switch (ecgPacket.data[2]) {
							case 0x09: // Right Lead Status Open
							case 0x0A:
								leadEnum = ECG_LEAD_STATUS.RIGHT_LEAD_OPEN;
								break;
							case 0x0B: // Left Lead Status Open 
							case 0x0C:
								leadEnum = ECG_LEAD_STATUS.LEFT_LEAD_OPEN;
								break;
							}
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTECGListener) {
									((OnVitalsBTECGListener) item).onVitalsECGLeadStatus(leadEnum);
								}
							}
						}
					} else if (ecgPacket.data[0] == 10) {
						// A motion-rejected reading drops the partly filled respiration buffer;
						// the ECG sample buffer and queues keep what they already hold.
						ecgRespirationBuffer.clear();
						notifyError(ERROR_TYPE.ECG, ERRMSG.ECG_EXCESSIVE_MOVEMENT, "ECG: Too much noise detected due to motion artifact. Reading Rejected");
					}
					break;							
				case 6:
					handleAdapterStatus(ecgPacket,DEVICE_TYPE.ECG);
					break;
				case 7:
					// DEVICE BASED COMMANDS
					handleDeviceInfo(ecgPacket,DEVICE_TYPE.ECG);
					break;			
				}				
			}
	    } catch (Exception ex) {
	    	// Exceptions are reported under ECG_EXCEPTION, distinct from the CONNECTION error used
	    	// when connectEcg itself fails.
	    	notifyError(ERROR_TYPE.ECG, ERRMSG.ECG_EXCEPTION, ex.getMessage());
	    } finally {
	    	// Every ECG-side sub-device flag is cleared as well, because those sub-devices were
	    	// only reachable through this connection.
	    	ecgThermoConnected = false;
	    	ecgAnemiaConnected = false;
	    	ecgRso2Connected = false;
	    	ecgGluchobinConnected = false;
	    	ecgSpo2Connected = false;
	    	ecgIrMeasuring = false;
	    	ecgIrConnected = false;	   
	    	ecgConnected = false;
	    	ecgThermoMeasuring = false;
	    	ecgAnemiaMeasuring = false;
	    	ecgRso2Measuring = false;
	    	ecgSpo2Measuring = false;
	    	ecgMeasuring = false;
	    	
			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsDisconnected(DEVICE_TYPE.ECG);
					}
				}
	    	}
			// Tells the graph, progress and respiration loops to finish their current item and
			// exit; since pendingStop is never reset here, later worker loops on this instance
			// exit immediately.
			requestStop();
	    	try {
				// Closing the wrapping streams closes the caller's ECG streams too; failures are
				// ignored.
				if(ecgIn != null)ecgIn.close();
			} catch (IOException ex) {
			}
	    	try {
				if(ecgOut != null)ecgOut.close();
			} catch (IOException ex) {
			}
	    }
	}	
	
	/*************
	 * Base Unit *
	 *************/
	private void readBaseUnitLoop() {

		// Started by connectBaseUnit and run on its thread; the base unit carries BP itself plus
		// every sub-device the ECG loop also relays.
		try {
			VitalsPacket bpPacket;
						
			// writeBaseUnit clears this flag on a send failure; the loop only sees that after the
			// blocking readFrame returns the next frame.
			while(baseUnitConnected) {
				bpPacket = readFrame(baseUnitIn);
				if(bpPacket.isValid() == false) {
					continue;
				}
								
				if (bpPacket.length <= 0) {
					continue;
				}

				// device reports it is disconnecting
				if (bpPacket.command == 7 && bpPacket.data[0] == 3) {
					// The disconnect packet clears every base-unit flag and notifies listeners
					// here; the finally block below clears the flags again but sends no callback,
					// so only this path reports a base-unit disconnect.
					thermoConnected = false;
					anemiaConnected = false;
					rso2Connected = false;
					gluchobinConnected = false;
					spo2Connected = false;
					irConnected = false;
					baseUnitConnected = false;
					thermoMeasuring = false;
					anemiaMeasuring = false;
					rso2Measuring = false;
					spo2Measuring = false;
					irMeasuring = false;
					bpMeasuring = false;
					if (!listeners.isEmpty()) {
						for (OnVitalsBTBaseListener item : listeners) {
							if (item instanceof OnVitalsBTDeviceListener) {
								((OnVitalsBTDeviceListener) item).onVitalsDisconnected(DEVICE_TYPE.BASEUNIT);
							}
						}
			    	}					
			    	break;
				}

				switch (bpPacket.command) {
				case 1:
					// blood pressure
					
					if (bpPacket.data[0] == 0) {
						// Sub-code 0 ends the measurement with an error whose text says the cuff
						// pressure is already above 10 mmHg.
						notifyError(ERROR_TYPE.BP,ERRMSG.BP_PRESSURE_GT_10,"Pressure is more than 10mmHg");
						bpMeasuring = false;		
					} else if(bpPacket.data[0] == 8) {
						// Sub-codes 8 and 7 are cuff and hardware faults; both end the measurement
						// with a BP error.
						notifyError(ERROR_TYPE.BP,ERRMSG.BP_CHECK_CUFF_CONNECTION,"Check BP Cuff connection. If issue persists, Please contact Support");
						bpMeasuring = false;		
					} else if(bpPacket.data[0] == 7) {
						notifyError(ERROR_TYPE.BP,ERRMSG.BP_HARDWARE_FAULT,"Hardware Fault.Please contact service number");						
						bpMeasuring = false;		
					} else if (bpPacket.data[0] == 1 && bpPacket.data[1] == 0x04) {
						// Calibration values put the high byte shifted left 6 over the low byte;
						// data[2] = 0x20, data[3] = 0x10 give (16 << 6) | 32 = 1056, and 1056 ×
						// 3.0 / 4096 ≈ 0.773 V.
						bpCalibration[0] = adcToVoltage((bpPacket.data[3] << 6) | bpPacket.data[2]);
						bpCalibration[1] = adcToVoltage((bpPacket.data[5] << 6) | bpPacket.data[4]);

						// A calibration packet starts a new measurement, so samples left from an
						// earlier run are dropped here.
						bpPressures.clear();
						bpPulses.clear();
						
						// Starting BP ends any other base-unit measurement: IR silently, SpO2 and
						// thermometer with completion callbacks, RSO2 and anemia by clearing their
						// flags only.
						irMeasuring = false; // STOP ANY PREVIOUS MEASUREMENTS
						if (spo2Connected && spo2Measuring) {
							spo2Measuring = false;
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTSPO2Listener) {
									((OnVitalsBTSPO2Listener) item).onVitalsSPO2Complete(DEVICE_TYPE.BASEUNIT);
								}
							}
						}

						if (rso2Connected && rso2Measuring) {
							rso2Measuring = false;
							if (rso2Licensed) {
								for (OnVitalsBTBaseListener item : listeners) {
									if (item instanceof OnVitalsBTRso2Listener) {
										// no completion callback for RSO2
									}
								}
							}
						}

						if (anemiaConnected && anemiaMeasuring) {
							anemiaMeasuring = false;
							if (anemiaLicensed) {
								for (OnVitalsBTBaseListener item : listeners) {
									if (item instanceof OnVitalsBTAnemiaListener) {
										// no completion callback for anemia
									}
								}
							}
						}

						if (thermoConnected && thermoMeasuring) {
							thermoMeasuring = false;
							if (thermoLicensed) {
								for (OnVitalsBTBaseListener item : listeners) {
									if (item instanceof OnVitalsBTThermometerListener) {
										((OnVitalsBTThermometerListener) item).onVitalsThermometerComplete(DEVICE_TYPE.BASEUNIT);
									}
								}
							}
						}
						
						// bpMeasuring turns true only when this calibration packet arrives, not
						// when startBP writes its request.
						bpMeasuring = true;
					} else if (bpPacket.data[0] == 2) {
						
						// data[1] is the payload byte count and each sample takes 4 bytes,
						// pressure raw in data[i+2], data[i+3] and pulse raw in data[i+4],
						// data[i+5].
						for (int i=0; i<bpPacket.data[1]; i=(byte) (i+4)) {
							int b = (bpPacket.data[i+3] << 6);
							int c = (bpPacket.data[i+2]);
							int d = b | c;
							
							// Pressure is the linear map through the two calibration voltages;
							// with c0 = 2.0 V and c1 = 0.2 V the slope is 280 / 1.8 ≈ 155.6 and
							// offset ≈ −31.1, so 1.1 V gives about 140 mmHg.
							double ps = 280.0 / (bpCalibration[0] - bpCalibration[1]);
							double offset = -ps * bpCalibration[1];
							double pressure = adcToVoltage(d) * ps + offset;
							// Readings below the zero-calibration voltage would come out negative
							// and are clamped to 0 mmHg.
							if (pressure < 0) {
								pressure = 0;
							}
							bpPressures.add(pressure);
							
							b = (bpPacket.data[i+5] << 6);
							c = (bpPacket.data[i+4]);
							d = b | c;
							// Pulse samples are kept as raw voltages with no calibration applied.
							bpPulses.add(adcToVoltage(d));
							
							
							// Progress fires on every 50th sample, at 50, 100 and so on, with the
							// latest pressure rounded to whole mmHg.
							if (bpPressures.size() % 50 == 0 && !listeners.isEmpty()) {
								for (OnVitalsBTBaseListener item : listeners) {
									if (item instanceof OnVitalsBTBPListener) {
										((OnVitalsBTBPListener) item).onVitalsBPProgress(bpPressures.size(), (int) Math.round(bpPressures.get(bpPressures.size() - 1)));
									}
								}
							}
						}
					} else if (bpPacket.data[0] == 4) {						
						// Sub-code 4 is reported as a spurious RELAX notice and leaves bpMeasuring
						// set, so samples keep accumulating after re-inflation.
						notifySpuriousError(SPURIOUS_ERROR.RELAX,ERRMSG.BP_RELAX,"Please relax and kindly stay still. Gadget is re-inflating.");						
					} else if (bpPacket.data[0] == 5) {
						// Excessive arm movement ends the measurement but keeps the collected
						// samples until the next calibration packet clears them.
						notifySpuriousError(SPURIOUS_ERROR.EXCESSIVE_ARM_MOVEMENT,ERRMSG.BP_EXCESSIVE_ARM_MOVEMENT,"Excessive ARM movement detected. Measurement is terminated. Please relax and try after a minute");
						bpMeasuring = false;
					} else if (bpPacket.data[0] == 6) {
						// Sub-code 6 ends the measurement; a cancel requested through stopBP is
						// reported instead of analysing the samples.
						bpMeasuring = false;
						if(bpCancelRequested){
							notifyError(ERROR_TYPE.BP,ERRMSG.BP_USER_CANCEL,"Measurement cancelled as requested by user");
						} else {
							// The estimator is built per measurement and fed both lists; the flag
							// set by startBP picks the trimmed analysis.
							BloodPressureEstimator bpEstimator = new BloodPressureEstimator();
							if (bpUseAltCalc) {
								bpEstimator.analyze(bpPressures, bpPulses); 
							} else {
								bpEstimator.analyzeTrimmed(bpPressures, bpPulses); 
							}
							
							// Clearing after analysis keeps the next run from mixing in these
							// samples even if its calibration packet is lost.
							bpPressures.clear();
							bpPulses.clear();
							
							// The result is kept only if systole and diastole are at least 1,
							// systole is above diastole and heart rate is within 1 to 200; 120/80
							// at 72 passes, 80/80 fails.
							if(bpEstimator.systole < 1 || bpEstimator.diastole < 1 || (bpEstimator.systole <= bpEstimator.diastole) || bpEstimator.heartRate < 1 || bpEstimator.heartRate > 200){
								notifyError(ERROR_TYPE.BP,ERRMSG.BP_READING_DISCARDED,"Incorrect Reading - please retake the reading after relaxing for a minute");
							} else {
								if (!listeners.isEmpty()) {
									for (OnVitalsBTBaseListener item : listeners) {
										if (item instanceof OnVitalsBTBPListener) {
											((OnVitalsBTBPListener) item).onVitalsBPComplete((int) bpEstimator.systole, (int) bpEstimator.diastole, (int) bpEstimator.heartRate);
										}
									}
								}
							}
						}
					}
					break;
				case 6:				
					// Status packets from the base unit use the lower 1.0 V adapter threshold in
					// handleAdapterStatus.
					handleAdapterStatus(bpPacket,DEVICE_TYPE.BASEUNIT);
					break;
				case 7:
					// DEVICE BASED COMMANDS
					handleDeviceInfo(bpPacket,DEVICE_TYPE.BASEUNIT);
					break;
				case 2:
					// READING BASED COMMANDS
					handleIr(bpPacket,DEVICE_TYPE.BASEUNIT);
					break;
				case 3:
					// READING BASED COMMANDS
					handleSpo2(bpPacket,DEVICE_TYPE.BASEUNIT);
					break;
				case 4:
					handleStripPacket(bpPacket,DEVICE_TYPE.BASEUNIT,GLUCHOBIN_STRIP_TYPE.GLUCOSE);
					break;
				case 13:
					// READING BASED COMMANDS
					handleStripPacket(bpPacket,DEVICE_TYPE.BASEUNIT,GLUCHOBIN_STRIP_TYPE.CHOLESTROL);
					break;
				case 9:
					handleStripPacket(bpPacket,DEVICE_TYPE.BASEUNIT,GLUCHOBIN_STRIP_TYPE.HEAMOGLOBIN);
					break;
				case 10:
					// READING BASED COMMANDS
					handleRso2(bpPacket,DEVICE_TYPE.BASEUNIT);
					break;						
				case 11:
					// READING BASED COMMANDS
					handleAnemia(bpPacket,DEVICE_TYPE.BASEUNIT);
					break;
				case 12:
					// READING BASED COMMANDS
					handleThermometer(bpPacket,DEVICE_TYPE.BASEUNIT);
					break;
				}
			}
		} catch (Exception ex) {
			// Base-unit exceptions are reported as DEVICE errors rather than under the BP
			// category.
			notifyError(ERROR_TYPE.DEVICE, ERRMSG.EXCEPTION, ex.getMessage());
		} finally {
			// Runs after the disconnect branch too, clearing the same flags again; on an exception
			// exit these clears are the only cleanup, with no disconnect callback.
			thermoConnected = false;
			anemiaConnected = false;
			rso2Connected = false;
			gluchobinConnected = false;
			spo2Connected = false;
			irConnected = false;
			baseUnitConnected = false;
			thermoMeasuring = false;
			anemiaMeasuring = false;
			rso2Measuring = false;
			spo2Measuring = false;
			irMeasuring = false;
			bpMeasuring = false;
	    	try {
				// Closing the wrapping streams also closes the caller's base-unit streams; close
				// failures are ignored.
				if(baseUnitIn != null)baseUnitIn.close();
			} catch (IOException ex) {
			}
	    	try {
				if(baseUnitOut != null)baseUnitOut.close();
			} catch (IOException ex) {
			}
		}		
	}
	
	/******************
	 * IR Thermometer *
	 ******************/	
	private void handleIr(VitalsPacket packet, DEVICE_TYPE deviceType) {
		// Sub-code 0 is an attach report: byte 2 equal to 0x02 means attached, and any other value
		// marks IR detached and ends its measurement.
		if (packet.data[0] == 0) {
			if (deviceType == DEVICE_TYPE.BASEUNIT) {
				irConnected = packet.data[2] == 0x02;
				if (!irConnected) {
					irMeasuring = false;
				}
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTDeviceListener) {
							((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, DEVICE_TYPE.IR, irConnected);
						}
					}
				}
			} else if (deviceType == DEVICE_TYPE.ECG) {
				// The ECG unit keeps its own IR flags so an IR probe on one unit does not change
				// the other's state.
				ecgIrConnected = packet.data[2] == 0x02;
				if (!ecgIrConnected) {
					ecgIrMeasuring = false;
				}				
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTDeviceListener) {
							((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, DEVICE_TYPE.IR, ecgIrConnected);
						}
					}
				}				
			}
		} else if (packet.data[0] == 1) {
			// samples alternate between the two lists, starting with the alternate one
			boolean right = false;
			for (int i=0; i<packet.data[1]; ) {				
				// Each sample is a 16-bit little-endian count of 0.02 K; 0x52, 0x3C give 15442, so
				// 308.84 K, 35.69 °C and about 96.24 °F.
				int low = packet.data[i+2] & 0xFF;
				int high = packet.data[i+3] & 0xFF;
				int raw = (high << 8) | low;
				double temp_kelvin = raw * 0.02;
				double temp_celsius = temp_kelvin - 273.15;
				double temp_fahrenheit = (temp_celsius * 1.8) + 32;

				if (!listeners.isEmpty() && right) {
					for (OnVitalsBTBaseListener item : listeners) {
					}
				}
				// Only 50 to 112 °F is kept; the alternation flag still flips for rejected
				// samples, so the next sample's list does not depend on whether this one was kept.
				if (temp_fahrenheit > 50 && temp_fahrenheit < 112) {
					if (deviceType == DEVICE_TYPE.BASEUNIT) {
						if (right) {
							baseIrTemps.add(temp_fahrenheit);
						} else {
							baseIrTempsAlt.add(temp_fahrenheit);
						}
					} else if (deviceType == DEVICE_TYPE.ECG) {
						if (right) {
							ecgIrTemps.add(temp_fahrenheit);
						} else {
							ecgIrTempsAlt.add(temp_fahrenheit);
						}
					}
				}
				// Each sample uses two payload bytes, and data[1] is the payload byte count that
				// bounds the loop.
				i = (byte) (i+2);
				right = !right;
			}
		} else if (packet.data[0] == 4) {
			// Sub-code 4 completes the reading with the last value in the plain list; if that list
			// is empty the method returns without a callback and irMeasuring stays set.
			if (deviceType == DEVICE_TYPE.BASEUNIT) {
				if (baseIrTemps.size() <= 0) {
					return;
				}
				// The reported Celsius is recomputed from the stored Fahrenheit value, so 96.24 °F
				// gives back about 35.69 °C.
				double temp_fahrenheit = baseIrTemps.get(baseIrTemps.size() - 1);
				baseIrTemps.clear();
				baseIrTempsAlt.clear();
				irMeasuring = false;

				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTIRThermometerListener) {
							((OnVitalsBTIRThermometerListener) item).onVitalsIRComplete(deviceType, temp_fahrenheit, (temp_fahrenheit - 32) / 1.8);
						}
					}
				}
			} else if (deviceType == DEVICE_TYPE.ECG) {
				if (ecgIrTemps.size() <= 0) {
					return;
				}				
				double temp_fahrenheit = ecgIrTemps.get(ecgIrTemps.size() - 1);
				ecgIrTemps.clear();
				ecgIrTempsAlt.clear();
				// Clearing the ECG-side flag lets startIr(ECG) start again; both ECG lists were
				// emptied first.
				ecgIrMeasuring = false;
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {						
						if (item instanceof OnVitalsBTIRThermometerListener) {
							((OnVitalsBTIRThermometerListener) item).onVitalsIRComplete(deviceType, temp_fahrenheit, (temp_fahrenheit - 32) / 1.8);						
						}
					}
				}
			}
		} else if (packet.data[0] == 5 && !listeners.isEmpty()) {
			// The id is the decimal text of each signed byte from data[2] up to index data[1] − 1
			// joined without separators; data[1] = 5 with bytes 12, −3, 7 gives "12-37".
			String uniqueId = "";
			for (int i=2; i<packet.data[1]; i=i+1) {
				uniqueId = uniqueId + packet.data[i];
			}
			for (OnVitalsBTBaseListener item : listeners) {
				if (item instanceof OnVitalsBTDeviceListener) {
					((OnVitalsBTDeviceListener) item).onVitalsUniqueId(deviceType, DEVICE_TYPE.IR, uniqueId);
				}
			}
		} else if (packet.data[0] == 6) {
			try {
				// The version text is read from the raw frame: byte 1 gives the count and the text
				// starts at byte 2.
				byte[] iByteArray=packet.getRawData();
				String ver_number = new String(iByteArray,2,iByteArray[1], "UTF-8");
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsFirmwareVersion(deviceType, DEVICE_TYPE.IR, ver_number);
					}
				}
			} catch (UnsupportedEncodingException e) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsError(ERROR_TYPE.DEVICE, ERRMSG.EXCEPTION, "Incorrect information received");
					}
				}
			}
		} else if (packet.data[0] == 7) {
			if(!listeners.isEmpty()){
				for (OnVitalsBTBaseListener item : listeners) {
				}
			}
		}
	}	
	
	/*******************
	 * Gluchobin strips *
	 *******************/
	private void handleStripPacket(VitalsPacket packet, DEVICE_TYPE deviceType, GLUCHOBIN_STRIP_TYPE stripType){
		// Without the strip license every strip packet is ignored, including attach reports, so
		// strip flags stay false.
		if (!gluchobinLicensed) {
			return;
		}		
		// Strip attach reports use 0x0A in byte 2 to mean attached, unlike the 0x02 used by other
		// sub-devices.
		if (packet.data[0] == 0x00) {
			if (deviceType == DEVICE_TYPE.BASEUNIT) {
				gluchobinConnected = packet.data[2] == 0x0A;
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTDeviceListener) {
							((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, DEVICE_TYPE.GLUCHOBIN, gluchobinConnected);
						}
					}
				}
			} else if (deviceType == DEVICE_TYPE.ECG) {
				// The ECG route needs both the strip and ECG licenses.
				if(!ecgLicensed){
					return;
				}
				ecgGluchobinConnected = packet.data[2] == 0x0A;
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTDeviceListener) {
							((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, DEVICE_TYPE.GLUCHOBIN, ecgGluchobinConnected);
						}
					}
				}
			}			
		} else if(packet.data[0] == 7){
			// The warning value is two little-endian bytes in hundredths; bytes 0x34, 0x08 give
			// 2100, shown as 21.00.
			int t = (packet.data[2]) | (packet.data[3] << 8);
			notifyError(ERROR_TYPE.GLUCHOBIN,ERRMSG.TEMPERATURE_NOT_IDEAL,String.format("Temperature [%.2f] not ideal... Operation discontinued",t/100.0));
		} else if(packet.data[0] == 11){
			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTGluchobinListener) {
						((OnVitalsBTGluchobinListener) item).onVitalsGluchobinStripStatus(deviceType, stripType,GLUCHOBIN_STRIP_STATUS.values()[packet.data[2]]);
					}
				}
			}
		} else if(packet.data[0] == 0x0C){
			// A result frame must declare 13 payload bytes; any other length is ignored with no
			// error.
			if(packet.data[1] != 0x0D){
				return;
			}						
			
			// Both values are 32-bit little-endian: t from data[2..5] in hundredths (10000 gives
			// 100.00), temperature from data[10..13] in thousandths (24968 gives 24.968).
			double t = ((packet.data[2] & 0xFF) | ((packet.data[3] & 0xFF) << 8) | ((packet.data[4] & 0xFF) << 16) | ((packet.data[5] & 0xFF) << 24))/100.0;
			double temperature = ((packet.data[10] & 0xFF) | ((packet.data[11] & 0xFF) << 8) | ((packet.data[12] & 0xFF) << 16) | ((packet.data[13] & 0xFF) << 24))/1000.0;									
			
			GluchobinStrip strip = null;					
			// The first catalog entry with the same type, the same code as the selected strip
			// ignoring case, and an upper limit at or above t is used, so catalog order decides
			// between ranges; with no strip selected, the code lookup on the null strip throws
			// once an entry of this type is checked.
			for (int j=0; j<strips.size(); j++) {														
				if((deviceType == DEVICE_TYPE.BASEUNIT && strips.get(j).getType() == stripType && strips.get(j).getCode().equalsIgnoreCase(baseUnitStrip.getCode()) && strips.get(j).getUpperLimit() >= t) || 
					(deviceType == DEVICE_TYPE.ECG && ecgLicensed && strips.get(j).getType() == stripType && strips.get(j).getCode().equalsIgnoreCase(ecgStrip.getCode()) && strips.get(j).getUpperLimit() >= t)){
					strip = strips.get(j);
					break;
				}					
			}					
			
			// No entry covering t means no result, only the invalid-code error for the strip type.
			if(strip == null){
				if (stripType == GLUCHOBIN_STRIP_TYPE.GLUCOSE) {
					notifyError(ERROR_TYPE.GLUCHOBIN,ERRMSG.GLUCOMETER_INVALID_STRIP_CODE,"Invalid Glucometer Strip Code... Reverting to original");	
				} else if(stripType == GLUCHOBIN_STRIP_TYPE.CHOLESTROL) {
					notifyError(ERROR_TYPE.GLUCHOBIN,ERRMSG.CHOLESTROL_INVALID_STRIP_CODE,"Invalid Cholestrol Strip Code... Reverting to original");
				} else if(stripType == GLUCHOBIN_STRIP_TYPE.HEAMOGLOBIN) {
					notifyError(ERROR_TYPE.GLUCHOBIN,ERRMSG.HEAMOGLOBIN_INVALID_STRIP_CODE,"Invalid Heamoglobin Strip Code... Reverting to original");
				}
				return;
			}
			
			// GluchobinStrip.calculate turns the raw value and measured temperature into the
			// reported result.
			double result = strip.calculate(t, temperature);
			
			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTGluchobinListener) {
						((OnVitalsBTGluchobinListener) item).onVitalsGluchobinResult(deviceType, stripType, temperature, result);
					}
				}
			}			
		} else if (packet.data[0] == 15) {					
            for (int i=2; i<packet.data[1]+2; i=i+1+1+1) {              
            	    i++;
            	 	if (!listeners.isEmpty()) {
						for (OnVitalsBTBaseListener item : listeners) {
						}
					}            		
            }
		} else if(packet.data[0] == 8){
            // Same id format as the other sub-devices: the signed bytes from data[2] up to index
            // data[1] − 1 written in decimal and concatenated.
            String uniqueId = "";
            for (int i=2; i<packet.data[1]; i=i+1) {  
            		uniqueId = uniqueId + packet.data[i];
            }                	
        	for (OnVitalsBTBaseListener item : listeners) {
    			if (item instanceof OnVitalsBTDeviceListener) {
    				((OnVitalsBTDeviceListener) item).onVitalsUniqueId(deviceType, DEVICE_TYPE.GLUCHOBIN, uniqueId);
    			}
    		}
		} else if(packet.data[0] == 9){
			try {
				// Firmware text starts at raw byte 2 with the count in raw byte 1, decoded as
				// UTF-8.
				byte[] iByteArray=packet.getRawData();
				String ver_number = new String(iByteArray,2,iByteArray[1], "UTF-8");
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsFirmwareVersion(deviceType, DEVICE_TYPE.GLUCHOBIN, ver_number);
					}
				}
			} catch (UnsupportedEncodingException e) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsError(ERROR_TYPE.DEVICE, ERRMSG.EXCEPTION, "Incorrect information received");
					}
				}
			}
		}				
	}
	
	/******************
	 * Adapter status *
	 ******************/
	private void handleAdapterStatus(VitalsPacket packet, DEVICE_TYPE deviceType){
		// Status payloads carry two 16-bit little-endian ADC counts scaled over 3.0 V, battery
		// times 2.0 and adapter times 3.3.
		if (packet.data[0] == 1 && packet.data[1] == 0x04) {
			int a = (packet.data[2]) | (packet.data[3] << 8);
			int b = (packet.data[4]) | (packet.data[5] << 8);					
			adapter.Batteryvoltage = a * (3.0/65535) * 2.0;
			adapter.Adaptervoltage = b * (3.0/65535) * 3.3;					
			// The battery percentage maps 3.0 V to 0 and 4.15 V to 100; 4.0 V gives (1.0 / 1.15) ×
			// 100 ≈ 86.96, rounded to 87.
			adapter.BatteryvoltagePercentage =  Math.round(((adapter.Batteryvoltage-3.0)/1.15)*100.0);
			
			// Percentages above 100 are capped so a full or over-voltage battery reads 100.
			if(adapter.BatteryvoltagePercentage > 100.0){
				adapter.BatteryvoltagePercentage = 100.0;
			}

			// A negative percentage, meaning below 3.0 V, is clamped to 0 and taken to mean no
			// battery is connected.
			if(adapter.BatteryvoltagePercentage < 0.0){
				adapter.BatteryvoltagePercentage = 0.0;
				adapter.BatteryconnectedStatus = false;
			} else {
				adapter.BatteryconnectedStatus = true;
			}
			
			// The adapter counts as connected at 4.0 V or more on the ECG unit and at 1.0 V or
			// more on every other unit.
			adapter.AdapterconnectedStatus = false;					
			if (deviceType == DEVICE_TYPE.ECG) {
				if(adapter.Adaptervoltage >= 4.0){						
					adapter.AdapterconnectedStatus = true;						
				}
			} else {						
				if(adapter.Adaptervoltage >= 1.0){						
					adapter.AdapterconnectedStatus = true;
				}
			}
			
			// Listeners receive the shared adapter object together with the unit that reported it.
			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsAdapterStatus(deviceType, adapter);
					}
				}
			}
		}	
	}
	
	private void handleDeviceInfo(VitalsPacket packet, DEVICE_TYPE deviceType) {
		// Returning here also skips the name update for sub-code 5 and the disconnect reply for
		// sub-code 6 while no listener is registered.
		if (listeners.isEmpty()) {
			return;
		}
		// Sub-code 4 reports a removed sub-device; byte 2 names it (0x02 IR, 0x03 SpO2, 0x04
		// strips, 0x0A RSO2, 0x0B anemia, 0x0C thermometer), and an unlisted code is still
		// announced as BASEUNIT.
		if (packet.data[0] == 4 && deviceType == DEVICE_TYPE.BASEUNIT) {
			DEVICE_TYPE realExternalDevice = DEVICE_TYPE.BASEUNIT;
			switch (packet.data[2]) {
				case 0x02:
					irMeasuring = false;
					irConnected = false;
					realExternalDevice = DEVICE_TYPE.IR;
					break;
				case 0x03:
					spo2Measuring = false;
					spo2Connected = false;
					realExternalDevice = DEVICE_TYPE.SPO2;
					break;
				case 0x04:
					gluchobinConnected = false;
					realExternalDevice = DEVICE_TYPE.GLUCHOBIN;
					break;
				case 0x0A:
					rso2Measuring = false;
					rso2Connected = false;
					realExternalDevice = DEVICE_TYPE.RSO2;
					break;
				case 0x0B:
					anemiaMeasuring = false;
					anemiaConnected = false;
					realExternalDevice = DEVICE_TYPE.ANEMIA;
					break;	
				case 0x0C:
					thermoMeasuring = false;
					thermoConnected = false;
					realExternalDevice = DEVICE_TYPE.THERMOMETER;
					break;					
			}
			// Check licensing
			if (realExternalDevice == DEVICE_TYPE.GLUCHOBIN && !gluchobinLicensed) {
				return;
			}
			if (realExternalDevice == DEVICE_TYPE.RSO2 && !rso2Licensed) {
				return;
			}
			if (realExternalDevice == DEVICE_TYPE.ANEMIA && !anemiaLicensed) {
				return;
			}
			if (realExternalDevice == DEVICE_TYPE.THERMOMETER && !thermoLicensed) {
				return;
			}		
			
			for (OnVitalsBTBaseListener item : listeners) {
				if (item instanceof OnVitalsBTDeviceListener) {
					((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, realExternalDevice, false);
				}
			}	
		} else if (packet.data[0] == 4 && deviceType == DEVICE_TYPE.ECG && ecgLicensed) {
			// The ECG branch mirrors the base-unit one on the ECG-side flags and runs only with
			// the ECG license; sub-code 4 from other units falls through to the later branches.
			DEVICE_TYPE realExternalDevice = DEVICE_TYPE.ECG;
			switch (packet.data[2]) {
				case 0x02:
					ecgIrMeasuring = false;
					ecgIrConnected = false;
					realExternalDevice = DEVICE_TYPE.IR;
					break;
				case 0x03:
					ecgSpo2Measuring = false;
					ecgSpo2Connected = false;
					realExternalDevice = DEVICE_TYPE.SPO2;
					break;
				case 0x04:
					ecgGluchobinConnected = false;
					realExternalDevice = DEVICE_TYPE.GLUCHOBIN;
					break;
				case 0x0A:
					ecgRso2Measuring = false;
					ecgRso2Connected = false;
					realExternalDevice = DEVICE_TYPE.RSO2;
					break;
				case 0x0B:
					ecgAnemiaMeasuring = false;
					ecgAnemiaConnected = false;
					realExternalDevice = DEVICE_TYPE.ANEMIA;
					break;	
				case 0x0C:
					ecgThermoMeasuring = false;
					ecgThermoConnected = false;
					realExternalDevice = DEVICE_TYPE.THERMOMETER;
					break;					
			}
			
			// Check licensing
			if (realExternalDevice == DEVICE_TYPE.GLUCHOBIN && !gluchobinLicensed) {
				return;
			}
			if (realExternalDevice == DEVICE_TYPE.RSO2 && !rso2Licensed) {
				return;
			}
			if (realExternalDevice == DEVICE_TYPE.ANEMIA && !anemiaLicensed) {
				return;
			}
			if (realExternalDevice == DEVICE_TYPE.THERMOMETER && !thermoLicensed) {
				return;
			}			
			
			for (OnVitalsBTBaseListener item : listeners) {
				if (item instanceof OnVitalsBTDeviceListener) {
					((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, realExternalDevice, false);
				}
			}	
		} else if (packet.data[0] == 1) {
			try {
				byte[] iByteArray=packet.getRawData();
				// Firmware text starts at raw byte 2 with length raw byte 1; both callback device
				// arguments are the reporting unit.
				String ver_number = new String(iByteArray,2,iByteArray[1], "UTF-8");
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsFirmwareVersion(deviceType, deviceType, ver_number);
					}
				}
			} catch (UnsupportedEncodingException e) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsError(ERROR_TYPE.DEVICE, ERRMSG.EXCEPTION, "Incorrect information received");
					}
				}
			}
		} else if (packet.data[0] == 2) {
			// Here data[1] is the number of id bytes read from data[2] onward, so data[1] = 3 with
			// bytes 1, 2, 3 gives "123".
			String uniqueId = "";
			for (int i=0; i<packet.data[1]; i=i+1) {				
				uniqueId = uniqueId + packet.data[i + 2];
			}
			for (OnVitalsBTBaseListener item : listeners) {
				if (item instanceof OnVitalsBTDeviceListener) {
					((OnVitalsBTDeviceListener) item).onVitalsUniqueId(deviceType, deviceType, uniqueId);
				}
			}					
		} else if (packet.data[0] == 5) { // Device Rename response
			// A rename is committed only on acknowledgment: the pending name becomes the unit's
			// name and is reported, and the pending value stays until the next request.
			String name = "";
			if (deviceType == DEVICE_TYPE.BASEUNIT) {
				name = pendingBaseUnitName;
				baseUnitName = name;
			} else if (deviceType == DEVICE_TYPE.SPIRO) {
				name = pendingSpiroName;
				spiroName = name;
			} else if (deviceType == DEVICE_TYPE.ECG) {
				name = pendingEcgName;
				ecgName = name;
			} else if (deviceType == DEVICE_TYPE.HEIGHT) {
				name = pendingHeightName;
				heightName = name;
			} else if (deviceType == DEVICE_TYPE.WEIGHT) {
				name = pendingWeightName;
				weightName = name;
			}
			for (OnVitalsBTBaseListener item : listeners) {
				if (item instanceof OnVitalsBTDeviceListener) {
					((OnVitalsBTDeviceListener) item).onVitalsDeviceNameChanged(deviceType, name);
				}
			}
		} else if (packet.data[0] == 6) {
			// Sub-code 6 is the device asking to disconnect, answered with a disconnect response
			// through that unit's write method.
			try {
				if (deviceType == DEVICE_TYPE.BASEUNIT) {
					writeBaseUnit(VitalsPacket.disconnectResponse());
				} else if (deviceType == DEVICE_TYPE.SPIRO) {
					writeSpiro(VitalsPacket.disconnectResponse());
				} else if (deviceType == DEVICE_TYPE.ECG) {
					writeEcg(VitalsPacket.disconnectResponse());
				} else if (deviceType == DEVICE_TYPE.HEIGHT) {
					writeHeight(VitalsPacket.disconnectResponse());
				} else if (deviceType == DEVICE_TYPE.WEIGHT) {
					writeWeight(VitalsPacket.disconnectResponse());
				}
			} catch (VitalsLicenseException ex) {
				notifyError(ERROR_TYPE.DEVICE,ERRMSG.EXCEPTION,ex.getMessage());
			}
		}						
	}	
	
	/********
	 * RSO2 *
	 ********/
	private void handleRso2(VitalsPacket packet, DEVICE_TYPE deviceType) {
		// Without the RSO2 license every RSO2 packet is ignored, attach reports included.
		if (!rso2Licensed) {
			return;
		}
		if (packet.data[0] == 0) {
			if (deviceType == DEVICE_TYPE.BASEUNIT) {
				// Byte 2 equal to 0x02 marks the RSO2 sensor attached; unlike the IR handler, a
				// detach here leaves the measuring flag as it is.
				rso2Connected = packet.data[2] == 0x02;
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTDeviceListener) {
							((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, DEVICE_TYPE.RSO2, rso2Connected);
						}
					}
				}
			} else if (deviceType == DEVICE_TYPE.ECG) {
				ecgRso2Connected = packet.data[2] == 0x02;
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTDeviceListener) {
							((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, DEVICE_TYPE.RSO2, ecgRso2Connected);
						}
					}
				}
			}
		} else if (packet.data[0] == 1) {
			for (int i=2; i<packet.data[1]+2; i=i+16) {
				// Each 16-byte record holds four 32-bit little-endian values scaled by 1/10000, so
				// a count of 10000 gives 1.0.
				double tca = (packet.data[i] | (packet.data[i+1] << 8) | (packet.data[i+2] << 16) | (packet.data[i+3] << 24)) * 1.0 / 10000.0;
				double hb = (packet.data[i+4] | (packet.data[i+5] << 8) | (packet.data[i+6] << 16) | (packet.data[i+7] << 24)) * 1.0 / 10000.0;
				double oxy = (packet.data[i+8] | (packet.data[i+9] << 8) | (packet.data[i+10] << 16) | (packet.data[i+11] << 24)) * 1.0 / 10000.0;
				double hhb = (packet.data[i+12] | (packet.data[i+13] << 8) | (packet.data[i+14] << 16) | (packet.data[i+15] << 24)) * 1.0 / 10000.0;

				Math.round(Math.abs(tca - hb) / Math.abs(oxy - hhb) * 100);
				
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {

					}
				}
			}
		} else if (packet.data[0] == 4) {
			if (deviceType == DEVICE_TYPE.BASEUNIT) {				
				rso2Measuring = false;
			} else if (deviceType == DEVICE_TYPE.BASEUNIT) {				
				ecgRso2Measuring = false;
			}
			
			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					
				}
			}
		} else if (packet.data[0] == 5 && !listeners.isEmpty()) {
			// Id text is the decimal signed bytes from data[2] up to index data[1] − 1, joined
			// without separators.
			String uniqueId = "";
			for (int i=2; i<packet.data[1]; i=i+1) {
				uniqueId = uniqueId + packet.data[i];
			}
			for (OnVitalsBTBaseListener item : listeners) {
				if (item instanceof OnVitalsBTDeviceListener) {
					((OnVitalsBTDeviceListener) item).onVitalsUniqueId(deviceType, DEVICE_TYPE.RSO2, uniqueId);
				}
			}
		} else if (packet.data[0] == 6) {
			try {
				// Firmware text starts at raw byte 2 with its length in raw byte 1.
				byte[] iByteArray=packet.getRawData();
				String ver_number = new String(iByteArray,2,iByteArray[1], "UTF-8");
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsFirmwareVersion(deviceType, DEVICE_TYPE.RSO2, ver_number);
					}
				}
			} catch (UnsupportedEncodingException e) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsError(ERROR_TYPE.DEVICE, ERRMSG.EXCEPTION, "Incorrect information received");
					}
				}
			}
		}
	}
	
	/**********
	 * Anemia *
	 **********/
	private void handleAnemia(VitalsPacket packet, DEVICE_TYPE deviceType) {
		// Without the anemia license every anemia packet, including attach reports, is ignored.
		if (!anemiaLicensed) {
			return;
		}
		if (packet.data[0] == 0) {
			if (deviceType == DEVICE_TYPE.BASEUNIT) {
				// Attach reports return right away so the later sub-code checks are not evaluated
				// for them.
				anemiaConnected = packet.data[2] == 0x02;
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTDeviceListener) {
							((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, DEVICE_TYPE.ANEMIA, anemiaConnected);
						}
					}
				}
				return;
			} else if (deviceType == DEVICE_TYPE.ECG) {
				ecgAnemiaConnected = packet.data[2] == 0x02;
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTDeviceListener) {
							((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, DEVICE_TYPE.ANEMIA, ecgAnemiaConnected);
						}
					}
				}
				return;
			}
		}
		if (packet.data[0] == 1) {
			ArrayList<Integer> anemiaError = new ArrayList<Integer>();
			ArrayList<Integer> anemiaMedian = new ArrayList<Integer>();
			ArrayList<Integer> anemiaMean = new ArrayList<Integer>();	
			ArrayList<Integer> anemiaVar = new ArrayList<Integer>();
			ArrayList<Integer> anemiaAver = new ArrayList<Integer>();
			ArrayList<Integer> anemiaSD = new ArrayList<Integer>();
			ArrayList<Integer> anemiaRaw = new ArrayList<Integer>();		
			
			// seven 3-byte values per record
			for (int i=2; i<packet.data[1]+2; i=i+21) {							
				// Each 21-byte record holds seven 3-byte little-endian values, each multiplied by
				// 1024 and integer-divided by 1023; a raw 1023 becomes 1024 and a raw 100 stays
				// 100.
				int errorValue = ((packet.data[i] | (packet.data[i+1] << 8) | (packet.data[i+2] << 16)) << 10) / 1023;
				int medianValue = ((packet.data[i+3] | (packet.data[i+4] << 8) | (packet.data[i+5] << 16)) << 10) / 1023;
				int meanValue = ((packet.data[i+6] | (packet.data[i+7] << 8) | (packet.data[i+8] << 16)) << 10) / 1023;
				int varValue = ((packet.data[i+9] | (packet.data[i+10] << 8) | (packet.data[i+11] << 16)) << 10) / 1023;
				int averValue = ((packet.data[i+12] | (packet.data[i+13] << 8) | (packet.data[i+14] << 16)) << 10) / 1023;
				int sdValue = ((packet.data[i+15] | (packet.data[i+16] << 8) | (packet.data[i+17] << 16)) << 10) / 1023;
				int rawValue = ((packet.data[i+18] | (packet.data[i+19] << 8) | (packet.data[i+20] << 16)) << 10) / 1023;
					
				anemiaError.add(errorValue);
				anemiaMedian.add(medianValue);
				anemiaMean.add(meanValue);
				anemiaVar.add(varValue);
				anemiaAver.add(averValue);
				anemiaSD.add(sdValue);
				anemiaRaw.add(rawValue);		
			}

			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					
				}
			}

		} else if (packet.data[0] == 4) {
			// Sub-code 4 ends the anemia measurement on whichever unit sent it.
			if (deviceType == DEVICE_TYPE.BASEUNIT) {
				anemiaMeasuring = false;
			} else if (deviceType == DEVICE_TYPE.ECG) {
				ecgAnemiaMeasuring = false;
			}
			
			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					
				}
			}
		} else if (packet.data[0] == 5 && !listeners.isEmpty()) {
			// Id text is built the same way as for the other sub-devices, from data[2] up to index
			// data[1] − 1.
			String uniqueId = "";
			for (int i=2; i<packet.data[1]; i=i+1) {
				uniqueId = uniqueId + packet.data[i];
			}
			for (OnVitalsBTBaseListener item : listeners) {
				if (item instanceof OnVitalsBTDeviceListener) {
					((OnVitalsBTDeviceListener) item).onVitalsUniqueId(deviceType, DEVICE_TYPE.ANEMIA, uniqueId);
				}
			}
		} else if (packet.data[0] == 6) {
			try {
				// Firmware text is read from raw byte 2 for the count in raw byte 1, as UTF-8.
				byte[] iByteArray=packet.getRawData();
				String ver_number = new String(iByteArray,2,iByteArray[1], "UTF-8");
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsFirmwareVersion(deviceType, DEVICE_TYPE.ANEMIA, ver_number);
					}
				}
			} catch (UnsupportedEncodingException e) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsError(ERROR_TYPE.DEVICE, ERRMSG.EXCEPTION, "Incorrect information received");
					}
				}
			}
		}
	}
	
	/***************
	 * Thermometer *
	 ***************/
	private void handleThermometer(VitalsPacket packet, DEVICE_TYPE deviceType) {
		// Without the thermometer license every thermometer packet is ignored, so its flags never
		// become true.
		if (!thermoLicensed) {
			return;
		}
		if (packet.data[0] == 0) {			
			if (deviceType == DEVICE_TYPE.BASEUNIT) {
				thermoConnected = packet.data[2] == 0x02;
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTDeviceListener) {
							((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, DEVICE_TYPE.THERMOMETER, thermoConnected);
						}
					}
				}				
			} else if (deviceType == DEVICE_TYPE.ECG) {
				ecgThermoConnected = packet.data[2] == 0x02;
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTDeviceListener) {
							((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, DEVICE_TYPE.THERMOMETER, ecgThermoConnected);
						}
					}
				}
			}
		} else if (packet.data[0] == 1) {
			// The reading is a 32-bit little-endian count of thousandths of a degree Celsius.
			int a = (packet.data[2] | (packet.data[3] << 8) | (packet.data[4] << 16) | (packet.data[5] << 24));
			
			double temperature = (a / 1000.0);
			
			// Readings below 36.0 °C get 1.0 added: 35500 gives 35.5 and becomes 36.5 °C (97.7
			// °F), while 36200 stays 36.2 °C (97.16 °F).
			if (temperature < 36.0) {
				temperature += 1.0;
			}
			// Listeners get the Fahrenheit value first and Celsius second.
			double Fahrenheit = (temperature * 1.8) + 32;			
			
			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTThermometerListener) {
						((OnVitalsBTThermometerListener) item).onVitalsThermometerProgress(deviceType, Fahrenheit, temperature);
					}
				}
			}
		} else if (packet.data[0] == 4) {
			thermoMeasuring = false;
			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTThermometerListener) {
						((OnVitalsBTThermometerListener) item).onVitalsThermometerComplete(deviceType);
					}
				}
			}
		} else if (packet.data[0] == 5 && !listeners.isEmpty()) {
			// The thermometer id is the decimal text of the signed bytes from data[2] up to index
			// data[1] − 1.
			String uniqueId = "";
			for (int i=2; i<packet.data[1]; i=i+1) {
				uniqueId = uniqueId + packet.data[i];
			}
			for (OnVitalsBTBaseListener item : listeners) {
				if (item instanceof OnVitalsBTDeviceListener) {
					((OnVitalsBTDeviceListener) item).onVitalsUniqueId(deviceType, DEVICE_TYPE.THERMOMETER, uniqueId);
				}
			}
		} else if (packet.data[0] == 6) {
			try {
				// Firmware text starts at raw byte 2 with its length taken from raw byte 1.
				byte[] iByteArray=packet.getRawData();
				String ver_number = new String(iByteArray,2,iByteArray[1], "UTF-8");
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsFirmwareVersion(deviceType, DEVICE_TYPE.THERMOMETER, ver_number);
					}
				}
			} catch (UnsupportedEncodingException e) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsError(ERROR_TYPE.DEVICE, ERRMSG.EXCEPTION, "Incorrect information received");
					}
				}
			}
		}
	}	

	/********
	 * SPO2 *
	 ********/
	private void handleSpo2(VitalsPacket packet, DEVICE_TYPE deviceType) {
		if (packet.data[0] == 0) {
			if (deviceType == DEVICE_TYPE.BASEUNIT) {
				// Byte 2 equal to 0x02 means the SpO2 sensor is attached; the method returns after
				// an attach report.
				spo2Connected = packet.data[2] == 0x02;
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTDeviceListener) {
							((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, DEVICE_TYPE.SPO2, spo2Connected);
						}
					}
				}
				return;
			} else if (deviceType == DEVICE_TYPE.ECG) {
				ecgSpo2Connected = packet.data[2] == 0x02;
				if (!listeners.isEmpty()) {
					for (OnVitalsBTBaseListener item : listeners) {
						if (item instanceof OnVitalsBTDeviceListener) {
							((OnVitalsBTDeviceListener) item).onVitalsDeviceAttached(deviceType, DEVICE_TYPE.SPO2, ecgSpo2Connected);
						}
					}
				}
				return;
			}
		}
		if (packet.data[0] == 1) {							
			// A reading frame must declare 13 payload bytes; anything else is dropped without a
			// progress callback.
			if (packet.data[1] != 0x0D) {				
				return;
			}			
			
			// Four 24-bit little-endian channels come from data[2..13] with bytes masked to
			// 0..255; the byte after them, ch15, is passed through unchanged as the second
			// progress value.
			int ch1 = packet.data[2] & 0xFF;
			int ch2 = packet.data[3] & 0xFF;
			int ch3 = packet.data[4] & 0xFF;
			int ch4 = ch1 | (ch2 << 8) | (ch3 << 16);
			
			int ch12 = packet.data[5] & 0xFF;
			int ch22 = packet.data[6] & 0xFF;
			int ch32 = packet.data[7] & 0xFF;
			int ch42 = ch12 | (ch22 << 8) | (ch32 << 16);
			
			int ch13 = packet.data[8] & 0xFF;
			int ch23 = packet.data[9] & 0xFF;
			int ch33 = packet.data[10] & 0xFF;
			int ch43 = ch13 | (ch23 << 8) | (ch33 << 16);
			
			int ch14 = packet.data[11] & 0xFF;
			int ch24 = packet.data[12] & 0xFF;
			int ch34 = packet.data[13] & 0xFF;
			int ch44 = ch14 | (ch24 << 8) | (ch34 << 16);
			
			int ch15 = packet.data[14] & 0xFF;							
			
			// An all-zero frame means no finger signal and is reported as progress −1, −1 without
			// touching the smoothing state.
			if (ch4==0 && ch42==0 && ch43==0 && ch44==0 && ch15==0) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTSPO2Listener) {
						((OnVitalsBTSPO2Listener) item).onVitalsSPO2Progress(deviceType, -1, -1);
					}
				}
				return;
			}
			
			// A zero in either baseline channel would divide by zero below, so such frames are
			// also reported as −1, −1.
			if (ch4==0 || ch43==0) {				
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTSPO2Listener) {						
						((OnVitalsBTSPO2Listener) item).onVitalsSPO2Progress(deviceType, -1, -1);
					}
				}
				return;
			}			
			
			// The ratio compares the relative swing of the two channel pairs; ch4 = 100000, ch42 =
			// 101000, ch43 = 200000, ch44 = 202000 give ac1 = ac2 = 0.01 and r = 1.0.
			double ac1 = (double)(ch42-ch4) / (double)(ch4);
			double ac2 = (double)(ch44-ch43) / (double)(ch43);
			double r = ac1 / ac2;
			
			// a first estimate selects the curve used for the final value
			double spo2Res = (-23.253559*Math.pow(r, 5)) + (144.410399*Math.pow(r, 4)) - (332.996871*Math.pow(r, 3)) + (337.515952*Math.pow(r, 2)) - (186.598874*r) + (141.430875) + (1.5);
						
			// The first estimate only picks a band; at r = 1.0 it is about 82.0, so the 80-to-90
			// curve gives about 82.19, later rounded to 82.
			if(spo2Res >= 90){
				spo2Res = (-32700.391056*Math.pow(r, 6)) + (127371.237182*Math.pow(r, 5)) - (205834.986758*Math.pow(r, 4)) + (176633.810912*Math.pow(r, 3)) - (84884.769987*Math.pow(r, 2)) + (21625.628015*r) + (-2176.271401) + (1.5);
			} else if(spo2Res >= 80){
				spo2Res = (-134114.550542*Math.pow(r, 5)) + (599953.05969*Math.pow(r, 4)) - (1071205.046787*Math.pow(r, 3)) + (954195.710498*Math.pow(r, 2)) - (424075.251992*r) + (75326.771902) + (1.5);
			} else if(spo2Res >= 70){
				spo2Res = (303789.777936*Math.pow(r, 5)) + (-1667046.406398*Math.pow(r, 4)) + (3655654.292676*Math.pow(r, 3)) + (-4004430.020321*Math.pow(r, 2)) + (2191136.861235*r) + (-479024.373892) + (1.5);
			} else if(spo2Res >= 30){
				spo2Res = r * -60.0000008 + 141.6 + 1.5;
			}			

			// Estimates below 30 are reported as −1, −1 and not stored; values above 100 are
			// capped at 100.
			if (spo2Res==Double.NaN || spo2Res < 30.0) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTSPO2Listener) {
						((OnVitalsBTSPO2Listener) item).onVitalsSPO2Progress(deviceType, -1, -1);
					}
				}				
				return;
			} else if(spo2Res > 100){
				spo2Res = 100;
			}			
			
			if(deviceType == DEVICE_TYPE.BASEUNIT){		
				// The rounded value goes into the 30-slot window; its zeroed slots dominate early
				// on, so with only 97, 97, 98 stored the mode is 0 and the raw value is kept.
				baseUnitMedianWindow[baseUnitMedianIndex++] = (int)Math.round(spo2Res);
				if(baseUnitMedianIndex == medianWindowSize) baseUnitMedianIndex = 0;
				int resMedian = mostFrequentValue(baseUnitMedianWindow); 
				if(resMedian>0) spo2Res = resMedian;
								
				int i;
				double prevMax = 0.0;
				// Once 10 values have been seen the maximum of the history is the reference;
				// during warm-up the smoothed value simply follows each new value.
				if(baseUnitSampleCount > (historySize-1)){
					for(i=0;i<historySize;i++) if(baseUnitHistory[i] > prevMax) prevMax = baseUnitHistory[i];
				} else {
					baseUnitSmoothed = spo2Res;
				}
				
				double dif = spo2Res - prevMax;				
				
				// A value within 5 of the history maximum replaces the smoothed output; with a
				// maximum of 97, a 94 is accepted while a 90 leaves the previous smoothed value in
				// place.
				if(dif <= 5 && dif >= -5){
					baseUnitSmoothed = spo2Res;
				}
								
				// The slot is count % 10 and the count drops by 10 once it passes 20, keeping it
				// between 11 and 21 without changing the slot order.
				baseUnitHistory[baseUnitSampleCount%historySize] = spo2Res;
				if(baseUnitSampleCount > (historySize*2)) baseUnitSampleCount -= historySize;
				else baseUnitSampleCount++;
				
				spo2Res = baseUnitSmoothed;
			} else if(deviceType == DEVICE_TYPE.ECG){
				ecgMedianWindow[ecgMedianIndex++] = (int)Math.round(spo2Res);
				if(ecgMedianIndex == medianWindowSize) ecgMedianIndex = 0;
				int resMedian = mostFrequentValue(ecgMedianWindow); 
				if(resMedian>0) spo2Res = resMedian;
								
				int i;
				double prevMax = 0.0;
				if(ecgSampleCount > (historySize-1)){
					for(i=0;i<historySize;i++) if(ecgHistory[i] > prevMax) prevMax = ecgHistory[i];
				} else {
					ecgSmoothed = spo2Res;
				}
				
				double dif = spo2Res - prevMax;
				
				if(dif <= 5 && dif >= -5){
					ecgSmoothed = spo2Res;
				}
								
				ecgHistory[ecgSampleCount%historySize] = spo2Res;
				if(ecgSampleCount > (historySize*2)) ecgSampleCount -= historySize;
				else ecgSampleCount++;
				
				spo2Res = ecgSmoothed;
			}
									
			// Listeners get the rounded smoothed value, not the raw estimate, with ch15 beside it.
			for (OnVitalsBTBaseListener item : listeners) {
				if (item instanceof OnVitalsBTSPO2Listener) {
					((OnVitalsBTSPO2Listener) item).onVitalsSPO2Progress(deviceType, (int) Math.round(spo2Res), ch15);
				}
			}

		} else if (packet.data[0] == 4) {
			// Sub-code 4 ends SpO2 measuring for the sending unit and reports completion; the
			// smoothing state is reset only by startSpo2.
			if (deviceType == DEVICE_TYPE.BASEUNIT) {
				spo2Measuring = false;
			} else if (deviceType == DEVICE_TYPE.ECG) {
				ecgSpo2Measuring = false;
			}
			
			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTSPO2Listener) {
						((OnVitalsBTSPO2Listener) item).onVitalsSPO2Complete(deviceType);
					}
				}
			}

		} else if (packet.data[0] == 5 && !listeners.isEmpty()) {
			// Id text is the decimal signed bytes from data[2] up to index data[1] − 1,
			// concatenated.
			String uniqueId = "";
			for (int i=2; i<packet.data[1]; i=i+1) {
				uniqueId = uniqueId + packet.data[i];
			}
			for (OnVitalsBTBaseListener item : listeners) {
				if (item instanceof OnVitalsBTDeviceListener) {
					((OnVitalsBTDeviceListener) item).onVitalsUniqueId(deviceType, DEVICE_TYPE.SPO2, uniqueId);
				}
			}
		} else if (packet.data[0] == 6) {
			try {
				// Version text comes from raw byte 2 onward with the count in raw byte 1.
				byte[] iByteArray=packet.getRawData();
				String ver_number = new String(iByteArray,2,iByteArray[1], "UTF-8");
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsFirmwareVersion(deviceType, DEVICE_TYPE.SPO2, ver_number);
					}
				}
			} catch (UnsupportedEncodingException e) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsError(ERROR_TYPE.DEVICE, ERRMSG.EXCEPTION, "Incorrect information received");
					}
				}
			}
		}
	}	    
	
	// Most frequent value in 0..100; ties go to the smallest value.
	private static int mostFrequentValue(int[] values) {
		// Every value must be 0 to 100 or indexing throws; callers store only zeros from
		// initialisation and clamped values of 30 to 100.
		int[] counts = new int[101];
		for (int i=0; i<values.length; i++) {
			counts[values[i]]++;
		}
		// The scan runs downward from 99 with >=, so a tie moves the result to the smaller value;
		// counts of 5 for both 97 and 98 give 97.
		int mode = 100;
		for (int i=99; i>=0; i--) {
			if (counts[i] >= counts[mode]) {
				mode = i;
			}
		}
		return mode;
	}
	
	/*************
	 * Notify    *
	 *************/
	protected final void notifyError(ERROR_TYPE errType, ERRMSG err, String errMsg) {
		// Errors go only to device listeners; other listener types never see them.
		if (!listeners.isEmpty()) {
			for (OnVitalsBTBaseListener item : listeners) {
				if (item instanceof OnVitalsBTDeviceListener) {
					((OnVitalsBTDeviceListener) item).onVitalsError(errType, err, errMsg);
				}
			}
    	}
	}
	
	private void notifySpuriousError(SPURIOUS_ERROR error, ERRMSG err, String errMsg) {
		// Spurious BP notices go only to BP listeners, not to device listeners.
		if (!listeners.isEmpty()) {
			for (OnVitalsBTBaseListener item : listeners) {
				if (item instanceof OnVitalsBTBPListener) {
					((OnVitalsBTBPListener) item).onVitalsSpuriousError(error, err, errMsg);
				}
			}
    	}		
	}	
	
	/**************
	 * Read/Write *
	 **************/
	private boolean writeWeight(byte[] packet) {
		// Writes to an unconnected unit report an error and return false; a failed send also
		// clears weightConnected, which the read loop notices after its next frame.
		if (!weightConnected) {
			notifyError(ERROR_TYPE.CONNECTION,ERRMSG.WEIGHT_NOT_CONNECTED,"Weight Sensor Not Connected");
			return false;
		}
		try {
			weightOut.write(packet);
			weightOut.flush();
			return true;
		} catch (Exception ex) {
			notifyError(ERROR_TYPE.SEND,ERRMSG.EXCEPTION,ex.getMessage());
			weightConnected = false;			
			return false;
		}
	}
	
	/**
	 * Same contract as writeWeight: false with an error when not connected, and a failed send
	 * clears heightConnected.
	 */
	private boolean writeHeight(byte[] packet) {
		if (!heightConnected) {
			notifyError(ERROR_TYPE.CONNECTION,ERRMSG.HEIGHT_NOT_CONNECTED,"Height Sensor Not Connected");
			return false;
		}
		try {
			heightOut.write(packet);
			heightOut.flush();
			return true;
		} catch (Exception ex) {
			notifyError(ERROR_TYPE.SEND,ERRMSG.EXCEPTION,ex.getMessage());
			heightConnected = false;			
			return false;
		}
	}	
	
	/**
	 * Base-unit writes report NOT_CONNECTED when the link is down and clear baseUnitConnected when
	 * sending fails.
	 */
	private boolean writeBaseUnit(byte[] packet) {
		if (!baseUnitConnected) {
			notifyError(ERROR_TYPE.CONNECTION,ERRMSG.NOT_CONNECTED,"Not Connected");
			return false;
		}
		try {
			baseUnitOut.write(packet);
			baseUnitOut.flush();
			return true;
		} catch (Exception ex) {
			notifyError(ERROR_TYPE.SEND,ERRMSG.EXCEPTION,ex.getMessage());
			baseUnitConnected = false;			
			return false;
		}
	}
	
	/**
	 * ECG writes follow the same contract as the other units but skip the error for one packet
	 * kind, checked by bytes 1 and 4 of the encoded packet.
	 */
	private boolean writeEcg(byte[] packet) {
		if (!ecgConnected) {
			notifyError(ERROR_TYPE.CONNECTION,ERRMSG.ECG_NOT_CONNECTED,"ECG Not Connected");
			return false;
		}
		try {						
			ecgOut.write(packet);
			ecgOut.flush();
			return true;
		} catch (Exception ex) {
			// no error for a failed disconnect notice
			if (packet[1] != 7 || packet[4] != 3) {
				notifyError(ERROR_TYPE.SEND,ERRMSG.EXCEPTION,ex.getMessage());
			}
			ecgConnected = false;			
			return false;
		}
	}	
	
	/**
	 * Spirometer writes report SPIRO_NOT_CONNECTED when not connected and clear spiroConnected on
	 * a failed send.
	 */
	private boolean writeSpiro(byte[] packet) {
		if (!spiroConnected) {
			notifyError(ERROR_TYPE.CONNECTION,ERRMSG.SPIRO_NOT_CONNECTED,"Spirometer Not Connected");
			return false;
		}
		try {
			spiroOut.write(packet);
			spiroOut.flush();
			return true;
		} catch (Exception ex) {
			notifyError(ERROR_TYPE.SEND,ERRMSG.EXCEPTION,ex.getMessage());
			spiroConnected = false;			
			return false;
		}
	}	
	
	private static VitalsPacket readFrame(DataInputStream dIS) throws VitalsLicenseException, IOException {
		// A frame is a 4-byte header followed by exactly the declared number of data bytes; a
		// header declaring 6 makes the second read block until 6 bytes arrive.
		byte[] headerRaw = readFully(dIS,4); // Blocking
		VitalsPacket thisPacket = new VitalsPacket(headerRaw[0],headerRaw[1],headerRaw[2],headerRaw[3]);
		// A zero-length header returns a packet with no data, which the read loops skip before
		// touching data[0].
		if(thisPacket.length > 0){
			byte[] dataRaw = readFully(dIS,thisPacket.length); // Blocking
			thisPacket.setData(dataRaw);
		}
		return thisPacket;
	}
	
	private static byte[] readFully(DataInputStream dIS, int size) throws IOException {
		byte[] p = new byte[size];
		int remaining = size;
		do {
			// A single read may return fewer bytes than asked, so the loop keeps reading at the
			// next offset until the buffer is full; end of stream throws, which ends the calling
			// read loop.
			int bytesRead = dIS.read(p,size-remaining,remaining); // Blocking
			if (bytesRead < 0) {
				throw new IOException("Connection to device closed abruptly");
			}
			remaining = remaining - bytesRead;
		} while(remaining>0);
		return p;
	}	
	
	/**************
	 * Spirometer *
	 **************/
	private void readSpiroLoop() {
		try {
			VitalsPacket spiroPacket;
						
			// Also ends when spirometer is unlicensed, though connectSpiro returns before starting
			// the loop in that case.
			while(spiroConnected && spiroLicensed) {
				spiroPacket = readFrame(spiroIn);
				if(spiroPacket.isValid() == false) {
					continue;
				}
								
				if (spiroPacket.length <= 0) {
					continue;
				}
				
				// device reports it is disconnecting
				if (spiroPacket.command == 7 && spiroPacket.data[0] == 3) {					
					// The finally block does the teardown for this path, reporting the disconnect
					// and closing both streams.
					break;
				}

				switch (spiroPacket.command) {
				case 8:
					// spirometer readings
					if (spiroPacket.data[0] == 1) {
						for (int i=0; i<spiroPacket.data[1]; i=(byte) (i+4)) {
							
							// Flow and volume are 16-bit little-endian signed values extended to
							// int when bit 15 is set; 0x30, 0xFF give −208 and 0x10, 0x02 give
							// 528.
							int a = (spiroPacket.data[i+3] << 8 | spiroPacket.data[i+2]);
							if((a&0x8000) == 0x8000) a |= (int)0xFFFF0000;
							spiroFlow.add((double) a);
							
							int b = (spiroPacket.data[i+5] << 8 | spiroPacket.data[i+4]);
							if((b&0x8000) == 0x8000) b |= (int)0xFFFF0000;
							spiroVolume.add((double) b);
							
							// PROGRESS
							if (!listeners.isEmpty()) {
								for (OnVitalsBTBaseListener item : listeners) {
									if (item instanceof OnVitalsBTSpirometerListener) {
										((OnVitalsBTSpirometerListener) item).onVitalsSpiroProgress(spiroFlow.size(), b,a);
									}
								}
							}
							
						}
					} else if (spiroPacket.data[0] == 3) {
						// On completion only the flow list is replaced by its filtered copy;
						// volume goes to listeners unfiltered.
						spiroMeasuring = false;
						spiroFlow = SpiroFilter.filter(spiroFlow);
						if (!listeners.isEmpty()) {
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTSpirometerListener) {
									((OnVitalsBTSpirometerListener) item).onVitalsSpiroMeasurmentComplete(spiroVolume, spiroFlow);
								}
							}
						}
					} else if (spiroPacket.data[0] == 4) {
						// A failed run clears both lists and maps byte 2 to SPIRO_ERROR; a value
						// above 1 throws into the catch and ends the connection.
						spiroMeasuring = false;	
						spiroFlow.clear();
						spiroVolume.clear();						
						if (!listeners.isEmpty()) {
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTSpirometerListener) {
									((OnVitalsBTSpirometerListener) item).onVitalsSpiroMeasurmentFailed(SPIRO_ERROR.values()[spiroPacket.data[2]]);
								}
							}
						}
					} else if (spiroPacket.data[0] == 5) {
						// A start packet installs new lists rather than clearing, so lists given
						// to listeners earlier keep their contents.
						spiroFlow = new ArrayList <Double> ();
						spiroVolume = new ArrayList <Double> ();	
						if (!listeners.isEmpty()) {
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTSpirometerListener) {
									((OnVitalsBTSpirometerListener) item).onVitalsSpiroStarted();
								}
							}
						}						
					} else if (spiroPacket.data[0] == 2 && spiroPacket.data[1] == 14) {
						
						// Result fields are 16-bit little-endian values in thousandths, with 0.3
						// taken from some of them; bytes 0xB8, 0x0B give 3000, so pef is 3.0 − 0.3
						// = 2.7.
						double pef = ((spiroPacket.data[3] & 0xFF) << 8 | (spiroPacket.data[2] & 0xFF)) / 1000.0 - 0.3;
						
						double fev1 = ((spiroPacket.data[5] & 0xFF) << 8| (spiroPacket.data[4] & 0xFF)) / 1000.0;						
						
						double pefTime = ((spiroPacket.data[7] & 0xFF) << 8 | (spiroPacket.data[6] & 0xFF)) / 1000.0 - 0.3;
						
						double fef25 =(((spiroPacket.data[9] & 0xFF) << 8) | (spiroPacket.data[8] & 0xFF)) / 1000.0 - 0.3;
						
						double fev2 = ((spiroPacket.data[13] & 0xFF) << 8| (spiroPacket.data[12] & 0xFF)) / 1000.0;
						
						double fev1Time = ((spiroPacket.data[15] & 0xFF) << 8 | (spiroPacket.data[14] & 0xFF)) / 1000.0;
						
						// A zero pefTime makes this a double division by zero, giving infinity or
						// NaN rather than an exception.
						double fef25Ratio = fef25 / pefTime;
						
						
						// first positive run of flow samples
						ArrayList <Double> amplifier = new ArrayList <Double> ();
						// The amplifier run skips leading negative flow and then takes the next
						// strictly positive run; flow −2, −1, 3, 5, 4, −1 gives 3, 5, 4, and a
						// zero ends either scan.
						int j = 0;
						while(j < spiroFlow.size() && spiroFlow.get(j) < 0){
							j++;				
						}
						while(j < spiroFlow.size() && spiroFlow.get(j) > 0){
							amplifier.add(spiroFlow.get(j));		
							j++;
						}
						
						
						// Statistics.meanOfRange is given the indices at 25% and 75% of the run
						// length, rounded; 8 samples give 2 and 6, and an empty run gives 0 and 0.
						double t = Statistics.meanOfRange(amplifier, (int)Math.round(amplifier.size()*0.25), (int)Math.round(amplifier.size()*0.75));
						if (!listeners.isEmpty()) {
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTSpirometerListener) {
									((OnVitalsBTSpirometerListener) item).onVitalsSpiroResult(pef,fev1,pefTime,fef25
											,fev2,fev1Time,fef25Ratio,t);
								}
							}
						}
					}
					break;	
				case 6:
					handleAdapterStatus(spiroPacket,DEVICE_TYPE.SPIRO);
					break;
				case 7:
					// DEVICE BASED COMMANDS
					handleDeviceInfo(spiroPacket,DEVICE_TYPE.SPIRO);
					break;			
				}				
			}
	    } catch (Exception ex) {
	    	// Spirometer exceptions are reported under the SPIRO category before the finally block
	    	// tears down.
	    	notifyError(ERROR_TYPE.SPIRO, ERRMSG.EXCEPTION, ex.getMessage());
	    } finally {
	    	// Runs on every exit, so the spirometer disconnect is reported exactly once per loop
	    	// run.
	    	spiroConnected = false;
	    	spiroMeasuring = false;
			
			if (!listeners.isEmpty()) {
				for (OnVitalsBTBaseListener item : listeners) {
					if (item instanceof OnVitalsBTDeviceListener) {
						((OnVitalsBTDeviceListener) item).onVitalsDisconnected(DEVICE_TYPE.SPIRO);
					}
				}
	    	}
	    	try {
				// Closing the wrapping streams closes the caller's streams as well; close failures
				// are ignored.
				if(spiroIn != null)spiroIn.close();
			} catch (IOException ex) {
			}	    	
	    	try {
				if(spiroOut != null)spiroOut.close();
			} catch (IOException ex) {
			}
	    }
	}	
	
	/***************
	 * Conversions *
	 ***************/
	// adc to voltage conversion factor (12 bits)
	private static double adcToVoltage(int adcValue) {
		// Converts a 12-bit count on a 3.0 V reference through float; 4095 gives about 2.9993 V
		// and 2048 gives 1.5 V.
		float voltage = (float)(adcValue*3.0/4096.0);
		return voltage;
	}
	
	private static double adcToEcgVoltage(int adcValue) {
		// A count of 8388608 would be full scale at 2.42 V; the float cast keeps about seven
		// significant digits.
		float voltage = (float)(adcValue*2.42/8388608); // 24 bits , vRef=+/-2.42V
		return voltage;
	}
	
	/***********************
	 * Device name and id  *
	 ***********************/	
	protected final String getDeviceName(DEVICE_TYPE deviceType) throws VitalsLicenseException {
		// The base unit needs no license; types other than the five units fall through and throw
		// even though a license is not what is missing.
		if (deviceType == DEVICE_TYPE.BASEUNIT) {
			return baseUnitName;
		} else if (deviceType == DEVICE_TYPE.SPIRO) {
			if(!spiroLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			return spiroName;
		} else if (deviceType == DEVICE_TYPE.ECG) {
			if(!ecgLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			return ecgName;
		} else if (deviceType == DEVICE_TYPE.HEIGHT) {
			if(!heightLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			return heightName;
		} else if (deviceType == DEVICE_TYPE.WEIGHT) {
			if(!weightLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			return weightName;
		}
		throw new VitalsLicenseException("Product Not Licensed");
	}	
	
	protected final String getUniqueId(DEVICE_TYPE deviceType) throws VitalsLicenseException {
		// Same gating as getDeviceName: base unit always allowed, unlicensed units throw, other
		// types throw.
		if (deviceType == DEVICE_TYPE.BASEUNIT) {
			return baseUnitId;
		} else if (deviceType == DEVICE_TYPE.SPIRO) {
			if(!spiroLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			return spiroId;
		} else if (deviceType == DEVICE_TYPE.ECG) {
			if(!ecgLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			return ecgId;
		} else if (deviceType == DEVICE_TYPE.HEIGHT) {
			if(!heightLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			return heightId;
		} else if (deviceType == DEVICE_TYPE.WEIGHT) {
			if(!weightLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			return weightId;
		}
		throw new VitalsLicenseException("Product Not Licensed");
	}	

	/*******************
	 * Worker threads  *
	 *******************/
	protected final void requestStop() {
		// Taking the lock makes the new value visible to every worker loop that reads it through
		// isStopRequested.
		lock.lock();
		pendingStop = true;
		lock.unlock();
	}	
	
	/**
	 * Meant for its own thread; it polls every 10 ms, estimates rates for each full 10000-sample
	 * buffer and exits once a stop is requested, discarding queued buffers.
	 */
	protected final void runRespirationLoop() {
		try {			
			while(isStopRequested() == false){
				ArrayList <Double> respirationRaw = ecgRespirationQueue.poll(); 
				if (respirationRaw == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {					
					}
				} else {
					try {										
						// A failure on one buffer is reported and the loop moves on to the next
						// buffer.
						ArrayList<Integer> respirationRate = ecgRespiration.estimateRates(respirationRaw);

						if (!listeners.isEmpty()) {
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTECGListener) {
									((OnVitalsBTECGListener) item).onVitalsECGRespirationProgress(respirationRate);
								}
							}
						}
					} catch (Exception ex) {
						notifyError(ERROR_TYPE.ECG, ERRMSG.ECG_EXCEPTION, ex.getMessage());
					}
				}
			}
			ecgRespirationQueue.clear();		    
	    } catch (Exception ex) {
	    	notifyError(ERROR_TYPE.ECG, ERRMSG.ECG_EXCEPTION, ex.getMessage());
	    }
	}	
	
	/**
	 * Meant for its own thread; it polls every 15 ms for batches from the graph loop and passes
	 * each to ECGAnalyzer.analyze before telling ECG listeners.
	 */
	protected final void runEcgProgressLoop() {
		try {			
			while(isStopRequested() == false){
				ArrayList <Double> ecgRaw = ecgChunkQueue.poll(); 
				if (ecgRaw == null) {
					try {
						Thread.sleep(15);
					} catch (InterruptedException e) {					
					}
				} else {
					try {
						// Errors on one batch are reported and the loop keeps polling.
						ECGData ecgData = ecgGraph.analyze(ecgRaw);

						if (!listeners.isEmpty()) {
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTECGListener) {
									((OnVitalsBTECGListener) item).onVitalsECGProgress(ecgData);
								}
							}
						}
					} catch (Exception ex) {
						notifyError(ERROR_TYPE.ECG, ERRMSG.ECG_EXCEPTION, ex.getMessage());
					}
				}
			}
			ecgChunkQueue.clear();
	    } catch (Exception ex) {
	    	notifyError(ERROR_TYPE.ECG, ERRMSG.ECG_EXCEPTION, ex.getMessage());
	    }
	}	
	
	/**
	 * Meant for its own thread; each 750-sample chunk is filtered, sent to graph listeners and
	 * added to a running batch for the progress loop.
	 */
	protected final void runEcgGraphLoop() {
		try {
			ArrayList <Double> chunk = new ArrayList <Double> ();
			
			while(isStopRequested() == false){
				ArrayList <Double> ecgRaw = ecgSampleQueue.poll(); 				
				if (ecgRaw == null) {
					try {
						// A 500 ms wait when the queue is empty; chunks arrive every 500 new
						// samples, so a slow device leaves the loop idle.
						Thread.sleep(500);
					} catch (InterruptedException e) {					
					}
				} else {
					try {					
						ecgRaw = ecgGraph.filterSamples(ecgRaw);

						if (!listeners.isEmpty()) {
							for (OnVitalsBTBaseListener item : listeners) {
								if (item instanceof OnVitalsBTECGListener) {
									((OnVitalsBTECGListener) item).onVitalsECGGraph(ecgRaw);
								}
							}
						}				
						
						chunk.addAll(ecgRaw);					
						
						// The batch counts whatever filterSamples returned and is queued once it
						// reaches 15000; the reference is then replaced, so the progress loop owns
						// the queued list.
						if (chunk.size() >= 15000) {							
							ecgChunkQueue.add(chunk);					
							chunk = new ArrayList <Double> (15000);
						}	
					} catch (Exception ex) {
						notifyError(ERROR_TYPE.ECG, ERRMSG.ECG_EXCEPTION, ex.getMessage());
					}				
				}	
			}
			// Chunks still queued when a stop is seen are dropped, along with any partly filled
			// batch.
			ecgSampleQueue.clear();
	    } catch (Exception ex) {
	    	notifyError(ERROR_TYPE.ECG, ERRMSG.ECG_EXCEPTION, ex.getMessage());
	    } 
	}
	
	/**
	 * Unlike getUniqueId, types other than the five units are silently ignored here instead of
	 * throwing.
	 */
	protected final void setUniqueId(DEVICE_TYPE deviceType,String uniqueId) throws VitalsLicenseException {
		if (deviceType == DEVICE_TYPE.BASEUNIT) {
			baseUnitId = uniqueId;
		} else if (deviceType == DEVICE_TYPE.SPIRO) {
			if(!spiroLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			spiroId = uniqueId;
		} else if (deviceType == DEVICE_TYPE.ECG) {
			if(!ecgLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			ecgId = uniqueId;
		} else if (deviceType == DEVICE_TYPE.HEIGHT) {
			if(!heightLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			heightId = uniqueId;
		} else if (deviceType == DEVICE_TYPE.WEIGHT) {
			if(!weightLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			weightId = uniqueId;
		}
	}
	
	/**
	 * Reads pendingStop under the lock so a value set by requestStop on another thread is seen.
	 */
	protected final boolean isStopRequested() {
		boolean stopRequiredByThisThread = true;
		lock.lock();
		if (pendingStop == false) {
			stopRequiredByThisThread = false;
		}
		lock.unlock();
		return stopRequiredByThisThread;
	}	
	
	/**
	 * Stores a name locally without sending anything; sendDeviceName is the call that asks the
	 * device to rename itself.
	 */
	protected final void setDeviceName2(DEVICE_TYPE deviceType, String newName) throws VitalsLicenseException {
		if (deviceType == DEVICE_TYPE.BASEUNIT) {
			baseUnitName = newName;
		} else if (deviceType == DEVICE_TYPE.SPIRO) {
			if(!spiroLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			spiroName = newName;
		} else if (deviceType == DEVICE_TYPE.ECG) {
			if(!ecgLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			ecgName = newName;
		} else if (deviceType == DEVICE_TYPE.HEIGHT) {
			if(!heightLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			heightName = newName;
		} else if (deviceType == DEVICE_TYPE.WEIGHT) {
			if(!weightLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			weightName = newName;
		}
	}	
	
	/*************
	 * Connect   *
	 *************/
	protected final void connectBaseUnit(InputStream inputStream, OutputStream outputStream) {
		 // Runs the read loop on the calling thread, so this call returns only after the base unit
		 // disconnects or fails.
		 try {
			baseUnitIn = new DataInputStream(inputStream);
			baseUnitOut = new DataOutputStream(outputStream);			
			baseUnitConnected = true;
            for (OnVitalsBTBaseListener item : listeners) {
            	if (item instanceof OnVitalsBTDeviceListener) {
            		((OnVitalsBTDeviceListener) item).onVitalsConnected(DEVICE_TYPE.BASEUNIT);
            	}
            }
			readBaseUnitLoop();
	    } catch (Exception ex) {
	    	// The read loop handles its own exceptions, so this catch covers stream wrapping and
	    	// connect callbacks thrown by listeners.
	    	baseUnitConnected = false;
	    	notifyError(ERROR_TYPE.CONNECTION, ERRMSG.CONNECT_FAILED, ex.getMessage());
	    } 
	}	
	
	protected final void connectSpiro(InputStream inputStream, OutputStream outputStream) {
		// An unlicensed spirometer returns at once with no error and no connected callback.
		if (!spiroLicensed) {
			return;
		}
		 try {
			spiroIn = new DataInputStream(inputStream);
			spiroOut = new DataOutputStream(outputStream);			
			spiroConnected = true;
            for (OnVitalsBTBaseListener item : listeners) {
            	if (item instanceof OnVitalsBTDeviceListener) {
            		((OnVitalsBTDeviceListener) item).onVitalsConnected(DEVICE_TYPE.SPIRO);
            	}
            }
			readSpiroLoop();
	    } catch (Exception ex) {
	    	spiroConnected = false;
	    	notifyError(ERROR_TYPE.CONNECTION, ERRMSG.SPIRO_CONNECT_FAILED, ex.getMessage());
	    } 
	}	
	
	protected final void connectEcg(InputStream inputStream, OutputStream outputStream) {
		// An unlicensed ECG call returns silently; the ECG worker loops still have to be started
		// by the caller on their own threads.
		if (!ecgLicensed) {
			return;
		}
		 try {
			ecgIn = new DataInputStream(inputStream);
			ecgOut = new DataOutputStream(outputStream);			
			ecgConnected = true;
            for (OnVitalsBTBaseListener item : listeners) {
            	if (item instanceof OnVitalsBTDeviceListener) {
            		((OnVitalsBTDeviceListener) item).onVitalsConnected(DEVICE_TYPE.ECG);
            	}
            }
			readEcgLoop();
	    } catch (Exception ex) {
	    	ecgConnected = false;
	    	notifyError(ERROR_TYPE.CONNECTION, ERRMSG.ECG_CONNECT_FAILED, ex.getMessage());
	    } 
	}	
	
	protected final void connectHeight(InputStream inputStream, OutputStream outputStream) {
		// Unlicensed height units are ignored without any notification.
		if (!heightLicensed) {
			return;
		}
		 try {
			heightIn = new DataInputStream(inputStream);
			heightOut = new DataOutputStream(outputStream);			
			heightConnected = true;
            for (OnVitalsBTBaseListener item : listeners) {
            	if (item instanceof OnVitalsBTDeviceListener) {
            		((OnVitalsBTDeviceListener) item).onVitalsConnected(DEVICE_TYPE.HEIGHT);
            	}
            }
			readHeightLoop();
	    } catch (Exception ex) {
	    	heightConnected = false;
	    	notifyError(ERROR_TYPE.CONNECTION, ERRMSG.HEIGHT_CONNECT_FAILED, ex.getMessage());
	    } 
	}	
	
	protected final void connectWeight(InputStream inputStream, OutputStream outputStream) {
		// Unlicensed weight units are ignored without any notification.
		if (!weightLicensed) {
			return;
		}
		 try {
			weightIn = new DataInputStream(inputStream);
			weightOut = new DataOutputStream(outputStream);			
			weightConnected = true;
            for (OnVitalsBTBaseListener item : listeners) {
            	if (item instanceof OnVitalsBTDeviceListener) {
            		((OnVitalsBTDeviceListener) item).onVitalsConnected(DEVICE_TYPE.WEIGHT);
            	}
            }
			readWeightLoop();
	    } catch (Exception ex) {
	    	weightConnected = false;
	    	notifyError(ERROR_TYPE.CONNECTION, ERRMSG.WEIGHT_CONNECT_FAILED, ex.getMessage());
	    } 
	}	
	
	protected final void disconnectDevice(DEVICE_TYPE deviceType) throws VitalsLicenseException {
		// Units that are not connected are skipped silently, so calling this twice or on an idle
		// unit sends nothing and raises no error.
		if (deviceType == DEVICE_TYPE.BASEUNIT && !baseUnitConnected) {
			return;
		}
		if (deviceType == DEVICE_TYPE.SPIRO && !spiroConnected) {
			return;
		}
		if (deviceType == DEVICE_TYPE.ECG && !ecgConnected) {
			return;
		}		
		if (deviceType == DEVICE_TYPE.HEIGHT && !heightConnected) {
			return;
		}
		if (deviceType == DEVICE_TYPE.WEIGHT && !weightConnected) {
			return;
		}
		
		// Only a request is sent; the streams are closed by the unit's read loop when it exits.
		if (deviceType == DEVICE_TYPE.BASEUNIT) {
			writeBaseUnit(VitalsPacket.disconnectRequest());
		} else if (deviceType == DEVICE_TYPE.SPIRO) {
			writeSpiro(VitalsPacket.disconnectRequest());
		} else if (deviceType == DEVICE_TYPE.ECG) {
			writeEcg(VitalsPacket.disconnectRequest());
		} else if (deviceType == DEVICE_TYPE.HEIGHT) {
			writeHeight(VitalsPacket.disconnectRequest());
		} else if (deviceType == DEVICE_TYPE.WEIGHT) {
			writeWeight(VitalsPacket.disconnectRequest());
		}
	}	
	
	/*****************
	 * Measurements  *
	 *****************/
	protected final boolean isConnected(DEVICE_TYPE external, DEVICE_TYPE device) {		
		// BP has no connection flag of its own and shares baseUnitConnected; unknown pairs return
		// false.
		if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.BASEUNIT) {
			return baseUnitConnected;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.BP) {
			return baseUnitConnected;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.SPO2) {
			return spo2Connected;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.IR) {
			return irConnected;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.GLUCHOBIN) {
			return gluchobinConnected;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.RSO2) {
			return rso2Connected;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.ANEMIA) {
			return anemiaConnected;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.THERMOMETER) {
			return thermoConnected;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.SPO2) {
			return ecgSpo2Connected;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.IR) {
			return ecgIrConnected;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.GLUCHOBIN) {
			return ecgGluchobinConnected;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.RSO2) {
			return ecgRso2Connected;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.ANEMIA) {
			return ecgAnemiaConnected;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.THERMOMETER) {
			return ecgThermoConnected;
		} else if (external == DEVICE_TYPE.SPIRO && device == DEVICE_TYPE.SPIRO){
			return spiroConnected;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.ECG){
			return ecgConnected;
		} else if (external == DEVICE_TYPE.HEIGHT && device == DEVICE_TYPE.HEIGHT){
			return heightConnected;
		} else if (external == DEVICE_TYPE.WEIGHT && device == DEVICE_TYPE.WEIGHT){
			return weightConnected;
		}       		
		return false;
	}	
	
	/**
	 * BASEUNIT and BP both report bpMeasuring; pairs not listed return false.
	 */
	protected final boolean isMeasuring(DEVICE_TYPE external, DEVICE_TYPE device) {		
		if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.BASEUNIT) {
			return bpMeasuring;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.BP) {
			return bpMeasuring;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.SPO2) {
			return spo2Measuring;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.IR) {
			return irMeasuring;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.GLUCHOBIN) {
			return gluchobinConnected;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.RSO2) {
			return rso2Measuring;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.ANEMIA) {
			return anemiaMeasuring;
		} else if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.THERMOMETER) {
			return thermoMeasuring;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.SPO2) {
			return ecgSpo2Measuring;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.IR) {
			return ecgIrMeasuring;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.GLUCHOBIN) {
			return ecgGluchobinConnected;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.RSO2) {
			return ecgRso2Measuring;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.ANEMIA) {
			return ecgAnemiaMeasuring;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.THERMOMETER) {
			return ecgThermoMeasuring;
		} else if (external == DEVICE_TYPE.SPIRO && device == DEVICE_TYPE.SPIRO){
			return spiroMeasuring;
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.ECG){
			return ecgMeasuring;
		} else if (external == DEVICE_TYPE.HEIGHT && device == DEVICE_TYPE.HEIGHT){
			return heightMeasuring;
		} else if (external == DEVICE_TYPE.WEIGHT && device == DEVICE_TYPE.WEIGHT){
			return weightMeasuring;
		}            	
		return false;
	}	
	
	protected boolean startBP() throws VitalsLicenseException {
		// Calibration and flags are reset before sending, and bpMeasuring stays false until the
		// calibration packet arrives.
		bpCalibration[1] = 0.0;
		bpCalibration[0] = 0.0;
		
		bpUseAltCalc = false;
		bpCancelRequested = false;
		bpMeasuring = false;
		
		// Two requests are sent in order, sub-codes 1 then 2, and the second only if the first was
		// written.
		boolean calibrationRequested = writeBaseUnit(new VitalsPacket((byte) 3, (byte) 1, (byte) 0, new byte[] {1, 0}).toBytes());
		if (calibrationRequested) {
			calibrationRequested = writeBaseUnit(new VitalsPacket((byte) 3, (byte) 1, (byte) 0, new byte[] {2, 0}).toBytes());
		}
		return calibrationRequested;		
	}
	
	protected boolean startECG() throws VitalsLicenseException{
		if(!ecgLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
		
		// A run already in progress returns true without sending anything again.
		if(ecgMeasuring == true){
			return ecgMeasuring;
		}
		
		// Flagging a reset makes the reader thread clear old samples and analyzer state on the
		// first sample of this run.
		ecgResetPending = true;
		return ecgMeasuring = writeEcg(new VitalsPacket((byte) 3, (byte) 5, (byte) 0, new byte[] {1, 0}).toBytes());
    }
	
	protected boolean startSpiro() throws VitalsLicenseException{
		if(!spiroLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
		// No in-progress check here, so calling it during a run sends a second start request.
		return spiroMeasuring = writeSpiro(new VitalsPacket((byte) 3, (byte) 8, (byte) 0, new byte[] {1, 0}).toBytes());
    }
	
	protected boolean startWeightMeasuring() throws VitalsLicenseException{ 
		if(!weightLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
		// Returns true without writing when a weight measurement is already pending.
		if(weightMeasuring == true){
			return weightMeasuring;
		}
		return weightMeasuring = writeWeight(new VitalsPacket((byte) 3, (byte) 15, (byte) 0, new byte[] {1, 0}).toBytes());
    }
	
	protected boolean startHeightMeasuring() throws VitalsLicenseException{
		if(!heightLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
		// A pending height request is not repeated; the reading packet clears the flag.
		if(heightMeasuring == true){
			return heightMeasuring;
		}
		return heightMeasuring = writeHeight(new VitalsPacket((byte) 3, (byte) 14, (byte) 0, new byte[] {1, 0}).toBytes());
    }	
	
	protected boolean stopBP() throws VitalsLicenseException {
		// The flag makes the end-of-measurement packet report a user cancel instead of analysing
		// samples.
		bpCancelRequested = true;
		return writeBaseUnit(new VitalsPacket((byte) 3, (byte) 1, (byte) 0, new byte[] {6, 0}).toBytes());
	}
	
	protected boolean stopECG() throws VitalsLicenseException{
		if(!ecgLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
				
		// ecgMeasuring is cleared only when the device answers with its completion packet, not by
		// this request.
		return writeEcg(new VitalsPacket((byte) 3, (byte) 5, (byte) 0, new byte[] {2, 0}).toBytes());
    }
	
	protected boolean stopHeightMeasuring() throws VitalsLicenseException{
		if(!heightLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
		if(heightMeasuring == true){
			return false;
		}
		return writeHeight(new VitalsPacket((byte) 3, (byte) 14, (byte) 0, new byte[] {2, 0}).toBytes());
    }	
	
	protected boolean calibrateWeight(double weight) throws VitalsLicenseException{
		if(!weightLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
		if(weightMeasuring == true){
			return false;
		}
			
		// The reference weight is sent as a 24-bit little-endian count of tenths, the same format
		// as readings; 50.0 gives 500 = 0x01F4, sent as 0xF4, 0x01, 0x00.
		int iWeight = (int)Math.round(weight * 10.0);
		byte arrWeight[] = new byte[5];		
		// Byte 0 selects calibration and byte 1 is 3, matching the layout of the weight frames the
		// device sends back.
		arrWeight[0] = 2;
		arrWeight[1] = 3;
		arrWeight[2] = (byte) (iWeight & 0x000000FF);
	    arrWeight[3] = (byte) ((iWeight & 0x0000FF00) >> 8);
	    arrWeight[4] = (byte) ((iWeight & 0x00FF0000) >> 16);		
		
		return writeWeight(new VitalsPacket((byte) 3, (byte) 15, (byte) 0, arrWeight).toBytes());
	}
	
	protected final boolean startIr(DEVICE_TYPE external) throws VitalsLicenseException {
		if (external == DEVICE_TYPE.BASEUNIT) {
			// Base-unit IR cannot start during a BP measurement or while already running; the
			// sample lists are emptied so the result reflects only this run.
			if (!bpMeasuring && irConnected && !irMeasuring) {
				baseIrTemps.clear();
				baseIrTempsAlt.clear();
				return irMeasuring = writeBaseUnit(VitalsPacket.irStart());
			}
		} else if (external == DEVICE_TYPE.ECG) {
			// The ECG-side IR has no BP interlock, since BP exists only on the base unit.
			if (ecgIrConnected && !ecgIrMeasuring) {
				ecgIrTemps.clear();
				ecgIrTempsAlt.clear();
				return ecgIrMeasuring = writeEcg(VitalsPacket.irStart());
			}
		}
		return false;
	}	
	
	protected final boolean stopIr(DEVICE_TYPE external) throws VitalsLicenseException {
		// A base-unit stop is refused during BP or when IR is not measuring; the flag itself is
		// cleared by the completion packet.
		if (external == DEVICE_TYPE.BASEUNIT && (bpMeasuring || !irMeasuring)) {
			return false;
		}
		if (external == DEVICE_TYPE.BASEUNIT) {
			return writeBaseUnit(VitalsPacket.irStop());
		}
		if (external == DEVICE_TYPE.ECG && !ecgIrMeasuring) {
			return false;
		}
		if (external == DEVICE_TYPE.ECG) {
			return writeEcg(VitalsPacket.irStop());
		}
		return false;
	}	
	
	protected final boolean startSpo2(DEVICE_TYPE external) throws VitalsLicenseException {
		if (external == DEVICE_TYPE.BASEUNIT) {
			// Starting SpO2 resets the history, mode window, index, smoothed value and sample
			// count so earlier runs do not sway the new one.
			if (!bpMeasuring && spo2Connected && !spo2Measuring) {
				for(int i=0;i<historySize;i++) baseUnitHistory[i] = 0.0;
				for(int i=0;i<medianWindowSize;i++) baseUnitMedianWindow[i] = 0;
				baseUnitMedianIndex = 0;
				baseUnitSmoothed = 0.0;
				baseUnitSampleCount = 0;
				return spo2Measuring = writeBaseUnit(VitalsPacket.spo2Start());
			}
		} else if (external == DEVICE_TYPE.ECG) {
			// The ECG-side smoothing state is reset separately from the base-unit one.
			if (ecgSpo2Connected && !ecgSpo2Measuring) {
				for(int i=0;i<historySize;i++) ecgHistory[i] = 0.0;
				for(int i=0;i<medianWindowSize;i++) ecgMedianWindow[i] = 0;
				ecgMedianIndex = 0;
				ecgSmoothed = 0.0;
				ecgSampleCount = 0;
				return ecgSpo2Measuring = writeEcg(VitalsPacket.spo2Start());
			}
		}
		return false;
	}	
	
	protected final boolean stopSpo2(DEVICE_TYPE external) throws VitalsLicenseException {
		if (external == DEVICE_TYPE.BASEUNIT) {
			// A stop is sent only while measuring and not during BP; the completion packet clears
			// the flag.
			if (!bpMeasuring && spo2Measuring) {
				return writeBaseUnit(VitalsPacket.spo2Stop());
			}			
		} else if (external == DEVICE_TYPE.ECG) {
			if (ecgSpo2Measuring) {
				return writeEcg(VitalsPacket.spo2Stop());
			}
		}		
		return false;
	}	
	
	protected final boolean startThermometer2(DEVICE_TYPE external) throws VitalsLicenseException {
		// Thermometer calls throw without the license, unlike the IR and SpO2 calls.
		if(!thermoLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
		if (external == DEVICE_TYPE.BASEUNIT) {
			// The base-unit thermometer will not start during BP or while already measuring.
			if (!bpMeasuring && thermoConnected && !thermoMeasuring) {
				return thermoMeasuring = writeBaseUnit(VitalsPacket.thermometerStart());
			}
		} else if (external == DEVICE_TYPE.ECG) {
			if (ecgThermoConnected && !ecgThermoMeasuring) {
				return ecgThermoMeasuring = writeEcg(VitalsPacket.thermometerStart());
			}
		}		
		return false;
	}	
	
	protected final boolean stopThermometer2(DEVICE_TYPE external) throws VitalsLicenseException {
		if(!thermoLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
		if (external == DEVICE_TYPE.BASEUNIT) {
			// Stopping needs an active thermometer measurement; the flag is cleared when the
			// device reports completion.
			if (!bpMeasuring && thermoMeasuring) {
				return writeBaseUnit(VitalsPacket.thermometerStop());
			}			
		} else if (external == DEVICE_TYPE.ECG) {
			if (ecgThermoMeasuring) {
				return writeEcg(VitalsPacket.thermometerStop());
			}
		}		
		return false;
	}

	protected final boolean requestMeasurement(DEVICE_TYPE external, DEVICE_TYPE device) throws VitalsLicenseException {		
		// A measurement request for the base unit is refused during BP and returns false.
		if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.BASEUNIT) {
			if (bpMeasuring) {
				return false;
			}
			return writeBaseUnit(VitalsPacket.measurementRequest());
		} else if (device == DEVICE_TYPE.SPO2) {
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (!bpMeasuring && spo2Connected) {
					return writeBaseUnit(VitalsPacket.spo2MeasurementRequest());
				}
			} else if (external == DEVICE_TYPE.ECG) {
				// ECG-side requests check only the sub-device flag; writeEcg then checks the ECG
				// link.
				if(ecgSpo2Connected){
					return writeEcg(VitalsPacket.spo2MeasurementRequest());
				}
			}
			return false;
		} else if (device == DEVICE_TYPE.IR) {
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (!bpMeasuring && irConnected) {
					return writeBaseUnit(VitalsPacket.irMeasurementRequest());
				}
			} else if (external == DEVICE_TYPE.ECG) {
				if(ecgIrConnected){
					return writeEcg(VitalsPacket.irMeasurementRequest());
				}
			}
			return false;
		} else if (device == DEVICE_TYPE.GLUCHOBIN) {
			// Strip requests throw without the license; the ECG route sends without checking
			// ecgGluchobinConnected, while the base-unit route checks only for a running BP.
			if(!gluchobinLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (!bpMeasuring) {
					return writeBaseUnit(VitalsPacket.gluchobinMeasurementRequest());
				}
			} else if (external == DEVICE_TYPE.ECG) {
				return writeEcg(VitalsPacket.gluchobinMeasurementRequest());
			}
			return false;
		} else if (device == DEVICE_TYPE.RSO2) {
			if(!rso2Licensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (!bpMeasuring && rso2Connected) {
					return writeBaseUnit(VitalsPacket.rso2MeasurementRequest());
				}
			} else if (external == DEVICE_TYPE.ECG) {
				if (ecgRso2Connected) {
					return writeEcg(VitalsPacket.rso2MeasurementRequest());
				}
			}				
			return false;
		} else if (device == DEVICE_TYPE.ANEMIA) {
			if(!anemiaLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (!bpMeasuring && anemiaConnected) {
					return writeBaseUnit(VitalsPacket.anemiaMeasurementRequest());
				}
			} else if (external == DEVICE_TYPE.ECG) {
				if (ecgAnemiaConnected) {
					return writeEcg(VitalsPacket.anemiaMeasurementRequest());
				}
			}			
			return false;
		} else if (device == DEVICE_TYPE.THERMOMETER) {
			if(!thermoLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (!bpMeasuring && thermoConnected) {
					return writeBaseUnit(VitalsPacket.thermometerMeasurementRequest());
				}
			} else if (external == DEVICE_TYPE.ECG) {
				if (ecgThermoConnected) {
					return writeEcg(VitalsPacket.thermometerMeasurementRequest());
				}
			}				
			return false;
		} else if (external == DEVICE_TYPE.SPIRO && device == DEVICE_TYPE.SPIRO){
			return writeSpiro(VitalsPacket.measurementRequest());
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.ECG){
			return writeEcg(VitalsPacket.measurementRequest());
		} else if (external == DEVICE_TYPE.HEIGHT && device == DEVICE_TYPE.HEIGHT){
			return writeHeight(VitalsPacket.measurementRequest());
		} else if (external == DEVICE_TYPE.WEIGHT && device == DEVICE_TYPE.WEIGHT){
			return writeWeight(VitalsPacket.measurementRequest());
		}        		
		return false;
	}	
	
	protected final boolean requestStatus(DEVICE_TYPE external, DEVICE_TYPE device) throws VitalsLicenseException {		
		// Status requests follow the same rules as requestMeasurement, but strip requests also
		// need the strip attached on either unit.
		if (external == DEVICE_TYPE.BASEUNIT && device == DEVICE_TYPE.BASEUNIT) {
			if (bpMeasuring) {
				return false;
			}
			return writeBaseUnit(VitalsPacket.statusRequest());
		} else if (device == DEVICE_TYPE.SPO2) {
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (!bpMeasuring && spo2Connected) {
					return writeBaseUnit(VitalsPacket.spo2StatusRequest());
				}
			} else if (external == DEVICE_TYPE.ECG) {
				if(ecgSpo2Connected){
					return writeEcg(VitalsPacket.spo2StatusRequest());
				}
			}
			return false;
		} else if (device == DEVICE_TYPE.IR) {
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (!bpMeasuring && irConnected) {
					return writeBaseUnit(VitalsPacket.irStatusRequest());
				}
			} else if (external == DEVICE_TYPE.ECG) {
				if(ecgIrConnected){
					return writeEcg(VitalsPacket.irStatusRequest());
				}
			}
			return false;
		} else if (device == DEVICE_TYPE.GLUCHOBIN) {
			if(!gluchobinLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (!bpMeasuring && gluchobinConnected) {
					return writeBaseUnit(VitalsPacket.gluchobinStatusRequest());
				}
			} else if (external == DEVICE_TYPE.ECG) {
				if (ecgGluchobinConnected) {
					return writeEcg(VitalsPacket.gluchobinStatusRequest());
				}
			}
			return false;
		} else if (device == DEVICE_TYPE.RSO2) {
			if(!rso2Licensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (!bpMeasuring && rso2Connected) {
					return writeBaseUnit(VitalsPacket.rso2StatusRequest());
				}
			} else if (external == DEVICE_TYPE.ECG) {
				if (ecgRso2Connected) {
					return writeEcg(VitalsPacket.rso2StatusRequest());
				}
			}				
			return false;
		} else if (device == DEVICE_TYPE.ANEMIA) {
			if(!anemiaLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (!bpMeasuring && anemiaConnected) {
					return writeBaseUnit(VitalsPacket.anemiaStatusRequest());
				}
			} else if (external == DEVICE_TYPE.ECG) {
				if (ecgAnemiaConnected) {
					return writeEcg(VitalsPacket.anemiaStatusRequest());
				}
			}			
			return false;
		} else if (device == DEVICE_TYPE.THERMOMETER) {
			if(!thermoLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (!bpMeasuring && thermoConnected) {
					return writeBaseUnit(VitalsPacket.thermometerStatusRequest());
				}
			} else if (external == DEVICE_TYPE.ECG) {
				if (ecgThermoConnected) {
					return writeEcg(VitalsPacket.thermometerStatusRequest());
				}
			}				
			return false;
		} else if (external == DEVICE_TYPE.SPIRO && device == DEVICE_TYPE.SPIRO){
			return writeSpiro(VitalsPacket.statusRequest());
		} else if (external == DEVICE_TYPE.ECG && device == DEVICE_TYPE.ECG){
			return writeEcg(VitalsPacket.statusRequest());
		} else if (external == DEVICE_TYPE.HEIGHT && device == DEVICE_TYPE.HEIGHT){
			return writeHeight(VitalsPacket.statusRequest());
		} else if (external == DEVICE_TYPE.WEIGHT && device == DEVICE_TYPE.WEIGHT){
			return writeWeight(VitalsPacket.statusRequest());
		}        		
		return false;
	}	
	
	protected final boolean stopMeasurement(DEVICE_TYPE external, DEVICE_TYPE device) throws VitalsLicenseException {		
		// Only sub-devices are handled; base-unit stops are refused during BP, ECG stops rely on
		// writeEcg's connection check, and other device types return false.
		if (device == DEVICE_TYPE.IR) {
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (bpMeasuring) {
					return false;
				}
				return writeBaseUnit(VitalsPacket.irStopMeasurement());
			} else if (external == DEVICE_TYPE.ECG) {
				return writeEcg(VitalsPacket.irStopMeasurement());
			}
		} else if (device == DEVICE_TYPE.SPO2) {
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (bpMeasuring) {
					return false;
				}
				return writeBaseUnit(VitalsPacket.spo2StopMeasurement());
			} else if (external == DEVICE_TYPE.ECG) {
				return writeEcg(VitalsPacket.spo2StopMeasurement());
			}        			
		} else if (device == DEVICE_TYPE.GLUCHOBIN) {
			if(!gluchobinLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (bpMeasuring) {
					return false;
				}
				return writeBaseUnit(VitalsPacket.gluchobinStopMeasurement());
			} else if (external == DEVICE_TYPE.ECG) {
				return writeEcg(VitalsPacket.gluchobinStopMeasurement());
			}		
	    } else if (device == DEVICE_TYPE.RSO2) {
			if(!rso2Licensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (bpMeasuring) {
					return false;
				}
				return writeBaseUnit(VitalsPacket.rso2StopMeasurement());
			} else if (external == DEVICE_TYPE.ECG) {
				return writeEcg(VitalsPacket.rso2StopMeasurement());
			}		
	    } else if (device == DEVICE_TYPE.ANEMIA) {
			if(!anemiaLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (bpMeasuring) {
					return false;
				}
				return writeBaseUnit(VitalsPacket.anemiaStopMeasurement());
			} else if (external == DEVICE_TYPE.ECG) {
				return writeEcg(VitalsPacket.anemiaStopMeasurement());
			}		
	    } else if (device == DEVICE_TYPE.THERMOMETER) {
			if(!thermoLicensed){
				throw new VitalsLicenseException("Product Not Licensed");
			}
			if (external == DEVICE_TYPE.BASEUNIT) {
				if (bpMeasuring) {
					return false;
				}
				return writeBaseUnit(VitalsPacket.thermometerStopMeasurement());
			} else if (external == DEVICE_TYPE.ECG) {
				return writeEcg(VitalsPacket.thermometerStopMeasurement());
			}		
	    }
		return false;
	}	
	
	/**
	 * The previous selection is cleared before the lookup, so a failed selection leaves no strip
	 * selected for later result packets.
	 */
	protected final boolean selectStrip(DEVICE_TYPE deviceType, GLUCHOBIN_STRIP_TYPE stripType,String stripCode) throws VitalsLicenseException {
		if(!gluchobinLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
		if (deviceType == DEVICE_TYPE.BASEUNIT) {
			if (bpMeasuring) {
				return false;
			}
			if (!gluchobinConnected) {
				return false;
			}
			baseUnitStrip = null;
		} else if (deviceType == DEVICE_TYPE.ECG) {
			if (!ecgGluchobinConnected) {
				return false;
			}
			ecgStrip = null;
		}		
		
		// The first catalog entry with this type and a case-insensitive code match becomes the
		// selection; device types other than BASEUNIT and ECG never select one and end with false.
		for (int i=0; i<strips.size(); i++) {														
			if(strips.get(i).getType() == stripType && strips.get(i).getCode().equalsIgnoreCase(stripCode)){
				if((deviceType == DEVICE_TYPE.BASEUNIT)) {
					baseUnitStrip = strips.get(i);
					break;
				} else if(deviceType == DEVICE_TYPE.ECG) {
					ecgStrip = strips.get(i);
					break;
				}
			}					
		}					
		
		// An unknown code reports the error matching the strip type and returns false without
		// sending calibration data.
		if((deviceType == DEVICE_TYPE.BASEUNIT && baseUnitStrip == null) || (deviceType == DEVICE_TYPE.ECG && ecgStrip == null)){
			if (stripType == GLUCHOBIN_STRIP_TYPE.GLUCOSE) {
				notifyError(ERROR_TYPE.GLUCHOBIN,ERRMSG.GLUCOMETER_INVALID_STRIP_CODE,"Invalid Glucometer Strip Code...");	
			} else if(stripType == GLUCHOBIN_STRIP_TYPE.CHOLESTROL) {
				notifyError(ERROR_TYPE.GLUCHOBIN,ERRMSG.CHOLESTROL_INVALID_STRIP_CODE,"Invalid Cholestrol Strip Code...");
			} else if(stripType == GLUCHOBIN_STRIP_TYPE.HEAMOGLOBIN) {
				notifyError(ERROR_TYPE.GLUCHOBIN,ERRMSG.HEAMOGLOBIN_INVALID_STRIP_CODE,"Invalid Heamoglobin Strip Code...");
			} else {
				return false;
			}
			return false;
		}
		
		boolean result = false;
		
		// Eight calibration values go out in four packets of two, in order, and the sequence stops
		// at the first failed write.
		if (deviceType == DEVICE_TYPE.BASEUNIT) {
			result = writeBaseUnit(VitalsPacket.firstStripCalibration(baseUnitStrip.getFirstCalibrationValue(), baseUnitStrip.getSecondCalibrationValue()));
			if(result){
				result = writeBaseUnit(VitalsPacket.secondStripCalibration(baseUnitStrip.getThirdCalibrationValue(), baseUnitStrip.getFourthCalibrationValue()));
			}
			
			if(result){
				result = writeBaseUnit(VitalsPacket.thirdStripCalibration(baseUnitStrip.getFifthCalibrationValue(), baseUnitStrip.getSixthCalibrationValue()));
			}
			
			if(result){
				result = writeBaseUnit(VitalsPacket.fourthStripCalibration(baseUnitStrip.getSeventhCalibrationValue(), baseUnitStrip.getEighthCalibrationValue()));
			}				
		} else if (deviceType == DEVICE_TYPE.ECG) {
			result = writeEcg(VitalsPacket.firstStripCalibration(ecgStrip.getFirstCalibrationValue(), ecgStrip.getSecondCalibrationValue()));
			if(result){
				result = writeEcg(VitalsPacket.secondStripCalibration(ecgStrip.getThirdCalibrationValue(), ecgStrip.getFourthCalibrationValue()));
			}
			
			if(result){
				result = writeEcg(VitalsPacket.thirdStripCalibration(ecgStrip.getFifthCalibrationValue(), ecgStrip.getSixthCalibrationValue()));
			}
			
			if(result){
				result = writeEcg(VitalsPacket.fourthStripCalibration(ecgStrip.getSeventhCalibrationValue(), ecgStrip.getEighthCalibrationValue()));
			}		
		}						
		
		// false covers both an unknown code and a failed write; the two are told apart by the
		// error notification.
		return result;
	}
	
	protected void addStrips(ArrayList<String> striplist) throws VitalsLicenseException {
		if(!gluchobinLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
		// Each entry is comma-separated fields followed by a checksum field; entries whose
		// checksum does not match are skipped without notice.
		for (int i=0;i<striplist.size();i++) {
			String[] sData = striplist.get(i).toString().split(",");
			String ss = "";							
	        for (int j=0; j<sData.length-1; j++) {	                 
	            if(j>0) ss+=",";
                ss+= sData[j];
	        }
	        
	        // checksum over the fields plus every 7th character of them
	        int index = 0;
	        // The checksum key is the rejoined fields plus every 7th character of them (indices 0,
	        // 7, 14 and so on); "ab,cdefgh" gives "ab,cdefghag", whose String.hashCode must equal
	        // the last field.
	        String sKey = ss;
	        while(index < ss.length()){
	        	sKey += ss.charAt(index);
	        	index += 7;
	        }
	        int checksum = sKey.hashCode();
	        
	        // A last field that is not an integer throws NumberFormatException out of this method,
	        // and entries added before it stay in the catalog.
	        int checksum2 = Integer.parseInt(sData[sData.length-1]);
	        
	        if(checksum != checksum2){
	        	continue;
	        }
	        
	        for(int j=0;j<sData.length-1;j++){                
				// Field 0 is the type ordinal, 1 the name, 2 a byte icon, 3 to 9 seven integers,
				// and 10 to 21 three groups of four decimals passed as arrays; fewer than 22
				// fields throws.
				int a = Integer.parseInt(sData[0]);
				String name = sData[1];
				byte icon =  Byte.parseByte(sData[2]);
				int b = Integer.parseInt(sData[3]);
				int c = Integer.parseInt(sData[4]);
				int d = Integer.parseInt(sData[5]);
				int e = Integer.parseInt(sData[6]);
				int f = Integer.parseInt(sData[7]);
				int g = Integer.parseInt(sData[8]);
				int h = Integer.parseInt(sData[9]);
				double[] tArray = {Double.parseDouble(sData[10]),Double.parseDouble(sData[11]),Double.parseDouble(sData[12]),Double.parseDouble(sData[13])};
				double[] vArray = {Double.parseDouble(sData[14]),Double.parseDouble(sData[15]),Double.parseDouble(sData[16]),Double.parseDouble(sData[17])};
				double[] gArray = {Double.parseDouble(sData[18]),Double.parseDouble(sData[19]),Double.parseDouble(sData[20]),Double.parseDouble(sData[21])};
				strips.add(new GluchobinStrip(GLUCHOBIN_STRIP_TYPE.values()[a],name, icon,b,c,d,e,f,g,h,tArray,vArray,gArray));								
			}            
       }
	}
	
	protected List<String> getStripCodes(GLUCHOBIN_STRIP_TYPE stripType) throws VitalsLicenseException {
		if(!gluchobinLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
		// Codes are listed once each, compared ignoring case, in catalog order using the first
		// spelling seen.
		List<String> list = new ArrayList<String>();
		for (int i=0; i<strips.size(); i++) {														
			if(strips.get(i).getType() == stripType){
				// notDupe becomes true when the code is already in the list, and only codes left
				// false are added.
				boolean notDupe = false;
				for(int j=0;j<list.size();j++){
					if(list.get(j).equalsIgnoreCase(strips.get(i).getCode())){
						notDupe = true;
						break;
					}
				}
				if(notDupe == false){
					list.add(strips.get(i).getCode());
				}				
			}					
		}
		return list;
	}
	
	/**
	 * The pending name is stored before sending and is kept even if the write fails; it is applied
	 * only when the device acknowledges the rename.
	 */
	protected final boolean sendDeviceName(DEVICE_TYPE deviceType,String newName) throws VitalsLicenseException {
		if (deviceType == DEVICE_TYPE.BASEUNIT) {
			// Base-unit renames are refused while BP is measuring.
			if (bpMeasuring) {
				return false;
			}
			pendingBaseUnitName = newName;
			return writeBaseUnit(VitalsPacket.deviceNameChange(newName));
		} else if (deviceType == DEVICE_TYPE.SPIRO) {
			pendingSpiroName = newName;
			return writeSpiro(VitalsPacket.deviceNameChange(newName));
		} else if (deviceType == DEVICE_TYPE.ECG) {
			pendingEcgName = newName;
			return writeEcg(VitalsPacket.deviceNameChange(newName));
		} else if (deviceType == DEVICE_TYPE.HEIGHT) {
			pendingHeightName = newName;
			return writeHeight(VitalsPacket.deviceNameChange(newName));
		} else if (deviceType == DEVICE_TYPE.WEIGHT) {
			pendingWeightName = newName;
			return writeWeight(VitalsPacket.deviceNameChange(newName));
		}
		return false;
	}
	
	/**
	 * Device info requests are refused for the base unit during BP; the answers arrive through
	 * handleDeviceInfo on the read loop.
	 */
	protected final boolean requestDeviceInfo(DEVICE_TYPE deviceType) throws VitalsLicenseException {		
		if (deviceType == DEVICE_TYPE.BASEUNIT) {
			if (bpMeasuring) {
				return false;
			}
			return writeBaseUnit(VitalsPacket.deviceInfoRequest());
		} else if (deviceType == DEVICE_TYPE.SPIRO) {
			return writeSpiro(VitalsPacket.deviceInfoRequest());
		} else if (deviceType == DEVICE_TYPE.ECG) {
			return writeEcg(VitalsPacket.deviceInfoRequest());
		} else if(deviceType == DEVICE_TYPE.HEIGHT){
			return writeHeight(VitalsPacket.deviceInfoRequest());
		} else if(deviceType == DEVICE_TYPE.WEIGHT){
			return writeWeight(VitalsPacket.deviceInfoRequest());
		}
		return false;
	}
	
	protected void clearStrips() throws VitalsLicenseException {
		if(!gluchobinLicensed){
			throw new VitalsLicenseException("Product Not Licensed");
		}
		// Selected strips are kept, but result lookup searches this catalog, so results after
		// clearing report an invalid strip code until strips are added again.
		strips.clear();
	}
	
	public final void addListener(OnVitalsBTBaseListener listener) {
		// The attach callback runs on the caller's thread right after adding; adding the same
		// listener twice makes it receive every callback twice.
		listeners.add(listener);
		if (listener instanceof OnVitalsBTDeviceListener) {
			((OnVitalsBTDeviceListener) listener).onVitalsServiceListenerAttached();
		}
    }
	
	public final void removeListener(OnVitalsBTBaseListener listener) {
		// The detach callback runs before removal, and only the first matching entry is removed.
		if (listener instanceof OnVitalsBTDeviceListener) {
			((OnVitalsBTDeviceListener) listener).onVitalsServiceListenerDetached();
		}
		listeners.remove(listener);
    }

	@Override
	public void finalize() throws VitalsLicenseException {
		// Runs only if the garbage collector finalizes this object; disconnectDevice skips units
		// that are not connected, so idle units send nothing.
		disconnectDevice(DEVICE_TYPE.BASEUNIT);
		disconnectDevice(DEVICE_TYPE.SPIRO);
		disconnectDevice(DEVICE_TYPE.ECG);
		disconnectDevice(DEVICE_TYPE.HEIGHT);
		disconnectDevice(DEVICE_TYPE.WEIGHT);
	}
	
}
