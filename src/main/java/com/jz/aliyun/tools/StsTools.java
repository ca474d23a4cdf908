/*
 * Issues browser upload credentials for an OSS bucket in two ways. getTemporaryUploadToken asks
 * STS to assume a fixed RAM role under a JSON policy from buildPolicy, then returns the temporary
 * key, secret and security token. getSignUploadTask instead signs a POST policy with the
 * configured account key, which caps the upload size and the key prefix. Both build a random
 * object key ending in the configured extension, and when a callback URL is set they attach a
 * Base64 callback from genCallback. Apart from the AliyunConfig passed to getInstance, nothing is
 * kept between calls.
 */
package com.jz.aliyun.tools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.PolicyConditions;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.exceptions.ServerException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.aliyuncs.sts.model.v20150401.AssumeRoleRequest;
import com.aliyuncs.sts.model.v20150401.AssumeRoleResponse;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.beans.StsUploadInfo;
import com.jz.common.utils.json.GsonTools;
import com.jz.common.utils.security.EncryptionTools;
import com.jz.common.utils.text.StringTools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StsTools {
	private static final Logger logger = LoggerFactory.getLogger(StsTools.class);
	
	/**
	 * The STS client profile always uses this region, independent of the bucket endpoint.
	 */
	private static final String REGION_CN_BEIJING = "cn-beijing";
	private static final String STS_API_VERSION = "2015-04-01";
	/**
	 * Role assumed for every temporary token; STS grants only what both this role and the policy
	 * from buildPolicy allow.
	 */
	private static final String roleArn = "acs:ram::<ACCOUNT_ID>:role/ramonlyupload";
	
	private AliyunConfig config;
	
	private StsTools(AliyunConfig config) {
		this.config = config;
	}
	public static StsTools getInstance(AliyunConfig config) {
		return new StsTools(config);
	}
	
	/**
	 * 获取临时授权口令
	 */
	public StsUploadInfo getTemporaryUploadToken(String identity, StsTokenConfig tokenConfig) throws Exception {
		// Mixing in the current millis and a random number gives a new name for each call by the
		// same identity; it becomes the file name.
		String wpid = EncryptionTools.MD5(identity+System.currentTimeMillis()+(Math.random()*1000));
		
		String path = tokenConfig.getSaveDir(); //保存目录
		// The prefix test is textual. Example: basePath "img" and saveDir "avatar" give
		// "img/avatar/", then "img/avatar/<wpid>.jpg" for ext "jpg".
		if (!path.startsWith(tokenConfig.getBasePath())) path = tokenConfig.getBasePath() + "/" + path;
		if (!path.endsWith("/")) path = path + "/";
		path += wpid + "." + tokenConfig.getExt();
		
		String callbackBody = tokenConfig.getCallbackBody();
		if (StringTools.isNotEmptyAndBlank(tokenConfig.getCdnHost())) callbackBody += "&host=" + tokenConfig.getCdnHost();
		// The ${...} placeholders are OSS system variables, which OSS fills with the uploaded
		// object's type and image size when it calls back.
		callbackBody += "&" + "mimeType=${mimeType}&imageInfo.format=${imageInfo.format}&imgHeight=${imageInfo.height}&imgWidth=${imageInfo.width}";
		
		
		StsUploadInfo info = StsUploadInfo.of();
		// The session name is the same for every call by one identity, unlike wpid.
		String roleSessionName = EncryptionTools.MD5(identity);
		// Scoped to basePath, not saveDir, so the token may write anywhere under the base path.
		String policy = buildPolicy(tokenConfig.getBasePath(), config.getBucketName());
		AssumeRoleResponse resp = assumeRole(config.getAccessKeyId(), config.getAccessKeySecret(), roleArn, roleSessionName, policy, ProtocolType.HTTPS, tokenConfig.getTokenExpireSeconds());
		
		StringBuilder ossHost = new StringBuilder();
		if (tokenConfig.isEnableHttps()) ossHost.append("https://");
		ossHost.append(config.getBucketName()).append(".");
		ossHost.append(config.getEndpoint());
		
		// On this path the STS security token goes into the signature field and the temporary
		// secret into secret; policy stays unset.
		info.setAccessid(resp.getCredentials().getAccessKeyId())
			.setSecret(resp.getCredentials().getAccessKeySecret())
			.setHost(ossHost.toString())
			.setKey(path)
			.setSignature(resp.getCredentials().getSecurityToken())
			.setExpire(System.currentTimeMillis()/1000L+tokenConfig.getTokenExpireSeconds());
		
		if (StringTools.isNotEmpty(tokenConfig.getCallback())) {
			logger.info("set callback {}, {}", tokenConfig.getCallback(), callbackBody);
			info.setCallback(genCallback(tokenConfig.getCallback(), callbackBody));
		}
		
		return info;
		
	}
	
	public StsUploadInfo getSignUploadTask (String identity, StsTokenConfig tokenConfig) throws UnsupportedEncodingException {
		
		// Signs with the account's own key; the client is shut down right after signing to release
		// its resources.
		OSSClient client = new OSSClient(config.getEndpoint(), config.getAccessKeyId(), config.getAccessKeySecret());
		
		String ossHost = config.getBucketName()+"."+config.getEndpoint();
		ossHost = (tokenConfig.isEnableHttps() ? "https://" : "http://") + ossHost;
		
		// Milliseconds; e.g. 3600 seconds gives now + 3,600,000.
		long expireEndTime = System.currentTimeMillis() + tokenConfig.getTokenExpireSeconds()*1000;
		Date expiration = new Date(expireEndTime);
		
		PolicyConditions policyConds = new PolicyConditions();
		// Size limit in bytes: 0 up to 1048576000, which is 1000 × 1048576.
		policyConds.addConditionItem(PolicyConditions.COND_CONTENT_LENGTH_RANGE, 0, 1048576000);
		// The key built below begins with saveDir, so it meets this prefix rule. Example: saveDir
		// "docs" gives "docs/<wpid>.pdf".
		policyConds.addConditionItem(MatchMode.StartWith, PolicyConditions.COND_KEY, tokenConfig.getSaveDir());

		String postPolicy = client.generatePostPolicy(expiration, policyConds);
		String encodedPolicy = BinaryUtil.toBase64String(postPolicy.getBytes("UTF-8"));
		// calculatePostSignature Base64-encodes the JSON policy itself and signs that form, which
		// the client receives.
		String postSignature = client.calculatePostSignature(postPolicy);
		client.shutdown();

		String wpid = EncryptionTools.MD5(identity+System.currentTimeMillis()+(Math.random()*1000));
		String savePath = tokenConfig.getSaveDir() + "/" + wpid + "." + tokenConfig.getExt();
		// Only the account key id is returned here, never its secret. The expiry is the
		// millisecond deadline divided down to seconds.
		StsUploadInfo info = StsUploadInfo.of().setAccessid(config.getAccessKeyId()).setHost(ossHost).setPolicy(encodedPolicy).setSignature(postSignature).setKey(savePath).setExpire(expireEndTime / 1000);
		
		if (StringTools.isNotEmpty(tokenConfig.getCallback())) {
			String callbackBody = tokenConfig.getCallbackBody();
			if (StringTools.isNotEmptyAndBlank(tokenConfig.getCdnHost())) callbackBody += "&host=" + tokenConfig.getCdnHost();
			// The path is URL-encoded so its slashes stay inside one form field. Example:
			// "docs/ab.pdf" becomes "docs%2Fab.pdf".
			callbackBody += "&fileId=" + wpid + "&path=" + URLEncoder.encode(savePath, "UTF-8") + "&" + "mimeType=${mimeType}&imageInfo.format=${imageInfo.format}&imgHeight=${imageInfo.height}&imgWidth=${imageInfo.width}";
			logger.info("set callback {}, {}", tokenConfig.getCallback(), callbackBody);
			info.setCallback(genCallback(tokenConfig.getCallback(), callbackBody));
		}
				
		return info;
		
	}
	
	private String buildPolicy(String basepath, String bucket) {
		List<String> actions = new ArrayList<String>();
		actions.add("oss:PutObject");
		actions.add("oss:InitMultipartUpload");
		actions.add("oss:UploadPart");
		actions.add("oss:ListParts");
		actions.add("oss:CompleteMultipartUpload");
		actions.add("oss:DeleteMultipartUpload");
		List<String> resources = new ArrayList<String>();
		resources.add("acs:oss:*:*:" + bucket);
		if ("/".equals(basepath)) resources.add("acs:oss:*:*:" + bucket + "/*");
		else resources.add("acs:oss:*:*:" + bucket + "/" + basepath + "/*");
		
		Map<String, Object> statement = new HashMap<String, Object>();
		statement.put("Action", actions);
		statement.put("Resource", resources);
		statement.put("Effect", "Allow");
		Map<String, Object> policy = new HashMap<String, Object>();
		// One Allow statement, wrapped in the list that the policy grammar expects.
		policy.put("Statement", Arrays.asList(statement));
		policy.put("Version", "1");
        return GsonTools.gson.toJson(policy);
	}
	
	/**
	   * 用RAM用户的密钥向STS申请临时密钥。
	 * @param durationSeconds STS临时密钥的有效时间，单位是秒。
	 * @throws ServerException - 服务端异常。
	   * @throws ClientException - 客户端异常。
	   */
	private AssumeRoleResponse assumeRole(String accessKeyId, String accessKeySecret, String roleArn, String roleSessionName, String policy, ProtocolType protocolType, long durationSeconds) throws ServerException, ClientException {

		// A new profile and client are built for each request, and any STS failure is thrown to
		// the caller.
		IClientProfile profile = DefaultProfile.getProfile(REGION_CN_BEIJING, accessKeyId, accessKeySecret);
		DefaultAcsClient client = new DefaultAcsClient(profile);

		AssumeRoleRequest request = new AssumeRoleRequest();
		request.setVersion(STS_API_VERSION);
		request.setMethod(MethodType.POST);
		request.setProtocol(protocolType);

		request.setRoleArn(roleArn);
		request.setRoleSessionName(roleSessionName);
		request.setPolicy(policy);
		request.setDurationSeconds(durationSeconds);
	    return client.getAcsResponse(request);
	    
	}
	/**
	 * 生成callback字段的函数
	 */
	private String genCallback(String callbackUrl, String callbackBody) throws UnsupportedEncodingException {
		// The form-urlencoded body type matches the key=value&... bodies built by both callers.
		// The JSON is Base64-encoded for the upload form's callback field.
		Map<String, String> callback = new HashMap<>();
		callback.put("callbackUrl", callbackUrl);
        callback.put("callbackBody", callbackBody);
        callback.put("callbackBodyType", "application/x-www-form-urlencoded");
        return new String(Base64.encodeBase64(GsonTools.gson.toJson(callback).getBytes("UTF-8")));
	}
	
}
