/*
 * Lets the user type an address, sends it to the map API's geocoder and lists the matches, then
 * hands the picked match on to the favorites, itinerary or map screen. The activity registers
 * itself as the geocoder's task listener, so startSearch only launches a task and taskFinished
 * later fills the shared address_list that the list adapter draws from. The searchActive flag
 * allows one task at a time: startSearch sets it and taskFinished clears it. A country picker
 * limits the search to one country or, with an empty selection, to all of them, and re-runs the
 * query when the choice changes.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Geocoder;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.config.BuildConfig;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.IconContextMenu;
import de.velravik.maptrip.adapter.WaypointItemAdapter;
import de.velravik.maptrip.apihelper.GeocoderHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.CountryGroup;
import de.velravik.maptripapplib.R;
import de.velravik.resource.CountryData;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Globals;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SearchAddress implements searching for an address
 * <br/>
 * Addresses are searched and selected by typing an address
 * <br/>
 * 
 */
public class SearchAddressActivityOffboard extends AppActivity implements TaskListener {

	/**
	 * Draws address_list directly, so every change to that list is followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private WaypointItemAdapter adapter; 

	private EditText search_text;
	/**
	 * Shared by the adapter and the item click handler, whose click position indexes into it;
	 * taskFinished clears and refills it only on the UI thread.
	 */
	private List<Waypoint> address_list = new ArrayList<Waypoint>();
	private TimeoutHandler startGeocodingHandler;
	/**
	 * The task started most recently; taskFinished compares each finished task with it to tell the
	 * latest result from an older one.
	 */
	private Task<Iterable<Waypoint>> geocodeTask;
	private final int CONTEXT_MENU_ID = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * True from the moment a geocoder task starts until taskFinished runs; while set, startSearch
	 * refuses to start another task.
	 */
	private boolean searchActive = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// When the API check fails nothing is set up, so search_text and adapter stay null;
		// startSearch and onSaveInstanceState allow for that.
		if (Util.checkApiValid(this)) {
			// Registered before any search so that taskFinished receives the results of tasks
			// started by startSearch; onDestroy removes the registration.
			Geocoder.registerTaskListener(this);
			setContentView(R.layout.search_address_view);

			final int color = ResourceManager.Instance()
					.getActivityBackgroundColorRes();
			// -1 means no custom background color is configured, so the theme's background stays.
			if (color != -1)
				getWindow().getDecorView().setBackgroundColor(color);

			setLogo(ActivityName.ADDRESS);
			setTitle(getResources().getString(R.string.menu_address));

			showHint(true);

			startGeocodingHandler = new TimeoutHandler(
					new TimeoutHandlerListener() {
						@Override
						public void timeout() {
							// startSearch returns false only while a task is still running or the
							// text field is missing, so the timer re-arms for 300 ms and tries
							// again until a search can start.
							if (!startSearch(false))
								startGeocodingHandler.start(300);
						}
					});

			// Built once and reused for every search: startSearch shows it, and taskFinished or a
			// blank query dismisses it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.progress_olgeocoding));
			progressDialog.setIndeterminate(true);

			search_text = (EditText) findViewById(R.id.search_text);
			
			search_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			search_text.requestFocus();
			search_text.setHint(R.string.address_search_by_address);					
			if (!SystemManager.Instance().isInternetConnectionAvailable()) {
				CommonDialogs.showNoNetworkDialog(this);
			}
			search_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId,
			            KeyEvent event) {
			        // The keyboard's action key runs the search with the progress dialog;
			        // returning true consumes the event.
			        startSearch(true);
			        return true;
			    }
			});

			TextWatcher textWatcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			};
			search_text.addTextChangedListener(textWatcher);

			
			ListView search_address_list = (ListView) findViewById(R.id.search_address_list);
			adapter = new WaypointItemAdapter(this,
					address_list, R.layout.waypoint_search_item_view);
			adapter.setBackgroundId(3);
			// Each row's text is the waypoint's address without its country.
			adapter.setFormatListener(new WaypointItemAdapter.WaypointItemAdapterFormaterListener() {
								
				@Override
				public String formatTitle(Waypoint wpt) {
					return null;
				}

			
				@Override
				public Drawable setIcon(Waypoint wpt) {
					return null;
				}

				@Override
				public String formatText(Waypoint wpt) {
					return WaypointHelper.getAddressStringWithoutCountry(wpt);
				}
				
			});
			search_address_list.setAdapter(adapter);
			search_address_list
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int pos, long rowId) {
							
							if (search_text == null)
								return;
							
							SystemManager.Instance().showKeyboard(false, search_text);
							
							// pos indexes address_list directly, which matches the rows because
							// the adapter draws from that same list.
							final Waypoint waypoint = address_list.get(pos);
									
							// The global flags choose the target screen: saving a favorite first,
							// else adding a stopover to the itinerary, else showing the place on
							// the map.
							if (Globals.ADD_NEW_FAVORITE) {
								final Intent save_address = new Intent(
										SearchAddressActivityOffboard.this,
										FavoritesSaveActivity.class);

								// NO_HISTORY keeps the save screen off the back stack once the
								// user leaves it.
								save_address.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								try {
									save_address
											.putExtra("waypoint", waypoint);
								} catch (final Exception e) {
									if (BuildConfig.isDebug())
										e.printStackTrace();
								}
								startActivity(save_address);
							} else if (Globals.ADD_NEW_STOPOVER) {
								final Intent intent = new Intent(SearchAddressActivityOffboard.this, ItineraryActivity.class);
								try {
									intent.putExtra("waypoint", waypoint);
								} catch (final Exception e) {
									e.printStackTrace();
								}
								// CLEAR_TOP returns to an existing itinerary screen and closes the
								// screens stacked above it, this one included.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else{
								final Intent intent = new Intent(
										SearchAddressActivityOffboard.this, 
										MaptripApplication.getMapActivity());
								try {
									intent.putExtra("waypoint", waypoint);
								} catch (final Exception e) {
									e.printStackTrace();
								}
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
					});
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Only the text is saved, not the result list, so the restored text is searched again
			// with the progress dialog.
			final String searchText = savedInstanceState.getString("search_text");
			if (searchText != null) {
				EditText text = (EditText)findViewById(R.id.search_text);				
				if (text != null) {
					text.setText(searchText);
					startSearch(true);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			// search_text is null when the API check in onCreate failed; the catch swallows that
			// and any other error, so nothing is saved then.
			savedInstanceState.putString("search_text", search_text.getText().toString());
		} catch (Exception e) {
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
     if (item.getItemId() == android.R.id.home) {
       final Intent intent = new Intent(this, MaptripApplication.getMapActivity());
       intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       startActivity(intent);
     } else if (item.getItemId() == R.id.menu_searchaddress_country) {
		 // showDialog routes CONTEXT_MENU_ID through onCreateDialog to the country picker.
		 showDialog(CONTEXT_MENU_ID);
     }
      return super.onOptionsItemSelected(item);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.searchaddress, menu);   	
    	
    	// An empty code means all countries and keeps the menu's default icon;
    	// invalidateOptionsMenu after a country pick makes this run again with the new flag.
    	String currentCountry = GeocoderHelper.getSelectedCountry();
		if (currentCountry.length() > 0) 
			menu.findItem(R.id.menu_searchaddress_country).setIcon(CountryData.getCountryFlagRes(currentCountry));
    	
    	return super.onCreateOptionsMenu(menu);
    }
	

	private boolean startSearch(boolean withDialog) {
		// Starts true, so a failed API check or a blank query still reports success and the retry
		// timer does not re-arm; only a missing text field or a running task return false.
		boolean result = true;
		
		// The dialog is shown before the checks; it is dismissed in taskFinished, or at once when
		// the query is blank.
		if (progressDialog != null && withDialog) {
			MySpinHelper
					.registerMySpinDialog(progressDialog);
			progressDialog.show();
		}
		if (Util.checkApiValid(this)) 
		{
			if (search_text == null)
				result = false;
			else if (searchActive)
				result = false;
			else 
			{
				final String search_term = search_text.getText().toString().trim();
				
				String countryCode = GeocoderHelper.getSelectedCountry();
				// An empty selection is sent to the geocoder as "*" in place of a single country
				// code.
				if (countryCode.length() == 0) // all Countries selected
					countryCode = "*";
	
				// A blank or whitespace-only query starts no task, so the dialog is closed here
				// and the list is emptied instead.
				if (search_term.length() == 0) {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					adapter.Clear();
					adapter.notifyDataSetChanged();			
				} else {
					// reset in taskFinished once the geocoder task is done
					searchActive = true;
					// The result arrives later in taskFinished; the task is kept so its result can
					// be told apart from that of an older task.
					geocodeTask = Geocoder.listAddressExpression(search_term, countryCode);
				}
			}
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only CONTEXT_MENU_ID gets the country picker; other ids fall back to the default
		// handling.
		return (id == CONTEXT_MENU_ID) ? createCountryDialog() : super.onCreateDialog(id);
	}

	private Dialog createCountryDialog() {

		IconContextMenu menu = new IconContextMenu(this,
				R.layout.cm_list_item_view, CONTEXT_MENU_ID);
		
		CountryGroup countryGroup = CountryData.getMapCountryGroup();
		// Only countries in the loaded map's country group are offered, in the order of the sorted
		// name map.
		List<String> countryCodes = CountryData.getCountryGroupList(countryGroup); 
		
		Map<String, String> mapSorted = CountryData.getSortedCountryNames();
		
		for (Map.Entry<String, String> entry : mapSorted.entrySet()) {
			String countryCode = entry.getKey();
			if (!countryCodes.contains(entry.getKey()))
				continue;
			// A negative name resource means the country has no display name, so it is logged and
			// left out of the menu.
			if (CountryData.getCountryNameRes(countryCode) >= 0)
				menu.addItem(getResources(), CountryData.getCountryNameRes(countryCode),
						CountryData.getCountryFlagRes(countryCode), CountryData.getCountryId(countryCode));
			else
				Log.e("Country","Missing country name for: "+countryCode);
		}

		menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			@Override
			public void onClick(int menuId) {		
				String prevCountry = GeocoderHelper.getSelectedCountry();							
				// A negative menu id selects all countries, stored as an empty code.
				if (menuId < 0)
					GeocoderHelper.setSelectedCountry("");																
				else {
					String country = CountryData.getCountryCarCodeById(menuId);
					// The codes "EU" and "DACH" are stored as an empty code as well, the same as
					// selecting all countries.
					if (country.equals("EU")
							|| country.equals("DACH"))
						country = "";
					GeocoderHelper.setSelectedCountry(country);					
				}
				// Searches again only when the selection really changed; picking the same country
				// again keeps the current list.
				if (!prevCountry.equals(GeocoderHelper.getSelectedCountry())) 
					startSearch(true);
				
				// Rebuilds the options menu so onCreateOptionsMenu shows the new country's flag.
				invalidateOptionsMenu();					
			}

			@Override
			public void onCancel() {
			}
		});

		Dialog dialog = menu.createMenu((String) getResources().getText(
				R.string.address_select_country));

		return dialog;
	}


	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("AddressOffboard");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		// A running task is cancelled and the retry timer stopped, so neither keeps working for a
		// screen that is no longer visible.
		if (geocodeTask != null)
			geocodeTask.cancel();
		if (startGeocodingHandler != null)
			startGeocodingHandler.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The closed screen is no longer held by the geocoder nor told of its later tasks.
		Geocoder.registerTaskListener(null);
		super.onDestroy();
	}

	// TaskListener

	@Override
	public void taskProgress(BaseTask task) {

	}

	@Override
	public void taskFinished(final BaseTask task) {
		// Cleared first so a new search can start whatever this task's outcome was.
		searchActive = false;
		boolean newSearchActive = true;
		// newSearchActive is true when the finished task is not the one started last, i.e. a newer
		// search has replaced it.
		if (!task.equals(geocodeTask))
			newSearchActive = true;
		else
			newSearchActive = false;

		try {
			// Any error from dismissing is ignored so the result handling below still runs.
			if (progressDialog != null) { progressDialog.dismiss(); }
		} catch (Exception e) {
			
		}
		// The old rows are cleared on the UI thread for every outcome; the runnables below are
		// queued after this one, so new matches are added after the clear and not wiped by it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				address_list.clear();
				adapter.notifyDataSetChanged();
			}
		});
		final ApiError curError = task.getReturnValue();
		// A network failure shows an alert instead of a toast and leaves the list empty.
		if (curError == ApiError.NETWORK) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {					
					AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(SearchAddressActivityOffboard.this);
					builder.setTitle(R.string.network_title);
				    builder.setMessage(R.string.network_message_geocoding);
					builder.setNeutralButton(R.string.ok, null);
					builder.show();	
					adapter.Clear();
					adapter.notifyDataSetChanged();
					return;	
				}
			});
			
			showHint(true);
			return;			
		} else if (curError == ApiError.GEOCODING) {
			final boolean isNewSearch = newSearchActive;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The no-address toast appears only for the latest task, so a failed outdated
					// search stays silent.
					if (!isNewSearch)
					Toast.makeText(
							SearchAddressActivityOffboard.this,
							R.string.map_toast_no_address,
							Toast.LENGTH_SHORT).show();
					adapter.Clear();
					adapter.notifyDataSetChanged();
					return;
				}
			});
			showHint(true);
		} else if (!(curError == ApiError.OK)) {
			showHint(true);
			return;
		} else 
		{
			
		
			// With OK the result is read as an iterable of waypoints, the result type of the task
			// listAddressExpression returns.
			final Task<Iterable<Waypoint>> wptTask = (Task<Iterable<Waypoint>>) task;
			final Iterable<Waypoint> waypoints = wptTask.getResult();
			// A null result counts as no address found.
			if (waypoints == null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(SearchAddressActivityOffboard.this, R.string.map_toast_no_address, Toast.LENGTH_LONG).show();
						adapter.Clear();
						adapter.notifyDataSetChanged();
						return;	
					}
				});
				
				showHint(true);
				return;
			}
			int count = 0;
			final List<Waypoint> found = new ArrayList<Waypoint>();
			if (waypoints != null) {
				for (Waypoint wpt : waypoints) {
					Log.i("SearchAdressActvity","Geocode City At: " + count + " " + wpt.getCity());
					// Each waypoint's country code is rewritten into the API's code form before
					// the waypoint is listed.
					CountryData.replaceGCSimpleCountryCodeWithApiCode(wpt);
					found.add(wpt);				  
					count++;
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The collected matches are added on the UI thread because address_list is
						// what the adapter reads.
						address_list.addAll(found);
						adapter.notifyDataSetChanged();
					}
				});
			}
			// An empty iterable leaves count at 0 and gives the same no-address toast as a null
			// result.
			if (count == 0) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(SearchAddressActivityOffboard.this, R.string.map_toast_no_address, Toast.LENGTH_LONG).show();
						adapter.Clear();
						adapter.notifyDataSetChanged();
						return;	
					}
				});	
			}
			// The hint stays hidden once at least one match is listed.
			showHint(count == 0);
		}
	}

	private void showHint(final boolean show) {
		// The hint is toggled only when the resources enable hint symbols, and never in either
		// landscape orientation.
		if (!ResourceManager.Instance().showAddressHintSymbols())
			return;
		
		Orientation orientation = SystemManager.Instance().getOrientation();
		switch (orientation) {
			case LANDSCAPE_LEFT:
			case LANDSCAPE_RIGHT:
				return;
		}
		
		// Goes through runOnUiThread so callers such as taskFinished may call it from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				View hint = findViewById(R.id.address_hint);
				// A layout without the hint view is left unchanged.
				if (hint != null)
					hint.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});	
	}

}
