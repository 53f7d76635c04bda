/*
 * File access by name within one directory: text and binary reads and writes, existence and delete
 * checks that return booleans, and a listing of names as a GVector; writeBinary takes an explicit
 * length.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * A directory of files that the SDK reads and writes.
 */
public interface GDirectory extends GCommon
{
    public boolean hasFile(String filename);
    public boolean deleteFile(String filename);
    public String readText(String filename);
    public boolean writeText(String filename, String text);
    public byte[] readBinary(String filename);
    public boolean writeBinary(String filename, byte[] data, int length);
    public GVector<String> getContents();
}
