// Stand-in for the route server that announces OpenLR routes over a WebSocket (setting
// server_websocket), which can't be had.
package de.velravik.servers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The route server: a dispatcher publishes a route (OpenLR binary data), which it serves over
 * HTTP; each app connected to its WebSocket (RFC 6455, text messages) is told where to download
 * it ({"url": ...}) and answers whether it has loaded it ({"olr": true|false}), which is kept.
 */
public class OlrRouteServer extends LocalServer {

	/** Where the start and the tests serve the routes. */
	public static final String FILES = "http://localhost/olr";
	private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	/** The apps' answers to the announcements, oldest first. */
	public final List<Boolean> answers = Collections.synchronizedList(new ArrayList<Boolean>());
	private final Map<String, byte[]> routes = new LinkedHashMap<String, byte[]>();
	/** The apps connected (their WebSocket streams). */
	public final List<OutputStream> apps = Collections.synchronizedList(new ArrayList<OutputStream>());
	private String filesUrl;

	/**
	 * Listens at the WebSocket address (e.g. "ws://localhost:8081/olr") and serves the routes
	 * published at the HTTP address filesUrl.
	 */
	public OlrRouteServer start(String webSocketUrl, String filesUrl) throws IOException {
		final URI uri = URI.create(webSocketUrl);
		final ServerSocket listener = new ServerSocket(uri.getPort() < 0 ? 80 : uri.getPort(), 16,
				InetAddress.getByName(uri.getHost()));
		this.filesUrl = filesUrl;
		serveEach(listener, "olr-websocket", app -> connect(app, uri.getPath()));
		return mountAt(filesUrl);
	}

	/** Publishes a route and announces it to the apps connected; returns its address. */
	public synchronized String publish(byte[] openLr) throws IOException {
		String name = (routes.size() + 1) + ".olr";
		routes.put(name, openLr);
		String url = filesUrl + "/" + name;
		for (OutputStream app : apps)
			send(app, 0x1, ("{\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
		return url;
	}

	@Override
	protected synchronized Response serve(Request request) {
		byte[] route = routes.get(request.path.substring(request.path.lastIndexOf('/') + 1));
		return route == null ? text(404, "no route " + request.path) : bytes(route);
	}

	/** One app's connection: the opening handshake, then its messages until it closes. */
	private void connect(Socket socket, String path) {
		OutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			String[] head = readHead(in).split("\r\n");
			String key = null;
			for (String header : head)
				if (header.toLowerCase().startsWith("sec-websocket-key:"))
					key = header.substring(header.indexOf(':') + 1).trim();
			if (!head[0].startsWith("GET " + path + " ") || key == null) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
					.digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1)));
			out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			synchronized (this) {
				apps.add(out);
			}
			while (true) {
				int first = in.readUnsignedByte(), second = in.readUnsignedByte();
				long length = second & 0x7f;
				if (length == 126)
					length = in.readUnsignedShort();
				else if (length == 127)
					length = in.readLong();
				byte[] mask = new byte[4];
				if ((second & 0x80) != 0)
					in.readFully(mask);
				byte[] payload = new byte[(int) length];
				in.readFully(payload);
				for (int i = 0; i < payload.length; i++)
					payload[i] ^= mask[i % 4];
				int opcode = first & 0x0f;
				if (opcode == 0x8) { // close: answered with the same code
					send(out, 0x8, payload);
					return;
				}
				if (opcode == 0x9)
					send(out, 0xa, payload);
				else if (opcode == 0x1)
					answers.add(new JSONObject(new String(payload, StandardCharsets.UTF_8)).getBoolean("olr"));
			}
		} catch (IOException | JSONException | NoSuchAlgorithmException ended) {
			// the app went away or broke the protocol: its connection ends
		} finally {
			synchronized (this) {
				apps.remove(out);
			}
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0)
				throw new IOException("the request head ends early");
			head.write(b);
		}
		return head.toString(StandardCharsets.ISO_8859_1);
	}

	/** A frame from the server: final, unmasked. */
	private static void send(OutputStream out, int opcode, byte[] payload) throws IOException {
		synchronized (out) {
			out.write(0x80 | opcode);
			if (payload.length < 126)
				out.write(payload.length);
			else if (payload.length < 65536)
				out.write(new byte[] { 126, (byte) (payload.length >> 8), (byte) payload.length });
			else {
				out.write(127);
				for (int shift = 56; shift >= 0; shift -= 8)
					out.write((int) ((long) payload.length >> shift));
			}
			out.write(payload);
			out.flush();
		}
	}
}
