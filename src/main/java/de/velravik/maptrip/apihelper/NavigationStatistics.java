/*
 * Value object for a route's length, drive time and fuel use, where -1 marks a value that was not
 * set and isOnboard defaults to true. It is filled through the protected setters, read through the
 * getters, and setOffset shifts time and length in place.
 */
package de.velravik.maptrip.apihelper;

public class NavigationStatistics
{
	private int routeLength_Meters;
	private int driveTime_Seconds;
	private int fuelConsumption_Milliliters;
	private boolean isOnboard;

	public NavigationStatistics( int driveTimeSeconds, int routeLengthMeters )
	{
		this.routeLength_Meters = routeLengthMeters;
		this.driveTime_Seconds = driveTimeSeconds;
		this.fuelConsumption_Milliliters = -1;
		this.isOnboard = true;		
	}
	protected NavigationStatistics()
	{
		this.routeLength_Meters = -1;
		this.driveTime_Seconds  = -1;
		this.fuelConsumption_Milliliters = -1;
		this.isOnboard = true;	
	}
	
	protected void setRouteLengthMeters(int val)
	{
		routeLength_Meters = val;
	}

	public int getRouteLengthMeters()
	{
		return routeLength_Meters;
	}

	protected void setDriveTimeSeconds(int val)
	{
		driveTime_Seconds = val;
	}

	public int getDriveTimeSeconds()
	{
		return driveTime_Seconds;
	}

	protected void setFuelConsumptionMilliliters(int val)
	{
		fuelConsumption_Milliliters = val;
	}

	public int getFuelConsumptionMilliliters()
	{
		return fuelConsumption_Milliliters;
	}
	
	public void setIsOnboard(boolean val)
	{
		isOnboard = val;
	}

	public boolean isOnboard()
	{
		return isOnboard;
	}
	
	
	/**
	 * Adds to the stored values instead of replacing them, so repeated calls accumulate: 100 s
	 * plus offsets of 30 and 20 gives 150 s.
	 */
	public void setOffset(int driveTimeSeconds, int routeLengthMeters)
	{
		this.driveTime_Seconds += driveTimeSeconds;
		this.routeLength_Meters += routeLengthMeters;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Length: " + routeLength_Meters);
		buf.append(" Time: "  + driveTime_Seconds);
		buf.append(" Fuel: "  + fuelConsumption_Milliliters);
		return buf.toString();
	}
}
