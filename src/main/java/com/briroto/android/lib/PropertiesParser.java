package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;

//  =======================================================================
/**
* The handler responsible for parsing any new properties that are new to
* the ticket.
*/

class PropertiesParser extends TicketChangeHandler
{
    //  constructor
    public PropertiesParser(GJsonHandlerStack handlers, GTicketPrivate ticket)
    {
        //  save inputs
        this.handlerStack   = handlers;
        // This parser writes straight into the ticket being parsed; it does not work on a copy.
        _ticket         = ticket;
    }

    /*--------------------------------------------------*/
    /*  TicketChangeHandler Implementation              */
    /*--------------------------------------------------*/

    //  apply property value to target ticket
    @Override
    public void applyEvent(GPrimitive value)
    {
        //  make sure this property is an actual value
        if ((value != null) && (64 != value.type()))
        {
            //  apply raw property value to target ticket
            _ticket.setPropertyData(new DataRow(timestamp, partnerId, eventName, value));

            //  make sure appropriate property is being updated
            if (0L == partnerId)
            {
                //  see which property is changing
                if (eventName.equals("message"))
                    _ticket.setMessage(value.getString());
                else if (eventName.equals("destination"))
                {
                    //  destination is changing, so wrap it up
                    double lat = value.getDouble(Helpers.staticString("lat"));
                    // Missing keys fall back to whatever GPrimitive returns for them; nothing here
                    // checks that they are present.
                    double lng = value.getDouble(Helpers.staticString("lng"));
                    String name = value.getString(Helpers.staticString("name"));
                    PlaceData dest = new PlaceData(lat, lng, name);

                    //  change the destination
                    _ticket.setDestination(dest);
                }
                else if (eventName.equals("app"))
                {
                    //  owner is changing, so wrap it up
                    String id = value.getString(Helpers.staticString("id"));
                    String name = value.getString(Helpers.staticString("name"));
                    String icon = value.getString(Helpers.staticString("icon"));
                    // The app owner is built from id, name and icon, and replaces the ticket's
                    // owner as a whole.
                    Owner app = new Owner(id, name, icon);

                    //  change the owner
                    _ticket.setOwner(app);
                }
                else if (eventName.equals("travel_mode"))
                {
                    //  travel mode is changing, so wrap it up
                    int type = TravelMode.parseMode(value.getString(Helpers.staticString("type")));
                    // The settings primitive is passed into TravelMode as it is.
                    GPrimitive settings = value.get(Helpers.staticString("settings"));

                    //  change the travel mode
                    _ticket.setTravelMode(new TravelMode(type, settings));
                }
                else if (eventName.equals("eta"))
                {
                    //  extract eta and timestamp from event data
                    long eta = value.getLong(Helpers.staticString("eta"));
                    // The ETA is applied together with its timestamp, and setEta takes the
                    // timestamp first.
                    long ts = value.getLong(Helpers.staticString("eta_ts"));

                    //  change the eta
                    _ticket.setEta(ts, eta);
                }
                else if (eventName.equals("completed"))
                {
                    //  mark the ticket as completed
                    _ticket.setCompleted();
                }
                else if (eventName.equals("visibility"))
                {
                    //  notify that the visibility changed
                    _ticket.visibilityChanged();
                }
            }
        }
    }

    //  internal fields (for parsing)
    private GTicketPrivate _ticket;
}

//  =======================================================================
