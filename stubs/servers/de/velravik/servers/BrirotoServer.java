// Stand-in for the location-sharing service's API server (settings server_briroto and
// briroto_api_key), which can't be had.
package de.velravik.servers;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location-sharing server. An app's API key creates accounts, which log in for a session
 * token; a session creates tickets (a share of a given duration, with properties such as the
 * destination), appends locations and properties to them, changes their end and creates invites,
 * whose code and link let others view the ticket. Answers have the form the SDK's request classes
 * read: {"result", "response", "meta": {"time", "error", "error_detail"}}; a ticket lists its
 * invites in {"data": [...]}, each with the recipient's type and name in {"recipient": ...};
 * "batch" runs several requests of a session and answers each inside
 * {"response": {"replies": [{"reply": ...}]}}.
 * It is served over HTTPS at "api." + the host the setting names (the SDK adds that prefix).
 */
public class BrirotoServer extends LocalServer {

	/** A ticket: its owner, time span, properties, locations and invites. */
	public static final class Ticket {
		public final String id, owner;
		public final long start;
		public long end;
		public final List<JSONObject> properties = new ArrayList<JSONObject>();
		/** Points as {time, latitude, longitude}. */
		public final List<double[]> locations = new ArrayList<double[]>();
		public final List<JSONObject> invites = new ArrayList<JSONObject>();

		Ticket(String id, String owner, long start, long end) {
			this.id = id;
			this.owner = owner;
			this.start = start;
			this.end = end;
		}

		/** The newest value of a property, or null. */
		public Object property(String name) {
			Object value = null;
			for (JSONObject row : properties)
				if (name.equals(row.optString("n")))
					value = row.opt("v");
			return value;
		}
	}

	/** Digits of invite codes (the SDK's base 32). */
	private static final String CODE_DIGITS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
	/** Value the SDK's location rows use for a missing field. */
	private static final long NO_VALUE = 268435455L;

	private final String apiKey;
	/** Accounts by id: password and creation time. */
	private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** Tickets by id, oldest first. */
	public final Map<String, Ticket> tickets = Collections.synchronizedMap(new LinkedHashMap<String, Ticket>());
	private String viewerHost;
	private long nextCode = 40000;

	/** A server that accepts the given API key. */
	public BrirotoServer(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * Starts the server for the host the setting names (e.g. "briroto.localhost"): mounted on this
	 * machine's HTTPS host at "api." + host, which the hosts file resolves to this machine.
	 */
	public BrirotoServer start(String host) throws IOException {
		String apiHost = host.startsWith("api.") ? host : "api." + host;
		viewerHost = apiHost.substring(4);
		mountAt("https://" + apiHost + "/v2");
		return mountAt("https://" + apiHost + "/account");
	}

	@Override
	protected synchronized Response serve(Request request) throws IOException {
		try {
			long now = System.currentTimeMillis();
			if (request.path.equals("/account/create"))
				return answer(createAccount(request.params, now).toString());
			if (request.path.equals("/account/login"))
				return answer(login(request.params, now).toString());
			if (!request.path.startsWith("/v2/"))
				return answer(failure("not_found", request.path, now).toString());
			String authorization = request.headers.get("authorization");
			String account = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
			if (account == null)
				return answer(failure("oauth_token", "no valid session", now).toString());
			String body = new String(request.body, StandardCharsets.UTF_8);
			if (!request.path.equals("/v2/batch"))
				return answer(call(account, request.path.substring(4), request.params, body.isEmpty() ? null : body, now).toString());
			JSONArray calls = new JSONArray(body);
			JSONArray replies = new JSONArray();
			for (int i = 0; i < calls.length(); i++) {
				JSONObject one = calls.getJSONObject(i);
				String url = one.getString("url");
				int query = url.indexOf('?');
				Map<String, String> params = new LinkedHashMap<String, String>();
				if (query >= 0)
					for (String pair : url.substring(query + 1).split("&"))
						if (pair.indexOf('=') > 0)
							params.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
									URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
				Object post = one.opt("body");
				replies.put(new JSONObject().put("url", url).put("reply",
						call(account, query >= 0 ? url.substring(0, query) : url, params, post == null ? null : post.toString(), now)));
			}
			return answer(ok(new JSONObject().put("replies", replies), now).toString());
		} catch (JSONException e) {
			return answer(String.valueOf(failure("serialization_error", e.getMessage(), System.currentTimeMillis())));
		}
	}

	private JSONObject createAccount(Map<String, String> params, long now) throws JSONException {
		if (!apiKey.equals(params.get("api_key")))
			return failure("access_denied", "unknown api key", now);
		String id = "u" + (accounts.size() + 1);
		String password = UUID.randomUUID().toString();
		accounts.put(id, new JSONObject().put("password", password).put("account_created", now));
		return ok(new JSONObject().put("id", id).put("password", password), now);
	}

	private JSONObject login(Map<String, String> params, long now) throws JSONException {
		String id = params.get("id");
		if (!apiKey.equals(params.get("api_key")) || id == null || !accounts.containsKey(id)
				|| !accounts.get(id).getString("password").equals(params.get("password")))
			return failure("access_denied", "wrong account or password", now);
		String token = UUID.randomUUID().toString();
		sessions.put(token, id);
		return ok(new JSONObject().put("access_token", token).put("expires_in", 24 * 60 * 60), now);
	}

	/** One request of a session: path relative to the API version, its parameters and body. */
	private JSONObject call(String account, String path, Map<String, String> params, String body, long now)
			throws JSONException {
		String[] part = path.split("/");
		if (path.equals("users/self/create_ticket")) {
			long duration = Long.parseLong(params.get("duration"));
			Ticket ticket = new Ticket(String.valueOf(1000 + tickets.size()), account, now, now + duration);
			tickets.put(ticket.id, ticket);
			return ok(ticket(ticket), now);
		}
		if (path.equals("users/self"))
			return ok(new JSONObject().put("account_created", accounts.get(account).getLong("account_created")), now);
		if (path.equals("users/self/linked_accounts"))
			return ok(new JSONObject().put("items", new JSONArray()), now);
		if (path.equals("users/self/tickets")) {
			JSONArray mine = new JSONArray();
			for (Ticket ticket : tickets.values())
				if (ticket.owner.equals(account) && (!"active".equals(params.get("state")) || ticket.end > now))
					mine.put(ticket(ticket));
			return ok(new JSONObject().put("tickets", mine), now);
		}
		if (path.equals("tickets/append_data") || path.equals("tickets/append_diagnostics")
				|| path.equals("tickets/append_location")) {
			// the tickets named, or else all the session's running tickets
			List<Ticket> targets = new ArrayList<Ticket>();
			for (Ticket ticket : tickets.values())
				if (ticket.owner.equals(account) && !params.containsKey("ids") && ticket.end > now)
					targets.add(ticket);
			for (String id : params.containsKey("ids") ? params.get("ids").split(",") : new String[0]) {
				Ticket ticket = tickets.get(id);
				if (ticket == null || !ticket.owner.equals(account))
					return failure("invalid_argument", "no ticket " + id, now);
				targets.add(ticket);
			}
			JSONArray rows = new JSONArray(body == null ? "[]" : body);
			for (Ticket ticket : targets)
				if (path.endsWith("location"))
					ticket.locations.addAll(locations(rows));
				else if (path.endsWith("data")) // the app's diagnostics are only taken
					for (int i = 0; i < rows.length(); i++)
						ticket.properties.add(rows.getJSONObject(i));
			return ok(new JSONObject(), now);
		}
		if (part.length == 3 && part[0].equals("tickets")) {
			Ticket ticket = tickets.get(part[1]);
			if (ticket == null || !ticket.owner.equals(account))
				return failure("invalid_argument", "no ticket " + part[1], now);
			if (part[2].equals("update") || part[2].equals("expire")) {
				if (ticket.end <= now)
					return failure("incorrect_state", "ticket expired", now);
				ticket.end = now + (part[2].equals("expire") ? 0 : Long.parseLong(params.get("duration")));
				return ok(new JSONObject().put("start_time", ticket.start).put("end_time", ticket.end), now);
			}
			if (part[2].equals("create_invite")) {
				String code = code(nextCode++);
				JSONObject recipient = new JSONObject().put("type", params.get("type"));
				for (String key : new String[] { "subtype", "name", "address" })
					if (params.containsKey(key))
						recipient.put(key, params.get(key));
				JSONObject invite = new JSONObject().put("id", code).put("url", "https://" + viewerHost + "/" + code)
						.put("created", now).put("recipient", recipient);
				if (params.containsKey("text"))
					invite.put("text", params.get("text"));
				ticket.invites.add(invite);
				return ok(invite, now);
			}
		}
		return failure("not_found", path, now);
	}

	/** Location rows of the SDK: [time, lat*1e6, lng*1e6, ...], each field as a step from the last row's. */
	private static List<double[]> locations(JSONArray rows) throws JSONException {
		List<double[]> points = new ArrayList<double[]>();
		long[] last = new long[3];
		for (int i = 0; i < rows.length(); i++) {
			JSONArray row = rows.getJSONArray(i);
			for (int f = 0; f < 3; f++) {
				boolean given = f < row.length() && !row.isNull(f);
				last[f] = !given ? NO_VALUE : last[f] != NO_VALUE ? last[f] + row.getLong(f) : row.getLong(f);
			}
			points.add(new double[] { last[0], last[1] / 1e6, last[2] / 1e6 });
		}
		return points;
	}

	private static JSONObject ticket(Ticket ticket) throws JSONException {
		return new JSONObject().put("id", ticket.id).put("start_time", ticket.start).put("end_time", ticket.end)
				.put("properties", new JSONArray(ticket.properties))
				.put("invites", new JSONObject().put("data", new JSONArray(ticket.invites)));
	}

	private static String code(long value) {
		StringBuilder code = new StringBuilder();
		for (; value > 0; value /= 32)
			code.insert(0, CODE_DIGITS.charAt((int) (value % 32)));
		return code.toString();
	}

	/** An answer written as most servers write JSON, without escaping '/'. */
	private static Response answer(String json) {
		return json(json.replace("\\/", "/"));
	}

	private static JSONObject ok(JSONObject response, long now) throws JSONException {
		return new JSONObject().put("result", "ok").put("response", response).put("meta", new JSONObject().put("time", now));
	}

	private static JSONObject failure(String error, String detail, long now) {
		try {
			return new JSONObject().put("result", "failure")
					.put("meta", new JSONObject().put("time", now).put("error", error).put("error_detail", detail));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
