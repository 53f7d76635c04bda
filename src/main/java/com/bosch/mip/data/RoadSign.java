/*
 * Holds one road sign as a plain mutable record: identifiers, the origin of the sign, its main
 * type and value with a camera confidence, an additional sign id with its own confidence, and an
 * optional location. The two full constructors differ only in whether a location is given. Every
 * field has a getter and setter, and no setter checks its input.
 */
package com.bosch.mip.data;

public class RoadSign {
    /**
     * This int id is kept separate from the long server id below, and the code never derives one
     * from the other.
     */
    protected int uniqueId;
    protected long serverSignId;
    protected int rsrId;
    /**
     * Holds a RoadSignOrigin value, which is null when the object is built with the no-argument
     * constructor.
     */
    protected RoadSignOrigin origin;
    protected RoadSignType mainSignType;
    protected int mainSignValue;
    /**
     * Confidence for the main sign, stored as a float; no range is enforced here.
     */
    protected float confidenceCamera;
    /**
     * Paired with additionalSignConfidence. The constructors set both together, but the setters
     * can change them apart.
     */
    protected int additionalSignId;
    protected float additionalSignConfidence;
    /**
     * Left null by the nine-argument and no-argument constructors, so callers of getLocation must
     * allow for a missing location.
     */
    protected SDKLocation location;

    /**
     * Leaves the object fields null and the numeric fields zero.
     */
    public RoadSign() {
    }

    public RoadSign(int uniqueId, long serverSignId, int rsrId, RoadSignOrigin origin, RoadSignType mainSignType,
                    int mainSignValue, float confidenceCamera, int additionalSignId, float additionalSignConfidence,
                    SDKLocation location) {
        this.uniqueId = uniqueId;
        this.serverSignId = serverSignId;
        this.rsrId = rsrId;
        this.origin = origin;
        this.mainSignType = mainSignType;
        this.mainSignValue = mainSignValue;
        this.confidenceCamera = confidenceCamera;
        this.additionalSignId = additionalSignId;
        this.additionalSignConfidence = additionalSignConfidence;
        this.location = location;
    }

    /**
     * Does the same as the constructor above but leaves location null. Neither constructor calls
     * the other, so any change to field handling must be made in both.
     */
    public RoadSign(int uniqueId, long serverSignId, int rsrId, RoadSignOrigin origin, RoadSignType mainSignType,
                    int mainSignValue, float confidenceCamera, int additionalSignId, float additionalSignConfidence) {
        this.uniqueId = uniqueId;
        this.serverSignId = serverSignId;
        this.rsrId = rsrId;
        this.origin = origin;
        this.mainSignType = mainSignType;
        this.mainSignValue = mainSignValue;
        this.confidenceCamera = confidenceCamera;
        this.additionalSignId = additionalSignId;
        this.additionalSignConfidence = additionalSignConfidence;
    }

    public int getMainSignValue() {
        return mainSignValue;
    }

    public void setMainSignValue(int mainSignValue) {
        this.mainSignValue = mainSignValue;
    }

    public float getAdditionalSignConfidence() {
        return additionalSignConfidence;
    }

    public void setAdditionalSignConfidence(float additionalSignConfidence) {
        this.additionalSignConfidence = additionalSignConfidence;
    }

    public int getRsrId() {
        return rsrId;
    }

    public void setRsrId(int rsrId) {
        this.rsrId = rsrId;
    }

    public RoadSignOrigin getOrigin() {
        return origin;
    }

    public void setOrigin(RoadSignOrigin origin) {
        this.origin = origin;
    }

    public float getConfidenceCamera() {
        return confidenceCamera;
    }

    public void setConfidenceCamera(float confidenceCamera) {
        this.confidenceCamera = confidenceCamera;
    }

    public int getAdditionalSignId() {
        return additionalSignId;
    }

    public void setAdditionalSignId(int additionalSignId) {
        this.additionalSignId = additionalSignId;
    }

    public RoadSignType getMainSignType() {
        return mainSignType;
    }

    public void setMainSignType(RoadSignType mainSignType) {
        this.mainSignType = mainSignType;
    }

    public SDKLocation getLocation() { return location; }

    public void setLocation(SDKLocation location) { this.location = location; }

    public long getServerSignId() {
        return serverSignId;
    }

    public void setServerSignId(long serverSignId) {
        this.serverSignId = serverSignId;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) { this.uniqueId = uniqueId; }
}
