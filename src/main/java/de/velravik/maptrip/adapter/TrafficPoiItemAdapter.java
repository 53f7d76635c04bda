/*
 * Shows traffic points of interest in a RecyclerView, each row built from a Waypoint whose traffic
 * data comes from user attributes: event codes and length are turned into description text, and
 * the row shows the POI category name, an icon, the text or a speed-limit badge, the length and
 * the distance. The adapter holds the caller's list directly, so Clear empties that same list.
 * onCreateViewHolder links each ViewHolder back to its adapter so that a row click reaches the
 * listener set through setOnItemClickListener, with the row's layout position.
 */
package de.velravik.maptrip.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.android.api.Position;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.TrafficHelper;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.enums.TrafficSymbol;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrafficPoiItemAdapter extends RecyclerView.Adapter<TrafficPoiItemAdapter.ViewHolder> {
	
	private boolean isMeter = true;
	private int backgroundId = -1;
	private Pattern patternRoadNumber;
	private Pattern patternSpeed;
	private Position wgsPosition;

	private List<Waypoint> item_list;
	private Activity mContext;
	
	public TrafficPoiItemAdapter(Activity c, List<Waypoint> itemList, Position gpsWgs) {
		isMeter = AppSettingsManager.Instance().isUnitSystemMeters();
		mContext = c;
		this.wgsPosition = gpsWgs;
		patternRoadNumber = Pattern.compile("[ABLK]\\d+");
		patternSpeed = Pattern.compile(" [0-9]+ km/h");
		// The list is not copied; later changes the caller makes to it show up here after a
		// notification.
		this.item_list = itemList;
	}

	public void setBackgroundId(int id) {
		backgroundId = id;
	}
	
	public void Clear() {
		item_list.clear();
		notifyUI();
	}
	
	private void notifyUI() {
		mContext.runOnUiThread(new Runnable() {
        	public void run() {
        		notifyDataSetChanged();
        	}
		});
	}
	

	/**
	 * Replaces the held list and notifies on the calling thread, unlike Clear, which posts the
	 * notification to the UI thread.
	 */
	public void setNewList(List<Waypoint> itemList) {
		this.item_list = itemList;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the adapter can be created before any data is available.
		return item_list == null ? 0 : item_list.size();
	}

	public Waypoint getItem(int position) {
		return item_list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}	
	
	
	//
	// ViewHolder
	// 

	public static class ViewHolder extends RecyclerView.ViewHolder {
		View roadNumbers;
		public TextView textLength, textDistance, text, roadName, roadNumber;
		public ImageView icon, length_icon, roadIcon;
		public View speedlimit_box;
		public TextView speedlimit_value;
		public SwitchableMapView map;
		/**
		 * Set in onCreateViewHolder; the click handler checks it and the listener for null, so
		 * clicks before either is set do nothing.
		 */
		TrafficPoiItemAdapter adapter;

		public ViewHolder(View itemView) {
			super(itemView);
			roadNumbers = itemView.findViewById(R.id.view_road_numbers);
			roadNumber  = (TextView)itemView.findViewById(R.id.view_road_number);
			textLength   = (TextView)itemView.findViewById(R.id.view_text_length);
			textDistance = (TextView)itemView.findViewById(R.id.view_text_distance);
			roadName = (TextView)itemView.findViewById(R.id.view_road_name);
			text = (TextView)itemView.findViewById(R.id.view_text);
			icon = (ImageView)itemView.findViewById(R.id.view_image);
			length_icon = (ImageView)itemView.findViewById(R.id.view_image_length);
			map = (SwitchableMapView)itemView.findViewById(R.id.map);
			speedlimit_box = itemView.findViewById(R.id.speedlimit_box);
			speedlimit_value = (TextView)itemView.findViewById(R.id.speedlimit_value);
			
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adapter != null && adapter.listener != null) {
						// getLayoutPosition gives the row's position as currently laid out, which
						// can differ from the data position while an update is pending.
						adapter.listener.onItemClick(itemView, getLayoutPosition());
					}
				}
			});
 		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated with the parent but not attached, so the parent's layout params apply and
		// RecyclerView adds the view itself.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.traffic_poi_item_view, parent, false);
		ViewHolder holder = new ViewHolder(itemView);
		holder.adapter = this;
		return holder;
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
	    
    	if (backgroundId != -1) {
	    	int res = ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position);
	    	if (res != -1) {
	    		holder.itemView.setBackgroundResource(res);
	    	}
	    }
	    
		Waypoint ev = item_list.get(position);
		
		//
		// RoadName or Numbers or POI name
		//
		String streetName = "";
		// With an empty street name no road numbers are found, and the next step puts the POI
		// category name into streetName for the name field.
		List<String> roadNumbers = getRoadNumbers(streetName);

		holder.map.setVisibility(View.GONE);
		
		if (streetName.isEmpty()) {
			streetName = PoiCategoryHelper.getPoiCategoryName(ev.getPoiCategory());
		}
		
		if (roadNumbers.isEmpty()) {
			holder.roadName.setText(streetName);
			holder.roadName.setVisibility(View.VISIBLE);
			holder.roadNumbers.setVisibility(View.GONE);
		} else {
			holder.roadName.setVisibility(View.GONE);
			holder.roadNumbers.setVisibility(View.VISIBLE);
			
			for (String roadNumber : roadNumbers) {
				View   iv = holder.roadNumbers;
				TextView tv = holder.roadNumber;
			
				int subStringStart = 0;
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
		// Get Traffic Info from UserAttributes
		//

		int event1 = UserAttributeHelper.getInt(ev, "EVENT1");
		int event2 = UserAttributeHelper.getInt(ev, "EVENT2");
		int event3 = UserAttributeHelper.getInt(ev, "EVENT3");
		int event4 = UserAttributeHelper.getInt(ev, "EVENT4");
		int event5 = UserAttributeHelper.getInt(ev, "EVENT5");
		int length = UserAttributeHelper.getInt(ev, "LENGTH");
		
		//
		// Traffic text
		//
		String desc = Traffic.getEventDescriptionForEventCode(event1, event2, event3, event4, event5, length);
		// The first comma becomes a line break, the same as in the event list.
		desc = desc.replaceFirst(" ?, ?", "\n");
		
		//
		// Distance
		//
		Double distance = 0.0;
		if (wgsPosition != null) {
			Position pos = Projection.internalCoordinatesToWGS84(ev.getPosition());
			if (pos != null && (pos.getXCoord() != 0.0 || pos.getYCoord() != 0.0)) {
				distance = PositionHelper.getWGS84Distance(wgsPosition, pos);
			}
		} else {
			// Without a GPS position the distance along the route stored on the waypoint is used
			// instead.
			distance = UserAttributeHelper.getDouble(ev, "DIST_FROM_CURR_POS_ON_ROUTE");
		}
		if (!isMeter) {
			distance /= 1.609; // in miles
			// Cast back to int, so the miles value is truncated: 1000 gives 621.
			length = (int) (length / 1.609); 
		}
		
		// 
		// icon
		//
		TrafficSymbol attr = TrafficHelper.getTrafficSymbol(ev);
		
		// Unlike the event list, OTHER has its own icon and no grey variant is used.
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
			holder.icon.setImageResource(R.drawable.ic_traffic_stau);
			break;
		case OTHER:
			holder.icon.setImageResource(R.drawable.ic_traffic_other);
			break;
		default:
			break;
		}

		//
		// speed display
		//
		String speed = getSpeed(desc);
	    // A speed found in the text replaces the description with the speed-limit box when the
	    // layout has one.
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
		length = Math.round(length / 100) * 100;                                                                                                                                                      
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
	 * A missing match makes group() throw; the catch turns that into a null result, and on a match
	 * index 1 of the split holds the digits.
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
	
	
	
	//
	// OnItemClickListener Helpers
	// 
	
	public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
	
	/**
	 * Listener of this adapter instance only.
	 */
	private OnItemClickListener listener;
	
	/**
	 * Replaces any earlier listener; passing null turns row clicks off.
	 */
	public void setOnItemClickListener(OnItemClickListener l) {
	    this.listener = l;
	}
	

}
