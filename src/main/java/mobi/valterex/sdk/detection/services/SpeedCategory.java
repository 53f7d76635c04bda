/*
 * Maps a speed to a category that carries equal minimum time and distance values.
 */
package mobi.valterex.sdk.detection.services;

/**
 * Specifies the recording interval, distance and speed category values
 */
public enum SpeedCategory
{	

	Parking(500,500),
	SmallStreet(5000,5000), 
	LocalRoad(10000,10000), 
	CollectorRoad(15000,15000), 
	Expressway(30000,30000), 
	Freeway(60000,60000);

	public static SpeedCategory fromName(String name)
	{
		return Enum.valueOf(SpeedCategory.class, name);
	}
	
	public static SpeedCategory[] all()
	{
		return values().clone();
	}
	
	private final long minTimeMs;
	private final long minDistanceM;
	
	SpeedCategory(long minTimeMs, long minDistanceM)
	{		
		this.minTimeMs= minTimeMs;
		this.minDistanceM = minDistanceM;
	}
	
	public long getMinTimeMs()
	{
		return(minTimeMs);
	}
	
	public long getMinDistanceM()
	{
		return(minDistanceM);
	}
	
	/**
	 * Thresholds are tested in order with strict less-than: 24.9 gives Parking, 25 gives
	 * SmallStreet, 45 gives LocalRoad (10000, 10000), and 120 or more gives Freeway; NaN fails
	 * every test and also ends at Freeway.
	 */
	public static SpeedCategory fromSpeed(double speedKph)
	{
		return speedKph < 25.00 ? Parking : speedKph < 40.00 ? SmallStreet : speedKph < 60.00 ? LocalRoad : speedKph < 100.00 ? CollectorRoad : speedKph < 120 ? Expressway : Freeway;		
	}
}
