/*
 * Checks what StsTools.getSignUploadTask returns for one OSS account. The first test covers the
 * signed POST upload over HTTPS with a callback: it decodes the base64 policy and callback JSON,
 * recomputes the signature and compares the expiry with the clock. The second covers plain HTTP
 * with an empty callback. It also checks that the call leaves no extra idle connection pool
 * registered.
 */
package com.jz.aliyun.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.aliyun.oss.common.comm.IdleConnectionReaper;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.beans.StsUploadInfo;
import com.jz.common.utils.json.GsonTools;

public class SignUploadTaskTest {
	private final AliyunConfig config = AliyunConfig.of().setEndpoint("oss-cn-beijing.aliyuncs.com").setBucketName("photos")
			.setAccessKeyId("LTAIexample").setAccessKeySecret("secret-example");

	@Test
	public void signsPostPolicyAndCallback() throws Exception {
		StsTokenConfig tokenConfig = StsTokenConfig.of().setSaveDir("avatars").setExt("png").setTokenExpireSeconds(3600)
				.setEnableHttps(true).setCallback("http://localhost:9000/cb").setCallbackBody("user=alice").setCdnHost("cdn.example.com");
		// Taken in seconds before the call, so the expiry check below allows 5 seconds of drift
		// either way for a slow run.
		long now = System.currentTimeMillis() / 1000L;
		StsUploadInfo info = StsTools.getInstance(config).getSignUploadTask("alice", tokenConfig);

		assertEquals("https://photos.oss-cn-beijing.aliyuncs.com", info.getHost());
		assertEquals("LTAIexample", info.getAccessid());
		// The key must be saveDir, a slash, 32 lower-case hex characters and the extension. Group
		// 1, the hex name, is reused below to check fileId in the callback body.
		Matcher key = Pattern.compile("avatars/([0-9a-f]{32})\\.png").matcher(info.getKey());
		assertTrue(info.getKey(), key.matches());
		String policy = new String(Base64.getDecoder().decode(info.getPolicy()), StandardCharsets.UTF_8);
		// 1048576000 is 1000 × 1024 × 1024 bytes, so the policy allows uploads of 0 to 1000 MiB
		// under keys starting with the save directory.
		assertTrue(policy, policy.contains("[\"content-length-range\",0,1048576000]"));
		assertTrue(policy, policy.contains("[\"starts-with\",\"$key\",\"avatars\"]"));
		// The expected signature is HMAC-SHA1, keyed with the account secret, over the bytes of
		// the base64 policy string rather than the decoded JSON, then base64-encoded.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("secret-example".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(info.getPolicy().getBytes(StandardCharsets.UTF_8)));
		assertEquals(expected, info.getSignature());
		assertTrue(Math.abs(info.getExpire() - (now + 3600)) <= 5);

		Map<?, ?> callback = GsonTools.gson.fromJson(new String(Base64.getDecoder().decode(info.getCallback()), StandardCharsets.UTF_8), Map.class);
		assertEquals("http://localhost:9000/cb", callback.get("callbackUrl"));
		assertEquals("application/x-www-form-urlencoded", callback.get("callbackBodyType"));
		String body = (String) callback.get("callbackBody");
		// The configured callbackBody comes first, then host taken from cdnHost, fileId equal to
		// the key's hex name, and the URL-encoded key (its slash becomes %2F). The trailing &
		// allows further parameters after these.
		assertTrue(body, body.startsWith("user=alice&host=cdn.example.com&fileId=" + key.group(1)
				+ "&path=" + URLEncoder.encode(info.getKey(), "UTF-8") + "&"));
	}

	@Test
	public void plainHttpWithoutCallback() throws Exception {
		// An empty callback string counts as no callback. HTTPS is left unset, so the host uses
		// http.
		StsTokenConfig tokenConfig = StsTokenConfig.of().setSaveDir("docs").setExt("pdf").setTokenExpireSeconds(600).setCallback("");
		// Read before the call, so the comparison below sees only pools added by this call.
		int pools = IdleConnectionReaper.size();
		StsUploadInfo info = StsTools.getInstance(config).getSignUploadTask("bob", tokenConfig);
		// The OSS client used for signing is shut down, leaving no connection pool behind.
		assertEquals(pools, IdleConnectionReaper.size());
		assertEquals("http://photos.oss-cn-beijing.aliyuncs.com", info.getHost());
		assertNull(info.getCallback());
	}
}
