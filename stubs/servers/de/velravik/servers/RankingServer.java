// Stand-in for the driver ranking server (setting server_ranking), which can't be had.
package de.velravik.servers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The driver ranking server: drivers register and log in; each report adds what a driver's
 * statistics (DISTANCE, DRIVING_TIME, ...) gathered since the last one; the boards rank the
 * drivers by the sum of a statistic over the last days (-1: all time), and the personal answer
 * gives the driver's sum and rank on every board. Every request is a form post with an "action";
 * answers are XML with result "ok" or "error" and a code (-1001 wrong login, -1004 name taken).
 */
public class RankingServer extends LocalServer {

	private static final long DAY_MS = 24L * 3600 * 1000;

	private static final class Report {
		final String user, type;
		final double value;
		final long time;

		Report(String user, String type, double value, long time) {
			this.user = user;
			this.type = type;
			this.value = value;
			this.time = time;
		}
	}

	/** user -> password, email, avatar */
	private final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
	private final List<Report> reports = new ArrayList<Report>();

	/** Registers a driver with what was reported for him so far (another device's work). */
	public synchronized void addDriver(String user, String password, String type, double value) {
		accounts.put(user, new String[] { password, "", "" });
		reports.add(new Report(user, type, value, System.currentTimeMillis()));
	}

	/** What the driver reported of a statistic in all. */
	public synchronized double total(String user, String type) {
		return sums(type, -1).containsKey(user) ? sums(type, -1).get(user) : 0;
	}

	@Override
	protected synchronized Response serve(Request r) {
		String action = r.param("action"), user = r.param("user"), password = r.param("password");
		if ("register".equals(action)) {
			if (user == null || user.isEmpty() || password == null || password.isEmpty())
				return error(-1);
			if (accounts.containsKey(user))
				return error(-1004);
			accounts.put(user, new String[] { password, r.param("email"), "" });
			return ok("");
		}
		if ("lostpassword".equals(action))
			return accounts.containsKey(user) ? ok("") : error(-1001);
		String[] account = accounts.get(user);
		if (account == null || !account[0].equals(password))
			return error(-1001);
		int days = r.params.containsKey("days") ? Integer.parseInt(r.param("days")) : -1;
		switch (action == null ? "" : action) {
		case "login":
			return ok("");
		case "changepassword":
			account[0] = r.param("newpassword");
			return ok("");
		case "avatar":
			account[2] = r.param("avatar");
			return ok("");
		case "delete":
			accounts.remove(user);
			return ok("");
		case "report":
			for (Map.Entry<String, String> p : r.params.entrySet())
				if (!p.getKey().equals("action") && !p.getKey().equals("user") && !p.getKey().equals("password"))
					reports.add(new Report(user, p.getKey(), Double.parseDouble(p.getValue()), System.currentTimeMillis()));
			return ok("");
		case "boards":
		case "personal":
			StringBuilder boards = new StringBuilder();
			for (String type : types()) {
				List<Map.Entry<String, Double>> ranked = ranking(type, days);
				if (action.equals("boards")) {
					boards.append("<board id=\"").append(esc(type)).append("\">");
					for (int i = 0; i < ranked.size(); i++)
						boards.append("<pos number=\"").append(i + 1).append("\" name=\"").append(esc(ranked.get(i).getKey()))
								.append("\" value=\"").append(ranked.get(i).getValue()).append("\"/>");
					boards.append("</board>");
				} else {
					for (int i = 0; i < ranked.size(); i++)
						if (ranked.get(i).getKey().equals(user))
							boards.append("<board id=\"").append(esc(type)).append("\" value=\"").append(ranked.get(i).getValue())
									.append("\" pos=\"").append(i + 1).append("\"/>");
				}
			}
			return ok(boards.toString());
		default:
			return error(-1);
		}
	}

	private List<String> types() {
		List<String> types = new ArrayList<String>();
		for (Report report : reports)
			if (!types.contains(report.type))
				types.add(report.type);
		return types;
	}

	/** Sum per driver of one statistic over the last days (-1: all time). */
	private Map<String, Double> sums(String type, int days) {
		Map<String, Double> sums = new TreeMap<String, Double>();
		long since = days < 0 ? Long.MIN_VALUE : System.currentTimeMillis() - days * DAY_MS;
		for (Report report : reports)
			if (report.type.equals(type) && report.time >= since && accounts.containsKey(report.user))
				sums.merge(report.user, report.value, Double::sum);
		return sums;
	}

	/** Drivers by their sum, highest first. */
	private List<Map.Entry<String, Double>> ranking(String type, int days) {
		List<Map.Entry<String, Double>> ranked = new ArrayList<Map.Entry<String, Double>>(sums(type, days).entrySet());
		Collections.sort(ranked, (a, b) -> Double.compare(b.getValue(), a.getValue()));
		return ranked;
	}

	private static Response ok(String content) {
		return xml("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ranking><result>ok</result>" + content + "</ranking>");
	}

	private static Response error(int code) {
		return xml("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ranking><result>error</result><code code=\"" + code
				+ "\"/></ranking>");
	}
}
