/*
 * Runs a three-step structured address search: city or postcode, then street, then house number or
 * crossroad. Each step is a fresh instance of this activity, which receives the previous choice as
 * the "waypoint" extra and its step as "search_level". Confirming the text builds a partial query
 * waypoint that searchResults sends to Geocoder.listAddress, and taskFinished fills the shared
 * WaypointItemAdapter with the result. With an empty field the list instead shows center entries
 * and de-duplicated history entries. Picking an entry either opens the next step or, at the last
 * step, hands the chosen waypoint to the POI list, favorite save, itinerary or map screen through
 * handleGeocodingResult.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Geocoder;
import de.velravik.android.maptripapi.History;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.android.maptripapi.enums.SystemAttribute;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.IconContextMenu;
import de.velravik.gui.IconContextMenu.IconContextMenuOnClickListener;
import de.velravik.maptrip.adapter.WaypointItemAdapter;
import de.velravik.maptrip.adapter.WaypointItemAdapter.WaypointItemAdapterFormaterListener;
import de.velravik.maptrip.apihelper.GeocoderHelper;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.CountryGroup;
import de.velravik.maptrip.enums.SearchAddressEnum;
import de.velravik.maptripapplib.R;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements TaskListener so geocoding tasks report back through taskFinished, and the speech
 * recognizer listener so spoken input can fill the search field.
 */
public class SearchAddressActivityOffboardStructured extends AppActivity implements MapTripSpeechRecognizerListener, TaskListener {

	/* GUI */
	private EditText search_text;
	/**
	 * Created in onCreate, shown by searchResults while a geocoding task runs, and dismissed in
	 * taskFinished.
	 */
	private ProgressDialog progressDialog;

	/* search mode */
	private SearchAddressEnum searchMode;

	/* Geocoder */
	private Task<Iterable<Waypoint>> geocodeTask;
	
	/* Center Waypoints */
	private Waypoint wptStreetCenter;
	private Waypoint wptCityCenter;
	private Waypoint wptPostcodeCenter;
	private Waypoint wptCrossroadSearch;
	
	/* List */
	private WaypointItemAdapter adapter;
	
	/* Streetlevel aus Map */
	private final byte SL_CITY_ZIP = 1;
	/**
	 * The three step levels, 1 to 3. Several methods compare search_level against the literals 1,
	 * 2 and 3 instead of these constants, so the numbering must stay as it is.
	 */
	private final byte SL_STREET = 2;
	private final byte SL_HOUSENR = 3;
	/**
	 * Set once a list choice has started another screen. While it is true, searchResults returns
	 * false at once, so a late Done press cannot start a new query. onResume clears it again.
	 */
	private boolean waitForNextActivity;
	/**
	 * The choice made on the previous step, read from the intent extras; it is null on the first
	 * step. Street and house-number queries take their city and street from it.
	 */
	private Waypoint address_selected;
	/**
	 * Current step. It starts at city/postcode and is only overwritten in onResume when a
	 * "waypoint" extra is present.
	 */
	private byte search_level = SL_CITY_ZIP;
	
	/* Tag Flag */
	private final String CENTER_ITEM = "CENTER_ITEM";
	/**
	 * These tag constants serve as both user-attribute key and value. An entry counts as tagged
	 * when getUserAttribute for the key returns a non-empty string.
	 */
	private final String HISTORY_ITEM = "HISTORY_ITEM";
	/**
	 * Holds the postcode a history city entry came from, so a later geocoder lookup can pick the
	 * city variant with a matching postcode prefix.
	 */
	private final String UA_ZIP_CODE = "UA_ZIP_CODE";
	private final String CROSSROAD_ITEM = "CROSSROAD_ITEM";
	
	/**
	 * Postcodes are compared on their first two characters only. For example, "10115" and "10969"
	 * match because both start with "10".
	 */
	private final int DIGITS_COUNT_FOR_ZIP_COMPARE = 2;
	/**
	 * Upper bound on the distinct cities, streets or house numbers collected from history for one
	 * list.
	 */
	private final int MAX_HISTORY_ENTRIES = 15;
	/**
	 * Only recognizer results carrying this id are taken into the search field.
	 */
	private final int SPEECHRECOGNIZER_ID = 644646;
	private boolean lastSearchHasItems = true;
	/**
	 * Number of leading list rows treated as postcode results. A click at a position below this
	 * value sets postcodeSearch for the next step. handleListItems resets it to 0 when the field
	 * is empty.
	 */
	private int postcodeResultCount = 0;
	/**
	 * Passed on to the next step. When true, the city-center row and all history rows are left out
	 * of the list.
	 */
	private boolean postcodeSearch = false;
	/**
	 * Holds the last city-level search term and is forwarded unchanged through later steps in the
	 * "search_level1_term" extra.
	 */
	private String level1SearchTerm = "";
	private boolean searchActive = false;

	
	/**
	 * When ApiHelper has no instance, the start activity is opened and this one finishes. The
	 * return skips all remaining setup.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (ApiHelper.Instance() == null) {
			final Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
			startActivity(newIntent);
			finish();
			return;
		}
		
		// A missing connection only shows a dialog; setup continues and the screen still opens.
		if (!SystemManager.Instance().isInternetConnectionAvailable())
			CommonDialogs.showNoNetworkDialog(this);			

		setContentView(R.layout.search_address_view);
		
		// -1 means no override color, so the layout background is kept.
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);
		
		// An indeterminate spinner with a fixed message, reused for every query of this screen.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.progress_olgeocoding));
		progressDialog.setIndeterminate(true);

		setLogo(ActivityName.ADDRESS);
		
		/* GUI */
		search_text = (EditText)findViewById(R.id.search_text);
	
		/* Waypoints erzeugen */
		wptCityCenter = new Waypoint();
		// The city-center label is stored in the street field. The street-center label is stored
		// in the house-number field, which is what formatText prints at level 3. Both are tagged
		// CENTER_ITEM.
		wptCityCenter.setStreet(getResources().getString(R.string.address_city_center));
		wptCityCenter.setUserAttribute(CENTER_ITEM, CENTER_ITEM);
		
		wptPostcodeCenter = new Waypoint();
		wptPostcodeCenter.setStreet(getResources().getString(R.string.address_postcode_center));
		wptPostcodeCenter.setUserAttribute(CENTER_ITEM, CENTER_ITEM);
		
		wptStreetCenter = new Waypoint();
		wptStreetCenter.setHouseNo(getResources().getString(R.string.address_street_center));
		wptStreetCenter.setUserAttribute(CENTER_ITEM, CENTER_ITEM);
		
		// The crossroad row is tagged CROSSROAD_ITEM. handleListItems uses that tag to toggle
		// between house-number and crossroad search instead of treating the row as an address.
		wptCrossroadSearch = new Waypoint();
		wptCrossroadSearch.setHouseNo(getResources().getString(R.string.address_search_crossroad).toUpperCase());
		wptCrossroadSearch.setUserAttribute(CROSSROAD_ITEM, CROSSROAD_ITEM);
		
		initAudiDemonstratorInputs();
		
		/* GUI */
		final ListView search_address_list = (ListView)findViewById(R.id.search_address_list);
		// Left and right keys on the list are delegated to KeyHandling for navigation.
		search_address_list.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return KeyHandling.handleLeftRightListNavigation(event, search_address_list, false);
			}
		});
		
		/* Adapter */
		adapter = new WaypointItemAdapter(this, new ArrayList<Waypoint>(), R.layout.waypoint_search_item_view);
		// The formatter returns no icon and no title, so each row shows only the text chosen by
		// formatText.
		adapter.setBackgroundId(3);
		adapter.setFormatListener(new WaypointItemAdapterFormaterListener() {
			@Override
			public Drawable setIcon(Waypoint wpt) {
				return null;
			}	
			@Override
			public String formatTitle(Waypoint wpt) { return null; }
			
			@Override
			public String formatText(Waypoint wpt) {
				
				String addressStr = "";
				if(wpt == null)
					return addressStr;
				
				// The text depends on the current step, not on the entry: cities at level 1,
				// street addresses at level 2, and at level 3 the street name in crossroad mode or
				// the house number otherwise.
				switch(search_level) {
				case SL_CITY_ZIP:
					addressStr = WaypointHelper.getCityAddressString(wpt);
					break;
				case SL_STREET :
					addressStr = WaypointHelper.getStreetAddressString(wpt);
					break;
				case SL_HOUSENR :
					if (searchMode == SearchAddressEnum.CROSSROADS)
						addressStr = wpt.getStreet();
					else
						addressStr = wpt.getHouseNo();
					break;
				}
				
				return addressStr;
			}
		});
		// Every row click goes through handleListItems with the clicked position.
		search_address_list.setAdapter(adapter);
		search_address_list.setOnItemClickListener(new OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int pos, long id) {
				handleListItems(pos);
			}
		});
		
		// Registered here and removed in onStop.
		MapTripSpeechRecognizer.Instance().addListener(this);
		setTitle(getTitle(search_level));

		// The watcher only logs the trimmed text. Typing alone never starts a query; that happens
		// on the IME Done action.
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				String search_term = getSearchTerm();
				Log.i("Search Text",search_term);
			}
		};
		search_text.addTextChangedListener(textWatcher);
		// Disables the full-screen extract editor and makes the IME show a Done action.
		search_text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
		search_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {		
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean handled = false;
				// The test is a bitwise AND with IME_ACTION_DONE (6), so any action id sharing one
				// of its bits passes. For example, IME_ACTION_GO (2) gives 2 & 6 = 2 and is
				// handled like Done.
				if ((actionId & EditorInfo.IME_ACTION_DONE) > 0) {
					
					/* search in list */ 
					searchResults();
					
					// Runs after searchResults. With an empty field the list has just been
					// refilled with center and history rows, and the first of them is opened.
					// Otherwise the query is still running, and whatever row the adapter holds at
					// this moment, if any, is taken.
					executeDoneButton();
					handled = true;
				}
				return handled;
			}
		});
	}
	 
	/**
	 * Broadcasts the action "forceInput" with lowercase letters and digits as the allowed input
	 * keys. The receiver is outside this class.
	 */
	private void initAudiDemonstratorInputs() {
		/* broadcasts the keys allowed for input */
		Intent UpdateNvcIntent=new Intent();
		UpdateNvcIntent.setAction("forceInput");
		UpdateNvcIntent.putExtra("keys", "abcdefghijklmnopqrstuvwxyz0123456789");
		sendBroadcast(UpdateNvcIntent);
	}
	 
	/* 
	 * Crossroad search is currently not available.
	 */
	private boolean isCrossroadSearchAvailable() {
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		// The home button opens the map activity with CLEAR_TOP. If a map activity is already in
		// the task, the search screens stacked above it are removed.
		if (item.getItemId() == android.R.id.home) {
			final Intent intent = new Intent(this, MaptripApplication.getMapActivity());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else if (item.getItemId() == R.id.menu_searchaddress_country) {
			// createCountryDialog returns null when the geocoder lists no countries, and then
			// nothing is shown.
			Dialog dlg = createCountryDialog();
			if (dlg != null)
				dlg.show();
		}	
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The country menu is inflated only on the city/postcode step, and only when the system
		// reports country-specific geocoding.
		boolean countrySpecificGeocodingAvailable = Api.getSystemAttribute (SystemAttribute.COUNTRY_SPECIFIC_GEOCODING_AVAILABLE) != null;

		if (countrySpecificGeocodingAvailable && search_level < SL_STREET) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.searchaddress, menu);

			// The flag shows the selected country, falling back to the map's country group when
			// none is selected. A flag id of -1 leaves the default icon.
			String curCountry = GeocoderHelper.getSelectedCountry();
			if(curCountry.length() == 0) {
				curCountry = CountryData.getMapCountryGroup().toString();
			}
			if(curCountry.length() > 0) {
				int flagID = CountryData.getCountryFlagRes(CountryData.getCountryCodeByISO3(curCountry)); 
				if(flagID != -1) {
					menu.findItem(R.id.menu_searchaddress_country).setIcon(flagID);
				}
			}
			
			// With one country or none there is nothing to choose, so the item is hidden.
			if(GeocoderHelper.getCountryCount() <= 1) {
				menu.findItem(R.id.menu_searchaddress_country).setVisible(false);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds the title for a step. Without a previous choice it shows generic prompts; otherwise
	 * it shows the chosen city at street level and the chosen street at house-number level. Level
	 * 1 always keeps the city prompt.
	 */
	private String getTitle(byte level) {
		String city = getResources().getString(R.string.address_search_by_city);
		if (address_selected == null) {
			switch(level) {
			case SL_CITY_ZIP:
				break;
			case SL_STREET :
				city = getResources().getString(R.string.address_search_street);
				break;
			case SL_HOUSENR :
				
				if (searchMode == SearchAddressEnum.CROSSROADS)
					city = getResources().getString(R.string.address_search_crossroad);
				else
					city = getResources().getString(R.string.address_search_house_number);
				
				break;
			}
		}
		else {
			switch(level) {
			case SL_CITY_ZIP:
				break;
			case SL_STREET :
				city = address_selected.getCity();
				break;
			case SL_HOUSENR :
				city = address_selected.getStreet();
				break;
			}
		}
		
		return city;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		Intent intent = getIntent();

		// Cleared on each resume, so coming back from the next step allows searching again.
		waitForNextActivity = false;
		search_text.requestFocus();
		// The default keyboard is plain text without suggestions; the house-number branch below
		// switches to digits.
		search_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		if (intent.hasExtra("is_postcode_search"))
			postcodeSearch = intent.getExtras().getBoolean("is_postcode_search");
		
		if (intent.hasExtra("search_level1_term"))
			level1SearchTerm = intent.getExtras().getString("search_level1_term");
		
		// Extras are re-read on every resume. Without a mode extra the screen runs in CITY mode.
		if (intent.hasExtra("search_address_mode"))
			searchMode = SearchAddressEnum.getByInt(intent.getExtras().getInt("search_address_mode"));
		else
			searchMode = SearchAddressEnum.CITY;
		
		if(intent.getExtras() != null) {
			address_selected = (Waypoint)intent.getExtras().getParcelable("waypoint");
			// The step number is only taken when a waypoint came along. Bundle.getByte yields 0
			// for a missing key, and the default branch below treats 0 like the city step.
			if(address_selected != null)
				search_level = intent.getExtras().getByte("search_level");
		}

		switch(search_level) {
		// The default branch covers SL_CITY_ZIP and a level of 0. When text is already present,
		// the options menu is invalidated so onCreateOptionsMenu runs again and refreshes the
		// country flag.
		default:
			search_text.setHint(R.string.address_search_by_city);
			if (search_text.length() > 0)
				invalidateOptionsMenu();  // to refresh the options menu if there already is a valid city/zip code
			break;
		case SL_STREET :
			search_text.setHint(R.string.address_search_street);
			break;
		case SL_HOUSENR :
			
			// Crossroad mode searches street names and keeps the text keyboard; house-number mode
			// switches to digits only.
			if (searchMode == SearchAddressEnum.CROSSROADS) {
				search_text.setHint(R.string.address_search_by_crossroad);
			}
			else {
				search_text.setHint(R.string.address_search_house_number);
				search_text.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			break;
		}
		
		logStatistics();
		
		String search_term = getSearchTerm();
		boolean hintFlag = false;
		if(search_term.length() == 0)
			hintFlag = true;
		
		showHint(hintFlag);
		
		// With an empty field the list is reset to center and history rows. A field that still
		// holds text keeps the rows it already shows.
		if(search_term.length() == 0) {
			adapter.Clear();
			addCenterItemsToList();
			addHistoryItemsToList();
			adapter.notifyUI();
		}
	}
	
	@Override
    protected void onStop() {
		Statistics.Instance().onStop();
		// Pairs with the registration in onCreate.
		MapTripSpeechRecognizer.Instance().removeListener(this);
		super.onStop();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
	}
	
	/**
	 * Reports the step as "Address_" plus a name. For example, level 3 in CROSSROADS mode gives
	 * "Address_Crossroad".
	 */
	private void logStatistics() {
		String logInfo = "";
		
		switch(search_level)
		{
		case SL_CITY_ZIP :

			logInfo = "City-PostCode";
			break;
			
		case SL_STREET :
			
			logInfo = "Street";
			break;
			
		case SL_HOUSENR :
			
			if (searchMode == SearchAddressEnum.CITY)
				logInfo = "Housenumber";
			else
				logInfo = "Crossroad";
			
			break;
		}
		
		Statistics.Instance().trackActivity("Address_" + logInfo);
	}
	
	/**
	 * Builds the country picker from the countries the geocoder offers. An optional group entry
	 * comes first, then individual countries in the order of getSortedCountryNames, limited to
	 * those the geocoder returned.
	 */
	private Dialog createCountryDialog() {
		
		Iterable<Waypoint> it = Geocoder.listAvailableCountries();
		if (it == null)
			return null;

		List <String> apiList = new ArrayList<String>();
		
		// Geocoder countries are converted with getCountryCodeByISO3 so they can be matched
		// against the keys of getSortedCountryNames.
		for (Waypoint wpt : it) {
			apiList.add(CountryData.getCountryCodeByISO3(wpt.getCountry()));
		}
		
		IconContextMenu menu = new IconContextMenu (this, R.layout.cm_list_item_view, 0);
		
		CountryGroup countryGroup = CountryData.getMapCountryGroup();
		
		// Only the EU, WESTEU and DACH groups get a group entry at the top; other groups get none.
		switch (countryGroup)
		{
		case EU:
		case WESTEU:
		case DACH:
			int groupName = CountryData.getCountryNameRes(countryGroup);
			int groupFlag = CountryData.getCountryFlagRes(countryGroup);
			int groupId = CountryData.getCountryId(countryGroup);
			menu.addItem(getResources(), groupName, groupFlag, groupId);
		}


		Map<String, String> mapSorted = CountryData.getSortedCountryNames();
		for (Map.Entry<String, String> entry : mapSorted.entrySet()) {

			String countryCode = entry.getKey();
			if (apiList.contains(entry.getKey())) {
				// A negative name resource means no name is known, so such countries are logged
				// and left out.
				if(CountryData.getCountryNameRes(countryCode) >= 0) {
					menu.addItem(getResources(), CountryData.getCountryNameRes(countryCode), CountryData.getCountryFlagRes(countryCode), CountryData.getCountryId(countryCode));
				} else {
					Log.e("Country", "Missing country name for: " + countryCode);
				}
			}
		}
		
		menu.setOnClickListener(new IconContextMenuOnClickListener() {				
			@Override
			public void onClick(int menuId) {
				// Picking a group entry stores an empty country, meaning no restriction, and a
				// negative id does the same. Any other id's car code is converted back with
				// getCountryCodeByISO3Reverse before it is stored.
				if (menuId >= 0) {
					String country = CountryData.getCountryCarCodeById(menuId);

					if(country.equals("EU") || country.equals("DACH") || country.equals("WESTEU")) {
						country = "";
					}
					GeocoderHelper.setSelectedCountry(CountryData.getCountryCodeByISO3Reverse(country));
				}
				else
					GeocoderHelper.setSelectedCountry("");
				
				// The current term is searched again under the new country, and the menu is
				// invalidated so the flag icon updates.
				searchResults();
				invalidateOptionsMenu();
			}
		
			@Override
			public void onCancel() { }
		});
		
	
		return menu.createMenu((String)getResources().getText(R.string.address_select_country));
	}

	private void executeDoneButton() {
		// An empty list makes Done do nothing.
		if(!adapter.isEmpty())
			 handleListItems(0);
	}
	
	private boolean doUseOnlineGeocoder(Waypoint addressToGeocode) {
		boolean useOnline = false;
		
		if (AppSettingsManager.Instance().isOnlineGeocodingAllowed()
		    && AppSettingsManager.Instance().isOnlineGeocodingEnabled()
		    && SystemManager.Instance().isInternetConnectionAvailable()) {
			if (address_selected != null) {
				Locale germany = Locale.GERMANY;
				
				if(address_selected.getCountry().isEmpty() || address_selected.getCountry().toLowerCase().equals(germany.getISO3Country().toLowerCase())) {
					useOnline = true;
				}
			} else {
				useOnline = true;
			}
		} 
		
		return useOnline;
	}

	/**
	 * Click handler for both list rows and the Done key. A center row returns the previous choice
	 * as the final result, and the crossroad row toggles the mode and searches again. History rows
	 * are first resolved to a geocoder waypoint. After that, steps 1 and 2 open the next step and
	 * step 3 finishes the search.
	 */
	private void handleListItems(int pos) {
		/* Wenn der Benutzer für den Startpunkt "Center" einer Stadt auswählt + Done gedrückt hat */
		if (getSearchTerm().isEmpty()
				&& pos == 0
				&& hasCenterItem()) {
			
			waitForNextActivity = true;
			// A copy of the previous choice, i.e. the chosen city or street itself, becomes the
			// result. Position 0 with an empty field is read as the center row whenever
			// hasCenterItem is true.
			handleGeocodingResult(new Waypoint(address_selected), true);
			return;
		}
		
		// With an empty field no postcode rows are listed, so the count is reset before the
		// position test.
		if (getSearchTerm().isEmpty())
			postcodeResultCount = 0;
		
		if (pos < postcodeResultCount)
			postcodeSearch = true;
		else
			postcodeSearch = false;
		
		Waypoint listItemWpt = adapter.getItem(pos);
		
		if (listItemWpt != null) {
			
			// Crossroad toggle: the field is cleared, the hint, keyboard and mode swap between
			// house number and crossroad, and the list is rebuilt for the new mode.
			if (listItemWpt.getUserAttribute(CROSSROAD_ITEM).length() > 0) {
	
				search_text.setText("");
				if (searchMode == SearchAddressEnum.CITY) {
					search_text.setHint(R.string.address_search_by_crossroad);
					search_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					searchMode = SearchAddressEnum.CROSSROADS;
				} else if (searchMode == SearchAddressEnum.CROSSROADS) {
					search_text.setHint(R.string.address_search_house_number);
					search_text.setInputType(InputType.TYPE_CLASS_NUMBER);
					searchMode = SearchAddressEnum.CITY;
				}
				
				logStatistics();
				searchResults();
				
			} else {
		
		
				/* Wenn der Nutzer einen History-Eintrag auswählt */
				if (listItemWpt.getUserAttribute(HISTORY_ITEM).length() > 0) {
					// History rows carry only a few fields, so they are looked up again to get a
					// waypoint the geocoder can continue from.
					Iterable<Waypoint> it = null;
					if (search_level == 1) {
						// City level: among cities with this name and country, the first whose
						// postcode starts with the same two characters as the stored postcode is
						// chosen and given the stored postcode. A postcode shorter than two
						// characters throws inside the try, and that candidate is skipped.
						it = Geocoder.listCities(listItemWpt.getCity(), listItemWpt.getCountry());
						
						if (it != null) {
							for (Waypoint wpt : it) {
								try {
									if (wpt.getZIP().substring(0, DIGITS_COUNT_FOR_ZIP_COMPARE).compareTo(
										(listItemWpt.getUserAttribute(UA_ZIP_CODE).substring(0, DIGITS_COUNT_FOR_ZIP_COMPARE))) == 0) {
										wpt.setUserAttribute(UA_ZIP_CODE, listItemWpt.getUserAttribute(UA_ZIP_CODE));
										listItemWpt = wpt;
										// Setting the iterable to null marks a match, so the
										// first-result fallback below is skipped.
										it = null;
										break;
									}
								}
								catch (Exception e) {}
							}
						}
						
					} else if (search_level == 2) {
						// Street level: the streets of this name in the chosen city's iteration
						// are searched for one with exactly the history postcode.
						it = Geocoder.listStreets(address_selected.getIterationIndex(), listItemWpt.getStreet());
						if (it == null)
							it = null;
						else
							for (Waypoint wpt : it) 
								if (wpt.getZIP().compareTo(listItemWpt.getZIP()) == 0) {
									listItemWpt = wpt;
									it = null;
									break;
								}
					} else if (search_level == 3) {
						// House-number level: the first geocoder match for the stored house number
						// is used through the fallback below.
						it = Geocoder.listHouseNumbers(address_selected.getIterationIndex(), listItemWpt.getHouseNo());
					}
					// Without a marked match, the first geocoder result replaces the history row.
					// With no results, the history row itself is used.
					if ( (it != null) && (it.iterator().hasNext())) {
						Waypoint wpt = it.iterator().next();
						listItemWpt = wpt;
					}
				}
		
				// Steps 1 and 2 open a new instance for the next step, carrying the choice, the
				// incremented level and the POI, mode, postcode and level-1 extras. Step 3
				// finishes the search.
				if (search_level < SL_HOUSENR) {
					waitForNextActivity = true;
					if (pos < adapter.getCount()) {
						Intent search = new Intent(this, SearchAddressActivityOffboardStructured.class);
						if (search_level == 1) {
							search.putExtra("waypoint", listItemWpt);
						} else if (search_level == 2) {
							search.putExtra("waypoint", listItemWpt);
						}
						// The cast keeps the extra a byte, which onResume reads back with getByte.
						search.putExtra("search_level", (byte)(search_level + 1));
						if(getIntent().hasExtra("poi_categories")) {
							search.putExtra("poi_categories", (PoiCategory)getIntent().getParcelableExtra("poi_categories"));
						}
						search.putExtra("search_address_mode", searchMode.getValue());
						search.putExtra("poi_search_mode", getIntent().getIntExtra("poi_search_mode", 0));
						search.putExtra("is_postcode_search", postcodeSearch);
						search.putExtra("search_level1_term", level1SearchTerm);
						startActivity(search);
					}
				} else {
					handleGeocodingResult(listItemWpt, false);
				}
			}
		}
	}
	
	/**
	 * Hides the keyboard and sends the final waypoint to one destination. It goes to the POI list
	 * when POI categories came in, to the favorite save screen when any favorite, home or work
	 * flag in Globals is set, to the itinerary when a stopover is being added, and to the map
	 * otherwise. doneClicked is not read here.
	 */
	private void handleGeocodingResult(Waypoint waypoint, boolean doneClicked) {
		// The keyboard is hidden from the focused view if there is one, else from the search
		// field.
		View view = search_text;
		if (getCurrentFocus() != null)
			view = getCurrentFocus();
			
		SystemManager.Instance().showKeyboard(false, view);
		
		if (waypoint != null) {
			Intent intent = null;
			
			if(getIntent().hasExtra("poi_categories")) {
				intent = new Intent(this, PoiListActivity.class);	
			} else if (Globals.ADD_NEW_FAVORITE 
					|| Globals.SET_HOME_ADDRESS 
					|| Globals.SET_WORK_ADDRESS 
					|| Globals.SET_EXPRESSFAV1_ADDRESS 
					|| Globals.SET_EXPRESSFAV2_ADDRESS) {
				intent = new Intent(this, FavoritesSaveActivity.class);
				// NO_HISTORY keeps the favorite save screen off the back stack once the user
				// leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			} else if (Globals.ADD_NEW_STOPOVER) {
				intent = new Intent(this, ItineraryActivity.class);
			} else {
				intent = new Intent(this, MaptripApplication.getMapActivity());
			}
			
			if (intent != null) {
				/* Poi daten */
				intent.putExtra("poi_categories", (PoiCategory)getIntent().getParcelableExtra("poi_categories"));
				intent.putExtra("poi_search_mode", getIntent().getIntExtra("poi_search_mode", 0));
				/* Poi Suchradius-Mittelpunkt */
				intent.putExtra("poi_starting_point", waypoint);				
				// With CLEAR_TOP, an instance of the destination already in the task is reused and
				// the search steps above it are removed.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            if(waypoint != null) {
	            	Waypoint wptCopy = new Waypoint(waypoint);
	            	intent.putExtra("waypoint", wptCopy);
	            }
	            
				startActivity(intent);
			}
		}
	}

	/* 
	 * aktueller Suchbegriff der im Edittext
	 */
	private String getSearchTerm() {
		return search_text.getText().toString().trim();
	}
	
	/* 
	 * Gibt an, ob ein "Mitte"-Item bzw. "Center"-Item vorhanden ist
	 */
	private boolean hasCenterItem() {
		// Center rows exist only on the street and house-number steps, and never in crossroad
		// mode. handleListItems uses the same test to read position 0 as a center row.
		return (searchMode != SearchAddressEnum.CROSSROADS) && (search_level == SL_STREET || search_level == SL_HOUSENR);
	}
	
	/* 
	 * Wenn programmatisch Items der Liste hinzugefügt werden sollen, z.B. "City Center", muss die Liste vorher geleert werden!
	 */
	private void addCenterItemsToList() {
		// Clears the list first because center rows must come before any history rows.
		adapter.Clear();
		if (hasCenterItem() == true) {
			switch(search_level) {
			case SL_CITY_ZIP:
				break;
			case SL_STREET :
				// The city-center row is left out in postcode searches.
				if (searchMode == SearchAddressEnum.CITY && postcodeSearch == false) {
					adapter.addItem(wptCityCenter);
				}
				break;
			case SL_HOUSENR :
				if (searchMode != SearchAddressEnum.CROSSROADS) {					
					adapter.addItem(wptStreetCenter);
					if(isCrossroadSearchAvailable()) {
						adapter.addItem(wptCrossroadSearch);
					 }
				} 
				break;
			} 
		}
	}

	private void addHistoryItemsToList() {
		// Postcode searches show no history at all.
		if(postcodeSearch) return;

		List<Waypoint> list = new ArrayList<Waypoint>();
		// Level 1 filters by the selected country, level 2 by the chosen city and postcode prefix,
		// and level 3 by city and street. Crossroad mode at level 3 gets no history.
		if (search_level == 1) {
			list = getLastHistoryCities(GeocoderHelper.getSelectedCountry());
		}
		else if (search_level == 2) {
			if (address_selected != null)
				list = getLastHistoryStreets(address_selected.getCountry(), address_selected.getCity(), address_selected.getZIP());
		}
		else if (search_level == 3 && searchMode != SearchAddressEnum.CROSSROADS) {
			if (address_selected != null)
				list = getLastHistoryHousenumbers(address_selected.getCountry(), address_selected.getCity(), address_selected.getStreet());
		}
		
		for (Waypoint wpt : list) {
			// History waypoints flagged NO_HISTORY are skipped.
			if (!UserAttributeHelper.getBoolean(wpt, "NO_HISTORY")) {
				adapter.addItem(wpt);
			}
		}
		// Any history hides the hint panel, even when the NO_HISTORY filter skipped all entries.
		if (list.size() > 0)
			showHint(false);
	}
	
	/* 
	 * LISTENER Methods for Geocoding Classes Start 
	 */
	@Override
	public void taskProgress(BaseTask task) { }

	/**
	 * Receives every finished geocoding task. A task other than the last one started by
	 * searchResults counts as a background search, which suppresses the no-address toast on
	 * geocoding errors. UI changes are posted with runOnUiThread, whichever thread delivers the
	 * callback.
	 */
	@Override
	public void taskFinished(BaseTask task) {

		boolean newSearchActive = false;
		
		if(!task.equals(geocodeTask)) newSearchActive = true;
		
		// Errors while dismissing the dialog are ignored so the result is still processed.
		try{
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch(Exception e) { }
		
		
		final boolean isNewSearch = newSearchActive; 
		
		ApiError curError = task.getReturnValue();
		// A network failure shows an alert and empties the list. A geocoding failure empties the
		// list and shows a short toast for the current task only. Any other error just shows the
		// hint and leaves the list unchanged.
		if (curError == ApiError.NETWORK) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(SearchAddressActivityOffboardStructured.this);
					builder.setTitle(R.string.network_title);
					builder.setMessage(R.string.network_message_geocoding);
					builder.setNeutralButton(R.string.ok, null);
					builder.show();
					adapter.Clear();
					adapter.notifyDataSetChanged();
				}
			});
			showHint(true);
		}
		else if (curError == ApiError.GEOCODING) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					/* Only show Toast Message if its a direct search */
					if(!isNewSearch) {
						Toast.makeText(SearchAddressActivityOffboardStructured.this, R.string.map_toast_no_address, Toast.LENGTH_SHORT).show();
					}
					adapter.Clear();
					adapter.notifyDataSetChanged();
				}
			});
			showHint(true);
		}
		else if (curError != ApiError.OK) {
			showHint(true);
		}
		/* Error is OK */
		else {
			
			// On OK, the task is cast to the waypoint-list type that Geocoder.listAddress returns.
			Task<Iterable<Waypoint>> wptTask = (Task<Iterable<Waypoint>>)task;
			Iterable<Waypoint> it = wptTask.getResult();
			
			if(it == null) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						Toast.makeText(SearchAddressActivityOffboardStructured.this, R.string.map_toast_no_address, Toast.LENGTH_LONG).show();
						adapter.Clear();
						adapter.notifyDataSetChanged();
					}
				});
				showHint(true);
				return;
			}

			// Results are copied into a final list so the UI-thread runnable can use them, and i
			// counts them.
			int i = 0;
			if (it != null) {
				final ArrayList<Waypoint> wptList = new ArrayList<Waypoint>();
				for (Waypoint wpt : it) {
					Log.i("SearchAdressActvity", "Geocode City At: " + i + " " + wpt.getCity());
					
					// Country codes are converted to the API form before the rows are shown or
					// passed on.
					CountryData.replaceGCSimpleCountryCodeWithApiCode(wpt);
					
					wptList.add(wpt);
					i++;
				}
				
				runOnUiThread(new Runnable() {
					@Override public void run() {
						adapter.setNewList(wptList);
						adapter.notifyDataSetChanged();
					}
				});
			} 
			// With zero results, an empty list was already posted, then a long toast and a clear
			// follow. The hint is shown only in this case.
			if(i == 0) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						Toast.makeText(SearchAddressActivityOffboardStructured.this, R.string.map_toast_no_address, Toast.LENGTH_LONG).show();
						adapter.Clear();
						adapter.notifyDataSetChanged();
					}
				});
			}
			showHint(i == 0 ? true : false);
		}
	}

	/**
	 * Starts a query for the field content, or rebuilds center and history rows when the field is
	 * empty. Returns false only while waitForNextActivity is set. Being synchronized, calls on
	 * this activity instance run one at a time.
	 */
	public synchronized boolean searchResults() {
		Log.i("SearchAddressActivity", "searchResults");

		if (waitForNextActivity)
			return false;

		String search_term = getSearchTerm();
		
		boolean hintFlag = false;
		if(search_term.length() == 0) 
			hintFlag = true;
		showHint(hintFlag);
		
		// An empty field at level 3 in crossroad mode skips the rebuild and sends a query with an
		// empty house number.
		if(search_term.isEmpty() && !(search_level == SL_HOUSENR && searchMode == SearchAddressEnum.CROSSROADS)) {
			adapter.Clear();
			addCenterItemsToList();
			addHistoryItemsToList();
			adapter.notifyUI();
			return true;
		}
		else {
			Waypoint wpt = new Waypoint();

			if(progressDialog != null) {
				MySpinHelper.registerMySpinDialog(progressDialog);
				progressDialog.show();
			}
			// The listener is registered before each query so that taskFinished receives its
			// result.
			Geocoder.registerTaskListener(this);
			// Each step adds one field to the query. For example, at level 2 with chosen city
			// "Bonn" and the term "Haupt", the query carries city "Bonn" and street "Haupt".
			switch(search_level){
				case SL_CITY_ZIP : //Stadt
					level1SearchTerm = search_term;
					wpt.setCity(search_term);
					// Level 1 passes "*" as the country.
					wpt.setCountry("*");
					geocodeTask = Geocoder.listAddress(wpt);
					break;
				case SL_STREET : // Street
					wpt.setCity(address_selected.getCity());
					wpt.setStreet(search_term);
					geocodeTask = Geocoder.listAddress(wpt);
					break;
				case SL_HOUSENR : // Housenumber
					wpt.setCity(address_selected.getCity());
					wpt.setStreet(address_selected.getStreet());
					wpt.setHouseNo(search_term);
					geocodeTask = Geocoder.listAddress(wpt);
					break;
			}
			// Old rows are cleared right away; the new ones arrive through taskFinished.
			adapter.Clear();
			return true;
		}
	}
	
	/**
	 * Walks history in the order History returns it and keeps the first occurrence of each city
	 * name whose country equals the filter. An empty filter or an empty history country matches
	 * any. Each kept city becomes a HISTORY_ITEM row that remembers its history postcode, and the
	 * walk stops at 15 cities.
	 */
	private List<Waypoint> getLastHistoryCities(String country) {
		ArrayList<String> list = new ArrayList<String>();
		
		List<Waypoint> resultWptList = new ArrayList<Waypoint>();

		Iterable<Waypoint> historyIt = History.getHistoryIterator();
		if (historyIt != null) {
			for (Waypoint wpt : historyIt) {
				String city = wpt.getCity();
				String cntry = wpt.getCountry();
			
				if (!city.isEmpty() && !list.contains(city)) {
					if (country.isEmpty() || wpt.getCountry().compareTo(country) == 0 || wpt.getCountry().isEmpty()) {
					
						list.add(city);
						Waypoint tmp = new Waypoint();
						tmp.setCity(wpt.getCity());
						tmp.setUserAttribute(HISTORY_ITEM, HISTORY_ITEM);
						tmp.setUserAttribute(UA_ZIP_CODE, wpt.getZIP());
						resultWptList.add(tmp);
					}
				}
				
				if (list.size() == MAX_HISTORY_ENTRIES)
					break;
			}
		}
		return resultWptList;
	}
		
	private List<Waypoint> getLastHistoryStreets(String curCountry, String curCity, String curZip) {
		ArrayList<String> list = new ArrayList<String>();
		List<Waypoint> result = new ArrayList<Waypoint>();
		Iterable<Waypoint> historyIt = History.getHistoryIterator();
		// A null city or a missing history gives an empty list.
		if (curCity == null || historyIt == null)
			return result;

		for (Waypoint historyWpt : historyIt) {
			String city = historyWpt.getCity();
			
			if (city.equals(curCity) == false)
				continue;

			if (historyWpt.getStreet().isEmpty())
				continue;
			
			String postCode = historyWpt.getZIP();
			
			// Entries are skipped when either postcode is empty or when their first two postcode
			// characters differ.
			if (postCode.isEmpty() || 
				curZip.isEmpty() ||  
				postCode.substring(0, DIGITS_COUNT_FOR_ZIP_COMPARE).compareTo(curZip.substring(0, DIGITS_COUNT_FOR_ZIP_COMPARE)) != 0)
				continue; 
			
			// The deduplication key is street plus postcode, so "Main St" in 10115 and "Main St"
			// in 10117 both appear.
			String streetId = historyWpt.getStreet() + historyWpt.getZIP();
			
			if (streetId.isEmpty())
				continue;

			if (!list.contains(streetId)) {
				list.add(streetId);
				Waypoint tmpWpt = new Waypoint();
				tmpWpt.setCountry(curCountry);
				tmpWpt.setCity  (curCity);
				tmpWpt.setZIP(historyWpt.getZIP());
				tmpWpt.setStreet(historyWpt.getStreet());
				tmpWpt.setUserAttribute(HISTORY_ITEM, HISTORY_ITEM);
				result.add(tmpWpt);
			}

			if (list.size() == MAX_HISTORY_ENTRIES)
				break;
		}

		return result;
	}
	
	/**
	 * Collects up to 15 distinct house numbers recorded for exactly this city and street, then
	 * sorts them.
	 */
	private List<Waypoint> getLastHistoryHousenumbers(String curCountry, String curCity, String curStreet) {
		ArrayList<String> list = new ArrayList<String>();
		Iterable<Waypoint> it = History.getHistoryIterator();
		if (curCity == null || curStreet == null || it == null)
			return new ArrayList<Waypoint> ();

		for (Waypoint wpt : it) {
			String city = wpt.getCity();
			if (city.equals(curCity) == false)
				continue;
			
			String street = wpt.getStreet();
			if (street.equals(curStreet) == false)
				continue;
			
			String housenumber = wpt.getHouseNo();
			if (housenumber.length() == 0)
				continue;
			
			if (list.contains(housenumber) == false) {
				list.add(housenumber);
			}
			
			if (list.size() == MAX_HISTORY_ENTRIES)
				break;
		}
		
		// This is a string sort, so "10" comes before "2".
		Collections.sort(list);
		List<Waypoint> wptList = new ArrayList<Waypoint> ();
		
		// Each number becomes a HISTORY_ITEM row with the given country, city and street.
		for (String str : list) {
			Waypoint wpt = new Waypoint();
			wpt.setCountry(curCountry);
			wpt.setCity  (curCity);
			wpt.setStreet(curStreet);
			wpt.setHouseNo(str);
			wpt.setUserAttribute(HISTORY_ITEM, HISTORY_ITEM);
			wptList.add(wpt);
		}
		return wptList;
	}
	
	@Override
	public void onRecognizerResults(int id, ArrayList<String> results) {
		// Null lists, empty lists and results for other recognizer ids are ignored.
		if (results != null && id == SPEECHRECOGNIZER_ID) {
			if (results.size() == 0) {
				return;
			}
			final String res = results.get(0);
			Log.i("SpeechRecognizer", "Addressinput " + res);
			// The best match goes into the field. The text watcher only logs it, so the query
			// starts when Done is pressed.
			search_text.setText(res);			
		}
	}
	
	/**
	 * Shows or hides the step-progress panel and colors it: the current step purple, finished
	 * steps with the ok icon, later steps grey. Nothing happens when the resources disable hint
	 * symbols or in either landscape orientation.
	 */
	private void showHint(final boolean show) {
		if (!ResourceManager.Instance().showAddressHintSymbols()) {
			return;
		}
		
		Orientation orientation = SystemManager.Instance().getOrientation();
		switch (orientation) {
		case LANDSCAPE_LEFT:
		case LANDSCAPE_RIGHT:
			return;
		default:
			break;
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View hint = findViewById(R.id.address_hint);
				// Layouts without the hint panel skip the update.
				if (hint != null) {
					hint.setVisibility(show ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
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
					case SL_HOUSENR:
						// In crossroad mode the third slot shows the street icon and the crossroad
						// label instead of the number.
						if (searchMode == SearchAddressEnum.CROSSROADS) {
							ivCity.setImageResource(R.drawable.ic_address_hint_ok);
							ivStreet.setImageResource(R.drawable.ic_address_hint_ok);
							ivNumber.setImageResource(R.drawable.ic_address_hint_street_lila);
							tvNumber.setText(R.string.crossroad);
						} else {
							ivCity.setImageResource(R.drawable.ic_address_hint_ok);
							ivStreet.setImageResource(R.drawable.ic_address_hint_ok);
							ivNumber.setImageResource(R.drawable.ic_address_hint_number_lila);
							tvNumber.setText(R.string.number);
						}
						tvCity.setTextColor(getResources().getColor(R.color.grey));
						tvStreet.setTextColor(getResources().getColor(R.color.grey));
						tvNumber.setTextColor(getResources().getColor(R.color.purple));
						break;
					default:
						break;
					}
				}
			}
		});
	}
	
}
