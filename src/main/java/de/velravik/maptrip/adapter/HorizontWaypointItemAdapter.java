/*
 * Binds a list of HorizontWaypoint entries to RecyclerView rows. Each row shows a title, either an
 * icon or a speed-limit box, a detail line, the distance from the current position and an optional
 * length. onBindViewHolder takes the entry and its Waypoint and calls formatTitle, formatText,
 * formatDistance and formatLength. These read the waypoint's user attributes through
 * UserAttributeHelper and convert values when the settings are not metric. showExtendedInfo
 * switches the detail line from fuel price to curve data and turns on the length column. Item
 * clicks go to one static listener shared by every instance.
 */
package de.velravik.maptrip.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontItemType;
import de.velravik.maptrip.apihelper.horizont.HorizontWaypoint;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Util;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HorizontWaypointItemAdapter extends RecyclerView.Adapter<HorizontWaypointItemAdapter.ViewHolder> {

    private List<HorizontWaypoint> list;
    private Context mContext;
    private boolean isMeter;
    /**
     * Only setShowExtendedInfo changes this, and only to true. When it is on, formatText shows
     * curve data and formatLength shows the length for entries whose ADA_LENGTH is not negative.
     */
    private boolean showExtendedInfo = false;

    public HorizontWaypointItemAdapter(Context context, List<HorizontWaypoint> item_list) {
        mContext = context;
        list = item_list;
        // A null list is replaced by an empty one, so getItemCount, Clear and addItem can use it
        // without checks.
        if (list == null) {
            list = new ArrayList<>();
        }
        isMeter = AppSettingsManager.Instance().isUnitSystemMeters();
    }
    
    /**
     * Issues no notify, so rows already shown keep their old text until they are bound again.
     */
    public void setShowExtendedInfo() {
        showExtendedInfo = true;
    }

    /**
     * Holds the row views, looked up once per inflated row, so binding only has to set values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView text;
        ImageView icon;
        TextView distance;
        TextView length;
        ImageView imageLength;
        TextView speedlimitValue;
        View speedlimitContainer;
        View iconContainer;

        public ViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.view_title);
            text = (TextView) itemView.findViewById(R.id.view_text);
            icon = (ImageView) itemView.findViewById(R.id.view_image);
            distance = (TextView) itemView.findViewById(R.id.view_text_distance);
            length = (TextView) itemView.findViewById(R.id.view_text_length);
            imageLength = (ImageView) itemView.findViewById(R.id.view_image_length);

            speedlimitContainer = itemView.findViewById(R.id.speedlimit_box);
            iconContainer = itemView.findViewById(R.id.view_length_container);
            speedlimitValue = (TextView) itemView.findViewById(R.id.speedlimit_value);
            
            // The listener is read when the click happens, so a listener set after the row was
            // created still gets the click. getLayoutPosition gives the row's current place in the
            // layout.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });

        }
    }

    public void Clear() {
        list.clear();
        notifyDataSetChanged();
    }
    
    public void setNewList(List<HorizontWaypoint> item_list) {
        this.list = item_list;
        notifyDataSetChanged();
    }

    /**
     * Appends without notifying. The caller has to notify the adapter before the new row appears.
     */
    public void addItem(HorizontWaypoint waypoint) {
        list.add(waypoint);
    }

    public void removeItem(HorizontWaypoint waypoint) {
        if(waypoint != null) {
            // The index is taken before removal, because afterwards the entry can no longer be
            // found in the list.
            int index = list.indexOf(waypoint);
            list.remove(waypoint);
            notifyItemRemoved(index);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public HorizontWaypoint getItem(int position) {
        // Positions past the end give null. A negative position still throws from list.get.
        return position >= list.size() ? null : list.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horizontwaypoint_item_view, parent, false);

        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HorizontWaypoint hwpt = list.get(position);
        Waypoint wpt = hwpt.waypoint;
        String text = formatText(wpt);
        String title = formatTitle(hwpt);
        // An empty title hides the view. Recycled rows need both branches so they do not keep an
        // old title or visibility.
        if (title != null && title.length() > 0) {
            holder.title.setText(title);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        // Speed-limit entries show the SPEEDLIM attribute in their own box and hide the icon
        // column. Other types show the icon column, with the icon itself hidden when
        // HorizontHelper returns -1 for no icon.
        if (hwpt.type != HorizontItemType.SPEEDLIMIT) {
            int iconResId = HorizontHelper.getHorizontIcon(hwpt);
            if (iconResId != -1) {
                holder.icon.setImageResource(iconResId);
            }
            holder.icon.setVisibility(iconResId != -1 ? View.VISIBLE : View.GONE);
            holder.speedlimitContainer.setVisibility(View.GONE);
            holder.iconContainer.setVisibility(View.VISIBLE);
        } else {
            holder.speedlimitValue.setText(UserAttributeHelper.getString(wpt, "SPEEDLIM"));
            holder.speedlimitContainer.setVisibility(View.VISIBLE);
            holder.iconContainer.setVisibility(View.GONE);
        }

        if (text != null && text.length() > 0) {
            holder.text.setText(text);
            holder.text.setVisibility(View.VISIBLE);
        } else {
            holder.text.setVisibility(View.GONE);
        }

        // The distance line is always filled. Only the length text and its image are hidden, when
        // formatLength returns an empty string.
        String distance = formatDistance(hwpt);
        holder.distance.setText(distance);

        String length = formatLength(wpt);
        if (length != null && length.length() > 0) {
            holder.imageLength.setVisibility(View.VISIBLE);
            holder.length.setVisibility(View.VISIBLE);
            holder.length.setText(length);
        } else {
            holder.imageLength.setVisibility(View.GONE);
            holder.length.setVisibility(View.GONE);
        }
    }

    /**
     * Prefers a logo file named by the Logoname attribute, looked up in the folder of the category
     * icon, and returns it as a BitmapDrawable if that file exists. Otherwise it falls back to the
     * category icon. Returns null when the waypoint or its category is null.
     */
    public Drawable setIcon(Waypoint wpt) {
        Drawable drawable = null;
        if (wpt != null) {
            PoiCategory cat = wpt.getPoiCategory();
            if (cat != null) {
                String categoryIconPath = cat.getIconPath();
                String logoName = UserAttributeHelper.getString(wpt, "Logoname");
                if (!logoName.isEmpty()) {
                    File categoryIconFile = new File(categoryIconPath);

                    // Logo is expected next to the category icon
                    File logoFile = new File(categoryIconFile.getParent() + File.separator + logoName);
                    if (logoFile.exists()) {
                        return new BitmapDrawable(mContext.getResources(), logoFile.getPath());
                    }
                }
                drawable = PoiCategoryHelper.getPoiCategoryIcon(mContext, cat);
            }
        }
        return drawable;
    }

    public String formatTitle(HorizontWaypoint wpt) {
        String title = wpt.waypoint.getName();
        // A title resource from HorizontHelper overrides the waypoint name; -1 means there is
        // none. Only a null result falls back to the item type's name. An empty name is kept, and
        // onBindViewHolder then hides the title.
        int resid = HorizontHelper.getHorizontTitle(wpt);
        if (resid != -1) {
            title = mContext.getString(resid);
        }

        if (title == null) {
            title = wpt.type.toString();
        }
        return title;
    }

    public String formatLength(Waypoint wpt) {
        // A negative ADA_LENGTH maps to the -1 sentinel, as does any length while extended info is
        // off. Both cases give an empty string.
        double adaLength = UserAttributeHelper.getDouble(wpt, "ADA_LENGTH");
        double length = adaLength < 0 ? -1 : adaLength;

        if (!showExtendedInfo) {
            length = -1;
        }

        String text = "";
        if (length != -1) {
            // The settings are read again on each call. Dividing by 1.609 scales the value for the
            // non-metric unit system before Util.formatLength formats it: 1609 becomes 1000.
            if (!AppSettingsManager.Instance().isUnitSystemMeters()) {
                length = length / 1.609;
            }

            text = Util.formatLength(length);
        }
        return text;

    }

    public String formatText(Waypoint wpt) {
        double adaCurveRadiant = UserAttributeHelper.getDouble(wpt, "ADA_CURVE_RADIUS");
        double adaLength = UserAttributeHelper.getDouble(wpt, "ADA_LENGTH");
        double adaFactor = UserAttributeHelper.getDouble(wpt, "ADA_CURVE_FACTOR");
        String strCurveText = "";

        // Curve data needs a non-negative ADA_LENGTH and extended info. Otherwise the line falls
        // back to the preferred fuel price.
        if (adaLength >= 0 && showExtendedInfo) {
            String left = "right";
            // A positive radius value means a left curve; zero or a negative value gives right.
            if(adaCurveRadiant > 0) {
                left = "left";
            }
            // The value is turned from radians into degrees with 180/3.1415 and truncated to int.
            // For example, 0.5 gives 28.65, shown as "left 28Degree" followed by the factor.
            strCurveText = left + " " + (int) Math.abs((double) 180 * adaCurveRadiant / 3.1415) + "Degree" +
                    " " + "Factor: " + adaFactor;
        } else {
            double price = WaypointHelper.getPreferredFuelPrice(wpt);
            // A price of 0 means no price and leaves the line empty. Otherwise the price is
            // formatted with two decimals (1.459 gives 1.46), prefixed with the preferred fuel
            // type and followed by a euro sign.
            if(price != 0) {
                DecimalFormat df = new DecimalFormat("0.00");
                String fuelinfo = df.format(price);
                String fueltype = AppSettingsManager.Instance().getPreferredFueltype().toString();
                strCurveText = fueltype + ": " + fuelinfo + "\u20AC";
            }
        }
        return strCurveText;
    }

    public String formatDistance(HorizontWaypoint wpt) {
        // Unlike formatLength, there is no sentinel here: the attribute value is converted and
        // formatted as it is.
        double distance = UserAttributeHelper.getDouble(wpt.waypoint, "DISTANCE_TO_CURRENT_POS");
        if (!AppSettingsManager.Instance().isUnitSystemMeters()) {
            distance = distance / 1.609;
        }

        return Util.formatLength(distance);
    }

    public static interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Static, so all instances and all their ViewHolders share whichever listener was set last
     * through any adapter.
     */
    private static OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        listener = clickListener;
    }
}
