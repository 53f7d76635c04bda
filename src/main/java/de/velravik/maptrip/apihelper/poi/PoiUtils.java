/*
 * Static helpers over POI sources and the POI category tree: counting sources, flattening the tree
 * into its leaf categories, finding a leaf by type string, mapping type strings without their
 * dynamic id suffix to categories, and reading a fuel station brand from a waypoint.
 */
package de.velravik.maptrip.apihelper.poi;

import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.UserAttributeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiUtils {
    
    public static int getPoiSourcesCount() {
        // Counts by iterating, since the sources come only as an Iterable.
        int poiSourcesCount = 0;
        Iterable<PoiSource> iter = PoiSource.getPoiSources();
        for (@SuppressWarnings("unused") PoiSource source : iter) {
            poiSourcesCount ++;
        }
        
        return poiSourcesCount;
    }
    
    public static PoiCategory categoryForTypeString(String typeStr) {
        List<PoiCategory> allCategories = getAllPoiCategories(PoiCategory.getToplevelCategory());
        return categoryForTypeString(typeStr, allCategories);
    }
    
    public static PoiCategory categoryForTypeString(String typeStr, List<PoiCategory> categoryList) {
        // Matches case-insensitively on a substring, so the first leaf in depth-first order whose
        // type id contains typeStr wins; it returns null when none matches.
        for (int i = 0; i < categoryList.size(); i++) {
            if (categoryList.get(i).getTypeIdStr().toLowerCase().contains(typeStr.toLowerCase())) {
                return categoryList.get(i);
            }
        }
        return null;
    }    
    
    public static List<PoiCategory> getAllPoiCategories(PoiCategory base) {
        List<PoiCategory> result = new ArrayList<PoiCategory>();
        // Only leaves are collected, in depth-first order; a category that has subcategories never
        // appears in the result itself.
        if (base.hasSubCategories()) {
            Iterable<PoiCategory> subCats = base.getSubCategories();
            for (PoiCategory subCat : subCats) {
                // recursion..
                result.addAll(getAllPoiCategories(subCat));  
            }
        } else {
            result.add(base);
        }
        return result;
    }

    public static Map<String, PoiCategory> getAllPoiCategoriesTypeMap() {
        Map<String, PoiCategory> result = new HashMap<String, PoiCategory>();
        List<PoiCategory> allCategories = getAllPoiCategories(PoiCategory.getToplevelCategory());
        for (int i = 0; i < allCategories.size(); i++) {
            // Keys are type ids with the dynamic id part removed, so categories that share the
            // same stripped key overwrite each other and the last one in the list wins.
            result.put(removeDynamicId(allCategories.get(i).getTypeIdStr()), allCategories.get(i));
        }
        return result;
    }
    
    /** Remove everything from the last "uid" on from a type string */
    static public String removeDynamicId(String poiTypeCatStr) {
        // Cuts at the last occurrence, so "xuidyuid3" becomes "xuidy", and a string without "uid"
        // is returned unchanged.
        if (poiTypeCatStr.contains("uid")) {
            return poiTypeCatStr.substring(0, poiTypeCatStr.lastIndexOf("uid"));
        }
        return poiTypeCatStr;
    }

    public static String getFuelstationBrand(Waypoint wpt) {
        String marke = UserAttributeHelper.getString(wpt, "brand");
        // Tries the brand user attribute, then the Logoname attribute, and finally the waypoint
        // name with " Tankstelle" removed.
        if (marke.isEmpty()) {
            marke = wpt.getUserAttribute("Logoname");
            if (marke.isEmpty()) {
                marke = wpt.getName().replace(" Tankstelle", "");
            }
        }
        return marke;
    }    
}
