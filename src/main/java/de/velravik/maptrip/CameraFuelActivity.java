/*
 * Screen listing fuel stations from the shared FuelStationSearchManager, with the details of one
 * station shown in a fragment over the list. onCreate registers the screen as a search listener
 * and as the static instance, starts a search when no results exist, and builds the list. Search
 * events, sort changes and settings changes all end in updateList, which filters and sorts the
 * stations and then calls updateViews to switch between list, details, progress and empty text.
 * onDestroy removes the listener and clears the instance, tying both to the activity's lifetime.
 */
package de.velravik.maptrip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.maptrip.adapter.PoiDetailsItemAdapter;
import de.velravik.maptrip.adapter.PoiItemAdapterFormatListenerBasic;
import de.velravik.maptrip.apihelper.CompareWaypointByDistance;
import de.velravik.maptrip.apihelper.CompareWaypointByPreferredPrice;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.FuelSortMode;
import de.velravik.maptrip.enums.Fueltype;
import de.velravik.maptrip.enums.SearchPoiEnum;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fuel prices of the stations FuelStationSearchManager found, sorted by price, name or distance
 * and filtered by the accepted payments (and truck stations if so set). The extra "waypoint" (the
 * cheapest station on the route) opens its details first. The fuel settings dialog reports back
 * through Instance().OnPreferredFuelTypeChanged.
 */
public class CameraFuelActivity extends AppActivity implements IOnFuelSettingsChanged, PoiSearcherManagerListener {

	/**
	 * Bundle key for the int value of the sort mode.
	 */
	private static final String SAVED_STATE_SORT_MODE = "SORT_MODE";

	/**
	 * Set in onCreate only after the API check passes, and cleared in onDestroy only if it still
	 * points here, so an older screen's destroy does not clear a newer screen's instance.
	 */
	private static CameraFuelActivity instance = null;

	/**
	 * Price comes first; the sort button cycles the mode, and the saved state restores it.
	 */
	private FuelSortMode sortMode = FuelSortMode.PRICE;
	private PoiDetailsItemAdapter adapter;
	private PoiItemAdapterFormatListenerBasic formatListener;

	/**
	 * The screen while it exists, else null.
	 */
	public static CameraFuelActivity Instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// When the API check fails, onCreate stops here with no layout, adapter, listener or
		// instance, which is why onResume checks adapter for null.
		if (!Util.checkApiValid(this))
			return;
		instance = this;
		setContentView(R.layout.camera_fuel_view);
		setTitle(getString(R.string.upgrade_info_fuel_1));
		setLogo(ActivityName.FUEL);
		// -1 means no colour is set, and the window keeps its default background.
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);
		if (icicle != null)
			sortMode = FuelSortMode.getByInt(icicle.getInt(SAVED_STATE_SORT_MODE));

		// The position is taken once and shared by the adapter and the format listener; this
		// screen does not refresh it.
		Position gpsWgs = PositionHelper.getCurrentGpsPositionWgsProj();
		adapter = new PoiDetailsItemAdapter(this, gpsWgs, new ArrayList<Waypoint>());
		adapter.setBackgroundId(ResourceManager.Instance().getColorSetForActivity(ActivityName.FUEL));
		formatListener = new PoiItemAdapterFormatListenerBasic(this, gpsWgs, getSearchMode());
		adapter.setFormatListener(formatListener);

		final ListView list = (ListView) findViewById(R.id.fuel_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on a list row opens the details without the show-all button.
				showDetail(adapter.getItem(position), false);
			}
		});
		findViewById(R.id.fuel_sort_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps to the next mode by int value and wraps, so with n modes the value n-1
				// goes back to 0. This requires getIntVal to run from 0 to values().length-1.
				sortMode = FuelSortMode.getByInt((sortMode.getIntVal() + 1) % FuelSortMode.values().length);
				updateList();
			}
		});
		findViewById(R.id.fuel_settings_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFuelSettings();
			}
		});
		findViewById(R.id.button_start_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A manual search around the own position; onBackPressed restarts the periodic
				// search after it.
				FuelStationSearchManager.Instance().triggerManualSearchAroundPos();
			}
		});

		// Registered before searchNow, so the start and result events of that search reach this
		// screen.
		FuelStationSearchManager.Instance().addListener(this);
		// Only on a fresh start; after recreation the fragment manager restores the open details,
		// and the extra is not shown again over them.
		if (icicle == null && getIntent().hasExtra("waypoint")) {
			Waypoint cheapest = (Waypoint) getIntent().getParcelableExtra("waypoint");
			if (cheapest != null)
				showDetail(cheapest, true);
		}
		// Searches only when the manager holds no stations; otherwise the earlier results are
		// shown at once.
		if (FuelStationSearchManager.Instance().getAllWaypoints().isEmpty())
			FuelStationSearchManager.Instance().searchNow();
		updateList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_STATE_SORT_MODE, sortMode.getIntVal());
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("Fuel");
		super.onResume();
		// adapter is null when onCreate stopped at the API check.
		if (adapter != null)
			updateViews();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		FuelStationSearchManager.Instance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// from the details back to the list first
		Fragment detail = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (detail != null) {
			// executePendingTransactions makes the removal take effect now, so updateViews finds
			// no fragment and shows the list again.
			getSupportFragmentManager().beginTransaction().remove(detail).commit();
			getSupportFragmentManager().executePendingTransactions();
			updateViews();
			return;
		}
		// a manual search around the position stopped the periodic one; restart it
		if (FuelStationSearchManager.Instance().wasManualSearchActive())
			FuelStationSearchManager.Instance().startSearchingPeriodically();
		super.onBackPressed();
	}

	/**
	 * Button "show all" of the details (set in its layout): back to the list.
	 */
	public void onButtonShowAllClicked(View view) {
		// Goes through onBackPressed, so with details open this only closes them.
		onBackPressed();
	}

	/**
	 * Details of one station over the list; showAllButton offers the way to the full list.
	 */
	private void showDetail(Waypoint wpt, boolean showAllButton) {
		if (wpt == null)
			return;
		PoiDetailDlgFragment detail = PoiDetailDlgFragment.Instance(wpt);
		// replace keeps at most one details fragment in the container, and nothing goes onto the
		// back stack, so back presses are handled by onBackPressed above.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, detail).commit();
		// Executed now so that findFragmentById in updateViews already sees the new fragment.
		getSupportFragmentManager().executePendingTransactions();
		if (showAllButton)
			detail.showButtonShowAll();
		updateViews();
	}

	private void openFuelSettings() {
		FuelSettingsDlgFragment dlg = new FuelSettingsDlgFragment();
		dlg.setPreferredFueltype(AppSettingsManager.Instance().getPreferredFueltype());
		dlg.setPreferredPayment(AppSettingsManager.Instance().getFuelstopPayments());
		// show can throw, for example after the state has been saved; the exception is dropped and
		// no dialog opens.
		try {
			dlg.show(getSupportFragmentManager(), "fuelsettingsdialog");
		} catch (Exception e) {
		}
	}

	/**
	 * Called by the fuel settings dialog when it closes with changes, before it searches again.
	 */
	@Override
	public void OnPreferredFuelTypeChanged(Fueltype newType, HashSet<String> payments) {
		// With null payments the stored payments stay as they are.
		if (payments != null)
			AppSettingsManager.Instance().setFuelstopPayments(payments);
		// newType is not stored here; the settings button shows the preferred type read from
		// AppSettingsManager.
		updateList();
		// the details show the cheapest station of the new fuel type
		Fragment detail = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (detail instanceof IOnFuelSettingsChanged)
			((IOnFuelSettingsChanged) detail).OnPreferredFuelTypeChanged(newType, payments);
	}

	private SearchPoiEnum getSearchMode() {
		// Along the route only while guidance runs and no manual search has been made; a manual
		// search during guidance switches the rows to around-own-position formatting.
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive() && !FuelStationSearchManager.Instance().wasManualSearchActive())
			return SearchPoiEnum.ALONG_ROUTE;
		return SearchPoiEnum.AROUND_OWN_POSITION;
	}

	/**
	 * Filters and sorts the found stations and shows them; on the UI thread.
	 */
	private void updateList() {
		Set<String> payments = AppSettingsManager.Instance().getFuelstopPayments();
		boolean trucksOnly = AppSettingsManager.Instance().getFilterFuelstationsForTrucks();
		List<Waypoint> stations = new ArrayList<Waypoint>();
		for (Waypoint wpt : FuelStationSearchManager.Instance().getAllWaypoints()) {
			// A station stays when it passes the truck check (applied only while the truck filter
			// is on) and, always, the payment check.
			if ((!trucksOnly || WaypointHelper.isFuelstationForTruck(wpt)) && WaypointHelper.checkFuelstationPayment(wpt, payments))
				stations.add(wpt);
		}
		Comparator<Waypoint> comparator = null;
		if (sortMode == FuelSortMode.PRICE) {
			comparator = new CompareWaypointByPreferredPrice();
		} else if (sortMode == FuelSortMode.NAME) {
			comparator = new Comparator<Waypoint>() {
				@Override
				public int compare(Waypoint lhs, Waypoint rhs) {
					// Sorts by the title as the list shows it, ignoring case.
					return formatListener.formatTitle(lhs).compareToIgnoreCase(formatListener.formatTitle(rhs));
				}
			};
		} else {
			// Without a current position no comparator is made, and the stations keep the
			// manager's order.
			Position pos = PositionHelper.getCurrentGpsPositionInternalProj();
			if (pos != null)
				comparator = new CompareWaypointByDistance(pos);
		}
		if (comparator != null)
			Collections.sort(stations, comparator);
		// The search mode is refreshed before the new list arrives, so rows are formatted for the
		// current mode.
		formatListener.setSearchMode(getSearchMode());
		adapter.setNewList(stations);
		updateViews();
	}

	private void updateViews() {
		// List and details are shown one at a time, depending only on whether the container holds
		// a fragment.
		boolean detailShown = getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null;
		findViewById(R.id.fragment_container).setVisibility(detailShown ? View.VISIBLE : View.GONE);
		findViewById(R.id.fuel_list_view).setVisibility(detailShown ? View.GONE : View.VISIBLE);
		((Button) findViewById(R.id.fuel_sort_button)).setText(FuelSortMode.getString(sortMode, this));
		String[] fueltypes = getResources().getStringArray(R.array.fueltype_array);
		int index = AppSettingsManager.Instance().getPreferredFueltype().ordinal();
		// The preferred fuel type indexes the string array by its ordinal; an ordinal past the end
		// leaves the button text unchanged.
		if (index < fueltypes.length)
			((Button) findViewById(R.id.fuel_settings_button)).setText(fueltypes[index]);
		boolean searching = FuelStationSearchManager.Instance().isSearching();
		findViewById(R.id.fuel_progress).setVisibility(searching ? View.VISIBLE : View.GONE);
		// The empty text appears only once no search is running and the filtered list is empty.
		findViewById(R.id.no_results_view).setVisibility(!searching && adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	// search events, maybe off the UI thread

	@Override
	public void onNewPois(boolean alongRoute, PoiCategory cat) {
		// Posted to the UI thread because the list and views may only be touched there.
		runOnUiThread(new Runnable() {
			public void run() {
				updateList();
			}
		});
	}

	@Override
	public void onPoiSearchStarted() {
		runOnUiThread(new Runnable() {
			public void run() {
				updateViews();
			}
		});
	}

	@Override
	public void onPoiSearchError(ApiError error) {
		runOnUiThread(new Runnable() {
			public void run() {
				updateViews();
			}
		});
	}

	/**
	 * Passed stations are ignored; the list changes only through onNewPois.
	 */
	@Override
	public void onPassedPois(List<Waypoint> passedWaypoints) {
	}
}
