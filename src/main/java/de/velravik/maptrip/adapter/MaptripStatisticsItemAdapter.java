/*
 * Shows one row per MaptripStatistics entry, with day, week, month, year and total values next to
 * the previous period's values. getView recycles rows through a ViewHolder, and formatItem chooses
 * a formatter by statistic type: length, speed, scaled time, plain time or raw float. The list is
 * either created empty or taken from the caller. add, clear and remove change it without notifying
 * the list view.
 */
package de.velravik.maptrip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.velravik.maptrip.statistics.MaptripStatistics;
import de.velravik.maptripapplib.R;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MaptripStatisticsItemAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private List<MaptripStatistics> itemList;

    public MaptripStatisticsItemAdapter(Context context) {
        super();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemList = new ArrayList<MaptripStatistics>();
    }

    /**
     * Keeps the caller's list by reference, so add, clear and remove below change that same list.
     */
    public MaptripStatisticsItemAdapter(Context context,
            List<MaptripStatistics> data) {
        super();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemList = data;
    }

    /**
     * Does not call notifyDataSetChanged, so callers must refresh the view themselves.
     */
    public void add(MaptripStatistics f) {
        itemList.add(f);
    }

    public void clear() {
        itemList.clear();
    }

    public void remove(MaptripStatistics f) {
        itemList.remove(f);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    public MaptripStatistics getItem(int index) {
        // Indexes at or past the end return null, while a negative index still throws.
        return (index < itemList.size()) ? itemList.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    static class ViewHolder {
        TextView statstype;
        TextView day, week, month, year, total, diff;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        // The seven text views are looked up once per inflated row and cached in the tag for
        // recycled rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.maptripstats_item_view,
                    null);

            holder = new ViewHolder();
            holder.statstype = (TextView) convertView
                    .findViewById(R.id.statstype);
            holder.day = (TextView) convertView.findViewById(R.id.day);
            holder.week = (TextView) convertView.findViewById(R.id.week);
            holder.month = (TextView) convertView.findViewById(R.id.month);
            holder.year = (TextView) convertView.findViewById(R.id.year);
            holder.total = (TextView) convertView.findViewById(R.id.total);
            holder.diff = (TextView) convertView.findViewById(R.id.diff);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MaptripStatistics stats = getItem(i);
        formatItem(stats, holder);

        return convertView;
    }

    /**
     * The type name is shown as the row heading. The switch then fills all nine values with the
     * same formatter, so every case must assign all of them before the texts are built.
     */
    private void formatItem(MaptripStatistics stats, ViewHolder holder) {
        holder.statstype.setText(stats.getType().toString());

        String valDay, valLDay, valWeek, valLWeek, valMonth, valLMonth, valYear, valLYear, valTotal;

        switch (stats.getType()) {
        case DISTANCE:
            valDay = Util.formatLength(stats.day);
            valLDay = Util.formatLength(stats.lday);
            valWeek = Util.formatLength(stats.week);
            valLWeek = Util.formatLength(stats.lweek);
            valMonth = Util.formatLength(stats.month);
            valLMonth = Util.formatLength(stats.lmonth);
            valYear = Util.formatLength(stats.year);
            valLYear = Util.formatLength(stats.lyear);
            valTotal = Util.formatLength(stats.total);
            break;

        case MAX_SPEED:
        // Both speed types share one format: 50.5 becomes "50.5 km/h".
        case AVG_SPEED:
            valDay = formatSpeed(stats.day);
            valLDay = formatSpeed(stats.lday);
            valWeek = formatSpeed(stats.week);
            valLWeek = formatSpeed(stats.lweek);
            valMonth = formatSpeed(stats.month);
            valLMonth = formatSpeed(stats.lmonth);
            valYear = formatSpeed(stats.year);
            valLYear = formatSpeed(stats.lyear);
            valTotal = formatSpeed(stats.total);
            break;

        case MAPTRIP_ACTIVE_TIME:
            // Active time is multiplied by 60 before formatting: a stored 5 is passed as 300.
            // DRIVING_TIME and STOP_TIME are passed unscaled.
            valDay = Util.formatStatisticsTime(stats.day * 60);
            valLDay = Util.formatStatisticsTime(stats.lday * 60);
            valWeek = Util.formatStatisticsTime(stats.week * 60);
            valLWeek = Util.formatStatisticsTime(stats.lweek * 60);
            valMonth = Util.formatStatisticsTime(stats.month * 60);
            valLMonth = Util.formatStatisticsTime(stats.lmonth * 60);
            valYear = Util.formatStatisticsTime(stats.year * 60);
            valLYear = Util.formatStatisticsTime(stats.lyear * 60);
            valTotal = Util.formatStatisticsTime(stats.total * 60);
            break;

        case DRIVING_TIME:
        case STOP_TIME:
            valDay = Util.formatStatisticsTime(stats.day);
            valLDay = Util.formatStatisticsTime(stats.lday);
            valWeek = Util.formatStatisticsTime(stats.week);
            valLWeek = Util.formatStatisticsTime(stats.lweek);
            valMonth = Util.formatStatisticsTime(stats.month);
            valLMonth = Util.formatStatisticsTime(stats.lmonth);
            valYear = Util.formatStatisticsTime(stats.year);
            valLYear = Util.formatStatisticsTime(stats.lyear);
            valTotal = Util.formatStatisticsTime(stats.total);
            break;

        // Any other type is shown as a raw float string, for example 3.0 becomes "3.0".
        default:
            valDay = Float.toString(stats.day);
            valLDay = Float.toString(stats.lday);
            valWeek = Float.toString(stats.week);
            valLWeek = Float.toString(stats.lweek);
            valMonth = Float.toString(stats.month);
            valLMonth = Float.toString(stats.lmonth);
            valYear = Float.toString(stats.year);
            valLYear = Float.toString(stats.lyear);
            valTotal = Float.toString(stats.total);
        }

        holder.day.setText("Day: " + valDay + " / Last Day: " + valLDay);
        holder.week.setText("Week: " + valWeek + " / Last Week: " + valLWeek);
        holder.month.setText("Month: " + valMonth + " / Last Month: "
                + valLMonth);
        holder.year.setText("Year: " + valYear + " / Last Year: " + valLYear);
        holder.total.setText("Total: " + valTotal);
        // diff and tmp_diff are shown unformatted.
        holder.diff.setText("Diff: " + stats.diff + " tmp " + stats.tmp_diff);
    }

    /**
     * Appends the unit to the float's default string form.
     */
    private String formatSpeed(float val) {
        return val + " km/h";
    }

}
