/*
 * Main menu page. It shows a QuickMenuGroup in the grid, descends into sub-groups on click, and
 * goes back up on back. A leaf item is turned into a QuickMenuEnum and either starts a screen
 * through an Intent or, for storing the position and GPS recording, acts in place. Several items
 * set Globals flags that the search screens read later.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Favorite;
import de.velravik.android.maptripapi.Geocoder;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.GpsFileType;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.QuickMenuView;
import de.velravik.maptrip.adapter.IwMenuItem;
import de.velravik.maptrip.apihelper.FavoriteHelper;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.map.quickmenu.QuickMenuEnum;
import de.velravik.maptrip.map.quickmenu.QuickMenuGroup;
import de.velravik.maptrip.map.quickmenu.QuickMenuGroupMain;
import de.velravik.maptrip.map.quickmenu.QuickMenuItem;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Globals;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * First page of the MenuActivity: the main destination entries of QuickMenuGroupMain (address,
 * history, favourites, POI, tour, home / work, ...) and, without the "more" page, its items too.
 */
public class MenuMainFragment extends MenuFragment {

	/**
	 * The group shown in the grid; null when the API was not initialised, in which case the grid
	 * is never filled.
	 */
	private QuickMenuGroup currentGroup;

	public MenuMainFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without an initialised API no click handling or items are set up.
		if (ApiHelper.isInitialized()) {
			quickMenu = (QuickMenuView) getView().findViewById(R.id.gridview);
			initAnimation();
			quickMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					selectClickAction((IwMenuItem) v.getTag());
				}
			});
			currentGroup = new QuickMenuGroupMain();
			update();
		}
	}

	/**
	 * Back leaves a sub-group (the tour menu) for the main group; at the main group it is not
	 * consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode) {
		// Back goes up one level; at the top level it is not consumed, so MenuActivity handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentGroup != null && currentGroup.getParent() != null) {
			currentGroup = currentGroup.getParent();
			update();
			return true;
		}
		return false;
	}

	private void update() {
		// The group refreshes its items before they are handed to the grid.
		currentGroup.update();
		quickMenu.setItemList(currentGroup.getItems());
	}

	private void selectClickAction(IwMenuItem item) {
		// Each grid view carries its IwMenuItem as its tag, and the item id is looked up in the
		// current group; unknown ids are ignored.
		QuickMenuItem qItem = currentGroup.getItem(item.getItemId());
		if (qItem == null) {
			return;
		}
		if (qItem.hasSubGroup()) {
			// A sub-group replaces the grid contents and scrolls back to the top; leaf items map
			// their id to a QuickMenuEnum.
			currentGroup = qItem.getSubGroup();
			update();
			quickMenu.scrollTo(0, 0);
		} else {
			handleMainMenu(QuickMenuEnum.getByInt(item.getItemId()));
		}
	}

	private void hideMenu() {
		// Closes the whole MenuActivity, not just this page.
		getActivity().finish();
	}

	private void handleMainMenu(QuickMenuEnum menu) {
		Intent intent = null;
		// Cases that set no intent, such as storing the position, GPS recording and minimising,
		// act on their own and start nothing at the end.
		switch (menu) {
		case MI_ADDRESS:
			Statistics.Instance().trackActivity("Menu_Address");
			intent = new Intent(getActivity(), SearchActivity.getAddressSearchActivity());
			break;
		case MI_ADDRESS_GOOGLE_PLACES:
			// the online address search, which tracks itself as the Places search
		case MI_ADDRESS_PHOTON:
			// This tracking name serves both online address searches.
			Statistics.Instance().trackActivity("Menu_AddressPhoton");
			intent = new Intent(getActivity(), SearchAddressActivityOffboardExternal.class);
			break;
		case MI_HISTORY:
			intent = new Intent(getActivity(), RecentDestinationActivity.class);
			break;
		case MI_FAVORITES:
			intent = new Intent(getActivity(), FavoritesActivity.class);
			break;
		case MI_POI:
		case MI_POI_FILIALISTEN:
			Statistics.Instance().trackActivity("Menu_Poi");
			intent = new Intent(getActivity(), SearchActivity.class);
			intent.putExtra("poi_category", PoiCategory.getToplevelCategory());
			break;
		case MI_HOME:
			Statistics.Instance().trackActivity("Menu_Home");
			if (FavoriteHelper.hasHome()) {
				intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
				// With a saved home, the route starts at once through "waypoint_direct".
				intent.putExtra("waypoint_direct", FavoriteHelper.getHome());
			} else {
				// no home yet: the searched address becomes home, then the route starts
				Globals.SET_HOME_ADDRESS = true;
				// These flags make the searched address be saved as a favourite, marked as home,
				// and then navigated to.
				Globals.ADD_NEW_FAVORITE = true;
				Globals.NAVIGATE_TO_NEW_FAVORITE = true;
				intent = new Intent(getActivity(), SearchActivity.getAddressSearchActivity());
			}
			break;
		case MI_WORK:
			Statistics.Instance().trackActivity("Menu_Work");
			if (FavoriteHelper.hasWork()) {
				intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
				intent.putExtra("waypoint_direct", FavoriteHelper.getWork());
			} else {
				// Same as for home, with the address marked as work.
				Globals.SET_WORK_ADDRESS = true;
				Globals.ADD_NEW_FAVORITE = true;
				Globals.NAVIGATE_TO_NEW_FAVORITE = true;
				intent = new Intent(getActivity(), SearchActivity.getAddressSearchActivity());
			}
			break;
		case MI_ITINERARY:
		case MI_ITINERARY_NEW:
			Statistics.Instance().trackActivity("Menu_Itinerary");
			intent = new Intent(getActivity(), ItineraryActivity.class);
			break;
		case MI_ITINERARY_LOAD:
			// second page of the itinerary: the saved tours
			intent = new Intent(getActivity(), ItineraryActivity.class);
			// Index 1 is ItineraryActivity's PAGE_SAVED.
			intent.putExtra("menu_pager_index", 1);
			break;
		case MI_SETTINGS:
			intent = new Intent(getActivity(), SettingsStartActivity.class);
			break;
		case MI_CONTACTS:
			Statistics.Instance().trackActivity("Menu_Contacts");
			intent = new Intent(getActivity(), ContactsActivity.class);
			break;
		case MI_COORDINATE:
			Statistics.Instance().trackActivity("Menu_Coordinate");
			intent = new Intent(getActivity(), CoordinateActivity.class);
			break;
		case MI_SELECT_POSITION:
			Statistics.Instance().trackActivity("Menu_SelectMapPosition");
			intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
			intent.putExtra("select_map_destination", true);
			intent.putExtra("show_map_companion", true);
			break;
		case MI_STORE_POSITION:
			Statistics.Instance().trackActivity("Menu_StoreGPSPosition");
			storeCurrentPosition();
			// The position is saved first, then the menu closes.
			hideMenu();
			break;
		case MI_START_GPS_RECORDING:
			Statistics.Instance().trackActivity("Menu_StartGPSRecording");
			showGpsRecordingDialog();
			break;
		case MI_COMPANION_MAP:
			intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
			intent.putExtra("show_map_companion", true);
			break;
		case MI_COMPANION_TRAFFIC:
			intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
			intent.putExtra("show_traffic_companion", true);
			break;
		case MI_MINIMIZE:
			hideMenu();
			// The menu is finished before the task goes to the background, so reopening the app
			// shows the screen below it.
			getActivity().moveTaskToBack(true);
			break;
		case MI_CLOSE_APP:
			intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
			// The app is closed through the map activity, which receives "exit_application".
			intent.putExtra("exit_application", true);
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Saves the current GPS position, with the nearest address, as a favourite (same as the
	 * "more" page does).
	 */
	private void storeCurrentPosition() {
		// Works on a copy, so the shared current-position waypoint is left unchanged.
		Waypoint wpt = WaypointHelper.copyWaypoint(Waypoint.createCurrentGPSPosWaypoint());
		Position pos = wpt.getPosition();
		Task<Iterable<Waypoint>> task = Geocoder.getNearestAddressByCount(pos, 1);
		if (task != null) {
			// join blocks the calling thread until the reverse lookup of the nearest address
			// finishes.
			task.join();
			Iterable<Waypoint> waypoints = task.getResult();
			// A found address replaces the plain GPS waypoint; if the lookup fails or finds
			// nothing, the GPS waypoint is kept.
			if (waypoints != null && waypoints.iterator().hasNext() && waypoints.iterator().next() != null) {
				wpt = waypoints.iterator().next();
			}
		}
		// The GPS position and the fixed name are set on whichever waypoint is kept, so the
		// favourite lies at the current spot whatever the address says.
		wpt.setPosition(pos);
		wpt.setName(getString(R.string.position_from_map));
		FavoriteHelper.setNormal(wpt);
		// The toast only appears when the favourite was added.
		if (Favorite.addFavorite(wpt) == ApiError.OK) {
			Toast.makeText(getActivity().getApplicationContext(), R.string.map_toast_saved_current_position, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks for a file name and starts a GPX track (or NMEA log) recording, then lets the user
	 * pick a destination on the map (same as the "more" page does).
	 */
	private void showGpsRecordingDialog() {
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(getActivity());
		builder.setTitle(R.string.menu_gps_recorder);
		final EditText input = new EditText(getActivity());
		// The default name has a timestamp down to the second, so back-to-back recordings get
		// distinct names.
		input.setText(String.format("Route_%s", new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(Calendar.getInstance().getTime())));
		builder.setView(input);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String fileName = Util.encodeFilename(input.getText().toString().trim());
				// A name that is empty after trimming and encoding keeps the menu open and records
				// nothing.
				if (fileName.length() == 0) {
					return;
				}
				// The GPX setting picks both the target folder and the format: a GPX track under
				// "/routes/", or an NMEA log.
				boolean gpx = AppSettingsManager.Instance().isGpxAllowed();
				String path = ApiHelper.getUserDataPath() + (gpx ? "/routes/" : "");
				new File(path).mkdirs();
				// An existing file is never overwritten; the toast appears and the menu stays
				// open.
				if (new File(path + fileName + (gpx ? ".gpx" : ".log")).exists()) {
					Toast.makeText(getActivity(), R.string.file_exists, Toast.LENGTH_LONG).show();
					return;
				}
				int result = GpsHelper.startGpsRecording(path + fileName,
						gpx ? GpsFileType.FILE_TYPE_GPX_TRACK : GpsFileType.FILE_TYPE_NMEA_LOG);
				// Only a positive result counts as a started recording, and only then does the map
				// open to pick a destination.
				if (result > 0) {
					Intent intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
					intent.putExtra("select_map_destination", true);
					intent.putExtra("gpx_recording_started", true);
					startActivity(intent);
				}
				// After an accepted name the menu closes, whether or not recording started.
				hideMenu();
			}
		});
		AlertDialogBuilderFactory.createDialog(builder).show();
	}
}
