/*
 * Identifies POI sources by fixed names and groups them into content types. It then answers
 * availability, initialization and visibility queries and toggles visibility. init caches
 * availability per type once, which isAvailableInit returns without rescanning. isAvailable and
 * isInitialized rescan the source list on each call. The BLITZER type matches either of two names.
 * setVisibilityOfPoiCategories shows or hides the categories of a source and, recursively, of its
 * child sources.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.maptrip.enums.PoiSourceContentType;
import de.velravik.util.Log;

public class PoiSourceHelper 
{
	private static final String BLITZER_MOBILE_NAME = "Blitzer Static";
	private static final String BLITZER_STATIC_NAME = "Blitzer Mobil";
	private static final String TRAFFIC_NAME = "TrafficMobile";
	private static final String CLEVER_TANKEN_NAME = "Clever Tanken";
	private static final String PREPARK_NAME = "PrePark";
	/**
	 * Snapshots filled by init; they stay false until init runs and do not follow later changes to
	 * the source list.
	 */
	private static boolean BLITZER_available = false;
	private static boolean TRAFFIC_available = false;
	private static boolean CLEVER_TANKEN_available = false;
	private static boolean PREPARK_available = false;

	
	
	public static void init()
	{
		BLITZER_available = isAvailable( PoiSourceContentType.BLITZER );
		TRAFFIC_available = isAvailable( PoiSourceContentType.TRAFFIC );
		CLEVER_TANKEN_available = isAvailable( PoiSourceContentType.CLEVER_TANKEN );
		PREPARK_available = isAvailable( PoiSourceContentType.PREPARK );
	}
		
	/**
	 * Matching is by exact, case-sensitive name; any content type outside the four checked here
	 * never matches.
	 */
	public static boolean isContentType(PoiSource ps, PoiSourceContentType type )
	{
		if (ps == null)
			return false;		
		
		boolean found = false;
		
		if ( type == PoiSourceContentType.TRAFFIC && ps.getName().equals( TRAFFIC_NAME ) )
		{
			found = true;
		}
		else if ( type == PoiSourceContentType.CLEVER_TANKEN && ps.getName().equals( CLEVER_TANKEN_NAME ) )
		{
			found = true;
		}
		else if ( type == PoiSourceContentType.BLITZER && ( ps.getName().equals( BLITZER_STATIC_NAME )  || ps.getName().equals( BLITZER_MOBILE_NAME )) )
		{
			found = true;
		}
		else if ( type == PoiSourceContentType.PREPARK && ps.getName().equals( PREPARK_NAME ) )
		{
			found = true;
		}
		return found;
	}

	
	public static boolean isAvailableInit(PoiSourceContentType type)
	{
		boolean found = false;
		
		// Returns the value cached by init; a type with no cached flag falls to default and reads
		// false.
		switch ( type )
		{
		case PREPARK: 
			found = PREPARK_available;
			break;
		case CLEVER_TANKEN:
			found = CLEVER_TANKEN_available;
			break;
		case BLITZER:
			found = BLITZER_available;
			break;
		case TRAFFIC:
			found = TRAFFIC_available;
			break;
		default:
			found = false;
			break;
		}
		
		return found;
	}
	
	public static boolean isAvailable(PoiSourceContentType type)
	{
		boolean found = false;
		
		Iterable<PoiSource> list = PoiSource.getPoiSources();
		
		if ( list == null )
		{
			return found;
		}
		
		for ( PoiSource ps : list )
		{
			if (isContentType( ps, type ))
			{
				found = true;
				break;
			}
		}

		return found;
	}
	
	public static boolean isInitialized(PoiSourceContentType type)
	{
		boolean found = false;
		
		Iterable<PoiSource> list = PoiSource.getPoiSources();
		
		if ( list == null )
		{
			return found;
		}
		
		for ( PoiSource ps : list )
		{
			// Unlike isAvailable, a matching source counts only once it reports itself
			// initialized.
			if (ps.getIsInitialized() && isContentType( ps, type ))
			{
				found = true;
				break;
			}
		}

		return found;
	}
	

	public static void setVisible( PoiSourceContentType type, boolean visible )
	{
		Iterable<PoiSource> list = PoiSource.getPoiSources();	
		
		if ( list == null )
		{
			Log.e("PoiSourceHelper", "setVisible " + type + " NO ITERATOR visible " + visible );	
			return;
		}
		
		boolean foundSource = false;
		
		for ( PoiSource ps : list )
		{		
			Log.v("PoiSourceHelper", "setVisible " + type + " ps: " + ps.getName() + " visible " + visible + " initialized " + ps.getIsInitialized() );

			boolean found = false;
			// Uninitialized sources are skipped even if their name matches; only TRAFFIC and
			// BLITZER are handled here, so other types always end in the not-found log.
			if ( ps.getIsInitialized() )
			{
				if ( type == PoiSourceContentType.TRAFFIC && ps.getName().equals( TRAFFIC_NAME ) )
				{
					found = true;
				}
				if ( type == PoiSourceContentType.BLITZER && ( ps.getName().equals( BLITZER_STATIC_NAME )  || ps.getName().equals( BLITZER_MOBILE_NAME )) )
				{
					found = true;
				}


				if ( found )
				{
					foundSource = true;
					Log.i("PoiSourceHelper", "setVisible " + type + " ps: " + ps.getName() + " visible " + visible );

					// A failed setVisible is only logged, together with the available data sites;
					// the loop goes on with the remaining sources.
					ApiError err = ps.setVisible( visible );

					if ( err != ApiError.OK )
					{
						Log.e("PoiSourceHelper", "available DataSites " + ps.getAvailableDataSites());
						Log.e("PoiSourceHelper", "ERROR setVisible " + type + " ps: " + ps.getName() + " visible " + visible + " " + err );	
					}
				}
			}

		}
		
		if ( foundSource == false )
		{
			Log.e("PoiSourceHelper", "setVisible " + type + " NOT FOUND visible " + visible );
		}
		
	}

	public static boolean isVisible(PoiSourceContentType type )
	{
		boolean ret = false;
		Iterable<PoiSource> list = PoiSource.getPoiSources();
		
		if ( list == null )
		{
			return ret;
		}
		
		
		for ( PoiSource ps : list )
		{
			boolean found = false;
			if ( type == PoiSourceContentType.TRAFFIC && ps.getName().equals( TRAFFIC_NAME ) )
			{
				found = true;
			}
			if ( type == PoiSourceContentType.BLITZER && ( ps.getName().equals( BLITZER_STATIC_NAME )  || ps.getName().equals( BLITZER_MOBILE_NAME )) )
			{
				found = true;
			}

			if ( found )
			{
				// A matching source counts as visible when its allowed data sites are anything but
				// NONE; as in setVisible, only TRAFFIC and BLITZER can be true, but initialization
				// is not checked.
				if (ps.getAllowedDataSites() != ComputationSite.NONE)
				{
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	public static void setVisibilityOfPoiCategories( PoiSource ps, boolean visible)
	{
		if (ps == null)
			return;

		Log.i("PoiSourceHelper", "setVisibilityOfPoiCategories " + ps.getName() + " visible " + visible );
		
		// An uninitialized source is skipped together with all its children, since the recursion
		// happens only inside this check.
		if ( ps.getIsInitialized() )
		{
			Iterable<PoiSource> childIt = ps.getChildSources();
			if (childIt != null)
			{
				for ( PoiSource p : childIt )
				{
					// Children are handled first, then this source's own categories, each shown or
					// hidden on the map viewer.
					setVisibilityOfPoiCategories(p, visible);
				}
			}

			Iterable<PoiCategory> itPoi = ps.getPoiCategories();
			if (itPoi != null)
			{
				for ( PoiCategory cat : itPoi )
				{
					Log.i("PoiSourceHelper", "setVisibilityOfPoiCategories " + cat.getTypeIdStr() );
					if (visible)
						Mapviewer.showPoisOfCategory(cat);
					else				
						Mapviewer.hidePoisOfCategory(cat);				
				}
			}
		}
	}
	
	/**
	 * Writes one line per source with its name and initialized flag, for diagnostics.
	 */
	public static void log()
	{
		Iterable<PoiSource> list = PoiSource.getPoiSources();

		if ( list != null )
		{
			for ( PoiSource ps : list )
			{	
				Log.i("PoiSourceHelper", "log " + ps.getName() + " initialized " + ps.getIsInitialized() );						
			}
		}
	}
}
