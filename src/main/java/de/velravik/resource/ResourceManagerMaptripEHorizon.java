package de.velravik.resource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.maptrip.ProductsActivity;
import de.velravik.maptripapplib.R;
import de.velravik.util.FileUtil;

import java.util.Locale;

/**
 * Resource manager for the eHorizon variant.
 * 
 */
public class ResourceManagerMaptripEHorizon extends ResourceManagerMaptrip {


	@Override
	public String getMapDownloadConfigFileVersion() {
		return "_50.xml";
	}

	public ResourceManagerMaptripEHorizon(Context appContext) {
		super(appContext);
		splashScreenTimeout = 1500;
	}

	@Override
	public String getResourceDataAsset() {
		// TomTom takes precedence over OSM when both features are present; with neither, the
		// generic data.zip is used.
		String retVal;
		if (FeatureManager.Instance().hasFeature(Feature.MAP_TOMTOM)) {
			retVal = "data_tomtom.zip";
		} else if (FeatureManager.Instance().hasFeature(Feature.MAP_OSM)) {
			retVal = "data_osm.zip";
		} else {
			retVal = "data.zip";
		}
		return retVal;
	}

	@Override
	public void setPreference(PreferenceScreen ps, final Activity activity, boolean settingsFragment) {
		LegalTextPreferenceClickListener clickListener = new LegalTextPreferenceClickListener(activity);
		
		// The imprint entry is left out when building the settings fragment.
		if (!settingsFragment ) {
			//Imprint
			Preference pimprint = new Preference(activity);
			pimprint.setTitle(R.string.imprint_title);		
			pimprint.setKey("imprint");
			pimprint.setOnPreferenceClickListener(clickListener);
			pimprint.setLayoutResource(R.layout.preference_layout);
			ps.addPreference(pimprint);
		}	

		//Data Privacy Statement
		Preference dateprivacystatement = new Preference(activity);
		dateprivacystatement.setTitle(R.string.dataprivacystatement_title);		
		dateprivacystatement.setKey("dataprivacystatement");
		dateprivacystatement.setOnPreferenceClickListener(clickListener);
		dateprivacystatement.setLayoutResource(R.layout.preference_layout);
		ps.addPreference(dateprivacystatement);
		
		Preference visitMaptrip = new Preference(activity);
		visitMaptrip.setTitle(R.string.visit_maptrip);		
		// This entry has no key, so it cannot reach the legal text listener; it opens the store
		// page through its own listener.
		visitMaptrip.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.velravik.maptrip.navi.store"));
				// No check is made that an app can handle the market URI before starting the
				// activity.
				activity.startActivity(intent);
				return true;
			}

		});
		visitMaptrip.setLayoutResource(R.layout.preference_layout);
		ps.addPreference(visitMaptrip);

		Preference upgrades = new Preference(activity);
		upgrades.setTitle(R.string.settings_iap);		
		// Opens the in-app products screen.
		upgrades.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(activity, ProductsActivity.class);
				activity.startActivity(intent);
				return true;
			}

		});
		upgrades.setLayoutResource(R.layout.preference_layout);
		ps.addPreference(upgrades);
	}


	@Override
	public void showNavigationAdvice(Activity activity) {
		//we do not want to show navigation advice here
		return;
	}

	/**
	 * returns flag indicating whether the info button should be displayed in companion traffic view.
	 * @return true, if information button should be enabled in companion traffic view
	 */
	@Override
	public boolean hasInfoButtonCompTraffic() {
		return true;
	}

	/**
	 * returns flag indicating whether the menu button should be displayed in companion traffic view (only landscape orientation).
	 * @return true, if menu button should be enabled in companion traffic view
	 */
	@Override
	public boolean showMenuButtonCompTrafficLandscape() {
		return true;
	}
	

	/**
	 * returns whether companion traffic view should show the eHorizon logo
	 * @return whether companion traffic view should show the eHorizon logo
	 */
	@Override
	public boolean showLogoInCompTraffic() {
		return true;
	}
 

	
	/**
	 * A simple on preference click listener using an Alertview and a textdialog.
	 */
	private class LegalTextPreferenceClickListener implements Preference.OnPreferenceClickListener {
		private Activity activity = null;
		
		/**
		 * Constructor
		 * @param act
		 */
		LegalTextPreferenceClickListener(Activity act) {
			activity = act;
		}
		
		
	    /** 
	     * Shows a dialog with the loaded asset as content
	     */
	    @Override
	    public boolean onPreferenceClick(Preference preference) {
	    	Locale loc = Locale.getDefault();
			String key = preference.getKey();
			// The preference key doubles as the asset name, so each key must have a matching text
			// asset for the language.
			// the imprint with its %YEAR% filled in
			CharSequence message = key.equals("imprint") ? getImprintText() : FileUtil.getAssetText(activity, key, loc.getLanguage());
			AlertDialog.Builder alertbox = AlertDialogBuilderFactory.createAlertDialog(activity);
	        alertbox.setTitle(preference.getTitle());
	        alertbox.setMessage(message);
	        alertbox.show();
	    	return true;
	    }
	}
	
	
}
