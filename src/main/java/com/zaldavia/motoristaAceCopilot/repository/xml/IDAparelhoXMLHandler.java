/*
 * Builds one IDAparelho from a SAX stream by reading the attributes of an "apa" element. Child
 * text and closing tags are ignored, because characters and endElement do nothing. The caller
 * hands this handler to a parser, runs the parse, and then reads the result through getIDAparelho.
 * Each attribute is looked up by local name through the inherited getAttributeValue and passed
 * through Utils.pegaInt or Utils.pegaStr, so an absent or malformed value becomes 0 or an empty
 * string and does not stop the parse.
 */
package com.zaldavia.motoristaAceCopilot.repository.xml;

import com.zaldavia.motoristaAceCopilot.model.IDAparelho;
import com.zaldavia.motoristaAceCopilot.util.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IDAparelhoXMLHandler extends XMLHandler {

    private static final String IDS_TAG = "ids";
    private static final String IDE_TAG = "ide";
    private static final String IDU_TAG = "idu";
    private static final String NIV_TAG = "niv";
    private static final String MAT_TAG = "mat";
    private static final String TKN_TAG = "tkn";
    private static final String STS_TAG = "sts";
    private static final String PWM_TAG = "pwm";
    private static final String MSG_TAG = "msg";
    private static final String SRVL_TAG = "srvl";

    private static final String APA_TAG = "apa";

    /**
     * Stays null until an "apa" element is seen, so callers must handle null when the document has
     * none.
     */
    protected IDAparelho aparelho = null;

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
     * java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // localName is only filled when the parser is namespace-aware, as MainActivity makes it.
        // If several "apa" elements appear, the last one wins.
        if (localName.equals(APA_TAG)) {
            // A missing attribute or one like ids="abc" yields 0, so a real 0 cannot be told apart
            // from an absent value.
            int ids = Utils.pegaInt( getAttributeValue(IDS_TAG, atts) );
            int ide = Utils.pegaInt( getAttributeValue(IDE_TAG, atts) );
            int idu = Utils.pegaInt( getAttributeValue(IDU_TAG, atts) );
            int niv = Utils.pegaInt( getAttributeValue(NIV_TAG, atts) );
            String mat = Utils.pegaStr( getAttributeValue(MAT_TAG, atts) );
            String tkn = Utils.pegaStr( getAttributeValue(TKN_TAG, atts) );
            int sts = Utils.pegaInt( getAttributeValue(STS_TAG, atts) );
            int pwm = Utils.pegaInt( getAttributeValue(PWM_TAG, atts) );
            String msg = Utils.pegaStr( getAttributeValue(MSG_TAG, atts) );
            String srvl = Utils.pegaStr( getAttributeValue(SRVL_TAG, atts) );
            aparelho = new IDAparelho(ids, ide, idu, niv, mat, tkn, sts, pwm, msg, srvl);
        }
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length) {
    }

    public IDAparelho getIDAparelho() {
        return aparelho;
    }
}
