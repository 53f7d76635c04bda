/*
 * Holds the values of the older parameter format and applies them to a ticket shared with
 * UrlParser. parseRecipientParameter is the fallback for names UrlParser does not recognise. It
 * merges numbered recipient fields per index through findRecipient, converts durations by unit and
 * keeps the destination parts as raw strings. applyParsedValues is called from getTicket after the
 * new-format values. It builds a place and invites from these fields, creates the ticket when
 * needed and clears everything it consumed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Handles the older URL parameter format: numbered recipient parameters,
 * duration in seconds, minutes or hours, and a separate destination.
 */
public class UrlParserDepr implements GCommon
{
    /*------------------------------------------------------------------------------
     * Parameters that we will try to handle in both old and new format
     *------------------------------------------------------------------------------*/
    protected int                   duration;
    /**
     * Shared with UrlParser: both message and msg_text write here, so the one parsed last wins.
     * getTicket clears it after applying it.
     */
    protected String                message;

    /*------------------------------------------------------------------------------
     * Members
     *------------------------------------------------------------------------------*/
    protected GTicketPrivate        ticket;
    
    
    /**
     * Holds recipient parts keyed by their parameter number, kept in arrival order until
     * applyParsedValues sorts them.
     */
    protected GVector<OrderedItem> recipients;
    protected String                 destinationType;          // type of data in the address field
    protected String                 destinationAddress;       // raw address of the location
    /**
     * Used as the place name; when it is null, a name is built from the coordinates.
     */
    protected String                 destinationName;
    
    /**
     * Applies the destination and recipients collected from the older
     * parameters to the ticket, creating the ticket when needed.
     */
    protected void applyParsedValues()
    {
        // Create a destination
        if (destinationType != null || destinationAddress != null || destinationName != null)
        {
            // Both stay NaN unless the address splits into exactly two parts.
            double latitude = Double.NaN;
            double longitude = Double.NaN;
        
            // an empty type is treated as geo
            if (!Helpers.isEmpty(destinationType) && !destinationType.equalsIgnoreCase("geo"))
            {
                // Unsupported destination type
                Debug.log(4, "[UrlParser] Unknown destination type: " + destinationType);
            }
            else if (!Helpers.isEmpty(destinationAddress))
            {
                // Example: (48.1,11.5) loses its parentheses and splits on the comma into 48.1 and
                // 11.5. A third comma-separated value leaves both coordinates as NaN.
                GVector<String> latLng = Helpers.split(destinationAddress.replace("(", "").replace(")", ""), ",");
                if (2 == latLng.length())
                {
                    latitude = Helpers.toDouble(latLng.elementAt(0));
                    longitude = Helpers.toDouble(latLng.elementAt(1));
                }
                // create a place instance
                GPlacePrivate place = (GPlacePrivate)BrirotoFactory.createPlace(latitude, longitude, null);
                if (place.hasLocation())
                {
                    // create default name
                    if (null == destinationName)
                    {
                        // A name given by dest_name is kept as it is; only a missing name is
                        // replaced by the two coordinates joined with a comma and a space.
                        destinationName = Helpers.toString(latitude, 5) + ", " + Helpers.toString(longitude, 5); 
                    }
                    place.setName(destinationName);
                
                    // make ticket if necessary
                    if (null == ticket)
                    {
                        ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
                    }
            
                    // apply destination
                    ticket.modify(-1, null, place);
                }
                else
                {
                    // address could not be read as coordinates
                    Debug.log(4, "[UrlParser] Destination has invalid address: " + destinationAddress);
                }
            }
            else
            {
                // no specified address
                Debug.log(4, "[UrlParser] Destination has no address");
            }
            
            // cleanup temporary values
            destinationType = null;
            // The destination fields are cleared whatever the outcome, so an unusable destination
            // is logged once and is not retried on a later call.
            destinationAddress = null;
            destinationName = null;
        }
        
        if (null != recipients)
        {
            // sort the recipients by their index
            recipients.sort(new IndexComparator());
    
            // iterate through the recipients and process them
            int recipientCount = recipients.length();
            for (int i = 0; i < recipientCount; i++)
            {
                // Process the current recipient
                OrderedItem recipient = recipients.elementAt(i);
                
                int type;
                // An empty or missing rec_type gives type 0, which needs no address. A label not
                // listed below skips the recipient entirely.
                if (Helpers.isEmpty(recipient.label))
                {
                    type = 0;
                }
                else
                {
                    // translate the string value from recipient to an integer type
                    if (recipient.label.equalsIgnoreCase("email"))
                    {
                        type = 2;
                    }
                    else if (recipient.label.equalsIgnoreCase("sms"))
                    {
                        type = 3;
                    }
                    else if (recipient.label.equalsIgnoreCase("twitter"))
                    {
                        type = 4;
                    }
                    else if (recipient.label.equalsIgnoreCase("facebook"))
                    {
                        type = 5;
                    }
                    else if (recipient.label.equalsIgnoreCase("evernote"))
                    {
                        type = 10;
                    }
                    else if (recipient.label.equalsIgnoreCase("share"))
                    {
                        type = 8;
                    }
                    else if (recipient.label.equalsIgnoreCase("clipboard"))
                    {
                        type = 9;
                    }
                    else if (recipient.label.equalsIgnoreCase("link"))
                    {
                        type = 6;
                    }
                    else if (recipient.label.equalsIgnoreCase("group"))
                    {
                        type = 7;
                    }
                    else if (recipient.label.equalsIgnoreCase("account"))
                    {
                        type = 1;
                    }
                    else
                    {
                        // invalid type
                        Debug.log(4, "[UrlParser] ParsedRecipient has unknown type: " + recipient.label);
                        continue;
                    }
                }
            
                // email, sms, share, group and account need an address
                if (((2 == type) || (3 == type) || (8 == type) || (7 == type) || (1 == type)) &&
                    Helpers.isEmpty(recipient.detail))
                {
                    // skip recipient when no address is present
                    Debug.log(4, "[UrlParser] ParsedRecipient has no address");
                    continue;
                }
                
                // facebook and twitter take neither name nor address
                if ((5 == type) || (4 == type))
                {
                    recipient.detail = null;
                    recipient._name = null;
                }
            
                // create a recipient
                GInvite invite = BrirotoFactory.createInvite(type, recipient._name, recipient.detail);
            
                // make ticket if necessary
                if (null == ticket)
                {
                    ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
                }
            
                // add the invite to the ticket
        		ticket.addInvite(invite);
            }
            
            // Cleared so that a second call adds no duplicate invites.
            recipients = null;
        }
    }

    /**
     * Returns the recipient collected for the given index, creating it when
     * it doesn't exist yet.
     *
     * @param number    The recipient index
     * @return The recipient for that index
     */
    private OrderedItem findRecipient(int number)
    {
        // do we have a cached instance for this index?
        if (null == recipients)
        {
            // Created on first use. Every rec_ field with the same number returns the same item,
            // so rec_type2, rec_addr2 and rec_name2 combine into one recipient in any order.
            recipients = new GVector<OrderedItem>();
        }
        else
        {
            int count = recipients.length();
            for (int i = 0; i < count; i++)
            {
                OrderedItem type = recipients.elementAt(i);
                if (type.sortOrder == number)
                {
                    return type;
                }
            }
        }

        // create a new recipient
        OrderedItem recipient = new IndexedItem(number);
        // Items are appended in first-seen order; ordering by number happens only in the later
        // sort in applyParsedValues.
        recipients.addElement(recipient);
        return recipient;
    }


    /**
     * Handles the older numbered recipient, duration, destination and
     * message parameters.
     *
     * @param name    Parameter name
     * @param index   Parameter number
     * @param value   Parameter value
     * @return Boolean indicating whether the parameter was handled
     */
    protected boolean parseRecipientParameter(String name, int index, String value)
    {
        boolean result = true;
        
        // Returns true for every name listed here whatever its value, and false otherwise so that
        // UrlParser logs the name as unknown.
        if (name.equalsIgnoreCase("rec_type"))
        {
            OrderedItem recipient = findRecipient(index);
            recipient.label = value;
        }
        else if (name.equalsIgnoreCase("rec_addr"))
        {
            // `detail` field
            OrderedItem recipient = findRecipient(index);
            recipient.detail = value;
        }
        else if (name.equalsIgnoreCase("rec_name"))
        {
            // `name` field
            OrderedItem recipient = findRecipient(index);
            recipient._name = value;
        }
        else if (name.equalsIgnoreCase("dur_secs"))
        {
            // Each unit is scaled to seconds times 1000, so dur_mins=5 gives 60 × 5 × 1000 =
            // 300000. Whichever duration parameter comes last overrides the others, including the
            // new-format duration.
            duration = (int)(Helpers.toLong(value) * 1000);
        }
        else if (name.equalsIgnoreCase("dur_mins"))
        {
            duration = (int)(60 * Helpers.toLong(value) * 1000);
        }
        else if (name.equalsIgnoreCase("dur_hrs"))
        {
            duration = (int)(60 * 60 * Helpers.toLong(value) * 1000);
        }
        else if (name.equalsIgnoreCase("dest_type"))
        {
            // Kept as raw strings until applyParsedValues runs. Setting any one of the three
            // triggers destination processing there.
            destinationType = value;
        }
        else if (name.equalsIgnoreCase("dest_addr"))
        {
            destinationAddress = value;
        }
        else if (name.equalsIgnoreCase("dest_name"))
        {
            destinationName = value;
        }
        else if (name.equalsIgnoreCase("msg_text"))
        {
            message = value;
        }
        else
        {
            return false;
        }
        
        // handled
        return true;
    }
}
