/*
 * Callback that receives the newly chosen fuel type together with the full set of accepted payment
 * methods.
 */
package de.velravik.maptrip;

import de.velravik.maptrip.enums.Fueltype;

import java.util.HashSet;

/**
 * Told when the preferred fuel type or the accepted payment methods change.
 */
public interface IOnFuelSettingsChanged {

	void OnPreferredFuelTypeChanged(Fueltype newType, HashSet<String> newPayment);
}
