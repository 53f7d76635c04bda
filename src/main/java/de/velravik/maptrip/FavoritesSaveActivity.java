/*
 * Shows the name and address of one waypoint and saves it as a favorite, optionally marked as
 * home, work or one of two express slots. onCreate reads the waypoint, an optional name and an
 * optional list position from the intent. It then picks the kind from the Globals SET_ flags or,
 * when none is set, from the kind the waypoint already carries. onClick keeps the four kind
 * buttons exclusive and lets a second tap clear the choice. saveAndStartActivity stores the kind,
 * replaces or adds the entry in the Favorite store, opens the next screen chosen from the same
 * flags and then resets all of them.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Favorite;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.gui.MenuItemView;
import de.velravik.maptrip.apihelper.FavoriteHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Globals;
import de.velravik.util.Statistics;

/**
 * Activity to display save dialog for a given
 * favorite.
 */
public class FavoritesSaveActivity extends AppActivity implements View.OnClickListener {

    /**
     * The Enum FavType.
     */
    private enum FavType {

        /** The NORMAL. */
        NORMAL,

        /** The HOME. */
        HOME,

        /** The EXPRESSFAV1. */
        EXPRESSFAV1,

        /** The EXPRESSFAV2. */
        EXPRESSFAV2,

        /** The WORK. */
        WORK;
    }

    /** The fav type. */
    private FavType favType = FavType.NORMAL;

    /** The favorite type selector buttons and the last one pressed. */
    private MenuItemView radioHome, radioWork, radioExpressFav1, radioExpressFav2,
            prevButton;

    /** The position. */
    private int position;

    /** The wpt. */
    private static Waypoint wpt;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ApiHelper api = ApiHelper.Instance();
        // Same guard as the favorites list: without an ApiHelper instance the start activity is
        // relaunched and no views are built.
        if(api == null){
            //Restart the start activity in case no ApiHelper instance exists
            Intent intent = new Intent(this, MaptripApplication.getStartActivity());
            startActivity(intent);
            finish();
        }
        else {

            // -1 marks a new favorite; only an intent with a "position" extra turns this into
            // editing an existing entry, which saveAndStartActivity removes before adding the
            // updated one.
            position = -1;
            setContentView(R.layout.favorite_save);

            final int color = ResourceManager.Instance().getActivityBackgroundColorRes();
            if (color != -1) {
                getWindow().getDecorView().setBackgroundColor(color);
            }

            final int logo = ResourceManager.Instance().getActionBarLogo(
                    ActivityName.FAVORITES);
            if (logo != -1) {
                setLogo(logo);
            }
            // The save button gets a themed background only when ResourceManager returns something
            // other than -1.
            final int buttonColor = ResourceManager.Instance()
                    .getButtonBackgroundDrawableRes(2);
            if (buttonColor != -1) {
                final Button saveButton = (Button) findViewById(R.id.save_favorite);
                saveButton.setBackgroundResource(buttonColor);
            }
            String title = getString(R.string.favorite_save);
            setTitle(title);
            radioHome = (MenuItemView) findViewById(R.id.radio_home);
            radioWork = (MenuItemView) findViewById(R.id.radio_work);
            radioExpressFav1 = (MenuItemView) findViewById(R.id.radio_fav1);
            radioExpressFav2 = (MenuItemView) findViewById(R.id.radio_fav2);

            // Without express favorites both express buttons and their container are hidden;
            // findViewById returns null when the layout has no such container, hence the check.
            if (!AppSettingsManager.Instance().hasExpressFavorites()) {
                radioExpressFav1.setVisibility(View.GONE);
                radioExpressFav2.setVisibility(View.GONE);
                View v = findViewById(R.id.express_fav_container);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            radioHome.setOnClickListener(this);
            radioWork.setOnClickListener(this);
            radioExpressFav1.setOnClickListener(this);
            radioExpressFav2.setOnClickListener(this);

            // The flags are checked in order and each later match overwrites favType, so if
            // several are set EXPRESSFAV2 wins over EXPRESSFAV1, WORK and HOME, while each
            // matching button is still shown selected.
            if (Globals.SET_HOME_ADDRESS) {
                favType = FavType.HOME;
                radioHome.setSelected(true);
            }
            if (Globals.SET_WORK_ADDRESS) {
                favType = FavType.WORK;
                radioWork.setSelected(true);
            }

            if (Globals.SET_EXPRESSFAV1_ADDRESS) {
                favType = FavType.EXPRESSFAV1;
                radioExpressFav1.setSelected(true);
            }

            if (Globals.SET_EXPRESSFAV2_ADDRESS) {
                favType = FavType.EXPRESSFAV2;
                radioExpressFav2.setSelected(true);
            }

            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                // wpt is static, so it is shared by every instance of this screen and replaced
                // whenever an intent with extras arrives.
                wpt = intent.getExtras().getParcelable("waypoint");
                if (intent.hasExtra("position")) {
                    position = intent.getExtras().getInt("position");
                    title = getString(R.string.favorites_change_title);
                    setTitle(title);
                }

                // A non-empty "name" extra wins; otherwise the waypoint's own name is used, and if
                // that is empty too the pending add-favorite flag is cleared.
                String name = (String) intent.getExtras().get("name");

                if (name == null || name.length() == 0) {
                    name = wpt.getName();
                }

                if (name == null || name.length() == 0) {
                    Globals.ADD_NEW_FAVORITE = false;
                }

                EditText t = (EditText) findViewById(R.id.name);
                t.setText(name);
                TextView address = (TextView) findViewById(R.id.address);
                address.setText(WaypointHelper.getAddressString(wpt, true));

                // With no SET_ flag the buttons mirror the kind the waypoint already has, so
                // editing an existing home favorite opens with Home selected.
                if (!Globals.SET_HOME_ADDRESS && !Globals.SET_WORK_ADDRESS &&
                        !Globals.SET_EXPRESSFAV1_ADDRESS && !Globals.SET_EXPRESSFAV2_ADDRESS) {
                    radioHome.setSelected(FavoriteHelper.isHome(wpt));
                    radioWork.setSelected(FavoriteHelper.isWork(wpt));
                    radioExpressFav1.setSelected(FavoriteHelper.isQuick1(wpt));
                    radioExpressFav2.setSelected(FavoriteHelper.isQuick2(wpt));
                }

                // Unless a global flag requested a type above, the waypoint's stored kind sets
                // the fav type.
                if (Globals.SET_HOME_ADDRESS || Globals.SET_WORK_ADDRESS ||
                        Globals.SET_EXPRESSFAV1_ADDRESS || Globals.SET_EXPRESSFAV2_ADDRESS) {
                    // keep the fav type chosen from the global flags
                } else if (FavoriteHelper.isHome(wpt)) {
                    favType = FavType.HOME;
                } else if (FavoriteHelper.isWork(wpt)) {
                    favType = FavType.WORK;
                } else if (FavoriteHelper.isQuick1(wpt)) {
                    favType = FavType.EXPRESSFAV1;
                } else if (FavoriteHelper.isQuick2(wpt)) {
                    favType = FavType.EXPRESSFAV2;
                }

                final Button saveButton = (Button) findViewById(R.id.save_favorite);

                // When navigation to a new home or work favorite was requested, the waypoint is
                // saved at once under its current name, without waiting for the save button, and
                // the next screen is started.
                if (Globals.NAVIGATE_TO_NEW_FAVORITE
                        && (favType == FavType.HOME || favType == FavType.WORK)) {
                    saveAndStartActivity(wpt);
                }

                // The name is taken from the edit field at click time, so whatever the user typed
                // is written into wpt before saving.
                saveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EditText et = (EditText) findViewById(R.id.name);
                        final String name = et.getText().toString();

                        wpt.setName(name);
                        saveAndStartActivity(wpt);
                    }
                });

            }
        }
    }

    @Override
    public void onResume() {
        Statistics.Instance().trackActivity("FavoritesSaveEdit");
        super.onResume();
    }

    @Override
    protected void onStop() {
        Statistics.Instance().onStop();
        super.onStop();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        // A second tap on the button tapped last clears it and falls back to NORMAL. A button
        // selected in onCreate has no prevButton yet, so its first tap keeps it selected and only
        // a second tap clears it. Example: Home, Home gives HOME then NORMAL; Home, Work gives
        // WORK with Home deselected.
        MenuItemView rb = (MenuItemView) v;
        if (rb.isSelected() && prevButton == rb) {
            rb.setSelected(false);
            favType = FavType.NORMAL;

            prevButton = null;
        } else {
            // Selecting one kind clears the other three, leaving exactly this button selected.
            rb.setSelected(true);

            if (rb == radioHome) {
                favType = FavType.HOME;
                radioWork.setSelected(false);
                radioExpressFav1.setSelected(false);
                radioExpressFav2.setSelected(false);
            }
            if (rb == radioWork) {
                favType = FavType.WORK;
                radioHome.setSelected(false);
                radioExpressFav1.setSelected(false);
                radioExpressFav2.setSelected(false);
            }
            if (rb == radioExpressFav1) {
                favType = FavType.EXPRESSFAV1;
                radioHome.setSelected(false);
                radioWork.setSelected(false);
                radioExpressFav2.setSelected(false);
            }
            if (rb == radioExpressFav2) {
                favType = FavType.EXPRESSFAV2;
                radioHome.setSelected(false);
                radioWork.setSelected(false);
                radioExpressFav1.setSelected(false);
            }

            prevButton = rb;
        }
    }

    /**
     * Save and start activity.
     * 
     * @param wpt
     *            the wpt
     */
    private void saveAndStartActivity(Waypoint wpt) {
        // favType is written onto the waypoint through FavoriteHelper before it enters the store;
        // NORMAL also goes through setNormal rather than leaving the waypoint untouched.
        switch (favType) {
            case HOME:
                FavoriteHelper.setHome(wpt);
                break;
            case WORK:
                FavoriteHelper.setWork(wpt);
                break;
            case EXPRESSFAV1:
                FavoriteHelper.setQuick1(wpt);
                break;
            case EXPRESSFAV2:
                FavoriteHelper.setQuick2(wpt);
                break;
            case NORMAL:
                FavoriteHelper.setNormal(wpt);
                break;
            default:
                break;
        }

        // For an edit the old entry at position is removed first and the updated waypoint then
        // added, so the favorite is replaced rather than duplicated; where it lands in the list is
        // up to addFavorite.
        if (position >= 0) {
            Favorite.removeAt(position);
        }

        Favorite.addFavorite(wpt);

        // The keyboard of the name field is hidden before leaving the screen.
        SystemManager.Instance().showKeyboard(false, findViewById(R.id.name));
        Intent intent;

        // The target depends on the flags, so they are read here and cleared only after
        // startActivity. With a SET_ flag the map opens, either routing straight to the waypoint
        // through "waypoint_direct" or opening its quick menu; otherwise the favorites list is
        // shown again.
        if (Globals.SET_HOME_ADDRESS || Globals.SET_WORK_ADDRESS ||
                Globals.SET_EXPRESSFAV1_ADDRESS || Globals.SET_EXPRESSFAV2_ADDRESS) {
            intent = new Intent(this, MaptripApplication.getMapActivity());
            if (Globals.NAVIGATE_TO_NEW_FAVORITE) {
                intent.putExtra("waypoint_direct", wpt);
            } else {
                intent.putExtra("open_quickmenu", true);
            }
        } else {
            intent = new Intent(this, FavoritesActivity.class);
        }
        // If the target already runs in the task, CLEAR_TOP closes the screens above it, this one
        // included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Every pending flag is reset, so a later visit to this screen or the favorites list
        // starts with no assignment request.
        Globals.ADD_NEW_FAVORITE = false;
        Globals.SET_HOME_ADDRESS = false;
        Globals.SET_WORK_ADDRESS = false;
        Globals.SET_EXPRESSFAV1_ADDRESS = false;
        Globals.SET_EXPRESSFAV2_ADDRESS = false;
        Globals.NAVIGATE_TO_NEW_FAVORITE = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar home item returns to the map activity, closing the screens above it.
        if (item.getItemId() == android.R.id.home) {
            final Intent intent = new Intent(this, MaptripApplication.getMapActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
