/*
 * Looks up the Blitzer POI categories and maps POI categories to display names, icons and PoiType
 * values. The two Blitzer categories are cached in static fields. isBlitzerCategoryAvailable runs
 * the lookup on first use and then reuses the cache until reset clears it. Category lookup walks
 * only the direct subcategories of the top-level category and compares types via
 * PoiType.typeIdStr.
 */
package de.velravik.maptrip.apihelper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.resource.ResourceManager;

public class PoiCategoryHelper 
{
	private static PoiCategory blitzerMobilCategory = null;
	private static PoiCategory blitzerStaticCategory = null;
	
	/**
	 * Separates "never looked up" from "looked up but not found", since both cases leave the
	 * categories null.
	 */
	private static boolean blitzerCategoriesInitialized = false;
	
	public static void reset()
	{
		blitzerMobilCategory = null;
		blitzerStaticCategory =null;
		
		blitzerCategoriesInitialized = false;
	}
	
	public static PoiCategory getStaticBlitzerCategory()
	{
		return blitzerStaticCategory;
	}
	
	public static void setStaticBlitzerCategory(PoiCategory poicat)
	{
		blitzerStaticCategory = poicat;
	}
	
	public static PoiCategory getMobileBlitzerCategory()
	{
		return blitzerMobilCategory;
	}
	
	public static void setMobileBlitzerCategory(PoiCategory poicat)
	{
		blitzerMobilCategory = poicat;
	}
	
	// Always Initialise Mobile & Static Blitzer
	public static boolean checkBlitzerCategoryAvailable()
	{
		blitzerMobilCategory = getPoiCategory(PoiType.BLITZER_MOBILE);
		
		if (blitzerMobilCategory == null) Log.i("BlitzerWarner","Mobile Blitzer Category not found");
		else Log.i("BlitzerWarner","Mobile Blitzer Category found");

		blitzerStaticCategory = getPoiCategory(PoiType.BLITZER_STATIC);
		
		if (blitzerStaticCategory == null) Log.i("BlitzerWarner","Static Blitzer Category not found");
		else Log.i("BlitzerWarner","Static Blitzer Category found");
		
		blitzerCategoriesInitialized=true;
		
		return isBlitzerCategoryAvailable();
	}
	
	public static boolean isBlitzerCategoryAvailable()
	{
		if(blitzerCategoriesInitialized==false)
			return checkBlitzerCategoryAvailable();
		
		// Available if either category exists; false only when both lookups returned null.
		if ((blitzerMobilCategory == null) && (blitzerStaticCategory == null))
		{
			return false;
		}
		
		return true;
	}
	
	public static String getPoiCategoryName(PoiCategory cat)
	{
		if (cat == null)
			return null;
	
		String name = null;
		
		try {
			
			String id = cat.getTypeIdStr();
			
			// Strips the suffix after the last underscore: a type id "Fuel Station_12" becomes
			// "Fuel_Station" and then the name "poi_fuel_station"; an underscore at index 0 is
			// kept.
			int underscore = id.lastIndexOf("_");
			if (underscore > 0)
				id = id.substring(0, underscore);
			
			// resource ids cannot contain spaces
			id = id.replace(" ", "_");
			
			String drawableName = "poi_" + id.toLowerCase();
			name = ResourceManager.Instance().getResourceStringByName("string", drawableName);
		}
		catch (Exception e) {}
		
		// Any failure in the lookup, including a null type id, leaves name null, so the category's
		// own name is used.
		if (name == null)
			name = cat.getName();
		
		
		return name;
	}
	
	public static Drawable getPoiCategoryIcon(Context context, PoiCategory cat)
	{
		if (cat == null)
			return null;
	
		Drawable d = null;
	
		int resourceId = 0;
		
		String id = cat.getTypeIdStr();
		if (id.length() > 0)
		{
			try {
				int underscore = id.lastIndexOf("_");
				if (underscore > 0)
					id = id.substring(0, underscore);
				
				// resource ids cannot contain spaces
				id = id.replace(" ", "_");
				
				String drawableName = "ic_poi_" + id.toLowerCase();
				resourceId = ResourceManager.getResourceIdByName(context.getPackageName(), "drawable", drawableName);
			} catch (Exception e) {}
		}

		// A bundled drawable wins; otherwise the category's icon file path is loaded, and null is
		// returned when neither exists.
		if (resourceId > 0)
			d = context.getResources().getDrawable(resourceId);
		else if (!cat.getIconPath().isEmpty())
			d = Drawable.createFromPath(cat.getIconPath());
		
		return d;
	}
	
	public static PoiType getPoiType(PoiCategory cat)
	{
		if (cat == null)
			return null;
	
		return PoiType.typeIdStr(cat.getTypeIdStr());
	}
	
	
	public static PoiCategory getPoiCategory(PoiType type)
	{
		if (type == null)
			return null;

		// Only direct subcategories are searched, and the first one with a matching type is
		// returned.
		if ( PoiCategory.getToplevelCategory() != null )
		{
			for ( PoiCategory cat : PoiCategory.getToplevelCategory().getSubCategories())
			{
				if ( type == getPoiType( cat ) )
				{
					return cat;
				}
			}
		}
		
		return null;
	}
	
	
}
