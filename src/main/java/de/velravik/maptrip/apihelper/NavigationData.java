/*
 * Holds the latest navigation readings in static fields that all callers share. Update methods
 * store them and getters turn them into display values. Speed is stored in m/s and converted when
 * read. Arrival time is derived from the remaining seconds and the current clock. getBearing
 * returns an empty string until init has supplied a Context.
 */
package de.velravik.maptrip.apihelper;

import android.content.Context;
import android.location.Location;

import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class NavigationData 
{
	private static AtomicReference<Location> location = new AtomicReference<Location>();
	private static double timeToDestination;
	private static double distanceToDestination;
	private static double speedMS;
	private static int bearing;	
	private static Context context;
	
	/**
	 * Sets time and distance to -1 to mark "no value"; getArrivalTime returns an empty string for
	 * it.
	 */
	public static void reset()
	{
		timeToDestination = -1;
		distanceToDestination = -1;
	}
	
	public static void init( Context c )
	{
		context = c;
	}
	
	public static void updateTime( double time )
	{
		timeToDestination = time;
	}
	
	public static void updateDistance( double distance )
	{
		distanceToDestination = distance;
	}
	
	public static void updateSpeed( double speed )
	{
		speedMS = speed;
	}
	
	public static void updateLocation( Location loc )
	{
		location.set( loc );
	}
	
	/**
	 * The gate reads the speed stored by the last updateSpeed call, so speed must be updated first
	 * for the check to use the current reading.
	 */
	public static void updateBearing( double bear )
	{
		// Keep the previous bearing while the speed is below 3 m/s
		if( !( speedMS < 3))
			bearing = ((int) bear);
	}
	
	public static double getTimeToDestination()
	{
		return timeToDestination;
	}
	
	public static double getDistanceToDestination()
	{
		return distanceToDestination;
	}
	
	public static double getSpeedKmh()
	{
		return speedMS * 3.6;
	}
		
	/**
	 * Example: 10 m/s gives 36 km/h; with the non-metric setting, 36 / 1.609 = 22.37, which is
	 * truncated to 22.
	 */
	public static int getSpeed()
	{
		double speed = getSpeedKmh();
		
		if (AppSettingsManager.Instance().isUnitSystemMeters() == false)
			speed = speed / 1.609;
		
		return ((int) speed);
	}	
	
	public static String getBearing()
	{
		String dir = ""; 
		
		if( context == null )
		{
			return dir;
		}
		
		// Rounds to one of eight 45-degree sectors: 350 gives 7.78, rounded to 8, which maps to
		// north like 0; a bearing outside 0 to 360 matches no case and yields an empty string.
		int b = (int) Math.round(bearing / 45.);
		
		switch ( b )
		{
			case 0: dir = context.getString(R.string.dir_n); break;
			case 1: dir = context.getString(R.string.dir_ne); break;
			case 2: dir = context.getString(R.string.dir_e); break;
			case 3: dir = context.getString(R.string.dir_se); break;
			case 4: dir = context.getString(R.string.dir_s); break;
			case 5: dir = context.getString(R.string.dir_sw); break;
			case 6: dir = context.getString(R.string.dir_w); break;
			case 7: dir = context.getString(R.string.dir_nw); break;
			case 8: dir = context.getString(R.string.dir_n); break;
		}

		return dir;
	}
	
	
	public static Location getLocation()
	{
		return location.get();
	}
	
	public static String getArrivalTime()
	{
		if( timeToDestination <= 0)
			return "";
		
		Calendar c = Calendar.getInstance();
		// The remaining time is in seconds, hence * 1000: at 14:50 with 1200 s left this yields
		// 15:10; hours are not zero-padded.
		Date d = new Date(c.getTimeInMillis() + ((long)( timeToDestination * 1000 )));
		c.setTime( d );		

		return String.format("%d:%02d", c.get( Calendar.HOUR_OF_DAY ), c.get( Calendar.MINUTE ));
	}

	public static String getTime()
	{
		Calendar c = Calendar.getInstance();
		Date d = new Date(c.getTimeInMillis());
		c.setTime( d );		

		return String.format("%d:%02d", c.get( Calendar.HOUR_OF_DAY ), c.get( Calendar.MINUTE ));
	}}
