/*
 * Adapts the shared resource set for a variant whose startup depends on whether LicenseManager
 * reports a calling app. With a calling app, the navigation advice is skipped and a splash click
 * opens a non-cancelable disclaimer dialog instead of the inherited flow. A splash-screen URI is
 * kept as state: it is built from the package's vnavi_splash drawable in the constructor and again
 * in reset, and setSplashScreenUri can replace it. setPreference adds five legal-text entries,
 * doAfterApiInit hides the gas station POI layer, and three navigation-data fields get fixed
 * defaults, while the remaining overrides return constant layout choices.
 */
package de.velravik.resource;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;

import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.license.LicenseManager;
import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptripapplib.R;
import de.velravik.util.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ResourceManagerMaR extends ResourceManager {
	/**
	 * Holds whatever URI the constructor, reset or setSplashScreenUri set last; getSplashScreenUri
	 * returns it as is, including null if null was set.
	 */
	private Uri splashScreenUri;

	public ResourceManagerMaR(Context appContext) {
		super(appContext);
		// Replaces the value the superclass constructor left in splashScreenTimeout.
		splashScreenTimeout = 4000;
		
		// The android.resource URI names the drawable by type and entry name under this package,
		// so no generated resource id is needed.
		splashScreenUri = Uri.parse("android.resource://"+this.appContext.getPackageName()+"/drawable/vnavi_splash");
	}

	@Override
	public void showNavigationAdvice(Activity activity) {
		//special case when called from an external application
		String callingApp = LicenseManager.Instance().getCallingApp();			
		// Only a null or empty calling app reaches the inherited advice; any other value returns
		// without showing anything.
		if ((callingApp == null) || (callingApp.length() == 0)) {
			super.showNavigationAdvice(activity);
		}
	}
		
	@Override
	public String getMapDownloadConfigFileVersion() {
		return "_501.xml";
	}

	@Override
	public void reset() {
		super.reset();
		// Calls super.reset first and then restores the default URI, so a URI from an earlier
		// setSplashScreenUri call does not survive a reset.
		splashScreenUri = Uri.parse("android.resource://"+this.appContext.getPackageName()+"/drawable/vnavi_splash");
	}

	@Override
	public boolean useTileLayout() {
		return false;
	}

	@Override
	public boolean useCircleMenuLayout() {
		return false;
	}

	@Override
	public boolean isActivityTitleUpperCase() {
		return false;
	}
	
	@Override
	public int getActionBarLogo() {
		return R.drawable.ic_actionbar;
	}

	@Override
	public int getMapViewLayoutResId() {
		return R.layout.companionmap_fragment_vnavi;
	}

	@Override
	public void setProperties(Bundle propertyBag) {
		// The bundle's contents are never read: any non-null bundle triggers the deletion, and a
		// null bundle leaves everything unchanged.
		if (propertyBag != null) {
			ContentResolver cr = appContext.getContentResolver();
			if (cr != null) {
				// Removes the external MediaStore image rows whose title equals
				// vnavi_customizable_icons; the title is bound to the ? placeholder through the
				// argument array rather than written into the selection text.
				cr.delete(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						MediaStore.Images.Media.TITLE + "=?", 
						new String[] { "vnavi_customizable_icons" });
			}
		}
	}
	
	/**
	* @see de.velravik.resource.ResourceManager#onSplashScreenClick(android.app.Activity, de.velravik.resource.ResourceManager.StartScreenShownListener)
	*/
	@Override
	public void onSplashScreenClick(Activity activity, final ResourceManager.StartScreenShownListener listener) {
		//special case when called from an external application
		String callingApp = LicenseManager.Instance().getCallingApp();
		if ((callingApp == null) || (callingApp.length() == 0)) {
			super.onSplashScreenClick(activity, listener);
		} else {
			// The disclaimer asset is looked up with the default locale's language code, such as
			// en.
			CharSequence message = FileUtil.getAssetText(activity, "disclaimer", Locale.getDefault().getLanguage());
			// Because the dialog cannot be cancelled, pressing OK is the only way
			// listener.onStartScreenShown gets called on this path.
			AlertDialogBuilderFactory.createAlertDialog(activity)
			.setMessage(message)
			.setTitle(R.string.disclaimer_title)
			.setCancelable(false)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onStartScreenShown();
				}
			})
			.show();
		}
	}
	
	@Override
	public Uri getSplashScreenUri() {
		return splashScreenUri;
	}
	
	@Override
	public void setSplashScreenUri(Uri imageUri) {
		splashScreenUri = imageUri;
	}

	@Override
	public void setPreference(PreferenceScreen ps, Activity activity, boolean settingsFragment) {
		// One listener instance is shared by the five entries below, which differ only in title
		// and key.
		LegalTextPreferenceClickListener clickListener = new LegalTextPreferenceClickListener(activity);

		Preference pimprint = new Preference(activity);
		pimprint.setTitle(R.string.imprint_title);		
		pimprint.setKey("imprint");
		pimprint.setOnPreferenceClickListener(clickListener);
		pimprint.setLayoutResource(R.layout.preference_layout);
		ps.addPreference(pimprint);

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

	/**
	 * Hides the poi_gasStation layer through Mapviewer; no other layer is touched.
	 */
	@Override
	public void doAfterApiInit() {
	   	//deactivate petrol station layer
		Mapviewer.setLayerInvisible("poi_gasStation");
	}

@Override
	public List<Integer> getNavigationDataFields() {
		// The indices 1 to 3 listed here are exactly the cases getNavigationDataDefault maps to a
		// type.
		List<Integer> list = new ArrayList<Integer>();
		list.add(1);
		list.add(2);
		list.add(3);
		return list;
	}

	@Override
	public NavigationDataType getNavigationDataDefault(int fieldIndex) {
		NavigationDataType retVal = null;
		// For example, 2 yields TIME_TO_DESTINATION, while 0, 4 or any other index outside 1 to 3
		// yields null.
		switch (fieldIndex) {
		    case 1:
		    	retVal = NavigationDataType.ARRIVAL_TIME;
		    	break;
		    case 2:
		    	retVal = NavigationDataType.TIME_TO_DESTINATION;
		    	break;
		    case 3:
		    	retVal = NavigationDataType.DISTANCE_TO_DESTINATION;
		    	break;
		    default:
		    	retVal = null;
		    	break;
		}
		return retVal;
	}

	@Override
	public int getButtonBackgroundDrawableRes(int colorSet) {
		// -1 is returned whatever colorSet is passed.
		return -1;
	}

	@Override
	public boolean doMenuScaleUpAnimation() {
		return false;
	}

	@Override
	public boolean useAlternativeColors() {
		return false;
	}

	@Override
	public boolean showAddressHintSymbols() {
		return false;
	}

	@Override
	public boolean useFixedGridInMenu() {
		return false;
	}

	
}
