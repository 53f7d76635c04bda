// Stand-in for the map data server of the engine's data server client (DataServerClientConfig.xml
// of the map folder) and the map download server (settings server_mapdownload and
// server_dataserver_update), which can't be had.
package de.velravik.servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The map data server: it publishes data sets (a name, a version and files, each a path relative
 * to the map folder with its content). /datasets lists them ("name version" lines),
 * /files?dataset= lists a data set's files ("path size version" lines, the version of the data set
 * that last changed the file) and /file?dataset=&amp;path= sends one file. As the map download
 * server it answers a product's attribute file (&lt;NAME&gt;_&lt;n&gt;.xml: the data set NAME's
 * version, the lowest app version it needs and the sizes of its files zipped and unpacked) and,
 * for the update check (/version), the versions of its data sets.
 */
public class DataServer extends LocalServer {

	/** A data set: its version and files (path, content, version of their last change). */
	public static final class DataSet {
		public final String name;
		/** The lowest app version the data set needs. */
		public String minAppVersion = "1.0";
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

		/** Publishes a new version with the files of a folder (paths relative to its parent). */
		public void publish(int newVersion, Path folder) throws IOException {
			Map<String, byte[]> newFiles = new LinkedHashMap<String, byte[]>();
			try (Stream<Path> walk = Files.walk(folder)) {
				for (Path file : (Iterable<Path>) walk::iterator)
					if (Files.isRegularFile(file))
						newFiles.put("/" + folder.getParent().relativize(file).toString().replace('\\', '/'),
								Files.readAllBytes(file));
			}
			publish(newVersion, newFiles);
		}
	}

	private final Map<String, DataSet> dataSets = new LinkedHashMap<String, DataSet>();

	public synchronized DataSet dataSet(String name) {
		if (!dataSets.containsKey(name))
			dataSets.put(name, new DataSet(name));
		return dataSets.get(name);
	}

	@Override
	protected synchronized Response serve(Request r) throws IOException {
		StringBuilder list = new StringBuilder();
		String last = r.path.substring(r.path.lastIndexOf('/') + 1);
		if (last.matches(".+_\\d+\\.xml"))
			return attributes(dataSets.get(last.substring(0, last.lastIndexOf('_'))));
		if (last.equals("version")) {
			for (DataSet set : dataSets.values())
				list.append("<version>").append(set.version).append("</version>");
			return xml("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<versions>" + list + "</versions>");
		}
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

	/** A map product's attribute file: the data set's version, the app version it needs, its sizes. */
	private static Response attributes(DataSet set) throws IOException {
		if (set == null)
			return text(404, "no such map");
		long folderSize = 0;
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		synchronized (set) {
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				for (Map.Entry<String, byte[]> file : set.files.entrySet()) {
					out.putNextEntry(new ZipEntry(file.getKey().substring(1)));
					out.write(file.getValue());
					folderSize += file.getValue().length;
				}
			}
			return xml("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<map name=\"" + esc(set.name) + "\" version=\""
					+ set.version + "\" minappversion=\"" + esc(set.minAppVersion) + "\" zipsize=\"" + zip.size()
					+ "\" foldersize=\"" + folderSize + "\"/>");
		}
	}
}
