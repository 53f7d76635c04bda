/*
 * Offers the same waypoint rows as the ListView adapter, but for a RecyclerView.
 * onCreateViewHolder() inflates the row layout and links each holder back to this adapter.
 * onBindViewHolder() fills the title, body, icon, background and edit icon from the same fields
 * and format callbacks. Row taps go from the holder's click handler to the adapter's
 * OnItemClickListener, along with the holder's layout position. List changes are posted to the
 * Activity's UI thread, and all but addItem() end with notifyDataSetChanged(), so the RecyclerView
 * rebinds every visible row.
 */
package de.velravik.maptrip.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;

import java.util.ArrayList;
import java.util.List;

public class WaypointItemRecyclerAdapter extends RecyclerView.Adapter<WaypointItemRecyclerAdapter.ViewHolder> {

    /**
     * The same per-row callbacks as the ListView adapter. A null or empty title or body, or a null
     * icon, hides the matching view.
     */
    public static interface WaypointItemAdapterFormaterListener {
        public String formatTitle(Waypoint wpt);
        public String formatText(Waypoint wpt);
        public Drawable setIcon(Waypoint wpt);
    }

    /**
     * Receives the tapped row view and its layout position.
     */
    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Looks up the row's child views once, at creation. The adapter field is filled by
     * onCreateViewHolder(); holders created any other way keep it null, and their taps are
     * ignored.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        TextView title;
        ImageView icon;
        ImageView editIcon;
        WaypointItemRecyclerAdapter adapter;

        public ViewHolder(final View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(R.id.view_text);
            title = (TextView) itemView.findViewById(R.id.view_title);
            icon = (ImageView) itemView.findViewById(R.id.view_image);
            editIcon = (ImageView) itemView.findViewById(R.id.edit_image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener belongs to the adapter that created this holder.
                    if (adapter != null && adapter.listener != null) {
                        // getLayoutPosition() is read at the moment of the tap, so it reflects the
                        // row's current place in the laid-out list rather than its position when
                        // it was bound.
                        adapter.listener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });
        }
    }

    private List<Waypoint> list;
    private Activity mContext;
    private boolean editMode = false;

    private WaypointItemAdapterFormaterListener formatListener = null;
    private int editModeIconResId = -1;
    /**
     * Inflated for every row. onCreateViewHolder() ignores its view type argument, so all rows
     * share this layout.
     */
    private int layoutId = R.layout.waypoint_item_view;
    /**
     * Stays -1 until setBackgroundId() is called; it is combined with the position to pick each
     * row's background drawable.
     */
    private int backgroundId = -1;

    /**
     * Per adapter, so each adapter's rows report to the listener set on that adapter.
     */
    private OnItemClickListener listener;

    public WaypointItemRecyclerAdapter(Activity c, List<Waypoint> item_list) {
        init(item_list, c);
    }

    public WaypointItemRecyclerAdapter(Activity c, List<Waypoint> item_list, int layoutResId) {
        layoutId = layoutResId;
        init(item_list, c);
    }

    private void init(List<Waypoint> item_list, Activity c) {
        mContext = c;
        // Each new adapter starts without a listener, so it must be set after construction.
        listener = null;

        list = item_list;
        if(list == null) {
            list = new ArrayList<Waypoint>();
        }
    }

    public void setBackgroundId(int id) { backgroundId = id; }

    public void setFormatListener(WaypointItemAdapterFormaterListener listener) {
        formatListener = listener;
    }

    /**
     * Redraws so that onBindViewHolder() can show or hide each edit container. This has a visible
     * effect only after setEditModeIconResId() has set a positive id.
     */
    public void enableEditMode(boolean enable) {
        editMode = enable;
        notifyUI();
    }

    public boolean isEditModeEnabled() { return editMode; }

    public void setEditModeIconResId(int id) {
        editModeIconResId = id;
        notifyUI();
    }

    /**
     * Like the ListView version, this empties the list, and then notifies the RecyclerView.
     */
    public void Clear() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                list.clear();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces the list with the caller's list object, or with an empty list for null, and then
     * rebinds all rows.
     */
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
     * Appends rather than replaces. Because this runs on the UI thread, each addItem() call adds
     * at once, so the one notifyDataSetChanged() at the end covers all new items.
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
     * Adds without notifying the RecyclerView; setNewIterator() relies on this to notify only once
     * for a batch.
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
     * Removing and then inserting at pos keeps the new waypoint at the same index. pos must be
     * valid against the list as it is when the runnable runs.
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
     * Not an adapter override in this class; getItemCount() delegates to it so that both report
     * the same size.
     */
    public int getCount() {
        return list.size();
    }

    public Waypoint getItem(int position) {
        // Returns null for positions past the end, e.g. 5 in a five-item list.
        return position >= list.size() ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Unlike getItem(), this reads the list directly, so position must be below list.size().
        Waypoint wpt = list.get(position);

        // A result of -1 means no override; any other result replaces the background of the row's
        // text area.
        int res = ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position);
        if (res != -1) {
            holder.itemView.findViewById(R.id.layout_item_text).setBackgroundResource((res));
        }

        // fill the item_text content
        if (list.size() > 0) {
            String text = "";
            // The title and icon change only when a format listener exists and the waypoint is
            // non-null. Otherwise the holder keeps what the layout or an earlier binding set.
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
                    holder.icon.setVisibility(icon != null ? View.VISIBLE : View.GONE);
                    holder.icon.setImageDrawable(icon);
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            }else{
                text = WaypointHelper.getAddressString(list.get(position));
            }

            if(text != null && text.length() > 0){
                holder.text.setText(text);
                holder.text.setVisibility(View.VISIBLE);
                // The body keeps a single line when it has no line break, the text view ellipsizes
                // and a title is shown, e.g. title "Home" with body "Main St 5". Any body with a
                // line break may use up to three lines.
                if(!text.contains("\n") && holder.text.getEllipsize() != null && holder.title.getText().length() > 0){
                    holder.text.setMaxLines(1);
                }else{
                    holder.text.setMaxLines(3);
                }
            }else{
                holder.text.setVisibility(View.GONE);
            }

            // The default -1 leaves the edit container as inflated. A positive id makes editMode
            // decide the container's visibility on every bind.
            if(editModeIconResId > 0){
                holder.editIcon.setImageResource(editModeIconResId);
                holder.itemView.findViewById(R.id.edit_image_layout).setVisibility(editMode == false ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params and leaves attaching the row to the RecyclerView.
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(layoutId, parent, false);

        ViewHolder vh = new ViewHolder(itemView);
        // Links the holder to this adapter so that its click handler reaches the listener set
        // here.
        vh.adapter = this;
        return vh;
    }

    /**
     * Can be set or replaced at any time, because each tap reads the field when it happens.
     */
    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }
}
