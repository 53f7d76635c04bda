/*
 * Builds every endpoint URL by appending a fixed relative path to one shared base URL, so a single
 * setBaseUrl call redirects all the calls at once. Setting the base and reading it are both
 * synchronized on the class. Each getter builds a new string on every call, so a caller that keeps
 * a URL does not see a later change of base.
 */
package unnamed;

/**
 * The backend's endpoints, all under one base URL. The base URL comes from the application's
 * meta-data {@link #BASE_URL_KEY}; without it {@link #DEFAULT_BASE_URL} is used.
 */
public final class ServerUrls {

    public static final String BASE_URL_KEY = "mobi.valterex.sdk.server.url";
    public static final String DEFAULT_BASE_URL = "http://localhost:8090/";

    /**
     * Always ends with a slash, because the default does and setBaseUrl adds one, so the paths
     * below are joined without a separator of their own.
     */
    private static String baseUrl = DEFAULT_BASE_URL;

    private ServerUrls() {
    }

    /**
     * @param url base URL of the backend; {@code null} keeps the current one
     */
    public static synchronized void setBaseUrl(String url) {
        if (url != null)
            baseUrl = url.endsWith("/") ? url : url + "/";
    }

    private static synchronized String url(String path) {
        return baseUrl + path;
    }

    public static String validateApiKeyUrl() {
        return url("validate_api_key");
    }

    public static String batteryLevelUrl() {
        return url("events/battery_level");
    }

    public static String vacatedUrl() {
        return url("parkings/vacated");
    }

    public static String parkingCanceledUrl() {
        return url("events/parking_canceled");
    }

    public static String exceptionUrl() {
        return url("events/exception");
    }

    public static String parkedUrl() {
        return url("parkings/parked");
    }

    public static String searchingUrl() {
        return url("parkings/searching");
    }

    public static String sonyStaminaUrl() {
        return url("events/sony_stamina");
    }

    public static String transportModeUrl() {
        return url("transport_mode_predictions");
    }
}
