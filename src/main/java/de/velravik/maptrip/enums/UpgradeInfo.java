package de.velravik.maptrip.enums;

/**
 * The list with additional modules allowed to install by IAP
 * 
 */
public enum UpgradeInfo {

    FUEL,

    TRAFFIC,

    BLITZER,

    FUEL_TEST,

    TRAFFIC_TEST,

    BLITZER_TEST
    
}
