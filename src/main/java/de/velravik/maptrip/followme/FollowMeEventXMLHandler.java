/*
 * SAX handler that turns each EVENT element into a FollowMeEvent, in document order, and collects
 * them in a list that getEventList returns directly.
 */
package de.velravik.maptrip.followme;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads FollowMeEvents.xml as FollowMeEventManager.saveToXML writes it: a FOLLOWME_EVENTS root
 * with one EVENT element per entry carrying the attributes type, value and buttonText.
 */
public class FollowMeEventXMLHandler extends DefaultHandler {
    private List<FollowMeEvent> eventList = new ArrayList<FollowMeEvent>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName != null && localName.length() > 0 ? localName : qName;
        if ("EVENT".equals(name)) {
            FollowMeEvent event = new FollowMeEvent();
            String type = attributes.getValue("type");
            // Without a type attribute the event becomes a TEXT event. A non-integer type throws
            // NumberFormatException and ends the parse.
            event.setType(type != null ? Integer.parseInt(type.trim()) : FollowMeEventType.TEXT.getIntVal());
            // An absent value or buttonText attribute is stored as null.
            event.setValue(attributes.getValue("value"));
            event.setButtonText(attributes.getValue("buttonText"));
            eventList.add(event);
        }
    }

    public List<FollowMeEvent> getEventList() {
        return eventList;
    }
}
