/*
 * Runs one place search over HTTP and reports the outcome to the search engine. onPreProcess
 * builds the URL from the place-search path plus the optional locale, location and query
 * arguments, and sets the access token as authorization. onProcessResponse turns a successful JSON
 * reply into _results. onComplete then calls the engine's completed when _results was built and
 * failed otherwise, while onAbort always reports failure. _results stays null unless the reply got
 * as far as its items list, and that alone decides success.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.net.HttpURLConnection;

class PlaceSearchJob extends HttpJob
{
    /**
     * Server settings, the image cache and the access token are read once here. Later changes on
     * the briroto instance do not reach a job that already exists.
     */
    public PlaceSearchJob(GBrirotoPrivate briroto, GPlaceSearchEnginePrivate engine, GPlaceSearchRequest request, String locale)
    {
        _engine = engine;
        _request = request;
        _locale = locale;
        _imageCache = briroto.getImageCache();
        _baseUrl = briroto.getBaseUrl();
        GServerPost poster = briroto.getServerPost();
        _useSsl = poster.isSslEnabled();
        _accessToken = poster.getAccessToken();
    }

    @Override
    public void onPreProcess()
    {
        // Handle the request itself.
        StringBuilder builder = new StringBuilder(256);
        // arg records whether the URL already carries a query argument, and it picks '&' or '?'
        // for each argument that follows.
        boolean arg = ServerRequest.appendUrl(builder, _useSsl, _baseUrl, new PlaceSearchUrlJob());

        // Next handle the optional arguments.
        if (!Helpers.isEmpty(_locale)) {
            // The locale is appended exactly as given, with no URL encoding.
            builder.append(arg ? '&' : '?');
            builder.append("locale=");
            builder.append(_locale);
            arg = true;
        }

        GLatLng location = _request.getLocation();
        // Example: with no argument from the path, locale en and a location at 51.5, -0.12 give
        // ...?locale=en&location=51.5,-0.12.
        if ((location != null) && (location.hasLocation())) {
            builder.append(arg ? '&' : '?');
            builder.append("location=");
            builder.append(location.getLatitude());
            builder.append(',');
            builder.append(location.getLongitude());
            arg = true;
        }

        String searchTerm = _request.getSearchTerm();
        if (!Helpers.isEmpty(searchTerm)) {
            builder.append(arg ? '&' : '?');
            builder.append("query=");
            // Only the search term goes through urlEncode. arg is not updated after it because
            // nothing else is appended.
            builder.append(Helpers.urlEncode(searchTerm));
        }

        _httpConnection.setUrl(builder.toString());

        // Add the access token as the request authorization.
        setAuthorization(_accessToken);
    }

    @Override
    public void onProcessResponse()
    {
        // Any failed step below leaves _results null: no success, unparseable JSON, a result other
        // than ok, or a missing response or items. onComplete reports that as failure.
        if (isSucceeded()) {
            GPrimitive event = JsonSerializer.toPrimitive(_httpConnection.getResponseDataString());
            if (event != null) {
                String result = event.getString(Helpers.staticString("result"));
                if (!Helpers.isEmpty(result) && result.equals("ok")) {
                    GPrimitive response = event.get(Helpers.staticString("response"));
                    if (response != null) {
                        GPrimitive items = response.get(Helpers.staticString("items"));
                        if (items != null) {
                            int size = items.size();
                            // The capacity equals the item count. An empty items list still gives
                            // a non-null, empty vector, so zero matches counts as success.
                            _results = new GVector<GPlaceSearchResult>(size);
                            for (int ii=0; ii<size; ++ii) {
                                GPrimitive item = items.get(ii);
                                double latitude = item.getDouble(Helpers.staticString("lat"));
                                double longitude = item.getDouble(Helpers.staticString("lng"));
                                GeoPoint result_location = new GeoPoint(latitude, longitude);
                                String result_name = item.getString(Helpers.staticString("name"));
                                String result_address = item.getString(Helpers.staticString("address"));
                                String result_url = item.getString(Helpers.staticString("url"));
                                String result_icon = item.getString(Helpers.staticString("icon"));
                                // Both phone vectors stay null when phone_numbers is absent or
                                // empty. Otherwise they grow in step, so index i of the types
                                // belongs to index i of the numbers.
                                GVector<String> result_type = null;
                                GVector<String> result_number = null;
                                GPrimitive phone_numbers = item.get(Helpers.staticString("phone_numbers"));
                                if (phone_numbers != null) {
                                    int num_phones = phone_numbers.size();
                                    if (num_phones > 0) {
                                        result_type = new GVector<String>(num_phones);
                                        result_number = new GVector<String>(num_phones);
                                        for (int jj=0; jj<num_phones; ++jj) {
                                            GPrimitive phone_number = phone_numbers.get(jj);
                                            result_type.addElement(phone_number.getString(Helpers.staticString("type")));
                                            result_number.addElement(phone_number.getString(Helpers.staticString("number")));
                                        }
                                    }
                                }
                                // Each icon URL is wrapped in a CachedImage tied to the image
                                // cache captured when the job was built.
                                GImagePrivate result_image = new CachedImage(result_icon, null);
                                result_image.attachCache(_imageCache);
                                _results.addElement(new PlaceSearchResultImpl(result_location, result_name, result_address, result_url, result_image, result_type, result_number));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean checkResponse(int responseCode, int originalResponseCode)
    {
        // Accepts only HTTP 200, and only when the original response code is non-zero.
        return ((HttpURLConnection.HTTP_OK == responseCode) && (0 != originalResponseCode));
    }

    @Override
    public int getRetryInterval(int retryCount)
    {
        return -1;
    }

    @Override
    public void onComplete()
    {
        // super.onComplete runs before the engine is told the outcome.
        super.onComplete();
        if (null != _results) {
            _engine.completed(new PlaceSearchResultsImpl(_results, _request));
        } else {
            _engine.failed(_request);
        }
    }

    @Override
    public void onAbort()
    {
        super.onAbort();
        // Reports failure whatever _results holds.
        _engine.failed(_request);
    }

    private GPlaceSearchEnginePrivate _engine;
    private GPlaceSearchRequest _request;
    private GVector<GPlaceSearchResult> _results;
    private String _locale;
    private GImageCache _imageCache;
    private String _baseUrl;
    private boolean _useSsl;
    private String _accessToken;
}
