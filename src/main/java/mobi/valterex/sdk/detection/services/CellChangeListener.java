/*
 * Starts location tracking when the cell location differs from the one last stored in
 * DetectionState, as long as auto detection stays on. Each non-null update stores the new cell
 * text and posts a LocationRefreshTask ten seconds later, which asks for another update, so
 * polling continues only while non-null locations arrive.
 */
package mobi.valterex.sdk.detection.services;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import mobi.valterex.sdk.SdkController;
import mobi.valterex.sdk.common.DetectionState;
import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.TimeFormatter;
import unnamed.SettingsStore;

class CellChangeListener extends PhoneStateListener {
	final ValterexCellManager manager;
	CellChangeListener(ValterexCellManager manager)
	{
		this.manager=manager;
	}

	@Override
	public void onCellLocationChanged(CellLocation location)
	{
		super.onCellLocationChanged(location);

		// With auto detection off, the manager's phoneListener is unregistered and no refresh is
		// posted.
		if (!SettingsStore.getInstance(manager.getApplicationContext())
				.isAutoDetection())
		{
			manager.telephonyManager.listen(manager.phoneListener,
					PhoneStateListener.LISTEN_NONE);
		} else
		{
			if (location != null)
			{
				String cellLocationInfo = location.toString();

				DetectionState controller = DetectionState.getInstance();

				if (!controller.isCellChangeInProgress())
				{
					// The first cell seen has nothing stored to compare against, so it is only
					// recorded.
					if (controller.getLastCellInfo() != null)
					{
						if (!controller.getLastCellInfo().equals(
								cellLocationInfo))
						{
							// Cell changed
							EventLogger.logDebug("Battery level is "
									+ TimeFormatter.getBatteryLevel(manager.getApplicationContext()));
							controller.clearCellChange();
							SdkController.startLocationTracking(manager.getApplicationContext());
							EventLogger.logDebug("CELL_CHANGED");
						}
					}
				}

				controller.setLastCellInfo(cellLocationInfo);
				manager.callbackHandler.postDelayed(new LocationRefreshTask(this), 10000);
			}
		}
	}
}
