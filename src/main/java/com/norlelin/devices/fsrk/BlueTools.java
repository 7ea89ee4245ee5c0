/*
 * Converts between byte arrays and hex strings of two characters per byte, used by the Bluetooth
 * code to log and match device frames.
 */
package com.norlelin.devices.fsrk;

public class BlueTools {
	/**
	 * 字节转行字符串
	 * @param array 字节
	 * @return 字符串
	 */
	public static String bytesToHexString(byte[] array) {
		StringBuilder sb = new StringBuilder();
		if (array != null && array.length > 0) {
			for (int i = 0; i < array.length; i++) {
				// Masking turns each byte into 0 to 255, so -1 gives "ff", and values below 16 get
				// a leading zero, so 10 gives "0a".
				int b = array[i] & 0xFF;
				String hex = Integer.toHexString(b);
				if (hex.length() < 2) {
					sb.append(0);
				}
				sb.append(hex);
			}
			return sb.toString().toLowerCase();
		} else {
			return null;
		}
	}

	private static byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/** 字符串转为byte数组 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		// An odd trailing character is dropped.
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();

		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}
}
