// Stand-in for the crash dump server (setting server_crashdump), which can't be had.
package de.velravik.servers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The crash dump server: it takes multipart form posts of native crash dumps (a "log" part with
 * the device and one file part per dump) and keeps each dump under its file name.
 */
public class CrashDumpServer extends LocalServer {

	/** The dumps received: file name, then content. */
	public final Map<String, byte[]> dumps = new LinkedHashMap<String, byte[]>();

	@Override
	protected synchronized Response serve(Request request) {
		String type = request.headers.get("content-type");
		if (!"POST".equals(request.method) || type == null || !type.contains("boundary="))
			return text(400, "a multipart form post is needed");
		byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = new byte[request.body.length + 2];
		body[0] = '\r';
		body[1] = '\n';
		System.arraycopy(request.body, 0, body, 2, request.body.length);
		int received = 0;
		for (int start = indexOf(body, boundary, 0); start >= 0;) {
			int partStart = start + boundary.length + 2;
			int next = indexOf(body, boundary, partStart);
			if (next < 0)
				break;
			String part = new String(body, partStart, next - partStart, StandardCharsets.ISO_8859_1);
			int headersEnd = part.indexOf("\r\n\r\n");
			String headers = headersEnd < 0 ? "" : part.substring(0, headersEnd);
			int name = headers.indexOf("filename=\"");
			if (name >= 0) {
				String file = headers.substring(name + 10, headers.indexOf('"', name + 10));
				dumps.put(file, Arrays.copyOfRange(body, partStart + headersEnd + 4, next));
				received++;
			}
			start = next;
		}
		return received == 0 ? text(400, "no dump in the post") : text(200, received + " dump(s) received");
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}
}
