/*
 * SAX handler that turns the calling-app config into CallingAppVersion objects, the config's
 * version and two shared splash-screen URLs with their versions. Text inside an element collects
 * in builder, which startElement resets, and endElement assigns it by the element's local name. A
 * CallingApp start tag creates currentElement, its child elements fill it, and its end tag adds it
 * to the list. Image versions come from the version attribute of the most recent start tag.
 */
package de.velravik.maptrip.callingapp;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallingAppXmlHandler extends DefaultHandler {
    /**
     * Apps are added in document order, and the caller receives this same list, not a copy.
     */
    private List<CallingAppVersion> callingApps = new ArrayList<>();
    private StringBuilder builder;
    private CallingAppVersion currentElement;
    /**
     * Reset at every start tag and null when the attribute is absent, so an image element must
     * carry its own version attribute.
     */
    private String attVersion;
    private String version;

    private String splashScreenNormal;
    private String splashScreenNormalVersion;
    private String splashScreenMultiple;
    private String splashScreenMultipleVersion;

    public CallingAppXmlHandler() {
        builder = new StringBuilder();
    }

    public List<CallingAppVersion> getCallingApps() {
        return callingApps;
    }

    public String getVersion() {
        return version;
    }
    public String getSplashScreenNormal() { return splashScreenNormal; }
    public String getSplashScreenMultiple() { return splashScreenMultiple; }
    public String getSplashScreenNormalVersion() { return splashScreenNormalVersion; }
    public String getSplashScreenMultipleVersion() { return splashScreenMultipleVersion; }

    /**
     * A parser may split one text node over several calls; each call appends, and the result is
     * read only at the end tag.
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        if (builder != null) {
            for (int i = start; i < start + length; i++) {
                builder.append(ch[i]);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);
        String value = builder.toString();
        // currentElement is never set back to null, so Version, SplashScreenNormal and
        // SplashScreenMultiple are read only when they come before the first CallingApp element.
        if (currentElement != null) {
            if (localName.equalsIgnoreCase("name")) {
                currentElement.setName(value);
            } else if (localName.equalsIgnoreCase("packagename")) {
                currentElement.setPackageName(value);
            } else if (localName.equalsIgnoreCase("icon_url")) {
                currentElement.setImageUrl(CallingApp.CallingAppImageType.ICON, value);
                currentElement.setVersion(CallingApp.CallingAppImageType.ICON, attVersion);
            } else if (localName.equalsIgnoreCase("banner_url")) {
                currentElement.setImageUrl(CallingApp.CallingAppImageType.BANNER, value);
                currentElement.setVersion(CallingApp.CallingAppImageType.BANNER, attVersion);
            } else if (localName.equalsIgnoreCase("splashscreen_url")) {
                currentElement.setImageUrl(CallingApp.CallingAppImageType.SPLASH_SCREEN, value);
                currentElement.setVersion(CallingApp.CallingAppImageType.SPLASH_SCREEN, attVersion);
            } else if (localName.equalsIgnoreCase("standalone")) {
                // Only the exact text "1" counts as true; "true", " 1" or "1" with a trailing
                // newline give false.
                currentElement.setStandAlone(value.equals("1") ? true : false);
            } else if (localName.equalsIgnoreCase("hidden")) {
                currentElement.setHidden(value.equals("1") ? true : false);
            } else if (localName.equalsIgnoreCase("signature")) {
                currentElement.setAppSignature(value);
            } else if (localName.equalsIgnoreCase("isCommercial")) {
                currentElement.setIsCommercial(value.equals("1") ? true : false);
            }
            else if (localName.equalsIgnoreCase("CallingApp")) {
                // The app is added only at its end tag; a CallingApp element left unclosed never
                // reaches the list.
                callingApps.add(currentElement);
            }
        } else {
            if (localName.equalsIgnoreCase("Version"))
                version = value;
            else if (localName.equalsIgnoreCase("SplashScreenNormal")) {
                splashScreenNormal = value;
                splashScreenNormalVersion = attVersion;
            }
            else if (localName.equalsIgnoreCase("SplashScreenMultiple")) {
                splashScreenMultiple = value;
                splashScreenMultipleVersion = attVersion;
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        attVersion = attributes.getValue("version");
        builder = new StringBuilder();
        if (localName.equalsIgnoreCase("CallingApp")) {
            currentElement = new CallingAppVersion();
        }
    }
}
