package de.velravik.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import de.velravik.maptripapplib.R;

/**
 * This class represents the ResourceManager for the Blaupunkt app version.
 */
public class ResourceManagerBlaupunkt extends ResourceManager {

	private Resources res = null;
	private int colorCnt = 1;

	public ResourceManagerBlaupunkt(Context context) {
		super(context);
		
		// Overrides the base timeout of 20.
		splashScreenTimeout = 3000;
		
		// get resources
		res = context.getResources();
	}

	/**
	 * @return	the layout resource id for the map fragment
	 */
	@Override
	public int getMapViewLayoutResId() {
		return R.layout.companionmap_fragment_bp;
	}
	
	/**
	 * @return	the layout resource id for the quick-menu layout
	 */
	@Override
	public int getQuickMenuLayoutResId() {
		return R.layout.quickmenu_item_blaupunkt_view;
	}
	
	/**
	 * @return	the layout resource id for the grid layout of the MainMenuActivity
	 */
	@Override
	public int getGridLayoutResId() {
		return R.layout.search_view_bp;
	}
	
	/**
	 * @return	the Typeface used for the application
	 */
	@Override
	public Typeface getFont() {
		// Unlike the base class, this does not catch exceptions, so a missing font asset throws to
		// the caller.
		return Typeface.createFromAsset(appContext.getAssets(), "fonts/linotype_medium.ttf");
	}
	
	/**
	 * Not idempotent: each call advances colorCnt, so the result depends on how many views asked
	 * before.
	 */
	@Override
	public int getListBackgroundDrawableRes() {
		// rotates the color for the next view by one color
		if(colorCnt > 16) {
			colorCnt = 1;
		}
		
		int resId = -1;
		
		switch(colorCnt++) {
			case 1:
				resId = R.drawable.selector_col_1;
				break;
				
			case 2:
				resId = R.drawable.selector_col_2;
				break;
				
			case 3:
				resId = R.drawable.selector_col_3;
				break;
				
			case 4:
				resId = R.drawable.selector_col_4;
				break;
				
			case 5:
				resId = R.drawable.selector_col_5;
				break;
				
			case 6:
				resId = R.drawable.selector_col_6;
				break;
				
			case 7:
				resId = R.drawable.selector_col_7;
				break;
				
			case 8:
				resId = R.drawable.selector_col_8;
				break;
				
			case 9:
				resId = R.drawable.selector_col_9;
				break;
				
			case 10:
				resId = R.drawable.selector_col_8;
				break;
				
			case 11:
				resId = R.drawable.selector_col_7;
				break;
				
			case 12:
				resId = R.drawable.selector_col_6;
				break;
				
			case 13:
				resId = R.drawable.selector_col_5;
				break;
				
			case 14:
				resId = R.drawable.selector_col_4;
				break;
				
			case 15:
				resId = R.drawable.selector_col_3;
				break;
				
			case 16:
				resId = R.drawable.selector_col_2;
				break;
		}
		
		return resId;
	}
}
