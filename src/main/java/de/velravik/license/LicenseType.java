/*
 * Names the four licensed options; the constants carry no data of their own.
 */
package de.velravik.license;

/**
 * The licensed options whose validity LicenseData checks.
 */
public enum LicenseType
{
    FOLLOW_ME,
    VIA,
    OPENLR,
    REF_ROUTE
}
