// Stand-in for the native engine's OpenLR decoder (libmaptripApi), behind Navigation.prepareOpenLRNavigation.
package de.velravik.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Decodes the location reference points of an OpenLR line location in the binary physical
 * format (version 3, with attributes): the first point absolute, each further one relative to the
 * one before. The reference comes as a file (its bytes or the Base64 text it holds) or as the
 * Base64 text itself.
 */
final class OpenLr {

	private OpenLr() {
	}

	/** The points (WGS84 latitude, longitude), empty when the data is no line location. */
	static List<double[]> points(byte[] data) {
		List<double[]> points = new ArrayList<double[]>();
		if (data == null || data.length < 16 || (data[0] & 0x07) != 3 || (data[0] & 0x08) == 0)
			return points;
		double lon = absolute(data, 1), lat = absolute(data, 4);
		points.add(new double[] { lat, lon });
		// 10 bytes head and first point, 7 each further point but the last (6), offsets last
		for (int at = 10; at + 6 <= data.length && points.size() < 2 + (data.length - 16) / 7; at += 7) {
			lon += relative(data, at);
			lat += relative(data, at + 2);
			points.add(new double[] { lat, lon });
		}
		return points;
	}

	/** A 24-bit coordinate: (value - sign(value) / 2) * 360 / 2^24 degrees. */
	private static double absolute(byte[] d, int at) {
		int v = (d[at] << 16) | ((d[at + 1] & 0xff) << 8) | (d[at + 2] & 0xff);
		return (v - Math.signum(v) * 0.5) * 360 / (1 << 24);
	}

	/** A 16-bit difference to the point before, in 1/100000 degrees. */
	private static double relative(byte[] d, int at) {
		return ((d[at] << 8) | (d[at + 1] & 0xff)) / 100000.0;
	}

	/** The reference a file holds (bytes or Base64 text), else the given text decoded; null if neither. */
	static byte[] read(String fileOrText) {
		try {
			File file = new File(fileOrText);
			if (!file.isFile())
				return Base64.getMimeDecoder().decode(fileOrText);
			byte[] content = Files.readAllBytes(file.toPath());
			String text = new String(content, StandardCharsets.ISO_8859_1).trim();
			return text.matches("[A-Za-z0-9+/=\\s]+") ? Base64.getMimeDecoder().decode(text) : content;
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}
}
