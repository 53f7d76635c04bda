package de.velravik.maptrip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.velravik.calendar.CalendarEvent;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;

import java.util.List;

/**
 * Adapter for the most generic calendar listview
 */
public class CalendarItemAdapter extends BaseAdapter {
    /**
     * Calendar event list.
     */
    private List<CalendarEvent> itemList;

    /**
     * Layout inflater.
     */
    private LayoutInflater inflater = null;

    /**
     * Constructor of CalendarItemAdapter.
     *
     * @param context Context
     * @param ctList  List of calendar events.
     */
    public CalendarItemAdapter(final Context context, final List<CalendarEvent> ctList) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemList = ctList;
    }

    private int backgroundId = -1;

    public void setBackgroundId(int id) {
        backgroundId = id;
    }

    /**
     * Adds calendar event to the list.
     *
     * @param f Calendar event.
     */
    public void add(final CalendarEvent f) {
        itemList.add(f);
    }

    /**
     * Clears all events from the list.
     */
    public void clear() {
        itemList.clear();

    }

    /**
     * Removes event from list.
     *
     * @param f Calendar event.
     */
    public void remove(final CalendarEvent f) {
        itemList.remove(f);
    }

    /**
     * Returns count of the calendar events.
     *
     * @return Count of events.
     */
    public int getCount() {
        return itemList.size();
    }

    /**
     * Returns event by index.
     *
     * @param index Index.
     * @return Calendar event or null if index is out of bound.
     */
    public CalendarEvent getItem(final int index) {
        // Only indexes past the end give null; a negative index still throws from the list.
        return (index >= itemList.size()) ? null : itemList.get(index);
    }

    /**
     * @see android.widget.BaseAdapter#getItemId(int)
     */
    public long getItemId(final int index) {
        // All rows report id 0, so item ids cannot tell rows apart.
        return 0;
    }

    /**
     * ViewHolder.
     */
    static class ViewHolder {
        /**
         * Title.
         */
        TextView title;
        /**
         * Time.
         */
        TextView time;
        /**
         * Location.
         */
        TextView location;
    }

    /**
     * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // Recycled rows reuse the holder stored in the tag and skip the lookups; new rows create
        // it once.
        if (view == null) {
            view = inflater.inflate(R.layout.calendar_item_view, null);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.view_title);
            holder.time = (TextView) view.findViewById(R.id.view_time);
            holder.location = (TextView) view.findViewById(R.id.view_location);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // -1 means no background for this style and position, and the row keeps the one it had
        // before, even from an earlier reuse.
        int res = ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position);
        if (res != -1)
            view.findViewById(R.id.layout_item_text).setBackgroundResource(res);

        // getItem returns null past the end, which would throw on the next line; positions must
        // stay below getCount.
        CalendarEvent calendar = getItem(position);
        holder.title.setText(calendar.getTitle());
        holder.time.setText(calendar.getFormatedTime());
        holder.location.setText(calendar.getLocation());
        return view;

    }
}
