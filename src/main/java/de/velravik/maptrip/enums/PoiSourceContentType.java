package de.velravik.maptrip.enums;

/**
 * List of POI content sources.
 *
 */
public enum PoiSourceContentType {
    TRAFFIC, BLITZER, CLEVER_TANKEN, PREPARK
}
