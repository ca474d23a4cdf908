package com.jz.aliyun.beans;

/**
 * Fluent holder for one upload task's settings in StsTools; setters return this so a caller can
 * chain them.
 */
public class StsTokenConfig {
	private String saveDir;
	/**
	 * Key prefix for temporary tokens: uploads with saveDir avatars gives
	 * uploads/avatars/<md5>.png. A saveDir already starting with it, such as uploads/docs/, is not
	 * prefixed again.
	 */
	private String basePath;
	/**
	 * Extension without its dot: png gives keys ending in .png.
	 */
	private String ext;
	private String callback;//callback URL; empty means no callback
	private String callbackBody;
	/**
	 * Passed to the callback as host=.
	 */
	private String cdnHost;
	/**
	 * Seconds that the signed policy or the STS credentials stay valid.
	 */
	private long tokenExpireSeconds;
	private boolean enableHttps;

	/**
	 * Private so instances come only from of().
	 */
	private StsTokenConfig () {}
	
	public static StsTokenConfig of() {
		return new StsTokenConfig();
	}

	public String getSaveDir() {
		return saveDir;
	}

	public StsTokenConfig setSaveDir(String saveDir) {
		this.saveDir = saveDir;
		return this;
	}

	public String getBasePath() {
		return basePath;
	}

	public StsTokenConfig setBasePath(String basePath) {
		this.basePath = basePath;
		return this;
	}

	public String getExt() {
		return ext;
	}

	public StsTokenConfig setExt(String ext) {
		this.ext = ext;
		return this;
	}

	public String getCallback() {
		return callback;
	}

	public StsTokenConfig setCallback(String callback) {
		this.callback = callback;
		return this;
	}

	public String getCallbackBody() {
		return callbackBody;
	}

	public StsTokenConfig setCallbackBody(String callbackBody) {
		this.callbackBody = callbackBody;
		return this;
	}

	public String getCdnHost() {
		return cdnHost;
	}

	public StsTokenConfig setCdnHost(String cdnHost) {
		this.cdnHost = cdnHost;
		return this;
	}

	public long getTokenExpireSeconds() {
		return tokenExpireSeconds;
	}

	public StsTokenConfig setTokenExpireSeconds(long tokenExpireSeconds) {
		this.tokenExpireSeconds = tokenExpireSeconds;
		return this;
	}

	public boolean isEnableHttps() {
		return enableHttps;
	}

	public StsTokenConfig setEnableHttps(boolean enableHttps) {
		this.enableHttps = enableHttps;
		return this;
	}
	
}
