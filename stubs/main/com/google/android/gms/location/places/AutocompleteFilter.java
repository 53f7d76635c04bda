/*
 * Part of the stand-in for the old Google Places API (com.google.android.gms.location.places),
 * which no served Play services version holds. The Places service is a server that can't be had
 * here: every request ends with a failed status and no results.
 */
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
