package com.rennevo.privara.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.privara.client.R;
import com.rennevo.privara.server.errors.PrivaraError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Common utility class. Methods are mostly helper ones.
 */
public final class CommonUtils {

    /**
     * Get text message from Error code
     * @param errorCode error
     * @return string error message
     */
    public static String mapErrorCode(int errorCode, Resources resources) {
        // Codes 7 and 8 both map to the no-connection message; any code outside 1..8, including 0
        // and negatives, falls to the unknown-error text.
        String errorMsg;
        switch (errorCode) {

            case PrivaraError.PRIVARA_BAD_SERIAL:
                errorMsg = resources.getString(R.string.error_badserial);
                break;
            case PrivaraError.PRIVARA_WRONG_INPUT_DATA:
                errorMsg = resources.getString(R.string.error_wronginputdata);
                break;
            case PrivaraError.PRIVARA_WRONG_LANGUAGE_PROVIDED:
                errorMsg = resources.getString(R.string.error_wronglanguageprovider);
                break;
            case PrivaraError.PRIVARA_DATA_NOT_FOUND:
                errorMsg = resources.getString(R.string.error_datanotfound);
                break;
            case PrivaraError.PRIVARA_INTERNAL_ERROR:
                errorMsg = resources.getString(R.string.error_internalerror);
                break;
            case PrivaraError.PRIVARA_BAD_HASH:
                errorMsg = resources.getString(R.string.error_badhash);
                break;
            case PrivaraError.PRIVARA_CLIENT_ERROR:
                errorMsg = resources.getString(R.string.error_noconnection);
                break;
            case PrivaraError.PRIVARA_NO_CONNECTION_ERROR:
                errorMsg = resources.getString(R.string.error_noconnection);
                break;
            default:
                errorMsg = resources.getString(R.string.error_unknown);
                break;

        }

        return errorMsg;
    }

    /**
     * Get the name of the day of the week by date
     * @param isShort true for the short day name, false for the long one
     */
    public static String getDayOfWeek(Context context, Date date, boolean isShort) {

        // The "EE" pattern usually yields a day name, but some locales may produce digits; parsing
        // decides which path runs.
        SimpleDateFormat simpleDateFormatNumber = new SimpleDateFormat("EE", PreferencesManager.getApplicationLocale());
        SimpleDateFormat simpleDateFormatText = new SimpleDateFormat("EEEE", PreferencesManager.getApplicationLocale());
        // GMT keeps the weekday fixed to the stored date regardless of device time zone, so a
        // midnight-GMT date never shifts to the previous day.
        simpleDateFormatNumber.setTimeZone(TimeZone.getTimeZone("GMT"));
        simpleDateFormatText.setTimeZone(TimeZone.getTimeZone("GMT"));

        String result = simpleDateFormatNumber.format(date);

        int day;
        String[] days;

        try {
            // A numeric result is treated as 1-based and indexed into the resource array, so day 1
            // maps to element 0.
            day = Integer.parseInt(result);

            if(!isShort) {
                days = context.getResources().getStringArray(R.array.day_of_week_long);
            } else {
                days = context.getResources().getStringArray(R.array.day_of_week_short);
            }

        } catch (NumberFormatException e) {
            //the formatter returned the name of the day instead of a number. In that case process string and exit
            if(isShort) {
                // Only the first character is capitalized; an empty formatter result would throw
                // here.
                return result.substring(0, 1).toUpperCase() + result.substring(1);
            } else {
                result = simpleDateFormatText.format(date);
                return result.substring(0, 1).toUpperCase() + result.substring(1);
            }
        }

        // The resource arrays must have at least as many entries as the largest number the
        // formatter returns, or this index overflows.
        return days[day - 1];
    }

    /**
     * Get Month Name in localized format by date
     */
    public static String getMonth(Context context, Date date) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM", PreferencesManager.getApplicationLocale());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String s =  simpleDateFormat.format(date);

        int month;
        String[] months;

        try {
            // Same rule as for days: a numeric month is 1-based, so "3" selects months[2]; a text
            // month is returned as formatted.
            month = Integer.parseInt(s);
            months = context.getResources().getStringArray(R.array.months);

        } catch (NumberFormatException e) {
            return s;
        }

        return months[month - 1];
    }

    /**
     * Convert temperature according to user preferences
     * @param temp in Celsius
     * @return temperature in Fahrenheit if selected by user, otherwise unchanged
     */
    public static int convertTemperature(int temp) {

        // Unit 1 means Fahrenheit; any other value leaves Celsius. Example: 20 becomes round(36 +
        // 32) = 68.
        if (PreferencesManager.getTemperatureUnits() == PreferencesManager.TEMPERATURE_UNITS_FAHRENHEIT) {
            temp = (int) Math.round(1.8 * temp + 32);
        }
        return temp;
    }

    /**
     * Convert pressure according to user preferences
     * @param pressure pressure value
     */
    public static double convertPressure(int pressure) {

        double result = pressure;

        switch (PreferencesManager.getPressureUnits()) {

            case PreferencesManager.PRESSURE_UNITS_INHG:
                // Rounds to tenths: 760 gives round(299.2) / 10 = 29.9.
                result = Math.round(0.393700787 * result) / 10d;
                break;
            case PreferencesManager.PRESSURE_UNITS_KPA:
                // Dividing by 10 and multiplying back gives a whole number: 760 gives
                // round(1013.25) = 1013.
                result = Math.round(1.3332199999999998 * result) / 10d * 10d;
                break;
            case PreferencesManager.PRESSURE_UNITS_ATM:
                // Rounds to thousandths: 760 gives round(999.997) / 1000 = 1.0.
                result = Math.round(1.315786 * result) / 1000d;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * @param speed in m/sec
     * @return speed according to user preferences
     */
    public static double convertSpeed(int speed) {

        double result = speed;

        switch (PreferencesManager.getSpeedUnits()) {

            case PreferencesManager.SPEED_UNITS_MPH:
                // Each multiplier is ten times the unit factor, so the shared division by 10 below
                // leaves one decimal: 5 with case 2 gives 180 / 10 = 18.0.
                result = Math.round(22.369362920544023 * result);
                break;
            case PreferencesManager.SPEED_UNITS_KMH:
                result = Math.round(36 * result);
                break;
            case PreferencesManager.SPEED_UNITS_KN:
                result = Math.round(19.43844660375349 * result);
                break;
            default:
                // Returns here so the unconverted value skips the division by 10.
                return result;
        }

        result = result/10d;
        return result;
    }

    /**
     * Picks one of three plural forms from the resource array by the last digit; the array needs
     * at least three entries.
     */
    public static String getMinutesString(Context context, long minutes) {
        return getPluralForm(context.getResources().getStringArray(R.array.minutes), minutes);
    }

    /**
     * Same three-form rule as the minutes variant, applied to the hours array.
     */
    public static String getHoursString(Context context, long hours) {
        return getPluralForm(context.getResources().getStringArray(R.array.hours), hours);
    }

    /**
     * Same three-form rule as above, applied to the days array.
     */
    public static String getDaysString(Context context, long days) {
        return getPluralForm(context.getResources().getStringArray(R.array.days), days);
    }

    /**
     * The three-form rule of the minutes, hours and days words: the first form for a count ending
     * in 1, the second for one ending in 2 to 4, the third for the rest.
     */
    private static String getPluralForm(String[] forms, long count) {

        long number_units = count % 10;

        // Counts ending in 11 to 14 (11, 12, 111, ...) take the third form.
        if (number_units == 1 && count % 100 != 11) {
            return forms[0];
        }

        if (number_units >= 2 && number_units <= 4 && (count % 100 < 12 || count % 100 > 14)) {
            return forms[1];
        }

        return forms[2];
    }

    /**
     * Detect the color for the temperature
     * @param context current context
     * @param min temperature value
     * @return RGB
     */
    public static int getColorForTemp(Context context, int min) {

        // Below zero is cold, above zero warm, and zero itself takes temp_zero.
        if(min < 0) {
            return context.getResources().getColor(R.color.temp_cold);
        } else if (min > 0) {
            return context.getResources().getColor(R.color.temp_warm);
        } else {
            return context.getResources().getColor(R.color.temp_zero);
        }
    }

    /**
     * Build link to privara with parameters appended
     * @param pointHash id of selected point
     * @return ready to use url
     */
    public static String getPrivaraUrl(int pointHash) {

        String languagePrefix;
        // Language code 1 maps to the "ru" domain, 2 to "ua", anything else to "com".
        if(PreferencesManager.getLanguageCode() == PreferencesManager.LANGUAGE_CODE_RU){
            languagePrefix = "ru";
        } else if(PreferencesManager.getLanguageCode() == PreferencesManager.LANGUAGE_CODE_UK){
            languagePrefix = "ua";
        } else {
            languagePrefix = "com";
        }

        // Zero or negative hashes fall back to the site root without a city page.
        if(pointHash > 0) {
            return "https://www.privara." + languagePrefix + "/city/weekly/" + String.valueOf(pointHash) + "/?ref=android";
        } else {
            return "https://www.privara." + languagePrefix;
        }
    }

    /**
     * Get wind Direction antialised arrow
     *
     * @param code wind direction code
     */
    public static String getWindDirectionArrow(int code) {

        String arrow = new String();

        // Samsung devices from API 17 use the double-stroke arrow variants; other devices use
        // single arrows.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.BRAND.equalsIgnoreCase("samsung")) {

            //for new samsung - antialised arrows
            switch (code) {
                case 1:
                    arrow = "\u21d3";
                    break;
                case 2:
                    arrow = "\u21d9";
                    break;
                case 3:
                    arrow = "\u21d0";
                    break;
                case 4:
                    arrow = "\u21d6";
                    break;
                case 5:
                    arrow = "\u21d1";
                    break;
                case 6:
                    arrow = "\u21d7";
                    break;
                case 7:
                    arrow = "\u21d2";
                    break;
                case 8:
                    arrow = "\u21d8";
                    break;
                // Unknown codes, including 0, return an empty string.
                default:
                    break;
            }
        } else {

            switch (code) {
                case 1:
                    arrow = "\u2193";
                    break;
                case 2:
                    arrow = "\u2199";
                    break;
                case 3:
                    arrow = "\u2190";
                    break;
                case 4:
                    arrow = "\u2196";
                    break;
                case 5:
                    arrow = "\u2191";
                    break;
                case 6:
                    arrow = "\u2197";
                    break;
                case 7:
                    arrow = "\u2192";
                    break;
                case 8:
                    arrow = "\u2198";
                    break;
                default:
                    break;
            }
        }

        return arrow;
    }

    /**
     * @return screen diagonal in inches
     */
    public static float getDisplaySize(Context context) {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wi = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wi.getDefaultDisplay().getMetrics(metrics);

        // Physical size in inches per axis; xdpi and ydpi may differ. Example: 1080 px at 480 dpi
        // gives 2.25 in.
        float widthInches = (float)metrics.widthPixels/metrics.xdpi;
        float heightInches = (float)metrics.heightPixels/metrics.ydpi;

        return (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);
    }

    /**
     * @param temp in Celsius
     * @return formated temperature
     */
    public static String getFormatedTemperature(int temp) {

        temp = convertTemperature(temp);

        return tempToStr(temp);
    }

    /**
     * Convert int temperature to string with +/- sign
     *
     * @param i temperature
     * @return string
     */
    public static String tempToStr(int i) {

        if(i>0){
            return "+"+String.valueOf(i);
        }else if(i<0){
            // A Unicode minus sign is used instead of the ASCII hyphen; the value is negated so
            // valueOf adds no sign of its own.
            return "−"+String.valueOf(-i);
        }else{
            return String.valueOf(i);
        }
    }

    /**
     * Returns string representing the distance units according to settings
     *
     * @param distance distance value
     * @return unit word for the value, or null for unknown units
     */
    public static String getDistanceUnitByValue(Resources resources, int distance) {

        String result;

        // Units 1 mean kilometres and 0 miles; any other setting gives null, which callers must
        // handle.
        if(PreferencesManager.getDistanceUnits() == PreferencesManager.DISTANCE_UNITS_KILOMETERS) {
            //for kilometers get km word
            result = resources.getString(R.string.common_km);
        } else if(PreferencesManager.getDistanceUnits() == PreferencesManager.DISTANCE_UNITS_MILES) {

            //for statute miles get the word form matching the number
            int units = distance % 10;

            //first form when last digit is 1 and the last two digits are not from 10 to 20
            if(units == 1 && (distance % 100 < 10 || distance % 100 > 20)) {
                result = resources.getStringArray(R.array.distance_units_mile)[0];

                //second form when last digit is from 2 to 4 and the last two digits are not from 10 to 20
            } else if((units == 2 || units == 3 || units == 4) && (distance % 100 < 10 || distance % 100 > 20)){
                result = resources.getStringArray(R.array.distance_units_mile)[1];

                //else the third form
            } else {
                result = resources.getStringArray(R.array.distance_units_mile)[2];
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Class for sending http GET request in async mode
     * url passed as string
     * method returns empty string on success or null on error
     */
    public static class HttpGetRequest extends AsyncTask<String, Void, String> {
        public static final String REQUEST_METHOD = "GET";
        public static final int READ_TIMEOUT = 15000;
        public static final int CONNECTION_TIMEOUT = 15000;

        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter is used; calling with no URL throws.
            String stringUrl = params[0];

            String result = null;
            HttpURLConnection connection = null;

            try {
                //Create a URL object holding our url
                URL myURL = new URL(stringUrl);

                //Create a connection
                connection =(HttpURLConnection) myURL.openConnection();

                //Set methods and timeouts
                connection.setRequestMethod(REQUEST_METHOD);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setInstanceFollowRedirects(true);
                // This static call changes redirect behaviour for every HttpURLConnection in the
                // process.
                HttpURLConnection.setFollowRedirects(true);

                //Connect to our url
                connection.connect();

                InputStream stream = connection.getInputStream();
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int length;
                // The body is read to the end but discarded; success only means no IOException
                // occurred.
                while ((length = stream.read(buffer, 0, buffer.length)) != -1) {
                    byteStream.write(buffer, 0, length);
                }

                byteStream.flush();
                stream.close();
                // The empty string signals success; null signals an IOException.
                result = new String();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }
}
