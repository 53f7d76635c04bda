/*
 * An image download job for a ticket snapshot. The constructor captures the base URL, the SSL flag
 * and the access token from the shared server post. onPreProcess builds the snapshot URL from
 * these and appends each snapshot parameter as a query pair. It then sets the authorization and
 * stores any serialized extra payload in imagePath, assigning both fields before it calls
 * super.onPreProcess.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/*package*/ class SnapshotJob extends ImageDownloadJob
{
    public SnapshotJob(GBrirotoPrivate briroto, GImagePrivate image, String ticketId, GPrimitive params, GPrimitive payload)
    {
        // Save info
        _briroto = briroto;
        this.image = image;
        requestToken = Helpers.staticString("application/json");

        // Get the base API URL
        baseUrl = _briroto.getBaseUrl();
        GServerPost post = _briroto.getServerPost();
        // The SSL flag and token are read once here, so later changes on the server post do not
        // affect this job.
        sslEnabled = post.isSslEnabled();
        accessToken = post.getAccessToken();

        // Save ticket id and payload
        this.ticketId = ticketId;
        this.snapshotParams = params;
        this.extraPayload = payload;
    }

    public void onPreProcess()
    {
        // Create URL
        StringBuilder sb = new StringBuilder(1024);
        // URL shape: scheme, snapshot base and suffix, then
        // invites/<ticketId>/snapshot?src=<encoded base URL>, then one &key=value pair per
        // parameter.
        sb.append(sslEnabled ? StaticConfig.HTTPS() : StaticConfig.HTTP());
        sb.append(StaticConfig.SNAPSHOT_BASE_URL());
        sb.append(StaticConfig.BASE_URL_SUFFIX());
        sb.append("invites/");
        sb.append(ticketId);
        sb.append("/snapshot?src=");
        // baseUrl is URL-encoded because it sits inside a query value.
        sb.append(Helpers.urlEncode(baseUrl));

        // snapshotParams is dereferenced here, so it must be non-null; pairs follow its key
        // enumeration order.
        Enumeration<String> paramKeys = snapshotParams.getKeys();
        while (paramKeys.hasMoreElements())
        {
            String key = paramKeys.nextElement();
            GPrimitive value = snapshotParams.get(key);
            sb.append('&');
            sb.append(key);
            sb.append('=');
            // The value's format depends on its type code: 16 gives true/false, 4 a double, 8 a
            // long, and 32 a URL-encoded string. For example, a code-8 value 5 under key w adds
            // &w=5. Any other code appends key= with an empty value.
            switch (value.type())
            {
                case 16:
                    sb.append(value.getBool() ? "true" : "false");
                    break;
                case 4:
                    sb.append(value.getDouble());
                    break;
                case 8:
                    sb.append(value.getLong());
                    break;
                case 32:
                    sb.append(Helpers.urlEncode(value.getString()));
                    break;
            }
        }

        // Assign the properly formatted URL
        imageUrl = sb.toString();

        // Set access token
        setAuthorization(accessToken);

        // If payload is specified, serialize it
        if (null != extraPayload)
        {
            // When extraPayload is null, imagePath is left unchanged.
            imagePath = JsonSerializer.toString(extraPayload);
        }

        // Call into base class
        super.onPreProcess();
    }

    private String baseUrl;
    private boolean sslEnabled;
    private String accessToken;
    private String ticketId;
    private GPrimitive snapshotParams;
    private GPrimitive extraPayload;
}
