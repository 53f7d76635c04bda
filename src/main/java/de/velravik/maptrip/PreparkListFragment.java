/*
 * Shows the parking waypoints held by PreparkSearchManager in a ListView, filtered by the current
 * sort mode and sorted by distance from the current GPS position. The list is rebuilt whenever the
 * search manager reports new results and every five seconds through a self re-arming timer. The
 * timer runs only between onResume and onPause, and the fragment listens to the search manager
 * from onViewCreated until onDestroyView. Adapter and visibility changes are posted to the view's
 * message queue. Saved state keeps the sort mode and the top visible waypoint so the list can
 * scroll back after recreation. Item clicks go to the host activity, which must implement
 * OnPreparkItemClicked.
 */
package de.velravik.maptrip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.maptrip.adapter.PoiDetailsItemAdapter;
import de.velravik.maptrip.adapter.PoiItemAdapterFormatListenerBasic;
import de.velravik.maptrip.apihelper.CompareWaypointByDistance;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.enums.PreparkSortMode;
import de.velravik.maptrip.enums.SearchPoiEnum;
import de.velravik.maptripapplib.R;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is responsible for listing all parkings in a list view
 * Everytime there is a data update from PreparkSearchManager or time has elapsed to update the distances
 * the list is updated.
 * The parkings which will be shown can be chosen between all and only free
 */
public class PreparkListFragment extends Fragment implements PoiSearcherManagerListener {

	/*
	 * This Interface needs to be implemented in any activity which uses this class to enable click notifications.
	 */
	public interface OnPreparkItemClicked {
		/**
		 * Receives the waypoint at the clicked position; the host activity is cast to this
		 * interface on every click.
		 */
		public void onPreparkItemClicked(Waypoint wpt);
	}

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreateView.
	 */
	private final String SAVED_STATE_ID_SORT_MODE = "SORT_MODE";
	private final String SAVED_STATE_ID_CURRENT_LIST_TOP_ITEM = "CURRENT_LIST_TOP_ITEM";

	/**
	 * Created in onViewCreated; each timeout restarts it, so refreshes repeat at
	 * DISTANCE_UPDATE_INTERVAL_MS until onPause stops it.
	 */
	private TimeoutHandler updateDistancesTimer = null;
	private final int DISTANCE_UPDATE_INTERVAL_MS = 5000;
	/**
	 * Waypoint to scroll to on the next list update; it is cleared only once it is found in the
	 * new list.
	 */
	private Waypoint currentListTopItem = null;
	private PoiDetailsItemAdapter adapter = null;
	/**
	 * FREE_ONLY hides waypoints whose situation is occupied, full or closed, while ALL shows every
	 * waypoint.
	 */
	private PreparkSortMode currentSortMode = PreparkSortMode.FREE_ONLY;
	/**
	 * True when the last unfiltered list was non-empty, so the no-results view stays hidden even
	 * if the filter removes every entry.
	 */
	private boolean hasItems = false;
	private PoiDetailsItemAdapter.PoiItemAdapterFormaterListener poiFormatListener = null;


	public PreparkListFragment() {
	}

	/**
	 * When the framework recreates the fragment it uses the no-argument constructor, so the sort
	 * mode then comes only from saved state.
	 */
	public PreparkListFragment(PreparkSortMode sortmode) {
		currentSortMode = sortmode;
	}

	/**
	 * Returns null before the view exists or after it is destroyed, so callers must check the
	 * result.
	 */
	private View findViewInFragmentById(int id) {
		View thewholefragment = getView();
		return  thewholefragment == null ? null : thewholefragment.findViewById(id);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as an int and turned back into the enum with PreparkSortMode.getByInt.
        outState.putInt(SAVED_STATE_ID_SORT_MODE, currentSortMode.getIntVal());

		ListView preparklistview = (ListView) findViewInFragmentById(R.id.list_items);
		if(preparklistview != null) {
			int pos = preparklistview.getFirstVisiblePosition();
			if(pos >= 0) {
				Waypoint wpt = (Waypoint) preparklistview.getItemAtPosition(pos);
				if(wpt != null) {
					outState.putParcelable(SAVED_STATE_ID_CURRENT_LIST_TOP_ITEM, wpt);
				}
			}
		}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            currentSortMode = PreparkSortMode.getByInt(savedInstanceState.getInt(SAVED_STATE_ID_SORT_MODE));
			if(savedInstanceState.containsKey(SAVED_STATE_ID_CURRENT_LIST_TOP_ITEM)) {
				currentListTopItem = savedInstanceState.getParcelable(SAVED_STATE_ID_CURRENT_LIST_TOP_ITEM);
			}

        }
		View view = inflater.inflate(R.layout.prepark_list_view, container, false);

		// If there is no API instance, the adapter stays null and updatePoiList never touches the
		// list.
		if(ApiHelper.Instance()!=null) { //Only during Api is loaded

			adapter = new PoiDetailsItemAdapter(getActivity(), PositionHelper.getCurrentGpsPositionWgsProj(), new ArrayList<Waypoint>());
			adapter.setBackgroundId(6);

			// Initial guess only; updateSearchMode recomputes the mode on every list update.
			SearchPoiEnum searchMode = SearchPoiEnum.AROUND_OWN_POSITION;
			if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
				searchMode = SearchPoiEnum.ALONG_ROUTE;
			}

			poiFormatListener = new PoiItemAdapterFormatListenerBasic(getActivity(), PositionHelper.getCurrentGpsPositionWgsProj(), searchMode);
			adapter.setFormatListener(poiFormatListener);

			ListView preparklistview= (ListView)view.findViewById(R.id.list_items);
			if(preparklistview != null) {
				preparklistview.setAdapter(adapter);
				preparklistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Remembering the clicked item lets the next list update scroll it
							// back to the top.
							currentListTopItem = (Waypoint) preparklistview.getItemAtPosition(position);
							try {
								OnPreparkItemClicked listener = (OnPreparkItemClicked) getActivity();
								listener.onPreparkItemClicked((Waypoint) preparklistview.getItemAtPosition(position));
							} catch (final ClassCastException e) {
								// Rethrown with a message that names the activity which lacks the
								// interface.
								throw new ClassCastException(getActivity().toString() + " must implement OnPreparkItemClicked");
							}
						}
				});
			}
			Button startSearchAroundPos = (Button) view.findViewById(R.id.button_start_search);
			if(startSearchAroundPos != null) {
				startSearchAroundPos.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Hides the no-results view before the manual search; onNewPois shows it
						// again during route guidance if the result is empty.
						getView().findViewById(R.id.no_results_view).setVisibility(View.GONE);
						PreparkSearchManager.Instance().triggerManualSearchAroundPos();
					}
				});
			}
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Calls onNewPois with a null category only to re-sort and redraw the list by distance
		// from the newly read position.
		updateDistancesTimer = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				// refresh the list every 5 seconds
				onNewPois(NavigationController.Instance().isRouteGuidanceActive(), null);
				updateDistancesTimer.start(DISTANCE_UPDATE_INTERVAL_MS);
			}
		});

		// Pairs with removeListener in onDestroyView, so callbacks stop together with the view.
		PreparkSearchManager.Instance().addListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		PreparkSearchManager.Instance().removeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping here and starting in onResume keeps refreshes running only while the fragment
		// is resumed.
		updateDistancesTimer.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
        updateDistancesTimer.start(DISTANCE_UPDATE_INTERVAL_MS);
		// Reading the list directly fills the view at once instead of waiting for the first timer
		// tick.
		final List<Waypoint> list = PreparkSearchManager.Instance().getAllWaypoints();
        updatePoiList(list);
		// The no-results view is shown only during route guidance.
		if(RouteGuidanceManager.Instance().isRouteGuidanceActive() && list.size() == 0) {
			getView().findViewById(R.id.no_results_view).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPoiSearchStarted() {
		// TODO Display search indicator circle somewhere
	}

	@Override
	public void onPoiSearchError(ApiError error) {
		// TODO Display error somehow
	}

	@Override
	public void onNewPois(boolean alongRoute, PoiCategory cat) {
        updatePoiList(PreparkSearchManager.Instance().getAllWaypoints());

		// Posted after the runnable that updatePoiList queues, so it runs once the adapter holds
		// the new list.
		if(getView() != null && RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
			getView().post(new Runnable() {
				@Override
				public void run() {
					View v = getView().findViewById(R.id.no_results_view);
					if (v != null) {
						v.setVisibility(hasItems ? View.GONE : View.VISIBLE);
					}
				}
			});
		}
	}

	private void updatePoiList(List<Waypoint> newList) {
		// Based on the unfiltered list, before the sort-mode filter below.
		hasItems = newList.size() > 0;
		// filter + reorder
		final ArrayList<Waypoint> parkingsWithFreeSpace = new ArrayList<Waypoint>();
		for(Waypoint wpt : newList) {
			// Example: in FREE_ONLY mode, a waypoint whose PREPARK_SITUATION is "FULL" is dropped
			// and one whose situation is "FILLING" is kept; in ALL mode both are kept.
			String situation = UserAttributeHelper.getString(wpt, "PREPARK_SITUATION");
			if(currentSortMode == PreparkSortMode.ALL ||
				!(
						situation.equals("OFFICIAL_PLACES_OCCUPIED") ||
						situation.equals("FULL") ||
						situation.equals("CLOSED")
				)) {
				parkingsWithFreeSpace.add(wpt);
			}
		}

		// Ordered by CompareWaypointByDistance against the current position in the internal
		// projection, read at the moment of each update.
		Collections.sort(parkingsWithFreeSpace, new CompareWaypointByDistance(PositionHelper.getCurrentGpsPositionInternalProj()));

        // Looked up now and captured by the posted runnable, which then uses it.
        final ListView preparklistview = (ListView)findViewInFragmentById(R.id.list_items);
        if(getView()!=null && adapter != null) {
            final PoiDetailsItemAdapter finaladapter = adapter;
            // View.post runs the adapter swap and scroll on the UI thread.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    updateSearchMode();
                    finaladapter.setNewList(parkingsWithFreeSpace);
                    if(currentListTopItem != null) {
                        //todo improve this
                        int index = parkingsWithFreeSpace.indexOf(currentListTopItem);
                        if(index >= 0) {
                            preparklistview.setSelectionFromTop(index, 0);
							currentListTopItem = null;
                        }
                    }
                }
            });
        }
	}

    /**
     * Route guidance selects ALONG_ROUTE unless the last search was manual, in which case
     * AROUND_OWN_POSITION is used; the format listener receives the result.
     */
    private void updateSearchMode() {
        SearchPoiEnum searchMode = SearchPoiEnum.AROUND_OWN_POSITION;
        if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
            searchMode = SearchPoiEnum.ALONG_ROUTE;
        }
        if (PreparkSearchManager.Instance().wasManualSearchActive()) {
            searchMode = SearchPoiEnum.AROUND_OWN_POSITION;
        }
        if (poiFormatListener != null) {
            poiFormatListener.setSearchMode(searchMode);
        }
    }

	/**
	 * The list ignores passed-waypoint notifications.
	 */
	@Override
	public void onPassedPois(List<Waypoint> passedWaypoints) {

	}
}
