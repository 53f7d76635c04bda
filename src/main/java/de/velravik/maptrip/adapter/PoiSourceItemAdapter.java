/*
 * Shows POI sources in a list view. Each row holds the source's name, its description with a label
 * of where its data is available, a spinner for choosing the allowed site, and a mirror button
 * with a progress bar. The backing list is held by reference, and add, clear and remove change it
 * without notifying. Spinner choices are written straight back into the source, and the list is
 * redrawn after each change. Mirror progress and completion are delivered to the main thread
 * before the row's views are updated.
 */
package de.velravik.maptrip.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.PoisourceType;
import de.velravik.maptripapplib.R;

import java.util.ArrayList;
import java.util.List;

public class PoiSourceItemAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	/**
	 * When the second constructor is used this is the caller's own list, so the caller's changes
	 * show after the next notifyDataSetChanged.
	 */
	private List<PoiSource> itemList;
	private Context context;

	public PoiSourceItemAdapter(Context context) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemList = new ArrayList<PoiSource>();
		this.context = context;
	}

	public PoiSourceItemAdapter(Context context, List<PoiSource> data) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemList = data;
		this.context = context;
	}

	public void add(PoiSource poiSource) {
		this.itemList.add(poiSource);
	}

	public void clear() {
		this.itemList.clear();
	}

	public void remove(PoiSource poiSource) {
		this.itemList.remove(poiSource);
	}

	@Override
	public int getCount() {
		return this.itemList.size();
	}

	@Override
	public PoiSource getItem(int index) {
		// Indexes at or past the end give null instead of an exception.
		return (index >= this.itemList.size()) ? null : this.itemList.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is passed in; its child views are cached in
		// a ViewHolder kept as the view's tag, which the else branch reads back.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.poisource_item_view,
					null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.description = (TextView) convertView
					.findViewById(R.id.description);
			holder.spinner = (Spinner) convertView.findViewById(R.id.spinner);
			holder.mirror = (Button) convertView.findViewById(R.id.mirror);
			holder.progress = (ProgressBar) convertView
					.findViewById(R.id.progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		List<CharSequence> spinnerList = new ArrayList<CharSequence>();
		final PoiSource ps = getItem(position);
		holder.name.setText(ps.getName());

		String description = ps.getDescription();

		String availableDataSites = "";
		// Each case adds the sites the source offers and picks a fixed label for the description.
		// NONE adds no entry, and BOTH lists BOTH, OFFBOARD and ONBOARD in that order.
		switch (ps.getAvailableDataSites()) {
		case NONE:
			availableDataSites = "aus";
			break;
		case OFFBOARD:
			spinnerList.add(ComputationSite.OFFBOARD.toString());
			availableDataSites = "offboard";
			break;
		case ONBOARD:
			spinnerList.add(ComputationSite.ONBOARD.toString());
			availableDataSites = "onboard";
			break;
		case BOTH:
			spinnerList.add(ComputationSite.BOTH.toString());
			spinnerList.add(ComputationSite.OFFBOARD.toString());
			spinnerList.add(ComputationSite.ONBOARD.toString());
			availableDataSites = "on- & offboard";
			break;
		}
		
		// NONE is appended after every case, so the list is never empty and NONE can always be
		// chosen; with only ONBOARD available, the entries are ONBOARD and NONE.
		spinnerList.add(ComputationSite.NONE.toString());

		CharSequence allowed = ps.getAllowedDataSites().toString();

		// Finds where the currently allowed site sits among the entries; with BOTH available and
		// ONBOARD allowed, index ends as 2. If the allowed site is not listed, index stays -1 and
		// no selection is set.
		int index = -1;
		int cnt = 0;

		for (CharSequence s : spinnerList) {
			if (s.equals(allowed)) {
				index = cnt;
			}
			cnt++;
		}

		boolean mirrorAllowed;
		if (ps.getType() == PoisourceType.DATASERVERDATASET) {
			mirrorAllowed = true;
		} else {
			mirrorAllowed = false;
		}
		// A new adapter is built on every bind because the entries depend on this row's source and
		// the view may be recycled from another row.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				context, android.R.layout.simple_spinner_item, spinnerList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holder.spinner.setAdapter(adapter);
		if (index >= 0) {
			holder.spinner.setSelection(index);
		}
		holder.spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {
						// The chosen text is mapped back to a ComputationSite by comparing it with
						// each constant's toString, the same strings used to fill the list.
						CharSequence seq = (CharSequence) parent
								.getItemAtPosition(pos);
						if (seq != null) {
							ComputationSite newCs = null;
							if (seq.equals(ComputationSite.OFFBOARD.toString())) {
								newCs = ComputationSite.OFFBOARD;
							} else if (seq.equals(ComputationSite.NONE
									.toString())) {
								newCs = ComputationSite.NONE;
							} else if (seq.equals(ComputationSite.ONBOARD
									.toString())) {
								newCs = ComputationSite.ONBOARD;
							} else if (seq.equals(ComputationSite.BOTH
									.toString())) {
								newCs = ComputationSite.BOTH;
							}

							// The source is written only on a real change, so reporting the site
							// that is already allowed neither touches the source nor redraws the
							// list; after a write, notifyDataSetChanged rebinds the rows.
							if (newCs != null
									&& ps.getAllowedDataSites() != newCs) {
								ps.setAllowedDataSites(newCs);
								notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});

		// The availability label goes on its own line below the description.
		holder.description.setText(description + "\n" + availableDataSites);
		// A final copy lets the anonymous listeners below capture the holder, because holder
		// itself is assigned in two branches.
		final ViewHolder viewHolder = holder;
		holder.mirror.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				// The listener is registered before mirrorLocal is called so that reports from the
				// start of the mirror reach it.
				ps.registerTaskListener(new TaskListener() {

					@Override
					public void taskProgress(BaseTask task) {
		    			// Posting to a handler on the main looper runs the progress update on the
		    			// main thread, whatever thread reports the progress. The int cast drops
		    			// any fraction of the reported value.
		    			Handler handler = new Handler(Looper.getMainLooper());
		    			handler.post(new Runnable() {					
		    				@Override
		    				public void run() {
								viewHolder.progress.setProgress((int)task.getProgress());					
		    				}
		    			});						
					}

					@Override
					public void taskFinished(BaseTask task) {
		    			// Hides the progress bar on the main thread and notifies the adapter, so
		    			// every row is rebound with the source's new state.
		    			Handler handler = new Handler(Looper.getMainLooper());
		    			handler.post(new Runnable() {					
		    				@Override
		    				public void run() {
								viewHolder.progress.setVisibility(View.GONE);
								PoiSourceItemAdapter.this.notifyDataSetChanged();		    				
		    				}
		    			});										
					}
				});
				
				ps.mirrorLocal();
				// The bar is shown and its maximum set to 100 after mirrorLocal returns, so a
				// progress of 50 fills half the bar.
				viewHolder.progress.setVisibility(View.VISIBLE);
				viewHolder.progress.setMax(100);
			}
		});

		// The mirror button is shown only for sources of type DATASERVERDATASET.
		holder.mirror.setVisibility(mirrorAllowed ? View.VISIBLE
				: View.GONE);

		return convertView;
	}

	/**
	 * Caches a row's child views so recycled rows skip repeated findViewById lookups.
	 */
	static class ViewHolder {
		TextView name;
		TextView description;
		Spinner spinner;
		Button mirror;
		ProgressBar progress;
	}

}
