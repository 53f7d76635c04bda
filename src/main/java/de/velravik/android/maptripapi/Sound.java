package de.velravik.android.maptripapi;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.AdviceUnits;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.concurrent.Callable;

/**
 * Static-only facade over the native sound engine; every call uses the MapView thread rule.
 */
public final class Sound {
	private native static ApiError repeatAudioAdviceNative();

	/**
	 * After a successful call to this method, the sound engine repeats the last
	 * audio advice.
	 * 
	 * @return The operations return value. If you have not initialized the
	 *         core's audio engine by setting it to a valid enum value using
	 *         setAdviceUnit(), you will get an INVALID_PARAMETER return
	 *         value.
	 */
	static public ApiError repeatAudioAdvice() {
	    ApiError e = null;
        
        // Calls made off the MapView thread are wrapped and executed by ApiCallHelper instead of
        // calling native directly.
        if (MapView.isValidThread()) {
            e = repeatAudioAdviceNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                public ApiError call() throws Exception {
                    return repeatAudioAdviceNative();
                }
            });
            
            e = apiCall.execute();
        }
        return e;
	}

	/**
	 * The returned int is documented as undefined; callers should not read meaning from it.
	 */
	private native static int setAdviceUnitNative(AdviceUnits adviceUnit);

	/**
	 * This call sets the advice unit for the sound engine. This has an effect
	 * on all sound advices on routing and guidance, e.g. how distances to
	 * maneuvers are announced.
	 * 
	 * @param adviceUnit
	 *            The advice unit to use.
	 * @return Not defined.
	 */
	static public int setAdviceUnit(final AdviceUnits adviceUnit) {
	    int setAdviceUnitNative;
        
        if (MapView.isValidThread()) {
            setAdviceUnitNative = setAdviceUnitNative(adviceUnit);
        } else {
            ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {
                public Integer call() throws Exception {
                    return setAdviceUnitNative(adviceUnit);
                }
            });
            
            // Auto-unboxing: a null result from ApiCallHelper would throw NullPointerException
            // here.
            setAdviceUnitNative = apiCall.execute();
        }
        return setAdviceUnitNative;
	}

	private native static AdviceUnits getAdviceUnitNative();

	/**
	 * Retrieves the current advice unit for the sound engine.
	 * 
	 * @return The currently active advice unit for sound outputs.
	 */
	static public AdviceUnits getAdviceUnit() {
	    // The result may be null if the off-thread call gives nothing back.
	    AdviceUnits adviceUnitNative = null;
        
        if (MapView.isValidThread()) {
            adviceUnitNative = getAdviceUnitNative();
        } else {
            ApiCallHelper<AdviceUnits> apiCall = new ApiCallHelper<AdviceUnits>(new Callable<AdviceUnits>() {
                public AdviceUnits call() throws Exception {
                    return getAdviceUnitNative();
                }
            });
            
            adviceUnitNative = apiCall.execute();
        }
        return adviceUnitNative;
	}

	static {
		System.loadLibrary("maptripApi");
	}
}
