/*
 * Shows prepark stations in one fragment container, either as a list pager or as a single
 * waypoint's details, under a toolbar with refresh, warner-toggle and back-to-map actions.
 * Fragments are swapped there in onCreate, onNewIntent, the show-all button and list item clicks,
 * and activeFragment tracks the latest one. The activity registers with PreparkSearchManager in
 * onCreate and unregisters in onDestroy. The manager's search callbacks post to the UI thread
 * before touching the toolbar's refresh item.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.gui.TypefaceSpan;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.util.List;

/**
 * Acts as search listener, list click target and toolbar menu handler at once, so each of these
 * callbacks lands here.
 */
public class CameraPreparkActivity extends FragmentActivity implements PoiSearcherManagerListener, PreparkListFragment.OnPreparkItemClicked, Toolbar.OnMenuItemClickListener {

    /**
     * Assigned in onCreate only when Util.checkApiValid passes; updateRefreshIcon and setFontTitle
     * read it.
     */
    private Toolbar toolbar;

    /**
     * Reassigned on each swap to the fragment just put into fragment_container.
     */
    private Fragment activeFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the check fails, no layout is set and the listener is never registered, so nothing
        // below runs.
        if (Util.checkApiValid(this)) {
            setContentView(R.layout.camera_prepark_view);

            // -1 means no configured color, and the theme background stays.
            int color = ResourceManager.Instance().getActivityBackgroundColorRes();
            if(color != -1)
                getWindow().getDecorView().setBackgroundColor(color);

            toolbar = (Toolbar) findViewById(R.id.mtoolbar);
            toolbar.setClickable(true);
            toolbar.setNavigationIcon(R.drawable.ic_logo_prepark);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CameraPreparkActivity.this, MaptripApplication.getMapActivity());
                    // CLEAR_TOP brings an existing map activity forward and finishes the
                    // activities above it instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    CameraPreparkActivity.this.startActivity(intent);
                }
            });
            // The listener is set and the menu inflated before the warner item is looked up
            // further down.
            toolbar.setOnMenuItemClickListener(this);
            toolbar.inflateMenu(R.menu.prepark);
            toolbar.showOverflowMenu();
            String title = getString(R.string.poi_prepark);
            if(ResourceManager.Instance().isActivityTitleUpperCase()) {
                title = title.toUpperCase();
            }

            setFontTitle(title);

            // A layout without fragment_container gets no fragment at all.
            if (findViewById(R.id.fragment_container) != null) {

                // On recreation the fragment manager restores the old fragment, so a replace is
                // only done on a fresh start.
                if (savedInstanceState == null) {
                    Waypoint waypoint_selected = null;
                    // A "waypoint" extra opens that station's details; otherwise the list pager is
                    // shown.
                    if (getIntent().hasExtra("waypoint")) {
                        waypoint_selected = (Waypoint) getIntent().getExtras().getParcelable("waypoint");
                    }
                    if(waypoint_selected != null) {
                        activeFragment = PoiDetailDlgFragment.Instance(waypoint_selected);
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, activeFragment).commit();
                        ((PoiDetailDlgFragment) activeFragment).showButtonShowAll();
                    } else {
                        activeFragment = new PreparkListViewPagerFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, activeFragment).commit();
                    }
                }
            }

            // The warner item's checkbox icon mirrors the stored setting when the screen opens.
            MenuItem item = toolbar.getMenu().findItem(R.id.menu_warner);
            if(item != null) {
                if (AppSettingsManager.Instance().isPreparkStationWarner()) {
                    item.setIcon(R.drawable.ic_settings_checkbox_on);
                }else {
                    item.setIcon(R.drawable.ic_settings_checkbox_off);
                }
            }

            // Paired with removeListener in onDestroy so the manager stops calling into a
            // destroyed activity.
            PreparkSearchManager.Instance().addListener(this);

            // An empty cache starts a search. On recreation with a waypoint extra, only the
            // activeFragment reference is rebuilt and no transaction is committed, so the
            // container keeps the restored fragment.
            if (PreparkSearchManager.Instance().getAllWaypoints().isEmpty()) {
                searchPrepark();
            } else if(savedInstanceState != null && getIntent().hasExtra("waypoint")) {
                Waypoint waypoint_selected = (Waypoint) getIntent().getExtras().getParcelable("waypoint");
                activeFragment = PoiDetailDlgFragment.Instance(waypoint_selected);
                ((PoiDetailDlgFragment) activeFragment).showButtonShowAll();
            }
        }
    }

    /**
     * While the manager searches, the refresh item shows an indeterminate progress view; otherwise
     * its normal icon returns. It touches views, so callers reach it on the UI thread.
     */
    private void updateRefreshIcon() {
        MenuItem item = toolbar.getMenu().findItem(R.id.menu_update);
        Log.i("CameraPreparkActivity", "updateRefreshIcon isSearching " + PreparkSearchManager.Instance().isSearching());
        if (item != null) {
            if (PreparkSearchManager.Instance().isSearching()) {
                MenuItemCompat.setActionView(item, R.layout.actionbar_indeterminate_progress);
            } else {
                MenuItemCompat.setActionView(item, null);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras rather than the launching
        // intent's.
        setIntent(intent);
        // A detail view replaces the container without a back stack entry, while the list is
        // pushed so back returns to the previous fragment.
        if (getIntent().hasExtra("waypoint")) {
            Waypoint waypoint_selected = (Waypoint) getIntent().getExtras().getParcelable("waypoint");
            activeFragment = PoiDetailDlgFragment.Instance(waypoint_selected);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, activeFragment).commit();
        } else {
            activeFragment = new PreparkListViewPagerFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, activeFragment).addToBackStack(null).commit();
        }
    }

    /**
     * The icon is refreshed right after starting so progress appears at once, before any callback
     * arrives.
     */
    private void searchPrepark() {
        PreparkSearchManager.Instance().searchNow();
        updateRefreshIcon();
    }

    @Override
    public void onResume() {

        Statistics.Instance().trackActivity("Coordinate");

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop(){
        Statistics.Instance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        PreparkSearchManager.Instance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Before normal back handling, periodic searching restarts if a manual search had
        // interrupted it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) ) {
            // Restart search when going back
            if(PreparkSearchManager.Instance().wasManualSearchActive())
                PreparkSearchManager.Instance().startSearchingPeriodically();
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onNewPois(boolean alongRoute, PoiCategory cat) {
        Log.i("CameraPreparkActivity", "onNewPrepark isSearching " + FuelStationSearchManager.Instance().isSearching());
        // Search callbacks may arrive off the UI thread, so the icon update is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRefreshIcon();
            }
        });
    }

    @Override
    public void onPoiSearchError(final ApiError retVal) {
        Log.i("CameraPreparkActivity", "onPreparkSearchError isSearching " + PreparkSearchManager.Instance().isSearching());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRefreshIcon();
            }
        });
    }

    @Override
    public void onPoiSearchStarted() {
        Log.i("CameraPreparkActivity", "onPreparkSearchStarted isSearching " + PreparkSearchManager.Instance().isSearching());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRefreshIcon();
            }
        });
    }

    /**
     * Passed stations need no action on this screen.
     */
    @Override
    public void onPassedPois(List<Waypoint> passedWaypoints) {}

    /**
     * The public (View) signature fits an android:onClick handler. The list is pushed onto the
     * back stack so back returns to the detail view.
     */
    public void onButtonShowAllClicked(View view) {
        activeFragment = new PreparkListViewPagerFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, activeFragment).addToBackStack(null).commit();
    }

    @Override
    public void onPreparkItemClicked(Waypoint waypoint) {
        // Pushed onto the back stack so back returns from the details to the list.
        activeFragment = PoiDetailDlgFragment.Instance(waypoint);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, activeFragment).addToBackStack(null).commit();
    }

    /**
     * Styles the whole title with the configured font when one is set, and with an absolute size
     * when the dimension resolves to a positive pixel value. For example, 20.7 px is cut to 20 by
     * the int cast. A failed lookup leaves -1 and no size span.
     */
    public void setFontTitle(CharSequence title) {
        String font = ResourceManager.Instance().getActionBarFont();

        SpannableString s = new SpannableString(title);
        int textSize = -1;
        try {
            textSize = (int)getResources().getDimension(R.dimen.actionbar_text_size);
        }
        catch(Exception e) {

        }
        if(font != null)
            s.setSpan(new TypefaceSpan(this, font), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(textSize > 0)
            s.setSpan(new AbsoluteSizeSpan(textSize), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(toolbar != null)
            toolbar.setTitle(s);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Refresh starts a search at once and shows the progress view.
        if(item.getItemId() == R.id.menu_update){
            searchPrepark();
        }else if(item.getItemId() == R.id.menu_warner){
            // The new state is the stored one inverted; it is saved, passed to the search manager
            // and shown on the icon.
            boolean warnerEnabled =false ;
            if (!AppSettingsManager.Instance().isPreparkStationWarner()) {
                warnerEnabled = true;
            }
            AppSettingsManager.Instance().setPreparkStationWarner(warnerEnabled);
            PreparkSearchManager.Instance().setWarnerEnabled(warnerEnabled);
            if (warnerEnabled) {
                item.setIcon(R.drawable.ic_settings_checkbox_on);
            }else {
                item.setIcon(R.drawable.ic_settings_checkbox_off);
            }

        }   else if(item.getItemId() == android.R.id.home){

            // Restart search when going back
            if(FuelStationSearchManager.Instance().wasManualSearchActive())
                FuelStationSearchManager.Instance().startSearchingPeriodically();

            // Returns to the map the same way the navigation icon does.
            Intent intent = new Intent(CameraPreparkActivity.this, MaptripApplication.getMapActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Every item, known or not, is reported as handled.
        return true;
    }

    @Override
    public void startActivity(Intent intent)
    {
        // On API 16 and later each intent, including the map intents above, goes through
        // Util.startActivityAnimation instead of the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            Util.startActivityAnimation(this, intent);
        else
            super.startActivity(intent);
    }

}
