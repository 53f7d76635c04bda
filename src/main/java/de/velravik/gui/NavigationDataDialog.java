/*
 * Shows a single-choice menu for which navigation value a given display field shows, and maps each
 * value to its label text. The menu checks the value stored for the field in app settings, or the
 * resource default when settings hold none. The clicked choice goes to the caller's listener,
 * identified by the enum's int value.
 */
package de.velravik.gui;

import android.app.Activity;
import android.content.Context;

import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;

public class NavigationDataDialog {
	public static void show(
			Activity activity,
			int indexField,
			IconContextMenu.IconContextMenuOnClickListener listener
			) {
		IconContextMenu menu = new IconContextMenu(activity, R.layout.cm_radio_list_item_view, 20);
		NavigationDataType ndt = AppSettingsManager.Instance().getNavigationDataType(indexField);
		
		if( null == ndt )
			ndt = ResourceManager.Instance().getNavigationDataDefault(indexField);
		
		// Each item gets no icon (-1), the enum int value as its id for the click listener, and a
		// checked flag that is true only for the current value.
		menu.addItem(activity.getString(R.string.map_navidata_speed), -1, NavigationDataType.SPEED.getIntVal(), ndt == NavigationDataType.SPEED );
		menu.addItem(activity.getString(R.string.map_navidata_arrival_time), -1, NavigationDataType.ARRIVAL_TIME.getIntVal(), ndt == NavigationDataType.ARRIVAL_TIME );
		menu.addItem(activity.getString(R.string.map_navidata_time_to_destination), -1, NavigationDataType.TIME_TO_DESTINATION.getIntVal(), ndt == NavigationDataType.TIME_TO_DESTINATION );
		menu.addItem(activity.getString(R.string.map_navidata_distance_to_destination), -1, NavigationDataType.DISTANCE_TO_DESTINATION.getIntVal(), ndt == NavigationDataType.DISTANCE_TO_DESTINATION );
		menu.addItem(activity.getString(R.string.map_navidata_bearing), -1, NavigationDataType.BEARING.getIntVal(), ndt == NavigationDataType.BEARING );
		
		menu.setOnClickListener(listener);
		menu.createMenu(activity.getString(R.string.map_navidata_title)).show();
	}
	
	/**
	 * Returns null for a null type; the five listed types map to the same string resources used as
	 * menu labels in show.
	 */
	public static String getItemString(Context context, final NavigationDataType navDataType) {
		String naviStringValue = null;
		if(navDataType != null) {
			int naviStringId = -1;
			switch (navDataType) {
			case SPEED : 					naviStringId = R.string.map_navidata_speed; break;
			case ARRIVAL_TIME : 			naviStringId = R.string.map_navidata_arrival_time; break;
			case TIME_TO_DESTINATION :		naviStringId = R.string.map_navidata_time_to_destination; break;
			case DISTANCE_TO_DESTINATION :  naviStringId = R.string.map_navidata_distance_to_destination; break;
			case BEARING : 					naviStringId = R.string.map_navidata_bearing; break;
			default :
				break;
			}
			naviStringValue = context.getString(naviStringId);
		}
		return naviStringValue;
	}
}
