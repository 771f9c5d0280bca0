// STAND-IN for the game's web server (Consts.URL_FQDN, "localhost:18080" in this build).
// This is a stand-in, not the real server: it serves plain pages, accepts logs and billing
// receipts in memory, and serves download files from a directory, over HTTPS with a self-signed
// certificate for localhost that the JDK's keytool makes at each start. JDK only.
// Run: java stubs/java/gameserver/GameServer.java [port] [filesDir]   (defaults 18080, stubs/files)
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Tiny game server on the loopback interface: /sp/ pages, the app log API, the billing API
 * and /files/ downloads. Each request is printed and recorded in {@link #received}.
 */
public class GameServer {

	/** One entry per request: "path" or "path decodedQ" when the form has a q field. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	/** Receipts (order ids) the billing API has answered OK. */
	static final Set<String> accepted = Collections.synchronizedSet(new HashSet<String>());

	/** Password of {@link #keyStore}. */
	public static final String PASSWORD = "gameserver";

	/** The PKCS12 key store of the last start, holding the certificate a client is to trust. */
	public static File keyStore;

	private static final Pattern BILLING = Pattern.compile(
			"bid=(.*?)&receipt=(.*?)&result=(.*?)&purchaseData=(.*?)&signature=(.*)", Pattern.DOTALL);

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File dir = new File(args.length > 1 ? args[1] : "stubs/files");
		start(port, dir);
		System.out.println("GameServer on https://localhost:" + port + "/ files from " + dir.getAbsolutePath());
	}

	/** Starts an HTTPS server on localhost:port; clears received and accepted. Stop it with stop(0). */
	public static HttpServer start(int port, final File filesDir) throws IOException {
		received.clear();
		accepted.clear();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext("/", exchange -> {
			try {
				handle(exchange, filesDir);
			} catch (RuntimeException e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	/** A new key pair and certificate for localhost in a new {@link #keyStore}, as the server's key. */
	private static SSLContext sslContext() throws IOException {
		keyStore = new File(Files.createTempDirectory("gameserver").toFile(), "localhost.p12");
		try {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
					"-validity", "30", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD)
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + keyStore);
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStore)) {
				keys.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(managers.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	private static void handle(HttpExchange exchange, File filesDir) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = "POST".equals(method)
				? parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
				: new HashMap<String, String>();
		String q = form.get("q");
		String decoded = null;
		if (q != null) {
			try {
				decoded = new String(path.equals("/sp/applog_output.php")
						? Base64.getMimeDecoder().decode(q) : Base64.getUrlDecoder().decode(q), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				decoded = q;
			}
		}
		received.add(decoded == null ? path : path + " " + decoded);

		int code = 200;
		String type = "application/json";
		byte[] body;
		if (path.startsWith("/files/")) {
			File f = new File(filesDir, path.substring("/files/".length()));
			String root = filesDir.getCanonicalPath() + File.separator;
			if ("GET".equals(method) && f.isFile() && f.getCanonicalPath().startsWith(root)) {
				type = f.getName().endsWith(".zip") ? "application/zip" : "application/octet-stream";
				body = Files.readAllBytes(f.toPath());
			} else {
				code = 404;
				type = "text/plain";
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		} else if (path.equals("/sp/applog_output.php")) {
			body = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/sp/shop/pointBuyEndApi.php")) {
			body = ("{\"status\":\"" + billingStatus(decoded) + "\"}").getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/sp/")) {
			type = "text/html; charset=UTF-8";
			body = ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + path + "</title></head>"
					+ "<body><h1>" + path + "</h1><p>" + method + (decoded == null ? "" : " " + escape(decoded))
					+ "</p></body></html>").getBytes(StandardCharsets.UTF_8);
		} else {
			code = 404;
			type = "text/plain";
			body = "not found".getBytes(StandardCharsets.UTF_8);
		}
		System.out.println(method + " " + path + " -> " + code
				+ (type.startsWith("application/json") ? " " + new String(body, StandardCharsets.UTF_8) : "")
				+ (decoded == null ? "" : " q=" + decoded));
		send(exchange, code, type, body);
	}

	/** OK for a new receipt with result 0, NOTICE for one already accepted, NG otherwise. */
	private static String billingStatus(String params) {
		Matcher m = params == null ? null : BILLING.matcher(params);
		if (m == null || !m.matches() || isMissing(m.group(1)) || isMissing(m.group(2))) {
			return "NG";
		}
		String receipt = m.group(2);
		if (accepted.contains(receipt)) {
			return "NOTICE";
		}
		if (!"0".equals(m.group(3))) {
			return "NG";
		}
		accepted.add(receipt);
		return "OK";
	}

	private static boolean isMissing(String value) {
		return value.isEmpty() || "null".equals(value);
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
