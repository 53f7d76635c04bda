/*
 * Static bridge between a native library and the Android side of the API. The declared native
 * methods push Java events into native code, such as GPS and compass updates, XML parse events,
 * timer timeouts and profiler control. The public static methods are the calls the native side
 * makes into Java: pooled HTTP clients addressed by integer ids, XML and image decoding, license
 * crypto and device ids, display metrics, and running callbacks on the GL thread. Most of them go
 * through ApiHelper.Instance() and fall back to an empty string, zero or doing nothing when it is
 * null. A static initializer loads both native libraries when the class loads and records any
 * failure in a flag.
 */
package de.velravik.android.api.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.format.DateFormat;

import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.http.HttpClient;
import de.velravik.android.api.http.HttpClientPool;
import de.velravik.android.api.view.IGLMapView;
import de.velravik.android.api.view.MapView;
import de.velravik.config.BuildConfigAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.mozilla.universalchardet.UniversalDetector;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NativeHelper
{
  public static native void threadSyncCallback(final int apiId, final int functionID, final int param);
  public static native void gpsUpdate(double lattitude, double longitude, double altitude, double horizontalAccuracy, double verticalAccuracy, double heading, long timestamp);
  public static native void compassUpdate(double heading, double accuracy);

  public static native void xmlStartElement(String name, String[] params);
  public static native void xmlEndElement(String name);
  public static native void xmlCharHandle(String str);

  public static native void setTrafficAttributeFunction();
  public static native void apiTimerTimeout(int apiID, ApiTimer timer);

  public static native void enableBreakpad(String path, boolean value);
  public static native void writeBreakpadDump();

  public static native void setSystemPaths(String systemPath, String cachePath, String dataPath);

  public static native void startProfiler();
  public static native void cleanupProfiler();

  /**
   * A single charset detector shared by every getXMLEncoding call, which resets it after each
   * detection so the next call starts clean.
   */
  private static UniversalDetector detector = new UniversalDetector(null);

  /**
   * Stays true only if both libraries load; a failure of either one clears it.
   */
  private static boolean foundLibary = true;

  static {
    // Each library is loaded in its own try, so a failure on the first still lets the second be
    // attempted.
    try {
      System.loadLibrary("maptripApi");
    } catch (UnsatisfiedLinkError e) {
      foundLibary = false;
    }

    try{
      System.loadLibrary("msm");
    } catch(UnsatisfiedLinkError e) {
      foundLibary = false;
    }
  }

  public static boolean isLibraryFound() {
    return foundLibary;
  }

  /**
   * Listeners told about native crashes; addApiListener skips entries already present by equals,
   * so each listener gets one notice per crash.
   */
  private static List<ApiListener> apiListener = new ArrayList<ApiListener>();

  public static void addApiListener(ApiListener listener) {
    if (!apiListener.contains(listener))
      apiListener.add(listener);
  }

  public static void removeApiListener(ApiListener listener) {
    apiListener.remove(listener);
  }

  public static void compassStartUpdatingHeading() {
    if (ApiHelper.Instance() != null)
      ApiHelper.Instance().getSensorManager().startUpdateHeading();
  }

  public static void compassStopUpdatingHeading() {
    if (ApiHelper.Instance() != null)
      ApiHelper.Instance().getSensorManager().stopUpdateHeading();
  }

  /**
   * Renames the dump file next to itself as timestamp plus "_D" plus the device name plus ".dmp",
   * so a later dump does not reuse the same name. Any exception from the rename is swallowed, so
   * listeners are still notified. Listeners are told only when manualDump is false.
   */
  public static void nativeCrashed(String dump, boolean manualDump) {
    android.util.Log.e("MapTripAPI", "nativeCrashed ");
    try
    {
      // debug dump from library
      Log.e("MapTripAPI", "nativeCrashed "+dump);

      // create new dump name
      File crashFile = new File(dump);
      // Removes the file name from the absolute path by text replacement, leaving the directory
      // with its trailing separator to prefix the new name.
      String basePath = crashFile.getAbsolutePath().replace(crashFile.getName(), "");
      String dateTime = DateFormat.format("yyyy_MM_dd_kk_mm_ss", new Date()).toString();
      String newName = basePath+dateTime+"_D"+Build.DEVICE+".dmp";
      crashFile.renameTo(new File(newName));

    } catch (Exception e) {
    }
    
    if (apiListener != null && manualDump == false) {
      for (ApiListener listener : apiListener) {
        listener.onApiNativeException(new ApiException(""));
      }
    }
  }

  public static ApiTimer registerTimer(int timeintervall, int periodic, int apiID, String method) {
    return new ApiTimer(timeintervall, periodic, apiID, method);
  }

  /**
   * Returns the charset named in the XML declaration, otherwise the one the detector guesses, or
   * null. Example: data starting with <?xml version="1.0" encoding="UTF-8"?> is cut at the first
   * '>', "encoding" is found, and the text between the next two double quotes gives "UTF-8". Only
   * a double-quoted value is read.
   */
  private static String getXMLEncoding(byte[] data)
  {
    String encoding = null;

    // Decoded with the platform default charset, which is enough here because only the ASCII
    // declaration is inspected.
    String xml = new String(data);

    if(xml.startsWith("<?xml"))
    {
      int tagClose = xml.indexOf(">");
      if(tagClose > 0)
      {
        xml = xml.substring(0, tagClose);

        int encodingIdx = xml.indexOf("encoding");
        if(encodingIdx > 0)
        {
          int quote1 = xml.indexOf("\"", encodingIdx);
          int quote2 = xml.indexOf("\"", quote1 + 1);

          encoding = xml.substring(quote1 + 1, quote2);
          Log.d("NativeHelper", "xml enc "+encoding);
        }
      }
    }

    if(encoding == null)
    {
      byte buffer[] = new byte[4096];
      InputStream stream = new ByteArrayInputStream(data);

      int nread;
      try
      {
        // Feeds the data in 4096-byte chunks, stopping early once the detector says it has seen
        // enough.
        while ((nread = stream.read(buffer)) > 0 && !detector.isDone()) {
          detector.handleData(buffer, 0, nread);
        }

        detector.dataEnd();
        // The detector returns null when it cannot decide, so no encoding is set and the SAX
        // parser falls back to its own detection.
        encoding = detector.getDetectedCharset();
        detector.reset();
      }
      catch (IOException e)
      {
        encoding = null;
      }
    }

    return encoding;
  }

  /**
   * Parses the whole byte array with a namespace-aware SAX parser into ApiXMLHandler. Parse and
   * setup errors are only printed, so the caller gets no signal that parsing stopped.
   */
  public static void parseXMLFile(byte [] xml)
  {
    try
    {
      Log.i("NativeHelper", "Saxparser len "+xml.length);

      SAXParserFactory f = SAXParserFactory.newInstance();
      f.setNamespaceAware(true);
      final SAXParser parser = f.newSAXParser();

      InputStream inputStream = new ByteArrayInputStream(xml);
      String encoding = getXMLEncoding(xml);
      InputSource input = new InputSource(inputStream);
      // An explicit encoding on the InputSource overrides what the parser would infer from the
      // bytes.
      if(encoding != null)
        input.setEncoding(encoding);

      parser.parse(input, new ApiXMLHandler());
    }
    catch (ParserConfigurationException e)
    {
      e.printStackTrace();
    }
    catch (SAXException e)
    {
      e.printStackTrace();
    }
    catch (FactoryConfigurationError e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns the default locale's language code, for example "de" or "en".
   */
  public static String GetUserDefaultLanguageId(){
    Log.i("LANGUAGE CODE", "java.util.Locale.getDefault().getLanguage()");
    return Locale.getDefault().getLanguage();
  }
  
  /**
   * Returns -1 if decryption returns null or throws; otherwise it copies the plain bytes into
   * decrypted from index 0 and returns their count. The caller must size decrypted to hold the
   * full result. The ciphertext bytes are read as text in the default charset.
   */
  public static int licenseDecrypt(byte[] key, byte[] iv, byte[] crypted, byte[] decrypted) {
    int result = -1;
    AESCrypt decrypt = AESCrypt.Instance();
    decrypt.setIV(iv);
    decrypt.setKey(key);
    byte[] decryptData;
    try {
      decryptData = decrypt.decryptBase32(new String(crypted));
      if(decryptData == null) {
        return result;
      }
    } catch (Exception e) {
      return result;
    }

    int i = 0;
    for(byte element : decryptData) {
      decrypted[i++] = element;
    }
    result = decryptData.length;
    return result;
  }

  /**
   * Same contract as licenseDecrypt: -1 on a null result, otherwise the encoded bytes are copied
   * into crypted from index 0 and their count is returned.
   */
  public static int licenseEncrypt(byte[] key, byte[] iv, byte[] decrypted, byte[] crypted) {
    int result = -1;
    AESCrypt encrypt = AESCrypt.Instance();
    encrypt.setIV(iv);
    encrypt.setKey(key);
    byte[] encryptData = encrypt.encryptBase32(decrypted);

    if(encryptData == null) {
      return result;
    }

    int i = 0;
    for(byte element : encryptData) {
      crypted[i++] = element;
    }
    result = encryptData.length;
    return result;
  }

  /**
   * Empty string when ApiHelper is not yet set up, otherwise the device id shortened with a
   * checksum by getMaptripDeviceIdString.
   */
  public static String licenseGetUniqueID() {
    String uniqueID = "";
    if (ApiHelper.Instance() != null)
      uniqueID = getMaptripDeviceIdString(ApiHelper.Instance().getDeviceId());
    return uniqueID;
  }

  public static String licenseGetHardwareID() {
    String hardwareID = "";
    if (ApiHelper.Instance() != null)
      hardwareID = ApiHelper.Instance().getDeviceId();
    return hardwareID;
  }

  public static String licenseGetAppID() {
    String packageName = "";
    if (ApiHelper.Instance() != null)
      packageName = ApiHelper.Instance().getPackageName();
    return packageName;
  }

  /**
   * Hashes the UTF-8 hardware id with SHA-256 and joins the 32 signed byte values with no
   * separator, so bytes 0x0A, 0xFF give "10-1". The string length therefore varies. Returns ""
   * when SHA-256 is unavailable.
   */
  public static String licenseGetHardwareIDHash() {
    String srcStr = licenseGetHardwareID();
    MessageDigest messageDigest = null;

    try
    {
      messageDigest = MessageDigest.getInstance("SHA-256");
    }
    catch (NoSuchAlgorithmException e)
    {
      if (BuildConfigAPI.isDebug())
        e.printStackTrace();
    }
 
    //Now use the bytes to update the message digest
    if (messageDigest==null) return "";

    try {
      messageDigest.update(srcStr.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      if (BuildConfigAPI.isDebug())
        e.printStackTrace();
    }
    
    String dstStr = "";
    byte[] resultByteArray = messageDigest.digest();
    for(byte element : resultByteArray) {
      dstStr += (int)element; // appends the signed decimal value of each byte
     }
    return dstStr;
  }


  /**
   * Base32-encodes the id, lowercases it, keeps 12 characters and appends one hex checksum digit,
   * which gives 13 characters. The encoded text must have at least 12 characters or substring
   * throws.
   */
  private static String getMaptripDeviceIdString(String deviceId)
  {
    // get unique serial from device id
    String maptripDeviceIdString = deviceId.toString();
    maptripDeviceIdString = IWBase32.encode(maptripDeviceIdString.getBytes());
    byte[] tmpbyte = maptripDeviceIdString.toLowerCase().substring(0, 12).getBytes();
    // get checksum (sum of all used elements in unique string)
    byte sum = 0x00;
    for (byte ident : tmpbyte)
    {
      // Byte addition wraps modulo 256, so only the low bits of the true sum survive, and those
      // are the only ones used.
      sum += ident;
    }
    // Example: a wrapped sum of 0xD3 masks to 3 and gives "3"; 0x1A gives "a". The mask keeps the
    // value in 0..15, so it is always one digit.
    String summ = Integer.toString((byte) (sum & 0x0F), 16); // get lowest 4 bits of checksum
    maptripDeviceIdString = new String(tmpbyte)+summ;
    return maptripDeviceIdString;
  }

  /**
   * Runs threadSyncCallback on the GL thread. Without ApiHelper it runs inline; already on the GL
   * thread it also runs inline; otherwise it is queued on the surface view. When block is 1 the
   * caller waits until the callback has finished. When there is no surface view the callback is
   * not run.
   */
  public static void threadSync(final int apiId, final int functionID, final int param, int block)
  {
    // Zero permits, so acquire blocks until the runnable releases after the callback.
    final Semaphore semaphore = new Semaphore(0);
    final boolean isBlocking = block == 1;

    Log.v("Wrapper", "threadSync "+functionID + " START block: " + isBlocking);

    Runnable run = new Runnable() {

      public void run()
      {
        Log.v("Wrapper", "threadSync "+functionID + " GL block: " + isBlocking);

        threadSyncCallback(apiId, functionID, param);

        if(isBlocking) {
          semaphore.release();
        }
        Log.v("Wrapper", "threadSync "+functionID + " GL END block: " + isBlocking);
      }
    };

    if (ApiHelper.Instance() == null) {
      run.run();
      return;
    }

    IGLMapView glsview = ApiHelper.Instance().getGLSurfaceView();

    if(glsview != null) {
      // To avoid the GL thread waiting on an event to be processed
      // we execute the blocking calls directly if already on the GL thread
      if (MapView.isValidThread())
        run.run();
      else {
        Log.v("Wrapper", "threadSync " + functionID + " QUEUE START block: " + isBlocking);
        glsview.queueEvent(run);
      }

      // Waiting is skipped during uninit so shutdown does not block on a queued event. After an
      // inline run the permit is already released and acquire returns at once.
      if(isBlocking && !ApiHelper.Instance().isDoingUninit()) {
        try {
          semaphore.acquire();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      Log.v("Wrapper", "threadSync " + functionID + " END block: " + isBlocking);
    }
  }

  /**
   * The one-element arrays act as out-parameters. targetSizePtr[0] stays 0 when decoding fails,
   * and the bitmap is recycled once its RGBA pixels have been copied.
   */
  public static byte[] decodeImage(byte[] raw, int rawLen, int[]widthPtr, int[] heightPtr, int[]targetSizePtr)
  {
    byte[] imageData = null;
    targetSizePtr[0] = 0;

    Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, rawLen);
    if (bmp != null)
    {
      widthPtr[0] = bmp.getWidth();
      heightPtr[0] = bmp.getHeight();
      imageData = FontHelper.getRgbaPixels(bmp);
      bmp.recycle();

      if(imageData != null)
        targetSizePtr[0] = imageData.length;
    }

    return imageData;
  }

  public static void setupSoundPathsAndFormat(String soundPath, String format)
  {
    if(ApiHelper.Instance() != null)
      ApiHelper.Instance().setSoundPath(soundPath);
  }

  /**
   * The returned id is the handle every other httpClient method takes; -1 means the pool gave no
   * client.
   */
  public static int httpClientGetNewClient()
  {
    HttpClient client = HttpClientPool.getInstance().getNewClient();
    if(client == null)
      return -1;

    return client.getId();
  }

  public static void httpClientRemoveClient(int httpId)
  {
    HttpClientPool.getInstance().removeClient(httpId);
  }

  /**
   * Like the other id-based HTTP helpers, an unknown id gives a sentinel (false here, -1 or null
   * elsewhere) instead of an exception.
   */
  public static boolean httpClientOpenConnection(int httpId, String url, int connectTimeout, int readTimeout)
  {
    HttpClient client = HttpClientPool.getInstance().getClient(httpId);
    if(client == null)
      return false;

    return client.openConnection(url, connectTimeout, readTimeout);
  }

  public static void httpClientCloseConnection(int httpId)
  {
    HttpClient client = HttpClientPool.getInstance().getClient(httpId);
    if(client != null)
      client.closeConnection();
  }
  
  public static String httpClientGetHeaderKey(int httpId, int i)
  {
    HttpClient client = HttpClientPool.getInstance().getClient(httpId);
    if(client == null)
      return null;

    return client.getHeaderKey(i);
  }

  public static String httpClientGetHeaderValue(int httpId, int i)
  {
    HttpClient client = HttpClientPool.getInstance().getClient(httpId);
    if(client == null)
      return null;

    return client.getHeaderValue(i);
  }

  public static int httpClientGetHeaderLen(int httpId)
  {
    HttpClient client = HttpClientPool.getInstance().getClient(httpId);
    if(client == null)
      return -1;

    return client.getHeaderLen();
  }

  public static int httpClientGetStatusCode(int httpId)
  {
    HttpClient client = HttpClientPool.getInstance().getClient(httpId);
    if(client == null)
      return -1;

    return client.getStatusCode();
  }

  public static int httpClientRead(int httpId, byte[] buffer, int bufferOffset, int readBytes)
  {
    HttpClient client = HttpClientPool.getInstance().getClient(httpId);
    if(client == null)
      return -1;

    return client.read(buffer, bufferOffset, readBytes);
  }

  /**
   * Returns 0 once the data has been handed to the client, or -1 for an unknown id.
   */
  public static int httpClientSetPostData(int httpId, byte[] buffer)
  {
    HttpClient client = HttpClientPool.getInstance().getClient(httpId);
    if(client == null)
      return -1;

    client.setPostData(buffer);

    return 0;
  }

  public static int httpClientSetHeader(int httpId, String key, String value)
  {
    HttpClient client = HttpClientPool.getInstance().getClient(httpId);
    if(client == null)
      return -1;

    client.addHeader(key, value);

    return 0;
  }

  /**
   * The display and screen metrics below report 0 until ApiHelper exists.
   */
  public static int displayDPI()
  {
    if(ApiHelper.Instance() == null)
      return 0;
    else
      return ApiHelper.Instance().getDisplayDPI();
  }

  public static double displaySize()
  {
    if(ApiHelper.Instance() == null)
      return 0.0f;
    else
      return ApiHelper.Instance().getDisplaySize();
  }

  public static double displayDensity()
  {
    if(ApiHelper.Instance() == null)
      return 0.0f;
    else
      return ApiHelper.Instance().getScreenDensityFactor();
  }

  /**
   * Only 1 marks the map dirty; any other value clears it.
   */
  public static void setDirty(int dirty)
  {
    MapView.setDirty(dirty == 1);
  }

  public static double screenWidth()
  {
    if(ApiHelper.Instance() == null)
      return 0.0f;
    else
      return ApiHelper.Instance().getScreenWidth();
  }

  public static double screenHeight()
  {
    if(ApiHelper.Instance() == null)
      return 0.0f;
    else
      return ApiHelper.Instance().getScreenHeight();
  }
}
