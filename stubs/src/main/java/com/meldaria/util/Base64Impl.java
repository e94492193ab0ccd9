/*
 * Stand-in for the host's Base64 utility: encodes bytes as a Base64 text.
 */
package com.meldaria.util;

import java.util.Base64;

public class Base64Impl {

	public static String encode(byte[] data) {
		return data == null ? null : Base64.getEncoder().encodeToString(data);
	}
}
