/*
 * Fires a GET request for a tracking pixel, retrying until the server answers HTTP 200 or five
 * attempts are used. Each attempt builds a new URL with a random number in its query, opens a
 * connection, reads the status code and then disconnects. Exceptions are logged and the loop
 * simply moves on to the next attempt.
 */
package com.rennevo.privara.runnables;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import ru.privara.gmlog.GMLog;

public class SendShowKinderInfo implements Runnable {

    private final String LOG_TAG = SendShowKinderInfo.class.getSimpleName();

    // нулевой пиксель
    private final String GET_ZERO_PIXEL = "http://ads.adfox.ru/235076/getCode?p1=bwjlw&p2=fnik&pfc=bktla&pfb=egwiw&puid1=&puid2=&puid3=&puid4=&puid5=&puid6=&puid7=&puid8=&puid9=&pr=[RANDOM]&ptrc=b";

    /**
     * Upper bound on attempts: at most five requests go out, fewer if one returns 200.
     */
    private final int MAX_COUNT_TRY_GET = 5;

    public void run() {
        GMLog.send_i(LOG_TAG, "SendShowKinderInfo");
        sendGet();
    }

    private void sendGet() {

        for (int index = 0; index < MAX_COUNT_TRY_GET; ++index) {
            HttpURLConnection con = null;
            try {
                GMLog.send_i(LOG_TAG, "send zeropixel: %s", index);
                // A new random long replaces the [RANDOM] placeholder on every attempt, so each
                // request URL differs.
                URL url = new URL(GET_ZERO_PIXEL.replace("[RANDOM]", String.valueOf(new Random().nextLong())));
                con = (HttpURLConnection) url.openConnection();

                // optional default is GET
                con.setRequestMethod("GET");
                con.setInstanceFollowRedirects(true);
                // This static call sets the redirect default for every HttpURLConnection created
                // afterwards in the process, not only this one.
                HttpURLConnection.setFollowRedirects(true);
                con.connect();


                int responseCode = con.getResponseCode();
                // Only status 200 ends the loop; any other status falls through to the next
                // attempt.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    break;
                }
            } catch (Exception e) {
                GMLog.send_e(LOG_TAG, e.getMessage());
            } finally {
                // Runs in finally, so the connection is released after success, after an exception
                // and on the break path.
                if (con != null) con.disconnect();
            }
        }
    }
}
