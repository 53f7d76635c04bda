/*
 * Shows one of two screens in the same activity, chosen by the intent: a grid of destination
 * sources, or the sub-categories of the POI category passed as "poi_category". Grid taps start the
 * matching search screen. The POI entry starts this activity again with the top-level category,
 * and each sub-category tap starts it again one level deeper, so the category tree is walked by
 * stacking instances. Tapping a category row opens a dialog of reference points; the choice starts
 * the POI list or a city search and passes the category and the mode value on.
 */
package de.velravik.maptrip;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.QuickMenuView;
import de.velravik.maptrip.adapter.IwMenuItem;
import de.velravik.maptrip.adapter.PoiCategoryListAdapter;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.SearchPoiEnum;
import de.velravik.maptrip.map.quickmenu.QuickMenuEnum;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Globals;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry to the destination searches. Without extras a grid of the destination sources (address,
 * POI, history, favourites, contacts, coordinates, map); with "favorite" it serves adding a
 * favourite. With "poi_category" it lists that category's sub-categories; a chosen category is
 * searched around the reference point the user picks (PoiListActivity, or an address search
 * for "in a city").
 */
public class SearchActivity extends AppActivity {

	/**
	 * Set in createPoiCategoryList and read by the row click listener; on the source grid it stays
	 * null and no click reads it.
	 */
	private PoiCategoryListAdapter poiAdapter;

	/**
	 * The address search for the geocoding site: onboard, structured offboard or free-text
	 * offboard.
	 */
	static Class<?> getAddressSearchActivity() {
		// Onboard geocoding always uses the onboard search; the feature flag only chooses between
		// the two offboard screens.
		if (ApiHelper.Instance().getGeocodingInit() == ComputationSite.ONBOARD) {
			return SearchAddressActivity.class;
		}
		return FeatureManager.Instance().hasFeature(Feature.GECO_OFFBOARD_STRUCTURED)
				? SearchAddressActivityOffboardStructured.class : SearchAddressActivityOffboard.class;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// When the check fails, neither screen is built and no background colour is applied.
		if (!Util.checkApiValid(this)) {
			return;
		}
		// The extra alone decides the screen: any category, including the top-level one sent by
		// the POI source, gives the category list; no extra gives the source grid.
		PoiCategory parent = (PoiCategory) getIntent().getParcelableExtra("poi_category");
		if (parent != null) {
			createPoiCategoryList(parent);
		} else {
			createSourceGrid();
		}
		// -1 means no background colour is configured, and the window keeps its theme background.
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);
	}

	private void createSourceGrid() {
		setContentView(ResourceManager.Instance().getGridLayoutResId());
		setLogo(ActivityName.ADDRESS);
		setTitle(getString(R.string.search_title));

		List<IwMenuItem> items = new ArrayList<IwMenuItem>();
		items.add(new IwMenuItem(QuickMenuEnum.MI_ADDRESS.getId(), R.string.menu_address, R.drawable.ic_menu_address));
		// The POI source is only offered when the POI computation site is not NONE, so MI_POI
		// cannot be tapped without a POI setup.
		if (ApiHelper.Instance().getPoiInit() != ComputationSite.NONE) {
			items.add(new IwMenuItem(QuickMenuEnum.MI_POI.getId(), R.string.menu_poi, R.drawable.ic_menu_poi));
		}
		items.add(new IwMenuItem(QuickMenuEnum.MI_HISTORY.getId(), R.string.menu_history, R.drawable.ic_menu_history));
		// a new favourite is not picked from the favourites
		if (!getIntent().getBooleanExtra("favorite", false)) {
			items.add(new IwMenuItem(QuickMenuEnum.MI_FAVORITES.getId(), R.string.menu_favorites, R.drawable.ic_menu_fav));
		}
		items.add(new IwMenuItem(QuickMenuEnum.MI_CONTACTS.getId(), R.string.menu_contacts, R.drawable.ic_menu_contacts));
		items.add(new IwMenuItem(QuickMenuEnum.MI_COORDINATE.getId(), R.string.menu_coordinate, R.drawable.ic_menu_coordinates));
		items.add(new IwMenuItem(QuickMenuEnum.MI_SELECT_POSITION.getId(), R.string.menu_select_position, R.drawable.ic_menu_select_position));

		// Each cell carries its IwMenuItem as view tag, and the click maps that item id back to a
		// QuickMenuEnum. The position is never used, because it shifts when POI or favourites are
		// left out.
		QuickMenuView grid = (QuickMenuView) findViewById(R.id.gridview);
		grid.setItemList(items);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onSourceClicked(QuickMenuEnum.getByInt(((IwMenuItem) v.getTag()).getItemId()));
			}
		});
	}

	private void onSourceClicked(QuickMenuEnum source) {
		Intent intent;
		// Each source only picks the target intent; the single startActivity at the end starts it
		// for every case.
		switch (source) {
		case MI_ADDRESS:
			intent = new Intent(this, getAddressSearchActivity());
			break;
		case MI_POI:
			// The POI source reuses this activity with the top-level category, so onCreate builds
			// the category list instead of the grid.
			intent = new Intent(this, SearchActivity.class);
			intent.putExtra("poi_category", PoiCategory.getToplevelCategory());
			break;
		case MI_HISTORY:
			intent = new Intent(this, RecentDestinationActivity.class);
			break;
		case MI_FAVORITES:
			intent = new Intent(this, FavoritesActivity.class);
			break;
		case MI_CONTACTS:
			intent = new Intent(this, ContactsActivity.class);
			break;
		case MI_COORDINATE:
			intent = new Intent(this, CoordinateActivity.class);
			break;
		// Of the items the grid adds, only MI_SELECT_POSITION reaches this branch.
		default:
			// pick the position on the map; the map hands it on like a search result
			intent = new Intent(this, MaptripApplication.getMapActivity());
			// The global flags pick the selection extra: adding a favourite takes precedence over
			// adding a stopover, and with neither flag the plain map destination selection is
			// used.
			intent.putExtra(Globals.ADD_NEW_FAVORITE ? "select_map_destination_favorite"
					: Globals.ADD_NEW_STOPOVER ? "select_map_destination_itinerary" : "select_map_destination", true);
			intent.putExtra("show_map_companion", true);
			break;
		}
		startActivity(intent);
	}

	private void createPoiCategoryList(PoiCategory parent) {
		setContentView(R.layout.list_view);
		setLogo(ActivityName.POI);
		// The top-level category gets the generic POI title; deeper levels show their own category
		// name.
		setTitle(parent.equals(PoiCategory.getToplevelCategory()) ? getString(R.string.menu_poi)
				: PoiCategoryHelper.getPoiCategoryName(parent));

		List<PoiCategory> categories = new ArrayList<PoiCategory>();
		// The sub-categories are copied element by element into the list the adapter is built
		// with.
		for (PoiCategory cat : parent.getSubCategories()) {
			categories.add(cat);
		}
		// With NO_CHECKBOX, the checkbox callbacks below do nothing and report every category as
		// unchecked; only the sub-category callback acts.
		poiAdapter = new PoiCategoryListAdapter(this, categories, PoiCategoryListAdapter.PoiListMode.NO_CHECKBOX,
				new PoiCategoryListAdapter.PoiCategoryAdapterListener() {
					@Override
					public void onAllItemsChecked(PoiCategoryListAdapter adapter, boolean isChecked, List<PoiCategory> catList) {
					}

					@Override
					public void onCheckBoxClicked(PoiCategory category, boolean hasSubCategory, boolean isChecked) {
					}

					@Override
					public void onSubCategoryClicked(PoiCategory category) {
						// A new instance for the tapped category, stacked on this one, so back
						// returns to the parent level.
						Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
						intent.putExtra("poi_category", category);
						startActivity(intent);
					}

					@Override
					public boolean onIsCheckboxChecked(PoiCategory category) {
						return false;
					}
				});
		poiAdapter.setBackgroundId(ResourceManager.Instance().getColorSetForActivity(ActivityName.POI));

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(poiAdapter);
		// A row tap searches the category itself, while the adapter's sub-category callback
		// descends into it.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooseReferencePoint(poiAdapter.getItem(position));
			}
		});
	}

	/**
	 * Asks where to search the category: around the own position, in a city, and while guiding
	 * also along the route or near the destination.
	 */
	private void chooseReferencePoint(final PoiCategory category) {
		// The order is fixed: own position first, the two route-based modes only during route
		// guidance, and city last. The dialog index maps straight back into this list. Example:
		// while guiding, index 3 is AROUND_CITY; without guidance the same mode is index 1.
		final List<SearchPoiEnum> modes = new ArrayList<SearchPoiEnum>();
		modes.add(SearchPoiEnum.AROUND_OWN_POSITION);
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
			modes.add(SearchPoiEnum.ALONG_ROUTE);
			modes.add(SearchPoiEnum.AROUND_DESTINATION);
		}
		modes.add(SearchPoiEnum.AROUND_CITY);

		CharSequence[] labels = new CharSequence[modes.size()];
		for (int i = 0; i < labels.length; i++) {
			// The labels are built in the same order as modes; AROUND_OWN_POSITION takes the
			// default label.
			switch (modes.get(i)) {
			case ALONG_ROUTE:
				labels[i] = getString(R.string.poi_search_along_route);
				break;
			case AROUND_DESTINATION:
				labels[i] = getString(R.string.poi_search_near_destination);
				break;
			case AROUND_CITY:
				labels[i] = getString(R.string.poi_search_in_city);
				break;
			default:
				labels[i] = getString(R.string.poi_search_around_position);
				break;
			}
		}
		AlertDialogBuilderFactory.createAlertDialog(this)
				.setTitle(PoiCategoryHelper.getPoiCategoryName(category))
				.setSingleChoiceItems(labels, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// which is the index of the tapped label, and that equals the index in
						// modes because both arrays share one order.
						SearchPoiEnum mode = modes.get(which);
						Statistics.Instance().trackActivity("Poi_" + mode);
						// in a city: an address search that hands POI searches on (not the free-text
						// one) asks for the city, then starts the POI list
						Class<?> next = PoiListActivity.class;
						if (mode == SearchPoiEnum.AROUND_CITY) {
							next = ApiHelper.Instance().getGeocodingInit() == ComputationSite.ONBOARD
									? SearchAddressActivity.class : SearchAddressActivityOffboardStructured.class;
						}
						Intent intent = new Intent(SearchActivity.this, next);
						// The key is "poi_categories", which differs from the "poi_category" extra
						// this activity reads itself.
						intent.putExtra("poi_categories", category);
						intent.putExtra("poi_search_mode", mode.getValue());
						startActivity(intent);
					}
				}).show();
	}

	@Override
	public void onResume() {
		// Tracked on every resume, before the super call, and paired with Statistics.onStop in
		// onStop.
		Statistics.Instance().trackActivity("Search");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}
}
