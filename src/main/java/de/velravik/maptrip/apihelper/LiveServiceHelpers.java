package de.velravik.maptrip.apihelper;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.LiveService;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.settings.AppSettingsManager;

public class LiveServiceHelpers
{

	/**
	 * Initializes the LiveService depending on initString parameter.
	 * 
	 * @param liveServiceInitString init string passed to the LiveService
	 * @return TRUE if LiveService was initialized successfully
	 */
	public static boolean initLiveServices(String liveServiceInitString)
	{
		// Initialization is attempted only once the API is up, the service is not yet running, and
		// settings both allow and enable it. An already initialized service also makes this return
		// false.
		if (ApiHelper.isInitialized() && !LiveService.isInitialized()
				&& AppSettingsManager.Instance().isLiveServiceAllowed()
				&& AppSettingsManager.Instance().isLiveServiceEnabled())
		{
			if (LiveService.initialize(liveServiceInitString) == ApiError.OK)
				return true;
		}
		return false;
	}

	/**
	 * Checks if a live traffic service is available
	 * 
	 * @return True if live traffic possible
	 */
	public static boolean isTrafficLiveServiceAvailable()
	{
		return LiveServiceHelpers.checkTrafficLiveservicesAvailable();
	}
	
	/**
	 * Only three service names count as live traffic, compared ignoring case. The check needs an
	 * initialized API and a traffic computation site other than NONE.
	 */
	public static boolean checkTrafficLiveservicesAvailable() {
		if (ApiHelper.isInitialized())
		{
			if (ApiHelper.Instance().getTrafficInit() != ComputationSite.NONE)
			{
				// A null service list is treated as no traffic service.
				Iterable<LiveService> services = LiveService.getServices();
				if (services != null)
				{
					for (LiveService ls : services)
					{
						String name = ls.getServiceName();
						if (name.equalsIgnoreCase("TRAFFIC") || name.equalsIgnoreCase("TMC-INRIX") || name.equalsIgnoreCase("TMC-TOMTOM"))
							return true;
					}
				}
			}
		}
		return false;
	}
	
}
