/*
 * Binds a list of POI sources to list rows, each showing the source's name, description, a spinner
 * of data sites and a mirror button with a progress bar. The list is held by reference, and add,
 * clear and remove change it without notifying, so callers must call notifyDataSetChanged
 * afterwards. getView builds the spinner entries from the sites a source offers, preselects the
 * site it currently allows, and writes a new choice back into the source. The mirror button starts
 * a local mirror of the source and updates the row's progress bar on the main thread until the
 * task finishes.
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

import de.velravik.android.api.internal.Log;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.PoisourceType;
import de.velravik.maptripapplib.R;
import de.velravik.util.Statistics;

import java.util.ArrayList;
import java.util.List;

public class PoiDownloadItemAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	/**
	 * When the second constructor is used this is the caller's own list, so the caller's changes
	 * show after the next notifyDataSetChanged.
	 */
	private List<PoiSource> itemList;
	private Context context;

	public PoiDownloadItemAdapter(Context context) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemList = new ArrayList<PoiSource>();
		this.context = context;
	}

	public PoiDownloadItemAdapter(Context context, List<PoiSource> data) {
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
		// A row is inflated only when no recycled view is passed in; its child views are looked up
		// once and cached in a ViewHolder kept as the view's tag, which the else branch reads
		// back.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.poidownload_item_view,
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
		// Every occurrence of "_download" is removed from the shown name, so a name such as
		// "fuel_download" appears as "fuel".
		holder.name.setText(ps.getName().replace("_download", ""));

		String description = ps.getDescription();

		// The spinner offers only the sites the source makes available: NONE leaves it empty, and
		// BOTH puts OFFBOARD at position 0 and ONBOARD at position 1.
		switch (ps.getAvailableDataSites()) {
		case NONE:
			break;
		case OFFBOARD:
			spinnerList.add(ComputationSite.OFFBOARD.toString());
			break;
		case ONBOARD:
			spinnerList.add(ComputationSite.ONBOARD.toString());
			break;
		case BOTH:
			spinnerList.add(ComputationSite.OFFBOARD.toString());
			spinnerList.add(ComputationSite.ONBOARD.toString());
			break;
		}

		CharSequence allowed = ps.getAllowedDataSites().toString();

		// Finds where the currently allowed site sits among the entries; with BOTH available and
		// ONBOARD allowed, index ends as 1. If the allowed site is not listed, index stays -1 and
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

		holder.description.setText(description);
		// A final copy lets the anonymous listeners below capture the holder, because holder
		// itself is assigned in two branches.
		final ViewHolder viewHolder = holder;
		holder.mirror.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	// Records the download in the statistics under the source name before the mirror
		    	// starts.
		    	Statistics.Instance().trackActivity("PoiDownload_" + ps.getName());
		    	Statistics.Instance().trackButton("PoiDownload_" + ps.getName(), 1);
				viewHolder.progress.setVisibility(View.VISIBLE);
				// The listener is registered before mirrorLocal is called so that reports from the
				// start of the mirror reach it.
				ps.registerTaskListener(new TaskListener() {

					@Override
					public void taskProgress(final BaseTask task) {
						Log.i("PoiDownloadItemAdapter", "mirror progress " + task.getProgress());
						
			    			// Posting to a handler on the main looper runs the progress bar update
			    			// on the main thread, whatever thread reports the progress. The int
			    			// cast drops any fraction, so 42.7 shows as 42.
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
		    			Handler handler = new Handler(Looper.getMainLooper());
		    			// Hides the progress bar on the main thread and notifies the adapter, so
		    			// every row is rebound with the source's new state.
		    			handler.post(new Runnable() {					
		    				@Override
		    				public void run() {
		    					viewHolder.progress.setVisibility(View.GONE);
		    					PoiDownloadItemAdapter.this.notifyDataSetChanged();
		    				}
		    			});										
					}
				});

				ps.mirrorLocal();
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
