/*
 * Forwards SAX parse events one for one to NativeHelper's callbacks, giving element and attribute
 * names in qualified form wherever the parser supplies one.
 */
package de.velravik.android.api.internal;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for NativeHelper.parseXMLFile: hands every element, its attributes (as name/value
 * pairs) and its character data on to the engine.
 */
class ApiXMLHandler extends DefaultHandler {

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    // Attributes are flattened into alternating name and value slots: two attributes give an array
    // of four, [name0, value0, name1, value1], and none gives an empty array.
    String[] params = new String[attributes.getLength() * 2];
    for (int i = 0; i < attributes.getLength(); i++)
    {
      params[2 * i] = name(attributes.getLocalName(i), attributes.getQName(i));
      params[2 * i + 1] = attributes.getValue(i);
    }
    NativeHelper.xmlStartElement(name(localName, qName), params);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    NativeHelper.xmlEndElement(name(localName, qName));
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // SAX may split one text run over several calls, and each chunk is passed on separately.
    NativeHelper.xmlCharHandle(new String(ch, start, length));
  }

  /** The name as written in the document, the local name where the parser gives no other. */
  private static String name(String localName, String qName)
  {
    return qName != null && qName.length() > 0 ? qName : localName;
  }
}
