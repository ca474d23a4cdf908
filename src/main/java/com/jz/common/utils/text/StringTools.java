package com.jz.common.utils.text;

public class StringTools {
	/**
	 * Unlike isNotEmptyAndBlank, text of only spaces counts as not empty.
	 */
	public static boolean isNotEmpty(String text) {
		return text != null && text.length() > 0;
	}

	/**
	 * True when the text holds something other than white space.
	 */
	public static boolean isNotEmptyAndBlank(String text) {
		return text != null && text.trim().length() > 0;
	}
}
