/*
 * Finds traffic reports of six traffic POI types with one POI search and lists them; each row
 * opens the report's details. Whether guidance is active is read once in onCreate. That one value
 * decides both the PoiSearcher's along-route mode and whether the adapter gets the own position
 * for distances. The search runs asynchronously: the progress view is shown before it starts, and
 * onSearchFinished copies the results and swaps them in on the UI thread. onDestroy stops and
 * releases the searcher.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.gui.DividerItemDecoration;
import de.velravik.gui.iwLinearLayoutManager;
import de.velravik.maptrip.adapter.TrafficPoiItemAdapter;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.poi.PoiSearcher;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Traffic reports of the live POI source (jams, accidents, closures, roadworks, dangers): searched
 * along the route in guidance, else around the own position; a tap opens the report's details.
 */
public class TrafficPoiActivity extends AppActivity implements PoiSearcher.IPoiSearcherSearchFinished {

	/**
	 * Types whose category cannot be resolved are dropped when the searcher is built, so the
	 * search may cover fewer than these six.
	 */
	private static final PoiType[] TRAFFIC_TYPES = { PoiType.TRAFFIC_JAM, PoiType.TRAFFIC_ACCIDENT, PoiType.TRAFFIC_CLOSED,
			PoiType.TRAFFIC_ROADWORK, PoiType.TRAFFIC_DANGEROUS, PoiType.TRAFFIC_OTHER };

	private TrafficPoiItemAdapter adapter;
	private PoiSearcher searcher;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Returning early leaves searcher null, which onDestroy checks.
		if (!Util.checkApiValid(this))
			return;
		setContentView(R.layout.traffic_poi_view);
		setTitle(getString(R.string.menu_comp_traffic));
		setLogo(ActivityName.TRAFFIC);
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);

		// Read once, so guidance started or stopped later does not change an open list.
		boolean alongRoute = RouteGuidanceManager.Instance().isRouteGuidanceActive();
		// along the route the adapter shows the distance on the route, so it gets no position
		Position gpsWgs = alongRoute ? null : PositionHelper.getCurrentGpsPositionWgsProj();
		adapter = new TrafficPoiItemAdapter(this, new ArrayList<Waypoint>(), gpsWgs);
		adapter.setBackgroundId(ResourceManager.Instance().getColorSetForActivity(ActivityName.TRAFFIC));
		adapter.setOnItemClickListener(new TrafficPoiItemAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				Intent intent = new Intent(TrafficPoiActivity.this, PoiDetailContainerActivity.class);
				intent.putExtra("waypoint", adapter.getItem(position));
				startActivity(intent);
			}
		});
		RecyclerView list = (RecyclerView) findViewById(R.id.traffic_poi_list);
		list.setLayoutManager(new iwLinearLayoutManager(this, 1, false));
		list.addItemDecoration(new DividerItemDecoration(this, 1));
		list.setAdapter(adapter);

		// By the language rules the initializer block runs after the PoiSearcher constructor, so
		// its values replace whatever that constructor left in these fields: a 50000 m radius and
		// only the traffic categories.
		searcher = new PoiSearcher(alongRoute) {
			{
				SEARCH_RADIUS_METERS = 50000;
				poiCatList = new ArrayList<>();
				for (PoiType type : TRAFFIC_TYPES)
					poiCatList.add(PoiCategoryHelper.getPoiCategory(type));
				// a source not loaded has no category
				poiCatList.removeAll(Collections.singleton(null));
			}
		};
		findViewById(R.id.traffic_poi_progress).setVisibility(View.VISIBLE);
		// A search that does not start goes through the same callback as cancelled. That hides the
		// progress view and shows the empty hint.
		if (!searcher.startSearch(this))
			onSearchFinished(null, alongRoute, ApiError.OPERATION_CANCELLED);
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("TrafficPoi");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (searcher != null) {
			searcher.stopSearch();
			searcher.uninit();
		}
		super.onDestroy();
	}

	@Override
	public void onSearchFinished(Iterable<Waypoint> poisSorted, boolean foundAlongRoute, ApiError errorCode) {
		// Copied on the calling thread, so the UI runnable only works on a plain list. Null
		// results give an empty list.
		final List<Waypoint> found = new ArrayList<Waypoint>();
		if (poisSorted != null) {
			for (Waypoint wpt : poisSorted)
				found.add(wpt);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.traffic_poi_progress).setVisibility(View.GONE);
				// The empty hint is toggled by hand here, because the empty view is not left to
				// the list widget.
				findViewById(R.id.traffic_poi_no_results).setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
				adapter.setNewList(found);
			}
		});
	}
}
