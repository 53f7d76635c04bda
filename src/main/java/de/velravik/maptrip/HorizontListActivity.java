/*
 * Mirrors the HorizontController's look-ahead list in a RecyclerView while the screen is resumed.
 * onResume registers this activity as listener, loads the current list and starts a one-second
 * timer that redraws rows with fresh distances, and onPause undoes both. Controller callbacks may
 * come from another thread, so every list change is posted to the UI thread. After each change
 * updateEmptyView shows the placeholder when nothing lies ahead.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.velravik.gui.DividerItemDecoration;
import de.velravik.gui.iwLinearLayoutManager;
import de.velravik.maptrip.adapter.HorizontWaypointItemAdapter;
import de.velravik.maptrip.apihelper.horizont.HorizontController;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.horizont.HorizontWaypoint;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;

import java.util.ArrayList;

/**
 * The look-ahead list: what lies ahead on the most probable path (jams, curves, speed limits,
 * POIs), nearest first, kept up to date while shown. A POI entry opens its details. The
 * e-Horizon product shows it in place of the menu.
 */
public class HorizontListActivity extends AppActivity implements HorizontListener {

	/**
	 * Replaced whole by newHorizontAvailable and shrunk one item at a time by onPassedWaypoint.
	 */
	private HorizontWaypointItemAdapter adapter;
	private View emptyView;
	// the controller sets each item's DISTANCE_TO_CURRENT_POS with every position; the rows show it every second
	private final TimeoutHandler updateDistancesTimer = new TimeoutHandler(new TimeoutHandlerListener() {
		@Override
		public void timeout() {
			// Only redraws the rows; the list itself changes in the listener callbacks.
			adapter.notifyDataSetChanged();
			// Re-arms itself, so it runs every 1000 ms until onPause stops it.
			updateDistancesTimer.start(1000);
		}
	});

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (!Util.checkApiValid(this))
			return;
		setContentView(R.layout.horizont_list_view);
		setTitle(getString(R.string.menu_horizont));
		setLogo(ActivityName.HORIZONT);
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);

		emptyView = findViewById(R.id.horizont_list_empty);
		adapter = new HorizontWaypointItemAdapter(this, new ArrayList<HorizontWaypoint>(HorizontController.Instance().getHorizont()));
		// With developer options on, each row shows extended information.
		if (AppSettingsManager.Instance().isDevOptionsEnabled())
			adapter.setShowExtendedInfo();
		adapter.setOnItemClickListener(new HorizontWaypointItemAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				HorizontWaypoint wpt = adapter.getItem(position);
				// Only POI types, whose enum names start with "POI_", open details; taps on jams,
				// curves or limits do nothing.
				if (wpt != null && wpt.type.name().startsWith("POI_")) {
					Intent intent = new Intent(HorizontListActivity.this, PoiDetailContainerActivity.class);
					intent.putExtra("waypoint", wpt.waypoint);
					startActivity(intent);
				}
			}
		});
		RecyclerView list = (RecyclerView) findViewById(R.id.horizont_list);
		list.setLayoutManager(new iwLinearLayoutManager(this, 1, false));
		list.addItemDecoration(new DividerItemDecoration(this, 1));
		list.setAdapter(adapter);
		updateEmptyView();
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("Horizont");
		super.onResume();
		// adapter is null when onCreate returned early after a failed API check, and then no
		// listener or timer is started.
		if (adapter != null) {
			HorizontController.Instance().addListener(this);
			// Called directly to pick up changes made while the screen was paused.
			newHorizontAvailable();
			updateDistancesTimer.start(1000);
		}
	}

	@Override
	public void onPause() {
		// Unregistering here stops callbacks from changing the adapter while the screen is not in
		// front.
		HorizontController.Instance().removeListener(this);
		updateDistancesTimer.stop();
		super.onPause();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	private void updateEmptyView() {
		emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void newHorizontAvailable() {
		// the controller changes its list on its own thread, so the adapter gets a copy
		final ArrayList<HorizontWaypoint> list = new ArrayList<HorizontWaypoint>(HorizontController.Instance().getHorizont());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.setNewList(list);
				updateEmptyView();
			}
		});
	}

	/**
	 * The map shows the warning dialog; the list leaves it to the map.
	 */
	@Override
	public boolean onHorizontWarning(HorizontWaypoint wpt) {
		return false;
	}

	@Override
	public void onPassedWaypoint(final HorizontWaypoint wpt) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The passed waypoint disappears at once, without waiting for a new list.
				adapter.removeItem(wpt);
				updateEmptyView();
			}
		});
	}

	@Override
	public void nextHorizontWaypoint(HorizontWaypoint wpt) {
	}
}
