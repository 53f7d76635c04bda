/*
 * Builds a URL-encoded form body for either a rating or a route error and posts it on a new
 * thread. Each body starts with the form id and then the start and destination as
 * latitude,longitude in WGS84. The address comes from the application's string resource; when the
 * application instance is missing or the string is empty, the body is only logged. The outcome of
 * sending shows only in the log, and callers get no result.
 */
package de.velravik.util;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Projection;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptripapplib.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends route quality feedback (a rating with text, or the error of a failed route calculation,
 * with the last start and destination) as a form post to the address in the string resource
 * server_routequality, in the background. The form id tells the receiver which form is meant.
 */
public class RouteQualitySender
{
	private static final String TAG = "RouteQualitySender";

	/**
	 * Sent as "form", the first field of every post.
	 */
	private final String formId;

	public RouteQualitySender(String formId)
	{
		this.formId = formId;
	}

	/**
	 * rating: 1.0 positive, 0.0 negative.
	 */
	public void send(double rating, Position lastStart, Position lastDestination, String freeText, String checkedReasons)
	{
		StringBuilder form = baseForm(lastStart, lastDestination);
		addField(form, "rating", String.valueOf(rating));
		addField(form, "text", freeText);
		addField(form, "reasons", checkedReasons);
		post(form.toString());
	}

	/**
	 * Reports a route calculation that failed with apiErrorCode.
	 */
	public void send(int apiErrorCode, Position lastStart, Position lastDestination)
	{
		StringBuilder form = baseForm(lastStart, lastDestination);
		addField(form, "error", String.valueOf(apiErrorCode));
		post(form.toString());
	}

	private StringBuilder baseForm(Position start, Position destination)
	{
		// the engine's positions are in internal coordinates; the form takes WGS84 degrees
		start = start != null ? Projection.internalCoordinatesToWGS84(start) : null;
		destination = destination != null ? Projection.internalCoordinatesToWGS84(destination) : null;
		StringBuilder form = new StringBuilder();
		addField(form, "form", formId);
		// A missing position is sent as an empty field, so the receiver always gets the same field
		// names.
		addField(form, "start", start != null ? start.getLatitude() + "," + start.getLongitude() : "");
		addField(form, "destination", destination != null ? destination.getLatitude() + "," + destination.getLongitude() : "");
		return form;
	}

	private static void addField(StringBuilder form, String name, String value)
	{
		// An & goes before every field but the first. Form id "a", no destination and error 3 give
		// form=a&start=52.5%2C13.4&destination=&error=3, because URLEncoder encodes the comma.
		if (form.length() > 0)
			form.append('&');
		try
		{
			// A null value is sent as an empty string; URLEncoder turns spaces into + as the form
			// content type expects.
			form.append(name).append('=').append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e)
		{
			// UTF-8 is always there
		}
	}

	private void post(final String body)
	{
		final String url = MaptripApplication.Instance() != null ? MaptripApplication.Instance().getString(R.string.server_routequality) : "";
		if (url.length() == 0)
		{
			Log.i(TAG, "no address configured, not sent: " + body);
			return;
		}
		// A separate thread named after TAG keeps the network call off the caller's thread; url
		// and body are final so the Runnable can use them.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpURLConnection conn = null;
				try
				{
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					// getResponseCode completes the request; the code is only logged.
					Log.i(TAG, "sent, response " + conn.getResponseCode());
				} catch (Exception e)
				{
					Log.w(TAG, "sending failed: " + e);
				} finally
				{
					if (conn != null)
						conn.disconnect();
				}
			}
		}, TAG).start();
	}
}
