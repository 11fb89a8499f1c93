package com.rennevo.privara.xml;

import com.rennevo.privara.server.errors.PrivaraError;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads only the error code and message of any reply, so the reply can be checked before its own
 * handler parses it.
 */
public class ResponseXmlHandler extends PrivaraXmlHandler {

    /**
     * Tags are matched by local name without regard to case; every other element is read past.
     */
    static final private String ERROR_CODE_TAG = "errorCode";
    static final private String ERROR_MESSAGE_TAG = "errorMessage";

    /**
     * Holds only the text since the latest opening tag. It is replaced at each startElement.
     */
    protected StringBuilder mBuilder;
    protected ServiceResponseMessage mResponse;

    @Override
    public void characters(char[] ch, int start, int length)
	    throws SAXException {
	super.characters(ch, start, length);

	// An element's text may arrive in several calls, so the pieces are joined here. It is read
	// whole at endElement.
	mBuilder.append(ch, start, length);
    }

    @Override
    public void startDocument() throws SAXException {
	super.startDocument();

	mBuilder = new StringBuilder();
	// A new response for each document, so a reused handler never keeps the previous reply's code
	// or message.
	mResponse = new ServiceResponseMessage();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
	    Attributes attributes) throws SAXException {
	super.startElement(uri, localName, qName, attributes);

	// A fresh builder, so endElement sees only the text that followed this tag.
	mBuilder = new StringBuilder();
    }

    @Override
    public void endElement(String uri, String localName, String qName)
	    throws SAXException {
	super.endElement(uri, localName, qName);

	if (localName.equalsIgnoreCase(ERROR_CODE_TAG)) {
	    // A non-numeric code is kept as 5 (internal error); only the message decides the outcome.
	    try {
		// parseInt does not trim, so a code with spaces around it also ends up in the catch.
		mResponse.setErrorCode(Integer.parseInt(mBuilder.toString()));
	    } catch (NumberFormatException e) {
		mResponse.setErrorCode(PrivaraError.PRIVARA_INTERNAL_ERROR);
	    }
	} else if (localName.equalsIgnoreCase(ERROR_MESSAGE_TAG)) {
	    mResponse.setErrorMessage(mBuilder.toString());
	}
    }

    @Override
    public ServiceResponseMessage getResponse() {
	return mResponse;
    }

}
