/*
 * Screen for editing a tour and picking saved route files, backed by one ListView that switches
 * between two adapters. The tour itself is held by the NavigationController, and every edit writes
 * it back there, so stops added over several screens and visits stay in one tour. The search
 * screens return stops through onNewIntent. Drag and drop, deletion and via-point toggling change
 * the Itinerary and the adapter in step, and startTour or a saved file hands the result to the map
 * activity with CLEAR_TOP. The show-only modes skip the tour page entirely, so tourAdapter stays
 * null there.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.maptrip.adapter.ItineraryItemAdapter;
import de.velravik.maptrip.adapter.ItineraryListItemAdapter;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.ItineraryType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.FileUtil;
import de.velravik.util.Globals;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Tour planning. Page 0 is the tour being edited: its stops (the current position first, hidden),
 * stops added through the search screens (Globals.ADD_NEW_STOPOVER; they come back with
 * "waypoint" in onNewIntent), deleted or made via points, and started on the map with
 * "itinerary". Page 1 lists the saved route files: tours are loaded into page 0, OpenLR files
 * start with "openlr". With "show_only_followme" / "show_only_refroute" only the recorded routes
 * are listed and start as follow-me ("followme") or reference route ("refroute").
 */
public class ItineraryActivity extends AppActivity implements ItineraryItemAdapter.ItineraryItemAdapterListener {

	/**
	 * Page numbers; PAGE_SAVED equals the "menu_pager_index" value 1 that the main menu passes to
	 * open the saved list.
	 */
	private static final int PAGE_TOUR = 0;
	private static final int PAGE_SAVED = 1;
	/**
	 * Radius in km within which a via point counts as passed.
	 */
	private static final double VIA_POINT_RADIUS_KM = 0.1;

	/**
	 * Set from the intent in onCreate; either flag hides the tabs and the tour page, and limits
	 * the saved list to recorded routes.
	 */
	private boolean showOnlyFollowMe;
	private boolean showOnlyRefRoute;
	/**
	 * Colour set from the "use_other_colorset" extra, falling back to the default for this
	 * screen's ActivityName; it drives the tab and list backgrounds.
	 */
	private int colorSet;
	/**
	 * Decides which adapter the list shows, what a row click does, and which menu items are
	 * visible.
	 */
	private int page;

	private ListView list;
	private Itinerary itinerary;
	/**
	 * Shared with tourAdapter and read by getTourIndex to map visible rows to tour positions.
	 */
	private List<Waypoint> waypoints;
	private ItineraryItemAdapter tourAdapter;
	private ItineraryListItemAdapter savedAdapter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Without a valid API nothing is set up; the list, adapters and page stay unset.
		if (!Util.checkApiValid(this))
			return;
		setContentView(R.layout.itinerary_view);
		Intent intent = getIntent();
		showOnlyFollowMe = intent.getBooleanExtra("show_only_followme", false);
		showOnlyRefRoute = intent.getBooleanExtra("show_only_refroute", false);

		// The mode picks the ActivityName, which in turn selects the logo, the statistics name and
		// the default colour set.
		ActivityName name = showOnlyFollowMe ? ActivityName.TOUR_FOLLOWME : showOnlyRefRoute ? ActivityName.TOUR_REFROUTE : ActivityName.TOUR;
		colorSet = intent.getIntExtra("use_other_colorset", ResourceManager.Instance().getColorSetForActivity(name));
		setLogo(name);
		setTitle(getString(showOnlyFollowMe ? R.string.menu_followme : showOnlyRefRoute ? R.string.menu_refroute : R.string.menu_itinerary));
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		// -1 means the resources define no background colour, so the default one is kept.
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);

		list = (ListView) findViewById(R.id.itinerary_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same ListView serves both pages, so a click is dispatched by the page
				// currently shown.
				if (page == PAGE_TOUR)
					onTourItemClicked(position);
				else
					onSavedItemClicked(position);
			}
		});
		// a stop dragged by its handle onto another row moves there (the platform's drag and drop)
		list.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				// The drop row comes from the drop coordinates; a drop outside any row yields
				// INVALID_POSITION, which moveStop ignores.
				if (event.getAction() == DragEvent.ACTION_DROP)
					moveStop((Integer) event.getLocalState(), list.pointToPosition((int) event.getX(), (int) event.getY()));
				// Only drags started from a row handle carry the row as an Integer local state;
				// returning false for any other drag stops this list from receiving it.
				return event.getLocalState() instanceof Integer;
			}
		});
		// Created in every mode, because showPage and updateEmptyView use savedAdapter
		// unconditionally.
		savedAdapter = new ItineraryListItemAdapter(this);
		savedAdapter.setBackgroundId(colorSet);

		// In the show-only modes there are no tabs, add or start buttons, and no tour, so
		// tourAdapter remains null.
		if (showOnlyFollowMe || showOnlyRefRoute) {
			findViewById(R.id.itinerary_tabs).setVisibility(View.GONE);
		} else {
			initTabButton(R.id.itinerary_tab_tour, PAGE_TOUR);
			initTabButton(R.id.itinerary_tab_saved, PAGE_SAVED);
			findViewById(R.id.itinerary_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addStopover();
				}
			});
			findViewById(R.id.itinerary_start).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startTour(false);
				}
			});
			// initTour must run first, because addStopoverFromIntent appends to the itinerary and
			// the tourAdapter it creates.
			initTour();
			addStopoverFromIntent(intent);
		}
		// Show-only modes always open the saved list; otherwise "menu_pager_index" chooses the
		// page, defaulting to the tour.
		showPage(showOnlyFollowMe || showOnlyRefRoute ? PAGE_SAVED : intent.getIntExtra("menu_pager_index", PAGE_TOUR));
	}

	/**
	 * A stop picked in a search screen comes back here (CLEAR_TOP).
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The tourAdapter check skips the show-only modes, which have no tour to add to; a stop
		// that did arrive switches the view to the tour page.
		if (tourAdapter != null && addStopoverFromIntent(intent))
			showPage(PAGE_TOUR);
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity(showOnlyFollowMe ? "FollowMe" : showOnlyRefRoute ? "RefRoute" : "Itinerary");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Leaving with back ends the stop-adding state that addStopover set, so later searches are
		// not treated as adding a tour stop.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			Globals.ADD_NEW_STOPOVER = false;
		return super.onKeyDown(keyCode, event);
	}

	private void initTabButton(int id, final int tabPage) {
		View button = findViewById(id);
		// -1 means there is no drawable for this colour set, and the default button background
		// stays.
		int res = ResourceManager.Instance().getButtonBackgroundDrawableRes(colorSet);
		if (res != -1)
			button.setBackgroundResource(res);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(tabPage);
			}
		});
	}

	private void showPage(int newPage) {
		// Any value other than PAGE_SAVED falls back to the tour page, which also covers
		// unexpected "menu_pager_index" values.
		page = newPage == PAGE_SAVED ? PAGE_SAVED : PAGE_TOUR;
		// Edit and delete modes are reset on every page switch, so a mode never carries over to
		// the other list.
		savedAdapter.enableEditMode(false);
		if (tourAdapter != null)
			tourAdapter.enableDeleteMode(false);
		// The add and start buttons belong to the tour page only.
		findViewById(R.id.itinerary_buttons).setVisibility(page == PAGE_TOUR ? View.VISIBLE : View.GONE);
		if (page == PAGE_TOUR) {
			list.setAdapter(tourAdapter);
		} else {
			loadSavedList();
			list.setAdapter(savedAdapter);
		}
		updateEmptyView();
		// Rebuilds the options menu, so onPrepareOptionsMenu re-evaluates the tour-only items for
		// the new page.
		supportInvalidateOptionsMenu();
	}

	private void updateEmptyView() {
		// Reads the adapter of the page being shown; in the show-only modes the page is always
		// PAGE_SAVED, so the null tourAdapter is never touched.
		int count = page == PAGE_TOUR ? tourAdapter.getCount() : savedAdapter.getCount();
		findViewById(R.id.itinerary_empty).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
	}

	// -------------------------------------------------------------------------------------------
	// the tour being edited
	// -------------------------------------------------------------------------------------------

	/**
	 * The tour being edited is kept by the NavigationController, so stops added over several
	 * screens end up in one tour. Without one, the running route is shown (with its statistics);
	 * otherwise a new tour starting at the current position.
	 */
	private void initTour() {
		Navigation nav = null;
		itinerary = NavigationController.Instance().getCurrentItinerary();
		if (itinerary == null) {
			nav = NavigationController.Instance().getNavigation();
			// A running route guidance is shown as a copy of its itinerary; that copy reaches the
			// controller only once the first edit writes it back.
			if (nav != null && NavigationController.Instance().isRouteGuidanceActive() && nav.getItinerary() != null) {
				itinerary = new Itinerary(nav.getItinerary());
			} else {
				// nav stays non-null only in the running-route case, because it decides below
				// whether statistics are shown.
				nav = null;
				itinerary = new Itinerary();
				itinerary.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
				// A new tour starts with the current GPS position as its start and is registered
				// at once, so stops added later join it.
				NavigationController.Instance().setCurrentItinerary(itinerary);
			}
		}
		waypoints = new ArrayList<Waypoint>();
		// Rows get a drag handle; the row number given to startDrag becomes the local state that
		// the list's drag listener reads back on drop.
		tourAdapter = new ItineraryItemAdapter(this, waypoints, nav, this) {
			@Override
			public View getView(final int row, View convertView, ViewGroup parent) {
				final View view = super.getView(row, convertView, parent);
				view.findViewById(R.id.drag_image).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View handle, MotionEvent event) {
						// The drag starts only on the first touch-down on the handle; the touch is
						// consumed only if the drag really started.
						return event.getActionMasked() == MotionEvent.ACTION_DOWN
								&& view.startDrag(null, new View.DragShadowBuilder(view), row, 0);
					}
				});
				return view;
			}
		};
		tourAdapter.setBackgroundId(colorSet);
		// Statistics only make sense for the unchanged running route; every edit turns them off.
		tourAdapter.showStats(nav != null);
		// Rows are built from the itinerary's waypoints.
		for (Waypoint wpt : itinerary.getWaypointIterator()) {
			tourAdapter.addItem(wpt);
		}
	}

	private void setTour(Itinerary itn) {
		itinerary = itn;
		NavigationController.Instance().setCurrentItinerary(itn);
		tourAdapter.Clear();
		// A loaded or reset tour is not the running route, so its statistics are hidden.
		tourAdapter.showStats(false);
		for (Waypoint wpt : itinerary.getWaypointIterator()) {
			tourAdapter.addItem(wpt);
		}
	}

	/**
	 * Returns true when the intent brought a new stop.
	 */
	private boolean addStopoverFromIntent(Intent intent) {
		Waypoint wpt = (Waypoint) intent.getParcelableExtra("waypoint");
		if (wpt == null)
			return false;
		Globals.ADD_NEW_STOPOVER = false;
		// The extra is removed so that the same intent, if handled again, does not add the stop a
		// second time.
		intent.removeExtra("waypoint");
		Log.i("ItineraryActivity", "new stopover " + wpt.getName());
		itinerary.appendWaypoint(wpt);
		// Each edit follows the same order: change the Itinerary, flag the adapter as changed,
		// hide the statistics, write the tour back to the controller, and finally update the
		// adapter rows.
		tourAdapter.setChanged(true);
		tourAdapter.showStats(false);
		NavigationController.Instance().setCurrentItinerary(itinerary);
		tourAdapter.addItem(wpt);
		return true;
	}

	/**
	 * The stop is picked in the search screens, which hand it back with "waypoint".
	 */
	private void addStopover() {
		// The flag tells the search screens that a picked place is a tour stop to return here,
		// rather than a destination to start a route to.
		Globals.ADD_NEW_STOPOVER = true;
		startActivity(new Intent(this, SearchActivity.class));
	}

	/**
	 * Position in the tour list of a visible row; the hidden leading rows (start, reached stops)
	 * are not counted in the adapter's rows.
	 */
	private int getTourIndex(int row) {
		// Example: with 5 tour waypoints and 3 visible rows, the first 2 are hidden, so row 0 maps
		// to index 5 - 3 + 0 = 2.
		return waypoints.size() - tourAdapter.getCount() + row;
	}

	private void onTourItemClicked(int row) {
		// Outside delete mode a click on a tour row does nothing.
		if (tourAdapter.isDeleteModeEnabled()) {
			int index = getTourIndex(row);
			itinerary.removeAt(index);
			tourAdapter.setChanged(true);
			tourAdapter.showStats(false);
			NavigationController.Instance().setCurrentItinerary(itinerary);
			tourAdapter.removeItem(index);
			updateEmptyView();
		}
	}

	/**
	 * The stop of one row, dropped on another, takes that row's place in the list and the tour.
	 */
	private void moveStop(int fromRow, int toRow) {
		// A drop that lands outside every row leaves the tour unchanged.
		if (toRow == ListView.INVALID_POSITION)
			return;
		// Both indices are computed before anything is removed. Example: moving index 1 onto index
		// 3 removes index 1, then inserts at 3, so the stop ends up where the target row's stop
		// was.
		int from = getTourIndex(fromRow), to = getTourIndex(toRow);
		itinerary.removeAt(from);
		tourAdapter.setChanged(true);
		tourAdapter.showStats(false);
		NavigationController.Instance().setCurrentItinerary(itinerary);
		Waypoint wpt = tourAdapter.removeItem(from);
		itinerary.insertWaypoint(wpt, to);
		tourAdapter.addItem(to, wpt);
	}

	/**
	 * The marker of a stop switches it between destination and via point.
	 */
	@Override
	public void onViaPointClicked(Waypoint wpt, int pos) {
		// Toggles between a via point (radius VIA_POINT_RADIUS_KM, 0.1 km) and a destination
		// (radius 0).
		wpt.setViaPointRadius(wpt.getViaPointRadius() > 0 ? 0 : VIA_POINT_RADIUS_KM);
		itinerary.replaceWaypointAt(wpt, pos);
		tourAdapter.setChanged(true);
		tourAdapter.showStats(false);
		NavigationController.Instance().setCurrentItinerary(itinerary);
	}

	/**
	 * The route starts at the current position and leads to the stops not yet reached.
	 */
	private void startTour(boolean simulation) {
		// Reached and ignored stops are dropped; if nothing is left to drive to, the user gets a
		// toast instead of a route.
		Itinerary itn = ItineraryHelper.getItineraryWithoutReachedIgnoredStations(itinerary);
		if (itn == null || ItineraryHelper.getLength(itn) < 1) {
			Toast.makeText(this, R.string.map_no_destination, Toast.LENGTH_LONG).show();
			return;
		}
		// The route always begins at the current position; the edited tour itself stays unchanged.
		itn.insertWaypoint(Waypoint.createCurrentGPSPosWaypoint(), 0);
		// the next visit shows the started route
		NavigationController.Instance().setCurrentItinerary(null);
		// Clearing the controller's tour first means the next initTour shows the started route
		// guidance instead of this edited tour.
		Intent intent = new Intent(this, MaptripApplication.getMapActivity());
		intent.putExtra("itinerary", itn);
		if (simulation)
			intent.putExtra("simulation", true);
		// CLEAR_TOP brings an existing map activity back to the top, closing this screen, instead
		// of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void newTour() {
		// Keeps the same Itinerary object, reduced to a single start at the current position;
		// setTour re-registers it and rebuilds the rows.
		itinerary.removeAll();
		itinerary.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
		setTour(itinerary);
		updateEmptyView();
	}

	private void showSaveDialog() {
		final EditText input = new EditText(this);
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.itinerary_save_title);
		builder.setView(input);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A blank name closes the dialog without saving.
				String name = input.getText().toString().trim();
				if (name.length() == 0)
					return;
				String dir = ItineraryHelper.getItineraryDir();
				// The existence check uses the same encoded name plus ".xml", so an existing tour
				// is never overwritten; the user gets a toast instead.
				if (new File(dir + "/" + Util.encodeFilename(name) + ".xml").exists()) {
					Toast.makeText(ItineraryActivity.this, R.string.file_exists, Toast.LENGTH_LONG).show();
				} else if (ItineraryHelper.saveItinerary(itinerary, dir, name, false)) {
					// Rescanning the directories makes the new file visible to the helper's lists.
					ItineraryHelper.rescanItinerayDirs();
					Toast.makeText(ItineraryActivity.this, R.string.itinerary_saved, Toast.LENGTH_SHORT).show();
				}
			}
		});
		AlertDialogBuilderFactory.createDialog(builder).show();
	}

	// -------------------------------------------------------------------------------------------
	// saved route files
	// -------------------------------------------------------------------------------------------

	private boolean isListed(ItineraryType type) {
		// A file whose type could not be determined is never listed.
		if (type == null)
			return false;
		// The show-only modes list recorded routes only, whatever the other settings allow.
		if (showOnlyFollowMe || showOnlyRefRoute)
			return type == ItineraryType.FOLLOWME_REF_ROUTE;
		// Recorded routes fall into the default branch, so they are hidden from the normal tour
		// list.
		switch (type) {
		case ITINERARY:
			return true;
		case GPX:
			return AppSettingsManager.Instance().isGpxAllowed();
		case OPENLR:
			return FeatureManager.Instance().hasFeatureApi(Feature.API_OPENLR);
		default:
			return false;
		}
	}

	private void loadSavedList() {
		List<ItineraryListItemAdapter.ItineraryListItem> items = new ArrayList<ItineraryListItemAdapter.ItineraryListItem>();
		// listFiles returns null when the directory is missing or unreadable; the list is then
		// emptied.
		File[] files = new File(ItineraryHelper.getItineraryDir()).listFiles();
		if (files != null) {
			// Sorted by path name, so the list order is alphabetical and not by date.
			Arrays.sort(files);
			// The route saved before driving to a fuel station is kept out of the list.
			String tempName = new File(ItineraryHelper.getMostRecentRouteBeforeDrivingToFuelstationFilename()).getName();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			for (File f : files) {
				// Subdirectories are skipped.
				if (!f.isFile() || f.getName().equals(tempName))
					continue;
				ItineraryListItemAdapter.ItineraryListItem item = savedAdapter.new ItineraryListItem(f.getName(), f.getAbsolutePath());
				// Files that are not a listed type, or whose route name cannot be read, are left
				// out.
				if (isListed(item.getType()) && item.getItineraryName() != null) {
					// The second line of each row shows the file's last-modified time in short
					// date and time format.
					item.setRoute(df.format(new Date(f.lastModified())));
					items.add(item);
				}
			}
		}
		savedAdapter.setItemList(items);
		savedAdapter.notifyDataSetChanged();
	}

	private void onSavedItemClicked(int position) {
		final ItineraryListItemAdapter.ItineraryListItem item = savedAdapter.getItem(position);
		// In edit mode a click asks to delete the file instead of opening it.
		if (savedAdapter.isEditModeEnabled()) {
			confirmDeleteFile(position, item);
			return;
		}
		Intent intent = new Intent(this, MaptripApplication.getMapActivity());
		switch (item.getType()) {
		case FOLLOWME_REF_ROUTE:
			// Recorded routes open as follow-me in the follow-me mode, and otherwise as a
			// reference route, passing along the ignore-start setting.
			if (showOnlyFollowMe) {
				intent.putExtra("followme", item.getFilePath());
			} else {
				intent.putExtra("refroute", item.getFilePath());
				intent.putExtra("refroute_ignore_start", AppSettingsManager.Instance().isIgnoreStartRefRoute());
			}
			break;
		case OPENLR:
			intent.putExtra("openlr", item.getFilePath());
			break;
		default:
			// a tour (or GPX track) is loaded for editing; it starts at the current position
			Itinerary itn = new Itinerary();
			itn.loadFromFile(item.getFilePath());
			// A GPS start is put in front, the same as for new tours and for startTour.
			itn.insertWaypoint(Waypoint.createCurrentGPSPosWaypoint(), 0);
			setTour(itn);
			showPage(PAGE_TOUR);
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void confirmDeleteFile(final int position, final ItineraryListItemAdapter.ItineraryListItem item) {
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this)
				.setTitle(R.string.delete)
				.setMessage(item.getItineraryName())
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row is removed by the position captured at click time, and the file
						// list is rescanned after the delete.
						FileUtil.deleteFile(item.getFilePath());
						ItineraryHelper.rescanItinerayDirs();
						savedAdapter.removeItem(position);
						updateEmptyView();
					}
				});
		builder.show();
	}

	// -------------------------------------------------------------------------------------------
	// menu
	// -------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.itinerary, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// New, save and simulate only apply to the tour page.
		boolean tour = page == PAGE_TOUR;
		menu.findItem(R.id.menu_itinerary_new).setVisible(tour);
		menu.findItem(R.id.menu_save).setVisible(tour);
		menu.findItem(R.id.menu_itinerary_simulate).setVisible(tour);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The same delete item toggles delete mode on the tour page and edit (delete) mode on the
		// saved page.
		if (id == R.id.menu_delete) {
			if (page == PAGE_TOUR)
				tourAdapter.enableDeleteMode(!tourAdapter.isDeleteModeEnabled());
			else
				savedAdapter.enableEditMode(!savedAdapter.isEditModeEnabled());
		} else if (id == R.id.menu_save) {
			showSaveDialog();
		} else if (id == R.id.menu_itinerary_new) {
			newTour();
		} else if (id == R.id.menu_itinerary_simulate) {
			startTour(true);
		}
		// Every item, handled or not, is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
