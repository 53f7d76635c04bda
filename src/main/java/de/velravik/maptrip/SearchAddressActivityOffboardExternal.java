/*
 * Lets the user type an address, queries the Photon online geocoder as the text changes and lists
 * the matches, then hands a picked match on to the favorites, itinerary or map screen. Each edit
 * or keyboard action calls startSearch, which runs at most one query at a time, guarded by
 * searchActive. When a query finishes, its listener compares the text it searched with the current
 * text: if they differ, the results are dropped and a new query starts; otherwise they replace the
 * adapter's list.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.velravik.android.maptripapi.Waypoint;
import de.velravik.config.BuildConfig;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.maptrip.adapter.WaypointItemAdapter;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.onlinegeocoder.OnlineGeocoderPhoton;
import de.velravik.onlinegeocoder.OnlineGeocodingFinishedListener;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Globals;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchAddress implements searching for an address
 * <br/>
 * Addresses are searched and selected by typing an address
 * <br/>
 * 
 */
public class SearchAddressActivityOffboardExternal extends AppActivity  {

	private WaypointItemAdapter adapter; 

	private EditText search_text;
	private final int CONTEXT_MENU_ID = 0;	
	private String TAG = "MMM";
	private boolean searchActive = false;
	private OnlineGeocoderPhoton onlineGeocoderPhoton;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// When the API check fails nothing is set up and search_text stays null, which startSearch
		// and onSaveInstanceState allow for.
		if (Util.checkApiValid(this)) {

			setContentView(R.layout.search_address_view);

			final int color = ResourceManager.Instance().getActivityBackgroundColorRes();
			if (color != -1)
				getWindow().getDecorView().setBackgroundColor(color);

			setLogo(ActivityName.ADDRESS);
			setTitle(getResources().getString(R.string.menu_address));

			search_text = (EditText) findViewById(R.id.search_text);

			search_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			search_text.requestFocus(); 
			search_text.setHint(R.string.address_search_by_address);					

			final TextWatcher textWatcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					
						// Every edit starts a search; edits made while a query runs are picked up
						// when it finishes, since the listener re-queries when the text has
						// changed.
						startSearch();						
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
			if (!SystemManager.Instance().isInternetConnectionAvailable()) {
				CommonDialogs.showNoNetworkDialog(this);
			}
			
			
			search_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId,
			            KeyEvent event) {
			        startSearch();
			        return true;
			    }
			});

			ListView search_address_list = (ListView) findViewById(R.id.search_address_list);
			// The adapter holds its own list here; results replace it through setNewList and
			// clicks read it back through getItem.
			adapter = new WaypointItemAdapter(this, new ArrayList<Waypoint>(),  R.layout.waypoint_item_view);
			adapter.setBackgroundId(3);
			adapter.setFormatListener(new WaypointItemAdapter.WaypointItemAdapterFormaterListener() {
			
				@Override
				public String formatTitle(Waypoint wpt) {
					// Rows show the place name as title and the address without its country as
					// text.
					return wpt.getName();
				}

				@Override
				public String formatText(Waypoint wpt) {
					return WaypointHelper.getAddressStringWithoutCountry(wpt);
				}

				@Override
				public Drawable setIcon(Waypoint wpt) {
					return null;
				}
				
			});
			
			search_address_list.setAdapter(adapter);
			search_address_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int pos, long rowId) {
							
							if (search_text == null)
								return;
							
							SystemManager.Instance().showKeyboard(false, search_text);
							
							// The clicked row's waypoint comes from the adapter, which holds the
							// latest accepted result list.
							final Waypoint waypoint = adapter.getItem(pos);
							// The global flags choose the target screen: saving a favorite first,
							// else adding a stopover to the itinerary, else showing the place on
							// the map.
							if (Globals.ADD_NEW_FAVORITE) {
								final Intent save_address = new Intent(SearchAddressActivityOffboardExternal.this, FavoritesSaveActivity.class);
								save_address.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								try {
									save_address.putExtra("waypoint", waypoint);
								} catch (final Exception e) {
									if (BuildConfig.isDebug())
										e.printStackTrace();
								}
								startActivity(save_address);
							} else if (Globals.ADD_NEW_STOPOVER) {
								final Intent intent = new Intent(SearchAddressActivityOffboardExternal.this, ItineraryActivity.class);
								try {
									intent.putExtra("waypoint", waypoint);
								} catch (final Exception e) {
									e.printStackTrace();
								}
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else{
								final Intent intent = new Intent(SearchAddressActivityOffboardExternal.this, MaptripApplication.getMapActivity());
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
			final String searchText = savedInstanceState.getString("search_text");
			if (searchText != null) {
				EditText text = (EditText)findViewById(R.id.search_text);				
				if (text != null) {
					// setText already fires the text watcher's search, so this call only starts a
					// query if that one is no longer active.
					text.setText(searchText);
					startSearch();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			// Exceptions, such as search_text being null after a failed API check, are swallowed,
			// so nothing is saved then.
			savedInstanceState.putString("search_text", search_text.getText().toString());
		} catch (Exception e) {
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Home returns to the map activity; CLEAR_TOP closes the screens stacked above it, this one
      // included.
      case android.R.id.home:
        final Intent intent = new Intent(this, MaptripApplication.getMapActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        break;
    }
      return super.onOptionsItemSelected(item);
    }


  private void startSearch() {
    if (Util.checkApiValid(this)) {
  		// A running query blocks a new one; its finished-listener catches up with any text typed
  		// meanwhile.
  		if (search_text != null && !searchActive) {
  		  
  			if (onlineGeocoderPhoton != null) {
  		  }
  		  final Waypoint searchWpt = new Waypoint();
  		  // The raw, untrimmed text serves both as the query and for the later comparison with the
  		  // current text.
  		  final String query = search_text.getText().toString();
  		  // The query reaches the geocoder as the EXPRESSION user attribute of an otherwise empty
  		  // waypoint.
  		  UserAttributeHelper.setString(searchWpt, "EXPRESSION", query);
  		  searchActive = true;
  		  // do photon search
  		  onlineGeocoderPhoton = new OnlineGeocoderPhoton(searchWpt, new OnlineGeocodingFinishedListener() {
  
  		    @Override
  		    public void onGeocodingFinished(List<Waypoint> waypointList) {
  		      searchActive = false;
  		      // Example: the query ran for "Ber" while the user typed on to "Berlin"; the texts
  		      // differ, so these results are dropped and startSearch queries "Berlin".
  		      if (search_text != null && !query.equals(search_text.getText().toString())) {
  		        startSearch();
  		        return;
  		      }
  		      // Only results for the text still shown replace the list.
  		      adapter.setNewList(waypointList);
  		    }
  		    
  		  });
  		  onlineGeocoderPhoton.doQuery();          
  		  
  		}
    }
  }
  

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("AddressGooglePlaces");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

}
