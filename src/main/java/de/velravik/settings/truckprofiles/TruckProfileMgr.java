/*
 * Keeps the in-memory list of truck profiles behind a lazily created singleton, loading it from
 * truckprofiles.xml in the user data path on first access and rewriting the whole file after each
 * add, remove or deactivate. Profiles are matched by exact, case-sensitive name, and the selected
 * one is found through its isSelected flag. setTruckAttributes and applyTruckAttributes push the
 * selected profile's values into a VehicleProfile and toggle the map's extended vehicle attribute
 * display. reset discards the instance so the next Instance call rereads the file.
 */
package de.velravik.settings.truckprofiles;

import android.util.Xml;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.config.BuildConfig;
import de.velravik.maptrip.apihelper.VehicleLoadingHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class TruckProfileMgr {
	private static TruckProfileMgr instance = null;
	private List<TruckProfile> truckProfiles;
	
	private TruckProfileMgr() {
		truckProfiles = new ArrayList<TruckProfile>();
		loadTruckProfiles();
	}
	
	/**
	 * Only clears the reference; the next Instance call builds a new manager and loads the file
	 * again.
	 */
	public static void reset() {
		instance = null;
	}
	
	public static TruckProfileMgr Instance() {
		if (instance == null) {
			instance = new TruckProfileMgr();
		}
		return instance;
	}
	
	public int getProfileCount() {
		return truckProfiles.size();
	}
	
	/**
	 * Returns the live list, so changes made through it reach disk only when save is called.
	 */
	public List<TruckProfile> getProfiles() {
		return truckProfiles;
	}
	
	/*
	 * Adds the truck profile to profiles list.
	 * if profile with same name does exist and overwriteExisting is true, the existing profile will be overwritten. if it is false, nothing will happen and false will be returned.
	 */
	public boolean addTruckProfile(TruckProfile profile, boolean overwriteExisting) {
		// If several profiles share the name, the loop keeps the last match, and only that one is
		// replaced.
		TruckProfile profileToDelete = null;
		for(TruckProfile tp : truckProfiles) {
			if (tp.name.compareTo(profile.name) == 0) {
				profileToDelete = tp;
			}
		}
		if (profileToDelete != null) {
			if (overwriteExisting == false) {
				return false;
			} else {
				truckProfiles.remove(profileToDelete);
			}
		}
		
		// The new or replacing profile goes to the end of the list, then the whole list is written
		// to disk.
		truckProfiles.add(profile);
		save();
		return true;
	}
	
	/*
	 * Removes truck profile from profiles list.
	 */
	public void removeTruckProfile(TruckProfile profile) {
		if (profile != null) {
			// Removal uses equals, which TruckProfile does not override, so only that same object
			// is removed.
			truckProfiles.remove(profile);
			save();
		}
	}
	
	/*
	 * Returns Truckprofile with given Name.
	 */
	public TruckProfile getTruckProfile(String name) {
		// Returns the first profile whose name matches exactly, or null if none does.
		for(TruckProfile p : truckProfiles) {
			if (p.name.compareTo(name) == 0) {
				return p;
			}
		}
		return null;
	}
	
	private void loadTruckProfiles() {
		File file = new File(ApiHelper.getUserDataPath() + "/truckprofiles.xml");
		if (file.exists()) {
			try {
				URL url = file.toURI().toURL();
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				try {
					// External entity resolution is turned off where the parser allows it; a
					// parser that rejects these features still parses the file.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					// parser does not support these features
				}
				XmlHandler handler = new XmlHandler();
				xr.setContentHandler(handler);
				InputSource is = new InputSource(url.openStream());
				xr.parse(is);
				// The list is replaced only after a complete parse; if the file is missing or
				// parsing throws, the empty list from the constructor stays.
				truckProfiles = handler.getTruckProfiles();
			} catch (Exception e) {
				if (BuildConfig.isDebug())
					e.printStackTrace();
			}
		}
	}
	
	public void deactivateProfile() {
		// Only the currently active vehicle profile is changed, and only if one exists.
		VehicleProfile vhpProfile = VehicleProfile.getActiveProfile();
		if (vhpProfile != null)
			vhpProfile.setVehicleAttributesEnabled(false);
		Mapviewer.setShowExtendedVehicleAttributes(false);
		unselectAll();
		save();
	}
	
	/*
	 * Applies settings from the selected truck profile to the given vehicle profile.
	 */
	public boolean setTruckAttributes(VehicleProfile vehicleProfile) {
		// With no selected profile, vehicle attributes are switched off on the given profile and
		// false is returned without copying any values.
		TruckProfile truckProfile = getSelectedProfile();
		if (truckProfile == null) {
			vehicleProfile.setVehicleAttributesEnabled(false);
			Mapviewer.setShowExtendedVehicleAttributes(false);
			return false;
		}
		else {
			vehicleProfile.setVehicleAttributesEnabled(true);
			Mapviewer.setShowExtendedVehicleAttributes(true);
		}
		
		applyTruckAttributes(vehicleProfile, truckProfile);
		return true;
	}
	
	/*
	 * Changes settings of the given vehicle profile to the values of given truck profile.
	 */
	public void applyTruckAttributes(VehicleProfile vehicleProfile, TruckProfile truckProfile) {
		vehicleProfile.setVehicleWidth(truckProfile.width);
		vehicleProfile.setVehicleHeight(truckProfile.height);
		// Weights are multiplied by 1000 before being passed on, so the default 25 becomes 25000
		// and an axle load of 5 becomes 5000; width, height and length are passed unchanged.
		vehicleProfile.setVehicleTotalWeight(truckProfile.weight * 1000);
		vehicleProfile.setVehicleLength(truckProfile.length);
		vehicleProfile.setVehicleNumAxles(truckProfile.numberOfAxes);
		vehicleProfile.setVehicleWeightPerAxle(truckProfile.axleLoad * 1000);
		VehicleLoadingHelper loading = new VehicleLoadingHelper();
		loading.setGeneralHazardous(truckProfile.hasGeneralHazardousLoad);
		loading.setExplosive(truckProfile.hasExplosiveLoad);
		loading.setHarmfulToWater(truckProfile.hasHarmfulToWaterLoad);
		// The three load flags are combined by VehicleLoadingHelper into one loading value;
		// hazardousGood is not used here.
		vehicleProfile.setVehicleLoading(loading.getLoadingValue());
	}
	
	/*
	 * Returns new TruckProfile object with default values
	 */
	public static TruckProfile createNewTruckProfile() {
		// Starts from the blank constructor, so the name stays "Truck", id stays 0 and all three
		// load flags stay false.
		TruckProfile tp = new TruckProfile();
		tp.width = 2.5;
		tp.height = 3.6;
		tp.weight = 25;
		tp.length = 16.5;
		tp.numberOfAxes = 5; 
		tp.axleLoad = 5;
		tp.hazardousGood = false;
		tp.isSelected = false;

		return tp;
	}
	
	public void save() {
		// createNewFile does nothing if the file already exists; opening the FileOutputStream
		// truncates it, so the file is rebuilt from the full list each time.
		File newxmlfile = new File(ApiHelper.getUserDataPath() + "/truckprofiles.xml");
		try {
			newxmlfile.createNewFile();
		} catch (IOException e) {
		}
		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(newxmlfile);
		} catch (FileNotFoundException e) {
		}
		
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, Boolean.valueOf(true));
			// Indentation is requested after startDocument, so it applies to the elements written
			// below.
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "TruckProfiles");
			for(TruckProfile tProfile : truckProfiles) {
				// Each profile writes its own element; TruckProfileMTI writes nothing, so it is
				// left out of the file.
				tProfile.doSerialize(serializer);
			}
			serializer.endTag(null, "TruckProfiles");
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		}
		catch (Exception e) {
		}
	}

	public void unselectAll() {
		for(TruckProfile tProfile : truckProfiles) {
			tProfile.isSelected = false;
		}
	}
	
	public TruckProfile getSelectedProfile() {
		// Returns the first selected profile in list order, or null when none is selected.
		for(TruckProfile tProfile : truckProfiles) {
			if (tProfile.isSelected) {
				return tProfile;
			}
		}
	    return null;		
	}
}
