/*
 * Wraps one or two WeatherInfo objects for display and marks whether the pair is combined. The
 * combined flag is set only by the two-argument constructor. The actual flag, image key and cached
 * date and temperature strings all start unset and are filled in by callers through the setters.
 */
package com.rennevo.privara.data;

public class WeatherDisplayInfo {
    private WeatherInfo mWeatherInfo;
    private WeatherInfo mWeatherInfo2;
    private boolean mIsCombined = false;
    private boolean mIsActual = false;
    private String mWeatherImageKey = null;

    /**
     * Cached display strings stay null until their setters are called, so callers must handle
     * null.
     */
    private String mCachedDate = null;
    private CharSequence mCachedTemperature = null;

    /**
     * Leaves both WeatherInfo references null and the combined flag false.
     */
    public WeatherDisplayInfo() {
    }

    public WeatherDisplayInfo(WeatherInfo mainInfo) {
        this.mWeatherInfo = mainInfo;
        this.mIsCombined = false;
        this.mWeatherImageKey = null;
    }

    public WeatherDisplayInfo(WeatherInfo mainInfo, WeatherInfo secondInfo) {
        this.mWeatherInfo = mainInfo;
        this.mWeatherInfo2 = secondInfo;
        this.mIsCombined = true;
        this.mWeatherImageKey = null;
    }

    public WeatherInfo getmWeatherInfo() {
        return this.mWeatherInfo;
    }

    public WeatherInfo getmWeatherInfo2() {
        return this.mWeatherInfo2;
    }

    public boolean isCombined() {
        return this.mIsCombined;
    }

    public boolean isActual() {
        return this.mIsActual;
    }

    public void setActual(boolean mIsActual) {
        this.mIsActual = mIsActual;
    }

    public String getWeatherImageKey() {
        return mWeatherImageKey;
    }

    public void setWeatherImageKey(String mWeatherImageKey) {
        this.mWeatherImageKey = mWeatherImageKey;
    }

    public String getCachedDateString() {
        return mCachedDate;
    }

    public void setCachedDateString(String mCachedDate) {
        this.mCachedDate = mCachedDate;
    }

    public CharSequence getCachedTempString() {
        return mCachedTemperature;
    }

    /**
     * Takes a String but the getter returns it as a CharSequence.
     */
    public void setCachedTempString(String mCachedTemperature) {
        this.mCachedTemperature = mCachedTemperature;
    }

}
