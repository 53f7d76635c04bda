/*
 * Built-in truck profile variant that shows a name taken from the app's string resources instead
 * of its stored name, reports itself as not editable, and writes nothing when the manager saves,
 * so it is never stored in or reloaded from truckprofiles.xml.
 */
package de.velravik.settings.truckprofiles;

import android.content.Context;

import de.velravik.maptripapplib.R;

import org.xmlpull.v1.XmlSerializer;

public class TruckProfileMTI extends TruckProfile {

	private static final long serialVersionUID = 1L;
	
	public TruckProfileMTI(String name, boolean hasGeneralHazardousLoad, boolean hasExplosiveLoad, boolean hasHarmfulToWaterLoad, double weight, double axleLoad, double length, double width, double height, int numberOfAxes) {
		super(name, hasGeneralHazardousLoad, hasExplosiveLoad, hasHarmfulToWaterLoad, weight, axleLoad, length, width, height, numberOfAxes);
	}
	
	@Override
	public String getVisibleName(Context c) {
		return c.getString(R.string.MTITruckProfile);
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public void doSerialize(XmlSerializer serializer) {
		//We don't want to serialize this
	}
}
