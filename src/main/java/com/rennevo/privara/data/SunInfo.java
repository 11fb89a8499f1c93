/*
 * Holds one day's sun data: a date, sunrise and sunset as minute counts, the day length in minutes
 * and a timezone offset. The getters and setters expose these fields as they are. The formatting
 * methods turn the minute counts into display text. encode and decode convert the five fields to
 * and from a JSONObject using the shared key constants, so decode can read back what encode wrote.
 */
package com.rennevo.privara.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SunInfo {
    /**
     * encode and decode both use these keys, so renaming one stops decode from reading objects
     * encoded under the old key.
     */
    public static final String SUNINFO_DATE = "date";
    public static final String SUNINFO_RISE = "rise";
    public static final String SUNINFO_SET = "set";
    public static final String SUNINFO_DAYDURATION = "dayduration";
    public static final String SUNINFO_TIMEZONE = "timezone";

    /**
     * Null until setTime or decode is called, and encode reads it without a check, so it must be
     * set before encoding.
     */
    private Date mTime;
    private int mRiseMinutesOffset;
    private int mSetMinutesOffset;
    private int mDayDurationMinutes;
    private int mTimezoneOffset;

    public SunInfo() {
    }

    public Date getTime() {
        return this.mTime;
    }

    public void setTime(Date time) {
        this.mTime = time;
    }

    public int getRiseMinutesOffset() {
        return this.mRiseMinutesOffset;
    }

    public void setRiseMinutesOffset(int mRiseMinutesOffset) {
        this.mRiseMinutesOffset = mRiseMinutesOffset;
    }

    public int getSetMinutesOffset() {
        return this.mSetMinutesOffset;
    }

    public void setSetMinutesOffset(int mSetMinutesOffset) {
        this.mSetMinutesOffset = mSetMinutesOffset;
    }

    public int getDayDurationMinutes() {
        return this.mDayDurationMinutes;
    }

    public void setDayDurationMinutes(int mDayDurationMinutes) {
        this.mDayDurationMinutes = mDayDurationMinutes;
    }

    public int getTimezoneOffset() {
        return this.mTimezoneOffset;
    }

    public void setTimezoneOffset(int mTimezoneOffset) {
        this.mTimezoneOffset = mTimezoneOffset;
    }

    public String getFormattedRise() {
        // Integer division and remainder split the minute count, e.g. 425 gives hours 7 and
        // minutes 5.
        int hours = this.mRiseMinutesOffset / 60;
        int minutes = this.mRiseMinutesOffset % 60;
        String mins;
        // Only the minutes are zero-padded, so 425 becomes "7:05" and 390 becomes "6:30", while
        // hours are never padded.
        if (minutes < 10)
            mins = "0" + String.valueOf(minutes);
        else
            mins = String.valueOf(minutes);
        return String.valueOf(hours) + ":" + mins;
    }

    public String getFormattedSet() {
        int hours = this.mSetMinutesOffset / 60;
        int minutes = this.mSetMinutesOffset % 60;
        String mins;
        if (minutes < 10)
            mins = "0" + String.valueOf(minutes);
        else
            mins = String.valueOf(minutes);
        return String.valueOf(hours) + ":" + mins;
    }

    /**
     * The unit words come from the caller and the minutes are not padded, e.g. 750 with "h" and
     * "min" gives "12 h 30 min".
     */
    public String getFormattedDuration(String hoursStr, String minutesStr) {
        int hours = this.mDayDurationMinutes / 60;
        int minutes = this.mDayDurationMinutes % 60;
        return String.valueOf(hours) + " " + hoursStr + " " + String.valueOf(minutes) + " " + minutesStr;
    }

    public JSONObject encode() throws JSONException {
        JSONObject p = new JSONObject();

        // The date is stored as epoch milliseconds from Date.getTime, which decode turns back into
        // a Date with getLong.
        p.put(SUNINFO_DATE, this.mTime.getTime());
        p.put(SUNINFO_RISE, this.mRiseMinutesOffset);
        p.put(SUNINFO_SET, this.mSetMinutesOffset);
        p.put(SUNINFO_DAYDURATION, this.mDayDurationMinutes);
        p.put(SUNINFO_TIMEZONE, this.mTimezoneOffset);

        return p;
    }

    public void decode(JSONObject p) throws JSONException {
        // Fields are assigned in order, so if a later key is missing or has the wrong type, the
        // JSONException leaves the earlier fields already overwritten.
        this.mTime = new Date(p.getLong(SUNINFO_DATE));
        this.mRiseMinutesOffset = p.getInt(SUNINFO_RISE);
        this.mSetMinutesOffset = p.getInt(SUNINFO_SET);
        this.mDayDurationMinutes = p.getInt(SUNINFO_DAYDURATION);
        this.mTimezoneOffset = p.getInt(SUNINFO_TIMEZONE);
    }
}
