/*
 * Shows the top-level settings list from the pref_start resource, removes the entries that the
 * current features, app variant and settings do not allow, and sends a tap on a remaining entry to
 * its screen. onCreate reads the dispatcher flag once into returnToDispatcher, which onBackPressed
 * and the toolbar navigation then share: both lead to the map activity with the dispatcher extra
 * instead of just closing. Without a settings manager the activity hands over to the start
 * activity and closes before any view is built.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.ActionBarPreferenceActivity;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Constants;
import de.velravik.util.Statistics;

/**
 * The settings groups. A group keyed with a pref_* extra name opens that SettingsActivity page;
 * the truck and accessibility profiles have their own screens. Opened from the dispatcher
 * ("return_to_dispatcher"), back returns to the map with "restart_dispatcher".
 */
public class SettingsStartActivity extends ActionBarPreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Set from the intent in onCreate; stays false when the extra is missing, and back then
	 * behaves as usual.
	 */
	private boolean returnToDispatcher = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettingsManager asm = AppSettingsManager.Instance();
		// No settings manager means the app is not set up yet, so the start activity is opened
		// instead. The rest of onCreate must not run, because it reads settings throughout.
		if (asm == null) {
			startActivity(new Intent(this, MaptripApplication.getStartActivity()));
			finish();
			return;
		}
		returnToDispatcher = getIntent().getBooleanExtra(Constants.EXTRA_RETURN_TO_DISPATCHER, false);
		// Only touch navigation gets this override; with key events the toolbar keeps its default
		// handler.
		if (returnToDispatcher && !asm.useKeyEvents()) {
			// the toolbar leads back to the dispatcher as well
			getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		addPreferencesFromResource(R.xml.pref_start);
		setTitle(R.string.menu_settings);
		int logo = ResourceManager.Instance().getActionBarLogo(ActivityName.SETTINGS);
		// -1 means no logo is configured for the settings screen, so the default stays.
		if (logo != -1)
			setLogo(logo);

		FeatureManager fm = FeatureManager.Instance();
		PreferenceScreen screen = getPreferenceScreen();
		// Walks backwards so that removing entry i does not shift the indices still to be visited.
		// Counting up would skip the entry after each removal.
		for (int i = screen.getPreferenceCount() - 1; i >= 0; i--) {
			Preference p = screen.getPreference(i);
			String key = p.getKey();
			boolean show;
			// Routing-only mode wins over every other rule. Every entry except the one with the
			// routing key is removed, whatever the features or developer options say.
			if (asm.showRoutingSettingOnly())
				show = key.equals(Constants.EXTRA_PREF_ROUTING);
			else if (key.equals(Constants.EXTRA_PREF_COMPANION_TRAFFIC))
				show = fm.hasFeature(Feature.COMP_TRAFFIC);
			else if (key.equals("truckprofiles"))
				show = fm.hasFeature(Feature.TRUCK);
			else if (key.equals("accessprofile"))
				show = MaptripApplication.getAppVersion() == AppVersion.VNAVI_ACCESS;
			else if (key.equals(Constants.EXTRA_PREF_UPDATE))
				show = asm.isMapUpdatable();
			else if (key.equals(Constants.EXTRA_PREF_TEST) || key.equals(Constants.EXTRA_PREF_DEV))
				show = asm.isDevOptionsEnabled();
			else
				show = true;
			// Only visible entries get the click listener; a key not named above is always shown.
			if (show)
				p.setOnPreferenceClickListener(this);
			else
				screen.removePreference(p);
		}
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("SettingsStart");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		Intent intent;
		// The two profile keys have their own activities. Every other key is passed to
		// SettingsActivity as a boolean extra named by the key, so tapping the routing entry
		// starts it with the routing key set to true.
		if (key.equals("truckprofiles")) {
			intent = new Intent(this, TruckProfileMgrActivity.class);
		} else if (key.equals("accessprofile")) {
			intent = new Intent(this, AccessProfileActivity.class);
		} else {
			intent = new Intent(this, SettingsActivity.class);
			intent.putExtra(key, true);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onBackPressed() {
		if (returnToDispatcher) {
			Intent intent = new Intent(this, MaptripApplication.getMapActivity());
			intent.putExtra(Constants.EXTRA_START_DISPATCHER, true);
			// CLEAR_TOP drops the activities above a map activity that is already in the task.
			// This screen and any settings screens opened from it then leave the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}
}
