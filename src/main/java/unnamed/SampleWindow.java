package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Fixed-capacity window of LocationSamples; adding to a full window drops the oldest.
 */
public class SampleWindow extends ArrayList  {

	final TripDetector owner;
	private static final long serialVersionUID = 3984375476864582792L;
	
	int capacity;
	
	/**
	 * Routes add() through addSample so the capacity applies; a non-LocationSample throws
	 * ClassCastException.
	 */
	@Override
	public boolean add(Object object){
		return this.addSample((LocationSample)object);
	}
	
	public SampleWindow(TripDetector owner,int capacity) {
		super();
		this.owner=owner;
		this.capacity=capacity;
	}

	
	public boolean addSample(LocationSample s) {
		/* remove old samples from front */
		int size = this.size();
		// One element is dropped per add, which keeps size at most capacity while every add passes
		// through here.
		if (size >= capacity) {
			remove(0);
		}
		/* append the new sample to the end */
		return super.add(s);
		
	}
	
	/** Uses the samples in this window to compute an average course */
	public double averageBearing() {
		// Averages the Location bearings, not the stored sample bearings. An empty window returns
		// 0.
		double ret = 0;
		
		int size = this.size();
		if (size > 1) {
			double prev = ((LocationSample)get(0)).getLocation().getBearing();
			ret += prev;
			for (int i=1;i<size;i++) {
				double next = ((LocationSample)get(i)).getLocation().getBearing();
				
				/* unwrap the bearing across the 0/360 boundary */
				double delta = next-prev;
				if (delta < -180) {
					// Example: 350 then 10 gives delta -340, so prev becomes 370. The average of
					// 350 and 370 is 360, folded back to 0.
					prev = delta + 360 + prev;
				} else if (delta > 180) {
					prev = delta - 360 + prev;
				} else {
					prev = delta + prev;
				}
				
				ret += prev;
			}
			
			/* average the unwrapped bearings */
			ret /= size;
			
			/* bring the bearing back into [0, 360) */
			if (ret >= 360) {
				ret -= 360;
			} else if (ret < 0) {
				ret += 360;
			}
		} else if (size > 0){
			/* if we only have a single element use that directly */
			ret = ((LocationSample)get(size - 1)).getLocation().getBearing();
		}
		
		return ret;
	}
	
	/** Adds the recorded bearing changes in this window and returns it */
	public double totalBearing() {
		// Sums the stored bearings, which are signed turn angles in turnSamples; an empty window
		// gives 0.
		double total  = 0.0;
		
		//Iterate through all the samples and sum angles
		Iterator it = this.iterator();
		while (it.hasNext()){
			LocationSample sample=((LocationSample)it.next());
			total+= sample.getBearing();
		}
		return total;
	}
	
	public void replaceWith(LocationSample s) {
		this.clear();
		// Leaves exactly one sample in the window.
		this.addSample(s);
	}
	
	public double averageSpeedKmh(){
		double avgSpeed = 0.0;
		Iterator it=this.iterator();
		while (it.hasNext()) {
			LocationSample sample=(LocationSample) it.next();
			avgSpeed+=sample.getSpeedKmh();
		}
		
		// Divides by the sample count; an empty window gives 0.
		int size = this.size();
		return size > 0 ? avgSpeed/size : 0.0;
	}
}
