package com.rennevo.privara.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One weather record of the PrivaRa service: the current weather or a forecast entry. -9999 in the
 * minimum or maximum temperature means the value is unknown. The keys are shared by encode and
 * decode.
 */
public class WeatherInfo {
    public static final String WEATHERINFO_TIME = "time";
    public static final String WEATHERINFO_TIMEOFDAY = "tod";
    public static final String WEATHERINFO_TEMPERATURE = "t";
    public static final String WEATHERINFO_TEMPERATUREMIN = "tmin";
    public static final String WEATHERINFO_TEMPERATUREMAX = "tmax";
    public static final String WEATHERINFO_PRESSURE = "p";
    public static final String WEATHERINFO_CLOUDS = "cl";
    public static final String WEATHERINFO_PRECIPITATION = "prc";
    public static final String WEATHERINFO_PRECIPITATIONTYPE = "prct";
    public static final String WEATHERINFO_WINDDIRECTION = "dd";
    public static final String WEATHERINFO_WINDSPEED = "ff";
    public static final String WEATHERINFO_STORM = "st";
    public static final String WEATHERINFO_WEATHERCODE = "ph";
    public static final String WEATHERINFO_HUMIDITY = "humidity";
    public static final String WEATHERINFO_GRADE = "grade";
    public static final String WEATHERINFO_FULLDESC = "full_desc";
    public static final String WEATHERINFO_SHORTDESC = "short_desc";

    private Date mTime;
    private int mTimeOfDay;
    private int mTemperature;
    private int mTemperatureMin = -9999;
    private int mTemperatureMax = -9999;
    private int mPressure;
    private int mClouds;
    private int mPrecipitation;
    private int mPrecipitationType;
    private int mWindDirection;
    private int mWindSpeed;
    private int mStorm;
    private int mCurrentWeatherCode;
    private int mHumidity;
    private int mGrade;
    private String mFullDesc;
    private String mShortDesc;

    public WeatherInfo() {
    }

    public Date getTime() {
        return this.mTime;
    }

    public void setTime(Date time) {
        this.mTime = time;
    }

    public int getTimeOfDay() {
        return this.mTimeOfDay;
    }

    public void setTimeOfDay(int timeOfDay) {
        this.mTimeOfDay = timeOfDay;
    }

    public int getTemperature() {
        return this.mTemperature;
    }

    public void setTemperature(int temperature) {
        this.mTemperature = temperature;
    }

    public int getTemperatureMin() {
        return this.mTemperatureMin;
    }

    public void setTemperatureMin(int temperatureMin) {
        this.mTemperatureMin = temperatureMin;
    }

    public int getTemperatureMax() {
        return this.mTemperatureMax;
    }

    public void setTemperatureMax(int temperatureMax) {
        this.mTemperatureMax = temperatureMax;
    }

    public int getPressure() {
        return this.mPressure;
    }

    public void setPressure(int pressure) {
        this.mPressure = pressure;
    }

    public int getClouds() {
        return this.mClouds;
    }

    public void setClouds(int clouds) {
        this.mClouds = clouds;
    }

    public int getPrecipitation() {
        return this.mPrecipitation;
    }

    public void setPrecipitation(int precipitation) {
        this.mPrecipitation = precipitation;
    }

    public int getPrecipitationType() {
        return this.mPrecipitationType;
    }

    public void setPrecipitationType(int precipitationType) {
        this.mPrecipitationType = precipitationType;
    }

    public int getWindDirection() {
        return this.mWindDirection;
    }

    public void setWindDirection(int windDirection) {
        this.mWindDirection = windDirection;
    }

    public int getWindSpeed() {
        return this.mWindSpeed;
    }

    public void setWindSpeed(int windSpeed) {
        this.mWindSpeed = windSpeed;
    }

    public int getStorm() {
        return this.mStorm;
    }

    public void setStorm(int storm) {
        this.mStorm = storm;
    }

    public int getCurrentWeatherCode() {
        return this.mCurrentWeatherCode;
    }

    public void setCurrentWeatherCode(int currentWeatherCode) {
        this.mCurrentWeatherCode = currentWeatherCode;
    }

    public int getHumidity() {
        return this.mHumidity;
    }

    public void setHumidity(int humidity) {
        this.mHumidity = humidity;
    }

    public int getGrade() {
        return this.mGrade;
    }

    public void setGrade(int grade) {
        this.mGrade = grade;
    }

    public String getFullDesc() {
        return this.mFullDesc;
    }

    public void setFullDesc(String fullDesc) {
        this.mFullDesc = fullDesc;
    }

    public String getShortDesc() {
        return this.mShortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.mShortDesc = shortDesc;
    }

    public JSONObject encode() throws JSONException {
        JSONObject p = new JSONObject();

        // Throws NullPointerException if no time has been set. A null description is left out and
        // decode reads it back as null.
        p.put(WEATHERINFO_TIME, this.mTime.getTime());
        p.put(WEATHERINFO_TIMEOFDAY, this.mTimeOfDay);
        p.put(WEATHERINFO_TEMPERATURE, this.mTemperature);
        p.put(WEATHERINFO_TEMPERATUREMIN, this.mTemperatureMin);
        p.put(WEATHERINFO_TEMPERATUREMAX, this.mTemperatureMax);
        p.put(WEATHERINFO_PRESSURE, this.mPressure);
        p.put(WEATHERINFO_CLOUDS, this.mClouds);
        p.put(WEATHERINFO_PRECIPITATION, this.mPrecipitation);
        p.put(WEATHERINFO_PRECIPITATIONTYPE, this.mPrecipitationType);
        p.put(WEATHERINFO_WINDDIRECTION, this.mWindDirection);
        p.put(WEATHERINFO_WINDSPEED, this.mWindSpeed);
        p.put(WEATHERINFO_STORM, this.mStorm);
        p.put(WEATHERINFO_WEATHERCODE, this.mCurrentWeatherCode);
        p.put(WEATHERINFO_HUMIDITY, this.mHumidity);
        p.put(WEATHERINFO_GRADE, this.mGrade);
        p.put(WEATHERINFO_FULLDESC, this.mFullDesc);
        p.put(WEATHERINFO_SHORTDESC, this.mShortDesc);

        return p;
    }

    public void decode(JSONObject p) throws JSONException {
        // Every numeric key must be present or getLong and getInt throw JSONException.
        this.mTime = new Date(p.getLong(WEATHERINFO_TIME));
        this.mTimeOfDay = p.getInt(WEATHERINFO_TIMEOFDAY);
        this.mTemperature = p.getInt(WEATHERINFO_TEMPERATURE);
        this.mTemperatureMin = p.getInt(WEATHERINFO_TEMPERATUREMIN);
        this.mTemperatureMax = p.getInt(WEATHERINFO_TEMPERATUREMAX);
        this.mPressure = p.getInt(WEATHERINFO_PRESSURE);
        this.mClouds = p.getInt(WEATHERINFO_CLOUDS);
        this.mPrecipitation = p.getInt(WEATHERINFO_PRECIPITATION);
        this.mPrecipitationType = p.getInt(WEATHERINFO_PRECIPITATIONTYPE);
        this.mWindDirection = p.getInt(WEATHERINFO_WINDDIRECTION);
        this.mWindSpeed = p.getInt(WEATHERINFO_WINDSPEED);
        this.mStorm = p.getInt(WEATHERINFO_STORM);
        this.mCurrentWeatherCode = p.getInt(WEATHERINFO_WEATHERCODE);
        this.mHumidity = p.getInt(WEATHERINFO_HUMIDITY);
        this.mGrade = p.getInt(WEATHERINFO_GRADE);
        this.mFullDesc = p.optString(WEATHERINFO_FULLDESC, null);
        this.mShortDesc = p.optString(WEATHERINFO_SHORTDESC, null);
    }
}
