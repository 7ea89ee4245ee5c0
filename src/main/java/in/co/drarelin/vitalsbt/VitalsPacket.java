package in.co.drarelin.vitalsbt;

import in.co.drarelin.vitalslicense.VitalsLicenseException;

import java.nio.charset.Charset;

/**
 * One frame of the Vitals serial protocol. A frame is a 4-byte header, {type, command, reserved,
 * length}, followed by length payload bytes. In the payload data[0] is the sub-code, data[1] the
 * count of value bytes and the values start at data[2].
 * <p>
 * The command is the port the frame concerns, the same number both ways: 1 BP, 2 IR, 3 SPO2,
 * 4 gluchobin strips, 5 ECG, 6 power, 7 device, 8 spirometer, 9 haemoglobin strips, 10 RSO2,
 * 11 anemia, 12 thermometer, 13 cholesterol strips, 14 height, 15 weight. Requests from the host
 * are of type 3, and a request carries the sub-code of the answer it asks for.
 */
public final class VitalsPacket {
	/** Type byte of every frame the host sends. */
	static final byte REQUEST = 3;

	final byte type;
	final int command;
	private final byte reserved;
	/** Payload size in bytes, 0 to 255. */
	int length;
	byte[] data;

	/**
	 * Parses a received header; the payload follows through setData.
	 */
	VitalsPacket(byte h0, byte h1, byte h2, byte h3) {
		this.type = h0;
		this.command = h1 & 0xFF;
		this.reserved = h2;
		this.length = h3 & 0xFF;
	}

	/**
	 * Builds a frame to send. The payload length goes into the header, so it must fit one byte.
	 */
	VitalsPacket(byte type, byte command, byte reserved, byte[] data) {
		if (data.length > 0xFF) {
			throw new IllegalArgumentException("Payload longer than 255 bytes");
		}
		this.type = type;
		this.command = command & 0xFF;
		this.reserved = reserved;
		this.length = data.length;
		this.data = data;
	}

	/**
	 * A frame is valid when its command names a known port and its payload has the length that the
	 * header gives.
	 */
	boolean isValid() {
		if (command < 1 || command > 15) {
			return false;
		}
		return length == 0 || (data != null && data.length == length);
	}

	void setData(byte[] data) {
		this.data = data;
	}

	byte[] getRawData() {
		return data;
	}

	byte[] toBytes() {
		byte[] frame = new byte[4 + length];
		frame[0] = type;
		frame[1] = (byte) command;
		frame[2] = reserved;
		frame[3] = (byte) length;
		if (length > 0) {
			System.arraycopy(data, 0, frame, 4, length);
		}
		return frame;
	}

	private static byte[] request(int command, int subCode) {
		return new VitalsPacket(REQUEST, (byte) command, (byte) 0, new byte[] {(byte) subCode, 0}).toBytes();
	}

	/* Device (command 7): 1 firmware, 2 unique id, 3 disconnect, 5 rename, 6 disconnect reply. */

	static byte[] disconnectRequest() {
		return request(7, 3);
	}

	/**
	 * Answers the device's own request to disconnect (command 7, sub-code 6). handleDeviceInfo
	 * sends it inside a catch of VitalsLicenseException, so the exception is declared here.
	 */
	static byte[] disconnectResponse() throws VitalsLicenseException {
		return request(7, 6);
	}

	/** Asks for the unique id; answered with command 7, sub-code 2. */
	static byte[] measurementRequest() {
		return request(7, 2);
	}

	/** Asks for the firmware version; answered with command 7, sub-code 1. */
	static byte[] statusRequest() {
		return request(7, 1);
	}

	/** Asks for battery and adapter levels; answered with command 6, sub-code 1. */
	static byte[] deviceInfoRequest() {
		return request(6, 1);
	}

	/** Renames the device; the device acknowledges with command 7, sub-code 5. */
	static byte[] deviceNameChange(String name) {
		byte[] text = name.getBytes(Charset.forName("UTF-8"));
		byte[] payload = new byte[text.length + 2];
		payload[0] = 5;
		payload[1] = (byte) text.length;
		System.arraycopy(text, 0, payload, 2, text.length);
		return new VitalsPacket(REQUEST, (byte) 7, (byte) 0, payload).toBytes();
	}

	/*
	 * Accessory ports answer with the sub-code asked for: 0 attach state, 1 readings, 4 done,
	 * 5 unique id, 6 firmware version.
	 */

	static byte[] irStart() {
		return request(2, 1);
	}

	static byte[] irStop() {
		return request(2, 4);
	}

	static byte[] irMeasurementRequest() {
		return request(2, 5);
	}

	static byte[] irStatusRequest() {
		return request(2, 6);
	}

	static byte[] irStopMeasurement() {
		return request(2, 0);
	}

	static byte[] spo2Start() {
		return request(3, 1);
	}

	static byte[] spo2Stop() {
		return request(3, 4);
	}

	static byte[] spo2MeasurementRequest() {
		return request(3, 5);
	}

	static byte[] spo2StatusRequest() {
		return request(3, 6);
	}

	static byte[] spo2StopMeasurement() {
		return request(3, 0);
	}

	static byte[] thermometerStart() {
		return request(12, 1);
	}

	static byte[] thermometerStop() {
		return request(12, 4);
	}

	static byte[] thermometerMeasurementRequest() {
		return request(12, 5);
	}

	static byte[] thermometerStatusRequest() {
		return request(12, 6);
	}

	static byte[] thermometerStopMeasurement() {
		return request(12, 0);
	}

	static byte[] rso2MeasurementRequest() {
		return request(10, 5);
	}

	static byte[] rso2StatusRequest() {
		return request(10, 6);
	}

	static byte[] rso2StopMeasurement() {
		return request(10, 0);
	}

	static byte[] anemiaMeasurementRequest() {
		return request(11, 5);
	}

	static byte[] anemiaStatusRequest() {
		return request(11, 6);
	}

	static byte[] anemiaStopMeasurement() {
		return request(11, 0);
	}

	/* The strip port answers id with sub-code 8 and firmware with sub-code 9. */

	static byte[] gluchobinMeasurementRequest() {
		return request(4, 8);
	}

	static byte[] gluchobinStatusRequest() {
		return request(4, 9);
	}

	static byte[] gluchobinStopMeasurement() {
		return request(4, 0);
	}

	/*
	 * A strip's eight calibration values go to the strip port in four frames, sub-codes 1 to 4,
	 * each with two int32 values, least significant byte first.
	 */

	private static byte[] stripCalibration(int subCode, int first, int second) {
		byte[] payload = new byte[10];
		payload[0] = (byte) subCode;
		payload[1] = 8;
		for (int i = 0; i < 4; i++) {
			payload[2 + i] = (byte) (first >> (8 * i));
			payload[6 + i] = (byte) (second >> (8 * i));
		}
		return new VitalsPacket(REQUEST, (byte) 4, (byte) 0, payload).toBytes();
	}

	static byte[] firstStripCalibration(int first, int second) {
		return stripCalibration(1, first, second);
	}

	static byte[] secondStripCalibration(int first, int second) {
		return stripCalibration(2, first, second);
	}

	static byte[] thirdStripCalibration(int first, int second) {
		return stripCalibration(3, first, second);
	}

	static byte[] fourthStripCalibration(int first, int second) {
		return stripCalibration(4, first, second);
	}
}
