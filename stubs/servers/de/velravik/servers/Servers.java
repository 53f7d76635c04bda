// Stand-in for the app's outside servers as a whole: the replacements of stubs/servers that the
// start and the tests mount on this machine.
package de.velravik.servers;

import android.content.Context;

import de.velravik.maptripapplib.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Mounts each replacement server at the addresses of the app settings that name it, or that the
 * app's code names, but for those where a server (a test's own) is mounted already; the servers
 * start empty. publishData gives them the data of stubs/servers/data and of the map data set
 * (the info message, the partner apps, the footways, the live data, the addresses, the map data).
 */
public final class Servers {

	/** The map folder of the engine stand-in's data set. */
	private static final Path MAP = Paths.get("stubs/mapdata/maptrip");
	private static final Path DATA = Paths.get("stubs/servers/data");

	public InfoMessageServer info;
	public CallingAppServer partners;
	public IdentifyServer footways;
	public LiveServer live;
	public GeocoderServer geocoder;
	public DataServer maps;

	private Servers() {
	}

	/** Mounts the servers at the addresses still free and returns those it mounted. */
	public static Servers start(Context app) throws IOException {
		Servers servers = new Servers();
		String config = app.getString(R.string.callingapp_config_url);
		String brirotoApi = "https://api." + app.getString(R.string.server_briroto);
		servers.info = mount(new InfoMessageServer(), app.getString(R.string.server_infomessage));
		servers.partners = mount(new CallingAppServer(), config.substring(0, config.lastIndexOf('/')));
		mount(new RankingServer(), app.getString(R.string.server_ranking));
		mount(new LicenceServer(), "http://" + app.getString(R.string.server_license) + "/IWLicensing");
		servers.geocoder = mount(new GeocoderServer(), app.getString(R.string.server_gcsimple), GeocoderServer.PHOTON,
				GeocoderServer.NOMINATIM, GeocoderServer.PLACES);
		mount(new ReportServer("form"), app.getString(R.string.server_routequality));
		mount(new ReportServer("REPORT_ID"), app.getString(R.string.server_crashreport));
		mount(new CrashDumpServer(), app.getString(R.string.server_crashdump));
		servers.footways = mount(new IdentifyServer(), IdentifyServer.ADDRESS);
		mount(new BarrierReportServer(), BarrierReportServer.ADDRESS);
		mount(new PoiDataServer(), PoiDataServer.ADDRESS);
		mount(new UgcServer(), app.getString(R.string.server_ugc));
		servers.maps = mount(new DataServer(), dataServer(), app.getString(R.string.server_mapdownload));
		// those that tell their addresses apart: where none of theirs is taken
		if (free(app.getString(R.string.server_liveservices), app.getString(R.string.server_blitzer_report),
				app.getString(R.string.server_blitzer_confirm), app.getString(R.string.server_prepark),
				app.getString(R.string.server_fuel_approach)))
			servers.live = new LiveServer().mount(app);
		if (free(app.getString(R.string.server_bosch_drives), app.getString(R.string.server_bosch_reports)))
			new RoadSignDriveServer(app.getString(R.string.server_bosch_drives), app.getString(R.string.server_bosch_reports));
		if (free(brirotoApi + "/v2", brirotoApi + "/account"))
			new BrirotoServer(app.getString(R.string.briroto_api_key)).start(app.getString(R.string.server_briroto));
		if (free(OlrRouteServer.FILES))
			new OlrRouteServer().start(app.getString(R.string.server_websocket), OlrRouteServer.FILES);
		return servers;
	}

	/** Mounts the server at those of the addresses that are free; null when none is. */
	private static <T extends LocalServer> T mount(T server, String... addresses) throws IOException {
		boolean mounted = false;
		for (String address : addresses)
			if (free(address)) {
				server.mountAt(address);
				mounted = true;
			}
		return mounted ? server : null;
	}

	private static boolean free(String... addresses) {
		for (String address : addresses)
			if (LocalServer.mounted(address))
				return false;
		return true;
	}

	/** The engine's data server, as the map folder's data server client names it. */
	private static String dataServer() throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(MAP.resolve("DataServerClientConfig.xml").toFile())
					.getDocumentElement().getAttribute("server");
		} catch (Exception e) {
			throw new IOException("cannot read the data server client configuration", e);
		}
	}

	/** Gives the servers mounted here the data of stubs/servers/data and of the map data set. */
	public Servers publishData() throws IOException {
		if (info != null)
			for (String[] f : rows(DATA.resolve("infomessage.txt"), 3))
				info.publish(f[0], f[1], f[2]);
		if (partners != null)
			for (String[] f : rows(DATA.resolve("callingapps.txt"), 4))
				partners.publish(f[0], f[1], f[2], f[3].equals("1"));
		if (footways != null)
			for (String[] f : rows(DATA.resolve("footways.txt"), 8))
				footways.addFootway(Double.parseDouble(f[0]), Double.parseDouble(f[1]), f[2], f[3], f[4], f[5], f[6], f[7]);
		if (live != null) {
			for (String[] f : rows(DATA.resolve("speedcameras.txt"), 6))
				live.addCamera(f[0], f[1].equals("1"), Double.parseDouble(f[2]), Double.parseDouble(f[3]), Integer.parseInt(f[4]), f[5]);
			for (String[] f : rows(DATA.resolve("fuelprices.txt"), 8))
				live.addFuelStation(f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]), f[4], f[5],
						(Object[]) Arrays.copyOfRange(f, 6, f.length));
			for (String[] f : rows(DATA.resolve("truckparkings.txt"), 7))
				live.addParking(f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]), f[4], Integer.parseInt(f[5]), f[6]);
			for (String[] f : rows(DATA.resolve("trafficevents.txt"), 12))
				live.addTrafficEvent(f[0], f[1], f[2], f[3], f[4], f[5], Double.parseDouble(f[6]), Double.parseDouble(f[7]),
						Double.parseDouble(f[8]), Double.parseDouble(f[9]), Integer.parseInt(f[10]), Integer.parseInt(f[11]));
		}
		if (geocoder != null)
			for (String[] f : rows(MAP.resolve("data/mapset/data/routing_geocoder/addresses.txt"), 7))
				geocoder.add(f[0], f[1], f[2], f[3], f[4], "", Double.parseDouble(f[5]), Double.parseDouble(f[6]));
		if (maps != null) {
			// the data set of the store products and the map of the others' default product
			maps.dataSet("full_TomTom_Countrywise_EUROPE").publish(1, MAP.resolve("data"));
			maps.dataSet("DACH").publish(1, MAP.resolve("data"));
		}
		return this;
	}

	/** The rows of a file (";" separated, at least n fields), without the comment lines. */
	private static List<String[]> rows(Path file, int n) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String[] f = line.split(";", -1);
			if (!line.startsWith("#") && f.length >= n)
				rows.add(f);
		}
		return rows;
	}
}
