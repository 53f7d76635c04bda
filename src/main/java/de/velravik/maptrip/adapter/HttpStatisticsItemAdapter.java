/*
 * Shows per-URL HTTP statistics in a BaseAdapter, one row per HttpStatistics entry. Each row has
 * the URL without its scheme, the successful and total request counts, the total traffic in
 * megabytes and the average read delay. add, clear and remove change the list without notifying,
 * so the caller must call notifyDataSetChanged afterwards.
 */
package de.velravik.maptrip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.velravik.android.api.http.HttpStatistics;
import de.velravik.maptripapplib.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HttpStatisticsItemAdapter extends BaseAdapter {
    
    private List<HttpStatistics> itemList;
    private LayoutInflater inflater = null;

    public HttpStatisticsItemAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemList = new ArrayList<HttpStatistics>();
    }

    public HttpStatisticsItemAdapter(Context context, List<HttpStatistics> data) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The given list is used directly, not copied, so changes made to it elsewhere show up on
        // the next refresh.
        itemList = data;
    }

    public void add(HttpStatistics item) {
        itemList.add(item);
    }
    
    public void clear() {
        itemList.clear();
    }

    public void remove(HttpStatistics item) {
        itemList.remove(item);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public HttpStatistics getItem(int index) {
        return index >= itemList.size() ? null : itemList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Every row gets id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no view is offered for recycling. Its views are cached in
        // the tag, so recycled rows skip the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.http_item_view, null);

            holder = new ViewHolder();
            holder.url = (TextView) convertView.findViewById(R.id.url);
            holder.requests = (TextView) convertView.findViewById(R.id.requests);
            holder.datacounter = (TextView) convertView.findViewById(R.id.datacounter);
            holder.delay = (TextView) convertView.findViewById(R.id.delay);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        
        HttpStatistics http = getItem(position);

        String url = http.url.replace("https://", "").replace("http://", "");
        holder.url.setText(url);

        holder.requests.setText("Requests: " + http.successfulRequestCounter + " / " + http.requestCounter);
        // Payload, header and URL lengths and both TCP counters are summed and divided by
        // 1,000,000. For example, a total of 2,500,000 shows as 2.500 MB.
        double val = (http.dataCounter + http.headerLen + http.urlLen + http.tcpCounter + http.tcpCounterConnection) / 1000000.0;
        DecimalFormat df = new DecimalFormat("0.000");
        String dataHttp = df.format(val);
        holder.datacounter.setText("Bytes: " + dataHttp + " MB");
        int avgReadDelay = 0;
        // Without a successful request the average stays 0 instead of dividing by zero. Otherwise
        // the total read delay is divided by the successful count and truncated to int: 900 over 3
        // gives 300 ms.
        if(http.successfulRequestCounter > 0) {
            avgReadDelay = (int)(http.connectionReadDelay / http.successfulRequestCounter);
        }
        holder.delay.setText("Avg Read Delay: " + avgReadDelay + " ms");
        return convertView;
    }

    static class ViewHolder {
        TextView url;
        TextView requests;
        TextView datacounter;
        TextView delay;
    }
}
