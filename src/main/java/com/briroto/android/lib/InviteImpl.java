/*
 * Models a single invite: its type, subtype, name, address and brand, the server-side code, url
 * and state, view counters, and links to a person, avatar and tickets. createInvite checks and
 * normalizes input before building one: it guesses the type from the address when the type is 0,
 * requires a subtype for type 11 and cleans group names for type 7. Public setters for createOnly,
 * reference and request ticket only take effect while state is 0. The client-side send methods
 * move state 3 to 2, then to 4 or 8, and report the result through the attached briroto's ticket
 * protocol. encode and decode use matching short keys, and the static helpers convert between type
 * numbers and names and validate group names.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GServerError;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class InviteImpl implements GInvitePrivate {
    /**
     * Stays 0 only for the no-argument constructor or a later setType(0); createInvite either
     * replaces 0 with a guessed type or returns null.
     */
    private int _type = 0;
    private String subtype;
    private String _name;
    private String address;
    private String brand;
    private boolean visible = false;
    private boolean createOnly = false;
    private String code;
    private String reference;
    private String url;
    /**
     * parseState maps "sent" to 4, "client" to 2, "sending" to 1 and "failed" to 8; state 3 is the
     * only one from which initiateClientSideSend proceeds.
     */
    private int state = 0;
    private long createdTime = 0;
    private long lastViewTime = 0;
    private int viewers = 0;
    private int viewing = 0;
    private GPerson person;
    private GImage avatar;
    private String ticketId;
    private GServerError error;
    private String message;
    private String text;
    private GTicket requestTicket;
    private GBrirotoPrivate _briroto;

    public InviteImpl()
    {
    }

    /**
     * For type 8 with an empty address and a non-empty name, the name is moved into the address
     * and the name is left null, so (8, null, "x", null) yields address "x" and name null; every
     * other combination is stored as given.
     */
    public InviteImpl(int type, String subtype, String name, String address)
    {
        _type = type;
        this.subtype = subtype;
        // share invite with only a name: the name is used as the address
        if (8 == type && Helpers.isEmpty(address) && !Helpers.isEmpty(name))
        {
            _name = null;
            this.address = name;
        }
        else
        {
            _name = name;
            this.address = address;
        }
    }

    public static GInvite createInvite(int type, String name, String address)
    {
        // Same as the four-argument factory with a null subtype.
        return createInvite(type, null, name, address);
    }

    /**
     * Returns null in three cases: type 0 with an address that cannot be guessed, type 11 without
     * a subtype, or type 7 whose name fails normalization. For example, type 0 with "#team_1" is
     * guessed as 7, marked visible because of the '#', and stored with the prefix stripped as
     * "team_1".
     */
    public static GInvite createInvite(int type, String subtype, String name, String address)
    {
        // if we didn't pre-determine a type (e.g. account, hash tag group), guess from address
        if (0 == type)
        {
            type = guessTypeFromAddress(address);
            if (0 == type)
            {
                return null;
            }
        }
        // type-specific processing
        boolean isHashTag = false;
        if (11 == type) // app
        {
            if (Helpers.isEmpty(subtype))
            {
                return null;
            }
        }
        else if (7 == type) // group
        {
            // Must be read before normalizeGroupName strips the prefix; a '!' prefix is also
            // accepted but leaves the invite not visible.
            isHashTag = (!Helpers.isEmpty(address) && address.startsWith("#"));
            address = normalizeGroupName(address, true);
            if (address == null)
            {
                return null;
            }
        }
        // always lowercase the subtype, leaving the address and name as is
        if (!Helpers.isEmpty(subtype))
        {
            subtype = subtype.toLowerCase();
        }
        GInvitePrivate invite = new InviteImpl(type, subtype, name, address);
        // Visibility is set explicitly on each created invite: true only for '#' groups, false for
        // everything else.
        invite.setVisible(isHashTag);
        return invite;
    }

    @Override
    public int getType()
    {
        return _type;
    }

    @Override
    public String getSubtype()
    {
        return subtype;
    }

    @Override
    public String getAddress()
    {
        return address;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public void setBrand(String brand)
    {
        // Empty or null brands are kept as they are, which avoids calling toLowerCase on null; any
        // other brand is stored in lowercase.
        this.brand = (Helpers.isEmpty(brand)) ? brand : brand.toLowerCase();
    }

    @Override
    public void applyBrand(String brand)
    {
        // Only fills in a brand that is still empty, so a brand already set through setBrand is
        // left alone.
        if (Helpers.isEmpty(this.brand))
        {
            setBrand(brand);
        }
    }

    @Override
    public String getBrand()
    {
        return brand;
    }

    @Override
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    @Override
    public boolean isVisible()
    {
        return visible;
    }

    @Override
    public boolean isCreateOnly()
    {
        return createOnly;
    }

    @Override
    public void setCreateOnly(boolean createOnly)
    {
        // Once state leaves 0, calls are ignored without any error; the same applies to
        // setReference.
        if (0 == state)
        {
            this.createOnly = createOnly;
        }
    }

    @Override
    public String getCode()
    {
        return code;
    }

    @Override
    public String getReference()
    {
        return reference;
    }

    @Override
    public void setReference(String reference)
    {
        if (0 == state)
        {
            this.reference = reference;
        }
    }

    @Override
    public String getUrl()
    {
        return url;
    }

    @Override
    public int getState()
    {
        return state;
    }

    @Override
    public long getCreatedTime()
    {
        return createdTime;
    }

    @Override
    public long getLastViewTime()
    {
        return lastViewTime;
    }

    @Override
    public int getViewers()
    {
        return viewers;
    }

    @Override
    public int getViewing()
    {
        return viewing;
    }

    @Override
    public boolean initiateClientSideSend()
    {
        // Any state other than 3 is left unchanged and the call returns false.
        if (3 != state)
        {
            return false;
        }
        state = 2;

        return true;
    }

    @Override
    public boolean completeClientSideSend(boolean success)
    {
        // Also accepts state 3 directly, so initiateClientSideSend is not required first; it
        // refuses if no code has been assigned. A success ends in 4 ("sent") and a failure ends in
        // 8 ("failed").
        if (((3 != state) && (2 != state)) || Helpers.isEmpty(code))
        {
            return false;
        }
        state = success ? 4 : 8;
        // Without an attached briroto the state changes locally and no protocol update is sent.
        if (null != _briroto)
        {
            _briroto.getTicketProtocol().updateInvite(Helpers.wrapThis(this));
        }

        return true;
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public void setRequestTicket(GTicket ticket)
    {
        // The ticket is taken only before the state changes and before a code exists; later calls
        // are dropped.
        if ((0 == state) && Helpers.isEmpty(code))
        {
            requestTicket = ticket;
        }
    }

    @Override
    public GTicket getRequestTicket()
    {
        return requestTicket;
    }

    @Override
    public GServerError getError()
    {
        return error;
    }

    @Override
    public GInvite clone()
    {
        // Rebuilds through the constructor from type, subtype, name and address only, so the copy
        // starts with state 0, no code, no brand and visible false.
        return new InviteImpl(_type, subtype, _name, address);
    }

    //
    // GInvitePrivate Interface
    //

    @Override
    public void setBriroto(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return _briroto;
    }

    @Override
    public void setState(int state)
    {
        // Unlike the public setters, this one has no guard; other code uses it to set any state
        // directly.
        this.state = state;
    }

    @Override
    public void setType(int type)
    {
        _type = type;
    }

    @Override
    public void setSubtype(String subtype)
    {
        this.subtype = subtype;
    }

    @Override
    public void setName(String name)
    {
        _name = name;
    }

    @Override
    public void setAddress(String address)
    {
        this.address = address;
    }

    @Override
    public void setCode(String code)
    {
        this.code = code;
    }

    @Override
    public void setUrl(String url)
    {
        this.url = url;
    }

    @Override
    public void setCreatedTime(long createdTime)
    {
        this.createdTime = createdTime;
    }

    @Override
    public void setLastViewTime(long lastViewTime)
    {
        this.lastViewTime = lastViewTime;
    }

    @Override
    public void setViewers(int viewers)
    {
        this.viewers = viewers;
    }

    @Override
    public void setViewing(int viewing)
    {
        this.viewing = viewing;
    }

    @Override
    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public void setText(String text)
    {
        this.text = text;
    }

    @Override
    public void setError(GServerError error)
    {
        this.error = error;
    }

    @Override
    public void setPerson(GPerson person)
    {
        this.person = person;
    }

    @Override
    public GPerson getPerson()
    {
        return person;
    }

    @Override
    public void setAvatar(GImage avatar)
    {
        this.avatar = avatar;
    }

    @Override
    public GImage getAvatar()
    {
        return avatar;
    }

    @Override
    public void setTicketId(String ticketId)
    {
        this.ticketId = ticketId;
    }

    @Override
    public String getTicketId()
    {
        return ticketId;
    }

    //
    // GCommon Interface
    //

    @Override
    public boolean isEqual(GCommon common)
    {
        // A null argument gives false. Two invites count as equal when their types match and their
        // subtype and address match ignoring case; name, code, brand and state are not compared.
        InviteImpl invite = (InviteImpl)common;
        return ((null != invite) &&
                (_type == invite._type) &&
                Helpers.safeEqualsIgnoreCase(subtype, invite.subtype) &&
                Helpers.safeEqualsIgnoreCase(address, invite.address));
    }

    @Override
    public void encode(GPrimitive wr, int fields)
    {
        // Type, state, created time and visibility are always written, while the string fields
        // below are written only when non-empty. The keys must stay in step with decode. Brand,
        // reference, person and counters are not written.
        wr.put(Helpers.staticString("type"), _type);
        wr.put(Helpers.staticString("st"), state);
        wr.put(Helpers.staticString("cts"), createdTime);
        wr.put(Helpers.staticString("vis"), visible);
        if (!Helpers.isEmpty(subtype)) wr.put(Helpers.staticString("subtype"), subtype);
        if (!Helpers.isEmpty(_name)) wr.put(Helpers.staticString("name"), _name);
        if (!Helpers.isEmpty(address)) wr.put(Helpers.staticString("addr"), address);
        if (!Helpers.isEmpty(code)) wr.put(Helpers.staticString("code"), code);
        if (!Helpers.isEmpty(url)) wr.put(Helpers.staticString("url"), url);
        if (!Helpers.isEmpty(text)) wr.put(Helpers.staticString("text"), text);
    }

    @Override
    public void decode(GPrimitive rd)
    {
        // Overwrites every encoded field; the long value is cast to int, and strings that encode
        // left out come back however rd reports a missing key.
        _type = (int)rd.getLong(Helpers.staticString("type"));
        subtype = rd.getString(Helpers.staticString("subtype"));
        _name = rd.getString(Helpers.staticString("name"));
        address = rd.getString(Helpers.staticString("addr"));
        visible = rd.getBool(Helpers.staticString("vis"));
        // The code is passed through TicketCode.cleanupInviteCode before it is stored, so it may
        // differ from the encoded text.
        code = TicketCode.cleanupInviteCode(rd.getString(Helpers.staticString("code")));
        url = rd.getString(Helpers.staticString("url"));
        state = (int)rd.getLong(Helpers.staticString("st"));
        createdTime = rd.getLong(Helpers.staticString("cts"));
        text = rd.getString(Helpers.staticString("text"));
    }

    //
    // Static Interface
    //

    public static boolean isDirectType(int type)
    {
        // Returns true only for 1, 2, 7 and 10; every other value, listed or not, gives false.
        switch (type)
        {
            case 1:  // account
            case 2:  // email
            case 7:  // group
            case 10: // evernote
            {
                return true;
            }

            case 6:
            case 8:
            case 9:
            case 11:
            {
                return false;
            }
        }

        return false;
    }

    public static boolean isSendableType(int type)
    {
        // Returns true only for 1, 2, 3, 7, 8 and 11; every other value gives false.
        switch (type)
        {
            case 1:  // account
            case 3:  // sms
            case 2:  // email
            case 7:  // group
            case 11: // app
            case 8:  // share
            {
                return true;
            }

            case 6:
            case 4:
            case 5:
            case 9:
            {
                return false;
            }
        }

        return false;
    }

    public static String getTypeName(int type)
    {
        // This is the inverse of parseType: for each type from 1 to 11, parseType(getTypeName(t))
        // returns t again. "unknown" parses back to 0.
        switch (type)
        {
            case 1: {return Helpers.staticString("account");}
            case 3: {return Helpers.staticString("sms");}
            case 2: {return Helpers.staticString("email");}
            case 4: {return Helpers.staticString("twitter");}
            case 5: {return Helpers.staticString("facebook");}
            case 6: {return Helpers.staticString("link");}
            case 7: {return Helpers.staticString("group");}
            case 9: {return Helpers.staticString("clipboard");}
            case 8: {return Helpers.staticString("share");}
            case 10: {return Helpers.staticString("evernote");}
            case 11: {return Helpers.staticString("app");}
        }
        return Helpers.staticString("unknown");
    }

    public static int parseType(String stype)
    {
        if (!Helpers.isEmpty(stype))
        {
            // Matching ignores case through lowercasing; null, empty or unrecognized names give 0.
            final String type = stype.toLowerCase();
            if (type.equals("sms"))
            {
                return 3;
            }
            if (type.equals("email"))
            {
                return 2;
            }
            if (type.equals("twitter"))
            {
                return 4;
            }
            if (type.equals("facebook"))
            {
                return 5;
            }
            if (type.equals("link"))
            {
                return 6;
            }
            if (type.equals("account"))
            {
                return 1;
            }
            if (type.equals("group"))
            {
                return 7;
            }
            if (type.equals("clipboard"))
            {
                return 9;
            }
            if (type.equals("share"))
            {
                return 8;
            }
            if (type.equals("evernote"))
            {
                return 10;
            }
            if (type.equals("app"))
            {
                return 11;
            }
        }
        return 0;
    }

    public static int parseState(String state)
    {
        // The argument must be non-null, and matching is case-sensitive; "Sent" or any other
        // unrecognized text gives 0.
        if (state.equals("sent"))
        {
            return 4;
        }
        if (state.equals("client"))
        {
            return 2;
        }
        if (state.equals("sending"))
        {
            return 1;
        }
        if (state.equals("failed"))
        {
            return 8;
        }
        return 0;
    }

    public static int guessTypeFromAddress(String address)
    {
        if (!Helpers.isEmpty(address))
        {
            // The checks run in a fixed order: group prefix, leading '@', email shape, then
            // digits. The first match decides, so "#123" is a group, not a phone number.
            address = address.trim();
            if (!Helpers.isEmpty(address))
            {
                final char[] characters = address.toCharArray();
                final int length = address.length();
                // first check for group address
                if (isGroupPrefix(characters[0]))
                {
                    // name must be at least two characters
                    return (length >= 2) ? 7 : 0;
                }
                // then check for a twitter handle
                int twitter = address.indexOf('@', 0);
                if (twitter == 0)
                {
                    // probably a twitter handle
                    return 4;
                }
                // next check for an email
                int dot = address.lastIndexOf('.');
                if ((twitter > 0) && (++twitter < dot) && (++dot < length))
                {
                    // probably an email
                    return 2;
                }
                // check for a phone number
                // sequence of digits and characters. at least three consecutive digits in the mix
                int digits = 0;
                // Separators do not break a run of digits but any other character resets it, so
                // "(555) 1" and "12-3" both give 3, while "a1b2c3" never reaches three and gives
                // 0.
                for (int i = 0; i < length; ++i)
                {
                    final char c = characters[i];
                    if ((c >= '0') && (c <= '9'))
                    {
                        ++digits;
                        // must be at least three consecutive digits
                        if (digits >= 3)
                        {
                            // short-circuit out
                            return 3;
                        }
                    }
                    else if (('.' == c) || ('-' == c) || ('(' == c) || (')' == c) || (' ' == c))
                    {
                        // not adding to number, but allowing in string
                    }
                    else
                    {
                        // not a phone number
                        digits = 0;
                    }
                }
            }
        }
        return 0;
    }

    public static boolean isGroupPrefix(char prefix)
    {
        // '!' and '#' are the only characters treated as a group prefix.
        return ('!' == prefix) || ('#' == prefix);
    }

    public static int validateGroupName(String name)
    {
        if (Helpers.isEmpty(name))
        {
            // failure if null
            return 1;
        }
        // analyze each character for validity
        final char[] characters = Helpers.toCharArray(name);
        // A leading prefix is skipped, so a lone "#" checks no characters and returns 3.
        int i = isGroupPrefix(characters[0]) ? 1 : 0;
        int j = characters.length;
        // Stays true only while every checked character is a digit: "123" gives 3, "a12" gives 0
        // and "a-b" gives 2 at the '-'.
        boolean sanitized = true;
        for (; i < j; ++i)
        {
            final char c = characters[i];
            if (Helpers.isDigit(c))
            {
                // digits allowed
                continue;
            }
            sanitized = false;
            if (Helpers.isLetter(c))
            {
                // letters allowed
                continue;
            }
            switch (c)
            {
                // list of specifically allowed characters
                case '_':
                {
                    continue;
                }
                case '{':
                case '}':
                {
                    continue;
                }
            }
            // anything else is disallowed
            return 2;
        }
        // no errors. a name made of digits only is flagged
        return sanitized ? 3 : 0;
    }

    public static String normalizeGroupName(String name, boolean resolve)
    {
        // resolve only controls trimming; the prefix is handled the same either way. A null or
        // empty name, or one that becomes empty after trimming, gives null.
        if (!Helpers.isEmpty(name))
        {
            if (resolve)
            {
                // strip surrounding whitespace
                name = name.trim();
            }
            if (!Helpers.isEmpty(name))
            {
                // normalize name
                final char firstChar = name.charAt(0);
                if (isGroupPrefix(firstChar))
                {
                    // skipping prefix if present
                    name = Helpers.substr(name, 1);
                }
                // validate name and return if valid
                return (validateGroupName(name) == 0) ? name : null;
            }
        }
        return null;
    }
}
