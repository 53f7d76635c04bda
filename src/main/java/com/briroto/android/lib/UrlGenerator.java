/*
 * Builds URI strings that describe a ticket. generateUri emits a share URI with source,
 * recipients, duration, message, destination and name parameters, and generateReturnUri appends
 * gly_-prefixed parameters onto a caller's URL or builder. Recipients, places and nested request
 * tickets become GPrimitive trees, which toJsonString serializes with JsonSerializer before URL
 * encoding. invitesToPrimitive, inviteToPrimitive and ticketToPrimitive call each other, so an
 * invite's request ticket is serialized with its own recipients, nesting as deep as the chain of
 * request tickets goes.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

public class UrlGenerator
{
    public static String generateUri(GTicket ticket, String source)
    {
        // Delegates with the default prefix, so the result starts with that prefix followed
        // directly by the parameters.
        return generateUri(ticket, Helpers.staticString("briroto3:?"), source);
    }

    public static String generateUri(GTicket ticket, String prefixExt, String source)
    {
        StringBuilder sb = new StringBuilder(1024);

        if (!Helpers.isEmpty(prefixExt))
        {
            // The prefix is appended as is, with no separator added, so it must end with whatever
            // should precede the first parameter.
            sb.append(prefixExt);
        }

        if (!Helpers.isEmpty(source))
        {
            // src is the only parameter written without a leading ampersand; when source is empty,
            // the next emitted parameter starts with "&" straight after the prefix.
            sb.append("src=");
            sb.append(Helpers.urlEncode(source));
        }

        // Recipients here omit invite urls; a ticket with no invites yields null and the parameter
        // is skipped.
        String str = toJsonString(invitesToPrimitive(ticket, false));

        if (!Helpers.isEmpty(str))
        {
            sb.append("&recipients=");
            sb.append(Helpers.urlEncode(str));
        }

        int duration = ticket.getDuration();

        // Zero or negative durations are left out entirely.
        if (duration > 0) {
            sb.append("&duration=");
            sb.append(duration);
        }

        str = ticket.getMessage();

        if (!Helpers.isEmpty(str))
        {
            sb.append("&message=");
            sb.append(Helpers.urlEncode(str));
        }

        GPlace place = ticket.getDestination();

        // A destination without a location is dropped even if it has a name.
        if (null != place && place.hasLocation())
        {
            sb.append("&destination=");
            sb.append(Helpers.urlEncode(toJsonString(placeToPrimitive(place))));
        }

        str = ticket.getName();

        if (!Helpers.isEmpty(str))
        {
            sb.append("&name=");
            sb.append(Helpers.urlEncode(str));
        }

        return sb.toString();
    }

    public static boolean hasQueryStartBefore(String url, int endPos)
    {
        int startPos = url.indexOf('?');

        if ((-1 != startPos) && (startPos < endPos))
        {
            return true;
        }

        startPos = url.indexOf('#');

        return ((-1 != startPos) && (startPos < endPos));
    }

    public static String generateReturnUri(GBriroto briroto, String url, GTicket ticket, String eventName, String contextId)
    {
        // An empty url or a null ticket returns null without building anything.
        if (!Helpers.isEmpty(url) && (null != ticket))
        {
            StringBuilder sb = new StringBuilder(2048);
            sb.append(url);
            generateReturnUri(briroto, sb, true, hasQueryStartBefore(url, url.length()) ? '&' : '?', ticket, eventName, contextId);
            return sb.toString();
        }
        return null;
    }

    public static String generateReturnUri(GBriroto briroto, boolean forceQuery, char firstSeparator, GTicket ticket, String eventName, String contextId)
    {
        StringBuilder sb = new StringBuilder(2048);
        generateReturnUri(briroto, sb, forceQuery, firstSeparator, ticket, eventName, contextId);
        return(sb.toString());
    }

    public static void generateReturnUri(GBriroto briroto, StringBuilder sb, boolean forceQuery, char firstSeparator, GTicket ticket, String eventName, String contextId)
    {
        //  Add query start character.
        if (forceQuery)
        {
            // With forceQuery false nothing is written before gly_duration, so the builder must
            // already end in a separator or be meant to start with the parameters.
            sb.append(firstSeparator);
        }

        //  Append expected parameters.
        sb.append("gly_duration=").append(ticket.getDuration());
        // gly_duration and gly_remaining are written on every call, even when the duration is
        // zero, and the remaining value is never negative.
        sb.append("&gly_remaining=").append(getRemainingTime(briroto, ticket));

        // Unlike generateUri, return URIs include each invite's url in the recipient JSON.
        String str = toJsonString(invitesToPrimitive(ticket, true));

        if (!Helpers.isEmpty(str))
        {
            sb.append("&gly_recipients=").append(Helpers.urlEncode(str));
        }

        str = ticket.getMessage();

        if (!Helpers.isEmpty(str))
        {
            sb.append("&gly_message=").append(Helpers.urlEncode(str));
        }

        GPlace place = ticket.getDestination();

        if (null != place && place.hasLocation())
        {
            sb.append("&gly_destination=").append(Helpers.urlEncode(toJsonString(placeToPrimitive(place))));
        }

        //  Append optional parameters.
        if (!Helpers.isEmpty(eventName))
        {
            sb.append("&gly_event=").append(Helpers.urlEncode(eventName));
        }

        if (!Helpers.isEmpty(contextId))
        {
            sb.append("&gly_context=").append(Helpers.urlEncode(contextId));
        }
    }

    private static long getRemainingTime(GBriroto briroto, GTicket ticket)
    {
        // Clamps at zero once the expire time has passed: expire 9000 with now 7000 gives 2000,
        // while expire 5000 with now 7000 gives 0.
        return Math.max(0, ticket.getExpireTime() - briroto.getTime());
    }

    private static String toJsonString(GPrimitive input)
    {
        // Passes null through instead of serializing it, so the callers' emptiness checks decide
        // whether the parameter is written.
        return ((null != input) ? JsonSerializer.toString(input) : null);
    }

    private static GPrimitive inviteToPrimitive(GInvitePrivate iv, boolean includeUrl)
    {
        int i = iv.getType();

        String da = iv.getName();
        String addr = iv.getAddress();

        GPrimitive result = CoreFactory.createPrimitive(2);

        // The type number picks which of name, address and subtype are stored; returning null
        // drops the invite from the recipient list built by invitesToPrimitive.
        switch (i)
        {
            case 1:
            case 2:
            case 3:
            case 8:
                // These types require an address, and the invite is dropped without one; a name is
                // only stored alongside an address.
                if (!Helpers.isEmpty(addr))
                {
                    result.put(Helpers.staticString("address"), addr);
                    // use as display name
                    if (!Helpers.isEmpty(da))
                    {
                        result.put(Helpers.staticString("name"), da);
                    }
                } else {
                    return null;
                }
                break;
            case 4:
            case 5:
            case 9:
            case 10:
                // These types store no name or address, only the common fields added after the
                // switch.
                break;
            case 6:
            {
                if (!Helpers.isEmpty(da))
                {
                    result.put(Helpers.staticString("name"), da);
                }
                if (!Helpers.isEmpty(addr))
                {
                    result.put(Helpers.staticString("address"), addr);
                }
                break;
            }
            case 7:
            {
                // An address is required here too, and it is stored with a one-character prefix:
                // address "abc" becomes "#abc" when the invite is visible and "!abc" otherwise.
                if (!Helpers.isEmpty(addr))
                {
                    // prefix the address according to the invite's visibility
                    String identifier = (iv.isVisible() ? "#" : "!") + addr;
                    result.put(Helpers.staticString("address"), identifier);

                    // add the name
                    if (!Helpers.isEmpty(da))
                    {
                        result.put(Helpers.staticString("name"), da);
                    }
                } else {
                    return null;
                }
            }
            break;
            case 11:
            {
                // Subtype, name and address are each optional for this type.
                String type = iv.getSubtype();
                if (!Helpers.isEmpty(type))
                {
                    result.put(Helpers.staticString("subtype"), type);
                }
                if (!Helpers.isEmpty(da))
                {
                    result.put(Helpers.staticString("name"), da);
                }
                if (!Helpers.isEmpty(addr))
                {
                    result.put(Helpers.staticString("address"), addr);
                }
                break;
            }
            default:
                return null;
        }

        // store type
        result.put(Helpers.staticString("type"), InviteImpl.getTypeName(i));

        // save brand if not empty
        String brand = iv.getBrand();
        if (!Helpers.isEmpty(brand))
        {
            result.put(Helpers.staticString("brand"), brand);
        }

        // save reference if not empty
        String reference = iv.getReference();
        if (!Helpers.isEmpty(reference))
        {
            result.put(Helpers.staticString("reference"), reference);
        }

        // add request ticket, if there is one
        GTicketPrivate ticket = (GTicketPrivate) iv.getRequestTicket();
        // The request ticket goes through ticketToPrimitive, which serializes its recipients with
        // urls excluded whatever includeUrl is here.
        if (null != ticket)
        {
            GPrimitive primitive = ticketToPrimitive(ticket);
            if (null != primitive)
            {
                result.put(Helpers.staticString("request"), primitive);
            }
        }

        if (includeUrl)
        {
            String url = iv.getUrl();
            if (!Helpers.isEmpty(url))
            {
                result.put(Helpers.staticString("url"), url);
            }
        }

        return result;
    }

    private static GPrimitive invitesToPrimitive(GTicket ticket, boolean includeUrl)
    {
        GArray<GInvite> collection = ticket.getInvites();

        // first make sure base object exists
        int len = collection.length();
        // No invites gives null, so callers omit the recipients parameter; if invites exist but
        // every one is dropped, the empty collection is still returned and serialized.
        if (0 == len)
        {
            return null;
        }

        // setup packed array of recipients
        GPrimitive result = CoreFactory.createPrimitive(1);

        // iterate recipients
        for (int index = 0; index < len; ++index)
        {
            GInvite iv = collection.at(index);

            // convert the invite and store it
            GPrimitive prm = inviteToPrimitive((GInvitePrivate) iv, includeUrl);
            if (null != prm)
            {
                // Appends without a key, so recipients keep the invite order, with dropped invites
                // left out.
                result.put(prm);
            }
        }

        return result;
    }

    private static GPrimitive placeToPrimitive(GPlace place)
    {
        // Callers only pass places that have a location; latitude and longitude are always
        // written, and the name only when it is non-empty.
        GPrimitive result = CoreFactory.createPrimitive(2);

        // add name, if available
        String name = place.getName();
        if (!Helpers.isEmpty(name))
        {
            result.put(Helpers.staticString("name"), name);
        }

        // add location
        result.put(Helpers.staticString("latitude"), place.getLatitude());
        result.put(Helpers.staticString("longitude"), place.getLongitude());

        return result;
    }

    private static GPrimitive ticketToPrimitive(GTicketPrivate tp)
    {
        // Holds the same fields generateUri emits, as keys of one object and under the same rules:
        // a positive duration, a non-empty message and name, a destination with a location, and
        // recipients only when the ticket has invites.
        GPrimitive result = CoreFactory.createPrimitive(2);

        // duration
        int duration = tp.getDuration();
        if (duration > 0)
        {
            result.put(Helpers.staticString("duration"), duration);
        }

        // message
        String message = tp.getMessage();
        if (!Helpers.isEmpty(message))
        {
            result.put(Helpers.staticString("message"), message);
        }

        // destination
        GPlace place = tp.getDestination();
        if ((null != place) && place.hasLocation())
        {
            GPrimitive prm = placeToPrimitive(place);
            result.put(Helpers.staticString("destination"), prm);
        }

        // name
        String name = tp.getName();
        if (!Helpers.isEmpty(name))
        {
            result.put(Helpers.staticString("name"), name);
        }

        // recipients
        GPrimitive prm = invitesToPrimitive(tp, false);
        if (null != prm)
        {
            result.put(Helpers.staticString("recipients"), prm);
        }

        return result;
    }
}
