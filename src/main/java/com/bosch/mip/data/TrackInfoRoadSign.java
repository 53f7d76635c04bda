/*
 * Holds the state of one tracked road sign as a plain mutable record. It stores a sign id with
 * main and additional confidences, a position and radius in the image as ints, and a position in
 * world space as three floats. It also keeps the track's age, a classification count, a track id
 * and a detected flag. The full constructor fills every field in one call; the no-argument one
 * leaves the numbers at zero and the flag false. Setters change fields one at a time without
 * checks.
 */
package com.bosch.mip.data;

public class TrackInfoRoadSign {
    protected int rsrId;
    protected float mainSignConfidence;
    protected int additionalSignId;
    protected float additionalSignConfidence;
    /**
     * The image position and radius are ints, while the world position below is stored as floats,
     * so the two coordinate sets cannot be swapped for each other without conversion.
     */
    protected int imagePositionX;
    protected int imagePositionY;
    protected int imageRadius;
    /**
     * The world coordinates are three separate floats rather than an S3DPoint, so code that needs
     * a point must build one from the three getters.
     */
    protected float worldPosX;
    protected float worldPosY;
    protected float worldPosZ;
    /**
     * Age and classification count are plain ints with no limit or increment logic here, so any
     * bounds belong to the callers that update them.
     */
    protected int trackAge;
    protected int classificationCount;
    protected int uniqueTrackId;
    /**
     * The field is named isDetected, but its accessors are isDetected() and setDetected(), so
     * under bean naming the property is called detected.
     */
    protected boolean isDetected;
    /**
     * Leaves every number at zero and isDetected false.
     */
    public TrackInfoRoadSign() {

    }

    /**
     * Takes all fourteen values in declaration order. Adjacent arguments of the same type, such as
     * imagePositionX and imagePositionY or the three world coordinates, can be swapped by mistake
     * without any compile error.
     */
    public TrackInfoRoadSign(int rsrId, float mainSignConfidence, int additionalSignId,
                             float additionalSignConfidence, int imagePositionX, int imagePositionY, int imageRadius,
                             float worldPosX, float worldPosY, float worldPosZ, int trackAge, int classificationCount,
                             int uniqueTrackId, boolean isDetected) {

        this.rsrId = rsrId;
        this.mainSignConfidence = mainSignConfidence;
        this.additionalSignId = additionalSignId;
        this.additionalSignConfidence = additionalSignConfidence;
        this.imagePositionX = imagePositionX;
        this.imagePositionY = imagePositionY;
        this.imageRadius = imageRadius;
        this.worldPosX = worldPosX;
        this.worldPosY = worldPosY;
        this.worldPosZ = worldPosZ;
        this.trackAge = trackAge;
        this.classificationCount = classificationCount;
        this.uniqueTrackId = uniqueTrackId;
        this.isDetected = isDetected;
    }

    public int getRsrId() {
        return rsrId;
    }

    public void setRsrId(int rsrId) {
        this.rsrId = rsrId;
    }

    public float getMainSignConfidence() {
        return mainSignConfidence;
    }

    public void setMainSignConfidence(float mainSignConfidence) {
        this.mainSignConfidence = mainSignConfidence;
    }

    public int getAdditionalSignId() {
        return additionalSignId;
    }

    public void setAdditionalSignId(int additionalSignId) {
        this.additionalSignId = additionalSignId;
    }

    public float getAdditionalSignConfidence() {
        return additionalSignConfidence;
    }

    public void setAdditionalSignConfidence(float additionalSignConfidence) {
        this.additionalSignConfidence = additionalSignConfidence;
    }

    public int getImagePositionX() {
        return imagePositionX;
    }

    public void setImagePositionX(int imagePositionX) {
        this.imagePositionX = imagePositionX;
    }

    public int getImagePositionY() {
        return imagePositionY;
    }

    public void setImagePositionY(int imagePositionY) {
        this.imagePositionY = imagePositionY;
    }

    public int getImageRadius() {
        return imageRadius;
    }

    public void setImageRadius(int imageRadius) {
        this.imageRadius = imageRadius;
    }

    public float getWorldPosX() {
        return worldPosX;
    }

    public void setWorldPosX(float worldPosX) {
        this.worldPosX = worldPosX;
    }

    public float getWorldPosY() {
        return worldPosY;
    }

    public void setWorldPosY(float worldPosY) {
        this.worldPosY = worldPosY;
    }

    public float getWorldPosZ() {
        return worldPosZ;
    }

    public void setWorldPosZ(float worldPosZ) {
        this.worldPosZ = worldPosZ;
    }

    public int getTrackAge() {
        return trackAge;
    }

    public void setTrackAge(int trackAge) {
        this.trackAge = trackAge;
    }

    public int getClassificationCount() {
        return classificationCount;
    }

    public void setClassificationCount(int classificationCount) {
        this.classificationCount = classificationCount;
    }

    public int getUniqueTrackId() {
        return uniqueTrackId;
    }

    public void setUniqueTrackId(int uniqueTrackId) {
        this.uniqueTrackId = uniqueTrackId;
    }

    public boolean isDetected() {
        return isDetected;
    }

    public void setDetected(boolean detected) {
        isDetected = detected;
    }
}
