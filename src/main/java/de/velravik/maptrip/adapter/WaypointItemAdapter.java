/*
 * Feeds waypoint rows to a ListView, with optional format callbacks that supply each row's title,
 * body text and icon; without them, the body falls back to WaypointHelper's address string. Each
 * method that changes the list posts its work to the owning Activity's UI thread through
 * runOnUiThread, so callers on other threads can use them. Edit mode, the edit icon id and the
 * background id are plain fields read in getView(). enableEditMode() and setEditModeIconResId()
 * redraw through notifyUI().
 */
package de.velravik.maptrip.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WaypointItemAdapter extends BaseAdapter {
	
	/**
	 * Callbacks consulted for each row in getView(). formatText supplies the body, formatTitle the
	 * title and setIcon the icon; a null or empty title and a null icon hide their views.
	 */
	public static interface WaypointItemAdapterFormaterListener {
		public String formatTitle(Waypoint wpt);
		public String formatText(Waypoint wpt);
		public Drawable setIcon(Waypoint wpt);
	}
	
	/**
	 * Cached child views, stored as the row view's tag.
	 */
	static class ViewHolder {
    TextView text;
    TextView title;
    ImageView icon;
    ImageView editIcon;
  }
	
	private List<Waypoint> list;
	private Activity mContext;
	private boolean editMode = false;
	
	private WaypointItemAdapterFormaterListener formatListener = null;
	private int editModeIconResId = -1;
	/**
	 * Row layout inflated by getView(). The three-argument constructor replaces it, and any
	 * replacement must contain the view ids that getView() looks up.
	 */
	private int layoutId = R.layout.waypoint_item_view;
	private int backgroundId = -1;
	
	public WaypointItemAdapter(Activity c, List<Waypoint> item_list) {
    init(item_list, c);
	}
	
	public WaypointItemAdapter(Activity c, List<Waypoint> item_list, int layoutResId) {
		layoutId = layoutResId;
		init(item_list, c);
	}
	
	/**
	 * A null list becomes an empty one so that getCount() can call size() without a null check.
	 */
	private void init(List<Waypoint> item_list, Activity c) {
		mContext = c;
    list = item_list;
    if(list == null) {
      list = new ArrayList<Waypoint>();
    }
	}
	
	public void setBackgroundId(int id) { backgroundId = id; }
	
	public void setFormatListener(WaypointItemAdapterFormaterListener listener) {
	  formatListener = listener;
	}
	
	public void enableEditMode(boolean enable) {
	  editMode = enable;
	  notifyUI();
	}

	public boolean isEditModeEnabled() { return editMode; }
	
  public void setEditModeIconResId(int id) {
    editModeIconResId = id;
    notifyUI();
  }
	
  public void Clear() {
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        list.clear();
      }
    });
  }
  
  public void setNewList(final List<Waypoint> item_list) {
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        list = item_list;
        if(list == null) {
          list = new ArrayList<Waypoint>();
        }
        notifyDataSetChanged();
      }
    });
  }
  
  /**
   * Appends to the existing list rather than replacing it. This runnable already runs on the UI
   * thread, so each addItem() call's runOnUiThread runs its add at once. All items are therefore
   * in the list before the single notifyDataSetChanged() at the end. A null iterable only triggers
   * a redraw.
   */
  public void setNewIterator(final Iterable<Waypoint> it) {
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(it == null) {
          notifyDataSetChanged();
          return;
        }
        for (Waypoint wpt : it) {
          addItem(wpt);
        }
        notifyDataSetChanged();
      }
    });
  }
  
  public void notifyUI() {
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        notifyDataSetChanged();
      }
    });
  }
	
	/**
	 * Appends without a redraw; setNewIterator() batches several of these calls and then notifies
	 * once.
	 */
	public void addItem(final Waypoint waypoint) {
	  mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        list.add(waypoint);
      }
    });
  }
  
  /**
   * Removing and re-inserting keeps the new waypoint at the same index, e.g. pos 2 in a five-item
   * list stays at index 2. pos must lie in 0..size-1 against the list as it is when the runnable
   * runs.
   */
  public void updateItem(final Waypoint waypoint, final int pos) {
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        list.remove(pos);
        list.add(pos, waypoint);
        notifyDataSetChanged();
      }
    });
  }
	
  public void removeItem(final int pos) {
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        list.remove(pos);
        notifyDataSetChanged();
      }
    });
  }
  /**
   * Logs each redraw request before passing it on to BaseAdapter.
   */
  @Override
  public void notifyDataSetChanged() {
    Log.i("WaypointItemAdapter", "notifyDataSetChanged");
    super.notifyDataSetChanged();
  }
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Waypoint getItem(int position) {
		// Returns null past the end instead of throwing, matching getView()'s handling of such
		// positions.
		return position >= list.size() ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		 return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	  LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A position at or past the end, e.g. 3 in a three-item list, gets a freshly inflated
		// empty row instead of an exception.
		if (position >= list.size()) {
			convertView = inflater.inflate(layoutId, null);
		} else {
			Waypoint wpt = list.get(position);
			ViewHolder holder;
			// reuse views
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
			}
			// create the holder if the view has none yet
      holder = (ViewHolder) convertView.getTag();
      // A view inflated here, or one recycled from the past-the-end branch, carries no tag, so its
      // holder is built now and attached below with setTag().
      if(holder == null){
        holder = new ViewHolder();
        holder.text = (TextView) convertView.findViewById(R.id.view_text);
        holder.title = (TextView) convertView.findViewById(R.id.view_title);
        holder.icon = (ImageView) convertView.findViewById(R.id.view_image);
        holder.editIcon = (ImageView) convertView.findViewById(R.id.edit_image);
      }

      int res = ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position);
      if (res != -1) {
        convertView.findViewById(R.id.layout_item_text).setBackgroundResource((res));
      }
			 
			// The tag set here is what getView() reads back when this view is recycled for another
			// row.
			convertView.setTag(holder);

			// fill the item_text content
			if (list.size() > 0) {
			  String text = "";
			  // With a format listener, the body comes from formatText(), and the title and icon
			  // are set only for a non-null waypoint. Without a listener, the body is the address
			  // string, and the title and icon keep whatever the layout or an earlier binding
			  // left.
			  if(formatListener != null){
			    text = formatListener.formatText(wpt);
			    if(wpt != null){
  			    String title = formatListener.formatTitle(wpt);
  			    if(title != null && title.length() > 0){
  			      holder.title.setText(title);
  			      holder.title.setVisibility(View.VISIBLE);
  			    }else{
  			      holder.title.setVisibility(View.GONE);
  			    }
  			    Drawable icon = formatListener.setIcon(wpt);
  			    convertView.findViewById(R.id.view_image).setVisibility(icon != null ? View.VISIBLE : View.GONE);
  			    holder.icon.setImageDrawable(icon);
  			    holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
  			  }
			  }else{
			    text = WaypointHelper.getAddressString(list.get(position));
			  }
			  
			  if(text != null && text.length() > 0){
			    holder.text.setText(text);	
				  holder.text.setVisibility(View.VISIBLE);
				  // The body gets one line only when it has no line break, the view ellipsizes and
				  // a title is showing, e.g. title "Home" with body "Main St 5". A body containing
				  // a line break keeps up to three lines.
				  if(!text.contains("\n") && holder.text.getEllipsize() != null && holder.title.getText().length() > 0){
			      holder.text.setMaxLines(1);
			    }else{
	          holder.text.setMaxLines(3);
			    }
			  }else{
			    holder.text.setVisibility(View.GONE);
			  }
			  
			  // With the default -1, the edit container stays as the layout defines it. Once a
			  // positive icon id is set, editMode decides on every bind whether the container
			  // shows.
			  if(editModeIconResId > 0){
			    holder.editIcon.setImageResource(editModeIconResId);
			    convertView.findViewById(R.id.edit_image_layout).setVisibility(editMode == false ? View.GONE : View.VISIBLE);
			  }
			}
		}
		return convertView;
	}
	
}
