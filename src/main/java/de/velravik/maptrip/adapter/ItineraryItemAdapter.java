/*
 * Lists the waypoints of an itinerary, hiding a run of leading entries such as the start position
 * and stops already reached or ignored. The full waypoint list is kept. invisibleItemsCnt,
 * maintained by addItem and removeItem, is subtracted in getCount and added back in getView to map
 * a visible row to its list index. For each row, getView fills in the name, address, stop icon
 * and, where allowed, the leg length and time from getStatistics. getStatistics uses the live
 * figures of NavigationController or route statistics from NavigationHelper. The list methods post
 * their refresh to the UI thread through notifyUI.
 */
package de.velravik.maptrip.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.WptOption;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationHelper;
import de.velravik.maptrip.apihelper.NavigationStatistics;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Util;

import java.util.List;

public class ItineraryItemAdapter extends BaseAdapter {
	
	private Activity mContext;
	private List<Waypoint> item_list;
	/**
	 * Icons for a via point with a radius, a stop without one, and the last entry.
	 */
	private final int resViaPoint = R.drawable.ic_itn_via;
	private final int resNoViaPoint = R.drawable.ic_itn_interstation;
	private final int resFinalTarget = R.drawable.ic_itn_finaltarget;
	private boolean deleteMode = false;
	/**
	 * Read once from the settings when the adapter is built.
	 */
	private boolean useMeters;
	/**
	 * Once set, reached or ignored waypoints added later are no longer hidden. In simulation, the
	 * first entry is then hidden only if it is a GPS position.
	 */
	private boolean itineraryChanged = false;
	private ItineraryItemAdapterListener listener;
	private boolean showStats = true;
	private Navigation navigation;
	/**
	 * Index of the next destination in the full list, read once in the constructor. A value of -1
	 * turns off the per-leg figures in getStatistics.
	 */
	private int nextDestinationIndex = -1;
	// Number of leading list entries that are not shown (reached, ignored or start position)
	private int invisibleItemsCnt = 0;
	private boolean isOffboardNavigation;
	/**
	 * Passed with each row's list index to ResourceManager to pick the row background. A result of
	 * -1 leaves the layout background unchanged.
	 */
	private int backgroundId = -1;
	
	public void setBackgroundId(int id) {
	    backgroundId = id;
	}
	
	public void enableDeleteMode(boolean enable) {
		deleteMode = enable;
		notifyUI();
	}

	public boolean isDeleteModeEnabled() {
	    return deleteMode;
	}

	public void setChanged(boolean changed) {
	    // Does not refresh or recount; it only affects waypoints added or removed afterwards.
	    itineraryChanged = changed;
	}

	public void showStats(boolean enabled) {
		// Refreshes only on a real change, and calls notifyDataSetChanged directly rather than
		// through notifyUI.
		if(showStats != enabled) {
			showStats = enabled;
			notifyDataSetChanged();
		}		
	}

	public interface ItineraryItemAdapterListener {
		void onViaPointClicked(Waypoint wpt, int pos);
	}

	static class ViewHolder {
		TextView title;
		TextView text;
		ImageView viapoint;
		View deleteIcon;
		ImageView dragImage;
		TextView statLen;
		TextView statTime;
	}

	public ItineraryItemAdapter(Activity activity, List<Waypoint> item_list, Navigation nav, ItineraryItemAdapterListener listener) {
		mContext = activity;
		this.item_list = item_list;
		navigation = nav;
		this.listener = listener;
		useMeters = AppSettingsManager.Instance().isUnitSystemMeters();
		nextDestinationIndex = NavigationHelper.getItineraryNextDestinationIndex(nav);
		isOffboardNavigation = ApiHelper.Instance().getNavigationInit() == ComputationSite.OFFBOARD;
	}
	
	public void Clear() {
		item_list.clear();
		// The hidden count is reset together with the list, so getCount returns 0.
		invisibleItemsCnt = 0;
		notifyUI();
	}
	
	private void notifyUI() {
		// runOnUiThread runs the refresh at once when already on the UI thread, and otherwise
		// queues it there.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();				
			}
		});		
	}

	public void addItem(Waypoint waypoint) {		
		// Reached and ignored stops are counted as hidden only while the itinerary is unchanged.
		// The count only fits if they lie at the front, since getView skips exactly that many
		// entries from the start.
		if(!itineraryChanged) {
	        if(waypoint.getOption(WptOption.IS_REACHED)) {
	            invisibleItemsCnt++;
	        } else if(waypoint.getOption(WptOption.IS_IGNORED)) {
	            invisibleItemsCnt++;
	        }   
		}
        // After an OpenLR calculation, leading via points with a radius are also hidden.
        if(NavigationController.Instance().isOpenLrCalculated()) {
            // The equality holds only while every entry so far is hidden, so only a via point that
            // extends that leading run is counted.
            if(waypoint.getViaPointRadius() > 0 && invisibleItemsCnt == item_list.size()) {
                invisibleItemsCnt++;
            }
        }
        // The very first entry is hidden when it is the GPS position, or in simulation while the
        // itinerary is unchanged.
        if(item_list.size() == 0) {
            if(waypoint.getOption(WptOption.GPS_POSITION) || (NavigationController.Instance().isSimulation() && !itineraryChanged)) {
                invisibleItemsCnt++;
            }
        }
		item_list.add(waypoint); 
		notifyUI();
	}

	public void addItem(int pos, Waypoint waypoint) {
		// On an empty list the append path is used, so the first-entry rules of addItem apply.
		if(item_list.size() == 0) {
			addItem(waypoint);
			return;
		}
		if(!itineraryChanged) {
	        if(waypoint.getOption(WptOption.IS_REACHED))
	            invisibleItemsCnt++;
	        else if(waypoint.getOption(WptOption.IS_IGNORED))
	            invisibleItemsCnt++;  
		}		
		// For inserts, only a GPS position at index 0 is hidden. The simulation and OpenLR rules
		// of addItem are not applied here.
		if(pos == 0 && waypoint.getOption(WptOption.GPS_POSITION)) {
			invisibleItemsCnt++;
		}

		try {
			item_list.add(pos, waypoint);
		} catch(IndexOutOfBoundsException e) {
			addItem(waypoint);
			return;
		}
		notifyUI();
	}

	public Waypoint removeItem(int pos) {
		Waypoint wpt = null;
		// Positions past the end return null and change nothing. A negative position throws from
		// the list.
		if(pos >= item_list.size()) return null;
		
		wpt = item_list.get(pos);		
		item_list.remove(pos);
		
		// Reverses the hidden-entry counting with the same rules as addItem: reached or ignored,
		// via points with a radius after OpenLR, then the start entry.
		if(!itineraryChanged && (wpt.getOption(WptOption.IS_REACHED) || wpt.getOption(WptOption.IS_IGNORED))) {
			invisibleItemsCnt--;
		}
		// The via-point decrement applies only if the removed index was still inside the hidden
		// range. It is compared against the count as already lowered above.
		if(NavigationController.Instance().isOpenLrCalculated() && wpt.getViaPointRadius() > 0 && pos < invisibleItemsCnt) {
			invisibleItemsCnt--;
		}
		if(pos == 0 && (wpt.getOption(WptOption.GPS_POSITION) || (NavigationController.Instance().isSimulation() && !itineraryChanged))) {
		    invisibleItemsCnt--;
		}
		notifyUI();
		return wpt;
	}

	@Override
	public int getCount() {
		// Hidden leading entries are left out, so rows run from 0 to the list size minus the
		// hidden count.
		return item_list.size() - invisibleItemsCnt;
	}

	@Override
	public Waypoint getItem(int position) {
		// Takes a full-list index, not a visible row. Callers with a row position must add the
		// hidden count first, as getView does.
		return (position < 0 || position > item_list.size()-1) ? null : item_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        NavigationStatistics stats = null;
        // Visible rows start after the hidden leading entries
        int position = pos + invisibleItemsCnt;
        // The first list entry has no leg leading to it, so it never gets stats. Rows under
        // offboard navigation get none either.
        if(showStats && position > 0 && !isOffboardNavigation) {
            stats = getStatistics(position);
        }
        Log.i("ItineraryAdapter", "Stats " + position + " = " + stats);
        final Waypoint wpt = item_list.get(position);
        // The last list entry is the final target. Its icon differs and its stop icon gets no
        // click handler.
        boolean isFinalTarget = item_list.size() == position+1 ? true : false;

        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.itinerary_item_view, null);
            
            holder = new ViewHolder();
            holder.text = (TextView)convertView.findViewById(R.id.view_text);
            holder.title = (TextView)convertView.findViewById(R.id.view_title);
            holder.viapoint = (ImageView) convertView.findViewById(R.id.viapoint_image);
            holder.deleteIcon = convertView.findViewById(R.id.delete_image);
            holder.dragImage = (ImageView) convertView.findViewById(R.id.drag_image);
            holder.statLen = (TextView) convertView.findViewById(R.id.view_stat_len);
            holder.statTime = (TextView) convertView.findViewById(R.id.view_stat_time);

            holder.deleteIcon.setTag(holder);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        // The waypoint is stored on the icon at every bind, so the click handler of a recycled row
        // reads the current entry, not the one the row was created for.
        holder.viapoint.setTag(wpt);
        
        int res = ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position);
        if(res != -1) {
            convertView.findViewById(R.id.view_layout)
                    .setBackgroundResource(res);
        }

        if(!isFinalTarget) {
            holder.viapoint.setClickable(true);
            // A new listener is set at each bind so that it captures this row's full-list index.
            // The list is refreshed only when a listener exists.
            holder.viapoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Waypoint wpt = (Waypoint)v.getTag();
                    if(wpt == null) return;
                    
                    if(listener != null) {
                        listener.onViaPointClicked(wpt, position);
                        notifyDataSetChanged();
                    }
                }
            });
        } else {
            holder.viapoint.setClickable(false);
        }
        
        // Delete mode hides the stats and swaps the drag handle for the delete icon. INVISIBLE
        // keeps the handle's space in the row layout.
        if (deleteMode) {
            convertView.findViewById(R.id.view_stat).setVisibility(View.GONE);
            holder.dragImage.setVisibility(View.INVISIBLE);
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.dragImage.setVisibility(View.VISIBLE);
            holder.deleteIcon.setVisibility(View.GONE);
            if (navigation != null) {
                convertView.findViewById(R.id.view_stat).setVisibility(View.VISIBLE);
            }
        }
        
        Log.i("ItineraryAdapter", "pos " + position + " wpt: " + wpt);
        if(item_list.size() > 0) {
            boolean singleLine = false;
            // A waypoint that has a name can have its address on one line when the setting asks
            // for it.
            if (wpt.getName().length() > 0 && AppSettingsManager.Instance().isWaypointAddressSingleLine()) {
                singleLine = true;
            }
            String text = WaypointHelper.getAddressString(wpt, singleLine);
            if(text.length() == 0) {
                holder.text.setVisibility(View.GONE);
            } else {
                holder.text.setVisibility(View.VISIBLE);
            }

            holder.text.setText(text);
            String title = wpt.getName();            
            if(title.length() > 0) {
                holder.title.setVisibility(View.VISIBLE);
            } else {
                holder.title.setVisibility(View.GONE);
            }
            holder.title.setText(title);
            // The address is limited to one line only when it has no line break, the view
            // ellipsizes and a title is shown. Otherwise two lines are allowed.
            if(!text.contains("\n") && holder.text.getEllipsize() != null && holder.title.getText().length() > 0) {
                holder.text.setMaxLines(1);
            } else {
                holder.text.setMaxLines(2);
            }

            if(isFinalTarget) {                
                holder.viapoint.setImageResource(resFinalTarget);
            } else {
                if(wpt.getViaPointRadius() > 0) {
                    holder.viapoint.setImageResource(resViaPoint);
                } else {
                    holder.viapoint.setImageResource(resNoViaPoint);
                }
            }
            
            // Both strings start empty, so a recycled row shows nothing when stats are missing,
            // zero or turned off.
            String statLen = "";
            String statTime = "";

            if(stats != null) {
                int len = stats.getRouteLengthMeters();
                if(len > 0) {
                    if(!useMeters) {
                        // Converted and truncated for the non-metric setting: 16090 becomes 10000
                        // before formatting.
                        len = (int)(len / 1.609);
                    }
                    statLen = Util.formatLength(len);
                }
                
                int time = stats.getDriveTimeSeconds();
                if(time > 0) {
                    statTime = Util.formatTime(time);
                }
            }
            
            holder.statLen.setText(statLen);
            holder.statTime.setText(statTime);
        }

        return convertView;            
    }    

    private NavigationStatistics getStatistics(int pos) {
        NavigationStatistics stats = null;
        // No list, no navigation or an empty list gives no stats. A via point with a radius gets
        // none either.
        if(item_list == null || navigation == null || item_list.size() == 0) {
            return stats;
        } else if(item_list.get(pos).getViaPointRadius() > 0){
            return stats;
        }
       
        int time = (int)NavigationController.Instance().getCurrentDestinationTime();
        int length = (int)NavigationController.Instance().getCurrentDestinationLength();
        // For the next destination, the live time and length of the current leg are used, if both
        // are positive.
        if(nextDestinationIndex == pos && time > 0 && length > 0) {
            stats = new NavigationStatistics(time, length);
        } else if(nextDestinationIndex >= 0) {
            // Route indices exclude via points
            int viapointOffset = 0;
            int offset = 0;
            // Each earlier via point raises viapointOffset, and each other entry up to
            // nextDestinationIndex sets offset to its route index, so offset ends as the route
            // index of the last such stop. Example with entries start, via A, B, C, next
            // destination 2 and pos 3: i=0 gives offset 0, i=1 counts the via point, and i=2 gives
            // offset 1, so the range runs from route index 1 to 2.
            for (int i = 0; i < pos; i++) {
                if (item_list.get(i).getViaPointRadius() > 0) {
                    viapointOffset++;
                } else if (i <= nextDestinationIndex) {
                    offset = i - viapointOffset;
                }
            }
            int from = offset;
            int to = pos-viapointOffset;
            Log.i("Itinerary", "Stats pos " + pos + " next destination " + nextDestinationIndex + " " + from + "->" + to);
            stats = NavigationHelper.getRouteStatistics(navigation, from, to);
            // The current destination's time and length are handed to setOffset on the result.
            // When nextDestinationIndex is negative, neither branch runs and the method returns
            // null.
            stats.setOffset(time, length);

        }
        return stats;
    }

}
