/*
 * Menu screen: a ViewPager fed by MenuPagerAdapter, linked to a TabPageIndicator whose background
 * follows the selected page's colour. Key presses go first to the visible MenuFragment, then to
 * the dispatcher return, then to the default handling. leaveBrirotoMenu lets outside code pull the
 * "more" page out of its sharing sub-menu on the UI thread.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.viewpagerindicator.TabPageIndicator;

import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

/**
 * The menu reached from the map: a pager with the main, "more" and navigation menu pages of the
 * MenuPagerAdapter under a tab indicator coloured per page.
 */
public class MenuActivity extends AppActivity {

	private MenuPagerAdapter adapter;
	private ViewPager pager;
	private TabPageIndicator indicator;
	/**
	 * Opened from the dispatcher's navigate buttons: back then returns to the dispatcher.
	 */
	private boolean fromDispatcher = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Without a valid API no views are set up, and pager and adapter stay null; onKeyDown and
		// leaveBrirotoMenu check for that.
		if (Util.checkApiValid(this)) {
			setContentView(R.layout.menu_view);
			setLogo(ActivityName.MENU);
			fromDispatcher = getIntent().getBooleanExtra("navigate_from_dispatcher", false);

			adapter = new MenuPagerAdapter(getSupportFragmentManager(), this);
			pager = (ViewPager) findViewById(R.id.menu_pager);
			pager.setAdapter(adapter);
			indicator = (TabPageIndicator) findViewById(R.id.menu_indicator);
			indicator.setViewPager(pager);
			indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					showTabColor(position);
				}
			});
			// The first page gets its colour here, because the page listener only fires on later
			// page changes.
			showTabColor(0);
		}
	}

	private void showTabColor(int position) {
		// getColor(position) yields a colour resource id, which is resolved to a colour here.
		indicator.setBackgroundColor(getResources().getColor(adapter.getColor(position)));
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("Menu");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	/**
	 * Gives the key to the visible page first (back leaves a sub-menu there).
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every page of the adapter must be a MenuFragment, or this cast fails; a consumed key
		// stops all further handling.
		if (pager != null && ((MenuFragment) adapter.getItem(pager.getCurrentItem())).onKeyDown(keyCode)) {
			return true;
		}
		// Back opens the map with "restart_dispatcher" through CLEAR_TOP, instead of just closing
		// the menu.
		if (keyCode == KeyEvent.KEYCODE_BACK && fromDispatcher) {
			Intent intent = new Intent(this, MaptripApplication.getMapActivity());
			intent.putExtra("restart_dispatcher", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called after the location-sharing invite was handed to the share chooser: the "more" page
	 * goes back from the sharing sub-menu.
	 */
	public void leaveBrirotoMenu() {
		// Run on the UI thread because the pages' views may only be changed there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// adapter is checked on every pass, since it is null when onCreate returned early.
				for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
					if (adapter.getItem(i) instanceof MenuMoreFragment) {
						((MenuMoreFragment) adapter.getItem(i)).leaveBrirotoMenu();
					}
				}
			}
		});
	}
}
