package com.briroto.android.lib;

import com.briroto.android.hal.Platform;

class ExponentialBackOffPolicy implements GBackOffPolicy
{	
    public static final int DEFAULT_INITIAL_INTERVAL = 1000;    
    public static final int MAX_INTERVAL = 60000;

    protected int initialInterval;
    protected int currentInterval;
    protected int connectTimeout;
    protected double multiplier;
    
    public static double defaultMultiplier() 
    { 
    	return 1.5;
    }
    
    public static double defaultJitter() 
    { 
    	return 0.5; 
    }

    public ExponentialBackOffPolicy()
    {
    	initialInterval = DEFAULT_INITIAL_INTERVAL;
    	multiplier = defaultMultiplier();
    	reset();
    }
    
    public void setInitialInterval(int initialInterval)
    {
    	this.initialInterval = initialInterval;
    	reset();
    }

    @Override
    public void setMultiplier(double multiplier)
    {
		this.multiplier = multiplier;
    }    
    
	public int getCurrentInterval()
	{
		return currentInterval;		
	}

	@Override
 	public int getNextBackOffMillis()
	{
		// The value comes from the interval before growing, so the first call after reset is based
		// on initialInterval.
		int interval = randomizedInterval(Platform.random(), currentInterval);
		grow();
		
		return interval;
	}
	
	//----------------------------------------
	
	public static int randomizedInterval(double randomValue, int currentInterval)
	{
		double jitter = defaultJitter() * currentInterval;
		double minInterval = currentInterval - jitter;
		
		// For randomValue in [0,1), this picks from currentInterval ± jitter. For example, with
		// current 1000 and jitter 500 the range starts at 500 and spans 1001, so 0.5 gives 1000.
		return (int)(randomValue * (currentInterval + jitter - minInterval + 1) + minInterval);
    }
	
	@Override
	public void reset()
	{
		currentInterval = initialInterval;
	}
	
	@Override
	public int getOsConnectTimeout()
	{
		// add 2 seconds but no more than 28 seconds
		connectTimeout = Math.min(currentInterval+2000, 28000);
		// The stored value is what getPlatformTimeout adds, so that method reflects the last call
		// here and uses 0 before any call.
		return connectTimeout;
	}
	
	@Override
	public int getOsReadTimeout()
	{
		// Stays below the platform timeout so that the platform timeout is the one that fires.
		return 28000;
	}
	
	@Override
	public long getPlatformTimeout()
	{
		// connect timeout plus read timeout plus a 2 second margin
		return connectTimeout + 28000 + 2000;
	}

	//----------------------------------------
	
    private void grow()
    {
    	// Check for overflow, if overflow is detected set the current interval to the max interval.
        if (currentInterval >= (MAX_INTERVAL / multiplier))
        {
        	// Comparing against MAX_INTERVAL / multiplier caps the interval before the product
        	// passes 60000. With 1.5, any interval of 40000 or more jumps straight to 60000.
        	currentInterval = MAX_INTERVAL;
        }
        else
        {
    		double scaled = currentInterval * multiplier;
        	// The cast truncates each step, for example 1000 to 1500 to 2250 to 3375.
        	currentInterval = (int)scaled;
        }
    }
}
