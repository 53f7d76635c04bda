/*
 * Lazily created singleton that owns at most one socket and forwards server announcements to one
 * listener. init opens the socket only if none exists, so repeated calls only swap the listener.
 * uninit closes the socket and clears both fields. After that, incoming messages are dropped and
 * sendOLRInfo does nothing until init runs again.
 */
package de.velravik.websocket;

import android.content.Context;

import com.briroto.android.ws.GWebSocket;
import com.briroto.android.ws.GWebSocketListener;
import com.briroto.android.ws.WebSocketFactory;

import de.velravik.maptripapplib.R;
import de.velravik.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket connection to the route server (setting server_websocket). The server announces OpenLR
 * route data with a text message {"url": "..."}; the app answers {"olr": true|false} once it has
 * (not) loaded it.
 */
public class WebSocketDataHandler implements GWebSocketListener {

	private static final String TAG = "WebSocketDataHandler";

	private static WebSocketDataHandler instance = null;

	private GWebSocket webSocket = null;
	private WebSocketDataHandlerListener listener;

	public static WebSocketDataHandler Instance() {
		if (instance == null) {
			instance = new WebSocketDataHandler();
		}
		return instance;
	}

	public void init(Context context, WebSocketDataHandlerListener listener) {
		this.listener = listener;
		if (webSocket == null) {
			webSocket = WebSocketFactory.createWebSocket();
			webSocket.open(context.getString(R.string.server_websocket), this);
		}
	}

	public void uninit() {
		if (webSocket != null) {
			webSocket.close();
			webSocket = null;
		}
		listener = null;
	}

	/**
	 * Tells the server whether the announced OpenLR data was loaded.
	 */
	public void sendOLRInfo(boolean success) {
		if (webSocket != null) {
			// Concatenating a boolean yields true or false, so the text is JSON such as {"olr":
			// true}.
			webSocket.send("{\"olr\": " + success + "}");
		}
	}

	@Override
	public void connected(GWebSocket ws) {
		Log.i(TAG, "connected");
	}

	@Override
	public void disconnected(GWebSocket ws) {
		Log.i(TAG, "disconnected");
	}

	@Override
	public void failed(GWebSocket ws, int status) {
		Log.e(TAG, "failed " + status);
	}

	@Override
	public void messageReceived(GWebSocket ws, String text) {
		try {
			// getString throws JSONException both for text that is not JSON and for an object
			// without "url". Anything other than an announcement is therefore only logged.
			String url = new JSONObject(text).getString("url");
			if (listener != null) {
				listener.newOLRAvailable(url);
			}
		} catch (JSONException e) {
			Log.w(TAG, "unknown message " + text);
		}
	}

	@Override
	public void messageReceived(GWebSocket ws, byte[] binary) {
		Log.w(TAG, "binary message ignored");
	}
}
