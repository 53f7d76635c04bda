// Stand-in for the map data server of the engine's data server client (DataServerClientConfig.xml
// of the map folder), which can't be had.
package de.velravik.servers;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map data server: it publishes data sets (a name, a version and files, each a path relative
 * to the map folder with its content). /datasets lists them ("name version" lines),
 * /files?dataset= lists a data set's files ("path size version" lines, the version of the data set
 * that last changed the file) and /file?dataset=&amp;path= sends one file.
 */
public class DataServer extends LocalServer {

	/** A data set: its version and files (path, content, version of their last change). */
	public static final class DataSet {
		public final String name;
		int version;
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		final Map<String, Integer> changed = new LinkedHashMap<String, Integer>();

		DataSet(String name) {
			this.name = name;
		}

		/** Publishes a new version with the given files (path, content) added or changed. */
		public synchronized void publish(int newVersion, Map<String, byte[]> newFiles) {
			version = newVersion;
			for (Map.Entry<String, byte[]> file : newFiles.entrySet()) {
				files.put(file.getKey(), file.getValue());
				changed.put(file.getKey(), newVersion);
			}
		}
	}

	private final Map<String, DataSet> dataSets = new LinkedHashMap<String, DataSet>();

	public synchronized DataSet dataSet(String name) {
		if (!dataSets.containsKey(name))
			dataSets.put(name, new DataSet(name));
		return dataSets.get(name);
	}

	@Override
	protected synchronized Response serve(Request r) {
		StringBuilder list = new StringBuilder();
		if (r.path.endsWith("/datasets")) {
			for (DataSet set : dataSets.values())
				list.append(set.name).append(' ').append(set.version).append('\n');
			return text(200, list.toString());
		}
		DataSet set = dataSets.get(r.param("dataset"));
		if (set == null)
			return text(404, "no data set " + r.param("dataset"));
		synchronized (set) {
			if (r.path.endsWith("/files")) {
				for (Map.Entry<String, byte[]> file : set.files.entrySet())
					list.append(file.getKey()).append(' ').append(file.getValue().length).append(' ')
							.append(set.changed.get(file.getKey())).append('\n');
				return new Response(200, "text/plain; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (r.path.endsWith("/file") && set.files.containsKey(r.param("path")))
				return bytes(set.files.get(r.param("path")));
		}
		return text(404, "unknown " + r.path);
	}
}
