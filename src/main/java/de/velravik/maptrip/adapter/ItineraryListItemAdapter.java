/*
 * Adapts a list of itinerary files to rows of a ListView, with one inner item type holding each
 * file's name, path, route text and a confirm flag. Callers build items through an adapter
 * instance, pass them in with setItemList, and the list view then pulls rows through getCount,
 * getItem and getView. getView reuses rows through a ViewHolder tag, picks a background per
 * position, and shows the delete box only while edit mode is on. Edit mode and removeItem trigger
 * a redraw; setItemList and clear do not.
 */
package de.velravik.maptrip.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.enums.ItineraryType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ItineraryListItemAdapter extends BaseAdapter {

    // Not static!
    public class ItineraryListItem {

        private static final String LOG_TAG = "ItineraryListItem";

        private String fileName = null;
        private String filePath = null;

        private String route = null;

        private boolean isConfirmShown;

        public void debug() {
            Log.d(LOG_TAG, toString());
        }

        public ItineraryListItem(String fileName, String filePath) {
            super();
            this.fileName = fileName;
            this.filePath = filePath;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("itineraryName : ");
            sb.append(getItineraryName());
            sb.append("route : ");
            sb.append(route);
            sb.append("isConfirmShown : ");
            sb.append(isConfirmShown);
            return sb.toString();
        }

        /**
         * The raw file name is first passed through Util.decodeFilename, and the extension is
         * stripped only when that result is non-null, so a null name stays null.
         */
        public String getItineraryName() {
            String itnName = Util.decodeFilename(fileName);

            if (itnName != null) {
                itnName = ItineraryHelper.removeExtension(itnName);
            }

            return itnName;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getRoute() {
            return route;
        }

        public void setRoute(String route) {
            this.route = route;
        }

        /**
         * Maps the file extension, case-insensitively, to a type: "Trip.GPX" lowercases to
         * "trip.gpx" and gives GPX. Both ".nmea" and ".csv" map to FOLLOWME_REF_ROUTE, and a null
         * name or any other extension returns null.
         */
        public ItineraryType getType() {
            ItineraryType type = null;
            if (fileName != null) {
                String lowerCaseFileName = fileName.toLowerCase();
                if (lowerCaseFileName.endsWith(".xml")) {
                    type = ItineraryType.ITINERARY;
                } else if (lowerCaseFileName.endsWith(".gpx")) {
                    type = ItineraryType.GPX;
                } else if (lowerCaseFileName.endsWith(".nmea")) {
                    type = ItineraryType.FOLLOWME_REF_ROUTE;
                } else if (lowerCaseFileName.endsWith(".olr")) {
                    type = ItineraryType.OPENLR;
                } else if (lowerCaseFileName.endsWith(".csv")) {
                    type = ItineraryType.FOLLOWME_REF_ROUTE;
                }
            }
            return type;
        }

        /**
         * @return the isConfirmShown
         */
        public boolean isConfirmShown() {
            return isConfirmShown;
        }

        /**
         * @param isConfirmShown the isConfirmShown to set
         */
        public void setConfirmShown(boolean isConfirmShown) {
            this.isConfirmShown = isConfirmShown;
        }
    }

    protected Context context = null;
    protected LayoutInflater inflater = null;
    protected List<ItineraryListItem> itemList = null;
    private boolean editMode = false;
    /**
     * -1 is passed on to ResourceManager as the background id until setBackgroundId is called.
     */
    private int backgroundId = -1;

    public ItineraryListItemAdapter(Context _context) {
        super();

        context = _context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemList = new ArrayList<ItineraryListItem>();
    }

    public void setBackgroundId(int id) {
        backgroundId = id;
    }

    /**
     * Notifies the list so that visible rows are rebound and their delete box is shown or hidden
     * at once.
     */
    public void enableEditMode(boolean enable) {
        editMode = enable;
        notifyDataSetChanged();
    }

    public boolean isEditModeEnabled() {
        return editMode;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public ItineraryListItem getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * pos must be a valid index, or List.remove throws.
     */
    public void removeItem(int pos) {
        itemList.remove(pos);
        notifyDataSetChanged();
    }

    /**
     * A non-null list is adopted by reference, not copied, so later changes to it by the caller
     * show up here. A null argument empties the list currently held, which may be one the caller
     * passed in earlier. The list is not notified, so callers must call notifyDataSetChanged to
     * refresh.
     */
    public void setItemList(List<ItineraryListItem> _itemList) {
        if (_itemList == null) {
            itemList.clear();
        } else {
            itemList = _itemList;
        }
    }

    /**
     * Also does not notify the list view.
     */
    public void clear() {
        itemList.clear();
    }

    static class ViewHolder {

        /**
         * Assigned only when a recycled row is rebound, so a newly inflated row keeps 0 here.
         */
        public int position = 0;
        public TextView tvItineraryName = null;
        public TextView tvRoute = null;
        public ImageView ivDeleteIcon = null;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated and its child views are looked up once. The holder is stored as
        // the tag, so a recycled row skips findViewById for these views.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.itinerary_mgr_item_view,
                    null);

            holder = new ViewHolder();
            holder.tvItineraryName = (TextView) convertView
                    .findViewById(R.id.TVItineraryName);
            holder.tvRoute = (TextView) convertView.findViewById(R.id.TVRoute);
            holder.ivDeleteIcon = (ImageView) convertView
                    .findViewById(R.id.delete_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.position = position;
        }

        // A result of -1 means no background is set, so a recycled row keeps whatever background
        // it had before.
        final int res = ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position);
        if (res != -1) {
            convertView.findViewById(R.id.layout_item_view).setBackgroundResource(res);
        }

        if (editMode) {
            convertView.findViewById(R.id.image_box)
                    .setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.image_box)
                    .setVisibility(View.GONE);
        }

        // Guards against binding when the list is empty. A non-empty list still requires position
        // to be in range.
        if (itemList.size() > 0) {
            final ItineraryListItem itinerary = itemList.get(position);

            holder.tvItineraryName.setText(itinerary.getItineraryName());

            holder.tvRoute.setText(itinerary.getRoute());
        }

        return convertView;
    }

}
