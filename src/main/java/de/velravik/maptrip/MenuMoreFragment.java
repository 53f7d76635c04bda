/*
 * Shows a grid of quick-menu groups and carries out the action behind each item. The group being
 * shown is held in `currentGroup`, and `update()` refreshes it and pushes its items into the grid
 * view. A click either opens a sub-group or, for the more, main and Briroto menus, goes to
 * `handleMoreMenu`. That method starts activities, saves the current GPS position as a favorite,
 * starts GPS recording after asking for a file name, or calls Briroto actions. Back handling walks
 * up the group parents. The timeout handler and `hideMenu()` close the menu by finishing the host
 * activity.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Favorite;
import de.velravik.android.maptripapi.Geocoder;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.GpsFileType;
import de.velravik.external.briroto.BrirotoHelper;
import de.velravik.external.briroto.BrirotoWrapper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.QuickMenuView;
import de.velravik.maptrip.adapter.IwMenuItem;
import de.velravik.maptrip.apihelper.FavoriteHelper;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationData;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.map.quickmenu.QuickMenuEnum;
import de.velravik.maptrip.map.quickmenu.QuickMenuGroup;
import de.velravik.maptrip.map.quickmenu.QuickMenuGroupBlockRoute;
import de.velravik.maptrip.map.quickmenu.QuickMenuGroupBriroto;
import de.velravik.maptrip.map.quickmenu.QuickMenuGroupMain;
import de.velravik.maptrip.map.quickmenu.QuickMenuGroupMore;
import de.velravik.maptrip.map.quickmenu.QuickMenuGroupTour;
import de.velravik.maptrip.map.quickmenu.QuickMenuItem;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * `quickMenu` and `initAnimation()` are not declared here, so they come from `MenuFragment`.
 */
public class MenuMoreFragment extends MenuFragment 
{

	/**
	 * Kept in a field so the button listeners built in `handleMoreMenu` can dismiss the dialog
	 * later, once it has been created and assigned.
	 */
	private Dialog dialogGPS;
	/**
	 * Group whose items the grid shows. It stays null until `onActivityCreated` runs with an
	 * initialized API, yet most methods below dereference it without a check.
	 */
	private QuickMenuGroup currentGroup;
	/**
	 * Stays null when the API was not initialized, which is why `stopTimeout` and
	 * `selectClickAction` test it.
	 */
	private TimeoutHandler timeoutHandler;
	
	
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);
		
		// Without an initialized API, no listener, timeout handler or group is set up.
		if ( ApiHelper.isInitialized() ) {
			if ( FeatureManager.Instance().hasFeature( Feature.BRIROTO ) )
				BrirotoWrapper.instance().start(getContext());
		
			quickMenu = (QuickMenuView)getView().findViewById(R.id.gridview);
			
			initAnimation();
			
			// timeouthandler
			timeoutHandler = new TimeoutHandler(new TimeoutHandlerListener() {
				public void timeout() {
					hideMenu();
				}
			});		
			// `selectClickAction` returns false when a sub-group was opened or the item was not
			// found, and this listener then refreshes. Example: a plain action in the more menu
			// makes `handleMoreMenu(id)` return `id`, so `id == id` gives true and no refresh
			// follows.
			quickMenu.setOnItemClickListener( new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            	if (!selectClickAction(parent,(IwMenuItem)v.getTag()) ) {
	                	update();
	            	}
	            }
	        });
			// The fragment always starts on the "more" group.
			currentGroup = new QuickMenuGroupMore();
			update();
		}
		
	}
	
	
	/**
	 * Only the back key is handled. A null group is reset to the more group, but false is still
	 * returned and no refresh happens. Any other group that is not the more group moves to its
	 * parent and the key is consumed. On the more group itself, false lets the caller handle back.
	 */
	public boolean onKeyDown(int keyCode ) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!(currentGroup instanceof QuickMenuGroupMore)) {
				if ( currentGroup == null ) {
					currentGroup = new QuickMenuGroupMore();
				} else {
					currentGroup = currentGroup.getParent();
					update();
					return true;
				}
			} 
		}
		return false;
	}
	

    /**
     * Enum values other than MORE_MENU and BRIROTO_MENU keep the current group but still refresh
     * it.
     */
    public void setCurrentGroup( QuickMenuEnum quickMenuEnum ) 
    {
    	switch (  quickMenuEnum  ) {
    	case MORE_MENU:
				currentGroup = new QuickMenuGroupMore();
    		break;
    	case BRIROTO_MENU:
    		// The Briroto group gets a main group as parent, so back or leaveBrirotoMenu() lands
    		// on the main menu, not on the "more" menu.
    		currentGroup = new QuickMenuGroupBriroto( new QuickMenuGroupMain() );
    		break;
    	}
    	// Refresh on every call, so the Briroto group built above is shown at once.
    	update();
    }
    
    
    public QuickMenuEnum getCurrentGroup() {
    	// Uses exact class equality, so a subclass does not match. Any other group class, such as
    	// `QuickMenuGroupMain`, yields null.
    	return currentGroup.getClass().equals( QuickMenuGroupMore.class ) ?  	QuickMenuEnum.MORE_MENU :
    		   currentGroup.getClass().equals( QuickMenuGroupBlockRoute.class ) ? 	QuickMenuEnum.ROUTEBLOCK_MENU :
    			   currentGroup.getClass().equals( QuickMenuGroupTour.class ) ? 		QuickMenuEnum.TOUR_MENU :
    				   currentGroup.getClass().equals( QuickMenuGroupBriroto.class ) ?  QuickMenuEnum.BRIROTO_MENU : null;
    }
    
    
    private void update() 
    {
    	// Nothing is refreshed while `ApiHelper.Instance()` is null.
    	if ( ApiHelper.Instance() != null ) {
    	
    		currentGroup.update();
    	
    		// This local looks the grid up again and shadows the inherited `quickMenu` field.
    		QuickMenuView quickMenu = (QuickMenuView)getView().findViewById(R.id.gridview);
    		if ( quickMenu != null  ) {
    			quickMenu.setItemList( currentGroup.getItems() ); 		
    		}
    	}
    }
	
    
	public void stopTimeout() {
		if ( timeoutHandler != null )
			timeoutHandler.stop();
	}
	
	
	public void hideMenu() 
	{
		// The timeout is stopped before the activity finishes.
		stopTimeout();
		getActivity().finish();
	}
	
	
	
	public void leaveBrirotoMenu() 
	{
		// Does nothing outside the Briroto group. From `setCurrentGroup(BRIROTO_MENU)` the parent
		// is a main group.
		if ( currentGroup instanceof QuickMenuGroupBriroto ) {
			currentGroup = currentGroup.getParent();
			update();
		}
	}
	

	public boolean notifyBackKey() 
	{
		// Unlike `onKeyDown`, this also leaves the more group when it has a parent. It returns
		// false only at a root group, so the caller handles back there.
		if (currentGroup.getParent() == null)
		{
			return false;
		}
		else
		{
			currentGroup = currentGroup.getParent();
			update();
			return true;
		}
	}
	
	
	private boolean selectClickAction(View view, IwMenuItem tag) 
	{
		int id = tag.getItemId();
	    // Every click stops the timeout, including clicks on ids the group does not know.
	    if ( timeoutHandler!=null ) timeoutHandler.stop();
	    
		QuickMenuItem qItem = currentGroup.getItem( id );
		
		// An unknown id returns false, and the click listener then refreshes the current group.
		if ( qItem == null ) return false;
		
		// The menu id is read before `currentGroup` may be replaced by a sub-group.
		QuickMenuEnum menuId = currentGroup.getMenuId();
		if ( qItem.hasSubGroup() ) {
			
			currentGroup = qItem.getSubGroup();
			update();
    		QuickMenuView quickMenu = (QuickMenuView)getView().findViewById(R.id.gridview);
    		if ( quickMenu != null ) {
    			// The new group's list starts at its top rather than at the previous scroll
    			// offset.
    			quickMenu.scrollTo( 0 , 0);
    		}
			
			// Returning false makes the click listener call `update()` a second time for the new
			// group.
			return false; 
			
		} else {
			switch( menuId ) {

			case MORE_MENU:
			case BRIROTO_MENU:
			case MAIN_MENU:
				// `handleMoreMenu` returns its argument unchanged, so this is true after any
				// handled id.
				return id == handleMoreMenu(id);
		
			case TOUR_MENU:
				// Tour and route-block items carry no action here and just return true.
				break;
				
			case ROUTEBLOCK_MENU:
				break;
			} 
		}
		
		return true;
	}
	
	
	/**
	 * The int id is turned into an enum with `getByInt`, and `id` is returned unchanged. Some
	 * cases close the menu through `hideMenu()`, while others leave it open beneath the started
	 * activity.
	 */
	private int handleMoreMenu(int id) 
	{
		switch ( QuickMenuEnum.getByInt( id )  ) {
		   		case MI_CALENDAR: 
		   			Statistics.Instance().trackActivity("QM_Calendar");
		   			Intent calendar = new Intent(getActivity(), CalendarActivity.class);
					startActivity(calendar);
					break;
		   		case MI_HORIZONT: 
		   			Statistics.Instance().trackActivity("QM_Horizont");
		   			Intent horizontList = new Intent(getActivity(), HorizontListActivity.class);
					startActivity(horizontList);
					break;
		   	     	
		   		case MI_SELECT_POSITION: {
		   			Statistics.Instance().trackActivity("Menu_SelectMapPosition");
		   			Intent selectPositionOnMapIntent = new Intent( getActivity(), MaptripApplication.getMapActivity() );
			   		selectPositionOnMapIntent.putExtra( "select_map_destination", true );
			   		selectPositionOnMapIntent.putExtra( "show_map_companion", true );
			   		startActivity( selectPositionOnMapIntent );
		   		} break;	

		   		case MI_STORE_POSITION: {
		   			Statistics.Instance().trackActivity("Menu_StoreGPSPosition");
		   			// Works on a copy of the current GPS waypoint, and its position is kept for
		   			// the favorite.
		   			Waypoint wpt = WaypointHelper.copyWaypoint(Waypoint.createCurrentGPSPosWaypoint());

		   			Position pos = wpt.getPosition();
		   			// Asks for the single nearest address. `join()` is called before `getResult()`
		   			// is read.
		   			Task<Iterable<Waypoint>> gecoTask = Geocoder.getNearestAddressByCount(pos, 1);
		   			if (gecoTask != null) {
		   				gecoTask.join();
		   				Iterable<Waypoint> waypoints = gecoTask.getResult();
		   				if (waypoints != null) {
		   					if (waypoints.iterator().hasNext()) {
		   						// When an address is found it replaces the waypoint, so its
		   						// address fields are kept. A null entry falls back to an empty
		   						// `Waypoint`.
		   						wpt = waypoints.iterator().next();
		   						if (wpt == null)
		   							wpt = new Waypoint();
		   					}
		   				}
		   			}

		   			// The GPS position and a fixed name overwrite whatever the geocoder returned,
		   			// so the favorite sits at the measured position.
		   			wpt.setPosition(pos);
		   			wpt.setName(getString(R.string.position_from_map));
		   			FavoriteHelper.setNormal(wpt);		   		   			  
		   			// The toast appears only on `ApiError.OK`, but the menu closes either way.
		   			if (Favorite.addFavorite(wpt) == ApiError.OK)
		   				Toast.makeText(getActivity().getApplicationContext(), R.string.map_toast_saved_current_position, Toast.LENGTH_LONG).show();
		   			hideMenu();
		   		}
		   		break;
		   		case MI_CONTACTS:
		   			Statistics.Instance().trackActivity("Menu_Contacts");
		   			startActivity( new Intent(getActivity(), ContactsActivity.class));
		   			break;
		   		case MI_RANKING:
		   			Statistics.Instance().trackActivity("Menu_Ranking");
		   			startActivity( new Intent(getActivity(), RankingBoardActivity.class));
		   			break;
		   		case MI_FOLLOWME: {
		   			Statistics.Instance().trackActivity("Menu_FollowMe");
		   			Intent itineraryIntent = new Intent(getActivity(), ItineraryActivity.class);
		   			itineraryIntent.putExtra( "show_only_followme", true );
		   			itineraryIntent.putExtra("use_other_colorset", ResourceManager.Instance().getColorSetForActivity( ActivityName.TOUR_FOLLOWME ) );
		   			itineraryIntent.putExtra("menu_pager_index", 1);
		   			startActivity( itineraryIntent );
		   			break;
		   		}
		   		case MI_REF_ROUTE: {
		   			Statistics.Instance().trackActivity("Menu_RefRoute");
		   			Intent itineraryIntent = new Intent(getActivity(), ItineraryActivity.class);
		   			itineraryIntent.putExtra( "show_only_refroute", true );
		   			itineraryIntent.putExtra("use_other_colorset", ResourceManager.Instance().getColorSetForActivity( ActivityName.TOUR_REFROUTE ) );
		   			itineraryIntent.putExtra("menu_pager_index", 1);
		   			startActivity( itineraryIntent );
		   			break;
		   		}
		   		case MI_COORDINATE:
		   			Statistics.Instance().trackActivity("Menu_Coordinate");
		   			startActivity( new Intent(getActivity(), CoordinateActivity.class));
		   			break;
	   			
		   		case MI_START_GPS_RECORDING: {
		   			Statistics.Instance().trackActivity("Menu_StartGPSRecording");
		   			AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog( getActivity() );
		   			builder.setTitle( R.string.menu_gps_recorder );
		   			final EditText input = new EditText( getActivity() );
		   			Calendar cal = Calendar.getInstance();
		   			// The default name is "Route_" followed by year, month, day, hour, minute and
		   			// second joined as shown.
		   			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
		   			String name = String.format( "Route_%s", sdf.format( cal.getTime() ) );
		   			input.setText( name );
		   			builder.setView( input );
		   			builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
		   				public void onClick( DialogInterface dialog, int which ) {
		   					// `dialogGPS` is assigned further down before `show()`, so it is set
		   					// by the time a button is pressed.
		   					dialogGPS.dismiss();
		   					hideMenu();
		   				}
		   			} );
		   			builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
		   				public void onClick( DialogInterface dialog, int which ) {
		   					String fileName = input.getText().toString().trim();
		   					// An empty trimmed name does nothing in this branch.
		   					if ( fileName.length() == 0 ) {
		   						//TODO: error message
		   					} 
		   					else { 

		   						String userPath = ApiHelper.getUserDataPath();
		   						// The routes folder is created by a single `mkdir` whatever the
		   						// GPX setting. Only GPX tracks are placed in it, and NMEA logs go
		   						// straight under the user data path.
		   						String routesPath = userPath + "/routes/";
		   						File folder = new File( routesPath );
		   						if ( !folder.exists() ) {
		   							folder.mkdir();
		   						}
		   						File gpsFile;
		   						if (AppSettingsManager.Instance().isGpxAllowed() == true )
		   							gpsFile = new File( routesPath + Util.encodeFilename(fileName) + ".gpx" );
		   						else
		   							gpsFile = new File( userPath + Util.encodeFilename(fileName) + ".log" );
		   								
		   									
		   						// An existing file leaves recording unstarted and marks the input
		   						// with the file-exists text in red.
		   						if (gpsFile.exists()) {	
		   						   String estring = getString(R.string.file_exists);
		   						   int fcolor = 0xFFFF0000;
		   						   ForegroundColorSpan fgcspan = new ForegroundColorSpan(fcolor);
		   						   SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
		   						   ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
		   						   input.setError(ssbuilder);

		   						}
		   						else {
		   							int result;
		   							// The path given to the recorder has no extension, unlike the
		   							// path used in the existence check above.
		   							if (AppSettingsManager.Instance().isGpxAllowed() == true )
										result = GpsHelper.startGpsRecording( routesPath + Util.encodeFilename(fileName), GpsFileType.FILE_TYPE_GPX_TRACK);
									else
										result = GpsHelper.startGpsRecording( userPath + Util.encodeFilename(fileName), GpsFileType.FILE_TYPE_NMEA_LOG);
									
		   							// Only a positive result opens the map for destination
		   							// selection, with the recording's stop button; the menu
		   							// closes in either case.
		   							if ( result > 0) {
		   								Intent intent = new Intent( getActivity(), MaptripApplication.getMapActivity() );
		   								intent.putExtra( "select_map_destination", true );
		   								intent.putExtra( "gpx_recording_started", true );
		   								startActivity( intent );
		   							}
		   							try {
		   								// Exceptions from dismissing are ignored so `hideMenu()`
		   								// still runs.
		   								dialogGPS.dismiss();
		   							}  catch(Exception e) {}
		   							hideMenu();
		   						}
		   					}
		   				}
		   			} );
		   		
		   			// Created after both listeners are attached, which sets the field before any
		   			// button can be clicked. Exceptions from `show()` are ignored.
		   			dialogGPS = AlertDialogBuilderFactory.createDialog( builder );
		   			try {
	   					dialogGPS.show();
	   				}  catch(Exception e) {}
		   			
	   			}
		   		break;
		   		case MI_START_FOLLOWME_RECORDING: {
		   			Statistics.Instance().trackActivity("Menu_StartFollowMeRecording");
		   			Intent fmRecordingIntent = new Intent(getActivity(), MaptripApplication.getMapActivity() );
		   			fmRecordingIntent.putExtra("followme_rec", true);
		   			startActivity( fmRecordingIntent );
		   			// The menu closes once the map activity has been asked to record.
		   			hideMenu();
		   			
		   		} break;

		   		case MI_LIVE_TRUCK_PARKING: {
		   			Statistics.Instance().trackActivity("Menu_LiveTruckParking");
		   			Intent liveTruckParkingIntent = new Intent(getActivity(), CameraPreparkActivity.class );
		   			startActivity( liveTruckParkingIntent );
		   			
		   		} break;
		   		case MI_WHAT3WORDS: {
		   			Statistics.Instance().trackActivity("Menu_What3Words");
		   			Intent liveTruckParkingIntent = new Intent(getActivity(), SearchAddressActivityOffboardW3W.class );
		   			startActivity( liveTruckParkingIntent );
		   			
		   		} break;

		   		case MI_MINIMIZE: {
		   			hideMenu();
		   			// The activity is finished first and its task is then moved to the back.
		   			getActivity().moveTaskToBack( true );
		   		} break;
		   		case MI_CLOSE_APP: {
		   			// Exit is asked of the map activity through an extra, and this menu is not
		   			// hidden here.
		   			Intent exitIntent = new Intent(getActivity(), MaptripApplication.getMapActivity() );
		   			exitIntent.putExtra("exit_application", true);
		   			startActivity( exitIntent );
		   		} break;
		   		case MI_MEMORY:
		   			Statistics.Instance().trackActivity("Menu_Memory");
		   			startActivity( new Intent(getActivity(), MemoryActivity.class ) );
		   			break;

		   		case MI_BRIROTO_SEND:
		   		{
		   			BrirotoHelper gh = BrirotoHelper.getInstance();
		   			if (gh != null)
		   			{
			   			Waypoint dest = NavigationController.Instance().getCurrentDestination();
			   			if (dest != null)
			   			{
				   			String   destname    = dest.getName();
				   			// The name falls back to the street and then to the city when the
				   			// previous value is empty.
				   			if (destname.isEmpty()) destname = dest.getStreet();
				   			if (destname.isEmpty()) destname = dest.getCity();
				   			
				   			Position destpos     = dest.getPosition();
				   			// The driving time is passed on as returned by `NavigationData`.
				   			double   drivingtime = NavigationData.getTimeToDestination();

				   			gh.startBriroto(this.getActivity(), destpos.getLatitude(), destpos.getLongitude(), destname, drivingtime);
			   			}
			   			else
				   			gh.startBriroto(this.getActivity(), 0.0, 0.0, "", 0.0);
		   			}
		   		}
		   		break;

		   		case MI_BRIROTO_EXPIRE: 
		   		{
		   			BrirotoHelper gh = BrirotoHelper.getInstance();
		   			// A missing helper skips the action, but the menu still closes. The same holds
		   			// for the three extension cases below.
		   			if (gh != null) gh.expireBriroto();
		   			hideMenu();
		   		}
		   		break;

		   		case MI_BRIROTO_PLUS15MIN: 
		   		{
		   			BrirotoHelper gh = BrirotoHelper.getInstance();
		   			if (gh != null) gh.add15MinsToBriroto();
		   			hideMenu();
		   		}
		   		break;

		   		case MI_BRIROTO_PLUS30MIN: 
		   		{
		   			BrirotoHelper gh = BrirotoHelper.getInstance();
		   			if (gh != null) gh.add30MinsToBriroto();
		   			hideMenu();
		   		}
		   		break;

		   		case MI_BRIROTO_PLUS60MIN: 
		   		{
		   			BrirotoHelper gh = BrirotoHelper.getInstance();
		   			if (gh != null) gh.add60MinsToBriroto();
		   			hideMenu();
		   		}
		   		break;
		   	}
		return id;
	}
	
}
