/*
 * Turns an ad-server XML reply into a RalteVioData. prepareToParse escapes bare ampersands, and a
 * SAX handler maps each known element's trimmed text onto its setter, matching names without
 * regard to case and ignoring unknown elements. parseAdsData then rejects the result unless it has
 * enough data or is marked no-banner. A parser error is kept and thrown only when the data is
 * insufficient, so a reply that breaks after the needed elements still succeeds.
 */
package ru.raltevio.android;

import android.util.Log;
import android.util.Xml;

import java.net.URISyntaxException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class RalteVioXmlParser {

	static final String TAG = "AdsXmlParser";
	static final boolean LOCAL_LOGV = false;

	/**
	 * Collects element text into one RalteVioData; the buffer is cleared after every end tag, so text
	 * from child elements and between tags goes to the next closing element.
	 */
	private static class RalteVioHandler extends DefaultHandler {

		/**
		 * Text collected since the last end tag.
		 */
		private StringBuilder builder;
		private RalteVioData data;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// A fresh data object for each document, so the result reflects only the latest parse.
			this.data = new RalteVioData();
			this.builder = new StringBuilder();
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			this.builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			// Trimming means an element holding only whitespace fails the length check below and
			// is skipped.
			String characters = builder.toString().trim();
			try {
				// The whole document was pre-escaped by prepareToParse, so one remaining level of
				// &amp; is undone here.
				characters = characters.replace("&amp;", "&");
				// Empty elements and the root are ignored, so an empty nobanner tag does not set
				// the flag; it needs some text inside.
				if (characters.length() >= 1 && !localName.equalsIgnoreCase(ROOT)) {
					if (localName.equalsIgnoreCase(NO_BANNER)) {
						data.setNoBanner(true);
					} else if (localName.equalsIgnoreCase(FLASH)) {
						data.setFlashBannerUrl(characters);
					} else if (localName.equalsIgnoreCase(ANIMATED_IMAGE)) {
						data.setAnimatedBannerUrl(characters);
					} else if (localName.equalsIgnoreCase(STATIC_IMAGE)) {
						data.setStaticBannerUrl(characters);
					} else if (localName.equalsIgnoreCase(EXP_FLASH)) {
						data.setExpFlashBannerUrl(characters);
					} else if (localName.equalsIgnoreCase(EXP_ANIM_IMAGE)) {
						data.setExpAnimatedBannerUrl(characters);
					} else if (localName.equalsIgnoreCase(EXP_STAT_IMAGE)) {
						data.setExpStaticBannerUrl(characters);
					} else if (localName.equalsIgnoreCase(CLICK_URL)) {
						data.setClickUrl(characters);
					} else if (localName.equalsIgnoreCase(LOAD_CONTROL)) {
						data.setLoadControlUrl(characters);
					} else if (localName.equalsIgnoreCase(EXPAND_CONTROL)) {
						data.setExpandControlUrl(characters);
					} else if (localName.equalsIgnoreCase(CLOSE_CONTROL)) {
						data.setCloseControlUrl(characters);
					} else if (localName.equalsIgnoreCase(TIMEOUT)) {
						data.setTimeout(characters);
					} else if (localName.equalsIgnoreCase(TIMER_TEXT)) {
						data.setTimerText(characters);
					} else if (localName.equalsIgnoreCase(BKG_COLOR)) {
						data.setBkgColor(characters);
					} else if (localName.equalsIgnoreCase(TEXT_COLOR)) {
						data.setTextColor(characters);
					} else if (localName.equalsIgnoreCase(HTML)) {
						data.setHtmlResource(characters);
					} else if (localName.equalsIgnoreCase(FSBANNER_WIDTH)) {
						// Non-numeric text makes Integer.valueOf throw, which is not caught here
						// and ends the parse; parseAdsData wraps it, keeping the data collected so
						// far.
						data.setFSBannerWidth(Integer.valueOf(characters));
					} else if (localName.equalsIgnoreCase(FSBANNER_HEIGHT)) {
						data.setFSBannerHeight(Integer.valueOf(characters));
					}

				}
			} catch (URISyntaxException e) {
				Log.d(TAG, "Ads XML contains malformed url:" + characters, e);
			}
			// Cleared after every end tag, including skipped and unknown ones, so one element's
			// text never carries into the next.
			builder.setLength(0);
		}

		public RalteVioData getData() {
			return data;
		}

		private static final String ROOT = "root";
		private static final String FSBANNER_WIDTH = "FSBannerWidth";
		private static final String FSBANNER_HEIGHT = "FSBannerHeight";
		private static final String NO_BANNER = "nobanner";
		private static final String FLASH = "AdFlash";
		private static final String STATIC_IMAGE = "AdImageStatic";
		private static final String ANIMATED_IMAGE = "AdImage";
		private static final String EXP_STAT_IMAGE = "ExpandedAdImageStatic";
		private static final String EXP_ANIM_IMAGE = "ExpandedAdImage";
		private static final String EXP_FLASH = "ExpandedAdFlash";
		private static final String CLICK_URL = "AdClickURL"; 
		private static final String LOAD_CONTROL = "LoadControl";
		private static final String EXPAND_CONTROL = "ExpandControl";
		private static final String CLOSE_CONTROL = "CloseControl";
		private static final String TIMEOUT = "TimeOut";
		private static final String TIMER_TEXT = "TimerText";
		private static final String BKG_COLOR = "BackgroundColor";
		private static final String TEXT_COLOR = "TextColor";
		private static final String HTML = "HTMLResource";
	}

	/**
	 * Any exception from the parser is stored rather than thrown, so the data gathered so far is
	 * still checked.
	 */
	public static RalteVioData parseAdsData(String xmlToParse) throws SAXException {
		RalteVioHandler handler = new RalteVioHandler();
		final String preparedForParsing = prepareToParse(xmlToParse);
		SAXException e = null;
		try {
			Xml.parse(preparedForParsing, handler);
		} catch (Exception pce) {
			e = new SAXException("Error parsing RalteVio XML.", pce);
		}
		final RalteVioData data = handler.getData();
		// Because && binds tighter than ||, this rejects null data, or data that lacks enough
		// content and is not marked no-banner. The stored parse error is thrown when there is one,
		// otherwise a generic message.
		if (data == null || !data.hasEnoughData() && !data.isNoBanner()) {
			throw e == null ? new SAXException("Received XML has not enough data.") : e;
		}
		return data;
	}

	/** Escapes ampersands that don't start a character reference, so the parser accepts them. */
	private static String prepareToParse(String xmlToParse) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < xmlToParse.length(); i++) {
			final char c = xmlToParse.charAt(i);
			// next is 0 at the end of the input, so a trailing & is escaped too.
			final char next = i + 1 == xmlToParse.length() ? 0 : xmlToParse.charAt(i + 1);
			// Named entities such as &lt; are escaped as well, becoming literal text; only numeric
			// references survive.
			if (c == '&' && next != '#') {
				// For example, "a&b" becomes "a&amp;b" and endElement restores "a&b"; an already
				// escaped &amp; becomes "&amp;amp;" and likewise ends as a single &.
				sb.append("&amp;");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
