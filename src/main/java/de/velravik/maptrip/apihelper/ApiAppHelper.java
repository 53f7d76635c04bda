/*
 * Reads facts about the installed map data from the engine's system attributes, which come back as
 * plain strings.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.enums.SystemAttribute;

/**
 * Facts about the installed map data, read from the engine's system attributes.
 */
public class ApiAppHelper
{
	/**
	 * @return provider, country group, release and version of the map data, e.g. for reports
	 */
	public static String getMapInfo()
	{
		StringBuilder info = new StringBuilder();
		SystemAttribute[] attributes = { SystemAttribute.MAP_PROVIDER, SystemAttribute.MAP_COUNTRY_GROUP,
				SystemAttribute.MAP_RELEASE, SystemAttribute.MAP_VERSION };
		for (SystemAttribute attribute : attributes)
		{
			String value = Api.getSystemAttribute(attribute);
			// Missing or empty attributes are skipped without an extra space. A provider P, no
			// country group, release R and version V give "P R V"; with no attribute present the
			// result is empty.
			if (value != null && value.length() > 0)
			{
				if (info.length() > 0)
					info.append(' ');
				info.append(value);
			}
		}
		return info.toString();
	}

	/**
	 * True when the map data carries truck attributes (like the other availability attributes,
	 * the attribute is present only then).
	 */
	public static boolean isTruckDataAvailable()
	{
		String truckData = Api.getSystemAttribute(SystemAttribute.TRUCK_DATA);
		// A present attribute of "0" counts as no truck data, the same as a missing or empty one.
		return truckData != null && truckData.length() > 0 && !truckData.equals("0");
	}
}
