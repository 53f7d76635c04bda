/*
 * Holds public version and build fields that callers fill in, and formats them as one line.
 */
package com.ixnotec.android.vocalizer;

public class VocalizerVersion {
    public int mBuild;
    public int mBuildDay;
    public String mBuildInfo;
    public int mBuildMonth;
    public int mBuildYear;
    public int mMajor;
    public int mMinor;

    @Override
    public String toString() {
        // The numbers are joined as plain ints with no zero padding, and the string ends with a
        // space.
        String out = "Vocalizer Expressive v" + this.mMajor + "." + this.mMinor + "." + this.mBuild + " (" + this.mBuildYear + "/" + this.mBuildMonth + "/" + this.mBuildDay + ") ";
        // If build info is null or empty, the line ends at that space; otherwise the info is
        // appended after it.
        if (this.mBuildInfo == null || this.mBuildInfo.length() <= 0) {
            return out;
        }
        return out + this.mBuildInfo;
    }
}
