/*
 * Mutable holder for the browser upload credentials that StsTools fills in. Instances come only
 * from of(), and every setter returns the same object so calls can be chained. The two StsTools
 * paths fill different subsets of the fields.
 */
package com.jz.aliyun.beans;

public class StsUploadInfo {
	/**
	 * Holds the temporary STS key id on the STS path, or the configured account key id on the
	 * signed-policy path.
	 */
	String accessid;//accessKeyId
	private String secret;//accessKeySecret
	String host;
	String policy;
	String signature;
	String key;
	private String wid;
	String callback;
	/**
	 * Seconds since the epoch: both StsTools paths set it to the current time in seconds plus the
	 * token lifetime.
	 */
	long expire;
	
	private String uploadToken;

	/**
	 * Private so that of() is the only way to create an instance.
	 */
	private StsUploadInfo () {}
	
	public static StsUploadInfo of() {
		return new StsUploadInfo();
	}
	
	public String getAccessid() {
		return accessid;
	}

	public StsUploadInfo setAccessid(String accessid) {
		this.accessid = accessid;
		return this;
	}

	public String getHost() {
		return host;
	}

	public StsUploadInfo setHost(String host) {
		this.host = host;
		return this;
	}

	public String getPolicy() {
		return policy;
	}

	public StsUploadInfo setPolicy(String policy) {
		this.policy = policy;
		return this;
	}

	public String getSignature() {
		return signature;
	}

	public StsUploadInfo setSignature(String signature) {
		this.signature = signature;
		return this;
	}

	public String getKey() {
		return key;
	}

	public StsUploadInfo setKey(String key) {
		this.key = key;
		return this;
	}

	public long getExpire() {
		return expire;
	}

	public StsUploadInfo setExpire(long expire) {
		this.expire = expire;
		return this;
	}

	public String getCallback() {
		return callback;
	}

	public StsUploadInfo setCallback(String callback) {
		this.callback = callback;
		return this;
	}

	public String getWid() {
		return wid;
	}

	public StsUploadInfo setWid(String wid) {
		this.wid = wid;
		return this;
	}

	public String getSecret() {
		return secret;
	}

	public StsUploadInfo setSecret(String secret) {
		this.secret = secret;
		return this;
	}

	public String getUploadToken() {
		return uploadToken;
	}

	public StsUploadInfo setUploadToken(String uploadToken) {
		this.uploadToken = uploadToken;
		return this;
	}
	
}
