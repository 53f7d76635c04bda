/*
 * A server request that fetches configuration, with a ConfigParser as its response holder. After a
 * response arrives, process copies each setting the server sent into the app config. It tags the
 * config with the given label and saves it only when at least one setting was applied. cancel
 * swaps in a fresh parser so that no parsed values are left over.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/*package*/ class ConfigEndpoint extends ServerRequest
{
    public ConfigEndpoint(GBrirotoPrivate briroto, String configLabel)
    {
        // Save info
        _briroto = briroto;
        config = (GConfigPrivate)briroto.getConfig();
        label = configLabel;

        // Allocate response holder
        response = new ConfigParser();
        result = response;
    }

    public boolean url(StringBuilder sb)
    {
        sb.append("config/");
        // Returns false, the same value PropertyUpdateRequest.url gives when it appends no ids
        // query.
        return false;
    }

    public boolean process()
    {
        // By default, everything worked
        boolean res = true;
        boolean changed = false;
        // Only a result of "ok" applies settings; any other result makes process return false and
        // leaves the config untouched.
        if (response.result.equals("ok"))
        {
            // Pull out various server settings
            if (0 != response.maxTicketDuration)
            {
                // Zero is the parser's default, so a zero value here is treated as not sent and
                // the stored setting is kept. Nonzero longs are narrowed to int.
                config.setMaximumTicketDuration((int)response.maxTicketDuration);
                changed = true;
            }
            if (0 != response.postRatePeriod)
            {
                config.setPostRatePeriod((int)response.postRatePeriod);
                changed = true;
            }
            if (0 != response.maxNicknameLength)
            {
                config.setMaximumNicknameLength((int)response.maxNicknameLength);
                changed = true;
            }
            // Unlike the numeric settings, the log URL is compared with the stored one. If
            // logging_url is absent, the parser's empty default is compared and replaces a stored
            // non-empty URL.
            if (!Helpers.safeEquals(response.logUrl, config.getLogUrl()))
            {
                config.setLogUrl(response.logUrl);
                changed = true;
            }
            if (null != response.supportedServers)
            {
                // supportedServers is non-null only when the response carried invite_urls and a
                // depth-2 object closed after it.
                config.setSupportedServers(response.supportedServers);
                changed = true;
            }

            // See if anything changed
            if (changed)
            {
                // Tag with config label and save
                config.setLabel(label);
                // Tagging and saving happen only when a setting was applied. A response with all
                // zero settings, an unchanged log URL and no servers leaves both the stored config
                // and its label as they were.
                config.save();
            }
        }
        else
        {
            // Processing failed
            res = false;
        }

        // All done
        return res;
    }

    public void cancel()
    {
        // Recreate parser
        response = new ConfigParser();
        // The typed field and the inherited result must both point at the new parser, because
        // process reads the typed one.
        result = response;
    }

    private GBrirotoPrivate _briroto;
    private GConfigPrivate  config;
    private String          label;
    private ConfigParser    response;
}
