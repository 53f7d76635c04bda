/*
 * Splits a URI string into its scheme, authority, host, port, path, query and path segments, and
 * keeps the original string. The static parse method builds the object and fills its private
 * fields by index arithmetic over the string. The getters only return those fields, and a part the
 * string lacks stays null. The fragment after '#' is not stored in any field.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Parsed URI and its parts.
 */
class UriImpl implements GUri
{
    public String getUriString()
    {
        return uriString;
    }

    public String getScheme()
    {
        return scheme;
    }

    public String getAuthority()
    {
        return authority;
    }

    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }

    public String getQuery()
    {
        return query;
    }

    public String getPath()
    {
        return path;
    }

    public GArray<String> getSegments()
    {
        return segments;
    }

    /**
     * Stores only the string. The parts stay null unless parse fills them.
     */
    public UriImpl(String uriString)
    {
        this.uriString = uriString;
    }

    /**
     * Parses URI to extract various parts of it
     *
     * @return   object containing all parts of URI
     */
    public static GUri parse(String uriString)
    {
        UriImpl ret = new UriImpl(uriString);

        // The scheme is everything before the first ':'. With no colon, i becomes 0 after the
        // increment below, so parsing starts at the beginning and scheme stays null.
        int i = uriString.indexOf(':');
        if ( -1 != i )
        {
            ret.scheme = Helpers.substrend(uriString, 0, i);
        }

        if (++i <= uriString.length())
        {
            // The segments are split from everything after the scheme colon, including any "//"
            // and authority.
            ret.segments = Helpers.split(Helpers.substr(uriString, i), "/");

            // Skips the two characters of "//" when they follow the ':'. Without them there is no
            // authority.
            boolean hasAuthority = uriString.startsWith("//", i);
            if (hasAuthority) i += 2;
            if (i <= uriString.length())
            {
                int start = i;
                String authorityHost = Helpers.substr(uriString, start);
                // Without an authority, end is 0, so the path begins right at start. With one, end
                // is the offset of the first '/' after it, or the rest of the string when there is
                // no '/'.
                int end = hasAuthority ? authorityHost.indexOf('/') : 0;
                if (-1 == end)
                {
                    end = authorityHost.length();
                }
                ret.authority = hasAuthority ? Helpers.substrend(authorityHost, 0, end) : null;

                if (ret.authority != null)
                {
                    // Host and port come from the authority after any user info. For example,
                    // "user@host:80" gives host "host" and port "80", while "host" alone leaves
                    // port null.
                    int atPos = ret.authority.indexOf('@');
                    // Skip the user info part, including the '@'
                    if ( -1 == atPos ) atPos = 0; else atPos++;
                    String ahpRem = Helpers.substr(ret.authority, atPos);
                    int portPos = ahpRem.indexOf(':');
                    if ( -1 == portPos ) {
                        portPos = ahpRem.length();
                        ret.port = null;
                    } else {
                        ret.port = Helpers.substrend(ahpRem, portPos + 1, ahpRem.length());
                    }
                    ret.host = Helpers.substrend(ahpRem, 0, portPos);
                }

                if (start + end <= uriString.length())
                {
                    // The '?' is searched for relative to start + end and then shifted to an
                    // absolute index. With no '?', qpos is the string length, so the path runs to
                    // the end.
                    int qpos = Helpers.substr(uriString, start + end).indexOf('?');

                    if ( -1 == qpos )
                    {
                        qpos = uriString.length();
                    }
                    else
                    {
                        qpos += start + end;
                    }

                    ret.path = Helpers.substrend(uriString, start + end, qpos);

                    // The increment skips the '?'. Without one, qpos passes the length and query
                    // stays null. The query stops before any '#', which gives "x=1" in the example
                    // above.
                    if (++qpos <= uriString.length())
                    {
                        int end2 = Helpers.substr(uriString, qpos).indexOf('#');
                        ret.query = Helpers.substrend(uriString, qpos, -1 == end2 ? uriString.length() : end2 + qpos);
                    }
                }
            }
        }

        return ret;
    }

    private String uriString;
    private String scheme;
    private String authority;
    private String host;
    private String port;
    private String query;
    private String path;
    private GVector<String> segments;
}
