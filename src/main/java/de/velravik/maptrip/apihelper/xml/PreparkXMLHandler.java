/*
 * Parses a SAX stream of parking points of interest, gathering each poi element's child values
 * into a PreparkUnit. The constructor used decides where a finished poi goes. Without a waypoint,
 * each unit is appended to the public PreparkUnits vector; with one, the unit's values are written
 * into that waypoint. startElement opens a poi or its features block, characters buffers element
 * text, and endElement stores the text into the current unit and finishes the poi on its closing
 * tag.
 */
package de.velravik.maptrip.apihelper.xml;

import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.UserAttributeHelper;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PreparkXMLHandler extends DefaultHandler
{
	private static final String xmlsPoi = "poi";
	private static final String xmlsId = "id";
	private static final String xmlsStreetIdentifier = "streetIdentifier";
	private static final String xmlsCountryCode = "countryCode";
	private static final String xmlsName = "name";
	private static final String xmlsParkingType = "parkingType";
	private static final String xmlsNumberOfParkings = "numberOfParkings";
	private static final String xmlsDescription = "description";
	private static final String xmlsFeatures = "features";
	private static final String xmlsFeature = "feature";
	private static final String xmlsSituation = "situation";
	private static final String xmlsValidUntil = "validUntil";

	
	/*State vars:*/
    public String sStatusValue = "";
    /**
     * Stays null until the first poi is stored without a waypoint, so callers must handle null for
     * an empty result or for waypoint mode.
     */
    public Vector<PreparkUnit> PreparkUnits = null;	//result vector

    private PreparkUnit unit = null;
	
	private String currentValue = null;
	
	private StringBuilder buf = new StringBuilder(); 
    /**
     * bInsidePoi together with a non-null unit gates all field storage in endElement, so elements
     * outside a poi are ignored.
     */
    private boolean bInsidePoi = false;
    private boolean bInsideFeatures = false;
	private boolean gotPreparkAttributes = false;

    private Waypoint wpt = null;		//waypoint to update


	/**
	 * Collecting mode: finished units go into PreparkUnits.
	 */
	public PreparkXMLHandler()		//constructor
	{
		super();
		currentValue = null;
		unit = null;
		wpt = null;
	}

	/**
	 * Waypoint mode: every finished poi overwrites the same waypoint, so after several poi
	 * elements the waypoint holds the last one.
	 */
	public PreparkXMLHandler(Waypoint pt)		//constructor
	{
		super();
		currentValue = null;
		unit = null;
		wpt = pt;
	}
	
	public boolean isStatusOK()
	{
		// Exact, case-sensitive match, so ok or a value with spaces gives false.
		return sStatusValue.equals("OK");
	}
	
	public boolean gotPreparkAttributes()
	{
		return gotPreparkAttributes;
	}

	   // Is called, when a new tag is opened
	   @Override
	   public void startElement( String uri, String localName,
	                             String qName, Attributes attributes)
	    throws SAXException
	   {
	      super.startElement(uri, localName, qName, attributes);

	      //new poi (inside poi_list)?
	      buf = new StringBuilder();   //clear buffer for elements content
	      if(localName.equals(xmlsPoi))
	      {
	    	  // A poi start inside an open poi is ignored, so the nested values land in the outer
	    	  // unit.
	    	  if (!bInsidePoi)
	    	  {
		    	  bInsidePoi = true;
				  bInsideFeatures = false;
				  // A fresh unit per poi keeps units already added to the vector from being
				  // changed.
				  unit = new PreparkUnit();
	    	  }
	      }
	      else if (localName.equals(xmlsFeatures))
	      {
	    	  // features counts only inside a poi and opens nothing outside one.
	    	  if (bInsidePoi && !bInsideFeatures)
	    		  bInsideFeatures = true;
	      }
	   }

	   // Is called, when the end of a tag is reached
	   @Override
	   public void endElement( String uri, String localName,
	                            String qName)
	    throws SAXException 
	   {
	      super.endElement(uri, localName, qName);

	      currentValue = buf.toString();
	      buf = new StringBuilder();   //clear buffer for elements content

	      if (bInsidePoi && unit != null)
	      {
	    	  // Inside features, only feature entries and the closing tag matter, and other
	    	  // elements are dropped.
	    	  if (bInsideFeatures)
	    	  {
	    		  if (localName.equals(xmlsFeature))
	    		  {
	    			  // Entries are joined with newlines and the whole accumulated text is trimmed
	    			  // after each append, so wc and shower give wc\nshower.
	    			  if (!unit.sFeatures.isEmpty())
	    				  unit.sFeatures = unit.sFeatures.concat("\n");
	    			  unit.sFeatures = unit.sFeatures.concat(currentValue).trim();
	    		  }
	    		  else if (localName.equals(xmlsFeatures))
	    		  {
	    			  bInsideFeatures = false;
	    		  }
	    	  }
	    	  else
	    	  {
	    	 	  if (localName.equals(xmlsId))
	    			  unit.sId = currentValue;
			      else if(localName.equals(xmlsName))
			    	  unit.sName = currentValue;
			      else if(localName.equals(xmlsCountryCode))
			    	  unit.sCountry = currentValue;
			      else if(localName.equals(xmlsStreetIdentifier))
			    	  unit.sStreet = currentValue;
			      else if(localName.equals(xmlsParkingType))
			    	  unit.sParkingType = currentValue;
			      else if(localName.equals(xmlsNumberOfParkings))
			    	  unit.sNumberOfParkings = currentValue;
			      else if(localName.equals(xmlsDescription))
			    	  unit.sDescription = currentValue;
			      else if(localName.equals(xmlsSituation))
			    	  unit.sCurrentParkingSituation = currentValue;
			      else if(localName.equals(xmlsValidUntil))
				    	  unit.sValidUntil = currentValue;
			      else if(localName.equals(xmlsPoi))	//store this poi
			      {
					  // Set for every finished poi, even one without an id.
					  gotPreparkAttributes = true;
					  if (wpt == null)	//store it in PreparkUnits vector
					  {
						  if (PreparkUnits == null)
							  PreparkUnits = new Vector<PreparkUnit>();
						  PreparkUnits.add(unit);
					  }
					  else		//put it in waypoint
					  {
		                  UserAttributeHelper.setBoolean(wpt, "PREPARK_POI", true);
		                  // Country, street and name are overwritten even when the unit's value is
		                  // empty.
		                  wpt.setCountry(unit.sCountry);
		                  wpt.setStreet(unit.sStreet);
		                  wpt.setName(unit.sName);
		                  UserAttributeHelper.setString(wpt, "ID", unit.sId);
		                  UserAttributeHelper.setString(wpt, "PREPARK_PARING_TYPE", unit.sParkingType);
		                  UserAttributeHelper.setString(wpt, "PREPARK_DESCRITPION", unit.sDescription);
		                  UserAttributeHelper.setString(wpt, "PREPARK_NUMBER_OF_PARKINGS", unit.sNumberOfParkings);
		                  UserAttributeHelper.setString(wpt, "PREPARK_FEATURES", unit.sFeatures);
		                  UserAttributeHelper.setString(wpt, "PREPARK_SITUATION", unit.sCurrentParkingSituation);
					  }
					  
			    	  // Clearing unit and the flag lets the next poi start tag create a new unit,
			    	  // and text between poi elements is then ignored.
			    	  unit = null;
					  bInsidePoi = false;
			      }
			      
	    	  }	//if (bInsidePoi && bInsideFeatures) ... else
	      }	//if (bInsidePoi && unit != null)
	   }

	   // Is called, when text within a tag is found
	   @Override
	   public void characters(char[] ch, int start, int length)
	    throws SAXException 
	   {
			if (buf != null)
			{
				for (int i = start; i < start + length; i++)
				{
					buf.append(ch[i]);
				}
			}
	   }
	
}	//class PreparkXMLHandler extends DefaultHandler

//EOF
