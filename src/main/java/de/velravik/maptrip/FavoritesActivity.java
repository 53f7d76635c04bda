/*
 * Shows the stored favorites in a list and lets the user open, edit or delete them. onCreate fills
 * a WaypointItemAdapter from Favorite's iterator and wraps it in a ContextualUndoAdapter so a
 * swipe can remove an entry. Every removal deletes by position from the Favorite store and then
 * rebuilds the adapter from the store, so list positions keep matching store positions. The
 * options menu sets lastActionPressed and the adapter's edit mode. The item click handler reads
 * both to choose between deleting, opening FavoritesSaveActivity, adding a stopover or showing the
 * map, and Back clears the Globals flags shared with the save screen.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Favorite;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.adapter.WaypointItemAdapter;
import de.velravik.maptrip.apihelper.FavoriteHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Globals;
import de.velravik.util.KeyHandling;
import de.velravik.util.Statistics;

/**
 * Activity to display Favorites.
 * 
 */
public class FavoritesActivity extends AppActivity {

    /**
     * Mainlist of Favorites, used for animated swipe to delete.
     */
    private ListView favorite_list;

    /**
     * Adapter for Favorites.
     */
    private WaypointItemAdapter adapter;

    /**
     * Id of the last options item pressed, or -1 when the same item was pressed twice in a row;
     * together with the adapter's edit mode it decides what a tap on a list row does.
     */
    private int lastActionPressed = -1;

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        ApiHelper api = ApiHelper.Instance();
        // When no ApiHelper instance exists, none of the views below are built; the start activity
        // is launched and this one finishes.
        if(api == null){
            //Restart the start activity in case no ApiHelper instance exists
            Intent intent = new Intent(this, MaptripApplication.getStartActivity());
            startActivity(intent);
            finish();
        }
        else {
            setContentView(R.layout.favorites_view);

            // A result of -1 skips the override and keeps the default background; the logo check
            // below works the same way.
            int color = ResourceManager.Instance().getActivityBackgroundColorRes();
            if (color != -1) {
                getWindow().getDecorView().setBackgroundColor(color);
            }
            int logo = ResourceManager.Instance().getActionBarLogo(ActivityName.FAVORITES);
            if (logo != -1) {
                setLogo(logo);
            }
            final String title = getString(R.string.favorites_title);
            setTitle(title);

            favorite_list = (ListView) findViewById(R.id.favorites_address);
            // Left and right key events on the list are passed to KeyHandling, whose return value
            // tells Android whether the key was consumed.
            favorite_list.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return KeyHandling.handleLeftRightListNavigation(event, favorite_list, false);
                }
            });
            // Items are added in the store's iteration order, so adapter position n is store
            // position n, which Favorite.removeAt and the "position" extra rely on.
            adapter = new WaypointItemAdapter(this, null);

            adapter.setBackgroundId(ResourceManager.Instance().getColorSetForActivity(
                    ActivityName.FAVORITES));

            for (Waypoint wpt : Favorite.getFavoriteIterator()) {
                adapter.addItem(wpt);
            }

            adapter.setFormatListener(new WaypointItemAdapter.WaypointItemAdapterFormaterListener() {

                @Override
                public String formatText(Waypoint wpt) {
                    // The address is put on a single line only when the waypoint has a non-empty
                    // name and the single-line setting is on; an unnamed waypoint always gets the
                    // multi-line form.
                    return WaypointHelper.getAddressString(wpt, wpt.getName().length() > 0 &&
                            AppSettingsManager.Instance().isWaypointAddressSingleLine());
                }

                @Override
                public String formatTitle(Waypoint wpt) {
                    return wpt.getName();
                }

                @Override
                public Drawable setIcon(Waypoint wpt) {

                    // Checks run in a fixed order, so a waypoint matching several kinds shows the
                    // first match (home, then work, then quick 1 and 2); any other favorite gets
                    // its POI icon.
                    if (FavoriteHelper.isHome(wpt)) {
                        return getResources().getDrawable(R.drawable.ic_fav_home);
                    } else if (FavoriteHelper.isWork(wpt)) {
                        return getResources().getDrawable(R.drawable.ic_fav_work);
                    } else if (FavoriteHelper.isQuick1(wpt)) {
                        return getResources().getDrawable(R.drawable.ic_fav_one);
                    } else if (FavoriteHelper.isQuick2(wpt)) {
                        return getResources().getDrawable(R.drawable.ic_fav_two);
                    }

                    return WaypointHelper.getPoiIconDrawable(wpt);
                }
            });

            // The undo wrapper shows undo_row with its undo button in place of a swiped row, and
            // 2000 is the time that row stays before deleteItem runs.
            ContextualUndoAdapter undoAdapter = new ContextualUndoAdapter(adapter,
                    R.layout.undo_row, R.id.undo_row_undobutton, 2000,
                    new ContextualUndoAdapter.DeleteItemCallback() {
                        @Override
                        public void deleteItem(int position) {
                            // The store is changed first, then the adapter is cleared and refilled
                            // from it instead of dropping a single row, so every later position
                            // again matches the store.
                            Favorite.removeAt(position);
                            adapter.Clear();
                            for (Waypoint wpt : Favorite.getFavoriteIterator()) {
                                adapter.addItem(wpt);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });

            undoAdapter.setAbsListView(favorite_list);

            favorite_list.setAdapter(undoAdapter);
            favorite_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                        long arg3) {
                    // position indexes both the adapter and the Favorite store, which are kept in
                    // the same order.
                    Waypoint wpt = adapter.getItem(position);
                    Intent intent;

                    // In edit mode with delete as the last action a tap deletes the row; with edit
                    // as the last action it opens FavoritesSaveActivity with the index in
                    // "position" so the save screen replaces that entry. Outside edit mode the tap
                    // picks the waypoint: into the itinerary while a stopover is being added,
                    // otherwise onto the map.
                    if (adapter.isEditModeEnabled()
                            && lastActionPressed == R.id.menu_favorits_delete) {
                        Favorite.removeAt(position);
                        adapter.Clear();
                        for (Waypoint pt : Favorite.getFavoriteIterator()) {
                            adapter.addItem(pt);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        if (adapter.isEditModeEnabled()
                                && lastActionPressed == R.id.menu_favorits_edit) {
                            intent = new Intent(FavoritesActivity.this,
                                    FavoritesSaveActivity.class);
                            intent.putExtra("position", position);
                        } else if (Globals.ADD_NEW_STOPOVER) {
                            intent = new Intent(FavoritesActivity.this,
                                    ItineraryActivity.class);
                        } else {
                            intent = new Intent(FavoritesActivity.this,
                                    MaptripApplication.getMapActivity());
                        }
                        // If the target already runs in the task, CLEAR_TOP closes the activities
                        // above it, this one included.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("waypoint", wpt);
                        FavoritesActivity.this.startActivity(intent);
                    }

                }
            });
        }
    }

    @Override
    public void onResume() {
        Statistics.Instance().trackActivity("Favorites");
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back abandons any pending favorite request, so each flag that asks for a new
            // favorite, a home, work or express slot, or navigation after saving is reset before
            // the system handles the key.
            Globals.ADD_NEW_FAVORITE = false;
            Globals.SET_HOME_ADDRESS = false;
            Globals.SET_WORK_ADDRESS = false;
            Globals.SET_EXPRESSFAV1_ADDRESS = false;
            Globals.SET_EXPRESSFAV2_ADDRESS = false;
            Globals.NAVIGATE_TO_NEW_FAVORITE = false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pressing the same item twice resets lastActionPressed to -1, which makes delete and edit
        // toggle edit mode instead of forcing it on. Example: delete, delete turns edit mode on
        // then off; delete, edit keeps it on and only swaps the row icon and the tap action.
        if (lastActionPressed == item.getItemId()) {
            lastActionPressed = -1;
        } else {
            lastActionPressed = item.getItemId();
        }

        if (item.getItemId() == android.R.id.home) {
            final Intent intent = new Intent(this, MaptripApplication.getMapActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_favorits_delete) {
            adapter.setEditModeIconResId(R.drawable.ic_list_item_delete);

            if (lastActionPressed >= 0) {
                adapter.enableEditMode(true);
            } else {
                adapter.enableEditMode(adapter.isEditModeEnabled() ? false : true);
            }

        } else if (item.getItemId() == R.id.menu_favorits_edit) {
            adapter.setEditModeIconResId(R.drawable.ic_list_item_edit);

            if (lastActionPressed >= 0) {
                adapter.enableEditMode(true);
            } else {
                adapter.enableEditMode(adapter.isEditModeEnabled() ? false : true);
            }
        } else if (item.getItemId() == R.id.menu_favorits_add) {
            addNewFav();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the menu.
     * 
     * @param menu
     *            the menu
     * @return true, if successful
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.favorits, menu);
        // The add item is hidden while a stopover is being added.
        if (Globals.ADD_NEW_STOPOVER) {
            menu.removeItem(R.id.menu_favorits_add);
        }
        // Wire up key focus navigation between the list and the action bar items
        KeyHandling.makeActionbarFocusable(this, findViewById(R.id.favorites_address),
                R.id.menu_favorits_edit);
        // Each action item gets its left and right focus neighbours among edit, delete and add,
        // forming a key-navigable row; -1 is passed where no neighbour is set.
        KeyHandling.setNextFocusLeftRight(findViewById(R.id.menu_favorits_edit),
                R.id.menu_favorits_add, -1);
        KeyHandling.setNextFocusLeftRight(findViewById(R.id.menu_favorits_delete),
                R.id.menu_favorits_add, R.id.menu_favorits_edit);
        KeyHandling.setNextFocusLeftRight(findViewById(R.id.menu_favorits_add), -1,
                R.id.menu_favorits_delete);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Add new fav.
     */
    private void addNewFav() {
        // Opens the search screen with a "favorite" extra of true and raises ADD_NEW_FAVORITE,
        // which Back here and a save in FavoritesSaveActivity reset again.
        final Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("favorite", true);
        Globals.ADD_NEW_FAVORITE = true;
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        // Paired with the trackActivity call in onResume.
        Statistics.Instance().onStop();
        super.onStop();
    }
}
