/*
 * Posted by PressureCellListener after each cell update; it asks the telephony stack for a fresh
 * cell location only if auto detection is still on.
 */
package mobi.valterex.sdk.detection.services;

import android.telephony.CellLocation;

import unnamed.SettingsStore;

class CellRefreshTask implements Runnable {
	final PressureCellListener listener;
	CellRefreshTask(PressureCellListener listener)
	{
		this.listener=listener;
	}
				@Override
				public void run()
				{
					if (SettingsStore.getInstance(listener.service.getApplicationContext()).isAutoDetection())
					{
						CellLocation.requestLocationUpdate();
					}
				}
			}
