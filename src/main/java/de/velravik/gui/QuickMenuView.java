/*
 * Grid of quick-menu entries backed by an IwMenuItemAdapter, whose item layout comes from
 * ResourceManager or from a fixed layout in the editor preview. Items, item size and refreshes all
 * go through the adapter. When the app was started through MySpin, icon and text scale factors
 * divided by the display density are set on each item before the list reaches the adapter.
 */
package de.velravik.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.GridView;

import de.velravik.external.myspin.MySpinHelper;
import de.velravik.maptrip.adapter.IwMenuItem;
import de.velravik.maptrip.adapter.IwMenuItemAdapter;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.KeyHandling;

import java.util.List;

public class QuickMenuView extends GridView {
	
	private Context context;
	
	private IwMenuItemAdapter adapter;
	
	public QuickMenuView(Context context) {
		super(context);
		init(context);
	}

	public QuickMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public QuickMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context c) {
		this.context = c;
		
		int resId;
		if(isInEditMode()) {
			resId = R.layout.quickmenu_item_maptrip_view;
		} else {
			resId = ResourceManager.Instance().getQuickMenuLayoutResId();
		}
		
		adapter = new IwMenuItemAdapter(context, resId);
		
		setAdapter(adapter);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When KeyHandling consumes the event as left/right list navigation, the event is reported
		// as handled and the grid's own key handling is skipped; otherwise the grid dispatches it
		// normally.
		final boolean handling = 
				!KeyHandling.handleLeftRightListNavigation(event, this, true);
		
		return handling ? 
				super.dispatchKeyEvent(event) 
				: true;
	}
	
	public void setItemList(List<IwMenuItem> itemList) {
		
		if (MySpinHelper.Instance().isStartedByMySpin() && itemList != null) {
			for (IwMenuItem m : itemList) {
				// Dividing by the density factor scales against display density; for example, a
				// factor of 2 gives 0.6 for icons and 0.375 for text.
				m.iconResizeFactor = (1.2f / SystemManager.Instance().getDisplayDensityFactor());
				m.textResizeFactor = (0.75f / SystemManager.Instance().getDisplayDensityFactor());
			}
		}
		
		// A null list skips the scaling but is still passed to the adapter.
		this.adapter.setItemList(itemList);
		this.adapter.notifyDataSetChanged();
	}
	
	/**
	 * Redraws the rows from the current list, for when item objects changed without a new list
	 * being set.
	 */
	public void reload() {
		this.adapter.notifyDataSetChanged();
	}
	
	public void setItemSize(int width, int height) {
	    if(adapter != null) {
	        adapter.setItemSize(width, height);
	    }
	}
}
