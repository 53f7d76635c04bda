/*
 * Supplies the icon and text pieces that a POI details list shows for each waypoint, reading most
 * of them from the waypoint's user attributes. The search mode decides which distance appears.
 * Along a route the distance comes from attributes stored on the waypoint; otherwise it is
 * measured from a position taken once, when the instance is built. setSearchMode can change the
 * mode later, but that position is never refreshed. Distances are divided by 1.609 when the app
 * does not use meters, and fuel prices get two decimals and a euro sign.
 */
package de.velravik.maptrip.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.PreparkSituation;
import de.velravik.maptrip.enums.SearchPoiEnum;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Util;

import java.io.File;
import java.text.DecimalFormat;

public class PoiItemAdapterFormatListenerBasic implements PoiDetailsItemAdapter.PoiItemAdapterFormaterListener {
    
    private Context context = null;
    private Position searchPos = null;
    /**
     * The constructor always overwrites this default.
     */
    private SearchPoiEnum searchMode = SearchPoiEnum.AROUND_OWN_POSITION; 
    private Position curPos = null;
    
    public PoiItemAdapterFormatListenerBasic(Context con, Position wgsPos, SearchPoiEnum mode){
	context = con;
	searchMode = mode;
	searchPos = wgsPos;
	curPos = PositionHelper.getCurrentGpsPositionWgsProj();
    }
    /**
     * Sets the search mode
     * @param mode the search mode used for this instance since it heavily influences
     * the rendering mode
     */
    @Override
    public void setSearchMode(SearchPoiEnum mode){
	searchMode = mode;
    }
    
    @Override
    public Drawable setIcon(Waypoint wpt){
	// Returns null when the waypoint or its category is missing. Otherwise a logo named by the
	// Logoname attribute takes precedence over the category icon.
	Drawable dr = null;
	
	if(wpt != null){
		PoiCategory cat = wpt.getPoiCategory();
		
		if(cat != null){
			String categoryIconPath = cat.getIconPath();
			// override icon if possible
			String logoName = UserAttributeHelper.getString(wpt, "Logoname");
			if(!logoName.isEmpty()){
			    File categoryIconFile = new File(categoryIconPath);
			    // The logo is looked up in the same directory as the category icon. With the icon
			    // at icons/fuel.png and Logoname brand.png, the file tried is icons/brand.png; if
			    // that file does not exist, the category icon is used.
			    File logoFile = new File(categoryIconFile.getParent() + File.separator + logoName);
			    if(logoFile.exists()){
				return new BitmapDrawable(context.getResources(), logoFile.getPath());
			    }
			}
			// if no logoname is set
			dr = PoiCategoryHelper.getPoiCategoryIcon(context, cat);
		}
		
	}
	
	return dr;
    }
    
    
    @Override
    public String formatTitle(Waypoint wpt){
	// The title is the brand attribute, or the waypoint name when that attribute is empty.
	String fuelstationType = UserAttributeHelper.getString(wpt, "brand");
	if(fuelstationType.isEmpty()){
		fuelstationType = wpt.getName();
	}
	return fuelstationType;
    }
    
    @Override
    public String formatText(Waypoint wpt){
	return WaypointHelper.getAddressString(wpt);
    }
    
    @Override
    public String formatTextMore(Waypoint wpt){
	String preparkinfo = "";
        // A stored prepark situation is translated into readable text and becomes the first part
        // of the result.
        final String situation = UserAttributeHelper.getString(wpt, "PREPARK_SITUATION");
        if (!situation.isEmpty()) {
            preparkinfo = WaypointHelper.translatePreparkSituation(PreparkSituation
                    .getByString(situation));
        }
        
        // Only modes other than the three around-a-place searches add a distance line.
        final boolean showDistance = !searchMode.equals(SearchPoiEnum.AROUND_OWN_POSITION)
                && !searchMode.equals(SearchPoiEnum.AROUND_CITY) && !searchMode.equals(SearchPoiEnum.AROUND_DESTINATION);
        
        
        double distance = 0.0;
        String distanceStr = "";

        
        if(showDistance){
	        // Only ALONG_ROUTE sets a value and a label here, namely the distance from the route.
	        // Any other mode that reaches this point formats 0.0 with an empty label.
	        if(searchMode.equals(SearchPoiEnum.ALONG_ROUTE)){
	        	distanceStr = context.getString(R.string.poi_from_route);
	        	distance = UserAttributeHelper.getDouble(wpt, "DIST_FROM_ROUTE");
	        }
	        
        	// Non-metric settings divide by 1.609, so 16.09 becomes 10.0 before formatting.
        	if (!AppSettingsManager.Instance().isUnitSystemMeters()) {
        		distance = distance / 1.609;
        	}
        	
            String text = Util.formatLength(distance);
            
            if (distanceStr != null) {
                text += " " + distanceStr;
            }

            // A newline separates the two parts only when both are present, putting the prepark
            // text above the distance line.
            if (!text.isEmpty() && !preparkinfo.isEmpty()) {
                preparkinfo += "\n";
            }
            preparkinfo += text;
        }
        return preparkinfo;
	
    }
    
    @Override
    public String formatDistance(Waypoint wpt){

    	double distance = 0.0;
	    // Along a route, a stored distance from the current position takes precedence. When that
	    // attribute is empty, the distance is the way along the route plus the detour off it, so
	    // 1200 and 300 give 1500.
	    if(searchMode.equals(SearchPoiEnum.ALONG_ROUTE)){
		    if(!UserAttributeHelper.getString(wpt, "DISTANCE_TO_CURRENT_POS").isEmpty()){
			    distance = UserAttributeHelper.getDouble(wpt, "DISTANCE_TO_CURRENT_POS");
		    } else {
			    distance = UserAttributeHelper.getDouble(wpt, "DIST_FROM_CURR_POS_ON_ROUTE");
			    distance += UserAttributeHelper.getDouble(wpt, "DIST_FROM_ROUTE");
		    }
		    
	    } else {
    		// display distance from current position to poi directly in some situations
    		Position pos = Projection.internalCoordinatesToWGS84(wpt.getPosition());
    		// If the waypoint's internal coordinates give no WGS84 position, the distance stays
    		// 0.0.
    		if(pos != null){
    			distance = PositionHelper.getWGS84Distance(curPos, pos);
    		}
    	}
	    if (!AppSettingsManager.Instance().isUnitSystemMeters()) {
    		distance = distance / 1.609;
    	}
    	
    	// A negative distance yields an empty string instead of a formatted length.
    	return (distance<0) ? "" : Util.formatLength(distance);
    }
    
    /**
     * Formats the preferred fuel price of the waypoint
     * @return the price with currency sign, or an empty string if there is none
     */
    @Override
    public String formatSpecifics(Waypoint wpt){
	double preferredPrice = WaypointHelper.getPreferredFuelPrice(wpt);
	String s;
	
	// A price of exactly 0 counts as no price.
	if(preferredPrice == 0){
	    s = "";
	} else {
	    // The pattern always keeps two decimals, so 1.659 becomes 1.66; the decimal separator
	    // follows the default locale.
	    final DecimalFormat df = new DecimalFormat("0.00");
	    final String fuelinfo = df.format(WaypointHelper.getPreferredFuelPrice(wpt));
	    s = fuelinfo + "\u20ac";
	}
	    
	return s;
    }
}
