/*
 * Shows the navigation history as a list and lets the user open, delete or reuse an entry.
 * reloadList fills the adapter from the History iterator and records in history_positions the
 * History index behind each row, so the rows and the stored indices keep the same order. Swipe
 * deletion with undo and taps in edit mode both remove the History entry first and the row second,
 * then lower the stored indices above it. A normal tap passes the waypoint to the favorite editor,
 * the itinerary or the map, depending on global flags. Without an initialized API the activity
 * opens the start activity and closes.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.History;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.adapter.WaypointItemAdapter;
import de.velravik.maptrip.apihelper.FavoriteHelper;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Globals;
import de.velravik.util.KeyHandling;
import de.velravik.util.Statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the travel history and lets the user open, delete or reuse a recent destination.
 * waypoint_list is the list shown by the adapter, and history_positions holds the History index of
 * each list position.
 */
public class RecentDestinationActivity extends AppActivity
{
    /**
     * Assigned only in the initialized branch of onCreate; the undo adapter wraps it.
     */
    private WaypointItemAdapter adapter;
    /**
     * Handed to the adapter's constructor; clicks read the chosen waypoint from it by row
     * position.
     */
    private List<Waypoint> waypoint_list = new ArrayList<Waypoint>();
    /**
     * Entry i is the History index of row i. Example: history A, B, C with B skipped gives [0, 2].
     */
    private List<Integer> history_positions = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle icicle)
    {

        super.onCreate(icicle);
        // recent destination doesn't work with an uninitialized api, so go to the start activity instead
        if (ApiHelper.Instance() == null)
        {
            // finish removes this activity from the back stack, so Back does not return to the
            // list.
            final Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
            startActivity(newIntent);
            finish();
        }
        else
        {
            setContentView(R.layout.recent_destination);
            
            String title = getString(R.string.history_title);
            setTitle(title);
            ResourceManager.Instance().updateActionBarColor(this);
            
            // The formatter set below decides each row's title, text and icon.
            adapter = new WaypointItemAdapter(this, waypoint_list);
            adapter.setBackgroundId(ResourceManager.Instance().getColorSetForActivity(ActivityName.HISTORY));
            adapter.setFormatListener(new WaypointItemAdapter.WaypointItemAdapterFormaterListener()
            {
                @Override
                public String formatText(Waypoint wpt)
                {
                    // The single-line flag is passed as true only when the waypoint has a
                    // non-empty name and the single-line setting is on.
                    return WaypointHelper.getAddressString(wpt,
                            wpt.getName().length() > 0 && AppSettingsManager.Instance().isWaypointAddressSingleLine());
                }

                @Override
                public String formatTitle(Waypoint wpt)
                {
                    return wpt.getName();
                }
                
                @Override
                public Drawable setIcon(Waypoint wpt)
                {
                    // Home is checked before work, and each gets its fixed icon; any other
                    // waypoint gets its POI icon.
                    return FavoriteHelper.isHome(wpt) ? getResources().getDrawable(R.drawable.ic_fav_home) : FavoriteHelper.isWork(wpt)
                            ? getResources().getDrawable(R.drawable.ic_fav_work) : WaypointHelper.getPoiIconDrawable(wpt);
                }
            });
            
            // Fills the adapter and history_positions, and removes the last NO_HISTORY entry from
            // History.
            reloadList();
            int color = ResourceManager.Instance().getActivityBackgroundColorRes();
            // -1 means no background color is configured, so the window keeps its default
            // background.
            if (color != -1)
            {
                getWindow().getDecorView().setBackgroundColor(color);
            }
            int logo = ResourceManager.Instance().getActionBarLogo(ActivityName.HISTORY);
            if (logo != -1)
                setLogo(logo);
            
            final ListView recent_address_list = (ListView) findViewById(R.id.recent_address);
            
            recent_address_list.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Left and right key presses go to the shared navigation helper; its return
                    // value tells the framework whether the key was consumed.
                    return KeyHandling.handleLeftRightListNavigation(event, recent_address_list, false);
                }
            });
            
            // A swiped row is replaced by the undo_row layout with its undo button; after 3000
            // milliseconds without undo the row is deleted and deleteItem runs.
            ContextualUndoAdapter undoAdapter = new ContextualUndoAdapter(adapter, R.layout.undo_row, R.id.undo_row_undobutton, 3000,
                    new ContextualUndoAdapter.DeleteItemCallback()
                    {

                        @Override
                        public void deleteItem(int pos)
                        {
                            // History goes first and the adapter second. The history position is
                            // looked up from the list position, as reloadList may skip entries.
                            removeFromHistory(pos);
                            adapter.removeItem(pos);
                        }
                    });
            undoAdapter.setAbsListView(recent_address_list);
            recent_address_list.setAdapter(undoAdapter);

            recent_address_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos,
                        long id)
                {
                    // In edit mode a tap deletes at once with no undo, in the same
                    // History-then-adapter order as swipe deletion.
                    if (adapter.isEditModeEnabled())
                    {
                        removeFromHistory(pos);
                        adapter.removeItem(pos);
                    }
                    else 
                    {
                        Intent intent;
                        // ADD_NEW_FAVORITE wins when both flags are set; with neither set, the
                        // waypoint goes to the map activity.
                        if (Globals.ADD_NEW_FAVORITE)
                        {
                            intent = new Intent(RecentDestinationActivity.this, FavoritesSaveActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            // The cast to Parcelable selects the putExtra overload for parcelable
                            // extras; all three branches use the key waypoint.
                            intent.putExtra("waypoint", (Parcelable) waypoint_list.get(pos));
                        }
                        else if (Globals.ADD_NEW_STOPOVER)
                        {
                            intent = new Intent(RecentDestinationActivity.this,
                                    ItineraryActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("waypoint", (Parcelable) waypoint_list.get(pos));
                        }
                        else
                        {
                            intent = new Intent(RecentDestinationActivity.this, MaptripApplication.getMapActivity());
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("waypoint", (Parcelable) waypoint_list.get(pos));
                        }
                        startActivity(intent);
                    }
                }
            });
        }
    }
    
    @Override
    public void onResume()
    {
        // The screen is recorded under the name History each time it comes to the front, not only
        // when it is created.
        Statistics.Instance().trackActivity("History");
        super.onResume();
    }

    /**
     * fills the list from the history, skipping "NO_HISTORY" entries (the last of them is removed from the history)
     * and, while adding a favorite, entries that already have a favorite tag
     */
    private void reloadList()
    {
        // Both lists are cleared together, so row positions and History indices start aligned
        // again.
        adapter.Clear();
        history_positions.clear();
        final Iterable<Waypoint> it = History.getHistoryIterator();
        if (it != null)
        {
            // index counts every History entry, including skipped ones, so the values stored for
            // rows are real History indices.
            int delIndex = -1, index = -1;
            for (Waypoint wpt : it)
            {
                index++;
                // Each NO_HISTORY entry overwrites delIndex, so only the last one found is removed
                // after the loop.
                if (UserAttributeHelper.getBoolean(wpt, "NO_HISTORY"))
                    delIndex = index;
                else if ((Globals.ADD_NEW_FAVORITE && wpt.getFavoriteTag().length() > 0)
                        || UserAttributeHelper.getBoolean(wpt, "NO_HISTORY"))
                {
                    // While a favorite is being added, waypoints that already carry a favorite tag
                    // are left out of the list.
                    continue;
                }
                else
                {
                    adapter.addItem(wpt);
                    history_positions.add(index);
                }
            }
            
            // Rows after the removed entry have their stored indices lowered by one. Example:
            // history A, B(NO_HISTORY), C gives rows A, C with [0, 2]; B is removed and the
            // indices become [0, 1].
            if (delIndex >= 0)
            {
                History.removeAt(delIndex);
                shiftHistoryPositions(delIndex);
            }
            // Tells the list to redraw with the rebuilt rows.
            adapter.notifyDataSetChanged();
        }
    }

    private void removeFromHistory(int pos)
    {
        // remove(int) removes by list position and returns the stored Integer, which is unboxed to
        // the History index. Example: with [0, 2, 5] and row 1 deleted, the History index is 2 and
        // [0, 5] is left before shifting.
        final int historyIndex = history_positions.remove(pos);
        History.removeAt(historyIndex);
        // Without the shift, later rows would point one History entry too far; here [0, 5] becomes
        // [0, 4].
        shiftHistoryPositions(historyIndex);
    }

    private void shiftHistoryPositions(int removedIndex)
    {
        for (int i = 0; i < history_positions.size(); i++)
        {
            // Only indices above the removed one move; indices below it still refer to the same
            // entries.
            if (history_positions.get(i) > removedIndex)
                history_positions.set(i, history_positions.get(i) - 1);
        }
    }

    @Override
    protected void onStop()
    {
        // Statistics is notified before the superclass stops the activity.
        Statistics.Instance().onStop();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == android.R.id.home)
        {
            // The Up button returns to the map and clears the activities above it.
            Intent intent = new Intent(this, MaptripApplication.getMapActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else if (item.getItemId() == R.id.menu_recent_destination_delete)
        {
            // Each press toggles edit mode; while it is on, the delete icon is set for the rows.
            adapter.setEditModeIconResId(R.drawable.ic_list_item_delete);
            adapter.enableEditMode(!adapter.isEditModeEnabled());
        }
        
        // Both handled items still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.recent_destination, menu);
        
        // Passes the list view and the delete item's id to the helper that makes the action bar
        // focusable.
        KeyHandling.makeActionbarFocusable(this, findViewById(R.id.recent_address), R.id.menu_recent_destination_delete);
        
        return super.onCreateOptionsMenu(menu);
        
    }
}
