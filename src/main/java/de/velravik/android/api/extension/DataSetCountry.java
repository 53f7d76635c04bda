/*
 * Per-country entry filled and read by DataSetHelper; the sizes stay -1 until measured.
 */
package de.velravik.android.api.extension;

public class DataSetCountry {

    public String country = null;

    public long totalSize = -1;

    public long updateSize = -1;

    public boolean isInstalled = false;

    public boolean doInstall = false;

}
