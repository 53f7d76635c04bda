package de.velravik.android.api.http;

import de.velravik.android.api.internal.Log;
import de.velravik.config.BuildConfigAPI;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class HttpClient {
	private static final int CONNECTION_ERROR = -3;
	private static final int DEFAULT_TIMEOUT = 30000;

	private BufferedInputStream in = null;
	private HttpURLConnection urlConn = null;
	

	private String  urlString;
	private static int activeConnectionCnt = 0;
	

	/** Set this to true for some testing according activity */
	private static boolean  simulateBadConnection  = false;
	/** Number of established connections. */
	private static int      connectionCounter = 0;
		
	private int      statusCode  = -1;
	private boolean  isConnected = false;
	
	/** Length of {@link #in} read buffer. */
	private final int MAX_BUFFER_SIZE = 8192;  
	
	private String   currentUrl = null;
	private int      totalLength = 0;
	private boolean  isGZIPConnection = false;
	private boolean  simulateSlowNetwork = false;
	

	private int contentLength = -1;
	private int transferLength = -1;
	
	private int headerLen = 0; 

	private final int id;
	
	private long connectionOpenTime = 0;
	private Vector<String> headerKey;
	private Vector<String> headerValue;
	
	private boolean gotException = false;

	private byte[] postData;

	private Map<String, String> map = new HashMap<String, String>();

	public HttpClient(int id) {
		this.id = id;
		headerKey = new Vector<String>();
		headerValue = new Vector<String>();
		postData = null;
	}

	public int getId() {
		return id;
	}

	public void addHeader(String key, String value) {
		removeHeader(key);
		map.put(key, value);
	}

	public void removeHeader(String key) {
		if (map.containsKey(key))
			map.remove(key);
	}

	public void removeAllHeaders() {
		map.clear();
	}

	
	private static void doSimulateBadConnection(Boolean val) {
	    simulateBadConnection = val;
	}
	
	/**
	* Open a HTTP connection to read the provided URL content.
	* @param urlStr The URL string to open
	* @param connectTimeout Connection timeout in milliseconds
	* @param readTimeout Read timeout in milliseconds
	* @return <code>true</code> if we have a valid connection and the URL string returned
	*         data.
	*/
    public boolean openConnection(final String urlStr, int connectTimeout,
            int readTimeout) {
            Thread.currentThread().setName("MaptripHttpClient " + urlStr);
            
            headerLen = 0;
            contentLength = -1;
            transferLength = -1;
            statusCode = -1;
            in = null;
            totalLength = 0;
            isGZIPConnection = false;
            gotException = false;

            headerKey.clear();
            headerValue.clear();

            urlString = urlStr;
            
            Log.i("HTTPClient", "openConnection: " + urlString );
            
            if(urlString != null) {
                // Only spaces are escaped; other characters in the url must already be encoded.
                urlString = urlString.replace(" ", "%20");
            }
            
            currentUrl = urlString;
            
            
            try {
            	URL url = new URL(urlString);            
            	
	            // disable keep-alive connections
	            System.setProperty("http.keepAlive", "false");
			
	            HttpStatisticsManager.logRequestStart(currentUrl);
	            connectionOpenTime = System.currentTimeMillis();
	            
	            HttpURLConnection.setFollowRedirects(true);
	
	            urlConn = (HttpURLConnection)url.openConnection();
	            
	            if (urlConn == null) {
	                    return false;
	            }
	            
	            
	            
	            // Counted as soon as the connection object exists; closeConnection decrements it
	            // whenever urlConn is non-null, which keeps the count balanced even if a later
	            // step fails.
	            activeConnectionCnt++;
	            
	            urlConn.setUseCaches(false);
	
	            Set<Map.Entry<String, String>> m = map.entrySet();
	            Iterator<Map.Entry<String, String>> i = m.iterator();
	            while(i.hasNext()){
		            Map.Entry<String, String> e = i.next();
		            String key = e.getKey();
		            String value = e.getValue();
		            urlConn.setRequestProperty (key, value);
		            headerLen += key.length();
		            headerLen += value.length();
		            // Header bytes are estimated, not measured: name plus value plus 4 for the
		            // colon, space and line end.
		            headerLen += 4; // ": " & CR&LF
	            };
				
	            
	        	headerLen += HttpClientPool.userAgentLength;
				
	            urlConn.setRequestProperty ("Accept-Encoding", "gzip");
	            // Fixed estimate for the Accept-Encoding line added just above.
	            headerLen += 23;
	            
	            HttpStatisticsManager.logHeaderBytes(urlString, headerLen);
	            
	            // Headers apply to one request only and must be added again before the next open.
	            removeAllHeaders();
	
	            // apply default timeouts
	            if (connectTimeout <= 0)
	                        connectTimeout = DEFAULT_TIMEOUT;
	            if (readTimeout <= 0)
	                    readTimeout = DEFAULT_TIMEOUT;
	            
	            urlConn.setConnectTimeout(connectTimeout); 
	            urlConn.setReadTimeout(readTimeout);
	            
	            if(postData != null) {
		            urlConn.setDoOutput(true);			
		            urlConn.setRequestMethod("POST");
	
		            // Fixed length streaming needs the exact body size; postData is cleared after
		            // sending, so the next open is a GET unless new data is set.
		            urlConn.setFixedLengthStreamingMode(postData.length);
		            
		            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
		            wr.write(postData, 0, postData.length);		 
		            
		            wr.flush();
		            wr.close();
		            
		            HttpStatisticsManager.logBytes(urlString, postData.length);
		            postData = null;
	            } else {
		            urlConn.connect();
	            }
	            
	
	            connectionCounter++;
	            Log.d("HTTP", "active connections "+activeConnectionCnt);
				Log.d("HTTP", "Connection "+urlString+ "established #" + connectionCounter);
				
	            
	    		statusCode = urlConn.getResponseCode();
				Log.d("HTTPClient", "openConnection statusCode: " + statusCode + "  " + currentUrl );
	    		
	    		if ( simulateBadConnection && (connectionCounter%4) == 0 ) {
	    			// fake a error on each fourth connection
	    			statusCode = 404;
	    			throw new RuntimeException( "simulateBadConnection" );
	    		}
	    		
	            simulateSlowNetwork = simulateBadConnection; // also simulate slow connection
	            	
				
				// Any status outside 2xx is routed through the catch block, so it returns false
				// and logs a failed request.
				if ( (statusCode/100) != 2 /* 200 = HTTP ok */) {
					throw new RuntimeException( "no status code 2xx" );
				}
				
				if ( simulateSlowNetwork) {
					if ( (connectionCounter%2) == 0 ) {
						// wait longer than the connect timeout
						Thread.sleep(connectTimeout + 1000);
					} else {
						// wait just below the connect timeout
						Thread.sleep(connectTimeout - 1000);
					}
				}
	            
	            
	            
	    		// headerLen is reused here to count received header bytes, logged separately from
	    		// the sent ones.
	    		headerLen   = 0;
	    		Log.d("HTTPClient", "openConnection get headers " + currentUrl );
	    		int cnt = 0;
	    		String value;
	    		// Index 0 usually has a null key (the status line) but a non-null value, so the
	    		// loop continues; it ends at the first null value.
	    		do {
	    		        value  = urlConn.getHeaderField (cnt);
	    			String key    = urlConn.getHeaderFieldKey (cnt);
					cnt++;				

	    			if ( (key != null) && (value != null) ) {
						headerKey.add(key);
						headerValue.add(value);
						
						headerLen += key.length();
						headerLen += value.length();
						headerLen                += 4; // ": " & CR&LF
		    			
						if ( key.equalsIgnoreCase("X-iw-Content-Len") ) {
							try {
								contentLength = Integer.parseInt( value );
							} catch (Exception e2) {
								// ignore invalid value
							}
						}
						
						if ( key.equalsIgnoreCase("X-Iw-Transfer-Len") ) {
							try {
			                			transferLength = Integer.parseInt( value );
			                		} catch (Exception e2) {
			                			// ignore invalid value
			                		}
						}
					}
				} while(value != null);
			HttpStatisticsManager.logHeaderBytes(urlString, headerLen);
			// check if content is gzip encoded
				String encodingType = urlConn.getContentEncoding ();
		            if ( encodingType != null ){
		            	isGZIPConnection = encodingType.equalsIgnoreCase ("gzip");
				}
		    		
		    InputStream inputStream=urlConn.getInputStream();


			// Gzip is unwrapped here, so read returns decoded bytes while traffic counts must use
			// the transferred size.
			if(isGZIPConnection) {
		    		inputStream = new GZIPInputStream(inputStream);
		        }

			in = new BufferedInputStream(inputStream, MAX_BUFFER_SIZE);
			
			isConnected = true;
			
			long connectionTime = System.currentTimeMillis();
			HttpStatisticsManager.logConnectionReadDelay(urlString, (connectionTime - connectionOpenTime));
			if(isGZIPConnection) {
		    	Log.d("HTTPClient", "GZIP "+currentUrl+" transferLength: "+transferLength);
		    	// For gzip the transferred byte count is logged once here, from the custom header
		    	// if present, otherwise from the content length.
		    	if(transferLength > 0) {
		    		HttpStatisticsManager.logBytes(urlString, transferLength);
		    	} else {
		    		HttpStatisticsManager.logBytes(urlString, urlConn.getContentLength());
		    	}
		    }
		} catch (Exception e) {
			gotException = true;
			HttpStatisticsManager.logRequest(urlString, false);
			e.printStackTrace();
		    return false;
	    }
		Log.d("HTTPClient", "openConnection ready for reading " + currentUrl );
		return true;
}
	/**
	* Close a HTTP connection to the provided URL.
	*/
	public void closeConnection() {

		// A request counts as successful only if it connected and no exception occurred during
		// open or read.
		if (!gotException && isConnected) {
			HttpStatisticsManager.logRequest(urlString, true);
		}
		HttpStatisticsManager.logConnectionClosed(currentUrl);
		isConnected         = false;


		if (in != null) {
			try {
				in.close ();
		    	} catch (Exception exc) {
				exc.printStackTrace();
		    	}
			in = null;
		}

		if (urlConn != null) {
			activeConnectionCnt--;
			Log.d("HTTPClient", "Conection closed #" + connectionCounter + " " + currentUrl );
            		try {
            		    // Closing the connection's own stream as well releases it even if in was
            		    // never created.
            		    InputStream urlinStream  = urlConn.getInputStream();
            		    if (urlinStream != null) {
                        		urlinStream.close();
            		    }
            		} catch (Exception no) {
            		}
            		
            		urlConn.disconnect();
            		urlConn = null;
		}
	}

	/**
	 * Get the connection HTTP status code
	 * @return The HTTP status code
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Copies the received HTTP headers into local arrays; the passed arrays
	 * are not filled. Use {@link #getHeaderKey(int)} and
	 * {@link #getHeaderValue(int)} to read single headers.
	 * @param strHeaderKey  Header field buffer (unused).
	 * @param strHeaderValue Header value buffer (unused).
	 * @return always <code>true</code>.
	 */
	public boolean getHeader(String[] strHeaderKey, String[] strHeaderValue) {

		// These assignments only rebind the local parameters; the caller's arrays are never
		// filled.
		strHeaderKey    = headerKey.toArray(new String[headerKey.size()]);
		strHeaderValue  = headerValue.toArray(new String[headerValue.size()]);
	
		return true;
	}

	public String getHeaderKey(int index) {
		return (index >= headerKey.size()) ? null : headerKey.elementAt(index);
	}
	public String getHeaderValue(int index) {
		return (index >= headerValue.size()) ? null : headerValue.elementAt(index);
	}
	public int getHeaderLen() {
		// Returns the number of received headers, not a byte length.
		return ( headerKey == null ) ? -1 : headerKey.size();
	}

	/** 
	 * Read data from the connection to HTTP server that was specified in 
	 * {@link #openConnection(String, int, int)}. If 
	 * {@link #closeConnection()} is triggered in between, then return value 
	 * will be {@link #CONNECTION_ERROR}
	 * @param buffer   Buffer for storing the read data. Will be filled by 
	 *                  the callee.
	 * @param offset Offset in buffer where to start data copy
	 * @param len   Maximum number of bytes to read.
	 * @return Number of read bytes. Possible errors are:<br>
	 *         <code>CONNECTION_ERROR</code> - Connection error during read or connection closed<br>
	 *         <code>-1</code> - End of stream<br>
	 *          <code>>0</code> - Number of read bytes
	 */
	public int read(byte[] buffer, int offset, int len) {

		int bytesRead = CONNECTION_ERROR;

		if (!isConnected) {
			return CONNECTION_ERROR;
		} 
		
		try {
	   		if (in != null) {
	   			
   				if ( simulateSlowNetwork ) {
          				// simulate slow network
    					try {
    						Thread.sleep(1000);
    					} catch(InterruptedException ex) {
    						// ignore
    					}
    					
    					// In slow network simulation each read waits one second and returns at
    					// most 500 bytes.
    					if ( len > 500 ) {
    						len = 500;
    					}
    				}
	   			
	   			bytesRead = in.read(buffer, offset, len);
	   			
	   			if(bytesRead > 0) {
	   				totalLength += bytesRead;
	   			}
	   			
				// Gzip traffic was already counted at open, so only non-gzip reads and end or
				// error values are logged here.
				if ( isGZIPConnection && bytesRead >= 0 ) {
					// we traffic accounting manually for gzip; 
				} else {
		    			HttpStatisticsManager.logBytes(currentUrl, bytesRead);
				}
		    			
	      			Log.v("HTTPClient", "http " + id + " read offset " + offset + " len " + len + " got " + bytesRead + " total " + totalLength + " content-len " + urlConn.getContentLength());

				// X-iw-Content-Len bounds the expected total; exceeding it is only reported in
				// debug builds, and reading continues.
				if ( contentLength > -1  &&  totalLength > contentLength  &&  bytesRead > 0 ) {
					int diff = totalLength - contentLength;
					if ( BuildConfigAPI.isDebug() ) {
						Log.w("HTTPClient", "read too much data diff: " + diff + " url: " + currentUrl );
					}
				}
	   		}
	   		
		} catch (IOException ex) {
			if ( !gotException ) {
				// read may be called repeatedly after an exception; log the failure only once
				HttpStatisticsManager.logRequest(urlString, false);
			}
			gotException = true;
			bytesRead = CONNECTION_ERROR;	
		}

		return bytesRead;
	}
	
	public void setPostData(byte data[]) {
		this.postData = data;
	}
}
