package com.jz.common.utils.security;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class EncryptionTools {
	/**
	 * 32-character lower-case hex MD5 of the string's UTF-8 bytes.
	 */
	public static String MD5(String text) {
		// Naming UTF-8 keeps the hash independent of the platform charset.
		return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}
}
