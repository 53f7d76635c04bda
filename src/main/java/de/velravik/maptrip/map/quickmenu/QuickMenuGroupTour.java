/*
 * Holds a fixed submenu with two itinerary entries, new and load. It creates them once in its
 * constructor. Because update() does nothing and skipItem() never hides anything, both entries
 * stay visible for the group's lifetime.
 */
package de.velravik.maptrip.map.quickmenu;

import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;

public class QuickMenuGroupTour extends QuickMenuGroup {

    /**
     * This single-argument constructor is the form QuickMenuItem.getSubGroup() looks up by
     * reflection, so its signature must stay as is for the group to be openable as a subgroup.
     */
    public QuickMenuGroupTour(QuickMenuGroup parent) {
        super(parent);
        itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_ITINERARY_NEW.getId(), R.string.menu_itinerary_new, R.drawable.ic_menu_itinerary, getBackgroundColorForItem(QuickMenuEnum.MI_ITINERARY_NEW)));
        itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_ITINERARY_LOAD.getId(), R.string.menu_itinerary_load, R.drawable.ic_menu_itinerary, getBackgroundColorForItem(QuickMenuEnum.MI_ITINERARY_LOAD)));
    }

    @Override
    public QuickMenuEnum getMenuId() {
        return QuickMenuEnum.TOUR_MENU;
    }

    @Override
    public void update() {
        // Noop
    }

    @Override
    protected boolean skipItem(QuickMenuItem item) {
        return false;
    }

    /**
     * The app version is read on each call rather than cached. The circle layout yields one shared
     * selector, the tile or version branch gives each item its own, and all other cases give -1.
     */
    private int getBackgroundColorForItem(QuickMenuEnum id) {
        int resource = -1;
        AppVersion appVersion = MaptripApplication.getAppVersion();
        if (ResourceManager.Instance().useCircleMenuLayout())
                resource = R.drawable.selector_circle_1;
        else if(appVersion == AppVersion.BLAUPUNKT || ResourceManager.Instance().useTileLayout()) {
            switch (id) {
                case MI_ITINERARY_NEW:
                    resource = R.drawable.selector_col_1;
                    break;
                case MI_ITINERARY_LOAD:
                    resource = R.drawable.selector_col_9;
                    break;
            }
        }

        return resource;
    }
}
