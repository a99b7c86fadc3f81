package com.belnolix.ws.api.base;

/**
 * Hexadecimal text of bytes.
 */
public class Hex {

	/**
	 * @return two lowercase hex digits per byte
	 */
	public static String encode(byte[] bytes) {
		return org.apache.commons.codec.binary.Hex.encodeHexString(bytes);
	}

}
