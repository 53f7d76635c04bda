// Stand-in for the native engine's network access (libmaptripApi), which goes through the app's
// HTTP client callbacks in api.internal.NativeHelper.
package de.velravik.stubs;

import de.velravik.android.api.internal.NativeHelper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The engine stand-in's requests: each one through a client of the app's HTTP client pool, as
 * the engine makes them (NativeHelper.httpClient*).
 */
final class EngineHttp {

	private static final int TIMEOUT_MS = 5000;

	private EngineHttp() {
	}

	/** The body of a GET (post null) or POST, null when the server cannot be reached or refuses. */
	static byte[] request(String url, byte[] post) {
		int client = NativeHelper.httpClientGetNewClient();
		if (client < 0)
			return null;
		try {
			if (post != null)
				NativeHelper.httpClientSetPostData(client, post);
			if (!NativeHelper.httpClientOpenConnection(client, url, TIMEOUT_MS, TIMEOUT_MS)
					|| NativeHelper.httpClientGetStatusCode(client) / 100 != 2)
				return null;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = NativeHelper.httpClientRead(client, buffer, 0, buffer.length)) != -1;) {
				if (n < -1)
					return null;
				body.write(buffer, 0, n);
			}
			return body.toByteArray();
		} finally {
			NativeHelper.httpClientCloseConnection(client);
			NativeHelper.httpClientRemoveClient(client);
		}
	}

	/** The text of a GET, null when it fails. */
	static String get(String url) {
		byte[] body = request(url, null);
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}
}
