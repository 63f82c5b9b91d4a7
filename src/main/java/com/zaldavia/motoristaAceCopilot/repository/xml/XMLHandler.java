/*
 * Gives the SAX handlers a helper that returns the value of the first attribute whose local name
 * equals tag, or null when none matches.
 */
package com.zaldavia.motoristaAceCopilot.repository.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {

    protected String getAttributeValue(String tag, Attributes atts) {
        String value = null;

        for (int i = 0; i < atts.getLength(); i++) {
            String key = atts.getLocalName(i);
            if (tag.equals(key)) {
                value = atts.getValue(i);
                break;
            }
        }

        return value;
    }
}
