/*
 * Shows a list of traffic events in an Android list, each row filled from a Traffic object with
 * road name or road-number badges, direction, start and end places, event text or a speed-limit
 * badge, an icon, event length and distance from the current GPS position. The event list and a
 * parallel list of on-route flags are built by init from two input lists, on-route events first,
 * and are changed by addItem and Clear. getView recycles rows through ViewHolder and derives every
 * displayed value on each bind, converting metres to miles when the app's unit setting is not
 * metric.
 */
package de.velravik.maptrip.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.android.api.Position;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.TrafficHelper;
import de.velravik.maptrip.enums.TrafficSymbol;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrafficEventItemAdapter extends BaseAdapter {
	
	/**
	 * Read once in the constructor, so a later change of the unit setting only shows in a new
	 * adapter.
	 */
	private boolean isMeter = true;
	/**
	 * -1 means no row background is set; any other value is passed to ResourceManager together
	 * with the row position.
	 */
	private int backgroundId = -1;
	private Pattern patternRoadNumber;
	private Pattern patternSpeed;
	private Position wgsPosition;

	private List<Traffic> item_list;
	/**
	 * Kept the same size as item_list: entry i tells whether event i lies on the route, and each
	 * add or clear updates both lists together.
	 */
	private List<Boolean> item_list_onRoute;
	private Activity mContext;
	/**
	 * True when the on-route input list was null or empty; getView then draws every icon in
	 * colour, as there is nothing to set apart.
	 */
	private boolean noItemsOnRoute = true;
	
	public TrafficEventItemAdapter(Activity c, List<Traffic> itemListOnRoute, List<Traffic> itemList, Position gpsWgs) {
		isMeter = AppSettingsManager.Instance().isUnitSystemMeters();
		mContext = c;
		item_list = new ArrayList<Traffic>();
		item_list_onRoute = new ArrayList<Boolean>();
		this.wgsPosition = gpsWgs;
		patternRoadNumber = Pattern.compile("[ABLK]\\d+");
		patternSpeed = Pattern.compile(" [0-9]+ km/h");
		init(itemListOnRoute, itemList);
	}

	/**
	 * Clear runs first, so a call replaces the contents rather than appending; on-route events
	 * come first, so with 2 on-route and 3 other events the flags are true, true, false, false,
	 * false.
	 */
	private void init(List<Traffic> itemListOnRoute, List<Traffic> itemList) {

		Clear();

		if (itemListOnRoute != null) {
			item_list.addAll(itemListOnRoute);
			for(int i=0; i<itemListOnRoute.size(); i++) {
				item_list_onRoute.add(true);
			}
		}

		if (itemList != null) {
			item_list.addAll(itemList);
			for(int i=0; i<itemList.size(); i++) {
				item_list_onRoute.add(false);
			}
		}
		
		noItemsOnRoute = false;
		if (itemListOnRoute == null) {
			noItemsOnRoute = true;
		} else if (itemListOnRoute.size() == 0) {
			noItemsOnRoute = true;
		}
	}
	
	public void setBackgroundId(int id) {
		backgroundId = id;
	}
	
	/**
	 * Empties both parallel lists; the redraw is posted to the UI thread, so this may be called
	 * from a background thread.
	 */
	public void Clear() {
		item_list.clear();
		item_list_onRoute.clear();
		notifyUI();
	}
	
	private void notifyUI() {
		mContext.runOnUiThread(new Runnable() {
        	public void run() {
        		notifyDataSetChanged();
        	}
		});
	}
	
	public void addItem(Traffic trafficEvent, boolean onRoute) {
		item_list.add(trafficEvent);
		item_list_onRoute.add(onRoute);
		notifyUI();
	}

	/**
	 * Inserts the event and its flag at the same index in both lists, so they stay aligned.
	 */
	public void addItem(int pos, Traffic trafficEvent, boolean onRoute) {
		item_list.add(pos, trafficEvent);
		item_list_onRoute.add(pos, onRoute);
		notifyUI();
	}

	/**
	 * After init, which already posts a notification through Clear, this also notifies directly on
	 * the calling thread.
	 */
	public void setNewList(List<Traffic> itemListOnRoute, List<Traffic> itemList) {
		init(itemListOnRoute, itemList);
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return item_list.size();
	}

	public Traffic getItem(int position) {
		return item_list.get(position);
	}

	/**
	 * The id is the list position, so ids move when items are inserted before them.
	 */
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		public View roadNumbers;
		public TextView textLength, textDistance, start, end, text, roadName;
		public ImageView icon, roadIcon, length_icon;
		public TextView direction_from, direction_to, speedlimit_value;
		public View speedlimit_box;
		public SwitchableMapView map;
	}

	/**
	 * A new row is inflated only when no recycled view is passed in; a recycled row finds its
	 * ViewHolder in the view tag, so every field that varies per event must be set again on each
	 * bind.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.traffic_item_view, null);
			
			holder = new ViewHolder();
			holder.roadNumbers = convertView.findViewById(R.id.view_road_numbers);
			holder.textLength = (TextView)convertView.findViewById(R.id.view_text_length);
			holder.textDistance = (TextView)convertView.findViewById(R.id.view_text_distance);
			holder.roadName = (TextView)convertView.findViewById(R.id.view_road_name);
			holder.direction_from = (TextView)convertView.findViewById(R.id.view_direction_from);
			holder.direction_to = (TextView)convertView.findViewById(R.id.view_direction_to);
			holder.start = (TextView)convertView.findViewById(R.id.view_start);
			holder.end = (TextView)convertView.findViewById(R.id.view_end);
			holder.text = (TextView)convertView.findViewById(R.id.view_text);
			holder.icon = (ImageView)convertView.findViewById(R.id.view_image);
			holder.length_icon = (ImageView)convertView.findViewById(R.id.view_image_length);
			holder.map = (SwitchableMapView)convertView.findViewById(R.id.map);
			holder.speedlimit_box = convertView.findViewById(R.id.speedlimit_box);
			holder.speedlimit_value = (TextView)convertView.findViewById(R.id.speedlimit_value);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

	    if (backgroundId != -1) {
	    	int res = ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position);
	    	if (res != -1) {
	    		convertView.setBackgroundResource(res);
	    	}
	    }
	        
		Traffic ev = item_list.get(position);
		
		//
		// RoadName or Numbers
		//
		String streetName = ev.getStreetName();
		// Road numbers are a letter A, B, L or K followed by digits, found anywhere in the name:
		// "A3 / B8" gives A3 and B8.
		List<String> roadNumbers = getRoadNumbers(streetName);

		holder.map.setVisibility(View.GONE);
		
		// Without a road number the plain street name is shown; otherwise only the badge is shown.
		if (roadNumbers.isEmpty()) {
			holder.roadName.setText(streetName);
			holder.roadName.setVisibility(View.VISIBLE);
			holder.roadNumbers.setVisibility(View.GONE);
		} else {
			holder.roadName.setVisibility(View.GONE);
			holder.roadNumbers.setVisibility(View.VISIBLE);
			
			for (String roadNumber : roadNumbers) {
				View   iv = convertView.findViewById(R.id.view_road_numbers);
				TextView tv = (TextView) convertView.findViewById(R.id.view_road_number);
			
				int subStringStart = 0;
				// A numbers get the highway shape with white text; B, L and K numbers get the
				// interurban shape with black text.
				if (roadNumber.startsWith("A")) {
					iv.setBackgroundResource(R.drawable.shape_traffic_highway);
					tv.setTextColor(0xFFFFFFFF);
				} else if (roadNumber.startsWith("B")) {
					iv.setBackgroundResource(R.drawable.shape_traffic_interurban);
					tv.setTextColor(0xFF000000);
				} else if (roadNumber.startsWith("L") || roadNumber.startsWith("K")) {
					iv.setBackgroundResource(R.drawable.shape_traffic_interurban);
					tv.setTextColor(0xFF000000);
					subStringStart = 0;
				}
				tv.setText(roadNumber.substring(subStringStart));
			}
		}
		

		//
		// Direction from/to
		//
		if(ev.getDirectionFrom().length() > 0) {
			holder.direction_from.setText(ev.getDirectionFrom());
		} else {
			holder.direction_from.setText("");
		}
		if(ev.getDirectionTo().length() > 0) {
			holder.direction_to.setText(ev.getDirectionTo());
			convertView.findViewById(R.id.view_arrow_direction).setVisibility(View.VISIBLE);
		}else {
			convertView.findViewById(R.id.view_arrow_direction).setVisibility(View.GONE);
		}

		//
		// Start/End Location
		//
		String startL = ev.getStartLocation();
		String endL = ev.getEndLocation();
		
		// Removes bracketed tokens made of digits, letters and slashes, so "Koeln (12)" becomes
		// "Koeln " with the trailing space kept.
		String regex = "\\([0-9\\/a-zA-Z]+\\)";
		startL = startL.replaceAll(regex, "");
		endL = endL.replaceAll(regex, "");
		
		convertView.findViewById(R.id.view_start_end).setVisibility(View.VISIBLE);

		if(startL.length() > 0) {
			holder.start.setText(startL);
		} else {
			holder.start.setText("");
		}
		// The end place and its arrow are shown only when it differs from the start place.
		if(endL.length() > 0 && !startL.equals(endL)) {
			holder.end.setText(endL);
			convertView.findViewById(R.id.view_arrow_start_end).setVisibility(View.VISIBLE);
		}else{
			holder.end.setText("");
			convertView.findViewById(R.id.view_arrow_start_end).setVisibility(View.GONE);
		}
		
		if(startL.length() == 0 && endL.length() == 0) {
			convertView.findViewById(R.id.view_start_end).setVisibility(View.GONE);
		}
		
		//
		// Traffic text
		//
		String desc = ev.getEventDescription();
		// Only the first comma, with an optional space on either side, becomes a line break:
		// "Stau, 3 km, A3" becomes "Stau" and "3 km, A3" on two lines.
		desc = desc.replaceFirst(" ?, ?", "\n");
		
		//
		// Distance/Length
		//
		double length = ev.getLength();
		Position end = ev.getEndPosition();
		// 0.0 stands for unknown distance and leaves the distance text empty further down.
		Double distance = 0.0;
		if (wgsPosition != null) {
			Position pos = Projection.internalCoordinatesToWGS84(end);
			// A converted position of exactly 0,0 is treated as missing, so no distance is
			// computed for it.
			if (pos != null && (pos.getXCoord() != 0.0 || pos.getYCoord() != 0.0)) {
				distance = PositionHelper.getWGS84Distance(wgsPosition, pos);
			}
		}
		if (!isMeter) {
			// Dividing by 1.609 turns both values into miles: 1000 m gives about 621.5.
			distance /= 1.609; // in miles
			length /= 1.609; 
		}
		
		//
		// icon
		//
		TrafficSymbol attr = TrafficHelper.getTrafficSymbol(ev);
		
		// Events off the route get the grey icon variant unless noItemsOnRoute is set.
		boolean onRoute = item_list_onRoute.get(position);
		
		// if no items on route, its ok to show traffic symbol, without /gray/
		if (noItemsOnRoute) {
			onRoute = true;
		}
		
		if (onRoute) {
			switch (attr) {
			case ACCIDENT:
				holder.icon.setImageResource(R.drawable.ic_traffic_unfall);
				break;
			case CLOSED:
				holder.icon.setImageResource(R.drawable.ic_traffic_sperrung);
				break;
			case ROADWORK:
				holder.icon.setImageResource(R.drawable.ic_traffic_baustelle);
				break;
			case TRAFFICJAM:
			// OTHER events share the traffic-jam icon.
			case OTHER:
				holder.icon.setImageResource(R.drawable.ic_traffic_stau);
				break;
			default:
				break;
			}
		} else { // gray
			switch (attr) {
			case ACCIDENT:
				holder.icon.setImageResource(R.drawable.ic_traffic_unfall_g);
				break;
			case CLOSED:
				holder.icon.setImageResource(R.drawable.ic_traffic_sperrung_g);
				break;
			case ROADWORK:
				holder.icon.setImageResource(R.drawable.ic_traffic_baustelle_g);
				break;
			case TRAFFICJAM:
			case OTHER:
				holder.icon.setImageResource(R.drawable.ic_traffic_stau_g);
				break;
			default:
				break;
			}
		}
		
		//
		// speed display
		//
		String speed = getSpeed(desc);
	    // When the text holds a speed such as " 80 km/h", only the number is shown in the
	    // speed-limit box and the description is hidden; layouts without that box always show the
	    // text.
	    if (speed != null && holder.speedlimit_box != null) {
	    	holder.text.setVisibility(View.GONE);
	    	holder.speedlimit_box.setVisibility(View.VISIBLE);
	    	holder.speedlimit_value.setText(speed);
	    } else {
	    	holder.text.setVisibility(View.VISIBLE);
	    	if (holder.speedlimit_box != null) {
	    		holder.speedlimit_box.setVisibility(View.GONE);
	    	}
	    	holder.text.setText(desc);
	    }
		
		//
		// length display
		//
		length = Math.round(length / 100.0) * 100;                                                                                                                                                      
		if(length >= 100) {
			holder.textLength.setText(Util.formatLength(length));
			holder.length_icon.setVisibility(View.VISIBLE);
		} else {
			holder.textLength.setText("");
			holder.length_icon.setVisibility(View.INVISIBLE);
		}
		
		//
		// distance display
		//
		if (distance != 0.0) {
			holder.textDistance.setText(Util.formatLength(distance));
		} else {
			holder.textDistance.setText("");
		}
		
		return convertView;
	}

	private List<String> getRoadNumbers(String streetName) {
		Matcher matcher = patternRoadNumber.matcher(streetName);
		List<String> matches = new ArrayList<String>();
		
		while(matcher.find()) {
			matches.add(matcher.group());
		}
		
		return matches;
	}
	
	/**
	 * find() is not checked, so when nothing matches, group() throws and the catch leaves the
	 * result null; on a match the leading space makes index 1 the digits: " 80 km/h" splits into
	 * "", "80", "km/h".
	 */
	private String getSpeed(String text) {
		String result = null; 
		Matcher matcher = patternSpeed.matcher(text);
		matcher.find();
		try {
			String value = matcher.group();				
			result = value.split(" ")[1];				
		} catch (Exception e) {
			// ignore
		}
		return result;
	}
	
}
