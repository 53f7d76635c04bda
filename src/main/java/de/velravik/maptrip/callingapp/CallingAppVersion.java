/*
 * Adds a version string to each image of a CallingApp and compares it with the version stored in
 * AppSettingsManager, so only changed images are downloaded again. CallingAppXmlHandler fills the
 * versions through setVersion. The resource loader asks getUpdateUrl for each image and calls
 * saveVersion after a successful download.
 */
package de.velravik.maptrip.callingapp;

import de.velravik.settings.AppSettingsManager;

//Version information for particular CallingApp

class CallingAppVersion extends CallingApp {
    private static final String SettingsKey = "CallingApp_";

    private AppSettingsManager settingsMgr;

    private String iconVersion;
    private String bannerVersion;
    private String splashScreenVersion;

    public CallingAppVersion() {
        settingsMgr = AppSettingsManager.Instance();
    }

    /**
     * The stored version defaults to "1". A stored "1" against a config version "2" returns the
     * URL, while a config version "1" returns null, even on first run. A missing version attribute
     * makes getVersion null, which never equals the stored value, so the URL is returned.
     */
    public String getUpdateUrl(CallingAppImageType type) {
        String version = loadVersion(type);
        if (version == null)
            return  getImageUrl(type);
        if (!version.equals(getVersion(type)))
            return  getImageUrl(type);
        return null;
    }

    public void saveVersion(CallingAppImageType type) {
        // For package a.b and ICON the key is "CallingApp_a.b_ICON"; a null package name gives
        // "CallingApp_null_ICON".
        String key = SettingsKey + getPackageName() + "_" + type.toString();
        String version = getVersion(type);
        settingsMgr.setString(key, version);
    }

    private String loadVersion (CallingAppImageType type) {
        String key = SettingsKey + getPackageName() + "_" + type.toString();
        return settingsMgr.getString(key, "1");
    }

    public String getVersion(CallingAppImageType type) {
        String result = null;
        switch (type)
        {
            case BANNER:
                result = bannerVersion;
                break;
            case ICON:
                result = iconVersion;
                break;
            case SPLASH_SCREEN:
                result = splashScreenVersion;
                break;
        }
        return result;
    }

    public void setVersion(CallingAppImageType type, String version) {
        switch (type)
        {
            case BANNER:
                bannerVersion = version;
                break;
            case ICON:
                iconVersion = version;
                break;
            case SPLASH_SCREEN:
                splashScreenVersion = version;
                break;
        }
    }
}
