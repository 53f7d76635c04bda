/*
 * Names the application-specific configuration options as plain enum constants; they carry no
 * values or behaviour of their own.
 */
package de.velravik.maptrip.enums;

/**
 * List of all applications specific configurations.
 */
public enum AppConfig {
    ESRI,
    BLUETOOTH,
    CRASHDUMP,
    DEVUSERNAME,
    BOSCH,
    NODISPATCHER,
    DEBUGALL,
    NOTMC,
    DUMPANR,
    NOMPP,
    HTTPSUMMARY,
    HTTPDETAIL,
    SENDDUMP,
    VHPNOTRUCKFILTER,
    NODISCLAIMER,
    FOLLOWMECOLLECT,
    STOREMUTE,
    BOSCHSOUNDPARTIAL,
    BOSCHSPEEDLIMIT
}
