/*
 * Supplies resources for a store variant: the data archive depends on which map feature
 * FeatureManager reports, legal texts are offered as preferences, and showUpgradeDialog is
 * enabled. The legal entries share one private listener. On a click, it shows either the imprint
 * text or the asset named by the entry's key in an alert dialog titled like the entry.
 */
package de.velravik.resource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.maptripapplib.R;
import de.velravik.util.FileUtil;

import java.util.Locale;

/**
 * Resource manager for MaptripStore.
 * 
 */
public class ResourceManagerMaptripStore extends ResourceManagerMaptrip {
	
	@Override
	public String getMapDownloadConfigFileVersion() {
		return "_50.xml";
	}
	
	public ResourceManagerMaptripStore(Context appContext) {
		super(appContext);
		// Replaces the 500 set by the ResourceManagerMaptrip constructor.
		splashScreenTimeout = 1500;
	}


	@Override
	public String getResourceDataAsset() {
		String retVal;
		// TomTom is checked first, so with both features present data_tomtom.zip wins; with
		// neither, data.zip is used.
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
	public void setPreference(PreferenceScreen ps, Activity activity, boolean settingsFragment) {
		// This is the private nested listener below, so clicks go to its onPreferenceClick.
		LegalTextPreferenceClickListener clickListener = new LegalTextPreferenceClickListener(activity);
	
		// Inside the settings fragment the imprint is left out; the four entries after this block
		// are added in either case.
		if (!settingsFragment ) {
			//Imprint
			Preference pimprint = new Preference(activity);
			pimprint.setTitle(R.string.imprint_title);		
			pimprint.setKey("imprint");
			pimprint.setOnPreferenceClickListener(clickListener);
			pimprint.setLayoutResource(R.layout.preference_layout);
			ps.addPreference(pimprint);
		}	
		//EULA
		Preference peula = new Preference(activity);
		peula.setTitle(R.string.eula_title);		
		peula.setKey("eula");
		peula.setOnPreferenceClickListener(clickListener);
		peula.setLayoutResource(R.layout.preference_layout);
		ps.addPreference(peula);

		//Navigation Advice
		Preference pnavigationadvice = new Preference(activity);
		pnavigationadvice.setTitle(R.string.navigationadvice_title);		
		pnavigationadvice.setKey("navigationadvice");
		pnavigationadvice.setOnPreferenceClickListener(clickListener);
		pnavigationadvice.setLayoutResource(R.layout.preference_layout);
		ps.addPreference(pnavigationadvice);
		
		//Disclaimer
		Preference pdisclaimer = new Preference(activity);
		pdisclaimer.setTitle(R.string.disclaimer_title);		
		pdisclaimer.setKey("disclaimer");
		pdisclaimer.setOnPreferenceClickListener(clickListener);
		pdisclaimer.setLayoutResource(R.layout.preference_layout);
		ps.addPreference(pdisclaimer);
		
		//Data Privacy Statement
		Preference dateprivacystatement = new Preference(activity);
		dateprivacystatement.setTitle(R.string.dataprivacystatement_title);		
		dateprivacystatement.setKey("dataprivacystatement");
		dateprivacystatement.setOnPreferenceClickListener(clickListener);
		dateprivacystatement.setLayoutResource(R.layout.preference_layout);
		ps.addPreference(dateprivacystatement);
	}
	
	
	@Override
	public boolean showUpgradeDialog() {
		// The upgrade dialog is enabled unconditionally.
		return true;
	}

	/**
	 * A simple on preference click listener using an Alertview and a textdialog.
	 */
	private class LegalTextPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * The activity supplies both the context for the asset lookup and the dialog's parent.
		 */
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
	    	// Only the language code of the default locale, such as de, is passed on for the asset
	    	// lookup.
	    	Locale loc = Locale.getDefault();
			// Every entry built in setPreference sets a key; a keyless preference would make
			// key.equals throw NullPointerException.
			String key = preference.getKey();
			// the imprint with its %YEAR% filled in
			CharSequence message = key.equals("imprint") ? getImprintText() : FileUtil.getAssetText(activity, key, loc.getLanguage());
			AlertDialog.Builder alertbox = AlertDialogBuilderFactory.createAlertDialog(activity);
	        alertbox.setTitle(preference.getTitle());
	        alertbox.setMessage(message);
	        alertbox.show();
	    	// true marks the click as handled.
	    	return true;
	    }
	}
}
