/*
 * Part of the stand-in for the old Google Places API (com.google.android.gms.location.places),
 * which no served Play services version holds. The client connects where Play services are
 * available; its requests go to the Places server, whose replacement on this machine is
 * stubs/servers' GeocoderServer (GeoDataApi.SERVER).
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Autocomplete predictions and place details from the Places server: GET SERVER?input=TEXT
 * answers a JSON array of predictions (description, placeId), GET SERVER?placeid=ID the place
 * (name, address, lat, lng).
 */
public class GeoDataApi {

    /** The Places server. */
    static final String SERVER = "https://localhost/places";

    /**
     * The client, bounds and filter are unused here, whereas Places biases predictions toward the
     * bounds and limits them by the filter.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, final String query,
            LatLngBounds bounds, AutocompleteFilter filter) {
        return new PlacesResult<>(() -> {
            JSONArray found = new JSONArray(get("input", query));
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (int i = 0; i < found.length(); i++) {
                final String description = found.getJSONObject(i).getString("description");
                final String placeId = found.getJSONObject(i).getString("placeId");
                predictions.add(new AutocompletePrediction() {
                    @Override
                    public String getDescription() {
                        return description;
                    }

                    @Override
                    public String getPlaceId() {
                        return placeId;
                    }
                });
            }
            return predictions;
        }, AutocompletePredictionBuffer::new);
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return new PlacesResult<>(() -> {
            List<Place> places = new ArrayList<>();
            for (String placeId : placeIds) {
                JSONObject place = new JSONObject(get("placeid", placeId));
                final String name = place.getString("name"), address = place.getString("address");
                final LatLng position = new LatLng(place.getDouble("lat"), place.getDouble("lng"));
                places.add(new Place() {
                    @Override
                    public CharSequence getName() {
                        return name;
                    }

                    @Override
                    public CharSequence getAddress() {
                        return address;
                    }

                    @Override
                    public LatLng getLatLng() {
                        return position;
                    }
                });
            }
            return places;
        }, PlaceBuffer::new);
    }

    /** The server's answer to the parameter given. */
    private static String get(String parameter, String value) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(SERVER + "?" + parameter + "="
                + URLEncoder.encode(value, "UTF-8")).openConnection();
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            http.disconnect();
        }
    }
}
