/*
 * Wraps a native data set handle whose getters report the newest, local and oldest versions, sizes
 * and files, while checkForUpdate, loadUpdate and installUpdate each hand back a Task over this
 * data set. getAllDataSets lists the data sets, and registerTaskListener stores one shared
 * listener before setting up the native task callbacks. All of this work runs in the native
 * maptripApi library, which the static block loads when the class initializes.
 */
package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.Handle;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.UpdateState;

import java.util.Date;

public final class DataSet extends Handle {
    /**
     * Shared by every data set and overwritten by each registerTaskListener call, so only the most
     * recent listener is held.
     */
    private static TaskListener taskListener;
    public native String getName() ;
    public native String getNewestDescription() ;
    public native int getNewestVersionNum() ;
    public native Date getNewestTimeStamp() ;
    public native long getUpdateSize() ;
    public native int getDeleteCount() ;
    public native String getLocalDescription() ;
    public native Date getLocalTimeStamp() ;
    public native int getLocalVersionNum() ;
    public native int getOldestVersionNum() ;
    public native long getTotalSize() ;
    public native Iterable<DataSetFile> getFiles() ;

    public native UpdateState getUpdateState() ;

    public native Task<DataSet> checkForUpdate() ;
    public native Task<DataSet> loadUpdate() ;
    public native Task<DataSet> installUpdate() ;

    public native ApiError setSelection(String selection) ;

    public static native Iterable<DataSet> getAllDataSets() ;

    private static native void initTaskCallbacks();

    /**
    * Creates and registers a listener for task state updates
    *
    * The following diagram shows the availability of the registerTaskListener method during the lifecycle of Api.
    * <br>
    * <br>
    * <img src="doc-files/registerTaskListener01.png">
    *
    * @param instance Instance of a task listener
    */
    public static void registerTaskListener(TaskListener instance) {
        // The listener is stored before the native callbacks are set up, so it is already in place
        // when they are initialized.
        taskListener = instance;
        initTaskCallbacks();
    }
    
    
    private DataSet(int handle) {
        super(handle);
    }
    
    
    private DataSet(Integer object) {
        super(object);
    }
    
    private DataSet(final Parcel in) {
        super(in);
    }

    /**
     * Lets a data set travel in a Parcel, and reading the handle back is left to the Parcel
     * constructor of Handle.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    
        @Override
        public DataSet createFromParcel(Parcel in) {
            return new DataSet(in);
        }
    
        @Override
        public DataSet[] newArray(int size) {
            return new DataSet[size];
        }
    };

    static {
        System.loadLibrary("maptripApi");
    }
}
