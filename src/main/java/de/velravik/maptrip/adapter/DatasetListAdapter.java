/*
 * Feeds a ListView with one row per country data set, showing its flag, name, size in megabytes
 * and a checkbox for whether it is installed or marked for install. Rows are built in getView with
 * a ViewHolder kept in the view tag. Each click on the checkbox or on the row text area is passed
 * to DataSetListAdapterListener with the data set and its new checked state. The adapter works on
 * the list handed to the constructor, and add, clear and remove change that same list.
 */
package de.velravik.maptrip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.android.api.extension.DataSetCountry;
import de.velravik.maptripapplib.R;
import de.velravik.resource.CountryData;
import de.velravik.resource.ResourceManager;

import java.util.List;

/**
 * Adapter for the ListView with the country data sets (flag, country name, size and a
 * checkbox to select the data set).
 */
public class DatasetListAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private List<DataSetCountry> mItemList;
    private DataSetListAdapterListener mListener;

    /**
     * Constructor of DatasetListAdapter.
     */
    public DatasetListAdapter(final Context context, final List<DataSetCountry> data, DataSetListAdapterListener dsali) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemList = data;
        mListener = dsali;
    }

    /**
     * Stays -1 until setBackgroundId is called; in getView it is only passed to ResourceManager.
     */
    private int backgroundId = -1;

    public void setBackgroundId(int id) {
        backgroundId = id;
    }

    public void add(DataSetCountry f) {
        mItemList.add(f);
    }

    public void clear() {
        mItemList.clear();
    }

    public void remove(DataSetCountry f) {
        mItemList.remove(f);
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public DataSetCountry getItem(final int index) {
        // An index at or past the end gives null instead of an exception; a negative index still
        // reaches List.get.
        return (index >= mItemList.size()) ? null : mItemList.get(index);
    }

    @Override
    public long getItemId(final int index) {
        return 0;
    }

    /**
     * Internal ViewHolder.
     */
    static class ViewHolder {

        TextView country;
        TextView datasize;
        ImageView littleflag;
        CheckBox checkbox;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        ViewHolder holder;

        View vview = convertView;
        if (vview == null) {
            vview = mInflater.inflate(R.layout.dataset_item_view, null);

            holder = new DatasetListAdapter.ViewHolder();

            holder.checkbox = (CheckBox) vview.findViewById(R.id.checkbox);
            holder.country = (TextView) vview.findViewById(R.id.view_country);
            holder.datasize = (TextView) vview.findViewById(R.id.view_datasize);
            holder.littleflag = (ImageView) vview.findViewById(R.id.view_flag);
            vview.setTag(holder);
        } else {
            holder = (ViewHolder) vview.getTag();
        }

        // the list background resource is not used, rows always get a white background
        ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position);
        vview.setBackgroundColor(0xFFFFFFFF);

        final DataSetCountry pays = getItem(position);
        CountryData.getCountryCodeByISO3(pays.country);
        final int flagresourceid = CountryData.getCountFlagResId(pays);

        final String countryname = CountryData.getCountryName(pays);
        holder.country.setText(countryname);
        // A recycled row still holds the previous country's flag, so the image is cleared when no
        // flag resource is found (-1).
        if (flagresourceid != -1) {
            holder.littleflag.setImageResource(flagresourceid);
        } else {
            holder.littleflag.setImageDrawable(null);
        }

        // totalSize is rounded up to whole KiB and then to whole MiB: 1,500,000 bytes gives
        // (1,500,000 + 1023) / 1024 = 1465, then (1465 + 1023) / 1024 = 2, shown as "2 MB"; zero
        // bytes shows "0 MB".
        holder.datasize.setText(Long.toString((((pays.totalSize + 1023) / 1024) + 1023) / 1024) + " MB");
        holder.checkbox.setChecked(pays.isInstalled || pays.doInstall);
        View v = vview.findViewById(R.id.layout_item_text);
        if (v != null) {
            final CheckBox finalcheckbox = holder.checkbox;
            // Listeners are set again on every getView call, so a recycled row reports its current
            // data set and not the one it showed before. A click on the text area reads the box
            // before flipping it, so the listener gets the state the box is about to take.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final boolean waschecked = finalcheckbox.isChecked();
                    mListener.onCheckBoxClicked(pays, !waschecked);
                    finalcheckbox.setChecked(!waschecked);
                }
            });
        }
        // A CheckBox toggles itself before onClick runs, so isChecked already holds the new state.
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                mListener.onCheckBoxClicked(pays, checked);
            }
        });

        return vview;
    }

    public interface DataSetListAdapterListener {
        public void onCheckBoxClicked(DataSetCountry map, boolean prefered);

        public void onDownloadConfirmed(List<DataSetCountry> listtodownload);
    }
}
