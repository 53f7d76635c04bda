package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.Handle;

/**
 * Represents a feature available through the Api.
 * <p>
 * Can only be instantiated internally in the Api.
 */
public final class LicenceFeature extends Handle {
    /**
     * Instances are created only by the native side, through these private constructors.
     */
    private LicenceFeature(final int nativeHandle) {
        super(nativeHandle);
    }

    private LicenceFeature(final Integer index) {
        super(index);
    }

    /**
     * Rebuilds the handle from a Parcel and is used only by CREATOR.
     */
    private LicenceFeature(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Retrieves the features name.
     * 
     * @return the features name
     */
    public native String getName();

    /**
     * Retrieves additional data that is provided by the feature.
     * 
     * @return the additional data
     */
    public native String getAdditionalData();

    static {
        // The native methods below require the library to be loaded when the class initializes.
        System.loadLibrary("maptripApi");
    }

    /**
     * Android finds this field by the name CREATOR during unparcelling, so the name must not
     * change.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public LicenceFeature createFromParcel(final Parcel in) {
            return new LicenceFeature(in);
        }

        @Override
        public LicenceFeature[] newArray(final int size) {
            return new LicenceFeature[size];
        }

    };
}
