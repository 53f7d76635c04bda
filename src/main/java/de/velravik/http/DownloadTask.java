/*
 * Runs HTTP requests on an AsyncTask background thread and reports each outcome to a
 * DownloadListener on the UI thread. Each start or send method builds a fresh HTTPTask, gives it
 * the shared header map, an optional caller object and an optional POST body, and executes it with
 * the URL. The task either buffers the response into a String or streams it into a file,
 * optionally resuming from the file's current length with a Range header. Timings, header sizes
 * and byte counts go to HttpStatisticsManager along the way. initSSL installs a default HTTPS
 * socket factory that first trusts the platform store and then falls back to a bundled keystore.
 */
package de.velravik.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import de.velravik.android.api.http.HttpStatisticsManager;
import de.velravik.config.BuildConfig;
import de.velravik.maptripapplib.R;
import de.velravik.util.FileUtil;
import de.velravik.util.Log;
import de.velravik.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Shortcut for starting an async {@link HTTPTask} download.
 */
public class DownloadTask {

    /**
     * Set after the first initSSL call even when no factory could be built, so later calls never
     * retry.
     */
    private static boolean sslInit = false;

    /**
     * Sizes the buffered stream wrappers and the chunk buffer used for file downloads.
     */
    private final int MAX_BUFFER_SIZE = 8 * 1024;

    /**
     * Takes the URL as its single parameter, publishes progress as (bytes so far, total) pairs and
     * returns the body text. Its setters must run before execute, and each instance runs once.
     */
    private class HTTPTask extends AsyncTask<String, Long, String> {

        /**
         * Opaque caller object handed back unchanged in the finished or error callback.
         */
        private Object data;
        /**
         * When non-null, the body is written to this file and the result string is null.
         */
        private String downloadPath = null;
        /**
         * Takes precedence over postDataRaw in fillPostData.
         */
        private Map<String,String> postData = null;
        private byte[] postDataRaw = null;
        /**
         * Receives the outer headerMap itself, so every task started from one DownloadTask shares
         * the same header entries.
         */
        private Map<String, String> map;
        /**
         * sendHttpRequest sets this to 404 before connecting and only later stores the real code.
         * A failure before a response is therefore reported as 404.
         */
        private int httpStatus = 500;
        /**
         * Forces the error callback even when a 2xx status was already stored.
         */
        private boolean exceptionOccured = false;

        public void setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
        }

        public void setObject(Object dat) {
            data = dat;
        }

        public void setPostData(Map<String,String> data) {
            this.postData = data;
        }

        public void setPostDataRaw(byte[] data) {
            this.postDataRaw = data;
        }

        public void addHeaders(Map<String, String> map) {
            this.map = map;
        }

        @Override
        protected void onPreExecute() {
            if(downloadListener != null) {
                downloadListener.downloadStarted();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Names the worker thread after the URL, so thread dumps show which request it serves.
            Thread.currentThread().setName("HTTPTask " + params[0]);
            return sendHttpRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Integer division groups codes by hundreds, e.g. 206/100 = 2 is success and 304/100 =
            // 3 is not. File downloads succeed with a null result.
            boolean httpResponseWasInOkRange = httpStatus / 100 == 2;

            if(downloadListener != null) {
                if(httpResponseWasInOkRange && !exceptionOccured) { 
                    downloadListener.downloadFinished(result, data);
                } else {
                    downloadListener.downloadError(httpStatus, data);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            if (downloadListener != null) {
                // The second value is the Content-Length, or -1 when the server sent none or it
                // was not numeric.
                downloadListener.downloadProgress(values[0], values[1]);
            }
        }

        /**
         * Splits the Content-Type on semicolons and keeps the text after a case-insensitive
         * "charset=". For example "text/html; charset=UTF-8" yields "UTF-8". The last charset
         * token wins, and the result is null for a null header or when no charset is present.
         */
        private String getEncoding(String contenttype) {
            String encoding = null;
            if (contenttype != null) {
                String[] tokens = contenttype.split(";");
                for (String token : tokens) {
                    token = token.trim();
                    if (token.toLowerCase().startsWith("charset=")) {
                        encoding = token.substring("charset=".length());
                    }
                }
            }
            return encoding;
        }

        /**
         * Synchronized on the task instance. Stores the status and exception flag in fields, which
         * onPostExecute reads afterwards.
         */
        private synchronized String sendHttpRequest(String urlString) {

            int len;
            exceptionOccured = false;
            HttpURLConnection urlConn = null;
            if (BuildConfig.isDebug()) Log.i("DownloadTask", "sendHttpRequest " + urlString);

            try
            {

                // Start time for the connection-delay statistic logged after the request is sent.
                long lastRequestCreatedTime = System.currentTimeMillis();

                HttpStatisticsManager.logRequestStart(urlString);

                httpStatus = 404;
                URL url = new URL(urlString);
                urlConn = (HttpURLConnection)url.openConnection();

                if(urlConn == null){
                	HttpStatisticsManager.logRequest(urlString, false);
                	return null;
                }                
                
                int headerLen = 0;
				if (map != null) {
					Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
	                while(it.hasNext()) {
	                	Map.Entry<String, String> m = it.next();
						String key = m.getKey();
						String value = m.getValue();
						headerLen += key.length();
						headerLen += value.length() + 4;
		                if (BuildConfig.isDebug()) Log.i("DownloadTask", "header key: " + key + " value: " + value);
	                    urlConn.setRequestProperty(key, value);
	                }
				}	            
				HttpStatisticsManager.logHeaderBytes(urlString, headerLen);
				urlConn.setConnectTimeout(DOWNLOAD_TIMEOUT);
				urlConn.setReadTimeout(DOWNLOAD_TIMEOUT);
	            // Either writes a POST body or calls connect(), so the request goes out here. For
	            // file downloads this first connection is only used to read Content-Length.
	            fillPostData(urlConn, urlString);
		            
				HttpStatisticsManager.logConnectionReadDelay(urlString, System.currentTimeMillis() - lastRequestCreatedTime);
		            
				BufferedInputStream in = null;

				if(downloadPath == null) {
					in = new BufferedInputStream(urlConn.getInputStream(), MAX_BUFFER_SIZE);
				} else {

					// Without resume, the old file is deleted so the RandomAccessFile starts empty
					// and filePos is 0.
					if (!doResume) {
						FileUtil.deleteFile(new File(downloadPath));
					}

					RandomAccessFile out = new RandomAccessFile(downloadPath, "rw");
					try {
					// Positions at the end of any existing data, so writes append to a partial
					// file.
					long filePos = out.length();
					out.seek(filePos);

					long contentLength = -1;
					long bytesDownloaded = filePos;
					try {
						// Long.parseLong throws NumberFormatException for a missing (null) header
						// as well, leaving -1.
						contentLength = Long.parseLong(urlConn.getHeaderField("Content-Length"));
					} catch (NumberFormatException e) {
						// ignore
					}

					// Content-Length here comes from the first, non-range request, i.e. the full
					// size. An unknown size aborts with status 404, and a file already that long
					// counts as complete with status 200.
					if (doResume) {
						if (contentLength == -1) {
							return null;
						} else if (contentLength == bytesDownloaded){
							httpStatus = 200;
							return null;
						}
					}

					// Opens a fresh connection because request properties such as Range cannot be
					// set on a connection that is already connected.
					urlConn.disconnect();
					urlConn = (HttpURLConnection) url.openConnection();
					if(urlConn == null) {
						return null;
					}

					urlConn.setConnectTimeout(DOWNLOAD_TIMEOUT);
					urlConn.setReadTimeout(DOWNLOAD_TIMEOUT);
					// Headers are reapplied because the new connection starts without them. They
					// are not counted in the statistics again, and no POST body is sent on this
					// request.
					if (map != null) {
						for (Map.Entry<String, String> m : map.entrySet()) {
							urlConn.setRequestProperty(m.getKey(), m.getValue());
						}
					}
					if (doResume) {
						// E.g. 1000 bytes already on disk gives "bytes=1000-".
						urlConn.setRequestProperty("Range", "bytes=" + bytesDownloaded + "-");
					}
					urlConn.connect();		

					httpStatus = urlConn.getResponseCode();
					// A non-2xx answer returns with that code stored and leaves the file
					// untouched.
					if(httpStatus / 100 != 2) {
						return null;
					}
					// A plain 200 instead of 206 means the server ignored the range and sends the
					// whole body. setLength(0) also moves the file pointer back to 0, so writing
					// restarts from the beginning.
					if (doResume && httpStatus == HttpURLConnection.HTTP_OK) {
						out.setLength(0);
						bytesDownloaded = 0;
					}

					in = new BufferedInputStream(urlConn.getInputStream(), MAX_BUFFER_SIZE);

					byte[] b = new byte[MAX_BUFFER_SIZE];
					// Cancellation is checked only after each chunk is written, so the chunk just
					// read is kept but not reported as progress.
					while ((len = in.read(b))!=-1) {
						out.write(b,0,len);

						if(isCancelled()) {
							break;
						}

						bytesDownloaded += len;
						publishProgress(bytesDownloaded, contentLength);
					}			

					// File mode always returns null. Success is judged only from httpStatus in
					// onPostExecute.
					return null;
					} finally {
						// Closes the file on every exit, including the early resume returns.
						out.close();
					}
				}

				// read only buffered, if no path to a file is defined:
				httpStatus = urlConn.getResponseCode();

				// The buffered path needs exactly 200. Any other code returns null and stays in
				// httpStatus for onPostExecute.
				if(httpStatus != 200) {
					HttpStatisticsManager.logRequest(urlString, false);
					return null;
				} else {
					HttpStatisticsManager.logRequest(urlString, true);
				}		
				
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				BufferedOutputStream out = new BufferedOutputStream(byteOut, MAX_BUFFER_SIZE);

				if (out != null) {
					len = StreamUtils.copy(in, out);
					out.flush();

                    HttpStatisticsManager.logBytes(urlString, len);

                    // Decodes with the declared charset, or the platform default when none is
                    // given. An unknown charset name throws, which the catch below turns into an
                    // error callback.
                    String encoding = getEncoding(urlConn.getContentType());
                    if (encoding != null) {
                        return byteOut.toString(encoding);
                    } else {
                        return byteOut.toString();
                    }
                }

                return null;
            } catch (Exception e) {
                // Any exception, including timeouts and malformed URLs, ends here with a null
                // result.
                exceptionOccured = true;
                e.printStackTrace();
                return null;
            } finally {
                // Disconnects whichever connection is current, including the second one opened for
                // file downloads.
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            }
        }

        /**
         * Joins the entries as key=value pairs separated by "&", in map iteration order. Only
         * values are URL-encoded, e.g. {a="x y"} becomes "a=x+y". The body is encoded with the
         * platform default charset. The fixed length must be set before getOutputStream opens the
         * stream.
         */
        protected void fillPostData(HttpURLConnection urlConn, String urlString) throws UnsupportedEncodingException,
                ProtocolException, IOException {
            if (this.postData != null) {
                String postString = "";
                for (String key : this.postData.keySet()){
                    if (postString.length() != 0) {
                        postString += "&";
                    }
                    String value = this.postData.get(key);
                    postString += key + "=" + URLEncoder.encode(value, "UTF-8");
                }
                byte[] postByte = postString.getBytes();
                urlConn.setDoOutput(true);
                urlConn.setRequestMethod("POST");
                urlConn.setFixedLengthStreamingMode(postByte.length);
                HttpStatisticsManager.logBytes(urlString, postByte.length);

                DataOutputStream writer = new DataOutputStream(urlConn.getOutputStream());

                writer.write(postByte, 0, postByte.length);
                writer.flush();
                writer.close();
                this.postData = null;
            } else if (this.postDataRaw != null) {

                byte[] postByte = postDataRaw;

                urlConn.setDoOutput(true);
                urlConn.setRequestMethod("POST");
                urlConn.setFixedLengthStreamingMode(postByte.length);
                HttpStatisticsManager.logBytes(urlString, postByte.length);

                DataOutputStream writer = new DataOutputStream(urlConn.getOutputStream());

                writer.write(postByte, 0, postByte.length);
                writer.flush();
                writer.close();
                this.postData = null;
            } else { 
                // With no body the request is sent as configured, which is GET unless something
                // else changed the method.
                urlConn.connect();
            }
        }
    }

    /**
     * Replaces the form body with a multipart upload holding a PNG image, a message text and a
     * submit field. Its fillPostData never reads postData.
     */
    private class HTTPAccessDownloadTask extends HTTPTask {

        private Bitmap mImage;
        private String mUserText;

        public HTTPAccessDownloadTask(Bitmap image, String userText) {
            super();
            mImage = image;
            mUserText = userText;
        }

        protected void fillPostData(HttpURLConnection urlConn, String urlString) throws UnsupportedEncodingException,
        ProtocolException, IOException {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect.
            mImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();

            // Each part delimiter is two dashes followed by the boundary declared in the
            // Content-Type header below. The final delimiter also ends with two dashes.
            String postStringPrefix = "-----------------------------9783473711949462965466050476\r\n";
            postStringPrefix += "Content-Disposition: form-data; name=\"uploadFile\"; filename=\"Icon_WebNavi.jpg\"\r\n";
            postStringPrefix += "Content-Type: image/png\r\n\r\n";

            // The leading CRLF ends the binary image part before the message and submit parts
            // follow.
            String postStringSuffix = "\r\n";
            postStringSuffix += "-----------------------------9783473711949462965466050476\r\n";
            postStringSuffix += "Content-Disposition: form-data; name=\"message\"\r\n\r\n";
            postStringSuffix += mUserText + "\r\n";

            postStringSuffix += "-----------------------------9783473711949462965466050476\r\n";
            postStringSuffix += "Content-Disposition: form-data; name=\"submit\"\r\n\r\n";
            postStringSuffix += "Submit\r\n";

            postStringSuffix += "-----------------------------9783473711949462965466050476--\r\n";

            byte[] postBytePrefix = postStringPrefix.getBytes("UTF-8");
            byte[] postByteSuffix = postStringSuffix.getBytes("UTF-8");

            urlConn.setDoOutput(true);
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------9783473711949462965466050476");
            // Must equal the exact number of bytes written below, or the fixed-length stream
            // rejects the body.
            urlConn.setFixedLengthStreamingMode(postBytePrefix.length+postByteSuffix.length+imageBytes.length);

            DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());

            dos.write(postBytePrefix, 0, postBytePrefix.length);
            dos.write(imageBytes, 0, imageBytes.length);
            dos.write(postByteSuffix, 0, postByteSuffix.length);
            dos.flush();

            dos.close();
        }
    }

    /**
     * Holds only the most recently started task, and stopDownload cancels only that one.
     */
    private HTTPTask task;
    private DownloadListener downloadListener;
    private boolean doResume = false;
    /**
     * Shared by reference with every task started from this instance.
     */
    private Map<String, String> headerMap = new HashMap<String, String>();
    /**
     * Milliseconds, applied to both the connect and read timeouts, so 15000 allows 15 seconds
     * each. It is read when a task runs.
     */
    private int DOWNLOAD_TIMEOUT = 15000;

    public DownloadTask(DownloadListener downloadListener) {
        task = null;
        this.downloadListener = downloadListener;
        // Disables HTTP keep-alive for the whole process, not just for this instance.
        System.setProperty("http.keepAlive", "false");
    }

    public static void initSSL(Context context) {
        if (!sslInit) {

            SSLSocketFactory factory = ignoreSslSocketFactory(context);
            if (factory != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            }

            sslInit = true;
        }
    }

    public void addHeader(String key, String value) {
        headerMap.put(key, value);
    }

    public void setDownloadTimeout(int timeout) {
        DOWNLOAD_TIMEOUT = timeout;
    }

    public void startDownload(String url) {
        startDownload(null, url);
    }

    public void startDownload(Object data, String url) {
        task = new HTTPTask();
        task.setObject(data);
        task.addHeaders(headerMap);
        task.execute(url);
    }

    public void startDownload(Object data, String url, String filePath) {
        task = new HTTPTask();
        task.setDownloadPath(filePath);
        task.addHeaders(headerMap);
        task.execute(url);
    }

    public void sendPost(Object data, String url, Map<String, String> postData) {
        task = new HTTPTask();
        task.setObject(data);
        task.setPostData(postData);
        task.addHeaders(headerMap);
        task.execute(url);
    }

    public void sendPostRaw(Object data, String url, byte[] postData) {
        task = new HTTPTask();
        task.setObject(data);
        task.setPostDataRaw(postData);
        task.addHeaders(headerMap);
        task.execute(url);
    }

    public void sendAccessPost(Object data, String url, Map<String, String> postData, Bitmap image, String userNote) {
        task = new HTTPAccessDownloadTask(image, userNote);
        task.setObject(data);
        task.setPostData(postData);
        task.addHeaders(headerMap);
        task.execute(url);
    }

    /**
     * Read from the outer field by the background thread when a file download runs.
     */
    public void setResumeDownload(boolean resume) {
        doResume = resume;
    }

    public void stopDownload() {
        // cancel(true) may interrupt the worker. AsyncTask then skips onPostExecute, so the
        // listener gets neither a finished nor an error callback.
        if(task != null) task.cancel(true);
    }

    /**
     * Builds a factory that trusts only the bundled keystore. Any failure is rethrown as an
     * AssertionError.
     */
    private static SSLSocketFactory newSslSocketFactory(Context context) {
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(R.raw.sslkeystore);
            try {
                trusted.load(in, "<keystore-password>".toCharArray());
            } finally {
                in.close();
            }

            String tmfAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(trusted);

            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), new SecureRandom());
            return ctx.getSocketFactory();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A null keystore makes the factory use the platform's default trust store. Returns the first
     * X509 manager found, or null.
     */
    private static X509TrustManager findX509TrustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

    /**
     * Returns null on any failure, and initSSL then keeps the existing default factory.
     */
    private static SSLSocketFactory ignoreSslSocketFactory(Context context) {

        SSLContext ctx = null;
        SSLSocketFactory factory = null;
        try {
            final X509TrustManager platformTrust = findX509TrustManager(null);
            if (platformTrust == null) {
                return null;
            }

            X509TrustManager bundled = null;
            // If the bundled keystore cannot be loaded, bundled stays null and only platform trust
            // applies.
            try {
                KeyStore trusted = KeyStore.getInstance("BKS");
                InputStream in = context.getResources().openRawResource(R.raw.sslkeystore);
                try {
                    trusted.load(in, "<keystore-password>".toCharArray());
                } finally {
                    in.close();
                }
                bundled = findX509TrustManager(trusted);
            } catch (Exception e) {
                // ignore
            }
            final X509TrustManager bundledTrust = bundled;

            // Issuer lists and client checks delegate to the platform manager alone.
            final TrustManager[] certs = new TrustManager[] { new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return platformTrust.getAcceptedIssuers();
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                    platformTrust.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                    // The platform check runs first. Only a chain it rejects is offered to the
                    // bundled store, and without one the original exception is rethrown.
                    try {
                        platformTrust.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        if (bundledTrust == null) {
                            throw e;
                        }
                        bundledTrust.checkServerTrusted(chain, authType);
                    }
                }
            } };

            ctx = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is presented.
            ctx.init(null, certs, new SecureRandom());
            factory = ctx.getSocketFactory();
        } catch (Exception e) {
            // ignore
        }

        return factory;
    }

}
