package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.concurrent.Callable;

/**
 * Can only be instantiated internally by the Api.
 * <p>
 * Represents a language available in the Api, e.g. a language for the
 * InstructionView or a language for the TTS engine.
 */
public final class Language extends Handle {
    /**
     * Static native call; instances are created by the native side through the private
     * constructors below.
     */
    public static native Language getActiveLanguage();

    public static native Iterable<Language> getAvailableLanguages();

    /**
     * Gets the locale of this Language <i>e.g.</i> <code>en</code>
     * 
     * @return the language code
     */
    public native String getLanguageCode();

    /**
     * Gets the country code of this Language <i>e.g.</i> <code>US</code>
     * 
     * @return the country code
     */
    public native String getCountryCode();

    /**
     * Gets the name of this Language in English <i>e.g.</i>
     * <code>German</code>
     * 
     * @return the name in English
     */
    public native String getLanguageNameEnglish();

    /**
     * Gets the name of this Language in its own language <i>e.g.</i>
     * <code>Deutsch</code>
     * 
     * @return the name in its own language
     */
    public native String getLanguageName();

    /**
     * Determines whether this Language is the active Language for TTS
     * (text-to-speech) or not.
     * 
     * @return <code>true</code> if this Language is the active TTS language,
     *         <code>false</code> otherwise
     */
    public native boolean isTTSLanguage();

    /**
     * Has to run on the MapView thread. The public wrapper below does the thread switching.
     */
    private native ApiError setAsActiveLanguageNative();

    /**
     * Sets this Language to be the active language. If this is currently the
     * active TTS Language, TTS is also switched.
     * 
     * @return {@link ApiError#SUCCESS} if the Language was switched,
     *         {@link ApiError#MAPVIEWER_ACCESS_VIOLATION} if the Api has not
     *         been initialized in a background thread or {@link ApiError#ERROR}
     *         for an unknown error
     * 
     * @see de.velravik.android.api.ApiBase.OnApiInitStatusListener
     */
    public ApiError setAsActiveLanguage() {
        // Wraps the call so it always runs on the MapView thread. Callers on that thread call
        // straight through; callers on any other thread hand the work to ApiCallHelper.
        final ApiError status;
        // Calling directly here avoids handing the work to the thread that is already running it.
        if (MapView.isValidThread())
            status = setAsActiveLanguageNative();
        else {
            final ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(
                    new Callable<ApiError>() {
                        @Override
                        public ApiError call() throws Exception {
                            return setAsActiveLanguageNative();
                        }
                    });
            // The result comes back from execute() as it does on the direct path, so both paths
            // return the same status to the caller.
            status = apiCall.execute();
        }
        return status;
    }

    private Language(final Parcel parcel) {
        super(parcel);
    }

    /**
     * The int and Integer overloads select different Handle constructors, so their parameter types
     * must stay distinct.
     */
    private Language(final int handle) {
        super(handle);
    }

    private Language(final Integer handle) {
        super(handle);
    }

    static {
        System.loadLibrary("maptripApi");
    }

    /**
     * Android looks this field up by name when unparcelling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Language createFromParcel(final Parcel in) {
            return new Language(in);
        }

        @Override
        public Language[] newArray(final int size) {
            return new Language[size];
        }
    };
}
