/*
 * One request per object: it is set up through the setters, sent by establish, read through the
 * response getters and released by close. DebugBase.httpUpload follows that order with setUrl,
 * setRequestMethod, a header, the data, establish and getResponseCode, and calls close in finally.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * One HTTP request and its response. Method types: 1 GET, 2 POST, 3 PUT, 4 DELETE.
 */
public interface GHttpConnection extends GCommon
{
    public void setUrl(String url);
    public void setConnectTimeout(int time);
    public void setReadTimeout(int time);
    public void setFollowRedirects(boolean follow);
    public void setRequestMethod(int type);
    public void setRequestHeader(String name, String value);
    public void setCookie(String name, String value);
    public void setRequestData(String data);
    /**
     * Takes an explicit length; httpUpload passes the full length of the array.
     */
    public void setRequestData(byte[] data, int length);
    public int methodType();
    public void establish();
    public int getResponseCode();
    public String getResponseHeader(String headerName);
    public String getCookie(String name);
    public String getResponseDataString();
    public byte[] getResponseData();
    public int getResponseDataLength();
    public void close();
}
