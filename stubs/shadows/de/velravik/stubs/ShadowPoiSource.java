// Stand-in for the native engine's POI sources (libmaptripApi) in maptripapi.PoiSource.
package de.velravik.stubs;

import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSearch;
import de.velravik.android.maptripapi.PoiSearchListener;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.PoiHandlingCallbackType;
import de.velravik.android.maptripapi.enums.PoisourceType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The POI sources the map services file (mapservices.xml, given at Api.initialize) names, each
 * with its categories. Live sources are fed by the map services server the file names: once the
 * engine has started and the app listens for POI events it asks the server for its offer (GET &lt;server&gt;/services answers
 * {"services": [names], "categories": [type ids it feeds]}), and the live sources with a category
 * it feeds become available, which the PoiSearchListener hears (NEW); without an answer it asks
 * again at a later position, at most every {@link #RETRY_MS}. Their POIs come from that server
 * ({@link LivePois}). Sources of data server data sets can be added (injectSourceByXml). Keeps
 * the allowed data sites the app sets.
 */
@Implements(value = PoiSource.class, isInAndroidSdk = false)
public class ShadowPoiSource {

	/** A source's state. */
	static final class Source {
		final String name, description;
		final boolean live;
		final List<ShadowPoiCategory.Category> categories = new ArrayList<ShadowPoiCategory.Category>();
		/** The POIs of a source from a data server data set (none for the others). */
		final List<ShadowWaypoint.State> pois = new ArrayList<ShadowWaypoint.State>();
		boolean available;
		ComputationSite allowedSites = ComputationSite.NONE;

		Source(String name, String description, boolean live) {
			this.name = name;
			this.description = description;
			this.live = live;
		}
	}

	static final long RETRY_MS = 10000;

	private static final List<Source> sources = new ArrayList<Source>();
	/** The map services server, null when the file names none; whether it answered; when asked last. */
	private static String server;
	private static boolean connected;
	private static long askedAt;

	@RealObject
	private PoiSource realSource;

	/** Reads the sources of the map services file (none when it is missing), then asks its server. */
	static void configure(String mapservicesXml) {
		synchronized (ShadowPoiSource.class) {
			sources.clear();
			server = null;
			connected = false;
			askedAt = 0;
			if (mapservicesXml == null || !new File(mapservicesXml).isFile())
				return;
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(mapservicesXml))
						.getDocumentElement();
				server = root.getAttribute("server").isEmpty() ? null : root.getAttribute("server");
				NodeList list = root.getElementsByTagName("poisource");
				for (int i = 0; i < list.getLength(); i++) {
					Element element = (Element) list.item(i);
					Source source = new Source(element.getAttribute("name"), element.getAttribute("description"),
							"true".equals(element.getAttribute("live")));
					source.available = !source.live;
					NodeList categories = element.getElementsByTagName("category");
					for (int c = 0; c < categories.getLength(); c++) {
						Element category = (Element) categories.item(c);
						source.categories.add(new ShadowPoiCategory.Category(category.getAttribute("typeId"),
								category.getAttribute("name")));
					}
					sources.add(source);
				}
			} catch (Exception e) {
				sources.clear();
			}
		}
		ShadowNativeHelper.post(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		});
	}

	/** The map services server once it has answered, else null. */
	static synchronized String server() {
		return connected ? server : null;
	}

	/**
	 * Asks the map services server for its offer unless it has answered or was asked lately, once
	 * the app listens for POI events; the live sources it feeds become available and are announced.
	 */
	static void connect() {
		String address;
		if (ReflectionHelpers.getStaticField(PoiSearch.class, "poisearchListener") == null)
			return; // nobody to tell yet
		synchronized (ShadowPoiSource.class) {
			if (server == null || connected || System.currentTimeMillis() - askedAt < RETRY_MS)
				return;
			askedAt = System.currentTimeMillis();
			address = server;
		}
		String answer = EngineHttp.get(address + "/services");
		List<Source> available = new ArrayList<Source>();
		try {
			JSONArray fed = new JSONObject(answer == null ? "{}" : answer).getJSONArray("categories");
			synchronized (ShadowPoiSource.class) {
				connected = true;
				for (Source source : sources) {
					if (!source.live || source.available)
						continue;
					for (ShadowPoiCategory.Category category : source.categories)
						for (int i = 0; i < fed.length(); i++)
							if (fed.getString(i).equals(category.typeId) && !source.available) {
								source.available = true;
								available.add(source);
							}
				}
			}
		} catch (JSONException e) {
			return;
		}
		announce(PoiHandlingCallbackType.NEW, available);
	}

	/** The categories of every available source. */
	static synchronized List<ShadowPoiCategory.Category> availableCategories() {
		List<ShadowPoiCategory.Category> categories = new ArrayList<ShadowPoiCategory.Category>();
		for (Source source : sources)
			if (source.available)
				categories.addAll(source.categories);
		return categories;
	}

	/** The source of a category, null when no source here has it. */
	static synchronized Source sourceOf(ShadowPoiCategory.Category category) {
		for (Source source : sources)
			if (source.categories.contains(category))
				return source;
		return null;
	}

	/** Tells the PoiSearchListener of sources that changed (on the GL thread, from the engine's own). */
	static void announce(final PoiHandlingCallbackType type, final List<Source> changed) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ShadowNativeHelper.post(new Runnable() {
					@Override
					public void run() {
						PoiSearchListener listener = ReflectionHelpers.getStaticField(PoiSearch.class, "poisearchListener");
						if (listener != null)
							for (Source source : changed)
								listener.poiHandling(type, wrap(source));
					}
				});
			}
		}, "POI sources").start();
	}

	private static PoiSource wrap(Source source) {
		return ReflectionHelpers.callConstructor(PoiSource.class, ClassParameter.from(int.class, HandleTable.add(source)));
	}

	private Source state() {
		Source source = HandleTable.of(realSource, Source.class);
		return source == null ? new Source("", "", false) : source;
	}

	@Implementation
	protected static synchronized Iterable<PoiSource> getPoiSourcesNative() {
		return new IteratorImpl<PoiSource>(HandleTable.iterator(new ArrayList<Source>(sources)), PoiSource.class);
	}

	@Implementation
	protected boolean getIsInitialized() {
		synchronized (ShadowPoiSource.class) {
			return state().available;
		}
	}

	@Implementation
	protected String getName() {
		return state().name;
	}

	@Implementation
	protected String getDescription() {
		return state().description;
	}

	@Implementation
	protected PoisourceType getType() {
		return state().live ? PoisourceType.MEMORY
				: state().pois.isEmpty() ? PoisourceType.VECTOR : PoisourceType.DATASERVERDATASET;
	}

	/**
	 * Adds the sources an XML document describes: each FILE of type dataServerDataSet is a data
	 * set on a data server (attributes dataserver, path, sourceName, sourceDescription), which is
	 * copied to the path first: GET &lt;dataserver&gt; lists its files ("path size" lines), GET
	 * &lt;dataserver&gt;&amp;file=&lt;path&gt; sends one. Its pois.txt gives the source's categories
	 * and POIs, in the map data set's format ({@link ShadowPoiCategory}). The new sources are
	 * announced.
	 */
	@Implementation
	protected static ApiError injectSourceByXmlNative(String xmlDocument) {
		List<Source> added = new ArrayList<Source>();
		// the engine's parser takes a bare "&" (as in the query of an address) as itself
		String xml = xmlDocument.replaceAll("&(?![a-zA-Z]+;|#[0-9]+;)", "&amp;");
		try {
			NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("FILE");
			for (int i = 0; i < files.getLength(); i++) {
				Element file = (Element) files.item(i);
				if (!"dataServerDataSet".equals(file.getAttribute("type")))
					continue;
				File path = new File(file.getAttribute("path"));
				String server = file.getAttribute("dataserver");
				String list = EngineHttp.get(server);
				if (list == null)
					return ApiError.NETWORK;
				for (String line : list.split("\n")) {
					String name = line.trim().split(" ")[0];
					if (name.isEmpty())
						continue;
					byte[] data = EngineHttp.request(server + "&file=" + URLEncoder.encode(name, StandardCharsets.UTF_8), null);
					if (data == null)
						return ApiError.NETWORK;
					File copy = new File(path, name);
					copy.getParentFile().mkdirs();
					Files.write(copy.toPath(), data);
				}
				Source source = new Source(file.getAttribute("sourceName"), file.getAttribute("sourceDescription"), false);
				source.available = true;
				read(source, new File(path, "pois.txt"));
				added.add(source);
			}
		} catch (Exception e) {
			return ApiError.FILE_SYSTEM;
		}
		synchronized (ShadowPoiSource.class) {
			sources.addAll(added);
		}
		announce(PoiHandlingCallbackType.NEW, added);
		return ApiError.OK;
	}

	/** The categories and POIs of a data set's POI list, when it has one ({@link ShadowPoiCategory}'s format). */
	private static void read(Source source, File pois) throws IOException {
		if (!pois.isFile())
			return;
		for (String line : Files.readAllLines(pois.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(";", -1);
			if (line.startsWith("C;") && f.length >= 3)
				source.categories.add(ShadowPoiCategory.category(f, pois.getParentFile()));
			else if (line.startsWith("P;") && f.length >= 9)
				source.pois.add(ShadowPoiCategory.poi(source.categories, f));
		}
	}

	@Implementation
	protected ComputationSite getAllowedDataSites() {
		synchronized (ShadowPoiSource.class) {
			return state().allowedSites;
		}
	}

	@Implementation
	protected ComputationSite getAvailableDataSites() {
		return state().live ? ComputationSite.OFFBOARD : ComputationSite.ONBOARD;
	}

	@Implementation
	protected ApiError setAllowedDataSitesNative(ComputationSite site) {
		synchronized (ShadowPoiSource.class) {
			state().allowedSites = site;
		}
		return ApiError.OK;
	}

	@Implementation
	protected ApiError setVisibleNative(boolean visible) {
		synchronized (ShadowPoiSource.class) {
			return state().available ? ApiError.OK : ApiError.NOT_INITIALIZED;
		}
	}

	@Implementation
	protected Iterable<PoiCategory> getPoiCategoriesNative() {
		synchronized (ShadowPoiSource.class) {
			return new IteratorImpl<PoiCategory>(HandleTable.iterator(state().categories), PoiCategory.class);
		}
	}

	/** Sources here have no child sources. */
	@Implementation
	protected Iterable<PoiSource> getChildSourcesNative() {
		return new IteratorImpl<PoiSource>(HandleTable.iterator(Collections.emptyList()), PoiSource.class);
	}

	@Resetter
	public static synchronized void reset() {
		sources.clear();
		server = null;
		connected = false;
		askedAt = 0;
		LivePois.reset();
	}
}
