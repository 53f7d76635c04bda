/*
 * Holds process-wide static settings (base URL, application key, device id and the current context
 * holder), which are set elsewhere and read here. It builds the text sent with or about API calls:
 * the standard query string, unique request ids and plain-text diagnostic reports. The query
 * string and request id both take app, OS, device and locale facts from Platform, so they describe
 * the device in the same terms. The API version digits 2, 21 and 100 are written out separately in
 * buildQuery, buildRequestId and buildReport, so a version change must touch all three.
 * buildReport reads contextHolder, so that field must be set before a report is built.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Set of static values defining api calls
 */
class GlobalSettings
{
    // Static parameters
    public static String baseUrl;
    /**
     * Reports show at most the first six characters of this key, followed by "...".
     */
    public static String applicationKey;
    /**
     * While this is still null, buildRequestId writes a fixed unknown-device marker in its place.
     */
    public static String deviceId;

    // Current context holder
    public static GContextHolder contextHolder;

    /**
     * Build standard query string for api calls
     * @param   holder      context holder
     * @return  query string
     */
    public static String buildQuery(GContextHolder holder)
    {
        StringBuilder str = new StringBuilder(512);

        // Application name
        str.append("app=");
        // The app name here, and the device name further down, are URL-encoded so that characters
        // such as spaces or '&' cannot split the query into the wrong parameters; the other values
        // are appended as they come.
        str.append(Helpers.urlEncode(Platform.getAppName(holder.getContext())));

        // Application version
        str.append("&ver=");
        str.append(Platform.getAppVersion(holder.getContext()));

        // Api version
        str.append("&api=");
        // Appended piece by piece, this yields "api=2.21.100".
        str.append(2);
        str.append('.');
        str.append(21);
        str.append('.');
        str.append(100);

        // OS information
        str.append("&os=");
        str.append(Platform.getOsName());
        str.append("&osver=");
        str.append(Platform.getOsVersion());
        str.append("&device=");
        str.append(Helpers.urlEncode(Platform.getDeviceName()));

        // Build information
        str.append("&build=");
        str.append(StaticConfig.BUILD_NAME);

        // Timezone
        str.append("&tz=");
        // Turns the offset into a signed "hh:mm" text. For -16200 seconds: tz_mins = -270,
        // tz_hours = |-270 / 60| = 4 and minutes = |-270 % 60| = 30, giving "-04:30". Java
        // division truncates toward zero, so both parts keep the sign until Math.abs removes it.
        long tz_secs = Platform.secondsFromGMT();
        long tz_mins = tz_secs / 60;
        long tz_hours = Math.abs(tz_mins / 60);
        tz_mins = Math.abs(tz_mins % 60);
        // The sign is read from the seconds, not the hours, so an offset of -1800 seconds still
        // prints "-00:30" even though tz_hours is 0.
        if (tz_secs < 0) {
            str.append('-');
        }
        // Pads to two digits, so 5 hours becomes "05"; the minutes get the same padding below.
        if (tz_hours < 10) {
            str.append('0');
        }
        str.append(tz_hours);
        str.append(':');
        if (tz_mins < 10) {
            str.append('0');
        }
        str.append(tz_mins);

        // Locale, region
        str.append("&locale=");
        str.append(Platform.getLanguage());
        str.append("&region=");
        str.append(Platform.getRegion());

        // The string starts with "app=" and has no leading separator, so joining it to a URL needs
        // a separator from the caller.
        return str.toString();
    }

    /**
     * Build request id
     * @param   holder      context holder
     * @param   now         current timestamp
     * @param   idempontent selects the "_R_" or "_D_" marker
     * @return  request id
     */
    public static String buildRequestId(GContextHolder holder, long now, boolean idempontent)
    {
        StringBuilder str = new StringBuilder(256);
        // Fields are joined by '_' in this order: time, four random hex characters, device id,
        // build name, version, marker, language, OS version, brand and model. The random part
        // tells apart ids made with the same timestamp.
        str.append(Platform.timeToString(now));
        str.append('_');
        str.append(Platform.getRandom4Hex());
        str.append('_');
        str.append((deviceId == null) ? Helpers.staticString("unknown-device-id") : deviceId);
        str.append('_');
        str.append(StaticConfig.BUILD_NAME);
        str.append('_');
        // Here the version is written as "2.21_100".
        str.append(2);
        str.append('.');
        str.append(21);
        str.append('_');
        str.append(100);
        // The idempontent flag picks "_R_" when true and "_D_" when false, so the id itself
        // records which kind of request produced it.
        str.append(idempontent ? "_R_" : "_D_");
        str.append(Platform.getLanguage());
        str.append('_');
        str.append(Platform.getOsVersion());
        str.append('_');
        str.append(Platform.getDeviceBrand());
        str.append('_');
        str.append(Platform.getDeviceModel());
        return str.toString();
    }

    /**
     * Utility to build report
     * @param   name            report name
     * @param   now             current timestamp
     * @param   runtime         runtime value
     * @param   error           error details
     * @return  report
     */
    public static String buildReport(String name, long now, String runtime, String error)
    {
        StringBuilder str = new StringBuilder(10 * 1024);

        // Report name
        str.append("Properties:");
        str.append("\nReport Name:       ");
        str.append(name);

        // Base url, application key
        String apiKey = Helpers.substrlen(Helpers.safeStr(applicationKey), 0, 6);
        str.append("\nBase Url:          ");
        str.append(Helpers.safeStr(baseUrl));
        str.append("\nApplication Key:   ");
        str.append(apiKey);
        str.append("...");

        // Api version
        str.append("\nApi Version:       ");
        str.append(2);
        str.append('.');
        str.append(21);
        str.append('.');
        str.append(100);
        // The full form adds three zero parts, giving "2.21.100.0.0.0".
        str.append("\nApi Version Full:  ");
        str.append(2);
        str.append('.');
        str.append(21);
        str.append('.');
        str.append(100);
        str.append('.');
        str.append(0);
        str.append('.');
        str.append(0);
        str.append('.');
        str.append(0);

        // Build name
        str.append("\nApp Build Name:    ");
        str.append(StaticConfig.BUILD_NAME);

        // Add debug utils info
        DebugBase.appendReport(contextHolder.getContext(), str);

        // Runtime
        if (!Helpers.isEmpty(runtime)) {
            // The runtime section, and the error section below it, are added only when their text
            // is non-empty, each after a blank line.
            str.append("\n\nRuntime:");
            str.append(runtime);
        }

        if (!Helpers.isEmpty(error)) {
            str.append("\n\nError Details:");
            str.append(error);
        }

        return str.toString();
    }

    /**
     * Utility to build platform section of report
     * @param   platforms       platforms
     * @param   includeTickets  true to list ticket invite codes
     * @return  report
     */
    public static String buildPlatformReport(GVector<GBrirotoPrivate> platforms, boolean includeTickets)
    {
        // Platform section
        String result;
        // A null or empty platform list yields a single fixed line instead of an empty string.
        if (platforms == null || platforms.size() == 0) {
            result = Helpers.staticString("\nNo platforms found");
        } else {
            // One timestamp taken before the loop serves every platform, so all lifetimes and
            // state durations in the report are measured from the same moment.
            long now = Concurrent.getTime();
            StringBuilder str = new StringBuilder(10 * 1024);
            int count = platforms.size();
            for (int n = 0; n < count; ++n) {
                GBrirotoPrivate platform = platforms.elementAt(n);
                // A platform that has not started gets only a one-line marker; its config and
                // managers are not read.
                if (!platform.isStarted()) {
                    str.append("\nNot started platform found");
                    continue;
                }

                // Config
                GConfigPrivate config = (GConfigPrivate)platform.getConfig();
                str.append("\nConfig:            ");
                str.append(JsonSerializer.toString(config.getContents()));

                // Device Id
                str.append("\nDevice Id:         ");
                str.append(Helpers.safeStr(config.getDeviceId()));

                // Accounts
                GPrimitive contents = config.getAccounts();
                // Builds a map from each account key to that account's "un" string alone, so the
                // rest of each account entry stays out of the report. Null entries are skipped,
                // and the section is omitted when there are no accounts.
                if (contents != null && contents.size() != 0) {
                    GPrimitive accounts = new Primitive(2);
                    Enumeration<String> keys = contents.getKeys();
                    while(keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        GPrimitive account = contents.get(key);
                        if (account != null) {
                            accounts.put(key, account.getString(Helpers.staticString("un")));
                        }
                    }
                    str.append("\nAccounts:          ");
                    str.append(JsonSerializer.toString(accounts));
                }

                // Corrected time
                GCorrectedTime ct = platform.getCorrectedTime();
                if (ct != null) {
                    str.append("\nLifetime:          ");
                    // Both intervals are milliseconds divided by 1000 with truncation, so a start
                    // 125400 ms ago shows as 125.
                    str.append((now - ct.getPlatformStartTime()) / 1000);
                    str.append("\nSwitches:          ");
                    str.append(ct.getStateChangesCount());
                    str.append("\nState:             ");
                    str.append(platform.isActive() ? "active" : "passive");
                    str.append("\nState Duration:    ");
                    str.append((now - ct.getLastStateChangeTime()) / 1000);
                }

                // Tickets
                if (includeTickets) {
                    GHistoryManager historyManager = platform.getHistoryManager();
                    if (historyManager != null) {
                        GArray<GTicket> list = historyManager.getTickets();
                        if (list != null) {
                            int total = list.length();
                            if (total != 0) {
                                str.append("\nTickets Count:     ");
                                str.append(total);
                                str.append("\nTickets:          ");

                                // The count line shows every ticket, but codes are listed for at
                                // most the first three; with five tickets the line says 5 and
                                // holds up to three codes.
                                total = Math.min(total, 3);
                                for (int i = 0; i < total; ++i) {
                                    GTicket ticket = list.at(i);
                                    if (ticket != null) {
                                        GArray<GInvite> invites = ticket.getInvites();
                                        if (invites != null && invites.length() != 0) {
                                            // Only the first invite of each ticket is used, and
                                            // null tickets, null invites and empty codes add
                                            // nothing, so fewer than three codes may appear.
                                            GInvite invite = invites.at(0);
                                            if (invite != null) {
                                                String code = invite.getCode();
                                                if (!Helpers.isEmpty(code)) {
                                                    str.append(' ');
                                                    str.append(code);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            result = str.toString();
        }
        return result;
    }
}
