/*
 * Collects invite codes, public groups, a server name and ticket settings from free text, URLs or
 * query strings, and turns them into a ticket. parseUrls finds marker strings in text and hands
 * each URL tail to parseQueryString, which splits it into unnamed values and name/value pairs.
 * Names with a numeric suffix are split into a name and an index, and names not handled here fall
 * through to parseRecipientParameter. Values accumulate in fields across calls, and getTicket
 * consumes them once into a cached ticket, so all parsing must happen before its first call.
 * Static helpers shape base URLs and turn JSON primitives into invites, tickets and places.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Handles parsing of URLs. Extracts invite codes, public groups, server and
 * ticket parameters from URLs and query strings and builds a ticket from them.
 */
public class UrlParser extends UrlParserDepr
{
    private String                  server;
    private String                  source;

    private String                  viewer;
    private String                  screen;
    private String                  logLevel;
    
    private String                  initialNickname;
    private String                  initialAvatar;
    /**
     * Each recipients parameter replaces this list as a whole, and getTicket clears it once the
     * invites are moved into the ticket.
     */
    private GVector<GInvite>        invites;
    /**
     * Holds the ticket name, which getTicket consumes and then clears.
     */
    private String                  _name;
    
    /**
     * These values are only stored here. getTicket attaches each non-empty one to the ticket as a
     * context entry, and returnUrl also supplies the ticket source when no source was given.
     */
    private String                  callbackPackage;
    private String                  callbackAction;
    private String                  returnUrl;
    private String                  returnCancelUrl;
    
    private String                  launchMode;

    private String                  context;
    /**
     * Parsed with Helpers.toLong and always attached to the ticket context, even when it is left
     * at 0.
     */
    private long                    flags;
    
    /**
     * Holds the text before the first question mark of the most recent query that contained one.
     */
    private String                  firstSegment;
    
    /**
     * Both lists keep entries in order of first appearance, with case-insensitive duplicates left
     * out. Both stay null until their first entry.
     */
    private GVector<String>         inviteCodes;
    private GVector<String>         publicGroups;
    /**
     * Holds the place from the destination JSON; it is null when the value is missing or has no
     * location.
     */
    private GPlace                  destination;


    public UrlParser()
    {
        // -1 marks the duration as unset. getTicket applies any value of 0 or more and then resets
        // it to -1.
        duration = -1;
        flags = 0;
    }

    /**
     * Searches the text for any of the given URL markers and parses the query
     * that follows each match.
     *
     * @param url Text to search
     * @param urls URL markers to look for
     * @param stopAtWhitespace true to end each URL at the first whitespace,
     *                         false to take the rest of the text up to trailing whitespace
     * @return true if any parameter was handled
     */
    public boolean parseUrls(String url,
                                    GArray<String> urls,
                                    boolean stopAtWhitespace)
    {
        // Empty text returns false without touching any state.
        if (Helpers.isEmpty(url))
        {
            return false;
        }

        // convert the entire string to a character array for easier traversal
        int length = url.length();
        String urlLower = url.toLowerCase();
        if (urlLower.length() != length)
        {
            // lowercasing changed the length, so indexes would no longer line up
            // with the original string; match against the original instead
            urlLower = url;
        }
        
        int count = urls.length();
        char[] buf = urlLower.toCharArray();
        boolean result = false;
        int i = 0;
        
        while (i < length)
        {
            // for each iteration, look for a matching URL marker
            // before continuing to chomp through the text
            String marker = null;
            int index;
            int j;

            // Markers are tried in list order, and the first one found anywhere at or after i
            // wins, even if a later marker occurs sooner in the text. Matching runs on the
            // lowercased copy, so lowercase markers match regardless of the case of the text.
            for (j = 0; j < count; j++)
            {
                // advance i to the end of the marker
                marker = urls.at(j);
                index = urlLower.indexOf(marker, i);
                if (index >= 0)
                {
                    i = index + marker.length();
                    break;
                }
            }

            // j reaches count only when no marker matched, which ends the whole scan.
            if (j >= count)
            {
                // no more matches, time to bail
                break;
            }
            
            if (marker.endsWith("/"))
            {
                // this was a path marker, so extract the server in front of it
                index = -1;
                for (j = i - 2; j >= 0; j--)
                {
                    char c = buf[j];
                    if (' ' >= c)
                    {
                        // if we find whitespace, we've fallen off the end
                        break;
                    }
                    if ('/' == c)
                    {
                        index = j + 1;
                        break;
                    }
                }
                if (-1 != index)
                {
                    // taken from the original string
                    setServer(Helpers.substrend(url, index, i - 1));
                }
            }
            
            // Extra slashes after the marker are skipped, so the query starts at its first real
            // character.
            while (i < length)
            {
                // check if the next character is a path separator
                if ('/' != buf[i])
                {
                    break;
                }

                // seek parsing to next character
                i++;
            }

            // scan ahead until the end of the URL
            int end = i;
            // With stopAtWhitespace, the URL ends at the first space or control character.
            // Otherwise it runs to the end of the text minus any trailing whitespace, so nothing
            // after it is searched except that whitespace.
            if (stopAtWhitespace)
            {
                while (end < length)
                {
                    char c = buf[end];
                    if (' ' >= c)
                    {
                        // if we find whitespace, we've fallen off the end
                        break;
                    }
                    end++;
                }
            }
            else
            {
                end = length;
                while (end > i)
                {
                    char c = buf[end - 1];
                    if (' ' < c)
                    {
                        // if we find a good character, we've fallen back to the end
                        break;
                    }
                    end--;
                }
            }

            // A marker at the very end of the text, or followed only by slashes or whitespace,
            // gives an empty range and is skipped. result becomes true if any URL yielded a
            // handled parameter.
            if (end > i)
            {
                result |= parseQueryString(Helpers.substrend(url, i, end));
            }

            // continue searching after this URL
            i = end;
        }

        return result;
    }

    /**
     * Parses the provided query string and stores the parameters found as
     * class variables.
     *
     * @param query Query string to parse
     */
    public boolean parseQueryString(String query)
    {
        boolean result = false;
        
        // everything before '?' is handled as a value without a name
        int index = query.indexOf('?');
        // Example: ABC123?duration=60000 passes ABC123 to the unnamed-value handler without URL
        // decoding, then handles the duration pair. Only the first question mark splits the query;
        // any later ones remain part of the pair text.
        if (0 <= index)
        {
            firstSegment = Helpers.substrlen(query, 0, index);
            query = Helpers.substr(query, index + 1);
            parseParameter(firstSegment);
        }
        
        GVector<String> strings = Helpers.split(query, "&");
        int count = strings.length();
        for (int i = 0; i < count; i++)
        {
            String segment = strings.elementAt(i);
            
            // now split segment into name/value
            int eq = segment.indexOf('=');
            if (0 > eq)
            {
                // no equal sign, so decode and process the segment
                result |= parseParameter(Helpers.urlDecode(segment));
            }
            else
            {
                // Only the value is URL-decoded, so the name is matched exactly as written. The
                // split is at the first equals sign, so the value may contain more of them.
                String key = Helpers.substrend(segment, 0, eq);
                result |= parseParameter(key, Helpers.urlDecode(Helpers.substr(segment, eq + 1)));
            }
        }
        
        return result;
    }
    
    /**
     * Process a parameter we do not have a name for.
     *
     * @param value   Parameter value
     */
    public boolean parseParameter(String value)
    {
        // Returns true only when a new group or invite code is recorded. Empty values, duplicate
        // codes and unrecognised text return false.
        if (Helpers.isEmpty(value))
        {
            return false;
        }
        
        // A group value always returns true, even when addPublicGroup drops it as a duplicate or
        // an unusable name.
        if (InviteImpl.isGroupPrefix(value.charAt(0)))
        {
            // first character marks a public group
            addPublicGroup(value);
            return true;
        }

        // regular invite code
        String inviteCode = TicketCode.cleanupInviteCode(value);
        // cleanupInviteCode returns null for text that is not an invite code, and that text falls
        // through to the unknown-value log below.
        if (inviteCode != null)
        {
            Debug.log(3, "[UrlParser] Invite code found: " + inviteCode);
            if (inviteCodes == null)
            {
                inviteCodes = new GVector<String>();
            }

            int count = inviteCodes.length();
            int i;
            // The duplicate check ignores case, so ABC and abc count as one code and the first
            // spelling is kept.
            for (i = 0; i < count; i++)
            {
                if (inviteCodes.elementAt(i).equalsIgnoreCase(inviteCode))
                {
                    // found it!
                    break;
                }
            }

            if (i >= count)
            {
                // add it to the end
                inviteCodes.addElement(inviteCode);
                return true;
            }
            
            return false;
        }

        Debug.log(4, "[UrlParser] Unknown value: [" + value + "]");
        return false;
    }

    /**
     * Handles a name/value pair, splitting a trailing number off the name
     * to use as the parameter index.
     *
     * @param name    Parameter name
     * @param value   Parameter value
     */
    public boolean parseParameter(String name, String value)
    {
        // find end of string
        int length = name.length();
        length--;
        
        // index
        int ichar;
        
        char[] array = name.toCharArray();
        // Scans back from the last character over digits. For rec_addr12, ichar stops at the r at
        // index 7, so the call becomes name rec_addr with index 12. A name made only of digits
        // gives an empty name with that number. An empty name leaves ichar at -1, which is not
        // below length, so it gets index 1.
        for (ichar = length; ichar >= 0; ichar--)
        {
            // stop at the first character from the end that is not a digit
            char inChar = array[ichar];
            if ((inChar < '0') || (inChar > '9'))
            {
                break;
            }
        }
        
        // Any name can carry a suffix. duration2 is handled exactly like duration, because only
        // parseRecipientParameter uses the index.
        if (ichar < length)
        {
            // the name ends in digits, so use them as the index
            return parseParameter(Helpers.substrend(name, 0, ichar + 1), (int) Helpers.toLong(Helpers.substr(name, ichar + 1)), value);
        }

        // no numeric suffix, so use the default index
        return parseParameter(name, 1, value);
    }

    /**
     * Selects a parameter based on its name/value pair.
     *
     * @param name    Parameter name
     * @param index   Parameter index, 1 when the name has no numeric suffix
     * @param value   Parameter value
     */
    public boolean parseParameter(String name, int index, String value)
    {
        // Returns true for every recognised name whatever its value, and a repeated name
        // overwrites the earlier value. Only names unknown both here and in
        // parseRecipientParameter return false.
        boolean result = true;
        if (name.equalsIgnoreCase("initial_nickname"))
        {
            initialNickname = value;
        }
        else if (name.equalsIgnoreCase("initial_avatar"))
        {
            initialAvatar = value;
        }
        else if (name.equalsIgnoreCase("duration"))
        {
            // The value is taken as-is, in the same unit the older dur_ parameters produce
            // (seconds times 1000). A negative value is ignored by getTicket.
            duration = (int)Helpers.toLong(value);
        }
        else if (name.equalsIgnoreCase("recipients"))
        {
            // Replaces any earlier recipients list. Empty or unusable JSON leaves invites null or
            // empty, and then nothing is added to the ticket.
            invites = parseInvites(parseJson(value));
        }
        else if (name.equalsIgnoreCase("message"))
        {
            message = value;
        }
        else if (name.equalsIgnoreCase("destination"))
        {
            // Expects a JSON map with latitude, longitude and name. Anything that gives no located
            // place sets destination to null, which clears an earlier one.
            destination = parsePlace(parseJson(value));
        }
        else if (name.equalsIgnoreCase("source") || name.equalsIgnoreCase("src"))
        {
            source = value;
        }
        else if (name.equalsIgnoreCase("name"))
        {
            _name = value;
        }
        else if (name.equalsIgnoreCase("flags"))
        {
            flags = Helpers.toLong(value);
        }
        else if (name.equalsIgnoreCase("callback_package"))
        {
            callbackPackage = value;
        }
        else if (name.equalsIgnoreCase("callback_action"))
        {
            callbackAction = value;
        }
        else if (name.equalsIgnoreCase("ret_url"))
        {
            returnUrl = value;
        }
        else if (name.equalsIgnoreCase("ret_cancel_url"))
        {
            returnCancelUrl = value;
        }
        else if (name.equalsIgnoreCase("context"))
        {
            context = value;
        }
        else if (name.equalsIgnoreCase("launch_mode"))
        {
            launchMode = value;
        }
        else if (name.equalsIgnoreCase("group"))
        {
            // Takes the same path as a group value given without a name, minus the prefix check.
            addPublicGroup(value);
        }
        else if (name.equalsIgnoreCase("server"))
        {
            setServer(value);
        }
        else if (name.equalsIgnoreCase("codes"))
        {
            // Each string in the JSON list is treated as an unnamed value, so it can add either an
            // invite code or a public group.
            parseCodes(parseJson(value));
        }
        else if (name.equalsIgnoreCase("viewer"))
        {
            viewer = value;
        }
        else if (name.equalsIgnoreCase("screen"))
        {
            screen = value;
        }
        else if (name.equalsIgnoreCase("log_level"))
        {
            logLevel = value;
        }
        else if (!parseRecipientParameter(name, index, value))
        {
            Debug.log(4, "[UrlParser] Unknown name/value pair: [" + name + "]=[" + value + "]");
            result = false;
        }
        
        return result;
    }

    private void setServer(String server)
    {
        if (server != null)
        {
            if (0 == server.indexOf("www.", 0))
            {
                // strip www to keep all comparisons the same
                this.server = Helpers.substr(server, 4);
            }
            else
            {
                this.server = server;
            }
        }
    }
    
    private void parseCodes(GPrimitive primitive)
    {
        // only a list of codes is handled
        if (null != primitive && 1 == primitive.type())
        {
            int length = primitive.size();
            for (int i = 0; i < length; i++)
            {
                parseParameter(primitive.getString(i));
            }
        }
    }
    
    private void addPublicGroup(String group)
    {
        // normalizeGroupName may return null for an unusable name, and such a name is ignored.
        group = InviteImpl.normalizeGroupName(group, true);
        if (null != group)
        {
            // Case-insensitive duplicates are skipped, which keeps the first spelling.
            if (publicGroups != null)
            {
                int count = publicGroups.size();
                for (int i = 0; i < count; i++)
                {
                    if (publicGroups.elementAt(i).equalsIgnoreCase(group))
                    {
                        // found it!
                        return;
                    }
                }
            }
            else
            {
                publicGroups = new GVector<String>();
            }
            
            publicGroups.addElement(group);
        }
    }

    /**
     * Returns null until the first code is found. The field itself is returned, so later parsing
     * changes what the caller holds.
     */
    public GArray<String> getInviteCodes()
    {
        return inviteCodes;
    }
    
    public GArray<String> getPublicGroups()
    {
        return publicGroups;
    }

    public String getScreen()
    {
        return screen;
    }
    
    public String getSource()
    {
        return source;
    }
    
    public String getViewer()
    {
        return viewer;
    }

    public String getLogLevel()
    {
        return logLevel;
    }

    public String getServer()
    {
        return server;
    }

    public String getInitialNickname()
    {
        return initialNickname;
    }

    public String getInitialAvatar()
    {
        return initialAvatar;
    }
  
    public GTicket getTicket()
    {
        // Once built, the ticket is returned unchanged, so anything parsed after the first call
        // never reaches it. Each field consumed below is cleared, so its value is applied only
        // once.
        if (ticket != null)
        {
            // we already have a ticket constructed
            return ticket;
        }
        
        // An empty invites list creates no ticket but is still cleared.
        if (invites != null)
        {
            int count = invites.size();
            
            // pre-populate the ticket with the parsed invites
            if (count > 0 && ticket == null)
            {
                ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
            }
            
            // add invites to the ticket
            for (int i = 0; i < count; i++)
            {
                GInvite invite = invites.elementAt(i);
                ticket.addInvite(invite);
            }
                
            invites = null;
        }

        // do we need to create the ticket with a duration?
        if (duration >= 0)
        {
            // A duration of 0 counts as set and still creates a ticket.
            if (ticket == null)
            {
                ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
            }
                
            ticket.modify(duration, null, null);
            duration = -1;
        }

        // do we need to create the ticket with a destination?
        if (destination != null)
        {
            if (ticket == null)
            {
                ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
            }
                
            ticket.modify(-1, null, destination);
            destination = null;
        }

        // do we need to create the ticket with a message?
        if (message != null)
        {
            if (ticket == null)
            {
                ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
            }

            ticket.modify(-1, message, null);
            message = null;
        }
        
        // use the provided ticket name
        if (_name != null)
        {
            if (ticket == null)
            {
                ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
            }
            
            ticket.setName(_name);
            _name = null;
        }
        
        // apply the values collected from the older parameter format
        applyParsedValues();

        // By this point applyParsedValues has run after the new-format values and may have created
        // the ticket itself. With no ticket, the source, flags and callback values are not
        // attached anywhere.
        if (ticket != null)
        {
            if (!Helpers.isEmpty(source))
            {
                // if the user specified a source, use it
                ticket.setSource(source);
            }
            else if (!Helpers.isEmpty(returnUrl))
            {
                // derive the source from the scheme of the return URL
                int pos = returnUrl.indexOf(':');
                String temp = Helpers.staticString("url_") + ((-1 != pos) ? Helpers.substrlen(returnUrl, 0, pos) : returnUrl);
                ticket.setSource(temp);
            }
            else
            {
                // otherwise, this was a generic URL trigger
                ticket.setSource(GCP.SOURCE_URL());
            }
        
            // set the context information as well
       		ticket.associateContext(281474976710659L, new Long(flags));
            // Flags are attached even when they are 0, while each string entry below is attached
            // only when it is non-empty. The numeric keys are passed through as given.
            if (!Helpers.isEmpty(returnUrl))
            {
                ticket.associateContext(281474976710657L, returnUrl);
            }
            if (!Helpers.isEmpty(returnCancelUrl))
            {
                ticket.associateContext(281474976710658L, returnCancelUrl);
            }
            if (!Helpers.isEmpty(callbackPackage))
            {
                ticket.associateContext(281474976710660L, callbackPackage);
            }
            if (!Helpers.isEmpty(callbackAction))
            {
                ticket.associateContext(281474976710661L, callbackAction);
            }
            if (!Helpers.isEmpty(launchMode))
            {
                ticket.associateContext(281474976710662L, launchMode);
            }
            if (!Helpers.isEmpty(context))
            {
                ticket.associateContext(281474976710663L, context);
            }
        }

        return ticket;
    }

    /**
     * Reduces the given URL to its host, prefixed with "api." when missing.
     *
     * @param url URL or host name
     * @return Cleaned up host, or null if it doesn't look like a host name
     */
    public static String cleanupBaseUrl(String url)
    {
        if (Helpers.isEmpty(url))
        {
            return null;
        }

        String base = url.trim();
        if (Helpers.isEmpty(base))
        {
            return null;
        }

        // keep only the part before the first path separator
        int slash = base.indexOf('/');
        if (0 == slash)
        {
            return null;
        }
        if (-1 != slash)
        {
            base = Helpers.substrlen(base, 0, slash);
        }

        // the host needs a dot followed by at least two characters
        char[] chars = base.toCharArray();
        int length = base.length();
        int dot = -1;
        for (int i = length - 1; i >= 0; i--)
        {
            if ('.' == chars[i])
            {
                dot = i;
                break;
            }
        }
        // For example.com, the last dot is at 7 and the length is 11, so the result is
        // api.example.com. host.c has only one character after its dot and returns null. A host
        // already starting with api. is returned unchanged.
        if (-1 != dot && length - dot > 2)
        {
            if (!base.startsWith("api."))
            {
                base = "api." + base;
            }
            return base;
        }

        return null;
    }

    public static String prepareBaseUrlConfig(String baseUrl)
    {
        return Helpers.filenameEncode(baseUrl + "/v2/");
    }

    public static String prepareBaseUrlServer(String baseUrl)
    {
        return baseUrl + StaticConfig.BASE_URL_SUFFIX();
    }

    public static String prepareAuthUrlServer(String baseUrl)
    {
        return baseUrl + Helpers.staticString("/");
    }

    /**
     * Parses the provided primitive into an array of GInvite objects.
     *
     * @param primitive Primitive object to parse into an array of invites
     * @return Array of GInvite objects
     */
    private static GVector<GInvite> parseInvites(GPrimitive primitive)
    {
       // Returns null for missing, non-list or empty input. A list holding only unusable entries
       // gives an empty vector instead.
       GVector<GInvite> invites = null;
        
        if (null != primitive)
        {
            // ensure that we have a list of invite details
            int count = primitive.size();
            if (1 == primitive.type() && 0 != count)
            {
                int inviteType;
                invites = new GVector<GInvite>(count);
                for (int i = 0; i < count; i++)
                {
                    // is this an object that looks like an Invite?
                    GPrimitive obj = primitive.get(i);
                    if (2 != obj.type())
                    {
                        // nope, so skip it
                        continue;
                    }

                    // invite type is a string, not an int
                    String typeString = obj.getString(Helpers.staticString("type"));
                    if (Helpers.isEmpty(typeString))
                    {
                        // type field is empty, so ignore it
                        continue;
                    }

                    // create a new invite object
                    inviteType = InviteImpl.parseType(typeString);
                    // parseType maps the type string to the invite type. When createInvite returns
                    // null, that entry is skipped.
                    GInvite invite = BrirotoFactory.createInvite(inviteType, obj.getString(Helpers.staticString("subtype")), obj.getString(Helpers.staticString("name")), obj.getString(Helpers.staticString("address")));
                    if (null == invite)
                    {
                        // unable to create invite object, so ignore it
                        continue;
                    }
                    
                    // assign out-of-band properties to invite
                    if (obj.hasKey(Helpers.staticString("create_only")))
                    {
                        ((GInvitePrivate) invite).setCreateOnly(obj.getBool(Helpers.staticString("create_only")));
                    }
                    // create_only is set only when the key exists, whereas brand and reference are
                    // always assigned from whatever getString returns.
                    invite.setBrand(obj.getString(Helpers.staticString("brand")));
                    invite.setReference(obj.getString(Helpers.staticString("reference")));
                    
                    // does this invite carry a request ticket?
                    GTicket ticket = parseTicket(obj.get(Helpers.staticString("request")));
                    // A request map is parsed through parseTicket, which parses its own recipients
                    // with this method again, so the nesting follows the JSON.
                    if (null != ticket)
                    {
                        invite.setRequestTicket(ticket);
                    }
                    
                    // add the invite to the array
                    invites.addElement(invite);
                }
            }
        }

        return invites;
    }

    /**
     * Parses the JSON from the provided string into a primitive.
     *
     * @param value JSON text to parse
     * @return Primitive, or null for empty input
     */
    private static GPrimitive parseJson(String value)
    {
        // Both null and empty strings yield null, and every caller treats null as no value.
        return Helpers.isEmpty(value) ? null : JsonSerializer.toPrimitive(value);
    }

    /**
     * Parses the provided primitive into a ticket object.
     *
     * @param primitive Primitive object to parse into a ticket
     * @return GTicket object
     */
    private static GTicket parseTicket(GPrimitive primitive)
    {
        GTicket ticket = null;

        // ensure that the primitive is a map
        if (null != primitive && 2 == primitive.type())
        {
            // The duration is read with getLong and cast to int. A destination without a location
            // becomes null.
            ticket = BrirotoFactory.createTicket((int)primitive.getLong(Helpers.staticString("duration")),
                        primitive.getString(Helpers.staticString("message")),
                        parsePlace(primitive.get(Helpers.staticString("destination"))));
            
            // assign any out-of-band properties to the ticket
            String name = primitive.getString(Helpers.staticString("name"));
            if (!Helpers.isEmpty(name))
            {            
                ticket.setName(name);
            }

            // Nested recipients follow the same rules as top-level ones, so entries without a
            // valid type are dropped.
            GVector<GInvite> invites = parseInvites(primitive.get(Helpers.staticString("recipients")));
            int inviteCount = (invites != null) ? invites.length() : 0;
            for (int i = 0; i < inviteCount; i++)
            {
                ticket.addInvite(invites.at(i));
            }
        }

        return ticket;
    }

    /**
     * Parses the provided primitive into a place object.
     *
     * @param primitive Primitive object to parse into a place
     * @return GPlace object
     */
    private static GPlace parsePlace(GPrimitive primitive)
    {
        GPlace place = null;
        
        // is this primitive a map?
        if (null != primitive && 2 == primitive.type())
        {
            // extract the place
            place = BrirotoFactory.createPlace(primitive.getDouble(Helpers.staticString("latitude")),
                        primitive.getDouble(Helpers.staticString("longitude")),
                        primitive.getString(Helpers.staticString("name")));
            // A place whose coordinates give no location is discarded, so callers receive either a
            // located place or null.
            if (!place.hasLocation())
            {
                // not a valid place without a location
                place = null;
            }
        }
        
        return place;
    }

}
