package de.velravik.maptrip.enums;

/**
 * list of different sides: left or right
 */
public enum Direction {
    LEFT, RIGHT
}
