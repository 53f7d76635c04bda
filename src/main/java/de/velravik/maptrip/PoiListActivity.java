/*
 * Runs one POI search when created and lists its results. onCreate picks the reference point and
 * builds the adapter with the current WGS84 GPS position and a format listener that gets the
 * reference point converted to WGS84. It then registers with PoiSearchMultipleTaskListener and
 * starts either a route search or a radius search, showing a progress dialog while it runs. The
 * API later calls taskFinished off the UI thread; it copies the result of the matching task and
 * posts a Runnable that closes the dialog and fills the adapter. onDestroy unregisters the
 * listener and cancels any task still held.
 */
package de.velravik.maptrip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSearch;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.maptrip.adapter.PoiDetailsItemAdapter;
import de.velravik.maptrip.adapter.PoiItemAdapterFormatListenerBasic;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.PoiSearchMultipleTaskListener;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.SearchPoiEnum;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Globals;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * POI search results: the POIs of one category (extra "poi_categories") around the reference
 * point given by "poi_search_mode" (own position, "poi_starting_point" in a city, destination)
 * or along the route. A tap hands the POI on to the map, itinerary or favourites, a long tap
 * shows its details.
 */
public class PoiListActivity extends AppActivity implements TaskListener {

	/**
	 * Radius in metres of the search around the reference point, used in every mode except
	 * ALONG_ROUTE.
	 */
	private static final int SEARCH_RADIUS_METERS = 10000;
	/**
	 * First argument of searchPoisAlongRoute; together with MAX_METERS_ALONG_ROUTE it bounds the
	 * route search.
	 */
	private static final int MAX_METERS_FROM_ROUTE = 500;
	private static final int MAX_METERS_ALONG_ROUTE = 200000;

	private PoiDetailsItemAdapter adapter;
	/**
	 * The search this screen started. taskFinished compares each finished task with it and ignores
	 * the others; it stays null when no search could be started.
	 */
	private Task<Iterable<Waypoint>> searchTask;
	/**
	 * Created only when a search starts; the Runnable posted by taskFinished dismisses it on the
	 * UI thread.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (!Util.checkApiValid(this)) {
			return;
		}
		setContentView(R.layout.list_view);
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);
		setLogo(ActivityName.POI);

		PoiCategory category = (PoiCategory) getIntent().getParcelableExtra("poi_categories");
		// A missing mode extra reads as 0 and is mapped by SearchPoiEnum.getByInt.
		SearchPoiEnum searchMode = SearchPoiEnum.getByInt(getIntent().getIntExtra("poi_search_mode", 0));
		setTitle(category != null ? PoiCategoryHelper.getPoiCategoryName(category) : getString(R.string.menu_poi));

		// reference point in internal coordinates
		Position center = null;
		// The reference point is chosen in this order: an explicit starting point, then the
		// current destination when searching around it, else the current GPS position. center may
		// still end up null, which the code below checks before converting or searching.
		Waypoint start = (Waypoint) getIntent().getParcelableExtra("poi_starting_point");
		if (start != null) {
			center = start.getPosition();
		} else if (searchMode == SearchPoiEnum.AROUND_DESTINATION && NavigationController.Instance().getCurrentDestination() != null) {
			center = NavigationController.Instance().getCurrentDestination().getPosition();
		} else {
			center = PositionHelper.getCurrentGpsPositionInternalProj();
		}

		// The adapter starts with an empty list; it is filled only when the search finishes.
		adapter = new PoiDetailsItemAdapter(this, PositionHelper.getCurrentGpsPositionWgsProj(), new ArrayList<Waypoint>());
		adapter.setBackgroundId(ResourceManager.Instance().getColorSetForActivity(ActivityName.POI));
		adapter.setFormatListener(new PoiItemAdapterFormatListenerBasic(this,
				center != null ? Projection.internalCoordinatesToWGS84(center) : null, searchMode));

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap hands the POI on at once; the long tap below opens its details instead.
				handOn(adapter.getItem(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PoiListActivity.this, PoiDetailContainerActivity.class);
				intent.putExtra("waypoint", adapter.getItem(position));
				startActivity(intent);
				// Returning true consumes the long press, so the plain click listener does not
				// fire as well.
				return true;
			}
		});

		// An empty category list is passed on when no category extra is given.
		List<PoiCategory> categories = new ArrayList<PoiCategory>();
		if (category != null) {
			categories.add(category);
		}
		// The listener is registered before the task starts, so a finish report cannot arrive
		// before this screen listens.
		PoiSearchMultipleTaskListener.registerTaskListener(this);
		// ALONG_ROUTE ignores center. The other modes need a reference point and start no search
		// without one.
		if (searchMode == SearchPoiEnum.ALONG_ROUTE) {
			searchTask = PoiSearch.searchPoisAlongRoute(MAX_METERS_FROM_ROUTE, categories, "", MAX_METERS_ALONG_ROUTE);
		} else if (center != null) {
			searchTask = PoiSearch.searchPoisAroundPoint(center, SEARCH_RADIUS_METERS, categories, "");
		}
		// No task means no search ran, so the user is told at once that there is nothing to show.
		if (searchTask != null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.poi_search_progress));
			progressDialog.setIndeterminate(true);
			MySpinHelper.registerMySpinDialog(progressDialog);
			progressDialog.show();
		} else {
			Toast.makeText(this, R.string.poi_search_no_result, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Common hand-back of the destination screens: favourite, stopover or route to the POI.
	 */
	private void handOn(Waypoint wpt) {
		Intent intent;
		// The Globals flags decide the target: any favourite, home, work or express address flag
		// leads to FavoritesSaveActivity, a pending stopover to the itinerary, and otherwise the
		// map.
		if (Globals.ADD_NEW_FAVORITE || Globals.SET_HOME_ADDRESS || Globals.SET_WORK_ADDRESS
				|| Globals.SET_EXPRESSFAV1_ADDRESS || Globals.SET_EXPRESSFAV2_ADDRESS) {
			intent = new Intent(this, FavoritesSaveActivity.class);
			// NO_HISTORY keeps the save screen off the back stack once it is left.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		} else if (Globals.ADD_NEW_STOPOVER) {
			intent = new Intent(this, ItineraryActivity.class);
		} else {
			intent = new Intent(this, MaptripApplication.getMapActivity());
		}
		// CLEAR_TOP returns to an instance of the target already on the stack and drops the
		// screens above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("waypoint", new Waypoint(wpt));
		startActivity(intent);
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("PoiList");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregistering first stops further reports reaching a screen being destroyed; cancel then
		// stops the search if it is still running.
		PoiSearchMultipleTaskListener.removeTaskListener(this);
		if (searchTask != null)
			searchTask.cancel();
		super.onDestroy();
	}

	@Override
	public void taskProgress(BaseTask task) {
	}

	/**
	 * Called by the API, not on the UI thread.
	 */
	@Override
	public void taskFinished(BaseTask task) {
		// Only the task this activity started is handled.
		if (!task.equals(searchTask)) {
			return;
		}
		// The results are copied into a final list here, off the UI thread, for the Runnable to
		// use. A failed search or a null result yields an empty list.
		final List<Waypoint> result = new ArrayList<Waypoint>();
		if (task.getReturnValue() == ApiError.OK && searchTask.getResult() != null) {
			for (Waypoint wpt : searchTask.getResult()) {
				result.add(wpt);
			}
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any exception from dismiss is swallowed, so the list is still filled afterwards.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				// An empty result, whether failed or not, shows the no-result toast and clears the
				// list.
				if (result.isEmpty()) {
					Toast.makeText(PoiListActivity.this, R.string.poi_search_no_result, Toast.LENGTH_LONG).show();
				}
				adapter.setNewList(result);
			}
		});
	}
}
