/*
 * Singleton client of the ranking server. Public calls build a parameter map, usually with the
 * stored user name and password from credentials, and hand it to request. request posts the map
 * through DownloadTask and parses the reply into a RankingServerXMLHandler. Each call's Answer
 * then updates the stored login or the cached rankings and passes a success flag and code to the
 * listener through report. Login state lives in AppSettingsManager and survives reset, while the
 * cached rankings, the reporter and isReporting belong to the instance.
 */
package de.velravik.maptrip.statistics;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.maptrip.statistics.xml.RankingBoard;
import de.velravik.maptrip.statistics.xml.RankingPersonal;
import de.velravik.maptrip.statistics.xml.RankingServerXMLHandler;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Client of the driver ranking server: account handling, personal and board rankings, and the
 * report of the statistics gathered since the last accepted report. Every request is a form post
 * to the server address with an "action" field; the XML answer is read by
 * RankingServerXMLHandler. Listeners are called on the UI thread.
 */
public class RankingServerHandler {
	/**
	 * report gives ERROR_SERVER_UNAVAILABLE to listeners when no readable answer arrived. doLogin
	 * gives ERROR_LOGIN_INCORRECT when no stored credentials exist.
	 */
	public static final int ERROR_SERVER_UNAVAILABLE = -1000;
	public static final int ERROR_LOGIN_INCORRECT = -1001;
	/** The server refused without giving a code. */
	public static final int ERROR_UNKNOWN = -1;

	/**
	 * 600000 ms, ten minutes between background reports.
	 */
	private static final long REPORT_INTERVAL_MS = 10 * 60 * 1000;
	private static final String KEY_USER = "RANKING_USER";
	private static final String KEY_PASSWORD = "RANKING_PASSWORD";
	private static final String KEY_LOGGED_IN = "RANKING_LOGGED_IN";

	private static RankingServerHandler instance;

	/**
	 * While this is null or empty, every request answers null at once, which listeners see as
	 * ERROR_SERVER_UNAVAILABLE.
	 */
	private String serverUrl = null;
	private RankingPersonal rankingPersonal = null;
	private ArrayList<RankingBoard> rankingBoards = null;
	/**
	 * True while a report is in flight, so a second sendDirect cannot resend diffs that are
	 * already held in tmp_diff.
	 */
	private boolean isReporting = false;
	/**
	 * Bound to the main looper, so the reporter runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable reporter = new Runnable() {
		@Override
		public void run() {
			// The runnable re-posts itself after each run, so reporting continues until reset
			// removes the callback. When not logged in, a run does nothing except re-post.
			sendDirect();
			handler.postDelayed(this, REPORT_INTERVAL_MS);
		}
	};

	/** Called with the parsed answer, or null when the server could not be reached or read. */
	private interface Answer {
		void received(RankingServerXMLHandler xml);
	}

	private RankingServerHandler() {
	}

	public static RankingServerHandler Instance() {
		if (instance == null)
			instance = new RankingServerHandler();
		return instance;
	}

	/**
	 * Stops the background reporter and drops the cached rankings.
	 */
	public static void reset() {
		if (instance != null)
			instance.handler.removeCallbacks(instance.reporter);
		instance = null;
	}

	public void setServerUrl(String url) {
		serverUrl = url;
	}

	/**
	 * Reports the statistics every REPORT_INTERVAL_MS while logged in.
	 */
	public void startBackgroundReporter() {
		// Removing first keeps repeated calls from starting a second reporting chain.
		handler.removeCallbacks(reporter);
		handler.postDelayed(reporter, REPORT_INTERVAL_MS);
	}

	/**
	 * Reports now what each statistic gathered since the last accepted report (its diff). The diff
	 * is held in tmp_diff while the report is under way and subtracted once the server accepts it.
	 */
	public void sendDirect() {
		if (!isLoggedIn() || isReporting)
			return;
		Map<String, String> params = credentials("report");
		final List<MaptripStatistics> sent = new ArrayList<MaptripStatistics>();
		for (MaptripStatistics s : MaptripStatisticsManager.Instance().getStatistics()) {
			if (s.diff != 0) {
				s.tmp_diff = s.diff;
				// Each statistic becomes a form field named by its type, with the value held in
				// tmp_diff.
				params.put(s.getType().toString(), String.valueOf(s.tmp_diff));
				sent.add(s);
			}
		}
		// If nothing changed since the last accepted report, no request is sent and isReporting
		// stays false.
		if (sent.isEmpty())
			return;
		isReporting = true;
		request(params, new Answer() {
			@Override
			public void received(RankingServerXMLHandler xml) {
				isReporting = false;
				boolean accepted = xml != null && xml.successful;
				for (MaptripStatistics s : sent) {
					// Example: a statistic with diff 5 is sent as 5. If it gathers 2 more during
					// the request, diff becomes 7. An accepted answer leaves 2, while a refused
					// one leaves 7 for the next report.
					if (accepted)
						s.diff -= s.tmp_diff;
					s.tmp_diff = 0;
				}
				// Only an accepted report is saved, which persists the reduced diffs. After a
				// refusal the unchanged diffs stay in memory only.
				if (accepted)
					MaptripStatisticsManager.Instance().saveAll();
			}
		});
	}

	public void doRegister(final String user, final String password, String email, final RankingServerResultListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "register");
		params.put("user", user);
		params.put("password", password);
		params.put("email", email);
		request(params, new Answer() {
			@Override
			public void received(RankingServerXMLHandler xml) {
				// Registration also logs in: on success the credentials are stored and isLoggedIn
				// becomes true.
				if (xml != null && xml.successful)
					storeLogin(user, password);
				report(xml, listener);
			}
		});
	}

	/**
	 * Logs in with the stored user name and password; without them the answer is
	 * ERROR_LOGIN_INCORRECT at once.
	 */
	public void doLogin(RankingServerResultListener listener) {
		if (getUsername().length() == 0 || getPassword().length() == 0) {
			if (listener != null)
				listener.finished(false, ERROR_LOGIN_INCORRECT);
			return;
		}
		doLogin(getUsername(), getPassword(), listener);
	}

	public void doLogin(final String user, final String password, final RankingServerResultListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "login");
		params.put("user", user);
		params.put("password", password);
		request(params, new Answer() {
			@Override
			public void received(RankingServerXMLHandler xml) {
				// Only a successful login replaces the stored credentials. A failed one leaves the
				// previous login state as it was.
				if (xml != null && xml.successful)
					storeLogin(user, password);
				report(xml, listener);
			}
		});
	}

	/**
	 * Keeps the user name but forgets the password, so no automatic login follows.
	 */
	public void logout() {
		AppSettingsManager.Instance().setBoolean(KEY_LOGGED_IN, false);
		AppSettingsManager.Instance().setString(KEY_PASSWORD, "");
		// Clearing these makes getRankingPersonal and getRankingBoards return null until the
		// rankings are fetched again.
		rankingPersonal = null;
		rankingBoards = null;
	}

	/**
	 * Asks the server to mail a new password to the user's address.
	 */
	public void lostPassword(String user, RankingServerResultListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "lostpassword");
		params.put("user", user);
		request(params, answerTo(listener));
	}

	public void changePassword(final String newPassword, final RankingServerResultListener listener) {
		// The request still authenticates with the old stored password. The new one is stored only
		// after success, so a failure leaves the login usable.
		Map<String, String> params = credentials("changepassword");
		params.put("newpassword", newPassword);
		request(params, new Answer() {
			@Override
			public void received(RankingServerXMLHandler xml) {
				if (xml != null && xml.successful)
					AppSettingsManager.Instance().setString(KEY_PASSWORD, newPassword);
				report(xml, listener);
			}
		});
	}

	/**
	 * Uploads the image file (Base64 in the field "avatar").
	 */
	public void changeAvatar(String imagePath, RankingServerResultListener listener) {
		byte[] image;
		try {
			File file = new File(imagePath);
			// The array is sized from the file length and filled in a loop, because one read may
			// return fewer bytes than asked. A negative count means end of stream and stops the
			// loop early.
			image = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < image.length) {
					int n = in.read(image, read, image.length - read);
					if (n < 0)
						break;
					read += n;
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A missing or unreadable file is reported to the listener as ERROR_UNKNOWN without
			// contacting the server.
			Log.w("RankingServerHandler", "changeAvatar cannot read " + imagePath);
			if (listener != null)
				listener.finished(false, ERROR_UNKNOWN);
			return;
		}
		Map<String, String> params = credentials("avatar");
		params.put("avatar", Base64.encodeToString(image, Base64.NO_WRAP));
		request(params, answerTo(listener));
	}

	public void deleteAccount(RankingServerResultListener listener) {
		// Sends the stored credentials. The stored login is left untouched whatever the answer.
		request(credentials("delete"), answerTo(listener));
	}

	public boolean isLoggedIn() {
		return AppSettingsManager.Instance().getBoolean(KEY_LOGGED_IN, false);
	}

	public String getUsername() {
		return AppSettingsManager.Instance().getString(KEY_USER, "");
	}

	public String getPassword() {
		return AppSettingsManager.Instance().getString(KEY_PASSWORD, "");
	}

	/**
	 * Fetches the user's position on every board over the last days (-1 for all time); read it
	 * with getRankingPersonal once the listener reports success.
	 */
	public void getMyData(int lastDays, final RankingServerResultListener listener) {
		Map<String, String> params = credentials("personal");
		params.put("days", String.valueOf(lastDays));
		request(params, new Answer() {
			@Override
			public void received(RankingServerXMLHandler xml) {
				// The rankings are cached only on success, so a failed fetch keeps the previous
				// rankingPersonal.
				if (xml != null && xml.successful)
					rankingPersonal = xml.rankingPersonal;
				report(xml, listener);
			}
		});
	}

	public RankingPersonal getRankingPersonal() {
		return rankingPersonal;
	}

	/**
	 * Fetches the boards with their leading positions over the last days (-1 for all time); read
	 * them with getRankingBoards once the listener reports success.
	 */
	public void getBoardData(int lastDays, final RankingServerResultListener listener) {
		Map<String, String> params = credentials("boards");
		params.put("days", String.valueOf(lastDays));
		request(params, new Answer() {
			@Override
			public void received(RankingServerXMLHandler xml) {
				// On failure the earlier boards stay cached, so getRankingBoards may return data
				// from a previous successful call.
				if (xml != null && xml.successful)
					rankingBoards = xml.rankingBoards;
				report(xml, listener);
			}
		});
	}

	public ArrayList<RankingBoard> getRankingBoards() {
		return rankingBoards;
	}

	private void storeLogin(String user, String password) {
		AppSettingsManager.Instance().setString(KEY_USER, user);
		AppSettingsManager.Instance().setString(KEY_PASSWORD, password);
		AppSettingsManager.Instance().setBoolean(KEY_LOGGED_IN, true);
	}

	/**
	 * Reads the stored user name and password at call time. After logout the password field is ""
	 * and the server decides the answer.
	 */
	private Map<String, String> credentials(String action) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", action);
		params.put("user", getUsername());
		params.put("password", getPassword());
		return params;
	}

	private Answer answerTo(final RankingServerResultListener listener) {
		return new Answer() {
			@Override
			public void received(RankingServerXMLHandler xml) {
				report(xml, listener);
			}
		};
	}

	/**
	 * Example: a refusal with resultCode "17" gives finished(false, 17). A missing or non-numeric
	 * code makes parseInt throw, and the caught exception leaves ERROR_UNKNOWN. A null listener is
	 * allowed, and the result is then dropped.
	 */
	private static void report(RankingServerXMLHandler xml, RankingServerResultListener listener) {
		if (listener == null)
			return;
		if (xml == null) {
			listener.finished(false, ERROR_SERVER_UNAVAILABLE);
		} else if (xml.successful) {
			listener.finished(true, 0);
		} else {
			int code = ERROR_UNKNOWN;
			try {
				code = Integer.parseInt(xml.resultCode);
			} catch (Exception e) {
				// no code given
			}
			listener.finished(false, code);
		}
	}

	/**
	 * Posts the form to the server; the answer arrives on the UI thread.
	 */
	private void request(Map<String, String> params, final Answer answer) {
		// Without a server address the answer is delivered at once on the calling thread, as if
		// the server were unreachable.
		if (serverUrl == null || serverUrl.length() == 0) {
			answer.received(null);
			return;
		}
		new DownloadTask(new DownloadListener() {
			@Override
			public void downloadStarted() {
			}

			@Override
			public void downloadProgress(long currentProgress, long totalSize) {
			}

			@Override
			public void downloadFinished(String httpResponse, Object data) {
				// A null or unparsable body reaches the answer as null, which report turns into
				// ERROR_SERVER_UNAVAILABLE.
				answer.received(parse(httpResponse));
			}

			@Override
			public void downloadError(int errorCode, Object data) {
				Log.w("RankingServerHandler", "request failed " + errorCode);
				// Transport errors are logged with their code, but the listener only ever sees
				// ERROR_SERVER_UNAVAILABLE.
				answer.received(null);
			}
		}).sendPost(null, serverUrl, params);
	}

	private static RankingServerXMLHandler parse(String httpResponse) {
		if (httpResponse == null)
			return null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// the handler matches local names
			spf.setNamespaceAware(true);
			XMLReader xr = spf.newSAXParser().getXMLReader();
			// A parser that rejects either feature name throws here. That exception is ignored,
			// and parsing goes on with the parser's own settings.
			try {
				// Do not resolve external entities
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			// A fresh handler is used for each response, so fields of an earlier answer cannot
			// carry over into this one.
			RankingServerXMLHandler xml = new RankingServerXMLHandler();
			xr.setContentHandler(xml);
			xr.parse(new InputSource(new StringReader(httpResponse)));
			return xml;
		} catch (Exception e) {
			// Malformed XML is logged and treated like no answer.
			Log.w("RankingServerHandler", "unreadable answer");
			return null;
		}
	}
}
