/*
 * Road sign extended with a DisplayIndex that groups it as a speed or overtaking entry. The
 * constructors fill inherited RoadSign fields directly.
 */
package com.bosch.mip.data;

public class DisplayRoadSign extends RoadSign 
{
	protected DisplayIndex displayIndex;

	
	public DisplayRoadSign()
	{
		
	}
	
	public DisplayRoadSign( DisplayIndex displayIndex ) 
	{
		this.displayIndex = displayIndex;
	}
	/**
	 * Sets every inherited field it receives except uniqueId, which stays at its default value.
	 */
	public DisplayRoadSign( long serverSignID, int rsrId, RoadSignOrigin origin, RoadSignType mainSignType, int mainSignValue, float confidenceCamera, int additionalSignId, float additionalSignConfidence, SDKLocation location, DisplayIndex displayIndex ) 
	{
		this.serverSignId = serverSignID;
		this.rsrId = rsrId;
		this.origin = origin;
		this.mainSignType = mainSignType;
		this.mainSignValue = mainSignValue;
		this.confidenceCamera = confidenceCamera;
		this.additionalSignId = additionalSignId;
		this.additionalSignConfidence = additionalSignConfidence;
		this.location = location;
		this.displayIndex = displayIndex;
	}
	
	public DisplayIndex getDisplayIndex()
	{
		return displayIndex;
	}
	
	public void setDisplayIndex( DisplayIndex displayIndex )
	{
		this.displayIndex = displayIndex;
	}
	

}
