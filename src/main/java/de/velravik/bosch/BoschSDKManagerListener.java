package de.velravik.bosch;

import android.graphics.Bitmap;

import com.bosch.mip.data.RoadSign;
import com.bosch.mip.data.RoadSignType;

/**
 * implemented by classes that uses the BoschSDKManager
 *
 */
public interface BoschSDKManagerListener {

    /**
     * A Complete Sign has been recognized by the SDK
     *
     * @param img         Image of the sign
     * @param type        type of the sign
     * @param signMeaning main value of the sign
     */
    void detectedCompleteSign(Bitmap img, RoadSignType type, int signMeaning);

    /**
     * a speedlimit sign has been recognized by the SDK
     *
     * @param dRoadSign           speedlimit sign
     * @param additionalSignFound whether an additional sign was detected with it
     */
    void detectedSpeedlimitSign(RoadSign dRoadSign, boolean additionalSignFound);

    /**
     * a overtaking sign has been recognized by the SDK
     *
     * @param dRoadSign           overtaking sign
     * @param additionalSignFound whether an additional sign was detected with it
     */
    void detectedOverTakingSign(RoadSign dRoadSign, boolean additionalSignFound);

}
