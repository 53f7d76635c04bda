/*
 * Part of the stand-in for the old Google Places API (com.google.android.gms.location.places),
 * which no served Play services version holds. The Places service is a server that can't be had
 * here: every request ends with a failed status and no results.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

public class GeoDataApi {

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
            LatLngBounds bounds, AutocompleteFilter filter) {
        return new FailedResult<>(new AutocompletePredictionBuffer());
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return new FailedResult<>(new PlaceBuffer());
    }
}
