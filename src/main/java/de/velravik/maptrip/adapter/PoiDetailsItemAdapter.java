/*
 * Fills list rows with waypoints and reuses recycled row views through a ViewHolder kept in each
 * view's tag. When a format listener is set, each row's title, main text, extra text, icon,
 * distance and specifics come from it, and an empty result hides the matching view. Without a
 * listener, the main text is the waypoint's address, and the distance is computed from the GPS
 * position given at construction, scaled to miles unless the unit setting is meters. Clear,
 * setNewList and removeItem redraw through notifyUI, which posts notifyDataSetChanged to the
 * activity's UI thread; addItem does not redraw.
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

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.SearchPoiEnum;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PoiDetailsItemAdapter extends BaseAdapter
{
  
  /**
   * Supplies each part of a row. A null or empty string from formatTitle, formatTextMore,
   * formatSpecifics or formatText hides that view, and a null icon hides the icon.
   */
  public interface PoiItemAdapterFormaterListener
  {
    
    public Drawable setIcon(Waypoint item);
    
    public void setSearchMode(SearchPoiEnum type);
    
    /**
     * 
     * @param item
     * @return text The text string
     */
    public String formatText(Waypoint item);
    
    /**
     * Adds some additional text to be displayed (if not empty, otherwise ignored)
     * @param item
     * @return text The text string
     */
    public String formatTextMore(Waypoint item);    
        
    public String formatTitle(Waypoint item);
    
    /**
     * Adds some specific text to be displayed (if not empty, otherwise ignored)
     * @param item
     * @return text The text string
     */
    public String formatSpecifics(Waypoint item);
    
    public String formatDistance(Waypoint item);
  }
  
    private PoiItemAdapterFormaterListener formatListener = null;
  
    private List<Waypoint> list;

    private Activity mContext;

    private Position gps;
    
    /**
     * Read once in the constructor, so a later change to the unit setting only takes effect in a
     * new adapter.
     */
    private boolean isMeter;

    private int backgroundId = -1;

    /**
     * A null list is replaced by an empty list, so getCount and getView work before any data
     * arrives.
     */
    public PoiDetailsItemAdapter(Activity c, Position curGPS,
            List<Waypoint> wplist)
    {
        mContext = c;
        list = wplist;
        if(list == null)
        {
            list = new ArrayList<Waypoint>();
        }
        gps = curGPS;
        isMeter = AppSettingsManager.Instance().isUnitSystemMeters();
    }
    
    public void setBackgroundId(int nr)
    {
      backgroundId = nr;
    }
    
    public void setFormatListener(PoiItemAdapterFormaterListener listener)
    {
      formatListener = listener;
    }

    /**
     * Clears the held list in place, and that list may be the same object the caller passed in.
     */
    public void Clear()
    {
        list.clear();
        notifyUI();
    }

    public void setNewList(List<Waypoint> wplist)
    {
        list = wplist;
        notifyUI();
    }

    /**
     * Activity.runOnUiThread runs the redraw at once when already on the UI thread and otherwise
     * queues it there.
     */
    public void notifyUI()
    {
        mContext.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	PoiDetailsItemAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Does not redraw; call notifyUI after adding items.
     */
    public void addItem(Waypoint wp)
    {
        list.add(wp);
    }
    
    /**
     * The waypoint is fetched before it is removed so it can be returned. An index outside the
     * list makes list.get throw IndexOutOfBoundsException.
     */
    public Waypoint removeItem(int pos)
    {
        Waypoint wp = list.get(pos);
        list.remove(pos);
        notifyUI();
        return wp;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Waypoint getItem(int position)
    {
        // Returns null past the end instead of throwing.
        if (position >= list.size())
        {
            return null;
        }

        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A view is inflated and its child lookups cached only when no recycled view is offered;
        // recycled views get their holder back from the tag.
        if(convertView == null)
        {
            convertView = inflater.inflate(
            	    R.layout.poi_list_item_view, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.view_text);
            holder.textMore = (TextView) convertView.findViewById(R.id.view_text_more);
            holder.title = (TextView) convertView.findViewById(R.id.view_title);
            holder.icon = (ImageView) convertView.findViewById(R.id.view_image);
            holder.distance = (TextView) convertView.findViewById(R.id.view_distance);
            holder.specifics = (TextView) convertView.findViewById(R.id.view_specifics);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        int listBackgroundId = ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position); 
        if(listBackgroundId != -1)
        {
        	convertView.setBackgroundResource(listBackgroundId); 
        }

        // Guards the lookup below when the list is empty.
        if (list.size() > 0)
        {
          Waypoint wpt = list.get(position);
          String text = "";
          String distance = "";
          
          // The listener path needs a non-null waypoint; otherwise the address fallback below is
          // used.
          if (formatListener != null && wpt != null)
          {
            text = formatListener.formatText(wpt);
            
            String title = formatListener.formatTitle(wpt);
            if (title != null && title.length() > 0)
            {
              holder.title.setText(title);
              holder.title.setVisibility(View.VISIBLE);
            }
            else
            {
              holder.title.setVisibility(View.GONE);
            }
            
            Drawable icon = formatListener.setIcon(wpt);
            holder.icon.setImageDrawable(icon);
            // The icon view follows the drawable: shown when one is returned and removed from the
            // layout when it is null.
            holder.icon.setVisibility((icon != null ? View.VISIBLE : View.GONE));
            
            String textMore = formatListener.formatTextMore(wpt);
            if (textMore != null && textMore.length() > 0)
            {
              holder.textMore.setText(textMore);
              holder.textMore.setVisibility(View.VISIBLE);
            }
            else
            {
              holder.textMore.setVisibility(View.GONE);
            }
            distance = formatListener.formatDistance(wpt);
            
            String specifics = formatListener.formatSpecifics(wpt);
            if (specifics != null && specifics.length() > 0)
            {
              holder.specifics.setText(specifics);
              holder.specifics.setVisibility(View.VISIBLE);
            }
            else
            {
              holder.specifics.setVisibility(View.GONE);
            }
            
          }
          else
          {
            // In the fallback, the title, icon, extra text and specifics views are not touched, so
            // a recycled view keeps whatever they showed before.
            text = WaypointHelper.getAddressString(list.get(position)); 
            if (gps != null)
            {
              // The stored position uses internal coordinates, so it is converted to WGS84 before
              // the distance to the GPS position is measured.
              Position pos = Projection.internalCoordinatesToWGS84(wpt.getPosition());
              
  
              if (pos != null)
              {
                  double pdistance = PositionHelper.getWGS84Distance(gps, pos);
  
                  //miles
                  if (!isMeter)
                  {
                      // Dividing by 1.609 turns the metric value into miles; for example, 3.218
                      // becomes 2.0 before formatting.
                      pdistance = pdistance / 1.609;
                  }
                  distance = Util.formatLength(pdistance);
              }
            }
            
          }
          // The main text is hidden when both paths leave it null or empty.
          if (text != null && text.length() > 0)
          {
            holder.text.setText(text);
            holder.text.setVisibility(View.VISIBLE);
          }
          else
          {
            holder.text.setVisibility(View.GONE);
          }
          // The distance is set on every bind, as an empty string when nothing was computed, so a
          // recycled row never shows an old distance.
          holder.distance.setText(distance);
        }
        return convertView;
    }

    /**
     * Caches the six child views of a row, so the recycled path avoids findViewById.
     */
    static class ViewHolder
    {
        TextView text;
        TextView textMore;
        TextView title;
        ImageView icon;
        TextView distance;
        TextView specifics;
    }
}
