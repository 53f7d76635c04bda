/*
 * Backs a ListView of follow-me events, each row showing the event's button text or value and, in
 * edit mode, an edit icon. Every change to the list and every refresh is posted through
 * runOnUiThread on the owning Activity, so Clear, setNewList, addItem and removeItem can be called
 * from any thread. getView, getCount and getItem read the list directly. Edit mode and the edit
 * icon take effect only after the posted notifyDataSetChanged redraws the rows.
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

import de.velravik.maptrip.followme.FollowMeEvent;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 *  Adapter for the follow-me event list view. Contain events.
 */
public class FollowMeEventItemAdapter extends BaseAdapter {

    private List<FollowMeEvent> list;
    private Activity mContext;

    private boolean editMode = false;
    /**
     * A value of 0 or -1 means no icon: getView then leaves the edit icon box untouched.
     */
    private int editModeIconResId = -1;
    private int layoutId = R.layout.followme_item_view;

    public FollowMeEventItemAdapter(Activity c, List<FollowMeEvent> item_list) {
        init(item_list, c);
    }

    public FollowMeEventItemAdapter(Activity c, List<FollowMeEvent> item_list, int layoutResId) {
        layoutId = layoutResId;
        init(item_list, c);
    }

    /**
     * A null list is replaced with an empty one, so getCount and getView never see null.
     */
    private void init(List<FollowMeEvent> item_list, Activity c) {
        mContext = c;
        list = item_list;
        if (list == null) {
            list = new ArrayList<FollowMeEvent>();
        }
    }

    private int backgroundId = -1;

    public void setBackgroundId(int id) {
        backgroundId = id;
    }

    public void enableEditMode(boolean enable) {
        editMode = enable;
        notifyUI();
    }

    public boolean isEditModeEnabled() {
        return editMode;
    }

    public void setEditModeIconResId(int id) {
        editModeIconResId = id;
        notifyUI();
    }

    /**
     * When called off the UI thread the change is only queued, so getCount right after the call
     * can still see the old items.
     */
    public void Clear() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                list.clear();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The caller's list is used as given, not copied, so later changes to it show up here.
     */
    public void setNewList(List<FollowMeEvent> item_list) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                list = item_list;
                if (list == null) {
                    list = new ArrayList<FollowMeEvent>();
                }
                notifyDataSetChanged();
            }
        });
    }

    public void notifyUI() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void addItem(final FollowMeEvent fme) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                list.add(fme);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * An out-of-range pos throws inside the posted Runnable on the UI thread, not in the caller.
     */
    public void removeItem(final int pos) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                list.remove(pos);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FollowMeEvent getItem(int position) {
        return position >= list.size() ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * ViewHolder.
     */
    static class ViewHolder {
        /**
         * Title.
         */
        TextView title;

        ImageView editIcon;
    }

    /**
     * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A position past the end gets a blank, freshly inflated row with no holder tag.
        if (position >= list.size()) {
            return inflater.inflate(layoutId, null);
        }
        final FollowMeEvent fme = list.get(position);

        View vview = convertView;
        if (vview == null) {
            vview = inflater.inflate(layoutId, null);
        }

        // The holder is looked up by tag rather than by convertView being null, so a recycled
        // blank row from the early return still gets a holder built here.
        ViewHolder holder = (ViewHolder) vview.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.title = (TextView) vview.findViewById(R.id.view_title);
            holder.editIcon = (ImageView) vview.findViewById(R.id.edit_image);
        }

        int backgroundRes = ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position);
        if (backgroundRes != -1)
            vview.findViewById(R.id.list_item_text).setBackgroundResource(backgroundRes);
        vview.setTag(holder);
        if (list.size() > 0) {
            // Button text wins; the event value is shown only when the button text is null.
            holder.title.setText(fme.getButtonText() != null ? fme.getButtonText() : fme.getValue());
            holder.title.setVisibility(View.VISIBLE);
            // The icon and its box visibility are updated only when an icon id has been set;
            // otherwise the box keeps whatever state the layout or an earlier use left.
            if (editModeIconResId > 0) {
                holder.editIcon.setImageResource(editModeIconResId);
                vview.findViewById(R.id.edit_image_box).setVisibility(editMode ? View.VISIBLE : View.GONE);
            }
        }
        return vview;
    }

}
