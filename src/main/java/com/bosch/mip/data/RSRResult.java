/*
 * Bundles one result made of an array of partial road signs, one complete road sign, one
 * fast-response road sign and an error value. Each of the four can be read and replaced through
 * its getter and setter pair. Nothing is checked or derived, so any field may be null.
 */
package com.bosch.mip.data;

public class RSRResult {
    protected RoadSign[] partialRoadSigns;
    protected CompleteRoadSign completeRoadSign;
    protected RoadSign fastResponseRoadSign;
    /**
     * The error value is carried next to the signs, and nothing here ties it to whether the sign
     * fields are filled.
     */
    protected MipError mipError;

    /**
     * Leaves every field null until the setters fill it.
     */
    public RSRResult() {
    }

    /**
     * Stores the given array itself rather than a copy, so the caller and this object share it,
     * and getPartialRoadSigns returns that same array.
     */
    public RSRResult(RoadSign[] roadSigns, CompleteRoadSign completeRoadSigns, RoadSign fastResponseRoadSign,
                     MipError mipError) {
        this.partialRoadSigns = roadSigns;
        this.completeRoadSign = completeRoadSigns;
        this.fastResponseRoadSign = fastResponseRoadSign;
        this.mipError = mipError;
    }

    public MipError getMipError() {
        return mipError;
    }

    public void setMipError(MipError mipError) {
        this.mipError = mipError;
    }

    public RoadSign[] getPartialRoadSigns() {
        return partialRoadSigns;
    }

    public void setPartialRoadSigns(RoadSign[] partialRoadSigns) {
        this.partialRoadSigns = partialRoadSigns;
    }

    public CompleteRoadSign getCompleteRoadSign() {
        return completeRoadSign;
    }

    public void setCompleteRoadSign(CompleteRoadSign completeRoadSign) {
        this.completeRoadSign = completeRoadSign;
    }

    public RoadSign getFastResponseRoadSign() {
        return fastResponseRoadSign;
    }

    public void setFastResponseRoadSign(RoadSign fastResponseRoadSign) {
        this.fastResponseRoadSign = fastResponseRoadSign;
    }
}
