/*
 * Shared interval values and string keys for the handoff providers. The strings come from methods
 * that call Helpers.staticString on a literal, not from constant fields, so each call returns
 * whatever staticString yields for that literal.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

public class HandoffConstants
{
    /**
     * Each of the three intervals works out to 10 * 1000 = 10000.
     */
    public static final int LOCATION_REFRESH_FREQUENCY = 10 * 1000;
    public static final int WIFI_PULL_INTERVAL = 10 * 1000;

    public static final int SERVER_DISCOVERY_RETRY_INTERVAL = 10 * 1000;

    /* Handoff Provider */
    public static String TICKET_HANDOFF_PROVIDER_ID(){return Helpers.staticString("ticket");}
    /**
     * The provider id and the provider name here use the same literal, and the next group does the
     * same.
     */
    public static String TICKET_HANDOFF_PROVIDER(){return Helpers.staticString("ticket");}
    public static String TICKET_HANDOFF_ID_KEY(){return Helpers.staticString("id");}

    /* Mojio Handoff Integration */
    public static String MOJIO_PROVIDER_ID(){return Helpers.staticString("mojio");}
    public static String MOJIO_HANDOFF_PROVIDER(){return Helpers.staticString("mojio");}
    public static String MOJIO_API_TOKEN_KEY(){return Helpers.staticString("token");}
    /**
     * The device id key uses the same literal as the ticket id key above.
     */
    public static String MOJIO_DEVICE_ID_KEY(){return Helpers.staticString("id");}

    /* Gogo Airborne Integration */
    public static String GOGO_WIFI_SSID(){return Helpers.staticString("gogoinflight");}
    public static String GOGO_PROVIDER_ID(){return Helpers.staticString("gogo");}
    public static String INFLIGHT_REST_ENDPOINT(){return Helpers.staticString("http://airborne.gogoinflight.com/abp/service/statusTray.do");}
    public static String BRIROTO_INFLIGHT_ENTRY_POINT(){return Helpers.staticString("https://inflight.example");}
    /**
     * Unlike the two groups above, this provider name uses a different literal from its provider
     * id.
     */
    public static String GOGO_HANDOFF_PROVIDER(){return Helpers.staticString("flight");}


}
