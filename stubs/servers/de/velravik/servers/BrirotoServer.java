// Stand-in for the location-sharing service's API server (settings server_briroto and
// briroto_api_key), which can't be had.
package de.velravik.servers;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location-sharing server. An app's API key creates accounts, which log in for a session
 * token; a session creates tickets (a share of a given duration, with properties such as the
 * destination), appends locations and properties to them, changes their end and creates invites,
 * whose code and link let others view the ticket. Answers have the form the SDK's request classes
 * read: {"result", "response", "meta": {"time", "error", "error_detail"}}; a ticket lists its
 * invites in {"data": [...]}, each with the recipient's type and name in {"recipient": ...};
 * "batch" runs several requests of a session and answers each inside
 * {"response": {"replies": [{"reply": ...}]}}.
 * It is served over HTTPS at "api." + the host the setting names (the SDK adds that prefix),
 * reached on this machine through a tunnel to which this JVM's proxy selector routes that name;
 * its certificate is the platform's trusted one while it runs (start it before the app makes its
 * HTTPS client).
 */
public class BrirotoServer extends LocalServer {

	/** A ticket: its owner, time span, properties, locations and invites. */
	public static final class Ticket {
		public final String id, owner;
		public final long start;
		public long end;
		public final List<JSONObject> properties = new ArrayList<JSONObject>();
		/** The app's reports on its state while sharing. */
		public final List<JSONObject> diagnostics = new ArrayList<JSONObject>();
		/** Points as {time, latitude, longitude}. */
		public final List<double[]> locations = new ArrayList<double[]>();
		public final List<JSONObject> invites = new ArrayList<JSONObject>();

		Ticket(String id, String owner, long start, long end) {
			this.id = id;
			this.owner = owner;
			this.start = start;
			this.end = end;
		}

		/** The newest value of a property, or null. */
		public Object property(String name) {
			Object value = null;
			for (JSONObject row : properties)
				if (name.equals(row.optString("n")))
					value = row.opt("v");
			return value;
		}
	}

	/** Digits of invite codes (the SDK's base 32). */
	private static final String CODE_DIGITS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
	/** Value the SDK's location rows use for a missing field. */
	private static final long NO_VALUE = 268435455L;
	/** System properties naming the platform's trusted certificates. */
	private static final String[] TRUST_PROPERTIES = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType",
			"javax.net.ssl.trustStorePassword" };

	private final String apiKey;
	/** Accounts by id: password and creation time. */
	private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** Tickets by id, oldest first. */
	public final Map<String, Ticket> tickets = Collections.synchronizedMap(new LinkedHashMap<String, Ticket>());
	private String viewerHost;
	private long nextCode = 40000;

	private HttpsServer https;
	private ServerSocket tunnel;
	private ProxySelector previousProxies;
	private File trustStore;
	private final Map<String, String> previousTrust = new HashMap<String, String>();

	/** A server that accepts the given API key. */
	public BrirotoServer(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * Starts the server for the host the setting names (e.g. "briroto.localhost"): HTTPS at
	 * "api." + host on this machine, routed to and trusted in this JVM until stop.
	 */
	public BrirotoServer start(String host) throws Exception {
		String apiHost = host.startsWith("api.") ? host : "api." + host;
		viewerHost = apiHost.substring(4);
		char[] secret = UUID.randomUUID().toString().toCharArray();
		KeyStore keys = certificate(apiHost, secret);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, secret);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		InetAddress local = InetAddress.getLoopbackAddress();
		https = HttpsServer.create(new InetSocketAddress(local, 0), 16);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this);
		https.start();
		tunnel = new ServerSocket(0, 16, local);
		startTunnel(apiHost, https.getAddress().getPort());

		// the certificate joins the platform's trusted certificates (read when a trust manager is made)
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("server", keys.getCertificate("server"));
		trustStore = File.createTempFile("briroto-trust", ".p12");
		try (OutputStream out = new FileOutputStream(trustStore)) {
			trusted.store(out, secret);
		}
		for (String name : TRUST_PROPERTIES)
			previousTrust.put(name, System.getProperty(name));
		System.setProperty(TRUST_PROPERTIES[0], trustStore.getPath());
		System.setProperty(TRUST_PROPERTIES[1], "PKCS12");
		System.setProperty(TRUST_PROPERTIES[2], new String(secret));
		previousProxies = ProxySelector.getDefault();
		final Proxy toTunnel = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(local, tunnel.getLocalPort()));
		final ProxySelector others = previousProxies;
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (apiHost.equalsIgnoreCase(uri.getHost()) && "https".equalsIgnoreCase(uri.getScheme()))
					return Collections.singletonList(toTunnel);
				return others != null ? others.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		return this;
	}

	/** Stops the server and gives this JVM its former routing and trusted certificates back. */
	public void stop() throws IOException {
		ProxySelector.setDefault(previousProxies);
		for (String name : TRUST_PROPERTIES)
			if (previousTrust.get(name) == null)
				System.clearProperty(name);
			else
				System.setProperty(name, previousTrust.get(name));
		trustStore.delete();
		tunnel.close();
		https.stop(0);
	}

	/** A key and self-signed certificate for the host, made by the JDK's keytool. */
	private static KeyStore certificate(String host, char[] secret) throws Exception {
		File file = File.createTempFile("briroto", ".p12");
		file.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + host,
				"-ext", "SAN=dns:" + host, "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
				"-storepass", new String(secret)).redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keys.load(in, secret);
		}
		file.delete();
		return keys;
	}

	/** Accepts CONNECT requests for the API host and joins them to the HTTPS port. */
	private void startTunnel(final String apiHost, final int port) {
		Thread acceptor = new Thread("briroto-tunnel") {
			@Override
			public void run() {
				while (!tunnel.isClosed()) {
					try {
						final Socket client = tunnel.accept();
						Thread connection = new Thread("briroto-tunnel-connection") {
							@Override
							public void run() {
								connect(client, apiHost, port);
							}
						};
						connection.setDaemon(true);
						connection.start();
					} catch (IOException closed) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static void connect(Socket client, String apiHost, int port) {
		try {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0)
					throw new IOException("request head ends early");
				head.write(b);
			}
			String[] line = head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0].split(" ");
			OutputStream out = client.getOutputStream();
			if (line.length < 2 || !line[0].equals("CONNECT") || !line[1].equalsIgnoreCase(apiHost + ":443")) {
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				client.close();
				return;
			}
			final Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			Thread back = new Thread("briroto-tunnel-back") {
				@Override
				public void run() {
					pipe(server, client);
				}
			};
			back.setDaemon(true);
			back.start();
			pipe(client, server);
		} catch (IOException e) {
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ended) {
		}
		try {
			from.close();
			to.close();
		} catch (IOException ignored) {
		}
	}

	@Override
	protected synchronized Response serve(Request request) throws IOException {
		try {
			long now = System.currentTimeMillis();
			if (request.path.equals("/account/create"))
				return answer(createAccount(request.params, now).toString());
			if (request.path.equals("/account/login"))
				return answer(login(request.params, now).toString());
			if (!request.path.startsWith("/v2/"))
				return answer(failure("not_found", request.path, now).toString());
			String authorization = request.headers.get("authorization");
			String account = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
			if (account == null)
				return answer(failure("oauth_token", "no valid session", now).toString());
			String body = new String(request.body, StandardCharsets.UTF_8);
			if (!request.path.equals("/v2/batch"))
				return answer(call(account, request.path.substring(4), request.params, body.isEmpty() ? null : body, now).toString());
			JSONArray calls = new JSONArray(body);
			JSONArray replies = new JSONArray();
			for (int i = 0; i < calls.length(); i++) {
				JSONObject one = calls.getJSONObject(i);
				String url = one.getString("url");
				int query = url.indexOf('?');
				Map<String, String> params = new LinkedHashMap<String, String>();
				if (query >= 0)
					for (String pair : url.substring(query + 1).split("&"))
						if (pair.indexOf('=') > 0)
							params.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
									URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
				Object post = one.opt("body");
				replies.put(new JSONObject().put("url", url).put("reply",
						call(account, query >= 0 ? url.substring(0, query) : url, params, post == null ? null : post.toString(), now)));
			}
			return answer(ok(new JSONObject().put("replies", replies), now).toString());
		} catch (JSONException e) {
			return answer(String.valueOf(failure("serialization_error", e.getMessage(), System.currentTimeMillis())));
		}
	}

	private JSONObject createAccount(Map<String, String> params, long now) throws JSONException {
		if (!apiKey.equals(params.get("api_key")))
			return failure("access_denied", "unknown api key", now);
		String id = "u" + (accounts.size() + 1);
		String password = UUID.randomUUID().toString();
		accounts.put(id, new JSONObject().put("password", password).put("account_created", now));
		return ok(new JSONObject().put("id", id).put("password", password), now);
	}

	private JSONObject login(Map<String, String> params, long now) throws JSONException {
		String id = params.get("id");
		if (!apiKey.equals(params.get("api_key")) || id == null || !accounts.containsKey(id)
				|| !accounts.get(id).getString("password").equals(params.get("password")))
			return failure("access_denied", "wrong account or password", now);
		String token = UUID.randomUUID().toString();
		sessions.put(token, id);
		return ok(new JSONObject().put("access_token", token).put("expires_in", 24 * 60 * 60), now);
	}

	/** One request of a session: path relative to the API version, its parameters and body. */
	private JSONObject call(String account, String path, Map<String, String> params, String body, long now)
			throws JSONException {
		String[] part = path.split("/");
		if (path.equals("users/self/create_ticket")) {
			long duration = Long.parseLong(params.get("duration"));
			Ticket ticket = new Ticket(String.valueOf(1000 + tickets.size()), account, now, now + duration);
			tickets.put(ticket.id, ticket);
			return ok(ticket(ticket), now);
		}
		if (path.equals("users/self"))
			return ok(new JSONObject().put("account_created", accounts.get(account).getLong("account_created")), now);
		if (path.equals("users/self/linked_accounts"))
			return ok(new JSONObject().put("items", new JSONArray()), now);
		if (path.equals("users/self/tickets")) {
			JSONArray mine = new JSONArray();
			for (Ticket ticket : tickets.values())
				if (ticket.owner.equals(account) && (!"active".equals(params.get("state")) || ticket.end > now))
					mine.put(ticket(ticket));
			return ok(new JSONObject().put("tickets", mine), now);
		}
		if (path.equals("tickets/append_data") || path.equals("tickets/append_diagnostics")
				|| path.equals("tickets/append_location")) {
			// the tickets named, or else all the session's running tickets
			List<Ticket> targets = new ArrayList<Ticket>();
			for (Ticket ticket : tickets.values())
				if (ticket.owner.equals(account) && !params.containsKey("ids") && ticket.end > now)
					targets.add(ticket);
			for (String id : params.containsKey("ids") ? params.get("ids").split(",") : new String[0]) {
				Ticket ticket = tickets.get(id);
				if (ticket == null || !ticket.owner.equals(account))
					return failure("invalid_argument", "no ticket " + id, now);
				targets.add(ticket);
			}
			JSONArray rows = new JSONArray(body == null ? "[]" : body);
			for (Ticket ticket : targets)
				if (path.endsWith("location"))
					ticket.locations.addAll(locations(rows));
				else
					for (int i = 0; i < rows.length(); i++)
						(path.endsWith("data") ? ticket.properties : ticket.diagnostics).add(rows.getJSONObject(i));
			return ok(new JSONObject(), now);
		}
		if (part.length == 3 && part[0].equals("tickets")) {
			Ticket ticket = tickets.get(part[1]);
			if (ticket == null || !ticket.owner.equals(account))
				return failure("invalid_argument", "no ticket " + part[1], now);
			if (part[2].equals("update") || part[2].equals("expire")) {
				if (ticket.end <= now)
					return failure("incorrect_state", "ticket expired", now);
				ticket.end = now + (part[2].equals("expire") ? 0 : Long.parseLong(params.get("duration")));
				return ok(new JSONObject().put("start_time", ticket.start).put("end_time", ticket.end), now);
			}
			if (part[2].equals("create_invite")) {
				String code = code(nextCode++);
				JSONObject recipient = new JSONObject().put("type", params.get("type"));
				for (String key : new String[] { "subtype", "name", "address" })
					if (params.containsKey(key))
						recipient.put(key, params.get(key));
				JSONObject invite = new JSONObject().put("id", code).put("url", "https://" + viewerHost + "/" + code)
						.put("created", now).put("recipient", recipient);
				if (params.containsKey("text"))
					invite.put("text", params.get("text"));
				ticket.invites.add(invite);
				return ok(invite, now);
			}
		}
		return failure("not_found", path, now);
	}

	/** Location rows of the SDK: [time, lat*1e6, lng*1e6, ...], each field as a step from the last row's. */
	private static List<double[]> locations(JSONArray rows) throws JSONException {
		List<double[]> points = new ArrayList<double[]>();
		long[] last = new long[3];
		for (int i = 0; i < rows.length(); i++) {
			JSONArray row = rows.getJSONArray(i);
			for (int f = 0; f < 3; f++) {
				boolean given = f < row.length() && !row.isNull(f);
				last[f] = !given ? NO_VALUE : last[f] != NO_VALUE ? last[f] + row.getLong(f) : row.getLong(f);
			}
			points.add(new double[] { last[0], last[1] / 1e6, last[2] / 1e6 });
		}
		return points;
	}

	private static JSONObject ticket(Ticket ticket) throws JSONException {
		return new JSONObject().put("id", ticket.id).put("start_time", ticket.start).put("end_time", ticket.end)
				.put("properties", new JSONArray(ticket.properties))
				.put("invites", new JSONObject().put("data", new JSONArray(ticket.invites)));
	}

	private static String code(long value) {
		StringBuilder code = new StringBuilder();
		for (; value > 0; value /= 32)
			code.insert(0, CODE_DIGITS.charAt((int) (value % 32)));
		return code.toString();
	}

	/** An answer written as most servers write JSON, without escaping '/'. */
	private static Response answer(String json) {
		return json(json.replace("\\/", "/"));
	}

	private static JSONObject ok(JSONObject response, long now) throws JSONException {
		return new JSONObject().put("result", "ok").put("response", response).put("meta", new JSONObject().put("time", now));
	}

	private static JSONObject failure(String error, String detail, long now) {
		try {
			return new JSONObject().put("result", "failure")
					.put("meta", new JSONObject().put("time", now).put("error", error).put("error_detail", detail));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
