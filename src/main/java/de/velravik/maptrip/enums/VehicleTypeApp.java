package de.velravik.maptrip.enums;

import de.velravik.android.maptripapi.VehicleProfile;

/**
 * List of bundled with the app vehicle profiles.
 */
public enum VehicleTypeApp {

    FAST_CAR("types_fast.txt", 0),
    TRUCK_HIGHWAY("types_truck_highway.txt",1),
    TRUCK_INTERURBAN("types_truck_interurban.txt",2),
    CARAVAN("types_caravan.txt",3),
    PEDESTRIAN("types_pedestrian.txt",4),
    SPECIAL("types_special.txt",5);

    private String profile;
    private int x;

    private VehicleTypeApp(String profile, int x)
    {
        this.profile = profile;
        this.x = x;
    }

    /**
     * Looks a profile up by its number 0..5 and returns null for anything else. This is an
     * overload of the enum valueOf; the generated valueOf(String) throws on unknown names instead.
     */
    public static VehicleTypeApp valueOf(int x) {

        for (VehicleTypeApp t : VehicleTypeApp.values())
            if (t.getIntVal() == x) return t;

        return null;
    }

    /**
     * Retrieve the VehicleTypeApp enum by code name (it is the same as file profile name).
     * @param name The code name.
     * @return {@link VehicleTypeApp} enum or null if it couldn't find.
     */
    public static VehicleTypeApp nameOf(String name) {
        // Matches the file name, for example "types_fast.txt" gives FAST_CAR.
        for (VehicleTypeApp c : VehicleTypeApp.values())
            if (c.getProfile().equals(name))
                return c;

        return null;
    }

    /**
     * Retrieve the code name of VehicleTypeApp enum. The name is the same as file profile name.
     * @return The name.
     */
    public String getProfile() {
        return this.profile;
    }

    /**
     * Retrieve the value of VehicleTypeApp enum as int.
     * @return The int variable.
     */
    public int getIntVal() {
        return this.x;
    }

    /**
	 * Finds a VehicleProfile (ApiInterface for MapTrip object) for selected VehicleTypeApp
	 * enum value. 
	 *
	 * @return the found VehicleProfile or null
	 */
	public VehicleProfile getApiVhp() {
        // Compares profile names by exact string equality against the bundled file name; returns
        // null when the API has no matching profile loaded.
        Iterable<VehicleProfile> iter = VehicleProfile.getVehicleProfileIterator();

        for (VehicleProfile vehicleProfile : iter)
            if (vehicleProfile.getProfileName().compareTo(this.getProfile()) == 0) return vehicleProfile;
        return null;
    }
}
