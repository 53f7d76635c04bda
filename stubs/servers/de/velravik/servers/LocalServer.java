// Stand-in for the app's outside servers: the HTTP and HTTPS hosts of this machine (loopback) that
// the replacement servers of stubs/servers are mounted on.
package de.velravik.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A replacement server: mounted at the address an app setting or the app's code names (its port,
 * 80 or for https 443 when none, and its path) on this machine's host, it answers each request
 * from its own state. Several replacements share one host per port; the names the code uses
 * reach this machine through the JVM's hosts file (stubs/servers/hosts). HTTPS is served with the
 * certificate of KEY_STORE, made for those names, which the start and the tests trust
 * (javax.net.ssl.trustStore). An HTTP host takes each request as sent: a "%" in its address that
 * starts no escape (as a WebView sends it) is a "%" of the parameter. Every request is kept
 * (method, path and parameters) so that a caller can see what reached the server.
 */
public abstract class LocalServer implements HttpHandler {

	/** One request as the server saw it: query and form parameters together. */
	public static final class Request {
		public final String method, path;
		public final Map<String, String> params;
		public final byte[] body;
		public final Map<String, String> headers = new HashMap<String, String>();
		/** The query as sent (still encoded), for servers whose clients encode in another charset. */
		public String rawQuery;

		Request(String method, String path, Map<String, String> params, byte[] body) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.body = body;
		}

		public String param(String name) {
			return params.get(name);
		}

		public double number(String name) {
			return Double.parseDouble(params.get(name));
		}

		@Override
		public String toString() {
			return method + " " + path + " " + params;
		}
	}

	/** An answer: status, content type and body. */
	protected static final class Response {
		final int status;
		final String type;
		final byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** The key and certificate of the HTTPS host (PKCS12, password "servers"), relative to the project. */
	public static final String KEY_STORE = "stubs/servers/servers.p12";

	private static final Map<Integer, HttpServer> hosts = new HashMap<Integer, HttpServer>();
	/** The addresses mounted on them: port and path. */
	private static final Set<String> mounts = new HashSet<String>();
	private static final List<Closeable> others = new ArrayList<Closeable>();
	/** How long a mount waits for a port another process still holds. */
	private static final long BIND_WAIT_MS = 60000;

	/** Requests received, oldest first. */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	/** Answers one request; runs on the host's thread. */
	protected abstract Response serve(Request request) throws IOException;

	/**
	 * Mounts this server at the address the setting names (e.g. "http://localhost/ranking") and
	 * returns it; a server mounted there before is replaced.
	 */
	public <T extends LocalServer> T mountAt(String settingUrl) throws IOException {
		URI uri = URI.create(settingUrl);
		boolean https = "https".equalsIgnoreCase(uri.getScheme());
		int port = port(uri);
		String path = path(uri);
		synchronized (hosts) {
			HttpServer host = hosts.get(port);
			if (host == null) {
				host = bind(port, https);
				host.setExecutor(Executors.newCachedThreadPool());
				host.start();
				hosts.put(port, host);
			}
			if (mounts.remove(port + path))
				host.removeContext(path);
			host.createContext(path, this);
			mounts.add(port + path);
		}
		@SuppressWarnings("unchecked")
		T self = (T) this;
		return self;
	}

	/** Whether a server is mounted at the address. */
	public static boolean mounted(String settingUrl) {
		URI uri = URI.create(settingUrl);
		synchronized (hosts) {
			return mounts.contains(port(uri) + path(uri));
		}
	}

	private static int port(URI uri) {
		return uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	private static String path(URI uri) {
		String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	/** Has stopAll close a listener of a server's own (one that is not an HTTP host's). */
	protected static void closeOnStop(Closeable listener) {
		synchronized (hosts) {
			others.add(listener);
		}
	}

	private static HttpServer bind(int port, boolean https) throws IOException {
		long end = System.currentTimeMillis() + BIND_WAIT_MS;
		while (true) {
			try {
				InetSocketAddress address = new InetSocketAddress("localhost", port);
				if (!https)
					return forwarded(new ServerSocket(port, 16, address.getAddress()));
				HttpsServer host = HttpsServer.create(address, 16);
				host.setHttpsConfigurator(new HttpsConfigurator(tls()));
				return host;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				try {
					Thread.sleep(200);
				} catch (InterruptedException interrupted) {
					throw e;
				}
			}
		}
	}

	/**
	 * An HTTP host on a port of its own behind the listener, which hands it each connection with
	 * one request: the request line's "%" that starts no escape sent as "%25" (the host's parse of
	 * the address refuses it), "Connection: close" so that the host ends the connection after its
	 * answer.
	 */
	private static HttpServer forwarded(final ServerSocket listener) throws IOException {
		final HttpServer host = HttpServer.create(new InetSocketAddress("localhost", 0), 16);
		serveEach(listener, "http-" + listener.getLocalPort(), client -> forward(client, host.getAddress().getPort()));
		return host;
	}

	/**
	 * Has stopAll close the listener, and until then hands each connection it accepts to the
	 * server on a thread of its own (named after the listener's).
	 */
	protected static void serveEach(final ServerSocket listener, final String name, final Consumer<Socket> connection) {
		closeOnStop(listener);
		Thread acceptor = new Thread(name) {
			@Override
			public void run() {
				while (!listener.isClosed()) {
					try {
						final Socket client = listener.accept();
						Thread serving = new Thread(name + "-connection") {
							@Override
							public void run() {
								connection.accept(client);
							}
						};
						serving.setDaemon(true);
						serving.start();
					} catch (IOException closed) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Hands one connection to the host at hostPort: the request's head as forwarded says, the rest
	 * as is each way.
	 */
	private static void forward(Socket client, int hostPort) {
		try (Socket app = client; final Socket host = new Socket("localhost", hostPort)) {
			final InputStream in = app.getInputStream();
			String head = "";
			while (!head.endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0)
					return;
				head += (char) b;
			}
			String[] lines = head.split("\r\n");
			StringBuilder sent = new StringBuilder(lines[0].replaceAll("%(?![0-9A-Fa-f]{2})", "%25")).append("\r\n");
			for (int i = 1; i < lines.length; i++)
				if (!lines[i].regionMatches(true, 0, "Connection:", 0, 11))
					sent.append(lines[i]).append("\r\n");
			host.getOutputStream().write(sent.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			Thread body = new Thread("http-" + app.getLocalPort() + "-body") {
				@Override
				public void run() {
					try {
						in.transferTo(host.getOutputStream());
					} catch (IOException closed) {
					}
				}
			};
			body.setDaemon(true);
			body.start();
			host.getInputStream().transferTo(app.getOutputStream());
		} catch (IOException closed) {
		}
	}

	/** TLS with the key and certificate of KEY_STORE. */
	private static SSLContext tls() throws IOException {
		char[] password = "servers".toCharArray();
		try (FileInputStream in = new FileInputStream(KEY_STORE)) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(managers.getKeyManagers(), null, null);
			return tls;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Stops every host and its servers. */
	public static void stopAll() {
		synchronized (hosts) {
			for (HttpServer host : hosts.values())
				host.stop(0);
			hosts.clear();
			mounts.clear();
			for (Closeable listener : others)
				try {
					listener.close();
				} catch (IOException ignored) {
				}
			others.clear();
		}
	}

	@Override
	public final void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type == null || type.startsWith("application/x-www-form-urlencoded"))
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, body);
			request.rawQuery = exchange.getRequestURI().getRawQuery();
			for (String key : exchange.getRequestHeaders().keySet())
				request.headers.put(key.toLowerCase(), exchange.getRequestHeaders().getFirst(key));
			requests.add(request);
			Response response;
			try {
				response = serve(request);
			} catch (RuntimeException e) {
				response = text(400, String.valueOf(e));
			}
			exchange.getResponseHeaders().set("Content-Type", response.type);
			// the client learns that the connection ends with the answer (each one the forwarder hands on)
			if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection")))
				exchange.getResponseHeaders().set("Connection", "close");
			exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(response.body);
			}
		} finally {
			exchange.close();
		}
	}

	protected static Response text(int status, String text) {
		return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	protected static Response xml(String xml) {
		return new Response(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	protected static Response json(String json) {
		return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	protected static Response bytes(byte[] data) {
		return new Response(200, "application/octet-stream", data);
	}

	/** Escapes text for an XML element or attribute. */
	protected static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}
}
