package de.velravik.websocket;

/**
 * Told when the server announces new OpenLR route data.
 */
public interface WebSocketDataHandlerListener {

	/**
	 * @param url address to download the OpenLR data from
	 */
	public void newOLRAvailable(String url);
}
