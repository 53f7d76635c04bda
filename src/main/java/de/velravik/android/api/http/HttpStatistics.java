/*
 * Holds per-URL traffic, request and TCP counters as public fields. reset clears them all and also
 * sets url to null.
 */
package de.velravik.android.api.http;

public class HttpStatistics {


	public    String  url = null;
	
	public    int     urlLen = 0;
	public    int     headerLen = 0;
	
	
	public    int     dataCounter = 0;
	public    int     requestCounter = 0;
	public    int     tcpCounter = 0;
	public    int     tcpCounterConnection = 0;
	public    int     successfulRequestCounter = 0;
	public    long    connectionReadDelay = 0;
	

	public HttpStatistics(String u) {
	     url = u;
	}
	public void reset() {
	    url = null;
		urlLen = 0;
		headerLen = 0;
		dataCounter = 0;
        requestCounter = 0;
	    successfulRequestCounter = 0;
	    connectionReadDelay = 0;
        tcpCounter = 0;
        tcpCounterConnection = 0;
	}
}
