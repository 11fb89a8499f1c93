/*
 * Base SAX handler whose subclasses expose the response they built through getResponse.
 */
package com.rennevo.privara.xml;

import org.xml.sax.helpers.DefaultHandler;

public abstract class PrivaraXmlHandler extends DefaultHandler{
	public abstract ServiceResponseMessage getResponse();
}
