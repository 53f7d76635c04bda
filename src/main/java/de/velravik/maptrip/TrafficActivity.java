/*
 * Lists the engine's traffic events in two blocks, each sorted by distance: first the events on
 * the route (only while guidance runs), then the rest. The list stays current as new events
 * arrive. A single static listener is registered with the engine on the first onCreate and
 * forwards each event to the activity in current, which onResume sets and onPause clears, so only
 * a shown screen reloads. reloadList stores the size of the on-route block in onRouteCount, and
 * the click handler uses it to offer a reroute only for those rows. A confirmed reroute returns to
 * the map.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.TrafficListener;
import de.velravik.android.maptripapi.enums.TrafficEventType;
import de.velravik.android.maptripapi.enums.TrafficSortMode;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.maptrip.adapter.TrafficEventItemAdapter;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Traffic list: the TMC events on the current route first, then all others by distance. Tapping
 * an event on the route offers a detour around it, which hands back to the map.
 */
public class TrafficActivity extends AppActivity {

	/**
	 * The screen in front, told of new events by the listener below; the engine holds only one
	 * traffic listener, so it is registered once and forwards to whichever screen is shown.
	 */
	private static TrafficActivity current = null;
	private static final TrafficListener trafficListener = new TrafficListener() {
		@Override
		public void trafficEventReceived(Traffic traffic, TrafficEventType eventType, boolean isOnRoute) {
			// Reads current once into a local, so a clear by onPause between the null check and
			// the use cannot reach the runnable.
			final TrafficActivity act = current;
			if (act != null) {
				act.runOnUiThread(new Runnable() {
					public void run() {
						act.reloadList();
					}
				});
			}
		}
	};
	/**
	 * Static, so the listener is registered once per process rather than once per screen. It is
	 * private and only onCreate sets it, so it never goes back to false.
	 */
	private static boolean listenerRegistered = false;

	private TrafficEventItemAdapter adapter;
	/**
	 * Number of leading adapter rows that lie on the route; rows at this index and above are the
	 * other events.
	 */
	private int onRouteCount = 0;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Without a valid API the layout is never set and adapter stays null, which onResume
		// checks.
		if (!Util.checkApiValid(this))
			return;
		setContentView(R.layout.traffic_view);
		setTitle(getString(R.string.menu_comp_traffic));
		setLogo(ActivityName.TRAFFIC);
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);

		adapter = new TrafficEventItemAdapter(this, null, null, PositionHelper.getCurrentGpsPositionWgsProj());
		adapter.setBackgroundId(ResourceManager.Instance().getColorSetForActivity(ActivityName.TRAFFIC));
		ListView list = (ListView) findViewById(R.id.traffic_list);
		list.setEmptyView(findViewById(R.id.traffic_no_events));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// only an event on the route can be driven around
				if (position < onRouteCount)
					askReroute(adapter.getItem(position));
			}
		});
		findViewById(R.id.traffic_ignore_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads right away instead of waiting for a listener call.
				Traffic.ignoreAll();
				reloadList();
			}
		});

		if (!listenerRegistered) {
			Traffic.registerTrafficListener(trafficListener);
			listenerRegistered = true;
		}
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("Traffic");
		super.onResume();
		if (adapter != null) {
			// current is set only once the adapter exists, so the listener never reloads an
			// activity whose onCreate stopped early.
			current = this;
			reloadList();
		}
	}

	@Override
	public void onPause() {
		current = null;
		super.onPause();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	/**
	 * Reads the events again: those on the route (only in guidance), then the rest.
	 */
	private void reloadList() {
		List<Traffic> onRoute = new ArrayList<Traffic>();
		Set<Long> onRouteIds = new HashSet<Long>();
		// Outside guidance the on-route block stays empty and onRouteCount becomes 0, so no row
		// offers a reroute.
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
			Iterable<Traffic> events = Traffic.getEventsIterator(TrafficSortMode.DISTANCE, true);
			if (events != null) {
				for (Traffic ev : events) {
					onRoute.add(ev);
					onRouteIds.add(ev.getTrafficId());
				}
			}
		}
		List<Traffic> others = new ArrayList<Traffic>();
		// This query may repeat events from the first one, and the collected ids keep them out of
		// the second block. For example, route events 7 and 9 plus all events 7, 9 and 12 give the
		// rows 7, 9, 12 with onRouteCount 2.
		Iterable<Traffic> events = Traffic.getEventsIterator(TrafficSortMode.DISTANCE, false);
		if (events != null) {
			for (Traffic ev : events) {
				if (!onRouteIds.contains(ev.getTrafficId()))
					others.add(ev);
			}
		}
		// Set before the adapter gets the new lists, so a tap after the refresh is checked against
		// the new block size.
		onRouteCount = onRoute.size();
		adapter.setNewList(onRoute, others);
	}

	private void askReroute(final Traffic ev) {
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.menu_comp_traffic);
		builder.setMessage(R.string.traffic_reroute_question);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reroutes first, then brings the map to the front with the activities above it
				// cleared.
				ev.reroute();
				Intent intent = new Intent(TrafficActivity.this, MaptripApplication.getMapActivity());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		try {
			AlertDialogBuilderFactory.createDialog(builder).show();
		} catch (Exception e) {
		}
	}
}
