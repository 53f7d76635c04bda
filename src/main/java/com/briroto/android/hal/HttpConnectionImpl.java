/*
 * Wraps one HttpURLConnection behind the GHttpConnection calls. A caller opens it with setUrl(),
 * configures timeouts, method and headers, supplies a body with setRequestData(), and sends it
 * with establish(). It then reads the status and body; the body is read from the stream once and
 * cached in fields. close() disconnects, handing that work to the thread pool when called on the
 * main looper. Nearly every method checks _connection for null and swallows errors, so calls made
 * before setUrl(), or after a failed one, quietly do nothing.
 */
package com.briroto.android.hal;

import android.os.Build;
import android.os.Looper;

import com.briroto.android.lib.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

class HttpConnectionImpl implements GHttpConnection
{
    /**
     * Disable Keep-Alive before Froyo
     */
    static
    {
        try
        {
            // On platforms older than Froyo the process-wide keep-alive property is turned off;
            // this runs once, when the class loads.
            if ( (Build.VERSION.SDK_INT) < (Build.VERSION_CODES.FROYO) )
            {
                System.setProperty("http.keepAlive", "false");
            }
        }
        catch (Throwable e) { }
    }

    public HttpConnectionImpl()
    {
    }

    //-----------------------------------------------------------------------------------------
    // GHttpConnection
    //-----------------------------------------------------------------------------------------

    /**
     * Create the HttpURLConnection object.
     * @param url URL to talk to.
     */
    @Override
    public void setUrl(String url)
    {
        try
        {
            Debug.log(Debug.INFO, "URL: \"" + url + "\"");
            // Check connectivity before making the outbound request
            if(!ConnectivityChecker.isConnected())
            {
                Debug.log(Debug.INFO, "[BrirotoHttpConnection.setUrl] Not connected");
                // Returning here leaves _connection as it was and skips the failure log below.
                return;
            }

            URL urlObj = new URL(url);
            // Create an HttpUrl Connection object.
            _connection = (HttpURLConnection)urlObj.openConnection();
            if (null != _connection)
            {
                // The hostname verifier is set right after opening, before any data is exchanged.
                applyHostnameVerifier(urlObj, _connection);
            }
        }
        catch(Throwable ex)
        {
            // Any failure, including a malformed URL, leaves no connection, and the check below
            // logs it.
            _connection = null;
        }

        // Print a message if unable to setup the connection
        if (_connection == null)
        {
            Debug.log(Debug.ERROR, "Failed to open URL: \"" + url + "\"");
        }
    }

    /**
     * Set the timeout to use when establishing the underlying connection.
     * @param time  Connection timeout in ms.
     */
    @Override
    public void setConnectTimeout(int time)
    {
        try
        {
            if (null != _connection)
            {
                // Values are in milliseconds and only matter if set before the connection is
                // actually made.
                _connection.setConnectTimeout(time);
            }
        }
        catch(Throwable ex)
        {
            // Ignore error.
        }
    }

    /**
     * Sets the read timeout to a specified timeout, in milliseconds.
     * @param time  Read timeout in ms.
     */
    @Override
    public void setReadTimeout(int time)
    {
        try
        {
            if (null != _connection)
            {
                _connection.setReadTimeout(time);
            }
        }
        catch(Throwable ex)
        {
            // Ignore error.
        }
    }

    /**
     * Configures the endpoint to follow redirects or not.
     * @param follow    Use 'true' to automatically follow redirects.
     */
    @Override
    public void setFollowRedirects(boolean follow)
    {
        try
        {
            if (null != _connection)
            {
                _connection.setInstanceFollowRedirects(follow);
            }
        }
        catch(Throwable ex)
        {
            // Ignore error.
        }
    }

    /**
     * Sets the request method type (2 for POST, 3 for PUT, 4 for DELETE, otherwise GET).
     * @param type
     */
    @Override
    public void setRequestMethod(int type)
    {
        try
        {
            if (_connection != null)
            {
                // The type is recorded only when a connection exists; otherwise methodType() keeps
                // its old value. The method has to be set before establish() opens the output
                // stream.
                _requestMethod = type;
                _connection.setDoInput(true);
                // Only POST (2) and PUT (3) enable output, which establish() needs to write a
                // body. DELETE (4) and any other value, including the default 1, disable it.
                if (2 == type)
                {
                    _connection.setDoOutput(true);
                    _connection.setRequestMethod("POST");
                }
                else if (3 == type)
                {
                    _connection.setDoOutput(true);
                    _connection.setRequestMethod("PUT");
                }
                else if (4 == type)
                {
                    _connection.setDoOutput(false);
                    _connection.setRequestMethod("DELETE");
                }
                else
                {
                    _connection.setDoOutput(false);
                    _connection.setRequestMethod("GET");
                }
            }
        }
        catch(Throwable ex)
        {
            // Ignore error.
        }
    }

    /**
     * Set a request property.
     */
    @Override
    public void setRequestHeader(String name, String value)
    {
        try
        {
            if (null != _connection)
            {
                _connection.setRequestProperty(name, value);
            }
        }
        catch(Throwable ex)
        {
            // Ignore error.
        }
    }

    @Override
    public void setCookie(String name, String value)
    {
        // TODO
        Helpers.logTODO();
    }

    @Override
    public void setRequestData(String data)
    {
        // Both fields are reset first, so null data or a failed encoding leaves an empty body.
        _requestData = null;
        _requestLength = 0;
        if (null != data)
        {
            try
            {
                // The length announced is in UTF-8 bytes, not characters, so a string of one
                // accented letter counts as 2.
                _requestData = data.getBytes("UTF-8");
                _requestLength = _requestData.length;
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
        }
    }

    @Override
    public void setRequestData(byte[] data, int length)
    {
        // The array is kept by reference, and establish() writes only its first length bytes.
        _requestData = data;
        _requestLength = length;
    }

    @Override
    public int methodType()
    {
        return _requestMethod;
    }

    @Override
    public void establish()
    {
        // With no connection nothing is sent. With no body nothing is written, and the request
        // goes out when the response is first asked for.
        if (null != _connection)
        {
            // Log the memory for debugging.
            DebugBase.logMemory(null);

            // Should we try to write the data?
            if (_requestLength > 0)
            {
                // Safety first.
                OutputStream stream = null;
                try
                {
                    // Announce the length of data to send.
                    if (null != _connection)
                    {
                        // Announcing the exact byte count lets the body stream without buffering,
                        // and it has to happen before the output stream is opened.
                        _connection.setFixedLengthStreamingMode(_requestLength);
                    }

                    // Open the stream and write the data to it.
                    stream = openOutputStream();
                    if (null != stream)
                    {
                        stream.write(_requestData, 0, _requestLength);
                        stream.flush();
                    }
                }
                // Log the exception.
                catch(Throwable ex)
                {
                    // The method returns nothing, so a failed write shows up only in the log and
                    // in the later response calls.
                    Debug.ex(ex, false);
                }
                // Finally close the stream.
                finally
                {
                    // Alright.. close up the data stream.
                    if (null != stream)
                    {
                        try
                        {
                            stream.close();
                        }
                        // Log the exception.
                        catch (Throwable ex)
                        {
                            Debug.ex(ex, false);
                        }
                        finally
                        {
                            stream = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the status code associated with the response.
     * @return HTTP code 200, 404 etc... 401 for a null authentication challenge, 0 if the
     * code could not be determined.
     */
    @Override
    public int getResponseCode()
    {
        Throwable ex = null;
        if (null != _connection)
        {
            // First try and get the response code as most gateways and HTTP stacks would.
            try
            {
                // The normal path, which also sends the request if establish() did not.
                return _connection.getResponseCode();
            }
            // Now try to parse the status header.
            catch (Throwable e)
            {
                ex = e;
                try
                {
                    // Fallback: a status header such as "404 Not Found" is split on spaces and its
                    // first token is parsed, giving 404. Results that are zero or negative are
                    // ignored.
                    String status = _connection.getHeaderField("status");
                    if (!Helpers.isEmpty(status))
                    {
                        int code = Helpers.parseInt(Helpers.strSplit(status, ' ').elementAt(0));
                        if (code > 0)
                        {
                            return code;
                        }
                    }
                }
                catch (Throwable ex2)
                {
                    Debug.ex(ex2, false);
                }
            }
        }

        // ex holds the failure from the first attempt. It stays null when there is no connection,
        // which leads to 0.
        if (null != ex)
        {
            // Check for the unauth response.
            if ( (ex.getClass().equals(IOException.class) ) && (Helpers.safeEquals(ex.getMessage(), "Received authentication challenge is null")) )
            {
                // Only an exception whose class is exactly IOException and that carries this
                // message maps to 401. Subclasses and other messages fall through to 0.
                return 401;
            }

            Debug.log(Debug.WARNING, "BrirotoHttpConnection.getResponseCode() threw "+ex.getMessage());
        }

       return 0;
    }

    /**
     * Fetch a response header by name.
     */
    @Override
    public String getResponseHeader(String headerName)
    {
        try
        {
            if (null != _connection)
            {
                return _connection.getHeaderField(headerName);
            }
        }
        catch(Throwable ex)
        {
            // Ignore error.
        }
        // Null both when there is no connection and when the lookup fails.
        return null;
    }

    @Override
    public String getCookie(String name)
    {
        // TODO
        Helpers.logTODO();
        return null;
    }

    /**
     * Return the response data as a string.
     * @return Response data.
     */
    @Override
    public String getResponseDataString()
    {
        // The decoded string is cached, so later calls return the same text without touching the
        // connection.
        if (_responseString != null)
        {
            return _responseString;
        }
        byte[] bytes = getResponseData();
        if (bytes != null)
        {
            // The bytes are turned into text with the platform default charset.
            _responseString = new String(bytes);
            return _responseString;
        }
        return null;
    }

    /**
     * Return the response data buffer, if any.
     * @return  Response data.
     */
    @Override
    public byte[] getResponseData()
    {
        // Read the data if we have not yet done so.
        if (!_responseRequested)
        {
            // The first call reads and caches the body. Later calls return the cached bytes, or
            // null if that read failed or the body was empty.
            readResponseData();
        }
        return _responseData;
    }

    @Override
    public int getResponseDataLength()
    {
        int len = 0;
        try
        {
            byte[] bytes = getResponseData();
            if (bytes != null)
            {
                len = bytes.length;
            }
            else if (null != _connection)
            {
                // With no body bytes, the declared Content-Length is returned instead, which is -1
                // when the server sent none.
                len = _connection.getContentLength();
            }
        }
        catch (Throwable ex)
        {
            Debug.ex(ex, false);
        }
        return len;
    }

    /**
     * Close and cleanup the underlying HTTP connection.
     */
    @Override
    public void close()
    {
        // Skip if there is no connection to close.
        if (null != _connection)
        {
            // Set when the disconnect has been handed to a worker thread, so this thread leaves
            // the connection in place.
            boolean stop = false;

            // Disconnect called in worker thread
            try
            {
                // On the main looper the close is queued on the thread pool. ConnectionCloser then
                // calls close() again from a worker thread, where this check fails and the
                // disconnect runs.
                if (Looper.myLooper() == Looper.getMainLooper() ) {
                    BrirotoThreadPool.instance().submit(new ConnectionCloser(this));
                    stop = true;
                }
            }
            catch ( Throwable e) { }

            // Also reached when submitting to the pool throws, so the disconnect then happens on
            // the calling thread.
            if(!stop)
            {
                try { _connection.disconnect(); } catch (Throwable e){}

                // After this, every method treats the object as having no connection.
                _connection = null;
            }
        }
    }

    //-----------------------------------------------------------------------------------------
    // Methods 
    //-----------------------------------------------------------------------------------------

    /**
     * Gets an output stream that could be used to write directly to
     * the connection.
     * @return  The output stream to use when writing to the connection directly.
     */
    private OutputStream openOutputStream()
    {
        // Skip if there is no connection to use.
        if (null != _connection)
        {
            // Get the actual output stream outputStream.
            try
            {
                return _connection.getOutputStream();
            }
            // Log the exception.
            catch(Throwable ex)
            {
                Debug.ex(ex, false);
            }
        }

        return null;
    }

    /**
     * Opens an input stream for the current connection.  If the Content-Encoding
     * is set to gzip, the input stream will be wrapped with a GZIPInputStream.
     * @return  An input stream for the current connection.
     */
    private InputStream openInputStream()
    {
        // Initialize the output.
        InputStream stream = null;

        // Skip if there is no connection to use.
        if (null != _connection)
        {
            // First try to get the good stream.
            try
            {
                // getInputStream() throws for error status codes, and the error stream below then
                // lets the body of a 4xx or 5xx reply still be read.
                stream = _connection.getInputStream();
            }
            catch(Throwable ex)
            {
                stream = null;
                Debug.ex(ex, false);
            }

            // Now if the "good" stream didn't work, at least try to get the bad
            // stream so we can see the response.
            if (null == stream)
            {
                Debug.log(Debug.WARNING, "Failed to get input stream.  Attempting to get error stream.");
                try
                {
                    stream = _connection.getErrorStream();
                    Debug.log(Debug.WARNING, "Error stream: " + ((null == stream) ? "null" : "not null"));
                }
                catch(Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }

            // Check if we should wrap with a GZIPInputStream.
            try
            {
                // The gzip wrapper is applied to whichever stream was obtained. If both were null,
                // the wrapper's constructor throws, the error is logged, and null is returned.
                String encoding = _connection.getHeaderField("Content-Encoding");
                if (!Helpers.isEmpty(encoding) && encoding.equalsIgnoreCase("gzip"))
                {
                    stream = new GZIPInputStream(stream);
                }
            }
            // Log the exception.
            catch(Throwable ex)
            {
                Debug.ex(ex, false);
            }
        }

        return stream;
    }

    /**
     * Read the response data buffer using the active connection.
     * @return  True if the response was read or was empty.
     */
    private boolean readResponseData()
    {
        int size;

        // Skip if there is no connection to read from, or we already have read it.
        if ((null == _connection) || _responseRequested)
        {
            // This also covers a second call, since the flag set below is never cleared.
            return false;
        }

        // Set the response requested flag to true.
        _responseRequested = true;

        // Safety first.
        InputStream stream = null;

        // Try to read the data.
        try
        {
            // If we know the length of data to expect, use it to size the read buffer.
            int contentLength = _connection.getContentLength();

            // A length of 0 skips reading entirely, while -1, meaning unknown, still reads until
            // the end of the stream.
            Debug.log(Debug.INFO, "Response content-length: " + contentLength);

            // Only read the data if it should exist.
            if (contentLength != 0)
            {
                // Open the stream once the size is determined.
                stream = openInputStream();

                // If the stream is not null, we should attempt to read the data.
                if (null != stream)
                {
                    // Buffer the incoming data.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    // Determine the buffer size to use, making sure that we have a reasonable
                    // allocation size.
                    int bufferSize = (contentLength <= 512) ? 1024 : Math.min(8*1024, contentLength*2);
                    // Staging size: lengths up to 512, including -1, use 1024; otherwise it is
                    // twice the length capped at 8192, so 3000 gives 6000 and 10000 gives 8192.
                    byte[] stageBuffer = new byte[bufferSize];

                    // Read the rest of the stream.
                    while((size = stream.read(stageBuffer, 0, stageBuffer.length)) >= 0)
                    {
                        // Write the data read to the buffer.
                        buffer.write(stageBuffer, 0, size);
                    }

                    // The count read can differ from the declared length, for instance after gzip
                    // decoding.
                    Debug.log(Debug.INFO, "Response bytes read: " + buffer.size());

                    // Persist the read data.
                    _responseData = buffer.toByteArray();

                    // Set the return code to true.
                    return true;
                }
            }
            else
            {
                // An empty response needs no reading.
                return true;
            }
        }
        // Log the exception.
        catch(Throwable ex)
        {
            // A failed read leaves _responseData null, and because the flag is already set it is
            // not retried.
            Debug.ex(ex, false);
        }
        // Finally close the stream.
        finally
        {
            // Close if not null if possible.
            if (null != stream)
            {
                try
                {
                    stream.close();
                }
                // Log the exception.
                catch (Throwable ex)
                {
                    Debug.ex(ex, false);
                }
                finally
                {
                    stream = null;
                }
            }
        }

        // Reached when no stream could be opened or the read threw.
        return false;
    }

    //-----------------------------------------------------------------------------------------
    // Public Static Methods
    //-----------------------------------------------------------------------------------------

    /**
     * Applies the browser-compatible hostname verifier to HTTPS connections.
     * @param url   URL that the connection is going to.
     * @param connection HttpUrlConnection that should be tweaked if necessary.
    */
    public static void applyHostnameVerifier(URL url, HttpURLConnection connection)
    {
        // Only HTTPS URLs are changed; the cast relies on such URLs opening an HttpsURLConnection.
        if(url.getProtocol().equalsIgnoreCase("https"))
        {
            ((HttpsURLConnection)connection).setHostnameVerifier(new BrowserCompatHostnameVerifier());
        }
    }

    //-----------------------------------------------------------------------------------------
    // Private Implementation
    //-----------------------------------------------------------------------------------------

    private HttpURLConnection _connection = null;
    /**
     * methodType() returns 1 until setRequestMethod() runs; setRequestMethod() would send this
     * value as GET.
     */
    private int _requestMethod = 1;
    private byte[] _requestData;
    /**
     * Number of bytes of _requestData to send; 0 means no body.
     */
    private int _requestLength;
    private byte[] _responseData = null;
    private String _responseString = null;
    /**
     * Set before the first read attempt and never reset, so the body is read at most once per
     * object.
     */
    private boolean _responseRequested;
}
