/*
 * Intent builder with setters for action, package, class name, type, data and flags, and putExtra
 * overloads for string, int, long, float, double and boolean values keyed by name.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Platform-neutral description of an intent to start another app or to send it a broadcast.
 */
public interface GIntent extends GCommon
{
    public void setAction(String action);
    public void setPackage(String packageName);
    public void setClassName(String className);
    public void setType(String type);
    public void setData(String data);
    public void setFlags(int flags);
    public void putExtra(String name, String value);
    public void putExtra(String name, int value);
    public void putExtra(String name, long value);
    public void putExtra(String name, float value);
    public void putExtra(String name, double value);
    public void putExtra(String name, boolean value);
}
