/*
 * Stand-in for the vendor's com.initech library (not served by any registry): Base64 of bytes,
 * handed on to the JDK.
 */
package com.initech.cryptox.util;

import java.util.Base64;

public class Base64Util {

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/** Line breaks in the input are skipped. */
	public static byte[] decode(byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
