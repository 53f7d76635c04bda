/*
 * Holds the text fields of one parking poi as plain public strings, all starting empty.
 */
package de.velravik.maptrip.apihelper.xml;

/* one parking poi read from the Prepark XML */
public class PreparkUnit 				
{
    public String sId = "";
    public String sName = "";
    public String sCountry = "";
    public String sStreet = "";
    public String sNumberOfParkings = "";
    public String sParkingType = "";
    public String sDescription = "";
    public String sFeatures = "";
    public String sCurrentParkingSituation = "";
    public String sValidUntil = "";

	PreparkUnit()		//constructor
    {
		reset();
    }

	/**
	 * Sets every field back to empty. The constructor calls it, so a new unit never has null
	 * fields.
	 */
	public void reset()
	{
	    sId = "";
	    sName = "";
	    sCountry = "";
	    sStreet = "";
	    sNumberOfParkings = "";
	    sParkingType = "";
	    sDescription = "";
	    sFeatures = "";
	    sCurrentParkingSituation = "";
	    sValidUntil = "";
	}

}
