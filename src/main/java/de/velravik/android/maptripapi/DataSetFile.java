/*
 * Wraps a native handle for one file of a data set and exposes its relative path and size through
 * the native maptripApi library, which the static block loads when the class initializes. Every
 * constructor is private, so other Java classes get instances from native returns or the
 * Parcelable creator.
 */
package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.Handle;

public final class DataSetFile extends Handle {
    public native String getRelativePath() ;
    public native long getSize() ;

    private DataSetFile(int handle) {
        super(handle);
    }
    
    private DataSetFile(Integer object) {
        super(object);
    }
    
    private DataSetFile(final Parcel in) {
        super(in);
    }
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    
        @Override
        public DataSetFile createFromParcel(Parcel in) {
            return new DataSetFile(in);
        }
    
        @Override
        public DataSetFile[] newArray(int size) {
            return new DataSetFile[size];
        }
    };

    static {
        System.loadLibrary("maptripApi");
    }
}
