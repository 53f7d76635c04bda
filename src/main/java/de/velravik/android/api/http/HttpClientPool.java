/*
 * Hands out HttpClient objects with increasing ids from one static pool and keeps them in a list,
 * so callers can look them up, or close and drop them, by id. Every method that touches the list
 * is synchronized.
 */
package de.velravik.android.api.http;

import java.util.Vector;

public class HttpClientPool {
	/**
	 * Used when http.agent is unset; otherwise the constructor sets it to the agent length plus
	 * 14.
	 */
	public static int userAgentLength = 80; // assuming the real string is 66 chars long
	
	private static HttpClientPool instance = new HttpClientPool();
	
	private int idCnt = 1;
	private Vector<HttpClient> clients;
	
	/**
	 * Calculates rough header length of all User-Agent properties 
	 * which will be added after each http-request.
	 */
	private  HttpClientPool() {
		String userAgent = System.getProperty("http.agent");
		if ( userAgent != null ) {
			userAgentLength  = ( userAgent.length() + 14);
		}
		
		clients = new Vector<HttpClient>();
	}
	
	public static HttpClientPool getInstance() {
		return instance;
	}
	
	public synchronized HttpClient getNewClient() {
		// Once idCnt overflows to a negative value, resetting it to 0 keeps ids non-negative.
		if (idCnt < 0) {
			idCnt = 0;
		}
		HttpClient client = new HttpClient(idCnt++);
		clients.add(client);
		return client;
	}
	
	public synchronized HttpClient getClient(int id) {
		for(HttpClient client : clients) {
			if(client.getId() == id) {
				return client;
			}
		}
		
		return null;
	}
	
	public synchronized void removeClient(int id) {
		HttpClient client = getClient(id);
		if(client != null) {
			client.closeConnection();
			clients.remove(client);
			clients.trimToSize();
		}
	}
}
