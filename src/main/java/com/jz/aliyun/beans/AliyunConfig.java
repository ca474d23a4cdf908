package com.jz.aliyun.beans;

/**
 * Fluent holder for the OSS account that StsTools signs and requests credentials with; setters
 * return this so a caller can chain them.
 */
public class AliyunConfig {
	private String endpoint;
	/**
	 * Joined with the endpoint to form the upload host: photos and oss-cn-beijing.aliyuncs.com
	 * give photos.oss-cn-beijing.aliyuncs.com.
	 */
	private String bucketName;
	private String accessKeyId;
	/**
	 * HMAC-SHA1 key for signing the upload policy, as SignUploadTaskTest checks.
	 */
	private String accessKeySecret;

	/**
	 * Private so instances come only from of().
	 */
	private AliyunConfig () {}
	
	public static AliyunConfig of() {
		return new AliyunConfig();
	}

	public String getEndpoint() {
		return endpoint;
	}

	public AliyunConfig setEndpoint(String endpoint) {
		this.endpoint = endpoint;
		return this;
	}

	public String getBucketName() {
		return bucketName;
	}

	public AliyunConfig setBucketName(String bucketName) {
		this.bucketName = bucketName;
		return this;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public AliyunConfig setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
		return this;
	}

	public String getAccessKeySecret() {
		return accessKeySecret;
	}

	public AliyunConfig setAccessKeySecret(String accessKeySecret) {
		this.accessKeySecret = accessKeySecret;
		return this;
	}
	
}
