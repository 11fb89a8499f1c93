/*
 * Builds a WeatherInfoResponse from forecast XML through SAX callbacks. Each GetHHForecastResult
 * opens a LocationWeatherInfo from its cityid and cityName attributes. A nested HHWeather or
 * HHForecast fills a WeatherInfo, which is added as actual weather or as a forecast when it
 * closes. A sunInfoResult fills a SunInfo that is attached to the city. Leaf text is collected in
 * a buffer that is cleared at each start tag and converted on the closing tag. Integers go through
 * parseIntSafe, so bad numbers become defaults instead of ending the parse. The three objects
 * under construction are set to null when they close, and the time tag relies on that to pick its
 * date format.
 */
package com.rennevo.privara.xml;

import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.data.SunInfo;
import com.rennevo.privara.data.WeatherInfo;
import com.rennevo.privara.server.errors.PrivaraError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WeatherInfoResponseXmlHandler extends PrivaraXmlHandler {

    static final private String ERROR_CODE_TAG = "errorCode";
    static final private String ERROR_MESSAGE_TAG = "errorMessage";
    /**
     * GetHHForecastResult, HHWeather, HHForecast and sunInfoResult are containers that create
     * objects in startElement; the other tags are leaves read in endElement.
     */
    static final private String HHFORECAST_RESULT_TAG = "GetHHForecastResult";
    static final private String HHFORECAST_TAG = "HHForecast";
    static final private String HHWEATHER_TAG = "HHWeather";
    static final private String SUNINFORESULT_TAG = "sunInfoResult";
    /**
     * cityName and cityid are read as attributes of GetHHForecastResult, not as child elements.
     */
    static final private String CITYNAME_TAG = "cityName";
    static final private String CITYID_TAG = "cityid";
    static final private String TIME_TAG = "time";
    static final private String TOD_TAG = "tod";
    static final private String HUMIDITY_TAG = "humidity";
    static final private String T_TAG = "t";
    static final private String T_MIN_TAG = "tmin";
    static final private String T_MAX_TAG = "tmax";
    static final private String P_TAG = "p";
    static final private String CL_TAG = "cl";
    static final private String PRC_TAG = "prc";
    static final private String PRCT_TAG = "prct";
    static final private String DD_TAG = "dd";
    static final private String FF_TAG = "ff";
    static final private String ST_TAG = "st";
    static final private String PH_TAG = "ph";
    static final private String GRADE_TAG = "grade";
    static final private String FULLDESC_TAG = "fullDesc";
    static final private String SHORTDESC_TAG = "shortDesc";
    static final private String RISEOFFSET_TAG = "riseMinutesOffset";
    static final private String SETOFFSET_TAG = "setMinutesOffset";
    static final private String DURATION_TAG = "durationMinutes";
    static final private String OFFSET_TAG = "offset";



    private StringBuilder mBuilder;
    private WeatherInfoResponse mResponse;

    /**
     * Each of these is non-null only between its own opening and closing tags, and endElement uses
     * that to route leaf values.
     */
    private LocationWeatherInfo mCityInfo = null;
    private WeatherInfo mWeatherInfo = null;
    private SunInfo mSunInfo = null;
    

    public WeatherInfoResponseXmlHandler() {
        
        // The formatters are static, so every new handler sets GMT again on the same shared
        // instances.
        mTimeFormatForecast.setTimeZone(TimeZone.getTimeZone("GMT"));
        mTimeFormatSun.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    
    /**
     * Forecast times carry date and time of day, while sun data carries only a date; both are read
     * as GMT.
     */
    static final private SimpleDateFormat mTimeFormatForecast = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final private SimpleDateFormat mTimeFormatSun = new SimpleDateFormat("yyyy-MM-dd");



    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);

        // Text arriving in several chunks is appended so the whole element text is kept.
        mBuilder.append(ch, start, length);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        mBuilder = new StringBuilder();
        mResponse = new WeatherInfoResponse();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if(localName.equalsIgnoreCase(HHFORECAST_RESULT_TAG)){
            // A missing attribute (null) or a non-numeric one both give city id 0, because
            // parseInt throws NumberFormatException in either case.
            int cid = parseIntSafe(attributes.getValue(CITYID_TAG), 0);
            
            String cname = attributes.getValue(CITYNAME_TAG);
            
            mCityInfo = new LocationWeatherInfo();
            mCityInfo.setCityId(cid);
            mCityInfo.setCityName(cname);
            
        } else if(localName.equalsIgnoreCase(HHWEATHER_TAG)){
            // HHWeather and HHForecast build the same kind of object; only the closing tag decides
            // which list it joins.
            mWeatherInfo = new WeatherInfo();
        
        } else if(localName.equalsIgnoreCase(HHFORECAST_TAG)){            
            mWeatherInfo = new WeatherInfo();
            
        } else if (localName.equalsIgnoreCase(SUNINFORESULT_TAG) ) {
            
            mSunInfo = new SunInfo();
        }
        
        // Cleared at every opening tag, so endElement reads only the text of the element that is
        // closing.
        mBuilder = new StringBuilder();
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase(ERROR_CODE_TAG)) {
            // A non-numeric errorCode is recorded as PRIVARA_INTERNAL_ERROR instead of aborting
            // the parse.
            int code =  parseIntSafe(mBuilder.toString(), PrivaraError.PRIVARA_INTERNAL_ERROR);
            mResponse.setErrorCode(code);
        } else if (localName.equalsIgnoreCase(ERROR_MESSAGE_TAG)) {
            mResponse.setErrorMessage(mBuilder.toString());
        } else if (localName.equalsIgnoreCase(TIME_TAG)) {
            
            String timeStampStr = mBuilder.toString();
            
            // If parsing fails, the value stays 0 and the stored time becomes Date(0), the epoch.
            long timeStamp = 0;
            
            // An open WeatherInfo takes precedence over an open SunInfo. When neither is open, a
            // time element is ignored.
            if (mWeatherInfo != null) {

                try {
                    timeStamp = mTimeFormatForecast.parse(timeStampStr).getTime();
                    
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                
                mWeatherInfo.setTime(new Date(timeStamp));
                
            } else if (mSunInfo != null) {
                
                try {
                    timeStamp = mTimeFormatSun.parse(timeStampStr).getTime();
                    
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                
                mSunInfo.setTime(new Date(timeStamp));
            }

        } else if (localName.equalsIgnoreCase(TOD_TAG)) {

        	// This leaf and the ones after it up to shortDesc assume an open HHWeather or
        	// HHForecast.
        	mWeatherInfo.setTimeOfDay(parseIntSafe(mBuilder.toString(), 0));
        
        } else if (localName.equalsIgnoreCase(T_TAG)) {
            
            mWeatherInfo.setTemperature(parseIntSafe(mBuilder.toString(), 0));
        
        } else if (localName.equalsIgnoreCase(T_MIN_TAG)) {
            
            // tmin and tmax fall back to -9999 rather than 0, so an unreadable value stays
            // distinguishable from a real reading of zero.
            mWeatherInfo.setTemperatureMin(parseIntSafe(mBuilder.toString(), -9999));
        
        } else if (localName.equalsIgnoreCase(T_MAX_TAG)) {
            
            mWeatherInfo.setTemperatureMax(parseIntSafe(mBuilder.toString(), -9999));
        
        } else if (localName.equalsIgnoreCase(P_TAG)) {
            
            mWeatherInfo.setPressure(parseIntSafe(mBuilder.toString(), 0));
        
        } else if (localName.equalsIgnoreCase(CL_TAG)) {
            
            mWeatherInfo.setClouds(parseIntSafe(mBuilder.toString(), 0));
        
        } else if (localName.equalsIgnoreCase(PRC_TAG)) {
            
            mWeatherInfo.setPrecipitation(parseIntSafe(mBuilder.toString(), 0));
        
        } else if (localName.equalsIgnoreCase(PRCT_TAG)) {
            
            mWeatherInfo.setPrecipitationType(parseIntSafe(mBuilder.toString(), 0));
        
        } else if (localName.equalsIgnoreCase(DD_TAG)) {
            
            mWeatherInfo.setWindDirection(parseIntSafe(mBuilder.toString(), 0));
        
        } else if (localName.equalsIgnoreCase(FF_TAG)) {
            
            mWeatherInfo.setWindSpeed(parseIntSafe(mBuilder.toString(), 0));
        
        } else if (localName.equalsIgnoreCase(ST_TAG)) {
            
            mWeatherInfo.setStorm(parseIntSafe(mBuilder.toString(), 0));
        
        } else if (localName.equalsIgnoreCase(PH_TAG)) {
            
            mWeatherInfo.setCurrentWeatherCode(parseIntSafe(mBuilder.toString(), 0));
        
        } else if (localName.equalsIgnoreCase(HUMIDITY_TAG)) {
        	
        	mWeatherInfo.setHumidity(parseIntSafe(mBuilder.toString(), 0));
         
        } else if (localName.equalsIgnoreCase(GRADE_TAG)) {
        	
        	mWeatherInfo.setGrade(parseIntSafe(mBuilder.toString(), 0));
         
        } else if (localName.equalsIgnoreCase(FULLDESC_TAG)) {
        	
        	mWeatherInfo.setFullDesc(mBuilder.toString());
         
        } else if (localName.equalsIgnoreCase(SHORTDESC_TAG)) {

        	mWeatherInfo.setShortDesc(mBuilder.toString());
          
        } else if (localName.equalsIgnoreCase(HHWEATHER_TAG)) {

        	// Clearing mWeatherInfo after it is added lets a later time tag go to the sun info, or
        	// be ignored.
        	mCityInfo.addActualWeather(mWeatherInfo);
            mWeatherInfo = null;
            
        } else if (localName.equalsIgnoreCase(HHFORECAST_TAG)) {
        	
        	// Forecast entries keep document order because each one is appended when it closes.
        	mCityInfo.addForecast(mWeatherInfo);
            mWeatherInfo = null;
            
        } else if (localName.equalsIgnoreCase(HHFORECAST_RESULT_TAG)) {
            
            // Any sunInfoResult for this city must close before this point, since it is added
            // through mCityInfo.
            mResponse.addCityData(mCityInfo);
            mCityInfo = null;
            
        } else if (localName.equalsIgnoreCase(RISEOFFSET_TAG)) {
        	
            // The sun fields from here to offset need an open sunInfoResult.
            mSunInfo.setRiseMinutesOffset(parseIntSafe(mBuilder.toString(), 0));
            
        } else if (localName.equalsIgnoreCase(SETOFFSET_TAG)) {

            mSunInfo.setSetMinutesOffset(parseIntSafe(mBuilder.toString(), 0));

        } else if (localName.equalsIgnoreCase(DURATION_TAG)) {

            mSunInfo.setDayDurationMinutes(parseIntSafe(mBuilder.toString(), 0));

        } else if (localName.equalsIgnoreCase(OFFSET_TAG)) {
        	
            mSunInfo.setTimezoneOffset(parseIntSafe(mBuilder.toString(), 0));
            
        } else if (localName.equalsIgnoreCase(SUNINFORESULT_TAG)) {
            
            // The sun data is attached to the enclosing city, so sunInfoResult must be nested
            // inside a GetHHForecastResult.
            mCityInfo.addSunInfoData(mSunInfo);
            mSunInfo = null;
            
        }
    }

    /**
     * Returns the alternative for null, empty, non-numeric or out-of-range text. For example, "12"
     * gives 12, "-4" gives -4, while "12.5" and " 3" give the alternative, because parseInt does
     * not trim or accept decimals.
     */
    private int parseIntSafe(String value, int alternative) {
         
        int val;
        
        try {
            val = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            val = alternative;
        }
        
        return val;
    }

    /**
     * Holds a result only after startDocument has run; each parse replaces it with a fresh
     * response.
     */
    @Override
    public WeatherInfoResponse getResponse() {
        return mResponse;
    }


}
