/*
 * Accumulates a bit mask of hazardous-load kinds for a vehicle profile. Each setter sets or clears
 * one VehicleLoadType bit, and getLoadingValue returns the combined int.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.maptripapi.enums.VehicleLoadType;

/**
 * Builds the hazardous-load bit mask of a vehicle profile from VehicleLoadType bits.
 */
public class VehicleLoadingHelper
{
	private int loading = 0;

	public void setExplosive(boolean set)
	{
		setBit(VehicleLoadType.EXPLOSIVE_LOAD, set);
	}

	public void setGeneralHazardous(boolean set)
	{
		setBit(VehicleLoadType.GENERAL_HAZARDOUS_LOAD, set);
	}

	public void setHarmfulToWater(boolean set)
	{
		setBit(VehicleLoadType.HARMFUL_TO_WATER, set);
	}

	public int getLoadingValue()
	{
		return loading;
	}

	private void setBit(VehicleLoadType type, boolean set)
	{
		// Clearing uses AND with the complement, so the other bits stay as they were and clearing
		// an unset bit changes nothing.
		if (set)
			loading |= type.getIntVal();
		else
			loading &= ~type.getIntVal();
	}
}
