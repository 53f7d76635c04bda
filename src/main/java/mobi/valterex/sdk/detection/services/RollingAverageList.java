/*
 * Keeps at most capacity Float samples plus a running sum, so average is a single division.
 */
package mobi.valterex.sdk.detection.services;

import java.util.ArrayList;

public class RollingAverageList extends ArrayList
{
	int capacity = 0;

	float sum;
	
	final SensorLoggerService service;
	
	public RollingAverageList(SensorLoggerService service, int capacity)
	{
		this.service= service;
		this.capacity = capacity;
		
	}
	
	public boolean addSample(Float o)
	{
		// When full, the oldest sample leaves the sum first: with capacity 3 holding 1, 2, 3 (sum
		// 6), adding 4 drops the 1 and the average becomes 9/3 = 3.
		if(this.size() == this.capacity)
		{
			sum -= (Float)this.get(0);
			this.remove(0);
		}
		
		super.add(o);
		
		sum += o;
		
		return(true);
	}
	
	@Override
	public boolean add(Object o)
	{
		return(addSample((Float) o));
	}
	
	public float average()
	{
		return(sum / this.size());
	}
}
