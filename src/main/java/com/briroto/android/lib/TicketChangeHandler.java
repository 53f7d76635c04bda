/*
 * Decodes an array of ticket change events and applies each one to a TicketUpdateData. Each
 * depth-2 object carries a timestamp t, a partner id pid, an event name n and a value v. When the
 * v key is seen, a JsonEventHandler is pushed to collect the value, and when the object ends that
 * value goes to applyEvent. applyEvent records each event as a DataRow in the added or removed
 * property list. For partner id zero it also updates the matching ticket or user field, or sets
 * the has-flags that TicketMergeRequest reads. The handler pops itself when the depth-1 array
 * ends.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonEventHandler;

public class TicketChangeHandler extends JsonHandler
{
    protected String eventName;
    /**
     * Unlike partnerId, eventName and timestamp are not reset, so they carry over from the
     * previous event when an object omits them.
     */
    protected long timestamp;
    /**
     * Reset to zero at the start of each event object, so an event without pid counts as a core
     * event instead of inheriting the previous partner.
     */
    protected long partnerId;
    private TicketUpdateData updateData;
    private JsonEventHandler eventHandler;

    public TicketChangeHandler()
    {
    }

    public TicketChangeHandler(GJsonHandlerStack handlerStack, TicketUpdateData updateData)
    {
        this.handlerStack = handlerStack;
        this.updateData = updateData;
    }

    public void applyEvent(GPrimitive value)
    {
        // Nothing is recorded when the event handler collected no value.
        if (null != value)
        {
            DataRow dr = new DataRow(timestamp, partnerId, eventName, value);
            // A null value removes the property
            boolean remove = (64 == value.type());
            if (remove)
            {
                updateData.removedProperties.addElement(dr);
            }
            else
            {
                updateData.properties.addElement(dr);
                // A non-removal row goes both into the update's list and straight onto the
                // ticket's property data.
                updateData.ticket.setPropertyData(dr);
            }
            // Only partner id zero touches built-in fields; partner events stay as generic
            // property rows.
            if (0 == partnerId)
            {
                if (remove)
                {
                    // A removal of a built-in field only raises a has-flag here.
                    // TicketMergeRequest later copies that field from the update ticket, which
                    // this removal path leaves untouched.
                    if (eventName.equals("message"))
                    {
                        updateData.hasMessage = true;
                    }
                    else if (eventName.equals("destination"))
                    {
                        updateData.hasDestination = true;
                    }
                    else if (eventName.equals("app"))
                    {
                        updateData.hasOwner = true;
                    }
                    else if (eventName.equals("eta"))
                    {
                        updateData.hasEta = true;
                    }
                    else if (eventName.equals("route"))
                    {
                        updateData.hasRoute = true;
                    }
                    else if (eventName.equals("travel_mode"))
                    {
                        updateData.hasTravelMode = true;
                    }
                }
                else
                {
                    if (eventName.equals("end_time"))
                    {
                        long v = value.getLong();
                        updateData.ticket.setExpireTime(v, true);
                    }
                    else if (eventName.equals("message"))
                    {
                        String message = value.getString();
                        updateData.ticket.setMessage(message);
                    }
                    else if (eventName.equals("destination"))
                    {
                        // destination is an object whose lat, lng and name keys are read from the
                        // value tree.
                        double lat 		= value.getDouble(Helpers.staticString("lat"));
                        double lng 		= value.getDouble(Helpers.staticString("lng"));
                        String name 	= value.getString(Helpers.staticString("name"));
                        PlaceData pd = new PlaceData(lat, lng, name);
                        updateData.ticket.setDestination(pd);
                    }
                    else if (eventName.equals("app"))
                    {
                        String id 		= value.getString(Helpers.staticString("id"));
                        String name 	= value.getString(Helpers.staticString("name"));
                        String icon 	= value.getString(Helpers.staticString("icon"));
                        updateData.ticket.setOwner(new Owner(id, name, icon));
                    }
                    else if (eventName.equals("eta"))
                    {
                        long eta	= value.getLong(Helpers.staticString("eta"));
                        long _ts	= value.getLong(Helpers.staticString("eta_ts"));
                        // A zero eta_ts falls back to the event's own timestamp. For example, eta
                        // 300 with eta_ts 0 and t 1000 calls setEta(1000, 300).
                        if (0 == _ts)
                        {
                            _ts = timestamp;
                        }
                        updateData.ticket.setEta(_ts, eta);
                    }
                    else if (eventName.equals("route"))
                    {
                        int src 	= (int) value.getLong(Helpers.staticString("src"));
                        int distance 	= (int) value.getLong(Helpers.staticString("distance"));
                        String points 		= value.getString(Helpers.staticString("points"));
                        // The points string is decoded into a track. If decoding yields null, src
                        // and distance are dropped and setRoute receives null.
                        GTrackPrivate track = (GTrackPrivate) TrackDecoder.decodeTrack(points);
                        if (null != track)
                        {
                            track.setSource(src);
                            track.setDistance(distance);
                        }
                        updateData.ticket.setRoute(track);
                    }
                    else if (eventName.equals("travel_mode"))
                    {
                        // settings is passed on as the raw value subtree, with no further parsing.
                        int type = TravelMode.parseMode(value.getString(Helpers.staticString("type")));
                        GPrimitive settings = value.get(Helpers.staticString("settings"));
                        updateData.ticket.setTravelMode(new TravelMode(type, settings));
                    }
                    else if (eventName.equals("start_time"))
                    {
                        long v = value.getLong();
                        updateData.ticket.setStartTime(v);
                    }
                    else if (eventName.equals("completed"))
                    {
                        // completed ignores its value, so any non-removal completed event marks
                        // the ticket completed.
                        updateData.ticket.setCompleted();
                    }
                    else if (eventName.equals("name"))
                    {
                        // name, avatar and owner update the user in the payload, not the ticket.
                        String v = value.getString();
                        updateData.user.setNicknameCore(v);
                    }
                    else if (eventName.equals("avatar"))
                    {
                        String v = value.getString();
                        ((GImagePrivate)updateData.user.getAvatar()).setUrl(v);
                    }
                    else if (eventName.equals("owner"))
                    {
                        String v = value.getString();
                        updateData.user.setId(v);
                    }
                }
            }
        }
    }

    @Override
    public boolean startPair(int level, String name)
    {
        currentKey = name;
        // Only the v key at depth 2 pushes a JsonEventHandler onto the stack to collect the
        // value's nested tokens.
        if ((2 == level) && currentKey.equals("v"))
        {
            eventHandler = new JsonEventHandler(handlerStack, level);
            handlerStack.pushHandler(eventHandler);
        }
        return true;
    }

    @Override
    public boolean startObject(int level)
    {
        if (2 == level)
        {
            // Reset for each object.
            partnerId = 0;
        }

        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        if (2 == level)
        {
            if (null != eventHandler)
            {
                // The value is applied only when the whole object ends, so t, pid and n take
                // effect even if they appear after v.
                GPrimitive value = eventHandler.getRoot();
                applyEvent(value);
                // Cleared so that an event object without a v key applies nothing instead of
                // reusing the previous value.
                eventHandler = null;
            }
        }
        return true;
    }

    @Override
    public boolean endArray(int level)
    {
        if (1 == level)
        {
            handlerStack.popHandler();
        }
        return true;
    }

    @Override
    public boolean primitive(int level, GJsonPrimitive primitive)
    {
        if (2 == level)
        {
            if (currentKey.equals("t"))
            {
                timestamp = primitive.getLong();
            }
            else if (currentKey.equals("pid"))
            {
                partnerId = primitive.getLong();
            }
            else if (currentKey.equals("n"))
            {
                eventName = primitive.ownString(true);
            }
        }
        return true;
    }
}
