package com.rennevo.privara.xml;

import org.xml.sax.SAXException;

/**
 * Turns a registration reply into a HashResponse holding the hash element's text.
 */
public class HashResponseXmlHandler extends ResponseXmlHandler {

    static final private String HASH_TAG = "hash";

    @Override
    public void startDocument() throws SAXException {
	super.startDocument();

	mResponse = new HashResponse();
    }

    @Override
    public void endElement(String uri, String localName, String qName)
	    throws SAXException {
	super.endElement(uri, localName, qName);

	if (localName.equalsIgnoreCase(HASH_TAG)) {
	    ((HashResponse) mResponse).setHash(mBuilder.toString());
	}
    }

    @Override
    public HashResponse getResponse() {
	return (HashResponse) mResponse;
    }

}
