/*
 * Runs one step of a three-level address search (city or postcode, then street, then house number
 * or crossroad) and chains itself: each selection on the first two levels starts a new instance of
 * this activity with the chosen waypoint and the next level in the intent extras. Every text
 * change calls searchResults, which queries Geocoder for the current level and fills a
 * WaypointItemAdapter with the results. When the field is empty it shows center, crossroad and
 * history entries instead. A tapped row goes through handleListItems, which descends a level,
 * toggles crossroad mode, or resolves a final waypoint in handleGeocodingResult, sometimes through
 * an OnlineGeocoder first. The waitForNextActivity flag is shared by these paths and suppresses
 * further searches while a next activity is being started or an online query is pending.
 */
package de.velravik.maptrip;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.Geocoder;
import de.velravik.android.maptripapi.History;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.android.maptripapi.enums.SystemAttribute;
import de.velravik.gui.IconContextMenu;
import de.velravik.maptrip.adapter.WaypointItemAdapter;
import de.velravik.maptrip.apihelper.GeocoderHelper;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.CountryGroup;
import de.velravik.maptrip.enums.SearchAddressEnum;
import de.velravik.maptripapplib.R;
import de.velravik.onlinegeocoder.OnlineGeocoder;
import de.velravik.onlinegeocoder.OnlineGeocodingFinishedListener;
import de.velravik.resource.CountryData;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.sound.MapTripSpeechRecognizer;
import de.velravik.sound.MapTripSpeechRecognizerListener;
import de.velravik.util.Globals;
import de.velravik.util.KeyHandling;
import de.velravik.util.Statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Activity for searching an address. The search levels
 * represent city-postcode, street, housenumber or crossroad.
 */
public class SearchAddressActivity extends AppActivity implements
        MapTripSpeechRecognizerListener {
    /**
     * Backs the result list and is recreated in every onResume. searchResults fills it either with
     * Geocoder results through setNewIterator or with center and history items through addItem.
     */
    private WaypointItemAdapter adapter = null;

    /**
     * Waypoint chosen on the previous level, read from the "waypoint" extra, and null on the first
     * level. Levels 2 and 3 read its city, street, country, postcode and iteration index, so they
     * depend on it being set.
     */
    private Waypoint address_selected;
    /**
     * Fixed pseudo-entries built once in onCreate. The center entries carry the CENTER_ITEM
     * attribute and the crossroad entry carries CROSSROAD_ITEM, which handleListItems checks so
     * that it switches modes instead of selecting an address.
     */
    private Waypoint wptCityCenter, wptPostcodeCenter, wptStreetCenter,wptCrossroadSearch;

    private EditText search_text;

    /**
     * Search levels in order. The next level is passed on as search_level + 1, so the values must
     * stay consecutive, and hasCenterItem, onCreateOptionsMenu and handleListItems compare them
     * with < and ==.
     */
    private final byte SL_CITY_ZIP = 1;
    private final byte SL_STREET = 2;
    private final byte SL_HOUSENR_CROSSROAD = 3;
    /**
     * Starts at the city level and is replaced from the extras only when a waypoint extra is
     * present.
     */
    private byte search_level = SL_CITY_ZIP;
    /**
     * CITY means house-number search on level 3 and CROSSROADS means crossroad search. The value
     * also travels to the next level as an int extra.
     */
    private SearchAddressEnum searchMode;

    /**
     * Attribute keys. The history and crossroad markers are stored with their own name as value,
     * so a non-empty getUserAttribute result identifies the kind of row.
     */
    private final String CENTER_ITEM = "CENTER_ITEM";
    private final String HISTORY_ITEM = "HISTORY_ITEM";
    private final String UA_ZIP_CODE = "UA_ZIP_CODE";
    private final String CROSSROAD_ITEM = "CROSSROAD_ITEM";
    /**
     * Postcodes are matched on their first two characters. For example, 53111 and 53229 both give
     * 53 and count as equal.
     */
    private final int DIGITS_COUNT_FOR_ZIP_COMPARE = 2;
    /**
     * Upper bound on the distinct history entries collected for any one list.
     */
    private final int MAX_HISTORY_ENTRIES = 15;
    /**
     * Recognizer results that carry any other id are ignored in onRecognizerResults.
     */
    private final int SPEECHRECOGNIZER_ID = 644646;

    /**
     * Set while a selection is being turned into the next activity or an online query is pending,
     * and searchResults does nothing while it is true. onResume clears it, and so do failed
     * geocoding paths.
     */
    private boolean waitForNextActivity;
    private OnlineGeocoder onlineGeocoder;
    private boolean lastSearchHasItems = true;
    /**
     * Number of postcode hits placed before the city hits on the first level, so list positions
     * below it are postcodes. It is reset to 0 when a row is clicked with an empty search term,
     * because the list then holds history instead.
     */
    private int postcodeResultCount = 0;
    /**
     * True when the chosen first-level entry was a postcode. It is passed on in the
     * is_postcode_search extra, hides the city center on level 2, and makes street history require
     * an exact postcode match.
     */
    private boolean postcodeSearch = false;
    /**
     * Read from the key-event setting in onCreate. When true, each search broadcasts the possible
     * next characters and the names it found.
     */
    private boolean broadcastSearch = false;
    /**
     * Text typed on the first level. searchResults stores it, and it is forwarded to later levels
     * so the postcode list can be queried again there.
     */
    private String level1SearchTerm = "";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Without the API helper instance no geocoding is possible, so the start activity is
        // launched and this instance finishes. None of the setup below runs, including the
        // search_text lookup.
        if (ApiHelper.Instance() == null) {
            // try restart
            final Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
            startActivity(newIntent);
            finish();
        } else {
            setContentView(R.layout.search_address_view);

            // A value of -1 means no custom background color is configured.
            int color = ResourceManager.Instance().getActivityBackgroundColorRes();
            if (color != -1) {
                getWindow().getDecorView().setBackgroundColor(color);
            }

            broadcastSearch = AppSettingsManager.Instance().useKeyEvents();
            setLogo(ActivityName.ADDRESS);

            search_text = (EditText) findViewById(R.id.search_text);

            // focus on IDrive
            if (MaptripApplication.getAppVersion().equals(AppVersion.MAPTRIP_IDRIVE))
                SystemManager.Instance().showKeyboard(true, search_text);

            // Level 2 rows display the street field and level 3 rows display the house-number
            // field (see formatText). The city-center label therefore goes in the street field,
            // and the street-center and crossroad labels go in the house-number field.
            wptCityCenter = new Waypoint();
            wptCityCenter.setStreet(getResources().getString(R.string.address_city_center));
            wptCityCenter.setUserAttribute(CENTER_ITEM, CENTER_ITEM);

            wptPostcodeCenter = new Waypoint();
            wptPostcodeCenter.setStreet(getResources().getString(R.string.address_postcode_center));
            wptPostcodeCenter.setUserAttribute(CENTER_ITEM, CENTER_ITEM);

            wptStreetCenter = new Waypoint();
            wptStreetCenter.setHouseNo(getResources().getString(R.string.address_street_center));
            wptStreetCenter.setUserAttribute(CENTER_ITEM, CENTER_ITEM);

            wptCrossroadSearch = new Waypoint();
            wptCrossroadSearch.setHouseNo(getResources().getString(R.string.address_search_crossroad).toUpperCase());
            wptCrossroadSearch.setUserAttribute(CROSSROAD_ITEM, CROSSROAD_ITEM);

            // Shows the level hint while the input is still empty.
            showHint(true);

            // Seeds the broadcast input with every letter and digit before any search has narrowed
            // them.
            if (broadcastSearch)
                initAudiDemonstratorInputs();
        }
    }

    /**
     * Broadcasts a forceInput intent whose keys extra lists every lowercase letter and digit.
     * searchResults later sends the same intent with only the characters the geocoder still
     * allows, plus the matching names.
     */
    private void initAudiDemonstratorInputs() {
        final Intent UpdateNvcIntent = new Intent();
        UpdateNvcIntent.setAction("forceInput");
        UpdateNvcIntent.putExtra("keys", "abcdefghijklmnopqrstuvwxyz0123456789");
        sendBroadcast(UpdateNvcIntent);
    }

    /**
     * Crossroad search is offered unless the map-provider attribute equals osm or openstreetmap,
     * compared case-insensitively. When it is not offered, addCenterItemsToList leaves out the
     * crossroad toggle row.
     */
    private boolean isCrossroadSearchAvailable() {
        String provider = Api.getSystemAttribute(SystemAttribute.MAP_PROVIDER);

        return !(provider.toLowerCase().equals("osm") || provider.toLowerCase().equals("openstreetmap"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home returns to an existing map activity and clears every activity above it, including
        // all search levels.
        if (item.getItemId() == android.R.id.home) {
            // restart MapActivity
            Intent intent = new Intent(this, MaptripApplication.getMapActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_searchaddress_country) {
            final Dialog dlg = createCountryDialog();
            if (dlg != null)
                dlg.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // check if country specific geoscoding is available
        boolean useCountries = Api.getSystemAttribute(SystemAttribute.COUNTRY_SPECIFIC_GEOCODING_AVAILABLE) != null;

        // The country menu is inflated only on the city level, and only when the country-specific
        // geocoding attribute exists at all.
        if (useCountries && search_level < SL_STREET) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.searchaddress, menu);

            // get current map country flag
            String currentCountry = GeocoderHelper.getSelectedCountry();
            // An empty selection falls back to the name of the map's country group to pick the
            // flag.
            if (currentCountry.length() == 0)
                currentCountry = CountryData.getMapCountryGroup().toString();

            if (currentCountry.length() > 0) {
                final int resid = CountryData.getCountryFlagRes(CountryData.getCountryCodeByISO3(currentCountry));
                // A flag resource of -1 means none exists, and the item keeps its default icon.
                if (resid != -1) {
                    menu.findItem(R.id.menu_searchaddress_country).setIcon(resid);
                }
            }

            // With one country or none there is nothing to choose, so the item is hidden.
            if (GeocoderHelper.getCountryCount() <= 1)
                menu.findItem(R.id.menu_searchaddress_country).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Without a selected address the title is the prompt for the level. With one, it names what
     * was already chosen: the city on level 2 and the street on level 3. Level 1 and any other
     * value keep the city prompt.
     */
    private String getTitle(byte level) {
        String city = getResources().getString(R.string.address_search_by_city);
        if (address_selected == null) {
            switch (level) {
                case SL_STREET: {
                    city = getResources().getString(R.string.address_search_street);
                    break;
                }
                case SL_HOUSENR_CROSSROAD: {
                    if (searchMode == SearchAddressEnum.CROSSROADS)
                        city = getResources().getString(R.string.address_search_crossroad);
                    else
                        city = getResources().getString(R.string.address_search_house_number);

                    break;
                }
            }
        } else {
            switch (level) {
                case SL_STREET: {
                    city = address_selected.getCity();
                    break;
                }
                case SL_HOUSENR_CROSSROAD: {
                    city = address_selected.getStreet();
                    break;
                }
            }
        }

        return city;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Extras are read again on every resume. A missing waypoint leaves search_level at its
        // current value, which is the city level for a freshly created instance.
        final Intent intent = getIntent();
        // Clears the block set when a previous selection started another activity, so returning
        // here allows searching again.
        waitForNextActivity = false;
        search_text.requestFocus();
        // Text input is the default, and only the house-number case below switches to numeric
        // input.
        search_text.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_CLASS_TEXT);

        if (intent.hasExtra("is_postcode_search"))
            postcodeSearch = intent.getExtras().getBoolean("is_postcode_search");

        if (intent.hasExtra("search_level1_term"))
            level1SearchTerm = intent.getExtras().getString("search_level1_term");

        if (intent.hasExtra("search_address_mode"))
            searchMode = SearchAddressEnum.getByInt(intent.getExtras().getInt("search_address_mode"));
        else
            searchMode = SearchAddressEnum.CITY;

        // The level from the extras is used only together with the waypoint it refers to.
        if (intent.getExtras() != null) {
            address_selected = intent.getExtras().getParcelable("waypoint");
            if (address_selected != null)
                search_level = intent.getExtras().getByte("search_level");
        }

        switch (search_level) {
            case SL_CITY_ZIP:
            default: {
                search_text.setHint(R.string.address_search_by_city);
                // Rebuilds the options menu when the field already holds text, so the country flag
                // is refreshed.
                if (this.search_text.length() > 0) {
                    invalidateOptionsMenu();
                }
                break;
            }
            case SL_STREET: {
                search_text.setHint(R.string.address_search_street);
                break;
            }
            case SL_HOUSENR_CROSSROAD: {
                if (searchMode == SearchAddressEnum.CROSSROADS) {
                    search_text.setHint(R.string.address_search_by_crossroad);
                } else {
                    search_text.setHint(R.string.address_search_house_number);
                    search_text.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                break;
            }
        }

        setTitle(getTitle(search_level));

        logStatistics();

        // Every change to the text runs a new search. This includes setText from speech input and
        // the clearing done in handleListItems.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                String search_term = getSearchTerm();
                Log.i("Search Text", search_term);
                searchResults();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };
        search_text.addTextChangedListener(textWatcher);

        // Any editor action, such as the keyboard's done key, selects the first list entry through
        // executeDoneButton.
        search_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                executeDoneButton();
                return true;
            }
        });

        final ListView search_address_list = (ListView) findViewById(R.id.search_address_list);
        // Left and right keys are handed to KeyHandling to move through the list.
        search_address_list.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return KeyHandling.handleLeftRightListNavigation(
                        event, search_address_list, false);
            }
        });

        // A fresh, empty adapter per resume. Its content arrives through searchResults, which
        // onPostResume calls first.
        adapter = new WaypointItemAdapter(this, new ArrayList<Waypoint>(),
                R.layout.waypoint_search_item_view);
        adapter.setBackgroundId(3);
        // Chooses the row text by level: the city or street address string on levels 1 and 2, the
        // street name for crossroads, and the house number otherwise. This is why the center and
        // crossroad labels are stored in those fields.
        adapter.setFormatListener(new WaypointItemAdapter.WaypointItemAdapterFormaterListener() {
            @Override
            public String formatText(Waypoint wpt) {
                String s;

                if (wpt == null) {
                    s = "";
                } else {
                    switch (search_level) {
                        case SL_CITY_ZIP: {
                            s = WaypointHelper.getCityAddressString(wpt);
                            break;
                        }
                        case SL_STREET: {
                            s = WaypointHelper.getStreetAddressString(wpt);
                            break;
                        }
                        case SL_HOUSENR_CROSSROAD: {
                            if (searchMode == SearchAddressEnum.CROSSROADS)
                                s = wpt.getStreet();
                            else
                                s = wpt.getHouseNo();
                            break;

                        }
                        default: {
                            s = "";
                            break;
                        }
                    }
                }

                return s;
            }

            // Rows get no icon and no separate title.
            @Override
            public Drawable setIcon(Waypoint wpt) {
                return null;
            }

            @Override
            public String formatTitle(Waypoint wpt) {
                return null;
            }
        });

        search_address_list.setAdapter(adapter);

        // Clicks and the done action share handleListItems, which receives the row position.
        search_address_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                handleListItems(pos);
            }
        });

        // Registers for speech results; onStop removes the registration.
        MapTripSpeechRecognizer.Instance().addListener(this);
    }

    @Override
    protected void onStop() {
        Statistics.Instance().onStop();
        MapTripSpeechRecognizer.Instance().removeListener(this);
        super.onStop();
    }

    /**
     * Runs the first search after the activity is fully resumed. An empty field then fills the
     * list with center and history items.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        searchResults();
    }

    /**
     * Tracks the level as Address_ plus a label. On level 3, any mode other than CITY is reported
     * as Crossroad.
     */
    private void logStatistics() {
        String logInfo = "";
        switch (search_level) {
            case SL_CITY_ZIP:
                logInfo = "City-PostCode";
                break;
            case SL_STREET:
                logInfo = "Street";
                break;
            case SL_HOUSENR_CROSSROAD:
                if (searchMode == SearchAddressEnum.CITY)
                    logInfo = "Housenumber";
                else
                    logInfo = "Crossroad";
                break;
        }
        Statistics.Instance().trackActivity("Address_" + logInfo);
    }

    /**
     * Builds an icon menu of the countries the geocoder reports, with the map's country-group
     * entry first when the group is EU, WESTEU or DACH. Countries follow the order of
     * CountryData's sorted names, filtered to those the geocoder lists. Entries without a name
     * resource are logged and left out. Returns null when the geocoder lists nothing.
     */
    private Dialog createCountryDialog() {

        Iterable<Waypoint> it = Geocoder.listAvailableCountries();
        if (it == null)
            return null;

        // Geocoder countries arrive as ISO3 codes and are converted to the code form used as keys
        // in getSortedCountryNames, so that contains() below can match them.
        final List<String> apiList = new ArrayList<String>();
        for (Waypoint wpt : it) {
            apiList.add(CountryData.getCountryCodeByISO3(wpt.getCountry()));
        }

        final IconContextMenu menu = new IconContextMenu(this,
                R.layout.cm_list_item_view, 0);

        // Only these three groups get a group entry; with any other group the menu starts with
        // single countries.
        final CountryGroup countryGroup = CountryData.getMapCountryGroup();
        switch (countryGroup) {
            case EU:
            case WESTEU:
            case DACH:
                menu.addItem(getResources(),
                        CountryData.getCountryNameRes(countryGroup),
                        CountryData.getCountryFlagRes(countryGroup),
                        CountryData.getCountryId(countryGroup));
                break;
        }

        final Map<String, String> mapSorted = CountryData.getSortedCountryNames();
        // add country
        for (Map.Entry<String, String> entry : mapSorted.entrySet()) {
            final String countryCode = entry.getKey();
            if (apiList.contains(entry.getKey())) {
                if (CountryData.getCountryNameRes(countryCode) >= 0) {
                    menu.addItem(getResources(),
                            CountryData.getCountryNameRes(countryCode),
                            CountryData.getCountryFlagRes(countryCode),
                            CountryData.getCountryId(countryCode));
                } else {
                    android.util.Log.e("Country", "Missing country name for: " + countryCode);
                }
            }
        }

        menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {

            @Override
            public void onClick(int menuId) {
                // A negative menu id clears the selected country.
                if (menuId < 0) {
                    GeocoderHelper.setSelectedCountry("");
                } else {
                    String country = CountryData.getCountryCarCodeById(menuId);
                    // Group entries also store an empty selection rather than a single country.
                    if (country.equals("EU") || country.equals("DACH") || country.equals("WESTEU"))
                        country = "";

                    GeocoderHelper.setSelectedCountry(CountryData.getCountryCodeByISO3Reverse(country));
                }
                // Repeats the search with the new country and rebuilds the options menu so its
                // icon shows the new flag.
                searchResults();
                SearchAddressActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onCancel() {

            }
        });

        return menu.createMenu((String) getResources().getText(
                R.string.address_select_country));

    }

    /**
     * With an empty list the done action does nothing. Otherwise it acts like a click on the first
     * row, which is the center entry when the field is empty on levels that show one.
     */
    private void executeDoneButton() {

        if (!adapter.isEmpty()) {
            handleListItems(0);
        }
    }

    /**
     * Starts an asynchronous online lookup for the selected street with the given house number.
     * Returns true once the query is started. Returns false when online geocoding is off, the
     * level is not 3, or crossroad mode is active. Any previous query is aborted first, even when
     * false is returned.
     */
    boolean geocodeWithPreciseOnlineGeocoder(String housenumber) {
        boolean result = true;

        abortRunningOnlineGeocoder();

        if (!doUseOnlineGeocoder(address_selected) || search_level != SL_HOUSENR_CROSSROAD || searchMode == SearchAddressEnum.CROSSROADS) {
            return false;
        }

        // block further searches until the geocoding result is handled
        waitForNextActivity = true;

        Log.i("Geocoder", search_level + " use online geocoder");

        // Works on address_selected itself, so the house number written here stays on that
        // waypoint afterwards.
        Waypoint wpt = address_selected;
        if (search_level == SL_HOUSENR_CROSSROAD) {
            // setup precise housenumber-start-point
            wpt.setHouseNo(housenumber);
        }
        // Takes the first online hit, with its country cleared. With no hits it falls back to the
        // built-in geocoder on the same waypoint. Only when both give nothing does it re-enable
        // searching and show an error toast on the UI thread; otherwise the result goes on as a
        // done-click.
        OnlineGeocodingFinishedListener menuStarter = new OnlineGeocodingFinishedListener() {

            @Override
            public void onGeocodingFinished(List<Waypoint> waypoint) {
                Waypoint gcoWaypoint;

                if (waypoint != null && !waypoint.isEmpty()) {
                    gcoWaypoint = waypoint.get(0);

                    // clear the country of the online result
                    gcoWaypoint.setCountry("");
                    Log.i("Geocoder", "online result " + waypoint.toString());
                } else {
                    // default to API-geocoder
                    gcoWaypoint = GeocoderHelper.listAndGeocodeSingleAddress(wpt);
                }

                if (gcoWaypoint == null) {
                    // error
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            waitForNextActivity = false;
                            Toast.makeText(SearchAddressActivity.this,
                                    getString(R.string.error_geocoding),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // start following activity
                    handleGeocodingResult(gcoWaypoint, true);
                }
            }
        };

        // The result is delivered to menuStarter. The geocoder is kept in the field so that a
        // later call or the back key can abort it.
        onlineGeocoder = new OnlineGeocoder(wpt, menuStarter, this);
        onlineGeocoder.doQuery();

        return result;
    }

    /**
     * Does nothing when no online query has been created yet.
     */
    private void abortRunningOnlineGeocoder() {
        if (onlineGeocoder != null) {
            onlineGeocoder.abort();
        }
    }

    /**
     * Online geocoding needs the setting to be both allowed and enabled, plus a live connection.
     * If an address is selected and it carries a country, that country must be DEU, Germany's ISO3
     * code, compared case-insensitively; an empty country passes. The country check reads
     * address_selected.
     */
    private boolean doUseOnlineGeocoder(Waypoint addressToGeocode) {
        boolean result = false;

        if (AppSettingsManager.Instance().isOnlineGeocodingAllowed()
                && AppSettingsManager.Instance().isOnlineGeocodingEnabled()
                && SystemManager.Instance().isInternetConnectionAvailable()) {
            // use online geocoder only for germany
            // check country
            if (address_selected != null) {
                Locale germany = Locale.GERMANY;
                if (!address_selected.getCountry().isEmpty()
                        && !address_selected.getCountry().toLowerCase()
                        .equals(germany.getISO3Country().toLowerCase()))
                    return false;
            }

            result = true;
        }
        return result;
    }

    /**
     * Acts on a tapped row. With an empty field, row 0 on a level that has a center entry geocodes
     * the center of the selected address. Otherwise the crossroad entry toggles mode, and a
     * history entry is first replaced by a matching fresh Geocoder result. After that, levels 1
     * and 2 open the next level while level 3 resolves the final address.
     */
    private void handleListItems(int pos) {

        if (getSearchTerm().isEmpty() && pos == 0 && hasCenterItem()) {
            // city or street center
            waitForNextActivity = true;

            // A copy of the selected address is passed as a done-click. On level 2 it has no
            // street, so a zero position becomes the city center; on level 3 it has a street and
            // becomes the street center.
            handleGeocodingResult(new Waypoint(address_selected), true);
        } else {
            // An empty field shows history rather than postcode hits, so no row counts as a
            // postcode.
            if (getSearchTerm().isEmpty())
                postcodeResultCount = 0;

            // Example: 3 postcode hits followed by 5 cities. Rows 0 to 2 set postcodeSearch, and
            // row 3 and later clear it.
            if (pos < postcodeResultCount)
                postcodeSearch = true;
            else
                postcodeSearch = false;

            Waypoint listItemWpt = adapter.getItem(pos);
            if (listItemWpt != null) {
                // Clearing the text triggers a new search in the new mode. Switching to CROSSROADS
                // also changes input to text, and switching back to CITY changes it to numbers.
                if (listItemWpt.getUserAttribute(CROSSROAD_ITEM).length() > 0) {
                    search_text.setText("");
                    if (searchMode == SearchAddressEnum.CITY) {
                        search_text.setHint(R.string.address_search_by_crossroad);
                        search_text.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                                | InputType.TYPE_CLASS_TEXT);
                        searchMode = SearchAddressEnum.CROSSROADS;
                    } else if (searchMode == SearchAddressEnum.CROSSROADS) {
                        search_text.setHint(R.string.address_search_house_number);
                        search_text.setInputType(InputType.TYPE_CLASS_NUMBER);
                        searchMode = SearchAddressEnum.CITY;
                    }
                    logStatistics();
                    searchResults();
                } else {

                    // History rows are only display stubs without a geocoder position, so they are
                    // looked up again to get a waypoint from the current Geocoder listing.
                    if (listItemWpt.getUserAttribute(HISTORY_ITEM).length() > 0) {
                        Iterable<Waypoint> it = null;
                        if (search_level == SL_CITY_ZIP) {
                            // search city only and find the postCode from the
                            // history list using leading numbers for comparison
                            it = Geocoder.listCities(listItemWpt.getCity(),
                                    listItemWpt.getCountry());
                            if (it != null) {
                                for (Waypoint wpt : it) {
                                    // A postcode shorter than two characters makes substring
                                    // throw, and the catch then skips that city.
                                    try {
                                        String waypointZip = wpt.getZIP();
                                        // check for leading zip numbers
                                        if (waypointZip
                                                .substring(
                                                        0,
                                                        DIGITS_COUNT_FOR_ZIP_COMPARE)
                                                .compareTo(
                                                        listItemWpt
                                                                .getUserAttribute(
                                                                        UA_ZIP_CODE)
                                                                .substring(
                                                                        0,
                                                                        DIGITS_COUNT_FOR_ZIP_COMPARE)) == 0) {

                                            // found the zips, keep the zip of the history entry
                                            wpt.setUserAttribute(UA_ZIP_CODE,
                                                    listItemWpt
                                                            .getUserAttribute(UA_ZIP_CODE));
                                            listItemWpt = wpt;
                                            // Clearing the iterable keeps the first-result
                                            // fallback below from overriding this match. If no
                                            // city matches, the fallback picks the first listed
                                            // city.
                                            it = null;
                                            break;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else if (search_level == SL_STREET) {
                            // search street only and find the postCode from the
                            // history list exactly (not digits only)

                            // in a postcode search the postcodes are listed again first, as
                            // searchResults does, so that the index picks the postcode
                            if (getIntent().getBooleanExtra("is_postcode_search", false)) {
                                it = Geocoder.listPostCodes(level1SearchTerm, GeocoderHelper.getSelectedCountry());
                                if (it != null)
                                    for (Waypoint wpt : it) {
                                    }
                            }
                            // Street history must match the postcode exactly. The iterable is
                            // cleared afterwards, so when nothing matches the stub itself is kept.
                            it = Geocoder.listStreets(address_selected.getIterationIndex(), listItemWpt.getStreet());
                            if (it != null) {
                                for (Waypoint wpt : it) {
                                    if (wpt.getZIP().compareTo(listItemWpt.getZIP()) == 0) {
                                        listItemWpt = wpt;
                                        break;
                                    }
                                }
                                // no fallback to the first street found
                                it = null;
                            }
                        } else if (search_level == SL_HOUSENR_CROSSROAD) {
                            it = Geocoder.listHouseNumbers(address_selected.getIterationIndex(), listItemWpt.getHouseNo());
                        }
                        // When no branch cleared it, the first entry of the listing replaces the
                        // stub. On the house-number level this is the first result for the stored
                        // number. An empty listing keeps the stub.
                        if (it != null) {
                            if (it.iterator().hasNext()) {
                                listItemWpt = it.iterator().next();
                            }
                        }
                    }

                    // Levels 1 and 2 descend. Searches stay blocked until this instance is resumed
                    // again.
                    if (search_level < SL_HOUSENR_CROSSROAD) {
                        // step to the next search level according to the
                        // selected item
                        waitForNextActivity = true;
                        if (pos < adapter.getCount()) {
                            Intent search = new Intent(this, SearchAddressActivity.class);
                            if (search_level == SL_CITY_ZIP) {
                                search.putExtra("waypoint", listItemWpt);
                            } else if (search_level == SL_STREET) {
                                search.putExtra("waypoint", listItemWpt);
                            }
                            // The next instance reads this byte in onResume together with the
                            // waypoint. The POI and mode extras are copied so they survive the
                            // whole chain of levels.
                            search.putExtra("search_level", (byte) (search_level + 1));
                            if (getIntent().hasExtra("poi_categories")) {
                                search.putExtra("poi_categories",
                                        (PoiCategory) getIntent().getParcelableExtra(
                                                "poi_categories"));
                            }
                            search.putExtra("search_address_mode", searchMode.getValue());
                            search.putExtra("poi_search_mode",
                                    getIntent().getIntExtra("poi_search_mode", 0));
                            // postcodeSearch and the first-level term are forwarded so that level
                            // 2 can handle a postcode selection differently, for example by hiding
                            // the city center.
                            search.putExtra("is_postcode_search", postcodeSearch);
                            search.putExtra("search_level1_term", level1SearchTerm);

                            startActivity(search);
                        }
                    } else {
                        // try to geocode using precise online geocoder
                        boolean isOnlineGecoExecuted = false;
                        // With an empty field, the row's own house number is sent; otherwise the
                        // typed text is sent.
                        if (doUseOnlineGeocoder(listItemWpt)) {
                            isOnlineGecoExecuted = geocodeWithPreciseOnlineGeocoder(getSearchTerm().isEmpty()
                                    ? listItemWpt.getHouseNo() : getSearchTerm());
                        }
                        // When the online lookup was not started, the row is resolved locally.
                        // doneClicked false selects house-number or crossroad geocoding for rows
                        // without a position.
                        if (!isOnlineGecoExecuted) {
                            // selected housenumber or street-center

                            handleGeocodingResult(listItemWpt, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Back aborts a pending online query before the normal key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // abort online geocoder
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            abortRunningOnlineGeocoder();
        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Hides the keyboard, then resolves rows that carry a zero position by geocoding from the
     * row's iteration index: a street or city center for done-clicks, a house number or crossroad
     * otherwise. A result that is still zero re-enables searching and stops here. A resolved
     * waypoint is then sent to the screen chosen by the extras and the global flags.
     */
    private void handleGeocodingResult(Waypoint waypoint, boolean doneClicked) {
        // disable input
        View view = search_text;
        if (getCurrentFocus() != null)
            view = getCurrentFocus();

        SystemManager.Instance().showKeyboard(false, view);

        // A waypoint without a position object starts nothing.
        if (waypoint != null && waypoint.getPosition() != null) {
            // check if position is zero

            if ((waypoint.getPosition().getXCoord() == 0)
                    && (waypoint.getPosition().getYCoord() == 0)) {
                // use default geocoder
                int index = waypoint.getIterationIndex();
                if (!doneClicked) {
                    if (searchMode == SearchAddressEnum.CROSSROADS)
                        waypoint = Geocoder.geocodeCrossRoad(index);
                    else
                        waypoint = Geocoder.geocodeHouseNumber(index);
                } else {
                    // Example: a level 3 center click carries a waypoint with a street and yields
                    // the street center; a level 2 click carries no street and yields the city
                    // center.
                    if (waypoint.getStreet().length() > 0)
                        waypoint = Geocoder.geocodeStreetCenter(index);
                    else
                        waypoint = Geocoder.geocodeCityCenter(index);
                }

                // A failed or still-zero result re-enables searching and stays on this screen.
                if (waypoint == null
                        || (waypoint.getPosition().getXCoord() == 0) && (waypoint.getPosition().getYCoord() == 0)) {
                    waitForNextActivity = false;
                    return;
                }
            }

            // activity to start next
            Intent intent = null;

            // further use of POI search
            if (getIntent().hasExtra("poi_categories")) {

                // A POI category in the extras continues to the POI list. Otherwise the global
                // flags choose favorite saving, then stopover insertion, and the map last.
                intent = new Intent(this, PoiListActivity.class);
            }

            // add new waypoints
            else if (Globals.ADD_NEW_FAVORITE || Globals.SET_HOME_ADDRESS
                    || Globals.SET_WORK_ADDRESS
                    || Globals.SET_EXPRESSFAV1_ADDRESS
                    || Globals.SET_EXPRESSFAV2_ADDRESS) {
                intent = new Intent(this, FavoritesSaveActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            } else if (Globals.ADD_NEW_STOPOVER) {
                // add new stopovers
                intent = new Intent(this, ItineraryActivity.class);
            }
            // standard mode, calculate route to/from address
            else {
                intent = new Intent(this, MaptripApplication.getMapActivity());
            }

            // Extras pass the POI data and a copy of the result. CLEAR_TOP returns to an existing
            // instance of the target and removes the search levels above it.
            if (intent != null) {
                intent.putExtra("poi_categories", (PoiCategory) getIntent().getParcelableExtra("poi_categories"));
                intent.putExtra("poi_search_mode", getIntent().getIntExtra("poi_search_mode", 0));
                intent.putExtra("poi_starting_point", waypoint);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (waypoint != null) {
                    Waypoint wptCopy = new Waypoint(waypoint);
                    intent.putExtra("waypoint", wptCopy);
                }

                startActivity(intent);
            }
        }
    }

    /**
     * Whitespace-only input counts as empty in every check.
     */
    private String getSearchTerm() {
        return search_text.getText().toString().trim();
    }

    /**
     * Center entries exist on the street level when no postcode was chosen, and on level 3; never
     * in crossroad mode.
     */
    private boolean hasCenterItem() {
        return (searchMode != SearchAddressEnum.CROSSROADS
                && ((search_level == SL_STREET && !postcodeSearch) || search_level == SL_HOUSENR_CROSSROAD));
    }
    /**
     * Clears the adapter first, so it must run before addHistoryItemsToList. It adds the city
     * center on level 2. On level 3 it adds the street center followed by the crossroad toggle
     * when the map supports crossroads.
     */
    private void addCenterItemsToList(){
        adapter.Clear();
        // check if city center or street center should be added
        if (hasCenterItem()) {
            switch (search_level) {
                case SL_STREET: {
                    // only add city-center if not in zip-only-search
                    if (searchMode == SearchAddressEnum.CITY
                            && !postcodeSearch) {
                        // adding city center
                        adapter.addItem(wptCityCenter);
                    }
                    break;
                }
                case SL_HOUSENR_CROSSROAD: {
                    if (searchMode != SearchAddressEnum.CROSSROADS) {
                        adapter.addItem(wptStreetCenter);

                        if (isCrossroadSearchAvailable()) {
                            adapter.addItem(wptCrossroadSearch);
                        }
                    }
                    break;
                }
            }
        }
    }
    /**
     * Appends history stubs for the level: cities filtered by the selected country, streets of the
     * selected city, or house numbers of the selected street. Nothing is added in crossroad mode
     * or without a selected address. Entries flagged NO_HISTORY are dropped. A non-empty history
     * list hides the hint.
     */
    private void addHistoryItemsToList(){
        List<Waypoint> list = new ArrayList<Waypoint>();
        if (search_level == SL_CITY_ZIP) {
            // add history items for a city query
            list = getLastHistoryCities(GeocoderHelper
                    .getSelectedCountry());
        } else if (search_level == SL_STREET) {
            // add history items for a street query
            if (address_selected != null) {
                list = getLastHistoryStreets(
                        address_selected.getCountry(),
                        address_selected.getCity(),
                        address_selected.getZIP());
            }
        } else if (search_level == SL_HOUSENR_CROSSROAD && searchMode != SearchAddressEnum.CROSSROADS) {
            // add history items for a housenumber search
            if (address_selected != null) {
                list = getLastHistoryHousenumbers(address_selected.getCountry(), address_selected.getCity(), address_selected.getStreet());
            }
        }
        for (Waypoint wpt : list) {
            if (!UserAttributeHelper.getBoolean(wpt, "NO_HISTORY")) {
                // only add if not marked with NO_HISTORY
                adapter.addItem(wpt);
            }
        }

        if(list.size()>0) {
            showHint(false);
        }
    }

    /**
     * Rebuilds the list for the current text and level, and returns false only while
     * waitForNextActivity blocks searching. An empty field, except in crossroad search, shows
     * center and history items. Otherwise Geocoder is queried for the level and the results are
     * gathered into one list wrapped in a SearchLevel1Iterable. In broadcast mode the possible
     * next characters and found names are sent out. The method is synchronized on the activity;
     * the text watcher, the country dialog and onPostResume all call it.
     */
    public synchronized boolean searchResults() {
        Log.i("SearchAddressActivity", "searchResults");

        boolean result = false;

        if (!waitForNextActivity) {
            String search_term = getSearchTerm();

            if (search_term.length() == 0) {
                result = true;
            }
            // The level hint is visible only while the field is empty.
            showHint(result);

            if (search_term.isEmpty() && (search_level != SL_HOUSENR_CROSSROAD || searchMode != SearchAddressEnum.CROSSROADS)) {
                adapter.Clear();

                addCenterItemsToList();
                addHistoryItemsToList();

                adapter.notifyUI();
                result = true;
            }
            else {
                Iterable<Waypoint> it = null;

                List<Waypoint> lw = new ArrayList<Waypoint>();
                StringBuffer possibleEntries = new StringBuffer();

                switch (search_level) {
				/*
                 * search postCode first and city second and collect both in one list
				 */
                    case SL_CITY_ZIP: {
                        // store search term for second searches
                        level1SearchTerm = search_term;

                        // A selected country that is not a valid ISO3 code is dropped and cleared
                        // globally, so later queries also run without it.
                        String country = GeocoderHelper.getSelectedCountry();
                        // check for valid ISO3 codes
                        if (!CountryData.checkValidISO3(country)) {
                            country = "";
                            GeocoderHelper.setSelectedCountry("");
                        }

                        // Postcodes are collected first and cities after them, so rows below
                        // postcodeResultCount are postcodes. Example: 4 postcodes and 2 cities
                        // make the count 4.
                        it = Geocoder.listPostCodes(search_term, country);

                        if (it != null) {
                            for (Waypoint wpt : it) {
                                lw.add(wpt);

                                // Phrases are joined with semicolons, for example 10115;10117;.
                                if (broadcastSearch)
                                    possibleEntries.append(wpt.getZIP()).append(";");
                            }

                            // remember the size of the postcode results,
                            // necessary for correct clicking on entries (postcode/city list-items)
                            postcodeResultCount = lw.size();
                        }

                        it = Geocoder.listCities(search_term, GeocoderHelper.getSelectedCountry());

                        if (it != null) {
                            for (Waypoint wpt : it) {
                                lw.add(wpt);

                                if(broadcastSearch)
                                    possibleEntries.append(wpt.getCity()).append(";");
                            }
                        }

                        it = new SearchLevel1Iterable(lw);

                        break;
                    }
                    case SL_STREET: {
                        if (postcodeSearch) {
                            String country = GeocoderHelper.getSelectedCountry();
                            // check for valid ISO3 codes
                            if (!CountryData.checkValidISO3(country)) {
                                country = "";
                                GeocoderHelper.setSelectedCountry("");
                            }

                            it = Geocoder.listPostCodes(level1SearchTerm, country);

                            if (it != null && it.iterator() != null) {
                                Iterator<Waypoint> iter = it.iterator();
                                while(iter.hasNext())
                                    iter.next();
                            }
                        }

                        // Streets are listed within the selected first-level entry through its
                        // iteration index.
                        int index = address_selected.getIterationIndex();
                        it = Geocoder.listStreets(index, search_term);

                        if (it != null) {
                            for (Waypoint wpt : it) {
                                lw.add(wpt);
                                if (broadcastSearch)
                                    possibleEntries.append(wpt.getStreet()).append(";");
                            }
                        }

                        it = new SearchLevel1Iterable(lw);

                        break;
                    }
                    case SL_HOUSENR_CROSSROAD: {
                        if (searchMode == SearchAddressEnum.CROSSROADS) {
                            // Crossroads are queried with the selected address's iteration index
                            // and the typed text.
                            it = Geocoder.listCrossRoads(
                                    address_selected.getIterationIndex(),
                                    search_term);

                        } else {
                            // house numbers are only listed when the online
                            // geocoder is not used
                            if (!doUseOnlineGeocoder(address_selected))
                                it = Geocoder.listHouseNumbers(address_selected.getIterationIndex(), search_term);

                        }

                        if (it != null) {
                            for (Waypoint wpt : it) {
                                lw.add(wpt);
                                if (broadcastSearch) {
                                    if(searchMode == SearchAddressEnum.CROSSROADS)
                                        possibleEntries.append(wpt.getStreet()).append(";");
                                    else
                                        possibleEntries.append(wpt.getHouseNo()).append(";");
                                }
                            }
                        }

                        // With online geocoding on, the selected address itself is appended as a
                        // row whose house number holds the upper-cased start label. Picking that
                        // row sends the typed number to the online geocoder.
                        if (doUseOnlineGeocoder(address_selected)) {
                            // entry to start the online search
                            address_selected.setHouseNo(
                                    getString(R.string.map_calc_start).toUpperCase());
                            lw.add(address_selected);
                        }

                        it = new SearchLevel1Iterable(lw);

                        break;
                    }
                }

                // Removes any center or history rows from an earlier empty-field search before the
                // new results are attached.
                adapter.Clear();

                // The keys extra limits input to the characters the geocoder reports as possible
                // next, in lower case. The phrases extra lists the names found above.
                if (broadcastSearch) {
                    final Intent UpdateNvcIntent = new Intent();
                    UpdateNvcIntent.setAction("forceInput");
                    UpdateNvcIntent.putExtra("keys", Geocoder.getNextPossibleChars().toLowerCase());
                    UpdateNvcIntent.putExtra("phrases", possibleEntries.toString());
                    sendBroadcast(UpdateNvcIntent);
                }

                // only show the history items when the search term is empty
                if (search_term.isEmpty() || !lastSearchHasItems)
                {
                    // addCenterItemsToList clears the adapter once more before adding its entries.
                    addCenterItemsToList();

                    if(search_term.isEmpty())
                        addHistoryItemsToList();
                }

                // Hands the result iterator to the adapter and refreshes the view.
                adapter.setNewIterator(it);
                adapter.notifyDataSetChanged();

                result = true;
            }
        }
        return result;
    }

    /**
     * Builds up to 15 city stubs from the history, one per distinct city name, in history order.
     * The country filter applies only when a country is set; entries with the same country or with
     * no country pass. Each stub keeps, in UA_ZIP_CODE, the postcode of the first history entry
     * for that city. handleListItems later uses it to pick the right city.
     */
    private List<Waypoint> getLastHistoryCities(String country) {
        // get last waypoint history and extract the citynames
        ArrayList<String> list = new ArrayList<String>();
        List<Waypoint> resultWptList = new ArrayList<Waypoint>();

        String city = "";
        String wptCountry = "";

        Iterable<Waypoint> historyIt = History.getHistoryIterator();

        if (historyIt != null) {
            for (Waypoint wpt : historyIt) {
                city = wpt.getCity();
                wptCountry = wpt.getCountry();

                // Example with country DEU: entries from DEU or without a country are taken and
                // others are skipped. A later entry for a city already listed is ignored.
                if (!city.isEmpty() && !list.contains(city) && (country.isEmpty() || wpt.getCountry().compareTo(country) == 0 || wpt.getCountry().isEmpty())) {
                    list.add(city);
                    Waypoint tmp = new Waypoint();
                    tmp.setCity(wpt.getCity());
                    tmp.setUserAttribute(HISTORY_ITEM, HISTORY_ITEM);
                    tmp.setUserAttribute(UA_ZIP_CODE, wpt.getZIP());
                    resultWptList.add(tmp);
                }
                if (list.size() == MAX_HISTORY_ENTRIES)
                    break;
            }
        }
        return resultWptList;
    }

    /**
     * Collects up to 15 distinct street and postcode pairs from history entries of the current
     * city. Each entry's postcode must share its first two characters with the current one, and in
     * a postcode search it must match exactly. Entries without a street or postcode are skipped.
     * The stubs carry the current country and city.
     */
    private List<Waypoint> getLastHistoryStreets(String curCountry,
                                                 String curCity, String curZip) {
        ArrayList<String> list = new ArrayList<String>();
        List<Waypoint> result = new ArrayList<Waypoint>();

        Iterable<Waypoint> historyIt = History.getHistoryIterator();

        if (curCity == null || historyIt == null)
            return result;

        for (Waypoint historyWpt : historyIt) {
            String city = historyWpt.getCity();

            if (city.equals(curCity)) {
                if (historyWpt.getStreet().isEmpty())
                    continue;

                // check if the zip-codes have equal leading numbers
                String postCode = historyWpt.getZIP();

                // Example: with current 10115, history 10117 passes the two-character test but is
                // skipped in a postcode search, where only 10115 counts.
                if (postCode.isEmpty() || curZip.isEmpty() ||
                        postCode.substring(0, DIGITS_COUNT_FOR_ZIP_COMPARE).compareTo(curZip.substring(0, DIGITS_COUNT_FOR_ZIP_COMPARE)) != 0 ||
                        (postcodeSearch && !postCode.contentEquals(curZip)))
                    continue;

                // Street and postcode together form the key, so the same street name with two
                // postcodes gives two rows.
                String streetId = historyWpt.getStreet()
                        + historyWpt.getZIP();

                if (streetId.isEmpty())
                    continue;

                if (!list.contains(streetId)) {
                    list.add(streetId);
                    Waypoint tmpWpt = new Waypoint();
                    tmpWpt.setCountry(curCountry);
                    tmpWpt.setCity(curCity);
                    tmpWpt.setZIP(historyWpt.getZIP());
                    tmpWpt.setStreet(historyWpt.getStreet());
                    tmpWpt.setUserAttribute(HISTORY_ITEM, HISTORY_ITEM);
                    result.add(tmpWpt);
                }
                if (list.size() == MAX_HISTORY_ENTRIES)
                    break;
            }
        }

        return result;
    }

    /**
     * Collects up to 15 distinct house numbers from history entries on the current city and
     * street. It sorts them as strings and builds stubs that carry the current country, city and
     * street.
     */
    private List<Waypoint> getLastHistoryHousenumbers(String curCountry,
                                                      String curCity, String curStreet) {

        ArrayList<String> list = new ArrayList<String>();

        List<Waypoint> wptList;

        Iterable<Waypoint> it = History.getHistoryIterator();

        if (curCity == null || curStreet == null || it == null) {
            return new ArrayList<Waypoint>();
        }

        for (Waypoint wpt : it) {
            String city = wpt.getCity();
            if (!city.equals(curCity)) {
                continue;
            }
            String street = wpt.getStreet();
            if (!street.equals(curStreet)) {
                continue;
            }
            String housenumber = wpt.getHouseNo();
            if (housenumber.length() == 0) {
                continue;
            }

            if (!list.contains(housenumber)) {
                list.add(housenumber);
            }
            if (list.size() == MAX_HISTORY_ENTRIES) {
                break;
            }
        }

        // String order, so for example 12 sorts before 3a, and 10 before 9.
        Collections.sort(list);
        // create waypoints from list
        wptList = new ArrayList<Waypoint>();
        for (String houseNo : list) {
            Waypoint wpt = new Waypoint();
            wpt.setCountry(curCountry);
            wpt.setCity(curCity);
            wpt.setStreet(curStreet);
            wpt.setHouseNo(houseNo);
            wpt.setUserAttribute(HISTORY_ITEM, HISTORY_ITEM);
            wptList.add(wpt);
        }
        return wptList;
    }

    @Override
    public void onRecognizerResults(int id, ArrayList<String> results) {
        // Only the first recognition result is used. Setting it into the field fires the text
        // watcher and so starts a new search.
        if (results != null && id == SPEECHRECOGNIZER_ID) {
            if (results.size() != 0) {
                String res = results.get(0);
                Log.i("SpeechRecognizer", "Addressinput " + res);
                search_text.setText(res);
            }
        }
    }


    /**
     * Shows or hides the hint bar and highlights the current step: finished steps get the ok icon,
     * the current one gets the purple icon and text color, and later ones stay grey. It does
     * nothing unless the resource manager enables hint symbols. The update is posted with
     * runOnUiThread.
     */
    private void showHint(final boolean show){
        if(ResourceManager.Instance().showAddressHintSymbols()) {

            // In landscape the hint is not touched, so it keeps its current visibility.
            final Orientation orientation = SystemManager.Instance().getOrientation();
            switch (orientation) {
                case LANDSCAPE_LEFT:
                case LANDSCAPE_RIGHT:
                    break;
                default: {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            View hint = findViewById(R.id.address_hint);
                            // Layouts without the hint view are left unchanged.
                            if (hint != null) {
                                hint.setVisibility(show ? View.VISIBLE : View.GONE);

                                ImageView ivCity = (ImageView) findViewById(R.id.address_hint_city_icon);
                                ImageView ivStreet = (ImageView) findViewById(R.id.address_hint_street_icon);
                                ImageView ivNumber = (ImageView) findViewById(R.id.address_hint_number_icon);

                                TextView tvCity = (TextView) findViewById(R.id.address_hint_city_text);
                                TextView tvStreet = (TextView) findViewById(R.id.address_hint_street_text);
                                TextView tvNumber = (TextView) findViewById(R.id.address_hint_number_text);


                                switch (search_level) {

                                    case SL_CITY_ZIP:
                                        ivCity.setImageResource(R.drawable.ic_address_hint_city_lila);
                                        ivStreet.setImageResource(R.drawable.ic_address_hint_street_grey);
                                        ivNumber.setImageResource(R.drawable.ic_address_hint_number_grey);

                                        tvCity.setTextColor(getResources().getColor(R.color.purple));
                                        tvStreet.setTextColor(getResources().getColor(R.color.grey));
                                        tvNumber.setTextColor(getResources().getColor(R.color.grey));

                                        tvNumber.setText(R.string.number);
                                        break;
                                    case SL_STREET:
                                        ivCity.setImageResource(R.drawable.ic_address_hint_ok);
                                        ivStreet.setImageResource(R.drawable.ic_address_hint_street_lila);
                                        ivNumber.setImageResource(R.drawable.ic_address_hint_number_grey);

                                        tvCity.setTextColor(getResources().getColor(R.color.grey));
                                        tvStreet.setTextColor(getResources().getColor(R.color.purple));
                                        tvNumber.setTextColor(getResources().getColor(R.color.grey));

                                        tvNumber.setText(R.string.number);
                                        break;
                                    case SL_HOUSENR_CROSSROAD:
                                        if(searchMode == SearchAddressEnum.CROSSROADS){
                                            ivCity.setImageResource(R.drawable.ic_address_hint_ok);
                                            ivStreet.setImageResource(R.drawable.ic_address_hint_ok);
                                            ivNumber.setImageResource(R.drawable.ic_address_hint_street_lila);

                                            // In crossroad mode the third step is relabelled and
                                            // uses the street icon.
                                            tvNumber.setText(R.string.crossroad);
                                        }
                                        else{
                                            ivCity.setImageResource(R.drawable.ic_address_hint_ok);
                                            ivStreet.setImageResource(R.drawable.ic_address_hint_ok);
                                            ivNumber.setImageResource(R.drawable.ic_address_hint_number_lila);

                                            tvNumber.setText(R.string.number);
                                        }

                                        tvCity.setTextColor(getResources().getColor(R.color.grey));
                                        tvStreet.setTextColor(getResources().getColor(R.color.grey));
                                        tvNumber.setTextColor(getResources().getColor(R.color.purple));
                                        break;
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Wraps a result list so the adapter receives an Iterable, like the Geocoder results. The
     * iterator is created once and iterator() returns that same object, so the Iterable can be
     * traversed only once.
     */
    private class SearchLevel1Iterable implements Iterable<Waypoint>
    {
        SearchLevel1Iterator iterator;

        SearchLevel1Iterable(List<Waypoint> wl){
            iterator = new SearchLevel1Iterator(wl);
        }

        @Override
        public Iterator<Waypoint> iterator() {
            return iterator;
        }
    }

    /**
     * Delegates to the list iterator. remove does nothing, so the list is never changed through
     * it.
     */
    private class SearchLevel1Iterator implements Iterator<Waypoint>
    {
        Iterator<Waypoint> iterator;

        public SearchLevel1Iterator(List<Waypoint> wl){
            iterator = wl.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Waypoint next() {
            return iterator.next();
        }

        @Override
        public void remove() {
        }
    }
}
