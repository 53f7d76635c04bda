/*
 * Builds the root quick menu shown during navigation. update() snapshots route guidance, route
 * calculation, offboard route, destination and follow-me state from the controllers into fields.
 * It then rebuilds itemList from scratch. skipItem() reads only those snapshot fields to hide
 * entries, so update() must run before items are filtered, or the decisions reflect stale state.
 * Backgrounds come from getBackgroundColorForItem, which depends on the menu layout and app
 * version.
 */
package de.velravik.maptrip.map.quickmenu;

import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;

public class QuickMenuGroupNavigation extends QuickMenuGroup {

    /**
     * Flags below are written only by update() and read by skipItem(); they hold state as of the
     * last update() call.
     */
    private boolean isNavOffboard;
    private boolean destinationSet;
    private boolean inNavigation;
    private boolean routeCalculating;
    private boolean isFollowMeNavigationActive;
    private boolean isFollowMeNavigationPaused;
    private boolean isCompanionMapActive;
    private AppVersion appVersion = MaptripApplication.getAppVersion();

    /**
     * A null parent makes this the top of the menu hierarchy, matching getParent() returning null.
     */
    public QuickMenuGroupNavigation() {
        super(null);
    }

    @Override
    public QuickMenuEnum getMenuId() {
        return QuickMenuEnum.MAIN_MENU;
    }

    @Override
    public QuickMenuGroup getParent() {
        return null;
    }

    @Override
    public void update() {
        destinationSet = NavigationController.Instance().getCurrentDestination() != null;
        inNavigation = NavigationController.Instance().isRouteGuidanceActive();
        routeCalculating = NavigationController.Instance().isRouteCalculating();
        isNavOffboard = NavigationController.Instance().isOffboardRoute();
        isFollowMeNavigationActive = FollowMeController.Instance().isRouteGuidanceActive();
        isFollowMeNavigationPaused = FollowMeController.Instance().isFollowMeNavigationPaused();

        isCompanionMapActive = AppSettingsManager.Instance().getActiveCompanion() == FragmentType.MAPFRAGMENT;

        // Clearing first prevents repeated update() calls from stacking duplicate items. Every
        // candidate is always added and visibility is left to skipItem().
        itemList.clear();
        itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_QUIT_NAVIGATION.getId(), R.string.menu_quit_guidance, R.drawable.ic_menu_stop_navigation, getBackgroundColorForItem(QuickMenuEnum.MI_QUIT_NAVIGATION)));
        itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_PAUSE_FOLLOWME.getId(), R.string.menu_pause_followme_navigation, R.drawable.ic_menu_followme_stop, getBackgroundColorForItem(QuickMenuEnum.MI_PAUSE_FOLLOWME)));
        itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_RESUME_FOLLOWME.getId(), R.string.menu_resume_followme_navigation, R.drawable.ic_menu_followme_resume, getBackgroundColorForItem(QuickMenuEnum.MI_RESUME_FOLLOWME)));
        itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_ROUTE_OVERVIEW.getId(), R.string.menu_route_overview, R.drawable.ic_menu_route_overview, getBackgroundColorForItem(QuickMenuEnum.MI_ROUTE_OVERVIEW)));
        // Only this item carries a subgroup class; opening it builds a QuickMenuGroupBlockRoute
        // through QuickMenuItem.getSubGroup().
        itemList.add(new QuickMenuItem(this, QuickMenuGroupBlockRoute.class, QuickMenuEnum.MI_BLOCK_RANGE.getId(), R.string.menu_block_range, R.drawable.ic_menu_blockroute, getBackgroundColorForItem(QuickMenuEnum.MI_BLOCK_RANGE)));
        itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_SHOW_DESTINATION.getId(), R.string.menu_show_destination, R.drawable.ic_menu_show_destination, getBackgroundColorForItem(QuickMenuEnum.MI_SHOW_DESTINATION)));

        // On devices without touch that have the traffic companion feature, one toggle to the
        // other companion is offered: traffic when the map is active, map when traffic is active.
        // Any other companion adds nothing.
        if(!AppSettingsManager.Instance().isTouchAvailable() && FeatureManager.Instance().hasFeature(Feature.COMP_TRAFFIC)){
            FragmentType comp = AppSettingsManager.Instance().getActiveCompanion();

            if(comp == FragmentType.MAPFRAGMENT){
                itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_COMPANION_TRAFFIC.getId(), R.string.menu_comp_traffic, R.drawable.ic_menu_config, getBackgroundColorForItem(QuickMenuEnum.MI_COMPANION_TRAFFIC)));
            } else if(comp == FragmentType.TRAFFICFRAGMENT){
                itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_COMPANION_MAP.getId(), R.string.menu_comp_map, R.drawable.ic_menu_config, getBackgroundColorForItem(QuickMenuEnum.MI_COMPANION_MAP)));
            }
        }
    }

    /**
     * Returns -1 when neither layout applies. It also returns -1 for items outside the switch,
     * such as the follow-me and companion entries, when the tile or version branch is taken. The
     * circle layout uses one selector for every item.
     */
    private int getBackgroundColorForItem(QuickMenuEnum id) {
        int resource = -1;
        if (ResourceManager.Instance().useCircleMenuLayout())
                resource = R.drawable.selector_circle_3;
        else if(appVersion == AppVersion.BLAUPUNKT || ResourceManager.Instance().useTileLayout()) {
            switch (id) {
                case MI_QUIT_NAVIGATION:
                    resource = R.drawable.selector_col_4;
                    break;
                case MI_ROUTE_OVERVIEW:
                    resource = R.drawable.selector_col_9;
                    break;
                case MI_BLOCK_RANGE:
                    resource = R.drawable.selector_col_5;
                    break;
                case MI_SHOW_DESTINATION:
                    resource = R.drawable.selector_col_6;
                    break;
            }
        }

        return resource;
    }

    @Override
    protected boolean skipItem(QuickMenuItem item) {
        // Example with follow-me active and not paused, and no guidance or calculation:
        // SHOW_DESTINATION and BLOCK_RANGE are hidden, RESUME is hidden because not paused,
        // leaving QUIT, PAUSE and ROUTE_OVERVIEW. When idle with no destination, every navigation
        // item is hidden; a destination alone brings back SHOW_DESTINATION.
        QuickMenuEnum m = QuickMenuEnum.getByInt(item.getItemId());
        return ((isNavOffboard && m == QuickMenuEnum.MI_BLOCK_RANGE)
                || (!inNavigation && !isFollowMeNavigationActive && (
                    m == QuickMenuEnum.MI_ROUTE_OVERVIEW
                    || (!destinationSet && m == QuickMenuEnum.MI_SHOW_DESTINATION)
                    || m == QuickMenuEnum.MI_BLOCK_RANGE))
                || (isFollowMeNavigationActive && (m == QuickMenuEnum.MI_SHOW_DESTINATION || m == QuickMenuEnum.MI_BLOCK_RANGE))
                || (!inNavigation && !routeCalculating && !isFollowMeNavigationActive && m == QuickMenuEnum.MI_QUIT_NAVIGATION)
                || ((inNavigation || routeCalculating) && m == QuickMenuEnum.MI_RESUME_FOLLOWME)
                || (!isFollowMeNavigationActive ? (m == QuickMenuEnum.MI_PAUSE_FOLLOWME) : (m == QuickMenuEnum.MI_BLOCK_RANGE))
                || (!isFollowMeNavigationPaused && m == QuickMenuEnum.MI_RESUME_FOLLOWME)
        );
    }
}
