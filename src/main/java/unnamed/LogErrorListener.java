/*
 * Error listener for event posts made by postEvent. It writes one log line naming the event and
 * the failure time, then logs the network response of the error; any failure while logging is
 * written as an exception.
 */
package unnamed;

import org.json.JSONObject;

class LogErrorListener implements ErrorListener
{
	final ServerCalls client;
	final JSONObject params;

	LogErrorListener(ServerCalls serverCalls, JSONObject params)
	{
		client = serverCalls;
		this.params = params;
	}

	@Override
	public void onErrorResponse(RequestError error)
	{
		try {
			// params.get throws if the event map has no "event" key, which lands in the catch
			// below.
			mobi.valterex.sdk.common.LogWriter.write((new StringBuilder()).append("ServerCalls-").append(params.get("event")
			).append("-log_call_error").append(", ").append(System.currentTimeMillis()).toString());
			mobi.valterex.sdk.common.Utils.log((new StringBuilder()).append("error:").append(error.networkResponse).toString());
		} catch (Exception exception) {
			mobi.valterex.sdk.common.LogWriter.writeException(exception);
		}
	}
}
