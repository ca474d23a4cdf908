package com.jz.common.utils.json;

import com.google.gson.Gson;

/**
 * Shared Gson instance for the JSON that StsTools builds.
 */
public class GsonTools {
	/**
	 * Gson instances are thread-safe, so all callers can share this one.
	 */
	public static final Gson gson = new Gson();
}
