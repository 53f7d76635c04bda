/*
 * Success listener for event posts made by postEvent. It casts the response to a JSON object and
 * writes a log line with the event name and the time of success.
 */
package unnamed;

import org.json.JSONObject;

class LogSuccessListener implements ResponseListener
{

    final ServerCalls client;
    final JSONObject params;

    LogSuccessListener(ServerCalls serverCalls, JSONObject params)
    {
        client = serverCalls;
        this.params = params;
    }

    @Override
    public void onResponse(Object obj)
    {
        // The cast assumes the queue delivers a JSONObject; any other type throws here, before the
        // try below.
        onLogResponse((JSONObject)obj);
    }

    public void onLogResponse(JSONObject response)
    {
        try {
            // Example line: "ServerCalls-parked-log_call_success, 123". Reading "event" throws if
            // the key is absent, and the catch records it.
            mobi.valterex.sdk.common.LogWriter.write((new StringBuilder()).append("ServerCalls-").append(params.get("event")
            ).append("-log_call_success").append(", ").append(System.currentTimeMillis()).toString());
            mobi.valterex.sdk.common.Utils.log((new StringBuilder()).append("response:").append(response).toString());
        }
        catch (Exception exception) {
            mobi.valterex.sdk.common.LogWriter.writeException(exception);
        }
    }
}
