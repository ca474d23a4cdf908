/*
 * Starts a local HTTPS STS server as a child process once for the class and trusts its
 * certificate. It sends the SDK's cn-beijing Sts requests there, then checks what
 * StsTools.getTemporaryUploadToken returns. That covers the object key built from basePath and
 * saveDir, temporary credentials, HTTPS and plain hosts, and callbacks. It also checks that a
 * duration the server refuses comes back as a ClientException carrying the server's error code.
 */
package com.jz.aliyun.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.profile.DefaultProfile;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.beans.StsUploadInfo;
import com.jz.common.utils.json.GsonTools;

/**
 * Runs against the STS stand-in in stubs/, started here as a child process.
 */
public class TemporaryUploadTokenTest {
	private static Process standIn;
	private final StsTools tools = StsTools.getInstance(AliyunConfig.of().setEndpoint("oss-cn-beijing.aliyuncs.com")
			.setBucketName("photos").setAccessKeyId("LTAIexample").setAccessKeySecret("secret-example"));

	@BeforeClass
	public static void startStandIn() throws Exception {
		int port;
		// Port 0 lets the operating system pick a free port. The socket is closed at once so the
		// child process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Uses the running JDK's java launcher to run the single source file. The relative path
		// means the test must run from the project root.
		standIn = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/StsStandIn.java", String.valueOf(port)).redirectErrorStream(true).start();
		// Blocks until the child prints its first line. With stderr merged into stdout, a startup
		// failure is read here and fails the assertion.
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue("stand-in did not start: " + line, line != null && line.contains("listening"));
		// These properties are read when the JVM's default SSL context is first built, so they
		// must be set before any HTTPS call in this JVM.
		System.setProperty("javax.net.ssl.trustStore", "stubs/sts-localhost.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// After this, SDK calls for the Sts product in region cn-beijing go to the local server.
		DefaultProfile.addEndpoint("cn-beijing", "Sts", "localhost:" + port);
	}

	@AfterClass
	public static void stopStandIn() {
		// Ends the child so its port is freed after the class runs.
		standIn.destroy();
	}

	@Test
	public void issuesTemporaryCredentials() throws Exception {
		long now = System.currentTimeMillis() / 1000L;
		StsUploadInfo info = tools.getTemporaryUploadToken("alice", StsTokenConfig.of().setBasePath("uploads").setSaveDir("avatars")
				.setExt("png").setTokenExpireSeconds(900).setEnableHttps(true).setCallback("http://localhost:9000/cb")
				.setCallbackBody("user=alice").setCdnHost("cdn.example.com"));
		// basePath uploads plus saveDir avatars gives uploads/avatars/<32 hex>.png.
		assertTrue(info.getKey(), info.getKey().matches("uploads/avatars/[0-9a-f]{32}\\.png"));
		assertEquals("https://photos.oss-cn-beijing.aliyuncs.com", info.getHost());
		// The returned access id is the temporary key from the server, with its STS. prefix, not
		// the account's own key id.
		assertTrue(info.getAccessid(), info.getAccessid().startsWith("STS."));
		assertFalse(info.getSecret().isEmpty());
		assertFalse(info.getSignature().isEmpty());
		// 900 seconds is the lowest duration the server accepts.
		assertTrue(Math.abs(info.getExpire() - (now + 900)) <= 5);
		Map<?, ?> callback = GsonTools.gson.fromJson(new String(Base64.getDecoder().decode(info.getCallback()), StandardCharsets.UTF_8), Map.class);
		assertEquals("http://localhost:9000/cb", callback.get("callbackUrl"));
		String body = (String) callback.get("callbackBody");
		assertTrue(body, body.startsWith("user=alice&host=cdn.example.com&"));
		// Unlike getSignUploadTask, this callback body carries no fileId or path.
		assertFalse(body, body.contains("fileId=") || body.contains("path="));

		// This saveDir already starts with basePath and ends in a slash, yet the key must come out
		// as uploads/docs/<hex>.pdf, with no repeated prefix or double slash.
		info = tools.getTemporaryUploadToken("alice", StsTokenConfig.of().setBasePath("uploads").setSaveDir("uploads/docs/")
				.setExt("pdf").setTokenExpireSeconds(3600).setEnableHttps(false));
		assertTrue(info.getKey(), info.getKey().matches("uploads/docs/[0-9a-f]{32}\\.pdf"));
		assertEquals("photos.oss-cn-beijing.aliyuncs.com", info.getHost());
		assertNull(info.getCallback());
	}

	@Test
	public void rejectsDurationOutOfRange() throws Exception {
		try {
			// 7200 is above the server's 3600-second limit. The server answers 400 with an error
			// Code, which the SDK raises as ClientException.
			tools.getTemporaryUploadToken("alice", StsTokenConfig.of().setBasePath("uploads").setSaveDir("avatars").setExt("png")
					.setTokenExpireSeconds(7200));
			fail("expected ClientException");
		} catch (ClientException e) {
			assertEquals("InvalidParameter.DurationSeconds", e.getErrCode());
		}
	}
}
