/*
 * Builds one settings page from the intent: the first pref_* extra that is true picks the XML, the
 * title and the page behaviour, and with none set the general page is used. After unavailable
 * entries are removed, each top-level preference gets its current value from the settings manager
 * or the engine, with this activity as change listener. onPreferenceChange then updates the
 * summary and forwards the new value: lists go through applyListValue, check boxes through
 * applyCheckBox, and horizon types straight to the HorizontController. Plain entries such as
 * version, device id, map update, login and POI sources get their own click handlers.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Toast;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.Sound;
import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.android.maptripapi.enums.AdviceUnits;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.DayNightMode;
import de.velravik.android.maptripapi.enums.RoutingType;
import de.velravik.android.maptripapi.enums.SystemAttribute;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.ActionBarPreferenceActivity;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.iwListPreference;
import de.velravik.gui.iwListPreferenceMultipleChoice;
import de.velravik.maptrip.adapter.PoiDownloadItemAdapter;
import de.velravik.maptrip.adapter.PoiSourceItemAdapter;
import de.velravik.maptrip.apihelper.LoggingHelper;
import de.velravik.maptrip.apihelper.VehicleProfileHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontController;
import de.velravik.maptrip.apihelper.horizont.HorizontHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontItemType;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.VehicleTypeApp;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.truckprofiles.TruckProfileMgr;
import de.velravik.ugc.UgcLogin;
import de.velravik.util.Constants;
import de.velravik.util.Statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the settings, chosen by its pref_* extra (general, traffic page, map, routing,
 * warnings, info, map update, tests, developer). The preferences are keyed by the
 * AppSettingsManager keys and show its values; routing options, vehicle type and horizon types
 * are set in the engine directly. Settings the product or licence does not offer are removed.
 */
public class SettingsActivity extends ActionBarPreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * The three arrays are parallel: index i of PAGE_EXTRAS selects PAGE_XML[i] and
	 * PAGE_TITLES[i], so a new page needs an entry at the same position in all three.
	 */
	private static final String[] PAGE_EXTRAS = { Constants.EXTRA_PREF_GENERAL, Constants.EXTRA_PREF_COMPANION_TRAFFIC,
			Constants.EXTRA_PREF_MAP, Constants.EXTRA_PREF_ROUTING, Constants.EXTRA_PREF_WARNING, Constants.EXTRA_PREF_INFO,
			Constants.EXTRA_PREF_TEST, Constants.EXTRA_PREF_UPDATE, Constants.EXTRA_PREF_DEV };
	private static final int[] PAGE_XML = { R.xml.pref_general, R.xml.pref_companion_traffic, R.xml.pref_map,
			R.xml.pref_routing, R.xml.pref_warning, R.xml.pref_info, R.xml.pref_test, R.xml.pref_update, R.xml.pref_dev };
	private static final int[] PAGE_TITLES = { R.string.settings_general, R.string.settings_companion_traffic,
			R.string.settings_map, R.string.settings_routing, R.string.settings_warning, R.string.info,
			R.string.settings_test, R.string.settings_update, R.string.settings_dev };

	/**
	 * Taps on the version entry that switch the developer options on.
	 */
	private static final int DEV_OPTIONS_TAPS = 7;

	/**
	 * Set once in onCreate, which leaves when it is null before any preference is built; nearly
	 * every method reads it.
	 */
	private AppSettingsManager asm;
	/**
	 * Counts taps on the version entry for the life of this activity and is never reset, so the
	 * taps need not be consecutive.
	 */
	private int versionTaps = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		asm = AppSettingsManager.Instance();
		// Without the settings manager no value can be shown, so the start activity is opened and
		// this page closes.
		if (asm == null) {
			startActivity(new Intent(this, MaptripApplication.getStartActivity()));
			finish();
			return;
		}
		int page = 0;
		// The first matching extra wins. For example, an intent with only EXTRA_PREF_MAP gives
		// page 2 and pref_map; with no match, page stays 0, the general page.
		for (int i = 0; i < PAGE_EXTRAS.length; i++) {
			if (getIntent().getBooleanExtra(PAGE_EXTRAS[i], false)) {
				page = i;
				break;
			}
		}
		addPreferencesFromResource(PAGE_XML[page]);
		setTitle(PAGE_TITLES[page]);
		int logo = ResourceManager.Instance().getActionBarLogo(ActivityName.SETTINGS);
		if (logo != -1)
			setLogo(logo);

		// Runs before the init loop, so dropped entries never get values or listeners.
		removeUnavailable();
		PreferenceScreen screen = getPreferenceScreen();
		// Only the direct children of the screen are visited; this loop does not descend into
		// nested groups.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			initPreference(screen.getPreference(i));
		}
		if (PAGE_EXTRAS[page].equals(Constants.EXTRA_PREF_INFO))
			ResourceManager.Instance().setPreference(screen, this, false);
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("Settings");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	/**
	 * A key that is not on the current page is ignored, so the same removal list runs on every
	 * page.
	 */
	private void remove(String key, boolean remove) {
		Preference p = findPreference(key);
		if (p != null && remove)
			getPreferenceScreen().removePreference(p);
	}

	/**
	 * Removes what the product, the licence or the engine state does not offer.
	 */
	private void removeUnavailable() {
		FeatureManager fm = FeatureManager.Instance();
		// Entries whose values are read from or written to Navigation or VehicleProfile are
		// dropped while the engine is not initialised.
		boolean engine = ApiHelper.isInitialized();
		remove("DISPATCHER", !fm.hasFeature(Feature.DISPATCHER));
		// Online geocoding and the live service depend on what the settings manager allows, not on
		// feature flags.
		remove("ONLINEGEOCODING", !asm.isOnlineGeocodingAllowed());
		remove("LIVESERVICE", !asm.isLiveServiceAllowed());
		remove("POIDOWNLOAD", !asm.hasPOIDownload() || !engine);
		remove("BTMACADDRESS", !AppConfigManager.Instance().hasConfig(AppConfig.BLUETOOTH));
		remove("COMPANIONTRAFFICLOWER", !fm.hasFeature(Feature.PREPARK));
		remove("TRAFFICFLOW", !fm.hasFeature(Feature.TRAFFIC_FLOW));
		remove("ROUTINGTYPE", !engine);
		remove("ROUTEAVOIDHIGHWAY", !engine);
		remove("ROUTEAVOIDFERRY", !engine);
		remove("ROUTEAVOIDTOLL", !engine);
		remove("LEZENABLED", !engine || !Navigation.isLezDataAvailable());
		remove("VEHICLETYPE", !engine || VehicleProfile.getActiveProfile() == null);
		remove("ROUTINGMODE", !fm.hasFeature(Feature.HYBRID_ROUTING));
		remove("IGNORESTARTREFROUTE", !fm.hasFeatureApi(Feature.API_REFROUTE));
		// Kept when either BLITZER_FIXED or BLITZER_MOBILE is present, and removed only when both
		// are missing.
		remove("RADARWARNER", !fm.hasFeature(Feature.BLITZER_FIXED) && !fm.hasFeature(Feature.BLITZER_MOBILE));
		remove("HORIZONTWARNING", !fm.hasFeature(Feature.HORIZONT));
		remove("HORIZONTTYPES", !fm.hasFeature(Feature.HORIZONT));
		remove("SPEEDWARNINGVISUAL", !asm.isSpeedWarningConfigurable());
		remove("SPEEDWARNINGACOUSTIC", !asm.isSpeedWarningConfigurable());
		remove("PREPARKSTATIONWARNER", !fm.hasFeature(Feature.PREPARK));
		remove("PREPARKREFRESHTIME", !fm.hasFeature(Feature.PREPARK));
		// Also removed in follow-me lite mode, even when the API feature is present.
		remove("FOLLOWMEEVENTSDURATION", !fm.hasFeatureApi(Feature.API_FOLLOWME) || asm.isFollowMeLite());
		// Kept when either a stored data version or the engine can supply the summary built in
		// initPlainPreference.
		remove("INFO_DATAVERSION", asm.getDataVersion() == null && !engine);
		remove("INFO_DEVICEID", !asm.showDeviceIdInAboutDialog());
		remove("MAPUPDATENOW", !asm.isMapUpdatable());
		remove("POISOURCES", !engine);
	}

	private void initPreference(Preference p) {
		String key = p.getKey();
		// A preference without a key gets neither a value nor a listener.
		if (key == null)
			return;
		// Dispatch by type: check boxes, single-choice lists, the multi-choice horizon list and
		// text fields listen for changes; anything else only gets the handling in
		// initPlainPreference.
		if (p instanceof CheckBoxPreference) {
			((CheckBoxPreference) p).setChecked(isChecked(key));
			p.setOnPreferenceChangeListener(this);
		} else if (p instanceof iwListPreference) {
			initList((iwListPreference) p);
			p.setOnPreferenceChangeListener(this);
		} else if (p instanceof iwListPreferenceMultipleChoice) {
			initHorizontTypes((iwListPreferenceMultipleChoice) p);
			p.setOnPreferenceChangeListener(this);
		} else if (p instanceof EditTextPreference) {
			p.setSummary(((EditTextPreference) p).getText());
			p.setOnPreferenceChangeListener(this);
		} else {
			initPlainPreference(p, key);
		}
	}

	/**
	 * The value the app works with, so product defaults show correctly.
	 */
	private boolean isChecked(String key) {
		// Keys with their own getter use it, the route-avoid and LEZENABLED switches are read from
		// the engine, and any other key falls back to the raw stored boolean.
		switch (key) {
		case "UNITSYSTEMMETERS": return asm.isUnitSystemMeters();
		case "TTS": return asm.isTTSEnabled();
		case "SOUNDALWAYSTOSPEAKER": return asm.isSoundOutputAlwaysToSpeakerEnabled();
		case "GPSINBACKGROUND": return asm.isGpsInBackgroundEnabled();
		case "DISPATCHER": return asm.isDispatcherEnabled();
		case "ONLINEGEOCODING": return asm.isOnlineGeocodingEnabled();
		case "LIVESERVICE": return asm.isLiveServiceEnabled();
		case "TRAFFICFLOW": return asm.isTrafficflowVisible();
		case "AUTOZOOM": return asm.isAutozoomEnabled();
		case "COIZOOM": return asm.isCoiZoomEnabled();
		case "REALITYVIEW": return asm.isRealityViewEnabled();
		case "IGNORESTARTREFROUTE": return asm.isIgnoreStartRefRoute();
		case "RADARWARNER": return asm.isRadarWarnerEnabled();
		case "HORIZONTWARNING": return asm.isHorizontWarningEnabled();
		case "PREPARKSTATIONWARNER": return asm.isPreparkStationWarner();
		case "CHECKFORMAPUPDATE": return asm.checkForMapUpdate();
		case "ROUTEAVOIDHIGHWAY": return Navigation.getRouteAvoidHighway();
		case "ROUTEAVOIDFERRY": return Navigation.getRouteAvoidFerry();
		case "ROUTEAVOIDTOLL": return Navigation.getRouteAvoidToll();
		case "LEZENABLED": return Navigation.getLezEnabled();
		default: return asm.getBoolean(key);
		}
	}

	/**
	 * The value is stored in string form so that findIndexOfValue can match it against current,
	 * which initList also builds as a string.
	 */
	private static void addEntry(List<CharSequence> entries, List<CharSequence> values, CharSequence entry, Object value) {
		entries.add(entry);
		values.add(String.valueOf(value));
	}

	/**
	 * Fills a list with its entries and values; the value is the stored int (as text), for the
	 * vehicle type the engine profile name.
	 */
	private void initList(iwListPreference p) {
		String key = p.getKey();
		List<CharSequence> entries = new ArrayList<CharSequence>();
		List<CharSequence> values = new ArrayList<CharSequence>();
		String current;
		// Each case fills the labels and the codes the settings manager or engine uses, and sets
		// current to the value in force. Unknown keys return before anything is set on the list.
		switch (key) {
		case "COMPANIONTRAFFICLOWER":
			addEntry(entries, values, getString(R.string.settings_companion_lower_fuel), 0);
			addEntry(entries, values, getString(R.string.settings_companion_lower_prepark), 1);
			current = String.valueOf(asm.getCompanionTrafficLowerPreference());
			break;
		case "ROUTEOVERVIEWMAXLENGTH":
			// The values are the array positions 0..n-1, so the stored int is an index into
			// route_overview_length_array.
			String[] lengths = getResources().getStringArray(R.array.route_overview_length_array);
			for (int i = 0; i < lengths.length; i++)
				addEntry(entries, values, lengths[i], i);
			current = String.valueOf(asm.getRouteOverviewMaxLengthIndex());
			break;
		case "MAPPERSPECTIVE":
			addEntry(entries, values, getString(R.string.settings_perspective_3d), 0);
			addEntry(entries, values, getString(R.string.settings_perspective_2d_north), 1);
			addEntry(entries, values, getString(R.string.settings_perspective_2d_heading), 2);
			current = String.valueOf(asm.getMapviewerMapPerspective().getIntVal());
			break;
		case "DAYNIGHTMODE":
			// The values are the DayNightMode codes, so applyListValue can turn the stored int
			// back with DayNightMode.getByInt.
			addEntry(entries, values, getString(R.string.settings_day), DayNightMode.DAY_MODE.getIntVal());
			addEntry(entries, values, getString(R.string.settings_night), DayNightMode.NIGHT_MODE.getIntVal());
			addEntry(entries, values, getString(R.string.settings_day_night_auto), DayNightMode.AUTOMATIC_DAY_NIGHT_MODE.getIntVal());
			current = String.valueOf(asm.getMapviewerDayNightMode().getIntVal());
			break;
		case "ROUTINGTYPE":
			addEntry(entries, values, getString(R.string.settings_route_fastest), RoutingType.FASTEST_ROUTE.getIntVal());
			addEntry(entries, values, getString(R.string.settings_route_eco), RoutingType.ECO_ROUTE.getIntVal());
			addEntry(entries, values, getString(R.string.settings_route_shortest), RoutingType.SHORTEST_ROUTE.getIntVal());
			RoutingType type = Navigation.getRoutingType();
			// With no routing type, current stays null; no entry then matches, and the summary is
			// left as it was.
			current = type != null ? String.valueOf(type.getIntVal()) : null;
			break;
		case "VEHICLETYPE":
			String[] names = getResources().getStringArray(R.array.vehicle_type_array);
			// Only the filtered vehicle types are listed. The label is taken from the array by
			// enum ordinal, so vehicle_type_array must follow the VehicleTypeApp order, and the
			// value is the engine profile name.
			for (VehicleTypeApp t : new VehicleProfileHelper(MaptripApplication.getAppVersion()).getFilteredVehicleProfiles())
				addEntry(entries, values, names[t.ordinal()], t.getProfile());
			// removeUnavailable drops VEHICLETYPE when there is no active profile, so this case
			// only runs while one exists.
			current = VehicleProfile.getActiveProfile().getProfileName();
			break;
		case "ROUTINGMODE":
			addEntry(entries, values, getString(R.string.settings_routing_onboard), ComputationSite.ONBOARD.getIntVal());
			// The values are the ComputationSite codes, which applyListValue hands back to the
			// engine through getByInt.
			addEntry(entries, values, getString(R.string.offboard), ComputationSite.OFFBOARD.getIntVal());
			addEntry(entries, values, getString(R.string.settings_routing_hybrid), ComputationSite.BOTH.getIntVal());
			current = String.valueOf(asm.getRoutingMode().getIntVal());
			break;
		case "ROUTEUPDATETYPE":
			addEntry(entries, values, getString(R.string.settings_route_update_ask), 0);
			addEntry(entries, values, getString(R.string.settings_route_update_new), 1);
			addEntry(entries, values, getString(R.string.settings_route_update_old), 2);
			current = String.valueOf(asm.getRouteUpdateType().getIntVal());
			break;
		case "SPEEDWARNINGVISUAL":
		case "SPEEDWARNINGACOUSTIC":
			// steps of 5 km/h above the limit
			addEntry(entries, values, getString(R.string.settings_off), 0);
			// Example: i = 3 gives the label for 15 km/h with stored value 3, so the stored int
			// counts steps, not km/h.
			for (int i = 1; i <= 4; i++)
				addEntry(entries, values, getString(R.string.settings_speed_over_limit, i * 5), i);
			current = String.valueOf(key.equals("SPEEDWARNINGVISUAL") ? asm.getSpeedWarningVisual() : asm.getSpeedWarningAcoustic());
			break;
		case "PREPARKREFRESHTIME":
			// Here the stored value is the minute count itself, for example 30, unlike the step
			// indices used for the speed warnings.
			for (int minutes : new int[] { 10, 15, 30, 60 })
				addEntry(entries, values, getString(R.string.settings_minutes, minutes), minutes);
			current = String.valueOf(asm.getPreparkRefreshTime());
			break;
		case "FOLLOWMEEVENTSDURATION":
			// steps of 5 s, a negative value until tapped
			addEntry(entries, values, getString(R.string.settings_off), 0);
			// The stored values are 0..4 plus -1; for example, value 2 is labelled 10 seconds.
			for (int i = 1; i <= 4; i++)
				addEntry(entries, values, getString(R.string.settings_seconds, i * 5), i);
			addEntry(entries, values, getString(R.string.settings_until_tapped), -1);
			current = String.valueOf(asm.getDisplayFollowMeEventsDuration());
			break;
		case "SIMULATIONSPEED":
			// The factor is both the label and the stored value; for example, "4x" stores 4.
			for (int factor : new int[] { 1, 2, 4, 8 })
				addEntry(entries, values, factor + "x", factor);
			current = String.valueOf(asm.getSimulationSpeed());
			break;
		case "DEVMULTISAMPLEFACTOR":
			addEntry(entries, values, getString(R.string.settings_off), 0);
			for (int factor : new int[] { 2, 4 })
				addEntry(entries, values, factor + "x", factor);
			current = String.valueOf(asm.getDeveloperMultiSampleFactor());
			break;
		default:
			return;
		}
		p.setEntries(entries.toArray(new CharSequence[entries.size()]));
		p.setEntryValues(values.toArray(new CharSequence[values.size()]));
		// The index is looked up before setValue. When current matches no entry or is null, the
		// value is still set but the summary is left unchanged.
		int index = p.findIndexOfValue(current);
		p.setValue(current);
		if (index != -1) {
			p.setValueIndex(index);
			p.setSummary(p.getEntries()[index]);
		}
	}

	private String getHorizontTypeTitle(HorizontItemType type) {
		int res = HorizontHelper.getHorizontTitle(type);
		// A type without a title resource shows its enum name.
		return res != -1 ? getString(res) : type.name();
	}

	/**
	 * The horizon item types; a tap switches the tapped type on or off in the controller.
	 */
	private void initHorizontTypes(iwListPreferenceMultipleChoice p) {
		HorizontItemType[] types = HorizontHelper.getAvailableTypes();
		CharSequence[] entries = new CharSequence[types.length];
		CharSequence[] values = new CharSequence[types.length];
		for (int i = 0; i < types.length; i++) {
			entries[i] = getHorizontTypeTitle(types[i]);
			// The value is the type's index as text, and onPreferenceChange parses it back with
			// HorizontItemType.indexOf.
			values[i] = String.valueOf(HorizontItemType.getIndex(types[i]));
		}
		p.setEntries(entries);
		p.setEntryValues(values);
		updateHorizontTypesSummary(p);
	}

	/**
	 * Joins the titles of the enabled types with commas, in available-types order; when every type
	 * is disabled, the summary becomes empty.
	 */
	private void updateHorizontTypesSummary(Preference p) {
		StringBuilder sb = new StringBuilder();
		for (HorizontItemType type : HorizontHelper.getAvailableTypes()) {
			if (!HorizontController.Instance().isTypeDisabled(type)) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(getHorizontTypeTitle(type));
			}
		}
		p.setSummary(sb.toString());
	}

	private void initPlainPreference(Preference p, String key) {
		switch (key) {
		case "INFO_VERSION":
			try {
				// If the package info cannot be read, the version summary stays empty, but the tap
				// counter below is set up either way.
				p.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			} catch (Exception e) {
			}
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Taps only count while isDevOptionsEnabled reports false. Once the counter
					// reaches DEV_OPTIONS_TAPS, for example on the seventh tap, DEVOPTIONS is
					// stored, the features are applied and the toast appears; after that the
					// counter no longer advances.
					if (!asm.isDevOptionsEnabled() && ++versionTaps >= DEV_OPTIONS_TAPS) {
						// Stored directly under DEVOPTIONS, the same key the check box writes in
						// applyCheckBox.
						asm.setBoolean("DEVOPTIONS", true);
						FeatureManager.Instance().applyDevOptionFeatures();
						Toast.makeText(SettingsActivity.this, R.string.settings_dev_enabled, Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			});
			break;
		case "INFO_DATAVERSION":
			String version = asm.getDataVersion();
			if (ApiHelper.isInitialized())
				version = Api.getSystemAttribute(SystemAttribute.MAP_RELEASE) + (version != null ? " (" + version + ")" : "");
			p.setSummary(version);
			break;
		case "INFO_DEVICEID":
			p.setSummary(ApiHelper.getDeviceId(getApplicationContext()));
			break;
		case "MAPUPDATENOW":
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// the map hands the download on to the start screen
					Intent intent = new Intent(SettingsActivity.this, MaptripApplication.getMapActivity());
					intent.putExtra("map_download", true);
					// CLEAR_TOP returns to a map activity already in the task and closes the
					// screens above it, this page included.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					return true;
				}
			});
			break;
		case "UGCLOGIN":
			p.setSummary(asm.getUgcLoginUserName());
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showUgcLogin(preference);
					return true;
				}
			});
			break;
		case "POIDOWNLOAD":
		case "POISOURCES":
			// One handler serves both entries; the flag selects the filtered download list and its
			// adapter.
			final boolean download = key.equals("POIDOWNLOAD");
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showPoiSources(preference.getTitle(), download);
					return true;
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * The POI sources with their data site; the download list shows only the downloadable
	 * sources (named "..._download").
	 */
	private void showPoiSources(CharSequence title, boolean download) {
		List<PoiSource> sources = new ArrayList<PoiSource>();
		for (PoiSource ps : PoiSource.getPoiSources()) {
			// Example: the download list shows a source named "x_download" but not one named "x";
			// the sources list shows every source.
			if (!download || ps.getName().contains("_download"))
				sources.add(ps);
		}
		BaseAdapter adapter = download ? new PoiDownloadItemAdapter(this, sources) : new PoiSourceItemAdapter(this, sources);
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(title);
		// No item click listener is given, so the dialog itself does nothing on a row tap, and OK
		// only closes it.
		builder.setAdapter(adapter, null);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialogBuilderFactory.createDialog(builder).show();
	}

	/**
	 * The company account: OK has the company account server check the user name and password
	 * and stores them when it accepts them; log out forgets the stored login.
	 */
	private void showUgcLogin(final Preference p) {
		View view = getLayoutInflater().inflate(R.layout.ugc_login_view, null);
		final EditText user = (EditText) view.findViewById(R.id.ugc_username);
		final EditText password = (EditText) view.findViewById(R.id.ugc_password);
		user.setText(asm.getUgcLoginUserName());
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(p.getTitle());
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The login is checked against the server from R.string.server_ugc. The summary
				// changes only in the success callback, which reads the stored name back.
				new UgcLogin(user.getText().toString(), password.getText().toString(), getString(R.string.server_ugc))
						.doValidateAndStoreLoginData(new UgcLogin.ILogInResult() {
							@Override
							public void logInSuccessfull() {
								p.setSummary(asm.getUgcLoginUserName());
							}

							@Override
							public void logInError(UgcLogin.LoginResult result, String response) {
								// Only a generic toast is shown; the result and the response text
								// are not used.
								Toast.makeText(SettingsActivity.this, R.string.settings_ugc_login_failed, Toast.LENGTH_LONG).show();
							}
						});
			}
		});
		builder.setNeutralButton(R.string.settings_ugc_logout, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new UgcLogin().doLogOut();
				// The summary is read back after log out, so it shows whatever user name the
				// manager still returns.
				p.setSummary(asm.getUgcLoginUserName());
			}
		});
		// Cancel discards the typed values without a call to UgcLogin.
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialogBuilderFactory.createDialog(builder).show();
	}

	@Override
	public boolean onPreferenceChange(Preference p, Object newValue) {
		String key = p.getKey();
		if (p instanceof iwListPreference) {
			iwListPreference lp = (iwListPreference) p;
			// The summary is set from the new value before the value is applied; a value not among
			// the entries leaves the summary unchanged.
			int index = lp.findIndexOfValue((String) newValue);
			if (index != -1)
				lp.setSummary(lp.getEntries()[index]);
			applyListValue(key, (String) newValue);
		} else if (p instanceof iwListPreferenceMultipleChoice) {
			// Each tap toggles one type: the value is the tapped type's index, and the new state
			// is the opposite of the controller's current state, so the preference's own selection
			// is never read.
			HorizontItemType type = HorizontItemType.indexOf(Integer.parseInt((String) newValue));
			boolean disable = !HorizontController.Instance().isTypeDisabled(type);
			HorizontController.Instance().setTypeDisabled(type, disable);
			// the look-ahead is built again without (or with) the type
			HorizontController.Instance().doManualUpdate();
			Toast.makeText(this, getHorizontTypeTitle(type) + ": "
					+ getString(disable ? R.string.settings_off : R.string.settings_on), Toast.LENGTH_SHORT).show();
			updateHorizontTypesSummary(p);
		} else if (p instanceof CheckBoxPreference) {
			applyCheckBox(key, (Boolean) newValue);
		} else if (p instanceof EditTextPreference) {
			// A text field only updates its summary; no setting is applied here.
			p.setSummary((String) newValue);
		}
		return true;
	}

	/**
	 * Routing type and vehicle type go only to the engine and return early. Every other list
	 * stores its int in the settings manager, and a few are also pushed to services.
	 */
	private void applyListValue(String key, String value) {
		switch (key) {
		case "ROUTINGTYPE":
			Navigation.setRoutingType(RoutingType.getByInt(Integer.parseInt(value)));
			return;
		case "VEHICLETYPE":
			// The value is the profile name set in initList, turned back into a VehicleTypeApp;
			// when it has no engine profile, nothing changes.
			VehicleProfile vhp = VehicleTypeApp.nameOf(value).getApiVhp();
			if (vhp != null) {
				vhp.setAsActiveProfile();
				// the truck profiles apply to the active vehicle profile
				if (FeatureManager.Instance().hasFeature(Feature.TRUCK))
					TruckProfileMgr.Instance().setTruckAttributes(VehicleProfile.getActiveProfile());
			}
			return;
		default:
			break;
		}
		// Every other key is parsed as an int, so all their entry values must be numeric, as
		// initList builds them.
		int val = Integer.parseInt(value);
		asm.setInt(key, val);
		if (key.equals("PREPARKREFRESHTIME"))
			PreparkSearchManager.Instance().setSearchPeriod(val);
		// Stored values take effect without the engine; day/night mode and routing site are pushed
		// to the engine only while it runs.
		if (ApiHelper.isInitialized()) {
			if (key.equals("DAYNIGHTMODE"))
				Mapviewer.setDayNightMode(DayNightMode.getByInt(val));
			else if (key.equals("ROUTINGMODE"))
				Navigation.setAllowedComputationSite(ComputationSite.getByInt(val));
		}
	}

	private void applyCheckBox(String key, boolean val) {
		switch (key) {
		case "UNITSYSTEMMETERS":
			// This branch stores nothing; it only changes the engine's advice unit, and only while
			// the engine runs.
			if (ApiHelper.isInitialized())
				Sound.setAdviceUnit(val ? AdviceUnits.METERS : AdviceUnits.MILES);
			break;
		case "ROUTEAVOIDHIGHWAY":
			// The route-avoid and LEZENABLED switches go straight to Navigation, which is also
			// where isChecked reads them from.
			Navigation.setRouteAvoidHighway(val);
			break;
		case "ROUTEAVOIDFERRY":
			Navigation.setRouteAvoidFerry(val);
			break;
		case "ROUTEAVOIDTOLL":
			Navigation.setRouteAvoidToll(val);
			break;
		case "LEZENABLED":
			Navigation.setLezEnabled(val);
			break;
		case "RADARWARNER":
			// stored first, the warners read it
			asm.setBoolean(key, val);
			BlitzerWarner.Instance().update();
			break;
		case "HORIZONTWARNING":
			asm.setBoolean(key, val);
			CompanionActivity.applyMostProbablePath();
			// no new most probable path is announced for the road under way: the look-ahead starts now
			HorizontController.Instance().doManualUpdate();
			break;
		case "PREPARKSTATIONWARNER":
			// The value goes to the search manager here, not through asm.
			PreparkSearchManager.Instance().setWarnerEnabled(val);
			break;
		case "DEVOPTIONS":
			// stored first, the features read it; features switched on stay until the next start
			asm.setBoolean(key, val);
			if (val)
				FeatureManager.Instance().applyDevOptionFeatures();
			break;
		case "DEVFILELOGGING":
			// File logging is switched only while the engine runs; a change made without it is not
			// applied.
			if (ApiHelper.isInitialized()) {
				if (val)
					LoggingHelper.enableFileLogging();
				else
					LoggingHelper.disableFileLogging();
			}
			break;
		default:
			break;
		}
	}
}
