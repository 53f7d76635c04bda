/*
 * Holds a travel mode number with optional settings, compares modes, writes and reads them as
 * GPrimitive dictionaries, and converts between mode names and numbers for TicketProtocolImpl,
 * which sends the name.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class TravelMode implements GTravelMode
{
    //  Local data.
    private int mode;
    private GPrimitive settings;

    //  Constructors.
    public TravelMode()
    {
    }

    public TravelMode(int mode, GPrimitive settings)
    {
        this.mode = mode;
        this.settings = settings;
    }

    //  Interface functions.
    @Override
    public int getMode()
    {
        return mode;
    }

    @Override
    public GPrimitive getSettings()
    {
        return settings;
    }

    //  GCommon interface functions.
    public boolean isEqual(GCommon item)
    {
        TravelMode that = (TravelMode)item;
        // Equal only when numbers match and settings are both null or equal by their own isEqual.
        if ((null == that) ||
            (mode != that.mode))
        {
            return false;
        }
        else if (null == settings)
        {
            if (null != that.settings)
            {
                return false;
            }
        }
        else if ((null == that.settings) ||
                 (!settings.isEqual(that.settings)))
        {
            return false;
        }

        //  All done.
        return true;
    }

    //  Encoding and decoding functions.
    public void encode(GPrimitive data, int level)
    {
        //  Encode all items.
        data.put(Helpers.staticString("type"), mode);
        // encode writes the number under "type", while encodeTravelMode in TicketProtocolImpl
        // writes the name there.
        if (null != settings)
        {
            data.put(Helpers.staticString("settings"), settings);
        }
    }

    public void decode(GPrimitive data)
    {
        //  Decode all supported items.
        mode = (int)data.getLong(Helpers.staticString("mode"));
        // The "mode" key is tried first and "type" only when that yields 0, so data written by
        // encode, which uses "type", still decodes.
        if (0 == mode)
        {
            mode = (int)data.getLong(Helpers.staticString("type"));
        }
        settings = data.get(Helpers.staticString("settings"));
    }

    //  Static helper functions.
    public static int parseMode(String value)
    {
        int mode = 0;

        if (!Helpers.isEmpty(value))
        {
            // Matching is exact and case-sensitive, so "Driving" gives 0, as do empty and unknown
            // names.
            if (value.equals("driving"))
            {
                mode = 1;
            }
            else if (value.equals("bicycling"))
            {
                mode = 2;
            }
            else if (value.equals("walking"))
            {
                mode = 3;
            }
            else if (value.equals("airline"))
            {
                mode = 4;
            }
        }

        return mode;
    }

    public static String modeName(int mode)
    {
        String state = null;

        switch (mode)
        {
        case 1:
            state = Helpers.staticString("driving");
            break;
        case 2:
            state = Helpers.staticString("bicycling");
            break;
        case 3:
            state = Helpers.staticString("walking");
            break;
        case 4:
            state = Helpers.staticString("airline");
            break;
        // Every other number, 0 included, maps to "default", which parseMode turns into 0:
        // modeName(7) is "default", parsed back as 0.
        default:
            state = Helpers.staticString("default");
            break;
        }

        return state;
    }
}
