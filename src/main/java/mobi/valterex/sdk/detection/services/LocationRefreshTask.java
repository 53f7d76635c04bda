/*
 * Posted by CellChangeListener ten seconds after each cell update; it requests a new cell location
 * only while auto detection stays enabled.
 */
package mobi.valterex.sdk.detection.services;

import android.telephony.CellLocation;

import unnamed.SettingsStore;

class LocationRefreshTask implements Runnable {
	final CellChangeListener listener;
	LocationRefreshTask(CellChangeListener listener)
	{
		this.listener=listener;
	}

	@Override
	public void run() {
		if (SettingsStore
				.getInstance(listener.manager.getApplicationContext()).isAutoDetection())
		{
			CellLocation.requestLocationUpdate();
		}
		
}}
