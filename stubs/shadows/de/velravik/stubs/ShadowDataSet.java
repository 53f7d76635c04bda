// Stand-in for the native engine's data server client (libmaptripApi) in maptripapi.DataSet.
package de.velravik.stubs;

import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.DataSet;
import de.velravik.android.maptripapi.DataSetFile;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.SystemAttribute;
import de.velravik.android.maptripapi.enums.UpdateState;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * The map data sets of the data server that DataServerClientConfig.xml (attribute server) in the
 * application folder names: GET &lt;server&gt;/datasets lists them ("name version" lines),
 * /files?dataset= their files ("path size version", paths relative to the application folder),
 * /file?dataset=&amp;path= sends one. A selection (FILE LIKE "pattern" terms joined by NOT, AND,
 * OR and parentheses; empty for all files) limits what the sizes, the file list, the download
 * and the installation cover. A file needs an update when it is missing locally, has another
 * size or was installed from an older version of the data set. The download goes to
 * user/dataserver/&lt;name&gt;/; the installation moves it into the application folder, keeping
 * the version installed, and deletes the data set's files outside the selection. Each runs as the
 * engine's task ({@link ShadowBaseTask#start}), the download reporting its progress.
 */
@Implements(value = DataSet.class, isInAndroidSdk = false)
public class ShadowDataSet {

	/** A file of a data set: path, size and the version of its last change. */
	static final class Entry {
		final String path;
		final long size;
		final int version;

		Entry(String path, long size, int version) {
			this.path = path;
			this.size = size;
			this.version = version;
		}
	}

	/** A data set's state. */
	static final class State {
		final String name;
		int newestVersion, localVersion;
		final List<Entry> files = new ArrayList<Entry>();
		/** The version of each file installed by the client (path, version). */
		final Map<String, Integer> installed = new HashMap<String, Integer>();
		String selection = "";
		UpdateState updateState = UpdateState.NO_UPDATE;

		State(String name) {
			this.name = name;
		}
	}

	private static final Map<String, State> sets = new LinkedHashMap<String, State>();

	@RealObject
	private DataSet realDataSet;

	/** The application folder (the engine's system path). */
	private static File root() {
		return new File(ShadowApi.getSystemAttributeNative(SystemAttribute.API_APPLICATION_PATH));
	}

	/** The data server of the client configuration, null without one. */
	private static String server() {
		File config = new File(root(), "DataServerClientConfig.xml");
		try {
			String server = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config).getDocumentElement()
					.getAttribute("server");
			return server.isEmpty() ? null : server;
		} catch (Exception e) {
			return null;
		}
	}

	@Implementation
	protected static synchronized Iterable<DataSet> getAllDataSets() {
		String server = server();
		String list = server == null ? null : EngineHttp.get(server + "/datasets");
		if (list == null)
			return null;
		List<State> all = new ArrayList<State>();
		for (String line : list.split("\n")) {
			String[] f = line.trim().split(" ");
			if (f.length < 2)
				continue;
			State state = sets.get(f[0]);
			if (state == null)
				sets.put(f[0], state = new State(f[0]));
			state.newestVersion = Integer.parseInt(f[1]);
			all.add(state);
		}
		return new IteratorImpl<DataSet>(HandleTable.iterator(all), DataSet.class);
	}

	private State state() {
		return HandleTable.of(realDataSet, State.class);
	}

	@Implementation
	protected Task<DataSet> checkForUpdate() {
		final State state = state();
		return ShadowBaseTask.start(DataSet.class, DataSet.class, progress -> {
			String server = server();
			String list = server == null ? null
					: EngineHttp.get(server + "/files?dataset=" + URLEncoder.encode(state.name, StandardCharsets.UTF_8));
			if (list == null)
				return outcome(state, ApiError.NETWORK);
			synchronized (ShadowDataSet.class) {
				state.files.clear();
				for (String line : list.split("\n")) {
					String[] f = line.trim().split(" ");
					if (f.length >= 3)
						state.files.add(new Entry(f[0], Long.parseLong(f[1]), Integer.parseInt(f[2])));
				}
				state.updateState = outdated(state, state.files).isEmpty() ? UpdateState.NO_UPDATE : UpdateState.REGULAR_UPDATE;
			}
			return outcome(state, ApiError.OK);
		});
	}

	/** Downloads the outdated files of the selection, reporting the share of their bytes loaded. */
	@Implementation
	protected Task<DataSet> loadUpdate() {
		final State state = state();
		return ShadowBaseTask.start(DataSet.class, DataSet.class, progress -> {
			String server = server();
			File staging = staging(state);
			List<Entry> load;
			synchronized (ShadowDataSet.class) {
				load = outdated(state, selected(state));
			}
			long total = 0, loaded = 0;
			for (Entry entry : load)
				total += entry.size;
			for (Entry entry : load) {
				byte[] data = server == null ? null : EngineHttp.request(server + "/file?dataset="
						+ URLEncoder.encode(state.name, StandardCharsets.UTF_8) + "&path=" + URLEncoder.encode(entry.path, StandardCharsets.UTF_8), null);
				if (data == null)
					return outcome(state, ApiError.NETWORK);
				File file = new File(staging, entry.path);
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), data);
				loaded += entry.size;
				progress.report(100.0 * loaded / total);
			}
			return outcome(state, ApiError.OK);
		});
	}

	@Implementation
	protected Task<DataSet> installUpdate() {
		final State state = state();
		return ShadowBaseTask.start(DataSet.class, DataSet.class, progress -> {
			File staging = staging(state);
			try {
				synchronized (ShadowDataSet.class) {
					List<Entry> selected = selected(state);
					for (Entry entry : state.files) {
						File target = new File(root(), entry.path);
						File loaded = new File(staging, entry.path);
						if (!selected.contains(entry)) {
							target.delete();
							state.installed.remove(entry.path);
						} else if (loaded.isFile()) {
							target.getParentFile().mkdirs();
							Files.move(loaded.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
							state.installed.put(entry.path, entry.version);
						}
					}
					if (outdated(state, selected).isEmpty())
						state.localVersion = state.newestVersion;
					state.updateState = outdated(state, state.files).isEmpty() ? UpdateState.NO_UPDATE : UpdateState.REGULAR_UPDATE;
				}
			} catch (IOException e) {
				return outcome(state, ApiError.DATASET_INSTALLATION_FAILED);
			}
			return outcome(state, ApiError.OK);
		});
	}

	/** A task's outcome with the data set as its result. */
	private static ShadowBaseTask.State outcome(State state, ApiError result) {
		return new ShadowBaseTask.State(result, result == ApiError.OK ? "" : "data server: " + result, state);
	}

	private static File staging(State state) {
		return new File(root(), "user/dataserver/" + state.name);
	}

	/** The files that are missing locally, differ in size or were installed from an older version. */
	private static List<Entry> outdated(State state, List<Entry> files) {
		List<Entry> outdated = new ArrayList<Entry>();
		for (Entry entry : files) {
			File local = new File(root(), entry.path);
			Integer installed = state.installed.get(entry.path);
			if (!local.isFile() || local.length() != entry.size || installed != null && installed < entry.version)
				outdated.add(entry);
		}
		return outdated;
	}

	/** The files the selection takes. */
	private static List<Entry> selected(State state) {
		List<Entry> selected = new ArrayList<Entry>();
		for (Entry entry : state.files)
			if (new Selection(state.selection, entry.path).matches())
				selected.add(entry);
		return selected;
	}

	@Implementation
	protected ApiError setSelection(String selection) {
		synchronized (ShadowDataSet.class) {
			state().selection = selection == null ? "" : selection;
		}
		return ApiError.OK;
	}

	@Implementation
	protected String getName() {
		return state().name;
	}

	@Implementation
	protected UpdateState getUpdateState() {
		synchronized (ShadowDataSet.class) {
			return state().updateState;
		}
	}

	@Implementation
	protected int getNewestVersionNum() {
		return state().newestVersion;
	}

	@Implementation
	protected int getLocalVersionNum() {
		return state().localVersion;
	}

	@Implementation
	protected long getTotalSize() {
		long size = 0;
		synchronized (ShadowDataSet.class) {
			for (Entry entry : selected(state()))
				size += entry.size;
		}
		return size;
	}

	@Implementation
	protected long getUpdateSize() {
		long size = 0;
		synchronized (ShadowDataSet.class) {
			for (Entry entry : outdated(state(), selected(state())))
				size += entry.size;
		}
		return size;
	}

	@Implementation
	protected Iterable<DataSetFile> getFiles() {
		synchronized (ShadowDataSet.class) {
			return new IteratorImpl<DataSetFile>(HandleTable.iterator(selected(state())), DataSetFile.class);
		}
	}

	/** A selection expression applied to one file path. */
	private static final class Selection {
		private final String[] tokens;
		private final String path;
		private int at;

		Selection(String expression, String path) {
			List<String> list = new ArrayList<String>();
			java.util.regex.Matcher m = Pattern.compile("\"[^\"]*\"|\\(|\\)|[A-Za-z]+").matcher(expression);
			while (m.find())
				list.add(m.group());
			this.tokens = list.toArray(new String[0]);
			this.path = path;
		}

		/** Empty takes all; a leading OR is taken as joining nothing. */
		boolean matches() {
			if (tokens.length == 0)
				return true;
			if (tokens[0].equalsIgnoreCase("OR"))
				at = 1;
			return or();
		}

		private boolean or() {
			boolean value = and();
			while (at < tokens.length && tokens[at].equalsIgnoreCase("OR")) {
				at++;
				value |= and();
			}
			return value;
		}

		private boolean and() {
			boolean value = not();
			while (at < tokens.length && tokens[at].equalsIgnoreCase("AND")) {
				at++;
				value &= not();
			}
			return value;
		}

		private boolean not() {
			if (at < tokens.length && tokens[at].equalsIgnoreCase("NOT")) {
				at++;
				return !not();
			}
			if (at < tokens.length && tokens[at].equals("(")) {
				at++;
				boolean value = or();
				at++; // ")"
				return value;
			}
			at += 2; // FILE LIKE
			String pattern = at < tokens.length ? tokens[at++] : "\"\"";
			String regex = Pattern.quote(pattern.substring(1, pattern.length() - 1)).replace("%", "\\E.*\\Q")
					.replace("_", "\\E.\\Q");
			return path.matches(regex);
		}
	}

	@Resetter
	public static synchronized void reset() {
		sets.clear();
	}
}
