/*
 * Logs each cell location that differs from the static PressureLoggerService.cellInfo, and
 * re-requests a cell update every ten seconds through CellRefreshTask while auto detection is on.
 */
package mobi.valterex.sdk.detection.services;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import unnamed.SettingsStore;

/**
 * Listens for cell location changes for the pressure logger service.
 *
 */
class PressureCellListener extends PhoneStateListener
{
final PressureLoggerService service;
	
	PressureCellListener(PressureLoggerService service)
	{
		this.service= service;
	}

	@Override
	public void onCellLocationChanged(CellLocation location)
	{
		super.onCellLocationChanged(location);

		if (!SettingsStore.getInstance(service.getApplicationContext()).isAutoDetection())
		{
			service.telephonyManager.listen(service.phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		} else
		{
			if (location != null)
			{
				try
				{
					String cell = location.toString();
					// cellInfo changes only after logCellLocation returns, so a failed log keeps
					// the old value and the same cell is tried again on the next update.
					if (!cell.equals(PressureLoggerService.cellInfo))
					{
						service.logCellLocation(location);
						PressureLoggerService.cellInfo = cell;
					}

				} catch (Exception ex)
				{
					ex.printStackTrace();
				}

				// The refresh is posted even when logging threw, which keeps the polling going.
				service.handler.postDelayed(new CellRefreshTask(this), 10000);
			}
		}

	}}
