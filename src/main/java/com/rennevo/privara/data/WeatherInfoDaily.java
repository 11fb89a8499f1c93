/*
 * Extends WeatherInfo with a second temperature and a second time-of-day value, each stored and
 * returned as a plain int through its own getter and setter.
 */
package com.rennevo.privara.data;

public class WeatherInfoDaily extends WeatherInfo {

    private int mTemperature2;
    private int mTimeOfDay2;

    public WeatherInfoDaily() {
    }

    public int getTemperature2() {
        return this.mTemperature2;
    }

    public void setTemperature2(int mTemperature2) {
        this.mTemperature2 = mTemperature2;
    }

    public int getTimeOfDay2() {
        return this.mTimeOfDay2;
    }

    public void setTimeOfDay2(int timeOfDay2) {
        this.mTimeOfDay2 = timeOfDay2;
    }

}
