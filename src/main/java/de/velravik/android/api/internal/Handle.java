/*
 * Wraps an int handle to a native object, where zero means no object is held. Equality and hashing
 * are passed to the native HandleUtils functions, so two wrappers are equal when the native side
 * reports them identical. Parceling writes the raw int, and reading it back duplicates any nonzero
 * handle. Finalization releases the handle, either directly or through the map view's event queue.
 */
package de.velravik.android.api.internal;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.view.IGLMapView;

/**
 * Base class for many API handles.
 */
public class Handle implements Parcelable {
    
    private int handle = 0;

    protected Handle(int handle) {
        this.handle = handle;
    }

    @SuppressWarnings("unused")
	protected Handle(Parcel in) {
        readFromParcel(in);
    }
    
    /** 
     * @hide 
     */
    protected Handle(Integer i) {
    	this.handle = i;
    }

    /**
     * Does nothing.
     */
    public static void reset() {
    }

    /** @return internal handle */
    protected int getHandle() {
        return handle;
    }
    
    private boolean isIdentical(Handle object) {
        boolean retval = false;
        // The native check returns 1 for a match, and any other value counts as different.
        if (HandleUtils.isIdentical(this.handle, object.getHandle()) == 1) {
            retval = true;
        }
        return retval;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // A zero handle has nothing to release, so finalization does nothing for it.
        if (handle != 0) {
            final ApiHelper apiHelper = ApiHelper.Instance();
            if(apiHelper == null) {
            	// System should be already uninit...
            	HandleUtils.hndRelease(handle);
            } else {
    			final IGLMapView view =
    					apiHelper.getGLSurfaceView();
    		    if(view == null) {
    	    		// System could be already uninit...
    		    	HandleUtils.hndRelease(this.handle);
    		    } else {
    		    	// With a view present, the release is queued on it instead of running on the
    		    	// finalizer thread.
    		    	view.queueEvent(new Runnable() {
    		            @Override
    		            public void run() {
    		                HandleUtils.hndRelease(Handle.this.handle);
    		            }
    		        });
    		    }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Handle) {
            return isIdentical((Handle) o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return HandleUtils.getHash(this.handle);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    private void readFromParcel(Parcel in) {
        this.handle = in.readInt();
        // Duplicating gives this copy its own handle, which its own finalize releases, while zero
        // stays zero.
        if(this.handle != 0)
        	this.handle = HandleUtils.duplicateHandle(handle);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the raw int is written, and the reader duplicates it.
        dest.writeInt(this.handle);
    }
    

}
