/*
 * Supplies the base resources that the other variants here extend. Layouts switch to their mySpin
 * versions whenever MySpinHelper reports a mySpin start, and fonts come from the din_regular
 * asset. ActivityName values map to action bar logos and to color sets. Color sets then select
 * list selector drawables through getListBackgroundDrawableRes, which falls back to the plain
 * selector for unknown sets. The legal-text preference screen holds only the imprint entry.
 */
package de.velravik.resource;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import de.velravik.external.myspin.MySpinHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptripapplib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource manager for maptrip application.
 * This implementation just returns default values which are read from the .apk.
 * 
 */
public class ResourceManagerMaptrip extends ResourceManager {
	
	/**
	 * Colorset orange.
	 */
	private static final int COLORSET_ORANGE = 1001;
	
	/**
	 * Colorset pink.
	 */
	private static final int COLORSET_PURPLE = 1002;
	
	/**
	 * Counts which color to be selected.
	 */
	private int colorCnt = 1;

	public ResourceManagerMaptrip(Context appContext) {
		super(appContext);
		// Overrides the superclass timeout; a subclass constructor that assigns its own value
		// after super(...) takes precedence.
		splashScreenTimeout = 500;
	}

	@Override
	public String getMapDownloadConfigFileVersion() {
		return "_50.xml";
	}
	
	@Override
	public int getMapViewLayoutResId() {
		// MySpinHelper is asked on every call, so the layout follows the current start state
		// rather than a value cached at construction.
		return MySpinHelper.Instance().isStartedByMySpin() ? R.layout.companionmap_fragment_myspin : R.layout.companionmap_fragment;
	}
	
	@Override
	public int getCompanionTrafficLayoutResId() {
		return MySpinHelper.Instance().isStartedByMySpin() ? R.layout.companiontraffic_fragment_myspin : R.layout.companiontraffic_fragment;
	}
	
	@Override
	public int getPoiDetailLayoutResId() {
		return MySpinHelper.Instance().isStartedByMySpin() ? R.layout.poi_detail_view_myspin : R.layout.poi_detail_view;
	}



	@Override
	public Typeface getFont() {
		Typeface typeface = null;
		// createFromAsset throws when the asset is missing or unreadable; the catch turns every
		// such failure into a null return, and each call creates a new Typeface.
		try {
			typeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/din_regular.ttf");
		} catch (Exception e) {
			// font is optional, fall back to the default typeface
		}
		return typeface;
	}
	
	@Override
	public String getActionBarFont() {
		return "fonts/din_regular.ttf";
	}

	@Override
	public Uri getSplashScreenUri() {
		// This URI embeds the numeric id of R.drawable.splash after the package name rather than a
		// type and entry name.
		return Uri.parse("android.resource://"+this.appContext.getPackageName()+"/"+R.drawable.splash);
	}

	/**
	 * Fields 1 to 3 match the indices getNavigationDataDefault handles.
	 */
	@Override
	public List<Integer> getNavigationDataFields() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(1);
		list.add(2);
		list.add(3);
		return list;
	}

	@Override
	public NavigationDataType getNavigationDataDefault(int fieldIndex) {
		NavigationDataType retVal = null;
		switch (fieldIndex) {
		    case 1:
		    	retVal = NavigationDataType.ARRIVAL_TIME;
		    	break;
		    case 2:
		    	retVal = NavigationDataType.TIME_TO_DESTINATION;
		    	break;
		    case 3:
		    	retVal = NavigationDataType.DISTANCE_TO_DESTINATION;
		    	break;
		    default:
		    	retVal = null;
		    	break;
		}
		return retVal;
	}


	@Override
	public int getQuickMenuLayoutResId() {
		return R.layout.quickmenu_item_maptrip_view;
	}

	@Override
	public int getGridLayoutResId() {
		return R.layout.search_view_bp;
	}
	@Override
	public int getActionBarLogo() {
		// -1 is also the fallback for every ActivityName that getActionBarLogo(ActivityName) does
		// not list.
		return -1;
	}

	@Override
	public int getAlertDialogListDividerColor() {
		return R.color.dialog_title_divider;
	}

	@Override
	public int getAlertDialogListDividerHeight() {
		return 1;
	}
	
	@Override
	public int getActionBarLogo(ActivityName name) {
		// TOUR_REFROUTE falls through to TOUR_FOLLOWME and shares its drawable; an unlisted name
		// such as DATADOWNLOAD goes to getActionBarLogo(), which a subclass may override.
		switch (name) {
		case ADDRESS: return R.drawable.ic_logo_address;
		case HISTORY: return R.drawable.ic_logo_history;
		case FAVORITES: return R.drawable.ic_logo_favorites;
		case COORDINATES: return R.drawable.ic_logo_coordinates;
		case POI: return R.drawable.ic_logo_poi;
		case SETTINGS: return R.drawable.ic_logo_settings;
		case CONTACTS: return R.drawable.ic_logo_contacts;
		case TRAFFIC: return R.drawable.ic_logo_traffic;
		case TOUR: return R.drawable.ic_logo_tour;
		case TRUCKPROFILES: return R.drawable.ic_logo_truck;
		case MENU: return R.drawable.ic_logo_main;
		case FUEL: return R.drawable.ic_logo_fuel;
		case FOLLOWME_EVENTS: return R.drawable.ic_logo_followme_events;
		case INAPP: return R.drawable.ic_logo_inapp;
		case TOUR_REFROUTE:		
		case TOUR_FOLLOWME: return R.drawable.ic_logo_tour_alt;
		case RANKING: return R.drawable.ic_logo_ranking;
		default:
			break;
		}
		return getActionBarLogo();
	}	
	
	
	@Override
	public int getActivityBackgroundColorRes() {
		// getColor resolves the resource, so the caller gets a color value, not a resource id.
		return appContext.getResources().getColor(R.color.background);
	}	
	
	@Override
	public int getColorSetForActivity(ActivityName act) {
		// FAVORITES gets purple, five names get orange, and anything else gets -1, which
		// getListBackgroundDrawableRes(int) sends to its default case.
		switch (act) {
		case FAVORITES: return COLORSET_PURPLE;
		case TOUR_REFROUTE:		
		case TOUR_FOLLOWME: 
		case FOLLOWME_EVENTS:
		case CONTACTS: 
		case DATADOWNLOAD: 
			return COLORSET_ORANGE;
		default:
			break;
		}		
		return -1;
	}	
	
	
	
	@Override
	public int getListBackgroundDrawableRes(int colorSet, int position) {
		// colorCnt stores (position + 1) modulo 10, so position 0 gives 1, 9 gives 0 and 14 gives
		// 5; the drawable returned depends on colorSet alone.
		colorCnt = (position + 1) % 10;	
		return getListBackgroundDrawableRes(colorSet);
	}

	
	@Override
	public int getListBackgroundDrawableRes(int colorSet) {		
		// The case labels match the two constants getColorSetForActivity hands out; -1 or any
		// other value reaches the plain selector.
		switch (colorSet) {
		case COLORSET_ORANGE: return R.drawable.selector_list_orange;
		case COLORSET_PURPLE: return R.drawable.selector_list_pink;
		default:
			break;
		}
		return getListBackgroundDrawableRes();
	}


	@Override
	public int getButtonBackgroundDrawableRes(int colorSet) {
		return -1;
	}

	@Override
	public int getListBackgroundDrawableRes() {
		return R.drawable.selector_list;
	}
	
	@Override
	public void setPreference(PreferenceScreen ps, Activity activity, boolean settingsFragment) {
		// Only the imprint entry is added, whatever settingsFragment says.
		LegalTextPreferenceClickListener clickListener = new LegalTextPreferenceClickListener(activity);
	
		//Imprint
		Preference pimprint = new Preference(activity);
		pimprint.setTitle(R.string.imprint_title);		
		pimprint.setKey("imprint");
		pimprint.setOnPreferenceClickListener(clickListener);
		pimprint.setLayoutResource(R.layout.preference_layout);
		ps.addPreference(pimprint);
	}

	@Override
	public int getColorProgressBar() {
		return R.color.orange;
	}


}
