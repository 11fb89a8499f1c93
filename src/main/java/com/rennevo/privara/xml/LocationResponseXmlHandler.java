/*
 * Builds a LocationInfoResponse from location XML through SAX callbacks. startDocument creates the
 * response and the text buffer. startElement clears the buffer and opens a new LocationInfo on
 * each LocationInfoFull. endElement stores the buffered text into that entry according to the
 * local tag name, matched case-insensitively, and appends the entry when LocationInfoFull closes.
 * A non-numeric id or distance aborts the parse as a SAXException, while errorCode, lat and lng
 * let NumberFormatException leave the parser as it is.
 */
package com.rennevo.privara.xml;

import com.rennevo.privara.data.LocationInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LocationResponseXmlHandler extends PrivaraXmlHandler {
    
    static final private String ERROR_CODE_TAG = "errorCode";
    static final private String ERROR_MESSAGE_TAG = "errorMessage";

    static final private String LOCATION_INFO_TAG = "LocationInfoFull";

    static final private String COUNTRY_TAG = "country";
    static final private String NAME_TAG = "name";
    static final private String ID_TAG = "id";
    static final private String DISTANCE_TAG = "distance";
    static final private String REGION_TAG = "region";
    static final private String LATITUDE_TAG = "lat";
    static final private String LONGITUDE_TAG = "lng";

    private StringBuilder mBuilder;
    private LocationInfoResponse mResponse;
    private LocationInfo mCurrentInfo;

    @Override
    public void characters(char[] ch, int start, int length)
	    throws SAXException {
	super.characters(ch, start, length);

	// SAX may deliver one element's text in several chunks, so the chunks are appended rather than
	// assigned.
	mBuilder.append(ch, start, length);
    }

    @Override
    public void startDocument() throws SAXException {
	super.startDocument();

	mBuilder = new StringBuilder();
	mResponse = new LocationInfoResponse();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
	    Attributes attributes) throws SAXException {
	super.startElement(uri, localName, qName, attributes);

	if (localName.equalsIgnoreCase(LOCATION_INFO_TAG)) {
	    mCurrentInfo = new LocationInfo();
	}

	// Cleared at every opening tag, so endElement sees only the text after the last start tag,
	// which is a leaf element's own content.
	mBuilder = new StringBuilder();
    }

    @Override
    public void endElement(String uri, String localName, String qName)
	    throws SAXException {
	super.endElement(uri, localName, qName);

	if (localName.equalsIgnoreCase(ERROR_CODE_TAG)) {
	    int code = Integer.parseInt(mBuilder.toString());
	    mResponse.setErrorCode(code);
	} else if (localName.equalsIgnoreCase(ERROR_MESSAGE_TAG)) {
	    mResponse.setErrorMessage(mBuilder.toString());
	} else if (localName.equalsIgnoreCase(NAME_TAG)) {
	    // Field tags write into mCurrentInfo, so they must sit inside a LocationInfoFull that has
	    // already opened.
	    mCurrentInfo.setCityName(mBuilder.toString());
	} else if (localName.equalsIgnoreCase(ID_TAG)) {
	    try {
		mCurrentInfo.setCityId(Integer.parseInt(mBuilder.toString()));
	    } catch (NumberFormatException e) {
		e.printStackTrace();
		// Wrapping the exception keeps the original cause and lets SAX callers stop the parse with
		// their usual exception type.
		throw new SAXException(e);
	    }
	} else if (localName.equalsIgnoreCase(DISTANCE_TAG)) {
	    try {
		mCurrentInfo.setDistance(Float.parseFloat(mBuilder.toString()));
	    } catch (NumberFormatException e) {
		e.printStackTrace();
		throw new SAXException(e);
	    }
	} else if (localName.equalsIgnoreCase(REGION_TAG)) {
	    mCurrentInfo.setRegion(mBuilder.toString());
	} else if (localName.equalsIgnoreCase(COUNTRY_TAG)) {
	    mCurrentInfo.setCountry(mBuilder.toString());
	} else if (localName.equalsIgnoreCase(LATITUDE_TAG)) {
	    mCurrentInfo.setLatitude(Float.parseFloat(mBuilder.toString()));
	} else if (localName.equalsIgnoreCase(LONGITUDE_TAG)) {
	    mCurrentInfo.setLongitude(Float.parseFloat(mBuilder.toString()));
	} else if (localName.equalsIgnoreCase(LOCATION_INFO_TAG)) {
	    // The entry is added only on close. mCurrentInfo still points at it until the next
	    // LocationInfoFull opens, so field tags that come after it would change the added entry.
	    mResponse.addLocationInfo(mCurrentInfo);
	}
    }

    @Override
    public LocationInfoResponse getResponse() {
	return mResponse;
    }

}
