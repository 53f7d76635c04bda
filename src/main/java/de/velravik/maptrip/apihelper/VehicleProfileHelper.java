/*
 * Selects which VehicleTypeApp profiles the given app version may offer, in the enum's declaration
 * order, keeping only those whose engine profile exists. getFilteredVehicleProfiles returns a new
 * list on each call.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.VehicleTypeApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The bundled vehicle profiles an app version offers: those the engine has loaded, trucks only
 * with truck routing, the pedestrian profile only for the accessibility app and the special
 * profile only for the emergency-vehicle apps.
 */
public class VehicleProfileHelper
{
	private AppVersion appVersion;

	public VehicleProfileHelper(AppVersion appVersion)
	{
		this.appVersion = appVersion;
	}

	public List<VehicleTypeApp> getFilteredVehicleProfiles()
	{
		List<VehicleTypeApp> profiles = new ArrayList<VehicleTypeApp>();
		for (VehicleTypeApp type : VehicleTypeApp.values())
		{
			// A type whose getApiVhp() is null is dropped even when isOffered allows it.
			if (isOffered(type) && type.getApiVhp() != null)
				profiles.add(type);
		}
		return profiles;
	}

	private boolean isOffered(VehicleTypeApp type)
	{
		switch (type)
		{
		case TRUCK_HIGHWAY:
		case TRUCK_INTERURBAN:
			return FeatureManager.Instance().hasFeatureApi(Feature.TRUCK);
		case PEDESTRIAN:
			return appVersion == AppVersion.VNAVI_ACCESS;
		case SPECIAL:
			return appVersion == AppVersion.MAPTRIP_BLAULICHT || appVersion == AppVersion.ROSENBAUER;
		// Every type not named above is offered in all app versions.
		default:
			return true;
		}
	}
}
