/*
 * Holds one truck's dimensions, weights, axle count and load flags, and writes itself as a single
 * TruckProfile XML element whose attribute names XmlHandler reads back when the manager loads the
 * file. Profiles are built either with all values through the full constructor, which also derives
 * hazardousGood from the three load flags, or blank through the no-argument constructor, which the
 * parser and the manager's default factory then fill field by field. getVisibleName and isEditable
 * let subclasses change how a profile is shown and whether it can be edited.
 */
package de.velravik.settings.truckprofiles;

import android.content.Context;

import java.io.Serializable;

import org.xmlpull.v1.XmlSerializer;

public class TruckProfile implements Serializable {
	private static final long serialVersionUID = 3541813855400589345L;
	public String name;
	public double width;
	public double height;
	public double weight;
	public double length;
	public int numberOfAxes;
	public double axleLoad;
	public boolean hazardousGood;
	public int id;
	/**
	 * Marks the profile the manager treats as active; getSelectedProfile returns the first profile
	 * in the list with this set.
	 */
	public boolean isSelected;
	public boolean hasGeneralHazardousLoad;
	public boolean hasExplosiveLoad;
	public boolean hasHarmfulToWaterLoad;
	
	public TruckProfile(String name, boolean hasGeneralHazardousLoad, boolean hasExplosiveLoad, boolean hasHarmfulToWaterLoad, double weight, double axleLoad, double length, double width, double height, int numberOfAxes) {
		super();
		this.name = name;
		this.weight = weight;
		this.axleLoad = axleLoad;
		this.length = length;
		this.width = width;
		this.height = height;
		this.numberOfAxes = numberOfAxes;
		this.hasGeneralHazardousLoad = hasGeneralHazardousLoad;
		this.hasHarmfulToWaterLoad = hasHarmfulToWaterLoad;
		this.hasExplosiveLoad = hasExplosiveLoad;
		// hazardousGood is true when any of the three load flags is set, e.g. explosive load alone
		// gives true; the no-arg constructor leaves it false and the fields are not kept in step
		// afterwards.
		hazardousGood = hasExplosiveLoad | hasHarmfulToWaterLoad | hasGeneralHazardousLoad;
	}

	public String getVisibleName(Context c) {
		return name;
	}
	
	public boolean isEditable() {
		return true;
	}
	
	public TruckProfile() {
		name = "Truck";
		this.width = 0;
		this.height = 0;
		this.weight = 0;
		this.length = 0;
		this.numberOfAxes = 0;
		this.axleLoad = 0;
		this.hazardousGood = false;
		id = 0;
		isSelected = false;
		hasGeneralHazardousLoad = false;
		hasExplosiveLoad = false;
		hasHarmfulToWaterLoad = false;
	}
	
	/**
	 * Writes every field as a string attribute via String.valueOf, e.g. a height of 3.6 becomes
	 * "3.6"; any exception from the serializer is ignored.
	 */
	public void doSerialize(XmlSerializer serializer) {
		try {
			serializer.startTag(null, "TruckProfile");
			serializer.attribute(null, "name", name);
			serializer.attribute(null, "id", String.valueOf(id));
			serializer.attribute(null, "height", String.valueOf(height));
			serializer.attribute(null, "width", String.valueOf(width));
			serializer.attribute(null, "weight", String.valueOf(weight));
			serializer.attribute(null, "length", String.valueOf(length));
			serializer.attribute(null, "axleLoad", String.valueOf(axleLoad));
			serializer.attribute(null, "numberOfAxes", String.valueOf(numberOfAxes));
			serializer.attribute(null, "hazardousGood", String.valueOf(hazardousGood));
			serializer.attribute(null, "isSelected", String.valueOf(isSelected));
			serializer.attribute(null, "hasGeneralHazardousLoad", String.valueOf(hasGeneralHazardousLoad));
			serializer.attribute(null, "hasExplosiveLoad", String.valueOf(hasExplosiveLoad));
			serializer.attribute(null, "hasHarmfulToWaterLoad", String.valueOf(hasHarmfulToWaterLoad));
			serializer.endTag(null, "TruckProfile");
		} catch (Exception e) {}
	}
}
