package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.Handle;

/**
 * Represents all possible available options for one
 * {@link LiveServicesCriteria}.
 */
public final class LiveServicesCriteriaOption extends Handle {
    /**
     * Instances come from LiveServicesCriteria.getOptions() through these private constructors.
     */
    private LiveServicesCriteriaOption(final int nativeHandle) {
        super(nativeHandle);
    }

    private LiveServicesCriteriaOption(final Integer index) {
        super(index);
    }

    /**
     * Used only by CREATOR to rebuild an option from a Parcel.
     */
    private LiveServicesCriteriaOption(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Gets the identifier to this OptionPair.
     * 
     * @return the identifier
     */
    public native String getIdentifier();

    /**
     * Gets the absolute value to this OptionPair.
     * 
     * @return the option
     */
    public native String getValue();

    /**
     * Android finds this field by name during unparcelling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public LiveServicesCriteriaOption createFromParcel(final Parcel in) {
            return new LiveServicesCriteriaOption(in);
        }

        @Override
        public LiveServicesCriteriaOption[] newArray(final int size) {
            return new LiveServicesCriteriaOption[size];
        }
    };

    static {
        // Loads the library that backs getIdentifier and getValue.
        System.loadLibrary("maptripApi");
    }
}
