/*
 * Fixed set of nine command constants covering navigation, simulation, favorites and screens.
 */
package de.velravik.maptrip.intent;

public enum IntentCmd {
    START_NAVIGATION, START_SIMULATION, FAVORITE_HOME, FAVORITE_WORK, SHOW_HISTORY, SHOW_MENU, SHOW_FOLLOWME, SHOW_REFROUTE, SHOW_ADDRESS;
}
