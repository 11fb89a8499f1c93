package com.rennevo.privara.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Turns a registration reply into a HashResponse holding the hash element's text.
 */
public class HashResponseXmlHandler extends PrivaraXmlHandler {

    static final private String ERROR_CODE_TAG = "errorCode";
    static final private String ERROR_MESSAGE_TAG = "errorMessage";
    static final private String HASH_TAG = "hash";

    private StringBuilder mBuilder;
    private HashResponse mResponse;

    @Override
    public void characters(char[] ch, int start, int length)
	    throws SAXException {
	super.characters(ch, start, length);

	mBuilder.append(ch, start, length);
    }

    @Override
    public void startDocument() throws SAXException {
	super.startDocument();

	mBuilder = new StringBuilder();
	mResponse = new HashResponse();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
	    Attributes attributes) throws SAXException {
	super.startElement(uri, localName, qName, attributes);

	mBuilder = new StringBuilder();
    }

    @Override
    public void endElement(String uri, String localName, String qName)
	    throws SAXException {
	super.endElement(uri, localName, qName);

	if (localName.equalsIgnoreCase(ERROR_CODE_TAG)) {
	    try {
		mResponse.setErrorCode(Integer.parseInt(mBuilder.toString()));
	    } catch (NumberFormatException e) {
		mResponse.setErrorCode(5);
	    }
	} else if (localName.equalsIgnoreCase(ERROR_MESSAGE_TAG)) {
	    mResponse.setErrorMessage(mBuilder.toString());
	} else if (localName.equalsIgnoreCase(HASH_TAG)) {
	    mResponse.setHash(mBuilder.toString());
	}
    }

    @Override
    public HashResponse getResponse() {
	return mResponse;
    }

}
