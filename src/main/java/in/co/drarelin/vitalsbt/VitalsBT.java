/*
 * Drives a licensed vitals client over Bluetooth Classic RFCOMM. startDevice records a device's
 * name and MAC in the base client and opens a serial socket to it; on success it starts background
 * HandlerThreads that run that device's service runnables. The five socket fields are the state
 * shared between startDevice, which fills them, and close. close disconnects through the base
 * client, waits for the connected flag to drop, closes the socket and clears the field. Connecting
 * tries a direct secure socket first, and only then the bonding and fallback chain in
 * createSocket. The remaining public methods delegate to VitalsBTClient, converting
 * LICENSED_DEVICE_TYPE arguments to DEVICE_TYPE where they take one.
 */
package in.co.drarelin.vitalsbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import in.co.drarelin.vitalslicense.VitalsLicenseException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class VitalsBT extends VitalsBTClient {
    /**
     * Enum of of Licensed Device Type.
     */
    public enum LICENSED_DEVICE_TYPE {

        /**
         * BaseUnit Device
         */
        BASEUNIT(DEVICE_TYPE.BASEUNIT),
        /**
         * Blood Pressure Device
         */
        BP(DEVICE_TYPE.BP),
        /**
         * Oximeter Device
         */
        SPO2(DEVICE_TYPE.SPO2),
        /**
         * IR Device
         */
        IR(DEVICE_TYPE.IR),
        /**
         * Gluchobin Device
         */
        GLUCHOBIN(DEVICE_TYPE.GLUCHOBIN),
        /**
         * Thermometer Device
         */
        THERMOMETER(DEVICE_TYPE.THERMOMETER),
        /**
         * ECG Device
         */
        ECG(DEVICE_TYPE.ECG),
        /**
         * Spirometer Device
         */
        SPIRO(DEVICE_TYPE.SPIRO),
        /**
         * Height Device
         */
        HEIGHT(DEVICE_TYPE.HEIGHT),
        /**
         * Weight Device
         */
        WEIGHT(DEVICE_TYPE.WEIGHT);
        /**
         * DEVICE_TYPE wrapped by this licensed type; no two constants share one, which is what
         * lets getType reverse the mapping.
         */
        private final DEVICE_TYPE deviceType;

        private LICENSED_DEVICE_TYPE(DEVICE_TYPE deviceType) {
            this.deviceType = deviceType;
        }

        /**
         * Reverse lookup by linear scan, so DEVICE_TYPE.ECG yields LICENSED_DEVICE_TYPE.ECG. It
         * returns null for any DEVICE_TYPE that no constant wraps, and for a null argument, since
         * every constant holds a non-null value.
         */
        public static LICENSED_DEVICE_TYPE getType(DEVICE_TYPE deviceType) {
            for (LICENSED_DEVICE_TYPE value : values()) {
                if (value.deviceType == deviceType)
                    return value;
            }
            return null;
        }


        /**
         * Gets the device type.
         *
         * @return DEVICE_TYPE
         */
        public final DEVICE_TYPE getValue() {
            return deviceType;
        }
    }

    /**
     * Connected sockets for the five types startDevice can open. Each is set by a successful
     * startDevice for its type and set back to null by close for that type. They are
     * package-private, so other classes in this package can reach them.
     */
    BluetoothSocket baseUnitSocket = null;
    BluetoothSocket spiroSocket = null;
    BluetoothSocket ecgSocket = null;
    BluetoothSocket heightSocket = null;
    BluetoothSocket weightSocket = null;

    /**
     * Creates an instance of VitalsBT class.
     *
     * @param license App License
     */
    public VitalsBT(String license) throws VitalsLicenseException {
        // Passes the license and a one-character string, computed from a constant arithmetic
        // expression, to the VitalsBTClient constructor; any VitalsLicenseException it throws
        // propagates to the caller.
        super(license, Character.toString((char) (Math.pow(2, 3) + Math.pow(8, 2) - 2)));
    }

    /**
     * Slow connection path, used after the direct connect in openSocket has failed. It cancels
     * discovery, bonds if needed, then tries four socket strategies in turn, each only after the
     * previous one threw. The result is a connected socket, or null once all four fail.
     */
    private BluetoothSocket createSocket(DEVICE_TYPE deviceType, String address) {
        BluetoothSocket socket = null;
        // Declared outside the try so the catch blocks can reuse the same device for the
        // reflective fallbacks.
        BluetoothDevice remoteDevice = null;
        try {
            // Discovery is stopped first because an ongoing inquiry slows down or disturbs RFCOMM
            // connection setup.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // Bonding is requested only when the address is not already in the adapter's bonded
            // set.
            if (!isBonded(address)) {
                try {
                    // createBond is invoked reflectively; any failure is swallowed and the
                    // connection attempts below still run.
                    Method method = remoteDevice.getClass().getMethod("createBond");
                    method.invoke(remoteDevice);
                } catch (Exception ex) {
                    // bonding failed; the plain RFCOMM connection below is still attempted
                } finally {
                    // Runs whether or not the bond request threw, polling every 100 ms until the
                    // state leaves BOND_BONDING; an interrupt is ignored and polling continues.
                    while (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            // Standard Serial Port Profile UUID. The first strategy opens a secure socket found
            // through the service record for it.
            final String uuid = "00001101-0000-1000-8000-00805F9B34FB";
            socket = remoteDevice.createRfcommSocketToServiceRecord(UUID
                    .fromString(uuid));
            // connect blocks until the link is up or throws; a throw here, or anywhere earlier in
            // the try, moves on to the second strategy.
            socket.connect();
        } catch (Exception ex) {
            // Second strategy: reflectively call BluetoothDevice.createRfcommSocket(int) with
            // channel 1, which connects to a fixed RFCOMM channel instead of looking up the UUID.
            @SuppressWarnings("rawtypes")
            Class classType = remoteDevice.getClass();
            @SuppressWarnings({"unchecked"})
            Class[] paramTypes = new Class[]{Integer.TYPE};
            try {
                Method m = classType.getMethod("createRfcommSocket", paramTypes);
                Object[] params = new Object[]{Integer.valueOf(1)};
                socket = (BluetoothSocket) m.invoke(remoteDevice, params);
                socket.connect();
            } catch (Exception ec) {
                try {
                    // Third strategy: an insecure SPP socket, which does not require an
                    // authenticated link.
                    final String uuid = "00001101-0000-1000-8000-00805F9B34FB";
                    socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(UUID
                            .fromString(uuid));
                    socket.connect();
                } catch (Exception exe) {
                    try {
                        // Fourth strategy: the reflective insecure variant on fixed channel 1,
                        // reusing the single int parameter signature.
                        Method m = classType.getMethod("createInsecureRfcommSocket", paramTypes);
                        Object[] params = new Object[]{Integer.valueOf(1)};
                        socket = (BluetoothSocket) m.invoke(remoteDevice, params);
                        socket.connect();
                    } catch (Exception exm) {
                        // Maps the device type to an error category and message. For example,
                        // SPIRO gives ERROR_TYPE.SPIRO with ERRMSG.SPIRO_CONNECT_FAILED, and the
                        // defaults equal the BASEUNIT pair.
                        ERROR_TYPE type = ERROR_TYPE.CONNECTION;
                        ERRMSG msg = ERRMSG.CONNECT_FAILED;
                        if (deviceType == DEVICE_TYPE.BASEUNIT) {
                            type = ERROR_TYPE.CONNECTION;
                            msg = ERRMSG.CONNECT_FAILED;
                        } else if (deviceType == DEVICE_TYPE.SPIRO) {
                            type = ERROR_TYPE.SPIRO;
                            msg = ERRMSG.SPIRO_CONNECT_FAILED;
                        } else if (deviceType == DEVICE_TYPE.ECG) {
                            type = ERROR_TYPE.ECG;
                            msg = ERRMSG.ECG_CONNECT_FAILED;
                        } else if (deviceType == DEVICE_TYPE.HEIGHT) {
                            type = ERROR_TYPE.HEIGHT;
                            msg = ERRMSG.HEIGHT_CONNECT_FAILED;
                        } else if (deviceType == DEVICE_TYPE.WEIGHT) {
                            type = ERROR_TYPE.WEIGHT;
                            msg = ERRMSG.WEIGHT_CONNECT_FAILED;
                        } else {
                            // Any type other than the five that startDevice opens returns null
                            // without reporting an error.
                            return null;
                        }
                        notifyError(type, msg, exe.getMessage());
                        return null;
                    }
                }
            }
        }
        // Reached only when one of the four connect calls returned without throwing, so a non-null
        // result is already connected.
        return socket;
    }


    /**
     * Searches the adapter's bonded devices for an exact, case-sensitive address match. Any
     * exception, including one from a missing default adapter, is reported as a
     * CONNECTION/EXCEPTION error and counts as not bonded, so createSocket will then request
     * bonding.
     */
    private boolean isBonded(String address) {
        try {
            Set<BluetoothDevice> lst = BluetoothAdapter.getDefaultAdapter()
                    .getBondedDevices();
            for (BluetoothDevice btd : lst) {
                if (btd.getAddress().equals(address)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            notifyError(ERROR_TYPE.CONNECTION, ERRMSG.EXCEPTION, ex.getMessage());
        }
        return false;
    }


    /**
     * Fast path: connects a secure SPP socket directly, without checking or creating a bond.
     */
    private BluetoothSocket openSocket(DEVICE_TYPE deviceType, String address) {
        BluetoothSocket socket = null;
        try {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

            final String uuid = "00001101-0000-1000-8000-00805F9B34FB";
            socket = remoteDevice.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
            socket.connect();

            // Success returns at once, skipping the bond check and the other strategies.
            return socket;
        } catch (Exception ex) {
            // fall back to the bonding and alternative socket strategies
        }

        // Any failure above, including an invalid address rejected by getRemoteDevice, starts over
        // in createSocket, so the secure UUID connect may be tried twice.
        return createSocket(deviceType, address);
    }

    /**
     * Determine whether Device is connected.
     *
     * @param deviceType Device Type
     * @return Connected Status
     */
    public final boolean IsConnected(LICENSED_DEVICE_TYPE deviceType, LICENSED_DEVICE_TYPE licenceType) {
        // Converts both licensed types and asks the base client. A null argument throws
        // NullPointerException at getValue before the base is reached, and the same holds for
        // every method here that converts a type.
        return super.isConnected(deviceType.getValue(), licenceType.getValue());
    }

    /**
     * Determine whether Device Measurement is running.
     *
     * @param deviceType Device Type
     * @return Running Status
     */
    public final boolean IsRunning(LICENSED_DEVICE_TYPE deviceType, LICENSED_DEVICE_TYPE licenceType) {
        // Same conversion as IsConnected, but asks isMeasuring instead.
        return super.isMeasuring(deviceType.getValue(), licenceType.getValue());
    }

    /**
     * Enable Device
     *
     * @param deviceType  Device Type
     * @param licenceType Device Type
     * @return Success Status
     */
    public final boolean enableDevice(LICENSED_DEVICE_TYPE deviceType, LICENSED_DEVICE_TYPE licenceType) throws VitalsLicenseException {
        // Enabling means asking the base client to request a measurement for the converted pair;
        // the result is that call's success flag.
        return super.requestMeasurement(deviceType.getValue(), licenceType.getValue());
    }

    /**
     * Start Service (BT Connection)
     *
     * @param deviceType Device Type
     * @param btDevice   Bluetooth Device Name
     * @param btAddress  Bluetooth Mac
     * @return Success Status
     */
    public final boolean startDevice(LICENSED_DEVICE_TYPE deviceType, String btDevice, String btAddress) throws VitalsLicenseException {
        // Every supported type follows the same order. It stores the name and MAC, reads the MAC
        // back to open the socket, and starts worker threads only once a socket exists, so no
        // runnable starts without a connection.
        if (deviceType == LICENSED_DEVICE_TYPE.BASEUNIT) {
            super.setDeviceName2(DEVICE_TYPE.BASEUNIT, btDevice);
            super.setUniqueId(DEVICE_TYPE.BASEUNIT, btAddress);
            // The address passed to openSocket is the value returned by getUniqueId after storing,
            // not btAddress directly.
            baseUnitSocket = openSocket(DEVICE_TYPE.BASEUNIT, super.getUniqueId(DEVICE_TYPE.BASEUNIT));
            // A null socket means every strategy failed and createSocket has already reported the
            // error; the stored name and MAC are kept.
            if (baseUnitSocket == null) {
                return false;
            } else {
                // Each successful call starts a new HandlerThread. getLooper blocks until that
                // thread's looper is ready, and the posted runnable then runs on that thread
                // rather than on the caller's.
                HandlerThread runningThread = new HandlerThread(
                        "VTServiceThread");
                runningThread.start();
                Looper runningThread_loop = runningThread.getLooper();
                Handler runningThread_handler = new Handler(runningThread_loop);
                runningThread_handler.post(new BaseUnitServiceRunnable(this));

            }
        } else if (deviceType == LICENSED_DEVICE_TYPE.SPIRO) {
            super.setDeviceName2(DEVICE_TYPE.SPIRO, btDevice);
            super.setUniqueId(DEVICE_TYPE.SPIRO, btAddress);
            spiroSocket = openSocket(DEVICE_TYPE.SPIRO,
                    super.getUniqueId(DEVICE_TYPE.SPIRO));
            if (spiroSocket == null) {
                return false;
            } else {
                HandlerThread runningThread = new HandlerThread("VTServiceSpiroThread");
                runningThread.start();
                Looper runningThread_loop = runningThread.getLooper();
                Handler runningThread_handler = new Handler(runningThread_loop);
                runningThread_handler.post(new SpiroServiceRunnable(this));

            }
        } else if (deviceType == LICENSED_DEVICE_TYPE.ECG) {
            super.setDeviceName2(DEVICE_TYPE.ECG, btDevice);
            super.setUniqueId(DEVICE_TYPE.ECG, btAddress);
            ecgSocket = openSocket(DEVICE_TYPE.ECG, super.getUniqueId(DEVICE_TYPE.ECG));
            if (ecgSocket == null) {
                return false;
            } else {
                // ECG starts four HandlerThreads, each posting a different runnable, where the
                // other types start one.
                HandlerThread runningThread = new HandlerThread("VTServiceEcgThread");
                runningThread.start();
                Looper runningThread_loop = runningThread.getLooper();
                Handler runningThread_handler = new Handler(runningThread_loop);
                runningThread_handler.post(new EcgServiceRunnable(this));
                // Called after the ECG runnable is posted but not necessarily after it begins,
                // since that runnable runs on another thread.
                super.requestStop();

                HandlerThread runningThread1 = new HandlerThread("VTServiceRespThread");
                runningThread1.start();
                Looper runningThread_loop1 = runningThread1.getLooper();
                Handler runningThread_handler1 = new Handler(runningThread_loop1);
                runningThread_handler1.post(new RespirationServiceRunnable(this));

                HandlerThread runningThread2 = new HandlerThread("VTServiceEcgFilterThread");
                runningThread2.start();
                Looper runningThread_loop2 = runningThread2.getLooper();
                Handler runningThread_handler2 = new Handler(runningThread_loop2);
                runningThread_handler2.post(new EcgFilterRunnable(this));

                HandlerThread runningThread3 = new HandlerThread("VTServiceEcgQueueThread");
                runningThread3.start();
                Looper runningThread_loop3 = runningThread3.getLooper();
                Handler runningThread_handler3 = new Handler(runningThread_loop3);
                runningThread_handler3.post(new EcgQueueRunnable(this));

            }
        } else if (deviceType == LICENSED_DEVICE_TYPE.HEIGHT) {
            super.setDeviceName2(DEVICE_TYPE.HEIGHT, btDevice);
            super.setUniqueId(DEVICE_TYPE.HEIGHT, btAddress);
            heightSocket = openSocket(DEVICE_TYPE.HEIGHT, super.getUniqueId(DEVICE_TYPE.HEIGHT));
            if (heightSocket == null) {
                return false;
            } else {
                HandlerThread runningThread = new HandlerThread("VTServiceHeightThread");
                runningThread.start();
                Looper runningThread_loop = runningThread.getLooper();
                Handler runningThread_handler = new Handler(runningThread_loop);
                runningThread_handler.post(new HeightServiceRunnable(this));

            }
        } else if (deviceType == LICENSED_DEVICE_TYPE.WEIGHT) {
            super.setDeviceName2(DEVICE_TYPE.WEIGHT, btDevice);
            super.setUniqueId(DEVICE_TYPE.WEIGHT, btAddress);
            weightSocket = openSocket(DEVICE_TYPE.WEIGHT, super.getUniqueId(DEVICE_TYPE.WEIGHT));
            if (weightSocket == null) {
                return false;
            } else {
                HandlerThread runningThread = new HandlerThread("VTServiceWeightThread");
                runningThread.start();
                Looper runningThread_loop = runningThread.getLooper();
                Handler runningThread_handler = new Handler(runningThread_loop);
                runningThread_handler.post(new WeightServiceRunnable(this));

            }
        } else {
            // A null deviceType also ends here, because only == comparisons are made. So do BP,
            // SPO2, IR, GLUCHOBIN and THERMOMETER, which open no socket of their own and store no
            // name or address.
            return false;
        }

        // true means the socket connected and the threads were started, not that the runnables
        // have run yet.
        return true;
    }

    /**
     * Start Height Measuring.
     *
     * @return Success Status
     */
    @Override
    public final boolean startHeightMeasuring() throws VitalsLicenseException {
        // Overrides only to mark the method final; it adds no behaviour to the base
        // implementation, and the same holds for the other pass-through overrides below.
        return super.startHeightMeasuring();
    }

    /**
     * Stop Height Measuring.
     *
     * @return Success Status
     */
    @Override
    public final boolean stopHeightMeasuring() throws VitalsLicenseException {
        return super.stopHeightMeasuring();
    }

    /**
     * Start Weight Measuring.
     *
     * @return Success Status
     */
    @Override
    public final boolean startWeightMeasuring() throws VitalsLicenseException {
        return super.startWeightMeasuring();
    }

    /**
     * Add Strip Codes.
     *
     * @param codes List of Strip Codes
     */
    @Override
    public final void addStrips(ArrayList<String> codes) throws VitalsLicenseException {
        // The list is handed to the base unchanged.
        super.addStrips(codes);
    }

    /**
     * Determine whether IsDeviceReady.
     *
     * @param deviceType  Device Type
     * @param licenceType Device Type
     * @return Ready Status
     */
    public final boolean isDeviceReady(LICENSED_DEVICE_TYPE deviceType, LICENSED_DEVICE_TYPE licenceType) throws VitalsLicenseException {
        return super.stopMeasurement(deviceType.getValue(), licenceType.getValue());
    }

    /**
     * Clear Strip Codes.
     */
    @Override
    public final void clearStrips() throws VitalsLicenseException {
        super.clearStrips();
    }

    /**
     * Close Device.
     *
     * @param deviceType Device Type
     */
    public final void close(LICENSED_DEVICE_TYPE deviceType) {
        // Disconnects through the base client first; only the five socket-backed types then wait
        // and close a socket, and any other type stops after this call.
        try {
            super.disconnectDevice(deviceType.getValue());

            if (deviceType == LICENSED_DEVICE_TYPE.BASEUNIT) {

                // Waits at most 20 × 100 ms, about 2 seconds, for the base client to report the
                // device disconnected; the socket is closed whether or not that happened.
                for (int i = 0; i < 20 && this.IsConnected(deviceType, deviceType); i++) {
                    Thread.sleep(100);
                }

                if (this.baseUnitSocket != null) {
                    baseUnitSocket.close();

                }
            } else if (deviceType == LICENSED_DEVICE_TYPE.SPIRO) {

                for (int i = 0; i < 20 && this.IsConnected(deviceType, deviceType); i++) {
                    Thread.sleep(100);
                }

                if (this.spiroSocket != null) {
                    spiroSocket.close();

                }
            } else if (deviceType == LICENSED_DEVICE_TYPE.ECG) {

                // ECG also requests a stop before waiting, and after closing waits up to another 2
                // seconds for isStopRequested to clear, so this branch can block about 4 seconds.
                super.requestStop();

                for (int i = 0; i < 20 && this.IsConnected(deviceType, deviceType); i++) {
                    Thread.sleep(100);
                }

                if (this.ecgSocket != null) {
                    ecgSocket.close();
                }

                for (int i = 0; i < 20 && super.isStopRequested(); i++) {
                    Thread.sleep(100);
                }

            } else if (deviceType == LICENSED_DEVICE_TYPE.HEIGHT) {

                for (int i = 0; i < 20 && this.IsConnected(deviceType, deviceType); i++) {
                    Thread.sleep(100);
                }

                if (this.heightSocket != null) {
                    heightSocket.close();

                }
            } else if (deviceType == LICENSED_DEVICE_TYPE.WEIGHT) {

                for (int i = 0; i < 20 && this.IsConnected(deviceType, deviceType); i++) {
                    Thread.sleep(100);
                }

                if (this.weightSocket != null) {
                    weightSocket.close();

                }
            }
        } catch (Exception e) {
            // ignored; the socket reference is cleared below
        } finally {
            // Runs on every path, including when sleep is interrupted or close throws, so this
            // type's field is null after close returns and the next startDevice opens a new
            // socket.
            if (deviceType == LICENSED_DEVICE_TYPE.BASEUNIT) {
                this.baseUnitSocket = null;
            } else if (deviceType == LICENSED_DEVICE_TYPE.SPIRO) {
                this.spiroSocket = null;
            } else if (deviceType == LICENSED_DEVICE_TYPE.ECG) {
                this.ecgSocket = null;
            } else if (deviceType == LICENSED_DEVICE_TYPE.HEIGHT) {
                this.heightSocket = null;
            } else if (deviceType == LICENSED_DEVICE_TYPE.WEIGHT) {
                this.weightSocket = null;
            }

        }
    }

    /**
     * Get Address.
     *
     * @param deviceType Device Type
     * @return Address
     */
    public final String getAddress(LICENSED_DEVICE_TYPE deviceType) throws VitalsLicenseException {
        return super.getDeviceName(deviceType.getValue());
    }

    /**
     * Get Device Name.
     *
     * @param deviceType Device Type
     * @return Device Name
     */
    public final String getDevice(LICENSED_DEVICE_TYPE deviceType) throws VitalsLicenseException {
        return super.getDeviceName(deviceType.getValue());
    }

    /**
     * Get Firmware Version.
     *
     * @param deviceType     Device Type
     * @param licencedDevice Device Type
     * @return Success Status
     */
    public final boolean getFirmwareVersion(LICENSED_DEVICE_TYPE deviceType, LICENSED_DEVICE_TYPE licencedDevice) throws VitalsLicenseException {
        // Returns only the success flag of requestStatus, not a version string.
        return super.requestStatus(deviceType.getValue(), licencedDevice.getValue());
    }

    /**
     * Get Gluchobin Value.
     *
     * @param deviceType Device Type
     * @param stripType  Strip Type
     * @param stripCode  Strip Code
     * @return Success Status
     */
    public final boolean getGluchobinValue(LICENSED_DEVICE_TYPE deviceType, GLUCHOBIN_STRIP_TYPE stripType, String stripCode) throws VitalsLicenseException {
        // Returns the success flag of selectStrip rather than a measured value; the strip type and
        // code are passed through unchanged.
        return super.selectStrip(deviceType.getValue(), stripType, stripCode);
    }

    /**
     * Get Power Status.
     *
     * @param deviceType Device Type
     * @return Success Status
     */
    public final boolean getPowerStatus(LICENSED_DEVICE_TYPE deviceType) throws VitalsLicenseException {
        // Returns the success flag of requestDeviceInfo, not any power readings.
        return super.requestDeviceInfo(deviceType.getValue());
    }

    /**
     * Get Strip Codes of Gluchobin Device.
     *
     * @param stripType Strip Type
     * @return List of Strip Codes
     */
    @Override
    public final List<String> getStripCodes(GLUCHOBIN_STRIP_TYPE stripType) throws VitalsLicenseException {
        // Returns the base client's list for the given strip type as is.
        return super.getStripCodes(stripType);
    }

    /**
     * Calibrate Weight.
     *
     * @param weight Weight
     * @return Success Status
     */
    @Override
    public final boolean calibrateWeight(double weight) throws VitalsLicenseException {
        return super.calibrateWeight(weight);
    }

    /**
     * Set Device Name
     *
     * @param deviceType Device Type
     * @param btDevice   Bluetooth Device
     * @return Success Status
     */
    public final boolean setDeviceName(LICENSED_DEVICE_TYPE deviceType, String btDevice) throws VitalsLicenseException {
        // Goes through sendDeviceName, whereas startDevice records the name through
        // setDeviceName2.
        return super.sendDeviceName(deviceType.getValue(), btDevice);
    }

    /**
     * Start Measuring BP
     *
     * @return Success Status
     */
    @Override
    public final boolean startBP() throws VitalsLicenseException {
        return super.startBP();
    }

    /**
     * Start Measuring ECG
     *
     * @return Success Status
     */
    @Override
    public final boolean startECG() throws VitalsLicenseException {
        return super.startECG();
    }

    /**
     * Start Measuring IR
     *
     * @param deviceType Device Type
     * @return Success Status
     */
    public final boolean startIR(LICENSED_DEVICE_TYPE deviceType) throws VitalsLicenseException {
        // IR, SPO2 and thermometer starts take a licensed type and convert it, while BP, ECG and
        // spirometer starts take none.
        return super.startIr(deviceType.getValue());
    }

    /**
     * Start Measuring SPO2
     *
     * @param deviceType Device Type
     * @return Success Status
     */
    public final boolean startSPO2(LICENSED_DEVICE_TYPE deviceType) throws VitalsLicenseException {
        return super.startSpo2(deviceType.getValue());
    }

    /**
     * Start Measuring Spirometer
     *
     * @return Success Status
     */
    @Override
    public final boolean startSpiro() throws VitalsLicenseException {
        return super.startSpiro();
    }

    /**
     * Start Measuring Thermometer
     *
     * @param deviceType Device Type
     * @return Success Status
     */
    public final boolean startThermometer(LICENSED_DEVICE_TYPE deviceType) throws VitalsLicenseException {
        return super.startThermometer2(deviceType.getValue());
    }

    /**
     * Stop Measuring BP
     *
     * @return Success Status
     */
    @Override
    public final boolean stopBP() throws VitalsLicenseException {
        return super.stopBP();
    }

    /**
     * Stop Measuring ECG
     *
     * @return Success Status
     */
    @Override
    public final boolean stopECG() throws VitalsLicenseException {
        return super.stopECG();
    }

    /**
     * Stop Measuring IR
     *
     * @param deviceType Device Type
     * @return Success Status
     */
    public final boolean stopIR(LICENSED_DEVICE_TYPE deviceType) throws VitalsLicenseException {
        // Each stop method mirrors its start counterpart and returns the base client's success
        // flag.
        return super.stopIr(deviceType.getValue());
    }

    /**
     * Stop Measuring SPO2
     *
     * @param deviceType Device Type
     * @return Success Status
     */
    public final boolean stopSPO2(LICENSED_DEVICE_TYPE deviceType) throws VitalsLicenseException {
        return super.stopSpo2(deviceType.getValue());
    }

    /**
     * Stop Measuring Thermometer
     *
     * @param deviceType Device Type
     * @return Success Status
     */
    public final boolean stopThermometer(LICENSED_DEVICE_TYPE deviceType) throws VitalsLicenseException {
        // Like the other converting methods, a null type throws at getValue before
        // stopThermometer2 is called.
        return super.stopThermometer2(deviceType.getValue());
    }
}
