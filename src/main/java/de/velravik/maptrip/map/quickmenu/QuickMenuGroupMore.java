/*
 * Builds the button list for the "more" quick menu and filters it by availability. update()
 * records follow-me guidance, GPS recording and feature flags in fields, then clears itemList and
 * refills it. Some buttons are added only when a feature is present; others are always added and
 * later hidden by skipItem using those fields. With the MAPTRIP_IDRIVE app version, skipItem hides
 * every item. getBackgroundColorForItem follows the same layout and version rules as the main menu
 * but uses different colours.
 */
package de.velravik.maptrip.map.quickmenu;

import static de.velravik.maptrip.map.quickmenu.QuickMenuEnum.*;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.PoiSourceHelper;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.PoiSourceContentType;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTI;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;

/**
 * QuickMenu group containing all buttons for more menu
 */
public class QuickMenuGroupMore extends QuickMenuGroup {

	/**
	 * True while follow-me route guidance runs; skipItem then hides the follow-me recording
	 * button.
	 */
	private boolean isFollowMeNavigationActive;
	/**
	 * While a GPS recording is running, both the GPS and follow-me start-recording buttons are
	 * hidden.
	 */
	private boolean isGpsRecording;
	private boolean isGPXRecoderAvailable;
	private boolean isFollowMeRecorderAvailable;
	private boolean isRefRouteAvailable;
	private boolean isMinimizeEnabled;
	private boolean isCloseAppAvailable;
	private boolean isLiveTruckParkingAvailable;
	private boolean isBrirotoAvailable;
	/**
	 * Read once at construction; checked in skipItem and getBackgroundColorForItem.
	 */
	private AppVersion appVersion = MaptripApplication.getAppVersion();

	public QuickMenuGroupMore() {
		super(null);
	}

	@Override
	public QuickMenuEnum getMenuId() {
		// Returns the same id as QuickMenuGroupMain.
		return QuickMenuEnum.MAIN_MENU;
	}

	@Override
	public QuickMenuGroup getParent() {
		return null;
	}

	@Override
	public void update() {
		// incorporate desired FollowMeNavigationRole
		isFollowMeNavigationActive = FollowMeController.Instance()
				.isRouteGuidanceActive();
		// incorporate desired GPXRecoderRole
		isGpsRecording = GpsHelper.isRecording();
		// Also required for follow-me recording, which additionally needs the API_FOLLOWME feature
		// and ONBOARD navigation init.
		isGPXRecoderAvailable = AppSettingsManager.Instance().isGpxAllowed();
		// incorporate desired FollowMeRecoderRole
		isFollowMeRecorderAvailable = FeatureManager.Instance().hasFeature(
				Feature.API_FOLLOWME)
				&& ApiHelper.Instance().getNavigationInit() == ComputationSite.ONBOARD;
		// incorporate desired RefRouteRole
		isRefRouteAvailable = FeatureManager.Instance().hasFeature(Feature.API_REFROUTE);
		// Uses the same rule as the main menu: tile layout plus either a calling app or MTI.
		isMinimizeEnabled = (AppSettingsManager.Instance().isCallingApp() || MTI
				.isEnabled()) && ResourceManager.Instance().useTileLayout();
		isCloseAppAvailable = AppSettingsManager.Instance().redirectCloseAppToMainMenu();
		// The live truck parking button is added only if the conditions checked at the add are
		// met, and it is shown only if this flag is also true.
		isLiveTruckParkingAvailable = FeatureManager.Instance().hasFeature(Feature.PREPARK_MENU);
		isBrirotoAvailable = FeatureManager.Instance().hasFeature(Feature.BRIROTO);

		// Cleared first so that repeated update() calls do not duplicate buttons.
		itemList.clear();
		// The Horizon button is only shown if it is really present
		if (FeatureManager.Instance().hasFeature(Feature.HORIZONT) && FeatureManager.Instance().hasFeature(Feature.HORIZONT_MENU)) {
			// Both HORIZONT and HORIZONT_MENU must be present.
			itemList.add(new QuickMenuItem(this, null, MI_HORIZONT.getId(), R.string.menu_horizont, R.drawable.ic_menu_contacts, getBackgroundColorForItem(MI_HORIZONT)));
		}
		itemList.add(new QuickMenuItem(this, null, MI_CONTACTS
				.getId(), R.string.menu_contacts, R.drawable.ic_menu_contacts, getBackgroundColorForItem(MI_CONTACTS)));
		// ranking dialog
		if (FeatureManager.Instance().hasFeature(Feature.RANKING)) {
			itemList.add(new QuickMenuItem(this, null, MI_RANKING.getId(), R.string.menu_ranking, R.drawable.ic_menu_ranking, getBackgroundColorForItem(MI_RANKING)));
		}

		// What3Words
		if (FeatureManager.Instance().hasFeature(Feature.W3W_ADDRESS)){
			// Takes its background from the MI_LIVE_TRUCK_PARKING entry, so with tile layout or
			// BLAUPUNKT it gets selector_col_5.
			itemList.add(new QuickMenuItem(this, null, MI_WHAT3WORDS.getId(), R.string.menu_what3words, R.drawable.ic_menu_w3w, getBackgroundColorForItem(MI_LIVE_TRUCK_PARKING)));
		}

		// add calendar
		if (FeatureManager.Instance().hasFeature(Feature.CALENDAR)) {
			itemList.add(new QuickMenuItem(this, null, MI_CALENDAR
					.getId(), R.string.menu_calendar, R.drawable.ic_menu_contacts, getBackgroundColorForItem(MI_CALENDAR)));
		}
		// These three are always added; skipItem hides them based on follow-me availability,
		// follow-me guidance, recording state and API_REFROUTE.
		itemList.add(new QuickMenuItem(this, null, MI_FOLLOWME
				.getId(), R.string.menu_followme, R.drawable.ic_menu_followme, getBackgroundColorForItem(MI_FOLLOWME)));
		itemList.add(new QuickMenuItem(this, null, MI_START_FOLLOWME_RECORDING
				.getId(), R.string.menu_start_followme_recording, R.drawable.ic_menu_followme_rec, getBackgroundColorForItem(MI_START_FOLLOWME_RECORDING)));
		itemList.add(new QuickMenuItem(this, null, MI_REF_ROUTE
				.getId(), R.string.menu_refroute, R.drawable.ic_menu_ref_route, getBackgroundColorForItem(MI_REF_ROUTE)));

		// The button passes QuickMenuGroupBriroto.class as its second argument; its background
		// falls to the default -1 outside the circle layout.
		if (isBrirotoAvailable) {
			// Briroto for sharing your position
			itemList.add(new QuickMenuItem(this, QuickMenuGroupBriroto.class, MI_BRIROTO
					.getId(), R.string.briroto, R.drawable.ic_menu_briroto, getBackgroundColorForItem(MI_BRIROTO)));
		}
		itemList.add(new QuickMenuItem(this, null, MI_COORDINATE
				.getId(), R.string.menu_coordinate, R.drawable.ic_menu_coordinates, getBackgroundColorForItem(MI_COORDINATE)));
		itemList.add(new QuickMenuItem(this, null, MI_SELECT_POSITION
				.getId(), R.string.menu_select_position, R.drawable.ic_menu_select_position, getBackgroundColorForItem(MI_SELECT_POSITION)));
		itemList.add(new QuickMenuItem(this, null, MI_STORE_POSITION
				.getId(), R.string.menu_save_current_position, R.drawable.ic_menu_store_position, getBackgroundColorForItem(MI_STORE_POSITION)));
		// Hidden by skipItem when GPX is not allowed or a recording is already running.
		itemList.add(new QuickMenuItem(this, null, MI_START_GPS_RECORDING
				.getId(), R.string.menu_start_gps_recording, R.drawable.ic_menu_tour_recorder_start, getBackgroundColorForItem(MI_START_GPS_RECORDING)));

		// Needs the TRUCK feature via hasFeatureApi, the PREPARK_BACKGROUND feature and an
		// available PREPARK POI source.
		if (FeatureManager.Instance().hasFeatureApi(Feature.TRUCK) && FeatureManager.Instance().hasFeature(Feature.PREPARK_BACKGROUND) && PoiSourceHelper.isAvailable(PoiSourceContentType.PREPARK)) {
			itemList.add(new QuickMenuItem(this, null, MI_LIVE_TRUCK_PARKING.getId(), R.string.menu_livetruckparking, R.drawable.ic_menu_livetruckpark, getBackgroundColorForItem(MI_LIVE_TRUCK_PARKING)));
		}

		// Always added; skipItem hides it unless isMinimizeEnabled.
		itemList.add(new QuickMenuItem(this, null, MI_MINIMIZE
				.getId(), R.string.menu_minimize, R.drawable.ic_menu_minimize, getBackgroundColorForItem(MI_MINIMIZE)));
		// The Quit button is only shown if closing the app is redirected to the main menu
		if (isCloseAppAvailable) {
			itemList.add(new QuickMenuItem(this, null, MI_CLOSE_APP
					.getId(), R.string.close_app, R.drawable.ic_menu_quit, getBackgroundColorForItem(MI_CLOSE_APP)));
		}
		// Uses a literal label instead of a string resource.
		if (AppSettingsManager.Instance().isSpecialGalleryEnabled()) {
			 itemList.add(new QuickMenuItem(this, null, MI_MEMORY
					.getId(), "Memory", R.drawable.ic_menu_quit, getBackgroundColorForItem(MI_MEMORY)));
		}
	}

	private int getBackgroundColorForItem(QuickMenuEnum id) {
		// Circle layout gives every item selector_circle_2, whatever the app version.
		if (ResourceManager.Instance().useCircleMenuLayout()) {
			return R.drawable.selector_circle_2;
		}
		// Returns -1 unless the app is BLAUPUNKT or uses the tile layout.
		if (appVersion != AppVersion.BLAUPUNKT && !ResourceManager.Instance().useTileLayout()) {
			return -1;
		}
		switch (id) {
			case MI_REF_ROUTE:
				return R.drawable.selector_col_3;
			case MI_CONTACTS:
				return R.drawable.selector_col_8;
			case MI_COORDINATE:
				return R.drawable.selector_col_9;
			case MI_FOLLOWME:
			// MI_BRIROTO_SEND shares the follow-me color but is never added here. The MI_BRIROTO
			// item that is added falls through to -1.
			case MI_BRIROTO_SEND:
				return R.drawable.selector_col_4;
			case MI_SELECT_POSITION:
				return R.drawable.selector_col_1;
			case MI_STORE_POSITION:
			// Shares the next return through fall-through, so both items get selector_col_5.
			case MI_LIVE_TRUCK_PARKING:
				return R.drawable.selector_col_5;
			case MI_START_GPS_RECORDING:
			case MI_START_FOLLOWME_RECORDING:
				return R.drawable.selector_col_5;
			case MI_MINIMIZE:
				return R.drawable.selector_col_3;
			case MI_CLOSE_APP:
				return R.drawable.selector_col_9;
			case MI_MEMORY:
				return R.drawable.selector_col_2;
			default:
				return -1;
		}
	}

	@Override
	protected boolean skipItem(QuickMenuItem item) {
		// hide unavailable items
		QuickMenuEnum menuEnum = QuickMenuEnum.getByInt(item.getItemId());
		if(appVersion == AppVersion.MAPTRIP_IDRIVE) {
			return true; // IDRIVE hides all items of this menu
		} else {
			// An item is hidden if any one clause matches. For example, during a GPS recording
			// with everything else available, MI_START_GPS_RECORDING and
			// MI_START_FOLLOWME_RECORDING are hidden while MI_FOLLOWME stays visible.
			return  (isFollowMeNavigationActive && menuEnum == MI_START_FOLLOWME_RECORDING)||
					(isGpsRecording && (menuEnum == MI_START_GPS_RECORDING || menuEnum == MI_START_FOLLOWME_RECORDING)) ||
					(!isGPXRecoderAvailable && menuEnum == MI_START_GPS_RECORDING) ||
					(!isFollowMeRecorderAvailable && (menuEnum == MI_START_FOLLOWME_RECORDING || menuEnum == MI_FOLLOWME))||
					(!isRefRouteAvailable && menuEnum == MI_REF_ROUTE) ||
					(!isMinimizeEnabled && menuEnum == MI_MINIMIZE) ||
					(!isLiveTruckParkingAvailable && menuEnum == MI_LIVE_TRUCK_PARKING);
		}

	}
}
