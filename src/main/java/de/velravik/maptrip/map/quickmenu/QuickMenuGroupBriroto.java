package de.velravik.maptrip.map.quickmenu;

import de.velravik.external.briroto.BrirotoHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;

/**
 * The parent menu group for all Briroto menu items.
 */
public class QuickMenuGroupBriroto extends QuickMenuGroup {

	/**
	 * Adds nothing when the feature is missing, leaving an empty group; with Briroto active it
	 * offers expire and extend items, otherwise only send.
	 */
	public QuickMenuGroupBriroto(QuickMenuGroup parent) {
		super(parent);
		boolean isBrirotoAvailable = FeatureManager.Instance().hasFeature(Feature.BRIROTO);
		if (isBrirotoAvailable) {
			// briroto active?
			if(BrirotoHelper.getInstance().isBrirotoActive()) {
				// Every item passes MI_BRIROTO_SEND, so in tile layout all of them get
				// selector_col_1 and the other switch cases are never used by this constructor.
				itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_BRIROTO_EXPIRE.getId(), R.string.briroto_expire, R.drawable.ic_menu_briroto, getBackgroundColorForItem(QuickMenuEnum.MI_BRIROTO_SEND)));
				itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_BRIROTO_PLUS15MIN.getId(), R.string.briroto_plus15min, R.drawable.ic_menu_briroto, getBackgroundColorForItem(QuickMenuEnum.MI_BRIROTO_SEND)));
				itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_BRIROTO_PLUS30MIN.getId(), R.string.briroto_plus30min, R.drawable.ic_menu_briroto, getBackgroundColorForItem(QuickMenuEnum.MI_BRIROTO_SEND)));
				itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_BRIROTO_PLUS60MIN.getId(), R.string.briroto_plus60min, R.drawable.ic_menu_briroto, getBackgroundColorForItem(QuickMenuEnum.MI_BRIROTO_SEND)));

			} else {
				itemList.add(new QuickMenuItem(this, null, QuickMenuEnum.MI_BRIROTO_SEND.getId(), R.string.briroto_send, R.drawable.ic_menu_briroto, getBackgroundColorForItem(QuickMenuEnum.MI_BRIROTO_SEND)));
			}
		}
	}

	@Override
	public QuickMenuEnum getMenuId() {
		return QuickMenuEnum.BRIROTO_MENU;
	}

	@Override
	public void update() {
	}

	@Override
	protected boolean skipItem(QuickMenuItem item) {
		return false;
	}

	/**
	 * Resolves the drawable which should be used for the given menu item.
	 *
	 * @param id
	 *            id of the menu item to get the drawable for
	 * @return the drawable, or -1 if none
	 */
	private int getBackgroundColorForItem(QuickMenuEnum id) {
		AppVersion appVersion = MaptripApplication.getAppVersion();
		int color = -1;

		if(ResourceManager.Instance().useCircleMenuLayout()) {
			color = R.drawable.selector_circle_2;	// selector for circle layout
		} else if ((appVersion == AppVersion.BLAUPUNKT) || (ResourceManager.Instance().useTileLayout())) {
			switch (id) {
			case MI_BRIROTO_SEND:
				color = R.drawable.selector_col_1;		// 1
				break;
			case MI_BRIROTO_PLUS15MIN:
				color = R.drawable.selector_col_3;		// 3
				break;
			case MI_BRIROTO_PLUS30MIN:
				color = R.drawable.selector_col_4;		// 4
				break;
			case MI_BRIROTO_PLUS60MIN:
				color = R.drawable.selector_col_5;		// 5
				break;
			case MI_BRIROTO_EXPIRE:
				color = R.drawable.selector_col_9;		// 9
				break;
			default:
				color = -1;
				break;
			}
		}
		return color;
	}

}
