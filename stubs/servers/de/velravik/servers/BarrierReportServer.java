// Stand-in for the barrier report gateway (the address AccessRecordBarrierActivity names), which
// can't be had.
package de.velravik.servers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The gateway that takes barrier reports: a multipart form upload with the photo (uploadFile)
 * and the report text (message). Each report is kept with its parts; a form without a photo or
 * text is refused.
 */
public class BarrierReportServer extends LocalServer {

	/** The address the app's code names (HTTPS). */
	public static final String ADDRESS = "https://staging.barrier-gateway.example/EMailGateway/upload.do";

	/** A report received: its text, the photo's bytes and content type. */
	public static final class Report {
		public final String message, imageType;
		public final byte[] image;

		Report(String message, String imageType, byte[] image) {
			this.message = message;
			this.imageType = imageType;
			this.image = image;
		}
	}

	public final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());

	@Override
	protected Response serve(Request request) {
		String type = request.headers.get("content-type");
		if (!"POST".equals(request.method) || type == null || !type.contains("boundary="))
			return text(400, "multipart form expected");
		// ISO-8859-1 keeps every byte of the photo as one char
		String body = new String(request.body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		Map<String, String[]> parts = new HashMap<String, String[]>();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (headerEnd < 0 || name < 0 || name > headerEnd)
				continue;
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
			int typeAt = headers.indexOf("Content-Type: ");
			parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
					new String[] { content, typeAt < 0 ? null : headers.substring(typeAt + 14).trim() });
		}
		if (!parts.containsKey("uploadFile") || !parts.containsKey("message"))
			return text(400, "photo and message expected");
		reports.add(new Report(new String(parts.get("message")[0].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
				parts.get("uploadFile")[1], parts.get("uploadFile")[0].getBytes(StandardCharsets.ISO_8859_1)));
		return text(200, "OK");
	}
}
