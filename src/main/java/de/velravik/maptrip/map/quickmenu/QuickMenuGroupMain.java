/*
 * Builds the button list for the main quick menu and decides which of those buttons are hidden.
 * update() reads settings, features and navigation state into the boolean fields, clears itemList
 * and refills it. Some buttons are added only when a condition holds; others are always added and
 * later ruled out by skipItem, which reads the same fields. skipItem is therefore only as current
 * as the last update() call. getBackgroundColorForItem picks each button's background drawable
 * from the layout, the app version and the item, or returns -1.
 */
package de.velravik.maptrip.map.quickmenu;

import static de.velravik.maptrip.map.quickmenu.QuickMenuEnum.*;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTI;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;

/**
 * QuickMenu group containing all buttons for main menu
 *
 */
public class QuickMenuGroupMain extends QuickMenuGroup {

	// hide online functions according to desired NavigationRole
	private boolean isNavOffboard;
	/**
	 * Starts as "POI init is not NONE"; with offboard navigation, update() replaces it with the
	 * offboard POI menu setting.
	 */
	private boolean isPoiAvailable;
	/**
	 * Needs tile layout plus either a calling app or MTI being enabled; otherwise skipItem hides
	 * MI_MINIMIZE.
	 */
	private boolean isMinimizeEnabled;
	private boolean isCloseAppAvailable;
	private boolean isItineraryOffboardAvailable;
	private boolean inNavigation;
	/**
	 * When true, skipItem hides a fixed set of items even if all availability checks pass.
	 */
	private boolean useSimpleMenu;
	/**
	 * Read once when the object is created, so update() does not refresh it.
	 */
	private AppVersion appVersion = MaptripApplication.getAppVersion();

	public QuickMenuGroupMain() {
		super(null);
	}

	@Override
	public QuickMenuEnum getMenuId() {
		// The same id is returned by QuickMenuGroupMore.
		return QuickMenuEnum.MAIN_MENU;
	}

	@Override
	public QuickMenuGroup getParent() {
		return null;
	}

	@Override
	public void update() {
		// incorporate desired NavigationRole
		isNavOffboard = ApiHelper.Instance().getNavigationInit() == ComputationSite.OFFBOARD;
		isPoiAvailable = ApiHelper.Instance().getPoiInit() != ComputationSite.NONE;
		isMinimizeEnabled = (AppSettingsManager.Instance().isCallingApp() || MTI
				.isEnabled()) && ResourceManager.Instance().useTileLayout();
		isCloseAppAvailable = AppSettingsManager.Instance().redirectCloseAppToMainMenu();
		isItineraryOffboardAvailable = AppSettingsManager.Instance().isMenuItineraryOffboardAvailable();
		inNavigation = RouteGuidanceManager.Instance().isRouteGuidanceActive();
		// Offboard navigation narrows POI availability further. For example, with POI init
		// ONBOARD, navigation OFFBOARD and the offboard POI menu setting off, the flag ends false
		// and MI_POI is skipped.
		if (isPoiAvailable) {
			if (isNavOffboard) {
				isPoiAvailable = AppSettingsManager.Instance().isMenuPoiOffboardAvailable();
			}
		}
		useSimpleMenu = AppSettingsManager.Instance().useSimpleMenu();
		// Emptied before refilling so that repeated update() calls do not stack duplicate buttons;
		// the add order below is the menu order.
		itemList.clear();

		// add the buttons and let skipItem hide the unavailable ones
		itemList.add(new QuickMenuItem(this, null, MI_ADDRESS.getId(), R.string.menu_address, R.drawable.ic_menu_address, getBackgroundColorForItem(MI_ADDRESS)));
		itemList.add(new QuickMenuItem(this, null, MI_HISTORY.getId(), R.string.menu_history, R.drawable.ic_menu_history, getBackgroundColorForItem(MI_HISTORY)));
		// google places address search
		if (FeatureManager.Instance().hasFeature(Feature.GOOGLE_PLACES_ADDRESS) || AppSettingsManager.Instance().isDevOptionsEnabled()) {
			// Even with dev options on, this button needs Google Play services.
			if (SystemManager.Instance().isGooglePlayServicesAvailable()) {
				itemList.add(new QuickMenuItem(this, null, MI_ADDRESS_GOOGLE_PLACES.getId(), R.string.menu_address_google_places, R.drawable.ic_menu_google, getBackgroundColorForItem(MI_ADDRESS_GOOGLE_PLACES)));
			}
		}
		if (!ResourceManager.Instance().useTileLayout()) {
			itemList.add(new QuickMenuItem(this, null, MI_HOME.getId(), R.string.menu_home, R.drawable.ic_menu_home, getBackgroundColorForItem(MI_HOME)));
		}
		itemList.add(new QuickMenuItem(this, null, MI_FAVORITES.getId(), R.string.menu_favorites, R.drawable.ic_menu_fav, getBackgroundColorForItem(MI_FAVORITES)));
		// Always added; skipItem hides it when isPoiAvailable is false.
		itemList.add(new QuickMenuItem(this, null, MI_POI.getId(), R.string.menu_poi, R.drawable.ic_menu_poi, getBackgroundColorForItem(MI_POI)));

		if (FeatureManager.Instance().hasFeature(Feature.FILIALISTEN)) {
			itemList.add(new QuickMenuItem(this, null, MI_POI_FILIALISTEN.getId(), R.string.menu_poi_filialisten, R.drawable.ic_menu_poi, getBackgroundColorForItem(MI_POI_FILIALISTEN)));
		}

		// tile layout uses itinerary submenu
		if (ResourceManager.Instance().useTileLayout()) {
			// The two branches differ only in the second argument: the tile layout passes
			// QuickMenuGroupTour.class, the other layout passes null.
			itemList.add(new QuickMenuItem(this, QuickMenuGroupTour.class, MI_ITINERARY.getId(), R.string.menu_itinerary, R.drawable.ic_menu_itinerary, getBackgroundColorForItem(MI_ITINERARY)));
		} else {
			itemList.add(new QuickMenuItem(this, null, MI_ITINERARY.getId(), R.string.menu_itinerary, R.drawable.ic_menu_itinerary, getBackgroundColorForItem(MI_ITINERARY)));
		}
		// only the non-tile layout uses the work menu item
		if (!ResourceManager.Instance().useTileLayout()) {
			itemList.add(new QuickMenuItem(this, null, MI_WORK.getId(), R.string.menu_work, R.drawable.ic_menu_work, getBackgroundColorForItem(MI_WORK)));
		}

		// Always added; whether it shows depends on isMinimizeEnabled in skipItem.
		itemList.add(new QuickMenuItem(this, null, MI_MINIMIZE
				.getId(), R.string.menu_minimize, R.drawable.ic_menu_minimize, getBackgroundColorForItem(MI_MINIMIZE)));
		// The Quit button is only shown if closing the app is redirected to the main menu
		if (isCloseAppAvailable) {
			itemList.add(new QuickMenuItem(this, null, MI_CLOSE_APP
					.getId(), R.string.close_app, R.drawable.ic_menu_quit, getBackgroundColorForItem(MI_CLOSE_APP)));
		}
		// without the more menu these items are shown here
		if (!AppSettingsManager.Instance().isShowMoreMenu()) {
			// These five items are also added by QuickMenuGroupMore; only this branch adds them to
			// the main menu.
			itemList.add(new QuickMenuItem(this, null, MI_CONTACTS.getId(), R.string.menu_contacts, R.drawable.ic_menu_contacts, getBackgroundColorForItem(MI_CONTACTS)));
			itemList.add(new QuickMenuItem(this, null, MI_COORDINATE.getId(), R.string.menu_coordinate, R.drawable.ic_menu_coordinates, getBackgroundColorForItem(MI_COORDINATE)));

			itemList.add(new QuickMenuItem(this, null, MI_SELECT_POSITION
					.getId(), R.string.menu_select_position, R.drawable.ic_menu_select_position, getBackgroundColorForItem(MI_SELECT_POSITION)));
			itemList.add(new QuickMenuItem(this, null, MI_STORE_POSITION
					.getId(), R.string.menu_save_current_position, R.drawable.ic_menu_store_position, getBackgroundColorForItem(MI_STORE_POSITION)));
			itemList.add(new QuickMenuItem(this, null, MI_START_GPS_RECORDING
					.getId(), R.string.menu_start_gps_recording, R.drawable.ic_menu_tour_recorder_start, getBackgroundColorForItem(MI_START_GPS_RECORDING)));
		}

		// photon address search
		if (FeatureManager.Instance().hasFeature(Feature.PHOTON_ADDRESS) || AppSettingsManager.Instance().isDevOptionsEnabled()) {
			itemList.add(new QuickMenuItem(this, null, MI_ADDRESS_PHOTON.getId(), R.string.menu_address_photon, R.drawable.ic_menu_address, getBackgroundColorForItem(MI_ADDRESS_PHOTON)));
		}

		if (AppSettingsManager.Instance().isSettingsInsideMainMenu()) {
			itemList.add(new QuickMenuItem(this, null, MI_SETTINGS
					.getId(), R.string.menu_settings, R.drawable.ic_menu_config, getBackgroundColorForItem(MI_SETTINGS)));
		}
		// companion button for traffic
		if (!AppSettingsManager.Instance().isTouchAvailable() && FeatureManager.Instance().hasFeature(Feature.COMP_TRAFFIC)) {
			// Only MAPFRAGMENT and TRAFFICFRAGMENT yield a button; any other active companion adds
			// nothing.
			FragmentType comp = AppSettingsManager.Instance().getActiveCompanion();
			if (comp == FragmentType.MAPFRAGMENT) {
				// currently the map fragment is visible and an "Open traffic" button shall be displayed
				itemList.add(new QuickMenuItem(this, null, MI_COMPANION_TRAFFIC.getId(), R.string.menu_comp_traffic, R.drawable.ic_menu_config, getBackgroundColorForItem(MI_COMPANION_TRAFFIC)));
			} else if (comp == FragmentType.TRAFFICFRAGMENT) {
				// currently traffic fragment is visible ==> directly open map fragment
				itemList.add(new QuickMenuItem(this, null, MI_COMPANION_MAP.getId(), R.string.menu_comp_map, R.drawable.ic_menu_config, getBackgroundColorForItem(MI_COMPANION_MAP)));
			}
		}
	}

	/**
	 * Gets the background for an item. Depending on the theme (normal/tile) different colors are chosen
	 *
	 * @param id The menu item entry
	 * @return int Background id
	 */
	private int getBackgroundColorForItem(QuickMenuEnum id) {
		// Circle layout takes precedence over everything else: every item gets selector_circle_1,
		// whatever the app version.
		if (ResourceManager.Instance().useCircleMenuLayout()) {
			return R.drawable.selector_circle_1;
		}
		// Returns -1 unless the app is BLAUPUNKT or uses the tile layout. For example, BLAUPUNKT
		// without tile layout still reaches the switch, while any other version without tile
		// layout gets -1.
		if (appVersion != AppVersion.BLAUPUNKT && !ResourceManager.Instance().useTileLayout()) {
			return -1;
		}
		// Items without a case, such as MI_CONTACTS or MI_SETTINGS, fall to the default and get
		// -1.
		switch (id) {
			case MI_ADDRESS:
				return R.drawable.selector_col_3;
			case MI_HISTORY:
				return R.drawable.selector_col_1;
			case MI_HOME:
				return R.drawable.selector_col_3;
			case MI_FAVORITES:
				return R.drawable.selector_col_2;
			case MI_POI:
				return R.drawable.selector_col_4;
			case MI_POI_FILIALISTEN:
				return R.drawable.selector_col_4;
			case MI_WORK:
				return R.drawable.selector_col_3;
			case MI_START_GPS_RECORDING:
				return R.drawable.selector_col_5;
			case MI_MINIMIZE:
				return R.drawable.selector_col_3;
			case MI_ITINERARY:
				return R.drawable.selector_col_6;
			case MI_CLOSE_APP:
				return R.drawable.selector_col_9;
			default:
				return -1;
		}
	}

	@Override
	protected boolean skipItem(QuickMenuItem item) {
		// hide online functions according to desired NavigationRole
		QuickMenuEnum menuEnum = QuickMenuEnum.getByInt(item.getItemId());
		// Each clause fails only for one item whose feature is off. MI_ITINERARY fails only when
		// navigation is offboard and the offboard itinerary setting is off. MI_POI fails when POI
		// is unavailable, MI_MINIMIZE when minimize is disabled, and MI_START_GPS_RECORDING when
		// GPX is not allowed; that last setting is read on each call rather than taken from
		// update().
		if ((isItineraryOffboardAvailable || (!isNavOffboard || menuEnum != MI_ITINERARY)) &&
				(isPoiAvailable || (menuEnum != MI_POI)) &&
				(isMinimizeEnabled || (menuEnum != MI_MINIMIZE)) &&
				(AppSettingsManager.Instance().isGpxAllowed() || (menuEnum != MI_START_GPS_RECORDING))) {
			// hide some items for simple menu
			return useSimpleMenu && (MI_HOME == menuEnum || MI_POI_FILIALISTEN == menuEnum || MI_WORK == menuEnum || MI_START_GPS_RECORDING == menuEnum || MI_ITINERARY == menuEnum || MI_CLOSE_APP == menuEnum || MI_SELECT_POSITION == menuEnum || MI_STORE_POSITION == menuEnum || MI_CONTACTS == menuEnum || MI_COORDINATE == menuEnum);
		}
		// Reached when any availability clause fails, so the item is hidden whatever useSimpleMenu
		// says.
		return true;
	}
}
