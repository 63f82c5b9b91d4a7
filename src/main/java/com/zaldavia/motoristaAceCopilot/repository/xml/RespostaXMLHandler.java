/*
 * Turns a SAX stream into a Resposta by copying the attributes of each "status" element onto one
 * shared object. The object starts as status 9 with "Erro Interno" and value 0. A document without
 * a "status" element therefore returns that error reply from getResposta. Numbers are read with
 * Integer.parseInt directly, so a non-numeric value throws NumberFormatException out of
 * startElement.
 */
package com.zaldavia.motoristaAceCopilot.repository.xml;

import com.zaldavia.motoristaAceCopilot.model.Resposta;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RespostaXMLHandler extends XMLHandler {

    private static final String STATUS_TAG = "status";
    private static final String ID_TAG = "id";
    private static final String DESC_TAG = "desc";
    private static final String VAL_TAG = "val";
    private static final String ID_RETORNO_TAG = "idret";
    private static final String NM_RETORNO_TAG = "nmret";

    private Resposta resposta = new Resposta(9, "Erro Interno", 0);

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
     * java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if(localName.equals(STATUS_TAG)) {
            // The id attribute is required: when it is absent, parseInt receives null and throws
            // NumberFormatException.
            resposta.setStatus( Integer.parseInt(getAttributeValue(ID_TAG, atts)) );
            resposta.setMensagem( getAttributeValue(DESC_TAG, atts) );

            // val is optional, and when it is absent the value already held (0 by default) is
            // kept.
            if (getAttributeValue(VAL_TAG, atts) != null) {
                int valor = Integer.parseInt(getAttributeValue(VAL_TAG, atts));
                resposta.setValor( valor );
            }

            // Missing idret and nmret fall back to 0 and "", so an element carrying only idret="7"
            // gives setRetorno(7, "").
            String ret = getAttributeValue(ID_RETORNO_TAG, atts);
            int idRet = (ret != null) ? Integer.parseInt(ret) : 0;

            ret = getAttributeValue(NM_RETORNO_TAG, atts);
            String nmRet = (ret != null) ? ret : "";

            resposta.setRetorno(idRet, nmRet);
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

    public Resposta getResposta() {
        return resposta;
    }
}
