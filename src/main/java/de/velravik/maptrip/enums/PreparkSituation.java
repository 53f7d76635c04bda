package de.velravik.maptrip.enums;

/**
 * enum class respresents prepark parking situations
 * 
 *
 */
public enum PreparkSituation {
	
	/**
	 * unknown
	 */
	UNKNOWN("UNKNOWN"), //$NON-NLS-1$
	
	/**
	 * free
	 */
	FREE("FREE"), //$NON-NLS-1$
	
	/**
	 * filling
	 */
	FILLING("FILLING"), //$NON-NLS-1$

	/**
	 * parking places occupied, only
	 */
	OFFICIAL_PLACES_OCCUPIED("OFFICIAL_PLACES_OCCUPIED"),

	/**
	 * full
	 */
	FULL("FULL"), //$NON-NLS-1$

	/**
	 * closed
	 */
	CLOSED("CLOSED"); //$NON-NLS-1$
	
	private PreparkSituation(String profile)
	{
		this.profile = profile;
	}
	
	/**
	 * 
	 * @param name
	 * @return the parking situation  
	 */
	public static PreparkSituation getByString(String name)
	{
		// Exact, case-sensitive match on the profile string; a null or unknown name returns null.
		for( PreparkSituation c: PreparkSituation.values() )
			if (c.getProfile().equals(name))
				return c;
		
		return null;
	}
	
	private String profile;
	
	/**
	 * 
	 * @return the name of the prepark parking situation
	 */
	public String getProfile()
	{
		return this.profile;
	}

}
