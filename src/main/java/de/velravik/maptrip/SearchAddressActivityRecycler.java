/*
 * Runs a step-by-step address search: level 1 finds a city or postcode, level 2 a street in it,
 * and level 3 a house number or a crossing street. Each step is a new instance of this same
 * activity, which receives the chosen waypoint, the next level, the search mode, the postcode flag
 * and the level-1 term as intent extras. onResume builds the list adapter and the text watcher,
 * and onPostResume fills the first rows. Every edit of the search field then runs searchResults,
 * which queries Geocoder and refills the adapter. A row tap or an editor action goes through
 * handleListItems: levels 1 and 2 start the next level, and level 3 (or a centre row) goes to
 * handleGeocodingResult, which resolves coordinates and opens the target screen. The
 * waitForNextActivity flag blocks new searches while a step is leaving or waiting for the online
 * geocoder.
 */
package de.velravik.maptrip;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.Geocoder;
import de.velravik.android.maptripapi.History;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.SystemAttribute;
import de.velravik.gui.IconContextMenu;
import de.velravik.maptrip.adapter.WaypointItemRecyclerAdapter;
import de.velravik.maptrip.apihelper.GeocoderHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.ActivityName;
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
import de.velravik.util.Statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.wasabeef.recyclerview.animators.adapters.SlideInBottomAnimationAdapter;

public class SearchAddressActivityRecycler extends AppActivity implements MapTripSpeechRecognizerListener
{
    /**
     * Current step: 1 is city or postcode, 2 is street, 3 is house number or crossroad. It stays 1
     * unless the start intent carries a "waypoint" extra, in which case onResume reads the byte
     * extra "search_level". The next step receives search_level + 1.
     */
    private byte search_level = 1;
    private EditText search_text;
    /**
     * Synthetic rows shown above the geocoder results. They are built once in onCreate and marked
     * with a user attribute instead of geocoder data.
     */
    private Waypoint wptCityCenter;
    private Waypoint wptPostcodeCenter;
    private Waypoint wptStreetCenter;
    private Waypoint wptCrossroadSearch;
    /**
     * Id handed to IconContextMenu when the country dialog is built.
     */
    private final int CONTEXT_MENU_ID = 0;
    private Waypoint address_selected;
    /**
     * Attribute keys set with a value equal to the key, so a non-empty getUserAttribute(key) marks
     * a row as that kind of item.
     */
    private final String CENTER_ITEM = "CENTER_ITEM";
    private final String HISTORY_ITEM = "HISTORY_ITEM";
    private final String CROSSROAD_ITEM = "CROSSROAD_ITEM";
    /**
     * Only speech results carrying this id are taken; results with any other id are ignored in
     * onRecognizerResults.
     */
    private final int SPEECHRECOGNIZER_ID = 644646;

    /**
     * CITY means level 3 lists house numbers, and CROSSROADS means it lists crossing streets. The
     * crossroad row in handleListItems switches between the two, and the mode is passed on to the
     * next step.
     */
    private SearchAddressEnum searchMode;
    private TextWatcher textWatcher = null;

    private WaypointItemRecyclerAdapter adapter;
    private SlideInBottomAnimationAdapter slideAdapter;

    /**
     * Set to true once a step starts leaving (next level, geocoding, online query). While it is
     * true, searchResults returns false and leaves the list as it is. It is cleared in onResume
     * and whenever handleGeocodingResult gives up.
     */
    private boolean waitForNextActivity;
    /**
     * Only read in reloadList: with a non-empty term, centre rows are added only when this is
     * false.
     */
    private boolean lastSearchHasItems = true;
    private Iterator<Waypoint> itWpt = null;
    private Iterator<Waypoint> itWptNew = null;

    /**
     * Decided in onCreate by whether the country-specific geocoding attribute is present at all,
     * not by its value. It gates the country menu in onCreateOptionsMenu.
     */
    private boolean isCountrySelectAvailable = false;

    /**
     * Number of postcode hits at the head of the level-1 list, which shows postcodes first and
     * cities after them. handleListItems treats a row as a postcode when its position is below
     * this count. For example, with 3 postcodes, row 2 is a postcode and row 3 is the first city.
     */
    private int postcodeResultCount = 0;
    private boolean postcodeSearch = false;
    /**
     * Last term typed at level 1. It is forwarded to later steps so that level 2 can repeat the
     * postcode query with it.
     */
    private String level1SearchTerm = "";
    /**
     * Cleared in onCreate when the map provider is OSM. Without it, addCenterItemsToList leaves
     * out the crossroad row.
     */
    private boolean isCrossroadSearchAvailable = true;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // Without an ApiHelper instance, the app's start activity is opened and this one finishes.
        // The rest of the setup is skipped.
        if (ApiHelper.Instance() == null)
        {
            Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
            startActivity(newIntent);
            finish();
        } else
        {
            String provider = Api.getSystemAttribute(SystemAttribute.MAP_PROVIDER);
            // The provider name is compared in lower case, so "OSM" and "OpenStreetMap" both
            // match.
            if (provider.toLowerCase().equals("osm") || provider.toLowerCase().equals("openstreetmap"))
                isCrossroadSearchAvailable = false;

            settingsManager = AppSettingsManager.Instance();
            setContentView(R.layout.search_address_view_recycler);
            // -1 means no custom background colour, so the layout's own background stays.
            int col = ResourceManager.Instance().getActivityBackgroundColorRes();
            if (col != -1)
                getWindow().getDecorView().setBackgroundColor(col);
            setLogo(ActivityName.ADDRESS);
            search_text = (EditText) findViewById(R.id.search_text);
            // The city and postcode centre labels go into the street field, and the street centre
            // and crossroad labels go into the house-number field. These are the fields formatText
            // shows at levels 2 and 3, so the synthetic rows render as plain labels.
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

            isCountrySelectAvailable = Api.getSystemAttribute(SystemAttribute.COUNTRY_SPECIFIC_GEOCODING_AVAILABLE) != null;

            // Sends a broadcast with action "forceInput" that carries every lower-case letter and
            // digit as "keys". No receiver for it is part of this class.
            Intent UpdateNvcIntent = new Intent();
            UpdateNvcIntent.setAction("forceInput");
            UpdateNvcIntent.putExtra("keys", "abcdefghijklmnopqrstuvwxyz0123456789");
            sendBroadcast(UpdateNvcIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home goes back to the map activity with CLEAR_TOP, which drops the search steps stacked
        // above it. Both branches still fall through to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            Intent intent = new Intent(this, MaptripApplication.getMapActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_searchaddress_country)
        {
            // createCountryDialog returns null when the geocoder lists no countries, and then
            // nothing is shown.
            Dialog dlg = createCountryDialog();
            if (dlg != null)
                dlg.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The country menu exists only at level 1 and only when country-specific geocoding is
        // available. invalidateOptionsMenu reruns this method after a country is picked, so the
        // flag icon updates.
        if (isCountrySelectAvailable && (search_level < 2))
        {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.searchaddress, menu);

            // An empty selection falls back to the map's country group name. That ISO3-style value
            // is converted to a country code to find a flag resource; -1 means no flag, and the
            // default icon stays.
            String currentCountry = GeocoderHelper.getSelectedCountry();
            if (currentCountry.length() == 0)
                currentCountry = CountryData.getMapCountryGroup().toString();

            if (currentCountry.length() > 0)
            {
                int resid = CountryData.getCountryFlagRes(CountryData.getCountryCodeByISO3(currentCountry));
                if (resid != -1)
                    menu.findItem(R.id.menu_searchaddress_country).setIcon(resid);
            }

            // With at most one country there is nothing to choose, so the item is hidden.
            if (GeocoderHelper.getCountryCount() <= 1)
                menu.findItem(R.id.menu_searchaddress_country).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the activity title. Without a selected address it shows a generic prompt for the
     * level. With one, level 2 shows the chosen city and level 3 the chosen street. Level 1 and
     * any other value keep the city prompt.
     */
    private String getTitle(byte level)
    {
        String city = getResources().getString(R.string.address_search_by_city);

        if (address_selected == null)
        {
            switch (level)
            {
                case 1:
                    break;
                case 2:
                    city = getResources().getString(R.string.address_search_street);
                    break;
                case 3:
                    if (searchMode == SearchAddressEnum.CROSSROADS)
                        city = getResources().getString(R.string.address_search_crossroad);
                    else
                        city = getResources().getString(R.string.address_search_house_number);
                    break;
            }
        } else
        {
            switch (level)
            {
                case 1:
                    break;
                case 2:
                    city = address_selected.getCity();
                    break;
                case 3:
                    city = address_selected.getStreet();
                    break;
            }
        }

        return city;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Extras are read again on every resume. The level changes only when a "waypoint" extra is
        // present, so a start without one stays at level 1.
        Intent intent = getIntent();
        this.waitForNextActivity = false;
        search_text.requestFocus();
        // The input type is reset to text on each resume. Only level 3 in house-number mode
        // switches it to numbers below.
        search_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if (intent.hasExtra("is_postcode_search"))
            postcodeSearch = intent.getExtras().getBoolean("is_postcode_search");
        if (intent.hasExtra("search_level1_term"))
            level1SearchTerm = intent.getExtras().getString("search_level1_term");

        if (intent.hasExtra("search_address_mode"))
            searchMode = SearchAddressEnum.getByInt(intent.getExtras().getInt("search_address_mode"));
        else
            searchMode = SearchAddressEnum.CITY;

        // getExtras() is null when the activity was started without extras. The hasExtra checks
        // above do not need this guard.
        if (intent.getExtras() != null)
        {
            // selected address and search level from the previous search step
            address_selected = intent.getExtras().getParcelable("waypoint");
            if (address_selected != null)
                search_level = intent.getExtras().getByte("search_level");
        }

        switch (search_level)
        {
            case 2:
                search_text.setHint(R.string.address_search_street);
                break;
            case 3:
                if (searchMode == SearchAddressEnum.CROSSROADS)
                    search_text.setHint(R.string.address_search_by_crossroad);
                else
                {
                    search_text.setHint(R.string.address_search_house_number);
                    search_text.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                break;
            default:
                search_text.setHint(R.string.address_search_by_city);
                // At level 1 with text left in the field, the options menu is rebuilt so the
                // country flag matches the current state.
                if (search_text.length() > 0)
                    invalidateOptionsMenu();
                break;
        }
        setTitle(getTitle(search_level));
        logStatistics();
        // Every edit runs a full search, including the setText("") in handleListItems and text set
        // from speech results.
        textWatcher = new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                String search_term = getSearchTerm();
                Log.i("Search Text", search_term);
                searchResults();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
            }
        };
        search_text.addTextChangedListener(textWatcher);
        // Every editor action goes to executeDoneButton, whatever its actionId, and is reported as
        // consumed.
        search_text.setOnEditorActionListener(new TextView.OnEditorActionListener()
        { // EDITOR_ACTION_DONE wird abgefangen und Schlüssellöchlein wird weggeklickt
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
            {
                executeDoneButton();
                return true;
            }
        });

        RecyclerView search_address_list = (RecyclerView) findViewById(R.id.search_address_list);

        // The adapter starts empty and is rebuilt on each resume. onPostResume and searchResults
        // fill it.
        adapter = new WaypointItemRecyclerAdapter(this, new ArrayList<Waypoint>(), R.layout.waypoint_search_item_view);
        adapter.setBackgroundId(3);
        adapter.setFormatListener(new WaypointItemRecyclerAdapter.WaypointItemAdapterFormaterListener()
        {
            public String formatText(Waypoint wpt)
            {
                // If search_level == 1 we will search for cities or postcodes so we have to set city and country
                // of waypoint to string.
                // If search_level == 2 we will search for streets so we have to set street and country of given
                // waypoint to string.
                // If search_level == 3 we will search for housenumbers so we have to set housenumber and country of given
                // waypoint to string.
                String s = "";
                if (wpt == null)
                {
                    s = "";
                } else
                {
                    switch (search_level)
                    {
                        case 1:
                            s = WaypointHelper.getCityAddressString(wpt);
                            break;
                        case 2:
                            s = WaypointHelper.getStreetAddressString(wpt);
                            break;
                        case 3:
                            s = searchMode == SearchAddressEnum.CROSSROADS ? wpt.getStreet() : wpt.getHouseNo();
                            break;
                        default:
                            s = "";
                            break;
                    }
                }
                return s;
            }

            @Override
            public String formatTitle(Waypoint wpt)
            {
                return null;
            }

            public Drawable setIcon(Waypoint wpt)
            {
                return null;
            }
        });

        // The RecyclerView is bound to adapter itself. slideAdapter wraps it and is the one
        // notified after each search.
        slideAdapter = new SlideInBottomAnimationAdapter(adapter);
        search_address_list.setAdapter(adapter);
        search_address_list.setLayoutManager(new LinearLayoutManager(this));

        // A row tap passes the row position to handleListItems. That method uses the position both
        // to find the waypoint and to tell centre and postcode rows apart.
        adapter.setOnItemClickListener(new WaypointItemRecyclerAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View itemView, int position)
            {
                handleListItems(position);
            }
        });

        // Registers for speech results on each resume. onStop removes the registration, so both
        // calls stay paired.
        MapTripSpeechRecognizer.Instance().addListener(this);
    }

    @Override
    protected void onStop()
    {
        Statistics.Instance().onStop();
        MapTripSpeechRecognizer.Instance().removeListener(this);
        super.onStop();
    }

    @Override
    public void onPostResume()
    {
        // Runs after onResume has built the adapter. With a term, it searches. With an empty term
        // at level 2 or 3, it places the centre rows and then appends history. For example, level
        // 2 with an empty field shows the city-centre row followed by recent streets of that city.
        super.onPostResume();
        if (getSearchTerm().length() > 0)
            searchResults();
        else if (search_level > 1)
            addCenterItemsToList();
        if (getSearchTerm().length() == 0)
            addHistoryItemsToList();
        // Crossroad mode lists crossing streets even for an empty term, so the search runs here
        // unconditionally.
        if (search_level == 3 && searchMode == SearchAddressEnum.CROSSROADS)
            searchResults();
    }

    /**
     * Tracks "Address_" plus the step name. Level 3 reports Housenumber only in CITY mode and
     * Crossroad otherwise. A level outside 1 to 3 reports "Address_" with nothing after it.
     */
    private void logStatistics()
    {
        String logInfo = "";
        switch (search_level)
        {
            case 1:
                logInfo = "City-PostCode";
                break;
            case 2:
                logInfo = "Street";
                break;
            case 3:
                if (searchMode == SearchAddressEnum.CITY)
                    logInfo = "Housenumber";
                else
                    logInfo = "Crossroad";
                break;
        }
        Statistics.Instance().trackActivity("Address_" + logInfo);
    }

    /**
     * Builds the country picker. It returns null when the geocoder has no country list. The
     * optional group entry comes first, followed by alphabetically sorted countries that both
     * CountryData and the geocoder know.
     */
    private Dialog createCountryDialog()
    {
        Dialog result = null;

        final Iterable<Waypoint> it = Geocoder.listAvailableCountries();
        if (it == null)
            return result;

        // first collect all country codes provided by the geocoding api
        List<String> apiList = new ArrayList<String>();
        // The geocoder reports ISO3 values, and these are converted to the codes used as keys of
        // CountryData's sorted map, so the contains check below can match them.
        for (Waypoint wpt : it)
        {
            apiList.add(CountryData.getCountryCodeByISO3(wpt.getCountry()));
        }

        IconContextMenu icm = new IconContextMenu(this, R.layout.cm_list_item_view, CONTEXT_MENU_ID);

        // Kontinents hinzufügen
        CountryGroup countryGroup = CountryData.getMapCountryGroup();
        // Only the EU, WESTEU and DACH map groups add a group entry at the top of the menu.
        switch (countryGroup)
        {
            case EU:
            case WESTEU:
            case DACH:
                icm.addItem(getResources(), CountryData.getCountryNameRes(countryGroup), CountryData.getCountryFlagRes(countryGroup), CountryData.getCountryId(countryGroup));
                break;
        }

        // alle vorhanden Länderdaten per alphabetischer Sortierung hinzufügen
        Map<String, String> mapSorted = CountryData.getSortedCountryNames();
        for (Map.Entry<String, String> entry : mapSorted.entrySet())
        {
            String countryCode = entry.getKey();
            if (apiList.contains(entry.getKey()))
            {
                // A country without a name resource is logged and left out of the menu.
                if (CountryData.getCountryNameRes(countryCode) >= 0)
                    icm.addItem(getResources(), CountryData.getCountryNameRes(countryCode), CountryData.getCountryFlagRes(countryCode), CountryData.getCountryId(countryCode));
                else
                    Log.e("Country", "Missing country name for: " + countryCode);
            }
        }

        icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
        {
            public void onClick(int menuId)
            {
                // A negative id clears the selection. The EU and DACH group codes are turned into
                // an empty selection as well, meaning no country filter. Any other id is converted
                // back to the geocoder's ISO3 form. The search is then rerun and the menu rebuilt
                // to show the new flag.
                if (menuId < 0)
                    GeocoderHelper.setSelectedCountry("");
                else
                {
                    String country = CountryData.getCountryCarCodeById(menuId);
                    if (country.equals("EU") || country.equals("DACH"))
                        country = "";

                    GeocoderHelper.setSelectedCountry(CountryData.getCountryCodeByISO3Reverse(country));
                }

                searchResults();
                invalidateOptionsMenu();
            }

            public void onCancel()
            {
            }
        });
        result = icm.createMenu((String) getResources().getText(R.string.address_select_country));

        return result;
    }

    /**
     * Handles an editor action. In level-3 house-number mode with online geocoding in effect, it
     * queries the online geocoder with the typed house number. Otherwise it acts like a tap on the
     * first row, provided the list has one.
     */
    private void executeDoneButton()
    {
        final String searchedText = getSearchTerm();
        if (doUseOnlineGeocoder(address_selected) && search_level == 3 && searchMode != SearchAddressEnum.CROSSROADS)
        {
            // Set before the query starts, so the text changes that follow do not refill the list
            // while the online result is pending.
            waitForNextActivity = true; // disable searchResults() wait for
            // OnlineGeocoder result

            Log.i("Geocoder", search_level + " use online geocoder");

            // wpt is the same object as address_selected, so the typed house number is written
            // onto the selected address itself.
            final Waypoint wpt = address_selected;
            if (search_level == 3)
                wpt.setHouseNo(searchedText);
            OnlineGeocodingFinishedListener menuStarter = new OnlineGeocodingFinishedListener()
            {

                public void onGeocodingFinished(List<Waypoint> waypoint)
                {
                    Waypoint gcoWaypoint = null;
                    // A null result falls back to the local geocoder for the same address.
                    // Otherwise, the first online hit is used. Either way, handleGeocodingResult
                    // gets doneClicked = true.
                    if (waypoint == null)
                    {
                        // no online result: fall back to the local geocoder
                        gcoWaypoint = GeocoderHelper.listAndGeocodeSingleAddress(wpt);
                    }
                    if (waypoint != null)
                    {
                        gcoWaypoint = waypoint.get(0);
                        Log.i("Geocoder", "online result " + waypoint.toString());
                    }
                    handleGeocodingResult(gcoWaypoint, true);
                }

            };
            // The query object is kept in a field so that the back key can abort it.
            onlineGeocoder = new OnlineGeocoder(wpt, menuStarter, this);
            onlineGeocoder.doQuery();
            SystemManager.Instance().showKeyboard(false, search_text);
        } else
        {
            if (adapter.getItem(0) != null)
            {
                handleListItems(0);
                SystemManager.Instance().showKeyboard(false, search_text);
            }
        }
    }

    private OnlineGeocoder onlineGeocoder;
    private AppSettingsManager settingsManager;

    /**
     * Both settings must allow online geocoding. With a selected address, it must also lie in the
     * country whose code equals Locale.GERMANY's ISO3 code ("DEU"), compared case-insensitively.
     * With no selected address, the settings alone decide. Callers add the level-3 house-number
     * condition themselves.
     */
    private boolean doUseOnlineGeocoder(final Waypoint addressToGeocode)
    {
        boolean result = false;

        if (settingsManager.isOnlineGeocodingAllowed() && settingsManager.isOnlineGeocodingEnabled())
        {
            if (address_selected != null)
            {
                final Locale GEOCODER_LOCALE = Locale.GERMANY;
                if (address_selected.getCountry().toLowerCase().equals(GEOCODER_LOCALE.getISO3Country().toLowerCase()))
                    result = true;
            } else
            {
                // no selected address, so no country to check
                result = true;
            }
        }

        return result;
    }

    /**
     * Acts on the row at pos. Levels 1 and 2 open the next step, while level 3 and centre rows go
     * to geocoding. Crossroad rows switch the level-3 mode in place.
     */
    private void handleListItems(int pos)
    {
        boolean isEmptySearchText;
        String searchedText = getSearchTerm();
        if (searchedText.length() == 0)
            isEmptySearchText = true;
        else
            isEmptySearchText = false;
        // With an empty term, the first row is taken to be the centre row whenever hasCenterItem
        // holds. A copy of the selected address goes to handleGeocodingResult with doneClicked =
        // true. That path picks the street centre when the copy has a street and the city centre
        // otherwise.
        if (isEmptySearchText && pos == 0 && hasCenterItem() == true)
        {
            waitForNextActivity = true;
            handleGeocodingResult(new Waypoint(address_selected), true);
        } else
        {
            // An empty term shows history rows instead of postcode hits, so no row may count as a
            // postcode.
            if (isEmptySearchText)
                postcodeResultCount = 0;
            if (pos < postcodeResultCount)
                postcodeSearch = true;
            else
                postcodeSearch = false;

            Waypoint listItemWpt = adapter.getItem(pos);
            if (listItemWpt != null)
            {
                // The crossroad row toggles between house-number and crossroad mode. It clears the
                // field, sets the matching hint and keyboard, logs the step and refills the list
                // without leaving level 3.
                if (listItemWpt.getUserAttribute(CROSSROAD_ITEM).length() > 0)
                {
                    search_text.setText("");

                    if (searchMode == SearchAddressEnum.CITY)
                    {
                        search_text.setHint(R.string.address_search_by_crossroad);
                        search_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        searchMode = SearchAddressEnum.CROSSROADS;
                    } else if (searchMode == SearchAddressEnum.CROSSROADS)
                    {
                        search_text.setHint(R.string.address_search_house_number);
                        search_text.setInputType(InputType.TYPE_CLASS_NUMBER);
                        searchMode = SearchAddressEnum.CITY;
                    }

                    logStatistics();
                    searchResults();
                    reloadList();

                } else
                {
                    // History rows carry only names. The geocoder is asked again with that name so
                    // that the row becomes a real geocoder entry with an iteration index. When
                    // nothing matches, the history waypoint is kept as it is.
                    if (listItemWpt.getUserAttribute(HISTORY_ITEM).length() > 0)
                    {
                        // history item: look up the matching entry in the geocoder
                        Iterable<Waypoint> it = null;
                        if (search_level == 1)
                            it = Geocoder.listCities(listItemWpt.getCity(), listItemWpt.getCountry());
                        else if (search_level == 2)
                            it = Geocoder.listStreets(address_selected.getIterationIndex(), listItemWpt.getStreet());
                        else if (search_level == 3)
                            it = Geocoder.listHouseNumbers(address_selected.getIterationIndex(), listItemWpt.getHouseNo());
                        if (it != null)
                        {
                            if (it.iterator().hasNext())
                                listItemWpt = it.iterator().next();
                        }
                    }

                    // Below level 3, the chosen waypoint becomes the "waypoint" extra of a new
                    // instance of this activity one level deeper. The guard flag is set first, so
                    // the list stops reacting while this step leaves.
                    if (search_level < 3)
                    {
                        waitForNextActivity = true;

                        // avoid opening without result (no address found)
                        if (pos < adapter.getCount())
                        {
                            Intent search = new Intent(this, SearchAddressActivityRecycler.class);
                            if (search_level == 1)
                            {
                                search.putExtra("waypoint", listItemWpt);
                            } else if (search_level == 2)
                            {
                                search.putExtra("waypoint", listItemWpt);
                            }
                            search.putExtra("search_level", (byte) (search_level + 1));
                            // The POI context is passed on only when this step received it. The
                            // POI search mode defaults to 0.
                            if (getIntent().hasExtra("poi_categories"))
                                search.putExtra("poi_categories", (PoiCategory) getIntent().getParcelableExtra("poi_categories"));

                            search.putExtra("search_address_mode", searchMode.getValue());
                            search.putExtra("poi_search_mode", getIntent().getIntExtra("poi_search_mode", 0));
                            search.putExtra("is_postcode_search", postcodeSearch);
                            search.putExtra("search_level1_term", level1SearchTerm);

                            startActivity(search);
                        }
                    } else
                    {
                        // At level 3, a house-number or crossroad row is geocoded with doneClicked
                        // = false, which selects geocodeHouseNumber or geocodeCrossRoad.
                        handleGeocodingResult(listItemWpt, false);
                    }
                }
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back aborts a pending online query before the normal back handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (onlineGeocoder != null)
                onlineGeocoder.abort();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns a chosen waypoint into a position and opens the next screen with it. A null waypoint
     * clears the guard and returns, so searching works again.
     */
    private void handleGeocodingResult(Waypoint waypoint, boolean doneClicked)
    {

        // Nothing to show without a waypoint.
        if (waypoint == null)
        {
            waitForNextActivity = false;
            return;
        }
        String ort = waypoint.getCity();
        Position pos = waypoint.getPosition();
        double breite = pos.getLatitude();
        double laenge = pos.getLongitude();
        Log.i("handleGeocodingResult", "Waypoint in " + ort + ", Breite " + breite + ", Laenge " + laenge);

        // The keyboard is hidden through the focused view, falling back to the search field.
        View view = search_text;
        if (getCurrentFocus() != null)
            view = getCurrentFocus();
        SystemManager.Instance().showKeyboard(false, view);
        if ((waypoint != null) && (waypoint.getPosition() != null))
        {
            // X and Y both 0 mean the entry is not geocoded yet, so it is resolved through its
            // iteration index. A row pick uses the crossroad or house-number geocoder by mode. The
            // done or centre path uses the street centre when a street is set and the city centre
            // otherwise.
            if ((waypoint.getPosition().getXCoord() == 0) && (waypoint.getPosition().getYCoord() == 0))
            {
                // no coordinates yet: geocode the selected entry
                int index = waypoint.getIterationIndex();
                if (!doneClicked)
                {
                    if (searchMode == SearchAddressEnum.CROSSROADS)
                        waypoint = Geocoder.geocodeCrossRoad(index);
                    else
                        waypoint = Geocoder.geocodeHouseNumber(index);
                } else if (waypoint.getStreet().length() > 0)
                    waypoint = Geocoder.geocodeStreetCenter(index);
                else
                    waypoint = Geocoder.geocodeCityCenter(index);
                // If geocoding gives nothing or still zero coordinates, the guard is cleared and
                // no screen opens.
                if (waypoint == null || ((waypoint.getPosition().getXCoord() == 0) && (waypoint.getPosition().getYCoord() == 0)))
                {
                    waitForNextActivity = false;
                    return;
                }
            }
            ort = waypoint.getCity();
            pos = waypoint.getPosition();
            breite = pos.getLatitude();
            laenge = pos.getLongitude();
            Log.i("handleGeocodingResult1", "Waypoint in " + ort + ", Breite " + breite + ", Laenge " + laenge);
            Intent intent;
            // The target screen is chosen by the first match: a POI context opens PoiListActivity;
            // any favourite, home, work or express-favourite flag opens FavoritesSaveActivity
            // without history; a stopover flag opens ItineraryActivity; otherwise the map opens.
            // CLEAR_TOP drops the search steps above the target.
            if (this.getIntent().hasExtra("poi_categories"))
                intent = new Intent(this, PoiListActivity.class);
            else if (Globals.ADD_NEW_FAVORITE || Globals.SET_HOME_ADDRESS || Globals.SET_WORK_ADDRESS || Globals.SET_EXPRESSFAV1_ADDRESS || Globals.SET_EXPRESSFAV2_ADDRESS)
            {
                intent = new Intent(this, FavoritesSaveActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            } else if (Globals.ADD_NEW_STOPOVER)
                intent = new Intent(this, ItineraryActivity.class);
            else
                intent = new Intent(this, MaptripApplication.getMapActivity());
            if (intent != null)
            {
                intent.putExtra("poi_categories", (PoiCategory) getIntent().getParcelableExtra("poi_categories"));
                intent.putExtra("poi_search_mode", getIntent().getIntExtra("poi_search_mode", 0));
                // The geocoded waypoint goes out both as the POI starting point and, as a copy,
                // under "waypoint".
                intent.putExtra("poi_starting_point", waypoint);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (waypoint != null)
                {
                    Waypoint wptCopy = new Waypoint(waypoint);
                    intent.putExtra("waypoint", wptCopy);
                }
                startActivity(intent);
            }
        }
    }

    private String getSearchTerm()
    {
        // Trimmed, so a field holding only spaces counts as empty everywhere the term length is
        // checked.
        return search_text.getText().toString().trim();
    }

    /**
     * True at levels 2 and 3 outside crossroad mode. handleListItems relies on this to treat row 0
     * of an empty search as the centre row.
     */
    private boolean hasCenterItem()
    {
        boolean result = false;
        switch (search_level)
        {
            case 1:
                break;
            case 2:
                if (searchMode != SearchAddressEnum.CROSSROADS)
                    result = true;
                break;
            case 3:
                if (searchMode != SearchAddressEnum.CROSSROADS)
                    result = true;
                break;
        }
        return result;
    }

    /**
     * Clears the adapter and then adds the centre rows. Callers therefore append history after
     * calling it, never before. Level 2 adds the city-centre row only in CITY mode without a
     * postcode search. Level 3 adds the street-centre row, plus the crossroad row when the map
     * supports it.
     */
    private void addCenterItemsToList()
    {
        adapter.Clear();
        if (hasCenterItem())
        {
            switch (search_level)
            {
                case 1:
                    break;
                case 2:
                    if (searchMode == SearchAddressEnum.CITY && !postcodeSearch)
                        adapter.addItem(wptCityCenter);
                    break;
                case 3:
                    if (searchMode != SearchAddressEnum.CROSSROADS)
                    {
                        adapter.addItem(wptStreetCenter);
                        if (isCrossroadSearchAvailable)
                            adapter.addItem(wptCrossroadSearch);
                    }
                    break;
            }
        }
    }

    /**
     * Appends recent entries for the current level without clearing the list. Postcode searches
     * get no history. Levels 2 and 3 need a selected address, and crossroad mode gets none.
     */
    private void addHistoryItemsToList()
    {
        if (!postcodeSearch)
        {
            List<Waypoint> list = null;
            if (search_level == 1)
                list = getLastHistoryCities();
            else if (search_level == 2)
            {
                if (address_selected != null)
                {
                    list = getLastHistoryStreets(address_selected.getCountry(), address_selected.getCity());
                }
            } else if (search_level == 3)
            {
                if (searchMode != SearchAddressEnum.CROSSROADS)
                {
                    if (address_selected != null)
                    {
                        list = getLastHistoryHousenumbers(address_selected.getCountry(), address_selected.getCity(), address_selected.getStreet());
                    }
                }
            }
            if (list != null)
            {
                for (Waypoint wpt : list)
                {
                    adapter.addItem(wpt);
                }
            }
        }
    }

    /**
     * Synchronized, so overlapping calls from text changes, the country dialog and resume hooks
     * run one at a time.
     */
    synchronized

    public boolean searchResults()
    {
        boolean result = true;
        Log.i("SearchAddressActivity", "searchResults");
        // Returns false and leaves the list alone while a step is leaving or waiting for the
        // online geocoder. Every other path returns true.
        if (this.waitForNextActivity)
        {
            result = false;
        } else
        {
            // In online house-number mode the list stays empty, because results come only through
            // executeDoneButton.
            if (doUseOnlineGeocoder(address_selected) && search_level == 3 && searchMode != SearchAddressEnum.CROSSROADS)
            {
                adapter.Clear();
            } else
            {
                String search_term = getSearchTerm();
                // An empty term shows history only, except in level-3 crossroad mode, which lists
                // crossings even without a term.
                if (search_term.length() == 0 && !((search_level == 3) && (searchMode == SearchAddressEnum.CROSSROADS)))
                {
                    adapter.Clear();
                    addHistoryItemsToList();
                    adapter.notifyUI();
                } else
                {
                    // Level 1 shows postcode hits first and city hits after them.
                    // postcodeResultCount records where the cities begin.
                    if (search_level == 1)
                        level1SearchTerm = search_term;
                    Iterable<Waypoint> it = null;
                    switch (search_level)
                    {
                        case 1:
                            String country = GeocoderHelper.getSelectedCountry();
                            // A selected country that is not a valid ISO3 code is cleared, so both
                            // queries run without a country filter.
                            if (!CountryData.checkValidISO3(country))
                            {
                                country = "";
                                GeocoderHelper.setSelectedCountry("");
                            }
                            // add searchLevel1Iterable
                            List<Waypoint> lw = new ArrayList<Waypoint>();
                            it = Geocoder.listPostCodes(search_term, country);
                            if (it != null)
                            {
                                Geocoder.getNextPossibleChars();
                                for (Waypoint wpt : it)
                                {
                                    lw.add(wpt);
                                }
                                postcodeResultCount = lw.size();
                                if (postcodeResultCount > 0)
                                {
                                }
                            }
                            it = Geocoder.listCities(search_term, GeocoderHelper.getSelectedCountry());
                            if (it != null)
                                for (Waypoint wpt : it)
                                {
                                    lw.add(wpt);
                                }
                            it = new SearchLevel1Iterable(lw);
                            break;
                        case 2:
                            // For a postcode search, the level-1 postcode query is run again with
                            // the stored term and walked to its end before listStreets runs. Its
                            // rows are not shown.
                            if (postcodeSearch)
                            {
                                String country2 = GeocoderHelper.getSelectedCountry();
                                if (!CountryData.checkValidISO3(country2))
                                {
                                    country2 = "";
                                    GeocoderHelper.setSelectedCountry("");
                                }
                                it = Geocoder.listPostCodes(level1SearchTerm, country2);
                                if (it != null)
                                {
                                    if (it.iterator() != null)
                                    {
                                        Iterator<Waypoint> iter = it.iterator();
                                        while (iter.hasNext())
                                            iter.next();
                                    }
                                }
                            }
                            // add searchLevel1Iterable
                            lw = new ArrayList<Waypoint>();
                            // Streets are listed under the geocoder entry of the city chosen at
                            // level 1, identified by its iteration index.
                            int index = address_selected.getIterationIndex();
                            it = Geocoder.listStreets(index, search_term);
                            if (it != null)
                            {
                                Geocoder.getNextPossibleChars();
                                for (Waypoint wpt : it)
                                {
                                    lw.add(wpt);
                                }
                            }
                            it = new SearchLevel1Iterable(lw);
                            break;
                        case 3:
                            if (searchMode == SearchAddressEnum.CROSSROADS)
                                it = Geocoder.listCrossRoads(address_selected.getIterationIndex(), search_term);
                            else
                            {
                                // When online geocoding applies, no local house-number query runs,
                                // and the list stays empty.
                                if (!doUseOnlineGeocoder(address_selected))
                                    it = Geocoder.listHouseNumbers(address_selected.getIterationIndex(), search_term);
                            }
                            lw = new ArrayList<Waypoint>();
                            if (it != null)
                            {
                                Geocoder.getNextPossibleChars();
                                for (Waypoint wpt : it)
                                {
                                    lw.add(wpt);
                                }
                            }
                            it = new SearchLevel1Iterable(lw);
                            break;
                    }
                    // reloadList resets the adapter, with centre or history rows as its rules
                    // allow, before the new result iterator is handed to it. The change
                    // notification is posted to the UI thread.
                    reloadList();
                    adapter.setNewIterator(it);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            slideAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
        return result;
    }

    /**
     * Clears the list. An empty term gets the centre rows followed by history. A non-empty term
     * gets centre rows only when lastSearchHasItems is false, and never gets history.
     */
    private void reloadList()
    {
        Log.i("SearchAddressActivity", "reloadList");
        String search_term = getSearchTerm();
        int searchLength = search_term.length();
        adapter.Clear();
        if (searchLength == 0 || lastSearchHasItems == false)
        {
            addCenterItemsToList();
            if (searchLength == 0)
                addHistoryItemsToList();
        }
    }

    /**
     * Read-only iterator over the collected result list. remove does nothing, so the list itself
     * never changes through it.
     */
    private class SearchLevel1Iterator implements Iterator<Waypoint>
    {
        Iterator<Waypoint> iterator;

        public SearchLevel1Iterator(List<Waypoint> wl)
        {
            iterator = wl.iterator();
        }

        @Override
        public boolean hasNext()
        {
            return (iterator.hasNext());
        }

        @Override
        public Waypoint next()
        {
            return (iterator.next());
        }

        @Override
        public void remove()
        {
        }
    }

    /**
     * Creates a single iterator in the constructor and returns it from every iterator() call. It
     * can therefore be walked only once, and a second for-each over the same object sees no items.
     */
    private class SearchLevel1Iterable implements Iterable<Waypoint>
    {
        SearchLevel1Iterator iterator;

        SearchLevel1Iterable(List<Waypoint> wl)
        {
            iterator = new SearchLevel1Iterator(wl);
        }

        @Override
        public Iterator<Waypoint> iterator()
        {
            return (iterator);
        }
    }

    /**
     * Collects up to 15 distinct non-empty city names in history order and returns them as
     * waypoints holding only the city and the history marker. A null history gives an empty list.
     */
    private List<Waypoint> getLastHistoryCities()
    {
        ArrayList<String> list = new ArrayList<String>();

        Iterable<Waypoint> it = History.getHistoryIterator();
        if (it != null)
        {
            for (Waypoint wpt : it)
            {
                String city = wpt.getCity();
                if (city.length() == 0)
                    continue;
                if (!list.contains(city))
                    list.add(city);
                if (list.size() == 15)
                    break;
            }
        } else
        {
            List<Waypoint> wptList = new ArrayList<Waypoint>();
            return wptList;
        }

        List<Waypoint> wptList = new ArrayList<Waypoint>();
        for (String str : list)
        {
            Waypoint wpt = new Waypoint();
            wpt.setCity(str);
            wpt.setUserAttribute(HISTORY_ITEM, HISTORY_ITEM);
            wptList.add(wpt);
        }
        return wptList;
    }

    /**
     * Like the city list, but keeps only history entries whose city equals the selected city; the
     * country is not compared. Up to 15 distinct streets are collected. Each returned waypoint
     * also carries the passed country and city.
     */
    private List<Waypoint> getLastHistoryStreets(String curCountry, String curCity)
    {
        ArrayList<String> list = new ArrayList<String>();
        if (curCity == null)
        {
            List<Waypoint> wptList = new ArrayList<Waypoint>();
            return wptList;
        }
        Iterable<Waypoint> it = History.getHistoryIterator();
        if (it != null)
        {
            for (Waypoint wpt : it)
            {
                String city = wpt.getCity();
                if (!city.equals(curCity))
                    continue;
                String street = wpt.getStreet();
                if (street.length() == 0)
                    continue;
                if (!list.contains(street))
                    list.add(street);
                if (list.size() == 15)
                    break;
            }
        } else
        {
            List<Waypoint> wptList = new ArrayList<Waypoint>();
            return wptList;
        }

        List<Waypoint> wptList = new ArrayList<Waypoint>();
        for (String str : list)
        {
            Waypoint wpt = new Waypoint();
            wpt.setCountry(curCountry);
            wpt.setCity(curCity);
            wpt.setStreet(str);
            wpt.setUserAttribute(HISTORY_ITEM, HISTORY_ITEM);
            wptList.add(wpt);
        }
        return wptList;
    }

    /**
     * Keeps history entries matching both city and street and collects up to 15 distinct house
     * numbers. They are sorted as strings, so "10" comes before "2" and "2" before "9a". A null
     * city or street gives an empty list.
     */
    private List<Waypoint> getLastHistoryHousenumbers(String curCountry, String curCity, String curStreet)
    {
        ArrayList<String> list = new ArrayList<String>();
        if (curCity == null)
        {
            List<Waypoint> wptList = new ArrayList<Waypoint>();
            return wptList;
        }
        if (curStreet == null)
        {
            List<Waypoint> wptList = new ArrayList<Waypoint>();
            return wptList;
        }

        Iterable<Waypoint> it = History.getHistoryIterator();
        if (it != null)
        {
            for (Waypoint wpt : it)
            {
                String city = wpt.getCity();
                if (!city.equals(curCity))
                    continue;
                String street = wpt.getStreet();
                if (!street.equals(curStreet))
                    continue;
                String housenumber = wpt.getHouseNo();
                if (housenumber.length() == 0)
                    continue;
                if (!list.contains(housenumber))
                    list.add(housenumber);
                if (list.size() == 15)
                    break;
            }
        } else
        {
            List<Waypoint> wptList = new ArrayList<Waypoint>();
            return wptList;
        }

        Collections.sort(list);

        List<Waypoint> wptList = new ArrayList<Waypoint>();
        for (String str : list)
        {
            Waypoint wpt = new Waypoint();
            wpt.setCountry(curCountry);
            wpt.setCity(curCity);
            wpt.setStreet(curStreet);
            wpt.setHouseNo(str);
            wpt.setUserAttribute(HISTORY_ITEM, HISTORY_ITEM);
            wptList.add(wpt);
        }
        return wptList;
    }

    /**
     * Takes the first recognised phrase as the search text. Setting it fires the text watcher,
     * which runs the search. An empty result list changes nothing.
     */
    @Override
    public void onRecognizerResults(int id, ArrayList<String> results)
    {
        if (results != null && id == SPEECHRECOGNIZER_ID)
        {
            if (results.size() == 0)
                return;
            String res = results.get(0);
            Log.i("SpeechRecognizer", "Addressinput " + res);
            search_text.setText(res);
        }
    }
}
