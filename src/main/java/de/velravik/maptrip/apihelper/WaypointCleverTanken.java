/*
 * Reads and writes fuel-station data kept as string user attributes on a Waypoint. Prices are
 * keyed by the Fueltype constant name, alongside opening time, payment text and an ID under
 * "OVL_ID" whose presence marks a station. The preferred-price methods take the fuel type from the
 * app settings and look up the matching attribute, so setFuelWaypointPrice and the getters must
 * keep using Fueltype.name() as the key. mockFuelWaypoint builds a filled-in sample station.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.enums.Fueltype;
import de.velravik.settings.AppSettingsManager;

public class WaypointCleverTanken {
	/**
	 * An exact name match is tried first; the fallback then accepts these six spellings in any
	 * case, so "diesel" returns Diesel, and any other text returns null.
	 */
	public static Fueltype StringToFueltype(String sSpritTemp) {
		for (Fueltype ft : Fueltype.values()) {
			if (sSpritTemp.equals(ft.name()))
				return ft;
		}

		if (sSpritTemp.equalsIgnoreCase("SuperE5"))
			return Fueltype.SuperE5;
		else if (sSpritTemp.equalsIgnoreCase("Diesel"))
			return Fueltype.Diesel;
		else if (sSpritTemp.equalsIgnoreCase("SuperE10"))
			return Fueltype.SuperE10;
		else if (sSpritTemp.equalsIgnoreCase("SuperPlus"))
			return Fueltype.SuperPlus;
		else if (sSpritTemp.equalsIgnoreCase("Erdgas"))
			return Fueltype.Erdgas;
		else if (sSpritTemp.equalsIgnoreCase("Autogas"))
			return Fueltype.Autogas;

		return null;
	}

	/**
	 * Builds a label such as "Diesel 1.309€" from the preferred type's name and its stored price;
	 * returns "" when no type is set or the waypoint has no price for it.
	 */
	public static String getPreferredFuelPriceText(Waypoint wpt) {
		Fueltype ft = AppSettingsManager.Instance().getPreferredFueltype();

		if (ft == null)
			return "";

		String s = ft.name();
		String p = wpt.getUserAttribute(s);

		if (p.isEmpty())
			return "";

		s += " "+p;
		s += "\u20ac";

		return s;
	}

	/**
	 * Returns 0 when no preferred type is set, no price is stored, or the text is not a plain
	 * number for Double.parseDouble, which expects a dot as decimal separator: "1.529" gives
	 * 1.529.
	 */
	public static double getPreferredFuelPrice(Waypoint wpt) {
		double price = 0;

		Fueltype ft = AppSettingsManager.Instance().getPreferredFueltype();

		if (ft != null) {
			String s = ft.name();
			String p = wpt.getUserAttribute(s);

			if (!p.isEmpty()) {
				try {
					price = Double.parseDouble(p);
				} catch (Exception e) {
				}
			}
		}

		return price;
	}

	/**
	 * Sample station with three prices and an OVL_ID, so isFuelStation reports true for it.
	 */
	public static Waypoint mockFuelWaypoint() {
		Waypoint wp = new Waypoint();

		wp.setCity("Bonn");
		wp.setName("Aral Godesberger Allee");
		wp.setStreet("Godesberger Allee");
		wp.setHouseNo("131");
		wp.setZIP("53175");
		wp.setCountry("D");

		Position position = new Position();
		position.setXCoord(794447.0);
		position.setYCoord(6568626.0);

		wp.setPosition(position);

		setFuelWaypointPrice(wp, Fueltype.SuperE5, "1.529 "+"\u20AC");
		setFuelWaypointPrice(wp, Fueltype.SuperE10, "1.509 "+"\u20AC");
		setFuelWaypointPrice(wp, Fueltype.Diesel, "1.309 "+"\u20AC");

		wp.setUserAttribute("OVL_ID", "8902");

		return wp;
	}

	public static Waypoint setFuelWaypointPrice(Waypoint wp, String fueltype, String price) {
		wp.setUserAttribute(fueltype, price);
		return wp;
	}

	public static Waypoint setFuelWaypointPrice(Waypoint wp, Fueltype fueltype, String price) {
		return setFuelWaypointPrice(wp, fueltype.name(), price);
	}

	public static String getFuelWaypointPrice(Waypoint wp, String fueltype) {
		if (fueltype == null || fueltype.isEmpty())
			return "";

		return wp.getUserAttribute(fueltype);
	}

	public static String getFuelWaypointPrice(Waypoint wp, Fueltype fueltype) {
		if (fueltype == null)
			return "";

		String res = wp.getUserAttribute(fueltype.name());

		return (res == null || res.isEmpty()) ? "" : res;
	}

	/**
	 * The address without country comes first, then opening time and payment, each on its own line
	 * and only when non-empty.
	 */
	public static String getFuelstationDescription(Waypoint wp) {
		if (wp == null)
			return "";

		String s = "";

		s = WaypointHelper.getAddressStringWithoutCountry(wp);

		String  moredata = wp.getUserAttribute("openingtime");

		if (!moredata.isEmpty())
			s += "\n" + moredata;

		moredata = wp.getUserAttribute("payment");

		if (!moredata.isEmpty())
			s += "\n" + moredata;

		return s;
	}

	public static String getOpeningTime(Waypoint wp) {
		return wp.getUserAttribute("openingtime");
	}

	public static String getPayment(Waypoint wp) {
		return wp.getUserAttribute("payment");
	}

	 public static String getCleverTankenID(Waypoint wpt) {
		 if (wpt== null)
			 return "";
		 return wpt.getUserAttribute("OVL_ID");
	 }

	/**
	 * A waypoint counts as a fuel station only when it carries a non-empty OVL_ID; a null waypoint
	 * gives "" from getCleverTankenID and so false.
	 */
	public static boolean isFuelStation(Waypoint wpt) {
		return !(getCleverTankenID(wpt).isEmpty());
	}
}
