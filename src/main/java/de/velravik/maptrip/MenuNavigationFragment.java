/*
 * Shows a grid of navigation quick-menu items and keeps the level on screen as a group object. A
 * click on an item with a sub group swaps that sub group in, and back swaps in the parent. A click
 * on any other item is dispatched by its group's menu id to the main-menu or route-block handler.
 * These track the action, send an Intent to the map activity or call the navigation controller,
 * and close the hosting activity. update() refreshes the current group and pushes its items into
 * the grid.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.gui.QuickMenuView;
import de.velravik.maptrip.adapter.IwMenuItem;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.map.quickmenu.QuickMenuEnum;
import de.velravik.maptrip.map.quickmenu.QuickMenuGroup;
import de.velravik.maptrip.map.quickmenu.QuickMenuGroupBlockRoute;
import de.velravik.maptrip.map.quickmenu.QuickMenuGroupNavigation;
import de.velravik.maptrip.map.quickmenu.QuickMenuItem;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

/**
 * Quick menu page with the navigation related actions.
 */
public class MenuNavigationFragment extends MenuFragment {

	/**
	 * Null unless onActivityCreated ran with an initialized API, so every use checks for null
	 * first; when it fires it hides the menu.
	 */
	private TimeoutHandler timeoutHandler;

	/**
	 * Must be set before update, getCurrentGroup or notifyBackKey run, because they use it without
	 * a null check.
	 */
	private QuickMenuGroup currentGroup;

	public MenuNavigationFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (ApiHelper.isInitialized()) {
			quickMenu = (QuickMenuView) (GridView) getView().findViewById(R.id.gridview);
			initAnimation();

			timeoutHandler = new TimeoutHandler(new TimeoutHandlerListener() {
				@Override
				public void timeout() {
					MenuNavigationFragment.this.hideMenu();
				}
			});

			quickMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// False comes back when the id matches no item or after descending into a sub
					// group, so the grid is refreshed here too.
					if (!selectClickAction(parent, (IwMenuItem) v.getTag())) {
						update();
					}

				}
			});

			// The menu always starts at the navigation top level.
			currentGroup = new QuickMenuGroupNavigation();
			update();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode) {
		// At the navigation top level the key is not consumed, so the caller handles it; at a sub
		// group it climbs to the parent and returns true; a null group is reset without a refresh
		// and the key is still not consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(!(currentGroup instanceof QuickMenuGroupNavigation)) {
				if(currentGroup == null){
					currentGroup = new QuickMenuGroupNavigation();
				}
				else {
					currentGroup = currentGroup.getParent();
					update();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only ROUTEBLOCK_MENU changes the group, with a fresh navigation group as its parent so back
	 * returns there; other ids just refresh the current group.
	 */
	public void setCurrentGroup(QuickMenuEnum groupId) {
		switch (groupId) {
			case ROUTEBLOCK_MENU:
				this.currentGroup = new QuickMenuGroupBlockRoute(new QuickMenuGroupNavigation());
				break;
			default:
				break;
		}
		update();
	}

	public QuickMenuEnum getCurrentGroup() {
		// Compares exact classes, so subclasses and any other group type yield null.
		return this.currentGroup.getClass().equals(QuickMenuGroupNavigation.class) ? QuickMenuEnum.NAVIGATION_MENU
				: this.currentGroup.getClass().equals(QuickMenuGroupBlockRoute.class) ? QuickMenuEnum.ROUTEBLOCK_MENU
						: null;
	}

	private void update() {
		this.currentGroup.update();
		// A missing grid skips the item update, but the group itself is still refreshed.
		QuickMenuView quickMenu = (QuickMenuView) (GridView) getView().findViewById(R.id.gridview);
		if (quickMenu != null) {
			quickMenu.setItemList(this.currentGroup.getItems());
		}
	}


	public void stopTimeout() {
		if (timeoutHandler != null) {
			timeoutHandler.stop();
		}
	}

	public void hideMenu() {
		stopTimeout();
		getActivity().finish();
	}

	/**
	 * Same climb as the back key but with no navigation special case; false means the current
	 * group has no parent.
	 */
	public boolean notifyBackKey() {
		if (this.currentGroup.getParent() == null) {
			return false;
		} else {
			this.currentGroup = this.currentGroup.getParent();
			update();
			return true;
		}
	}


	private boolean selectClickAction(View v, IwMenuItem item) {
		int id = item.getItemId();

		if (timeoutHandler != null) {
			timeoutHandler.stop();
		}

		// The id comes from the tag of the clicked view.
		QuickMenuItem qItem = currentGroup.getItem(id);

		if (qItem == null) {
			return false;
		} else {
			// Read before any group change, so a leaf action is chosen by the group that holds the
			// item.
			QuickMenuEnum parentId = currentGroup.getMenuId();

			if (qItem.hasSubGroup()) {
				currentGroup = qItem.getSubGroup();
				update();
					
				QuickMenuView quickMenu = (QuickMenuView) (GridView) getView().findViewById(R.id.gridview);
				if (quickMenu != null) {
					// Resets scrolling so the new list starts at its top.
					quickMenu.scrollTo(0, 0);
				}
			} else {
				switch (parentId) {
				case MAIN_MENU:
					id = handleMainMenu(id);
					break;
				case ROUTEBLOCK_MENU:
					handleRouteBlockMenu(id);
					break;
				default:
					break;
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Item ids double as block lengths; -1 removes the block, and any other id blocks that length
	 * ahead in meters.
	 */
	private void handleRouteBlockMenu(int id) {
		Statistics.Instance().trackActivity("QM_BlockRange_" + id);
		int length = id;
		if (!AppSettingsManager.Instance().isUnitSystemMeters()) {
			// With miles selected the items below 500 are yards, the others thousandths of a mile;
			// converted to meters, e.g. "100 y" becomes 91 and "1 mi" (1000) 1609.
			length = (int) (length * (id < 500 ? 0.9144 : 1.609));
		}
		// -1 removes the blocked route section again
		if (id == -1) {
			NavigationController.Instance().removeBlockedRouteAhead();
			hideMenu();
		} else {
			// A converted length of zero, e.g. id 0, blocks nothing, but the menu still closes.
			if (length > 0) {
				NavigationController.Instance().blockRouteAhead(length);
			}
			hideMenu();
		}
	}

	/**
	 * Each case launches the map activity with an extra naming the action and returns id
	 * unchanged. The companion items neither track a statistic nor close the menu; the others do
	 * both, some hiding before the launch.
	 */
	private int handleMainMenu(int id) {
		final QuickMenuEnum menu = QuickMenuEnum.getByInt(id);

		Intent intent;
		switch (menu) {
		case MI_ROUTE_OVERVIEW:
			Statistics.Instance().trackActivity("Menu_RouteOverview");
			intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
			intent.putExtra("route_overview", true);
			intent.putExtra("show_map_companion", true);
			startActivity(intent);

			hideMenu();
			break;
		case MI_SHOW_DESTINATION:
			Statistics.Instance().trackActivity("Menu_ShowDestination");
			// The next itinerary destination travels as the "show_position" extra.
			Waypoint waypoint = NavigationController.Instance().getItineraryNextDestination();
			intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
			intent.putExtra("show_position", waypoint);
			intent.putExtra("show_map_companion", true);
			startActivity(intent);

			hideMenu();
			break;

		case MI_PAUSE_FOLLOWME:
			Statistics.Instance().trackActivity("Menu_FollowMePause");
			hideMenu();
			intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
			intent.putExtra("followme_pause", true);
			startActivity(intent);
			break;
		case MI_RESUME_FOLLOWME:
			Statistics.Instance().trackActivity("Menu_FollowMeResume");
			hideMenu();
			intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
			intent.putExtra("followme_continue", true);
			startActivity(intent);
			break;

		case MI_COMPANION_MAP:
			intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
			intent.putExtra("show_map_companion", true);
			startActivity(intent);
			break;

		case MI_COMPANION_TRAFFIC:
			intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
			intent.putExtra("show_traffic_companion", true);
			startActivity(intent);
			break;

		case MI_QUIT_NAVIGATION:
			hideMenu();
			Statistics.Instance().trackActivity("Menu_StopNavigation");

			intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
			intent.putExtra("stop_navigation", true);
			startActivity(intent);
			break;

		default:
			break;
		}
		return id;
	}

}
