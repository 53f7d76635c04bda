package de.velravik.android.api.extension;

import de.velravik.android.maptripapi.enums.ComputationSite;

/**
 * Chooses for each feature whether it is computed on the device (onboard) or by a server
 * (offboard).
 */
public class ComputationSiteParameters {

    /**
     * Geocoding parameter (onboard/offboard usage)
     */
    public ComputationSite geocoding;
    /**
     * Navigation parameter (onboard/offboard usage)
     */
    public ComputationSite navigation;
    /**
     * Map parameter (onboard/offboard usage)
     */
    public ComputationSite map;
    /**
     * Poi parameter (onboard/offboard usage)
     */
    public ComputationSite poi;
    /**
     * Traffic parameter (onboard/offboard usage)
     */
    public ComputationSite traffic;


    /**
     * Constructor.
     *
     * @param geocodingSite
     *                    computation site for geocoding
     * @param navigationSite
     *                    computation site for navigation
     * @param mapSite
     *                    computation site for the map
     * @param poiSite
     *                    computation site for pois
     * @param trafficSite
     *                    computation site for traffic
     */
    public ComputationSiteParameters(ComputationSite geocodingSite,
                                    ComputationSite navigationSite,
                                    ComputationSite mapSite,
                                    ComputationSite poiSite,
                                    ComputationSite trafficSite) {

        this.geocoding = geocodingSite;
        this.navigation = navigationSite;
        this.map = mapSite;
        this.poi = poiSite;
        this.traffic = trafficSite;
    }


    /**
     * Default: everything onboard except traffic, which is offboard.
     */
    public ComputationSiteParameters() {

        this.geocoding = ComputationSite.ONBOARD;
        this.navigation = ComputationSite.ONBOARD;
        this.map = ComputationSite.ONBOARD;
        this.poi = ComputationSite.ONBOARD;
        this.traffic = ComputationSite.OFFBOARD;
    }

    @Override
    public String toString() {

        return String.format("Geocoding %s, Navigation %s, Map %s, Poi %s, Traffic %s",
                             this.geocoding,
                             this.navigation,
                             this.map,
                             this.poi,
                             this.traffic);
    }
}
