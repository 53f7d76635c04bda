// Stand-in for the native engine's GPS loggers (libmaptripApi), behind maptripapi.Gps.startLogging.
package de.velravik.stubs;

import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.GpsFileType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The engine's GPS loggers: each writes the positions it gets into its file, named by the file
 * type: a GPX track (.gpx), an NMEA log (.log, one $GPRMC sentence a position) or a follow-me
 * log (.nmea: the NMEA log with the recorder's actions and events as $PFMR / $PFME sentences).
 * The file is rewritten at each change, so it is complete at any time.
 */
final class GpsLogs {

	/** A follow-me log's action sentence: $PFMR,action code,text. */
	static final String ACTION = "$PFMR";
	/** A follow-me log's event sentence: $PFME,event type,text. */
	static final String EVENT = "$PFME";

	private static final class Log {
		final GpsFileType type;
		final File file;
		final List<String> lines = new ArrayList<String>();

		Log(GpsFileType type, File file) {
			this.type = type;
			this.file = file;
		}
	}

	private static final Map<Integer, Log> logs = new HashMap<Integer, Log>();
	private static int nextId = 1;

	private GpsLogs() {
	}

	/** Starts a logger (file name without extension); -1 for a type it does not write. */
	static synchronized int start(String fileName, GpsFileType type) {
		String extension = type == GpsFileType.FILE_TYPE_GPX_TRACK ? ".gpx"
				: type == GpsFileType.FILE_TYPE_NMEA_LOG ? ".log" : type == GpsFileType.FILE_TYPE_FOLLOW_ME_LOG ? ".nmea" : null;
		if (extension == null)
			return -1;
		Log log = new Log(type, new File(fileName + extension));
		if (!write(log))
			return -1;
		logs.put(nextId, log);
		return nextId++;
	}

	static synchronized ApiError stop(int id) {
		return logs.remove(id) == null ? ApiError.OBJ_NOT_FOUND : ApiError.OK;
	}

	/** A new position (speed in km/h, time in ms) for every logger. */
	static synchronized void position(double latitude, double longitude, double speedKmh, double heading, long timeMs) {
		for (Log log : logs.values()) {
			if (log.type == GpsFileType.FILE_TYPE_GPX_TRACK) {
				SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				iso.setTimeZone(TimeZone.getTimeZone("UTC"));
				log.lines.add(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><time>%s</time></trkpt>",
						latitude, longitude, iso.format(new Date(timeMs))));
			} else
				log.lines.add(rmc(latitude, longitude, speedKmh, heading, timeMs));
			write(log);
		}
	}

	/** Adds a sentence ($PFMR / $PFME) to the follow-me logs; none running is an invalid operation. */
	static synchronized ApiError note(String sentence, int code, String text) {
		boolean any = false;
		for (Log log : logs.values())
			if (log.type == GpsFileType.FILE_TYPE_FOLLOW_ME_LOG) {
				log.lines.add(sentence + "," + code + "," + (text == null ? "" : text.replace(',', ' ')));
				any = write(log) || any;
			}
		return any ? ApiError.OK : ApiError.OPERATION_INVALID;
	}

	/** A $GPRMC sentence (time, position in degrees and minutes, speed in knots, course, date). */
	static String rmc(double latitude, double longitude, double speedKmh, double heading, long timeMs) {
		SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.US), date = new SimpleDateFormat("ddMMyy", Locale.US);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		String body = String.format(Locale.US, "GPRMC,%s.00,A,%s,%s,%s,%s,%.1f,%.1f,%s,,,A", time.format(new Date(timeMs)),
				minutes(Math.abs(latitude), "%02d%07.4f"), latitude < 0 ? "S" : "N", minutes(Math.abs(longitude), "%03d%07.4f"),
				longitude < 0 ? "W" : "E", speedKmh / 1.852, Math.max(heading, 0), date.format(new Date(timeMs)));
		return sentence(body);
	}

	/** A $GPGGA sentence (time, position in degrees and minutes, a GPS fix, altitude in metres when known). */
	static String gga(double latitude, double longitude, Double altitude, long timeMs) {
		SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.US);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sentence(String.format(Locale.US, "GPGGA,%s.00,%s,%s,%s,%s,1,,,%s,M,,M,,", time.format(new Date(timeMs)),
				minutes(Math.abs(latitude), "%02d%07.4f"), latitude < 0 ? "S" : "N", minutes(Math.abs(longitude), "%03d%07.4f"),
				longitude < 0 ? "W" : "E", altitude == null ? "" : String.format(Locale.US, "%.1f", altitude)));
	}

	/** "$", the body, "*" and the XOR of the body's characters in hex. */
	private static String sentence(String body) {
		int checksum = 0;
		for (char c : body.toCharArray())
			checksum ^= c;
		return String.format("$%s*%02X", body, checksum);
	}

	private static String minutes(double degrees, String format) {
		return String.format(Locale.US, format, (int) degrees, (degrees - (int) degrees) * 60);
	}

	/** The positions (latitude, longitude) of a log's $GPRMC sentences and its other sentences, in order. */
	static List<String[]> read(File file) throws IOException {
		List<String[]> sentences = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\*")[0].split(",", -1);
			if (f[0].equals("$GPRMC") && f.length > 6 && !f[3].isEmpty() && !f[5].isEmpty())
				sentences.add(new String[] { f[0], String.valueOf(degrees(f[3], f[4], "S")), String.valueOf(degrees(f[5], f[6], "W")) });
			else if (f[0].startsWith("$P") && f.length >= 3)
				sentences.add(new String[] { f[0], f[1], line.substring(line.indexOf(',', f[0].length() + 1) + 1) });
		}
		return sentences;
	}

	private static double degrees(String value, String hemisphere, String negative) {
		double v = Double.parseDouble(value);
		double d = (int) (v / 100) + (v - 100 * (int) (v / 100)) / 60;
		return hemisphere.equals(negative) ? -d : d;
	}

	private static boolean write(Log log) {
		StringBuilder text = new StringBuilder();
		if (log.type == GpsFileType.FILE_TYPE_GPX_TRACK)
			text.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"engine\" ")
					.append("xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><name>").append(log.file.getName())
					.append("</name><trkseg>\n");
		for (String line : log.lines)
			text.append(line).append('\n');
		if (log.type == GpsFileType.FILE_TYPE_GPX_TRACK)
			text.append("</trkseg></trk>\n</gpx>\n");
		try {
			Files.write(log.file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static synchronized void reset() {
		logs.clear();
	}
}
