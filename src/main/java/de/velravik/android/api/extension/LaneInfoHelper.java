package de.velravik.android.api.extension;

import de.velravik.android.api.internal.Log;

import java.util.Formatter;
import java.util.List;
import java.util.Vector;

/**
 * This class is used to create the objects (arrows, dividers) in the <b>LaneInfoView</b>.
 *
 */
public class LaneInfoHelper {

    private Vector<LaneObject> objects = new Vector<LaneInfoHelper.LaneObject>();
    /**
     * Contains the possible arrows
     */
    private String mAllArrows;
    /**
     * Contains the dividers
     */
    private String mDividers;
    /**
     * Contains the recommended arrows without the dividers
     */
    private String mRelevantArrows;
    
    /**
     * <p>
     * Creates a <b>LaneInfoHelper</b> object
     * </p>
     * @param allArrows String which contains the possible arrows
     * @param dividers String which contains the dividers
     * @param relevantArrows String which contains the recommended arrows  
     */
    public LaneInfoHelper (String allArrows, String dividers, String relevantArrows) {
    	mAllArrows = allArrows;
    	mDividers = dividers;
    	mRelevantArrows = relevantArrows;
    	// An empty arrow string leaves the object list empty; isEmpty reports this case.
    	if (mAllArrows.length() != 0) {
			try {
				parseStrings();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}    		    
    }
    
    /***
     * Parses the given strings and fills the Vector with the created objects
     */
    private void parseStrings () {
    	String separator = ";";
    	// The separator is escaped because split takes a regular expression.
    	String[] currentArrows = mAllArrows.split("\\" + separator);
    	// currentWorking is consumed lane by lane in step with currentArrows; each lane takes one
    	// segment up to the next separator.
    	String currentWorking = new String(mRelevantArrows);
    	String[] dividers = mDividers.split("\\" + separator);
    	
    	// iterate over the arrows => each arrow existing in ""currentArrows"" is a element inside a lane
    	for (int iter = 0 ; iter < currentArrows.length ; iter++) {
    		int[] type = new int[currentArrows[iter].length()];
    		boolean[] highlighted = new boolean[type.length];   
    		
    		String highlight = null;
    		
    		// A leading separator means the current lane has nothing highlighted; it is stripped
    		// so the next lane reads the next segment.
    		if ((currentWorking.length() != 0) && (currentWorking.startsWith(";") != true) ) {
    			// more lanes exist which shall be highlighted     	    	    			
    			if (currentWorking.indexOf(separator.charAt(0)) != -1) { // check if a separator exists => more than one lane
    				highlight = currentWorking.substring(0, currentWorking.indexOf(separator.charAt(0)) );
        	    	// Drops the taken segment plus its separator, e.g. "12;3" becomes "3" after
        	    	// taking "12".
        	    	currentWorking = currentWorking.substring(highlight.length()+1 , currentWorking.length());     		
    			} else {
    				// only one lane exists => no separator exists
    				highlight = currentWorking; 
    				currentWorking = "";
    			}    			    	    			
    		} else if (currentWorking.length() != 0) {
    			// no lanes shall be highlighted
    			// => delete that separator
    			currentWorking = currentWorking.substring(1, currentWorking.length());    			
    		}

    		// bring the new informations into the array
    		for (int m = 0 ; m < currentArrows[iter].length() ; m++) {    		

    			// Each character of a lane is one arrow type digit; a non-digit throws, and the
    			// constructor catches it, leaving objects only partly filled.
    			int value = Integer.parseInt(currentArrows[iter].substring(m,m+1));
    			type[m] = value;
    			    			    
    			// check if the lane shall be highlighted
    			if (highlight != null) {    		
    				// Only the first remaining highlight digit is compared, so highlight digits
    				// must appear in the same order as the matching arrows in the lane.
    				int val = Integer.parseInt(highlight.substring(0,1));
    				if (type[m] == val) {
    					// A matched digit is removed, so each highlight digit marks at most one
    					// arrow; e.g. arrows "123" with highlight "13" mark positions 0 and 2.
    					highlighted[m] = true;
    					// delete the number from the "highlight" => the number determines the lane which shall be highlighted
    					if (highlight.length() == 1) {
    						// only one number (one lane which shall be highlighted => delete all)
    						highlight = null;
    					} else {
    						// more numbers exist								
    						highlight = highlight.substring(1,highlight.length());     								
    					}
    				}
    			} else {
    				highlighted[m] = false;
    			}
    		}
    		// create the "arrowobject" and add it to the vector    		
    		objects.add(new LaneArrow(type, highlighted));
    		// Dividers are optional per lane: a missing or empty entry adds no divider, so arrows
    		// and dividers need not alternate strictly.
    		if (iter < dividers.length ) {
    			try {
    				if (dividers[iter].length() != 0 ) {
    					objects.add(new LaneDivider(Integer.parseInt(dividers[iter])));
    				}    					
    			} catch (Exception e) {
    				Log.e(getClass().toString(), e.toString(), e);
    			}
    		}    		
    	}    	
    }    
    	
    /**
     * <p>
     * Returns the string which contains the all possible arrows.
     * </p>
     * 
     * @return the string
     */
	public String getAllArrows() {
		return mAllArrows;
	}

	/**
     * <p>
     * Returns the string which contains the dividers.
     * </p>
     * 
     * @return the string
     */
	public String getDividers() {
		return mDividers;
	}

	/**
     * <p>
     * Returns the string which contains the recommended arrows without the dividers.
     * </p>
     * 
     * @return the string
     */
	public String getRelevantArrows() {
		return mRelevantArrows;
	}

	/**
     * <p>
     * Returns a vector of <b>LaneObject</b> objects in the right order.
     * </p>
     * 
     * @return the vector
     */
	public List<LaneObject> getLaneObjects() {
		// The live internal vector is returned, not a copy, so callers change the helper's own
		// list.
		return objects;
	}
	
	/**
	 * <p>
     * Returns true if the string of all arrows is empty.
     * </p>
	 * 
	 * @return <b>true</b> if empty, <b>false</b> if not empty 
	 */
	public boolean isEmpty() {
		return (mAllArrows.length() == 0 ? true : false); 
	}
	
	/**
	 * <p>
	 * Kind of a <b>LaneObject</b>: divider or arrow.
	 * </p>
	 *
	 */
	public enum LaneObjectEnum {
		DIVIDER, ARROW;
	}
    
    /**
     * <p>
     * Abstract class for each object that can be put in the vector of lane objects.
     * </p>
     */
    public abstract class LaneObject {
    	protected LaneObjectEnum m_objectType = null;
    	protected int[] m_Type;
    	protected boolean[] m_Highlighted;
    	
    	/**
    	 * <p>
	     * Returns the object (object = arrow or divider).
	     * </p>
	     * 
    	 * @return the object
    	 */
    	public LaneObjectEnum getObject() {return m_objectType;}
    	/**
	     * <p>
	     * Returns an int array with the possible lanes from <b>m_Type</b>.
	     * </p>
	     * 
	     * @return the array
	     */
    	public int[] getType() {return m_Type;}
    	/**
	     * <p>
	     * Returns the type at the given index from <b>m_Type</b>, or -1 if the index is out of range.
	     * </p>
	     * 
	     * @param ind the "index" in the array
	     * @return the type
	     */
    	public int getType(int ind) {return ind >= m_Type.length ? -1 : m_Type[ind];}
    	 /**
    	* <p>
	     * Returns a boolean array with the highlighted arrows.
	     * </p>
	      * 
    	  * @return the array
    	  */
    	public boolean[] isHighlighted() {return m_Highlighted;}
    	 /**
    	 * <p>
	     * Returns whether the arrow at the given index in <b>m_Highlighted</b> is highlighted.
	     * </p>
	     * @param ind the "index" in the array
    	  * @return <b>true</b> if highlighted, <b>false</b> otherwise or if the index is out of range
    	  */
    	public boolean isHighlighted(int ind) {return m_Highlighted == null || ind >= m_Highlighted.length ? false : m_Highlighted[ind];}    	
    }
    
    
    
    /**
	 * <p>
	 * Class which extends <b>LaneObject</b>. This Object is a Arrow and can have different "types" (normal arrow, red arrow). 
	 * </p>
	 *
	 */
    public class LaneArrow extends LaneObject {
		public LaneArrow(int[] type, boolean[] highlighted) {
			m_objectType = LaneObjectEnum.ARROW;		
			m_Type = type;
			m_Highlighted = highlighted;			
		}
		
		@Override
		public String toString() {
			// Arrays are formatted by identity, not contents, so this output shows no types or
			// flags.
			return new Formatter().format("%s %s", m_Type, m_Highlighted).toString();
		}
    }
    
    /**
	 * <p>
	 * Class which extends <b>LaneObject</b>. This Object is a divider. 
	 * </p>
	 *
	 */
    public class LaneDivider extends LaneObject {
		public LaneDivider(int type) {
			// A divider always holds exactly one type and is never highlighted.
			m_Type = new int[1];
			m_Highlighted = new boolean[1];
			m_Type[0] = type;
			m_objectType = LaneObjectEnum.DIVIDER;	
			m_Highlighted[0] = false;
		}
		
		@Override
		public String toString() {
			return new Integer(m_Type[0]).toString();
		}
    }    
}
