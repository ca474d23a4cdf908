/*
 * Stand-in for Alibaba Cloud STS's AssumeRole, for tests and the example only; no part of the
 * library. Run from the project's root, it serves HTTPS on localhost with the self-signed key in
 * stubs/sts-localhost.p12 and answers JSON with fresh random credentials. It checks no request
 * signature.
 * Start: java stubs/StsStandIn.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StsStandIn {
	private static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/sts-localhost.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// This stub answers every path and Action as AssumeRole; real STS rejects an unknown
		// Action.
		server.createContext("/", StsStandIn::handle);
		server.start();
		System.out.println("STS stand-in listening on https://localhost:" + args[0]);
	}

	private static void handle(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> params = new HashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);

		String requestId = UUID.randomUUID().toString().toUpperCase();
		long duration = Long.parseLong(params.getOrDefault("DurationSeconds", "3600"));
		int status;
		String json;
		// This stub rejects anything above 3600 seconds, while real AssumeRole accepts up to the
		// role's maximum session duration, which can be set higher.
		if (duration < 900 || duration > 3600) {
			status = 400;
			json = "{\"RequestId\":\"" + requestId + "\",\"Code\":\"InvalidParameter.DurationSeconds\","
					+ "\"Message\":\"DurationSeconds must lie between 900 and 3600.\"}";
		} else {
			// In this stub a missing RoleArn becomes an empty string, while real AssumeRole
			// rejects a request without one.
			String roleArn = params.getOrDefault("RoleArn", "");
			String session = params.getOrDefault("RoleSessionName", "");
			status = 200;
			json = "{\"RequestId\":\"" + requestId + "\",\"AssumedRoleUser\":{\"Arn\":\""
					+ escape(roleArn.replace(":ram:", ":sts:").replace(":role/", ":assumed-role/") + "/" + session)
					+ "\",\"AssumedRoleId\":\"" + Long.toUnsignedString(random.nextLong()) + ":" + escape(session)
					+ "\"},\"Credentials\":{\"AccessKeyId\":\"STS." + token(18) + "\",\"AccessKeySecret\":\"" + token(32)
					+ "\",\"SecurityToken\":\"" + token(120) + "\",\"Expiration\":\""
					+ Instant.now().plusSeconds(duration).truncatedTo(ChronoUnit.SECONDS) + "\"}}";
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parse(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String token(int length) {
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) text.append(letters.charAt(random.nextInt(letters.length())));
		return text.toString();
	}
}
