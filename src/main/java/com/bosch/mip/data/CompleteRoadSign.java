/*
 * Road sign extended with capture details: timestamps, location offset and type, speeds,
 * acceleration, image snippet and its size, brightness, exposure, device orientation and raw
 * recognition data. BoschMipWrapper.sendRoadSign takes it as its argument. The constructors assign
 * inherited RoadSign fields such as rsrId and location directly. Getters and setters hand out and
 * store the same array references, so changes made by a caller to imageSnippet or rsrData are seen
 * by this object.
 */
package com.bosch.mip.data;

public class CompleteRoadSign extends RoadSign  
{
	private long timeStamp;
	private S3DPoint locationDistanceOffset;
	private RoadSignLocationTypes locationType;
	private float speedBeforeRoadSign;
	private float speedAfterRoadSign;
	private float acceleration;
	private SupportedImageWidth imageWidth;
	private byte[] imageSnippet;
	private int imageSnippetWidth;
	private int imageSnippetHeight;
	private float brightnessValue;
	private float exposureTime;
	private DeviceOrientation deviceOrientation;
	private byte[] rsrData;
	private long referenceTimeStamp;

	/**
	 * Fills only the ID, the snippet with its size, and the raw data. Location, locationType and
	 * every other field keep their defaults (null or zero).
	 */
	public CompleteRoadSign(int rsrId, byte[] imageSnippet, int imageSnippetWidth, int imageSnippetHeight, byte[] rsrData)
	{
		this.rsrId = rsrId;
		this.imageSnippet = imageSnippet;
		this.imageSnippetWidth = imageSnippetWidth;
		this.imageSnippetHeight = imageSnippetHeight;
		this.rsrData = rsrData;
	}
	
	/**
	 * Stores every argument as given. The byte arrays are kept by reference, not copied, so the
	 * caller must not reuse them while this object is in use.
	 */
	public CompleteRoadSign( int uniqueId, long serverSignId, int rsrId, RoadSignOrigin origin, RoadSignType mainSignType, int mainSignValue, float confidenceCamera, int additionalSignId, float additionalSignConfidence, long timeStamp, SDKLocation location, S3DPoint locationDistanceOffset, RoadSignLocationTypes locationType, float speedBeforeRoadSign, float speedAfterRoadSign, float acceleration, SupportedImageWidth imageWidth, byte[] imageSnippet, int imageSnippetWidth, int imageSnippetHeight, float brightnessValue, float exposureTime, DeviceOrientation deviceOrientation, byte[] rsrData, long referenceTimeStamp )  
	{
		this.uniqueId = uniqueId;
		this.serverSignId = serverSignId;
		this.rsrId = rsrId;
		this.origin = origin;
		this.mainSignType = mainSignType;
		this.mainSignValue = mainSignValue;
		this.confidenceCamera = confidenceCamera;
		this.additionalSignId = additionalSignId;
		this.additionalSignConfidence = additionalSignConfidence;
		this.timeStamp = timeStamp;
		this.location = location;
		this.locationDistanceOffset = locationDistanceOffset;
		this.locationType = locationType;
		this.speedBeforeRoadSign = speedBeforeRoadSign;
		this.speedAfterRoadSign = speedAfterRoadSign;
		this.acceleration = acceleration;
		this.imageWidth = imageWidth;
		this.imageSnippet = imageSnippet;
		this.imageSnippetWidth = imageSnippetWidth;
		this.imageSnippetHeight = imageSnippetHeight;
		this.brightnessValue = brightnessValue;
		this.exposureTime = exposureTime;
		this.deviceOrientation = deviceOrientation;
		this.rsrData = rsrData;
		this.referenceTimeStamp = referenceTimeStamp;
	}

	/**
	 * Leaves every field at its default; use the setters to fill it in.
	 */
	public CompleteRoadSign() 
	{
	}



	/**
	 * Requires location, locationType and imageSnippet to be non-null. Otherwise getLatitude,
	 * name() or length throws NullPointerException. This happens, for example, after the short
	 * constructor, which leaves location and locationType null.
	 */
	public String toString() {
		
	    String cListString = "ID: " + this.rsrId + " ";
	    cListString += "TimeStamp: " + timeStamp + " ";
	    cListString += "Location: " + this.location.getLatitude() + " - " + this.location.getLongitude();
	    cListString += "Confidence: " + confidenceCamera;
	    cListString += "LocationType: " + this.locationType.name();
	    cListString += " LocationReferenceString: " + " ";
	    cListString += "Acceleration: " + acceleration + " ";
	    cListString += "ImageSnippetLength: " + imageSnippet.length;

		return cListString;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public S3DPoint getLocationDistanceOffset() {
		return locationDistanceOffset;
	}

	public void setLocationDistanceOffset(S3DPoint locationDistanceOffset) {
		this.locationDistanceOffset = locationDistanceOffset;
	}

	public RoadSignLocationTypes getLocationType() {
		return locationType;
	}

	public void setLocationType(RoadSignLocationTypes locationType) {
		this.locationType = locationType;
	}

	public float getSpeedBeforeRoadSign() {
		return speedBeforeRoadSign;
	}

	public void setSpeedBeforeRoadSign(float speedBeforeRoadSign) {
		this.speedBeforeRoadSign = speedBeforeRoadSign;
	}

	public float getSpeedAfterRoadSign() {
		return speedAfterRoadSign;
	}

	public void setSpeedAfterRoadSign(float speedAfterRoadSign) {
		this.speedAfterRoadSign = speedAfterRoadSign;
	}

	public float getAcceleration() {
		return acceleration;
	}

	public void setAcceleration(float acceleration) {
		this.acceleration = acceleration;
	}

	public SupportedImageWidth getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(SupportedImageWidth imageWidth) {
		this.imageWidth = imageWidth;
	}

	/**
	 * Returns the internal array itself, so writing into it changes this sign's snippet.
	 */
	public byte[] getImageSnippet() {
		return imageSnippet;
	}

	public void setImageSnippet(byte[] imageSnippet) {
		this.imageSnippet = imageSnippet;
	}

	public int getImageSnippetWidth() {
		return imageSnippetWidth;
	}

	public void setImageSnippetWidth(int imageSnippetWidth) {
		this.imageSnippetWidth = imageSnippetWidth;
	}

	public int getImageSnippetHeight() {
		return imageSnippetHeight;
	}

	public void setImageSnippetHeight(int imageSnippetHeight) {
		this.imageSnippetHeight = imageSnippetHeight;
	}

	public float getBrightnessValue() {
		return brightnessValue;
	}

	public void setBrightnessValue(float brightnessValue) {
		this.brightnessValue = brightnessValue;
	}

	public float getExposureTime() {
		return exposureTime;
	}
	
	public void setExposureTime(float exposureTime) {
		this.exposureTime = exposureTime;
	}
	
	public DeviceOrientation getDeviceOrientation() {
		return deviceOrientation;
	}
	
	public void setDeviceOrientation(DeviceOrientation deviceOrientation) {
		this.deviceOrientation = deviceOrientation;
	}
	
	public long getReferenceTimeStamp() {
		return referenceTimeStamp;
	}
	
	public void setReferenceTimeStamp(long referenceTimeStamp) {
		this.referenceTimeStamp = referenceTimeStamp;
	}
	
	/**
	 * Returns the internal array, as with getImageSnippet.
	 */
	public byte[] getRsrData() {
		return rsrData;
	}
	
	public void setRsrData(byte[] rsrData) {
		this.rsrData = rsrData;
	}

}
