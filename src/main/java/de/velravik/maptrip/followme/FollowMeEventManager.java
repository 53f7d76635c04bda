/*
 * Keeps the follow-me events in memory and mirrors them to FollowMeEvents.xml in the user data
 * folder. The single instance parses the file once when created, using FollowMeEventXMLHandler to
 * build the list. Callers read the live list through getEvents. Each add or delete rewrites the
 * whole file straight away, so file and list stay in step after every change.
 */
package de.velravik.maptrip.followme;

import android.util.Xml;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.util.FileUtil;
import de.velravik.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class FollowMeEventManager {
    /**
     * Created on the first Instance() call, which is also when the XML file is first read.
     */
    private static FollowMeEventManager instance;
    private List<FollowMeEvent> eventList = new ArrayList<FollowMeEvent>();
    private String xmlFile = ApiHelper.getUserDataPath() + "/FollowMeEvents.xml";

    public static FollowMeEventManager Instance() {
        if (instance==null)
            instance = new FollowMeEventManager();
        return instance;
    }

    /**
     * If the file is missing or fails to parse, the list stays the empty list from the field
     * initializer.
     */
    public FollowMeEventManager() {
        loadXML();
    }

    /**
     * Load the FollowMe Events XML file
     *
     * @return true if loaded
     */
    private boolean loadXML() {
        boolean loaded = false;

        File file = new File(xmlFile);
        if (file.exists()) {
            try {
                URL url = file.toURI().toURL();

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();

                XMLReader xr = sp.getXMLReader();
                FollowMeEventXMLHandler handler = new FollowMeEventXMLHandler();
                xr.setContentHandler(handler);
                InputSource is = new InputSource(url.openStream());
                xr.parse(is);

                /* get the parsed event list */
                eventList = handler.getEventList();
                Log.i("FollowMeEventManager", "loadXML eventList size " + eventList.size());
                /* set that we loaded it successfully */
                loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return loaded;
    }

    /**
     * Serialize XML-file from List, internal list will be used
     *
     * @return true if file saved
     */
    public boolean saveToXML() {
        boolean ret = true;
        File file = new File(xmlFile);
        FileOutputStream fileos = null;

        // The old file is removed and recreated before writing, so a save always produces a fresh
        // document rather than appending to the old one.
        FileUtil.deleteFile(file);
        try {
            file.createNewFile();
            fileos = new FileOutputStream(file);
        } catch (Exception e) {
        }

        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(fileos, "UTF-8");

            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startTag(null, "FOLLOWME_EVENTS");
            serializer.attribute(null, "version", "0.1");

            // Entries whose value is null are left out of the file, so they will not come back
            // after a reload.
            for (FollowMeEvent event : eventList) {
                if (event.getValue() != null) {
                    serializer.startTag(null, "EVENT");
                    // An entry without a type is written as a text event, as FollowMeEventActivity takes it.
                    serializer.attribute(null, "type", String.valueOf(event.getType() != null
                            ? event.getType().getIntVal() : FollowMeEventType.TEXT.getIntVal()));
                    serializer.attribute(null, "value", event.getValue());

                    // getButtonText returns null for empty text too, so an empty label writes no
                    // buttonText attribute.
                    if (event.getButtonText() != null)
                        serializer.attribute(null, "buttonText", event.getButtonText());

                    serializer.endTag(null, "EVENT");
                }
            }

            serializer.endTag(null, "FOLLOWME_EVENTS");

            serializer.endDocument();

            serializer.flush();

            fileos.close();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Removal uses the list's equals lookup and is saved at once; an event not in the list still
     * triggers a rewrite.
     */
    public void deleteEvent(FollowMeEvent event) {
        if (null != eventList) {
            eventList.remove(event);
            saveToXML();
        }
    }

    /**
     * Appended at the end, then the whole list is saved, so a duplicate event is stored twice.
     */
    public void addEvent(FollowMeEvent event) {
        eventList.add(event);
        saveToXML();
    }

    /**
     * Returns if events are available
     *
     * @return true, if events are available
     */
    public boolean hasEvents() {
        // Checks for null too, as the parsed list comes from the handler rather than the field
        // initializer.
        return (null != eventList && eventList.size() != 0);
    }

    public List<FollowMeEvent> getEvents() {
        return eventList;
    }
}
