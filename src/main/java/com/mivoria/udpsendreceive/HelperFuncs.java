package com.mivoria.udpsendreceive;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Static helpers for MainActivity: port and text checks, hex conversion both ways and this
 * device's IPv4 address.
 */
public class HelperFuncs {
	private static final String DEBUG_TAG = "HelperFuncs";

	/** A whole number from 1 to 65535; false for empty, non-numeric or out-of-range text. */
	public static boolean isIpPort(String port) {
		try {
			int value = Integer.parseInt(port);
			return value >= 1 && value <= 65535;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Two hex digits a byte, e.g. "2b11020000ed" is 6 bytes. Throws IllegalArgumentException on
	 * an odd length, a space or any other character that is not a hex digit.
	 */
	public static byte[] getByteArray(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + hex);
		}
		byte bytes[] = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (hexDigit(hex.charAt(2 * i)) << 4 | hexDigit(hex.charAt(2 * i + 1)));
		}
		return bytes;
	}

	private static int hexDigit(char c) {
		int digit = c < 128 ? Character.digit(c, 16) : -1;
		if (digit < 0) {
			throw new IllegalArgumentException("Not a hex digit: '" + c + "'");
		}
		return digit;
	}

	/** The reverse of getByteArray: two lower-case hex digits a byte. */
	public static String getHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** This device's first IPv4 address that is not a loopback one, or null where there is none. */
	public static String getLocalIpv4Address() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.d(DEBUG_TAG, "Could not read the network interfaces", e);
		}
		return null;
	}
}
