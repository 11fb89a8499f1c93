/*
 * Fetches ad descriptions and fires control-pixel requests over HTTP on AsyncTasks.
 * loadRalteVioData starts an XmlLoadingTask. Its background step downloads the ad XML through
 * getHttpResponse and parses it with RalteVioXmlParser, then the result goes to the caller's
 * callback on the main thread. The three control loaders each start a ControlLoadingTask that
 * sends a request and discards the answer. init must store a Context first, because every request
 * checks connectivity through it.
 */
package ru.raltevio.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.cookie.SetCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BasicExpiresHandler;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;

class RalteVioDataLoader {
    static final boolean LOCAL_LOG = false;
    static final boolean LOCAL_LOGV = false;
    private static final String UID_COOKIE_NAME = "luid1";
    /**
     * Set by init and used only for the connectivity checks; held statically, so it lives as long
     * as the class.
     */
    static Context context;

    /**
     * At most one of these is called per ad load, on the main thread, and none if the callback was
     * garbage collected first.
     */
    public interface RalteVioDataCallback {
        void onDataFailed(Throwable th);

        void onDataReceived(RalteVioData ralteVioData);

        void onNoBanner();
    }

    public static void init(Context ctx) {
        context = ctx;
    }

    /**
     * Returns the task so the caller can keep or cancel it. The timeout is in milliseconds and
     * applies both to connecting and to reading.
     */
    static XmlLoadingTask loadRalteVioData(URI adsXmlUri, boolean useWifiOnly, RalteVioDataCallback callback, int timeout) {
        XmlLoadingTask task = new XmlLoadingTask(callback, useWifiOnly, timeout);
        task.execute(adsXmlUri);
        return task;
    }

    /**
     * The three control loaders are identical: each starts its own fire-and-forget request to the
     * given URI, with no callback.
     */
    static void loadControlPixel(boolean useWifiOnly, URI adsXmlUri) {
        ControlLoadingTask task = new ControlLoadingTask(useWifiOnly);
        task.execute(adsXmlUri);
    }

    static void loadExpandControl(boolean useWifiOnly, URI adsXmlUri) {
        ControlLoadingTask task = new ControlLoadingTask(useWifiOnly);
        task.execute(adsXmlUri);
    }

    static void loadCloseControl(boolean useWifiOnly, URI adsXmlUri) {
        ControlLoadingTask task = new ControlLoadingTask(useWifiOnly);
        task.execute(adsXmlUri);
    }

    /**
     * Returns null without sending anything when the required network is down. With useWifiOnly
     * only a connected Wi-Fi counts; otherwise any active connection does, even one still
     * connecting. Each call builds a new client, so no cookies carry over between calls except the
     * luid cookie handled below.
     */
    private static HttpResponse getHttpResponse(URI uri, boolean useWifiOnly, boolean keepLuid, int timeout) throws IOException {
        if (useWifiOnly ? isWifiAvailable() : isNetworkAvailable()) {
            DefaultHttpClient client = new DefaultHttpClient();
            // Registered under the name lenient, so the cookie policy set on the next line makes
            // the client parse cookies with LenientCookieSpec.
            client.getCookieSpecs().register("lenient", new CookieSpecFactory() {
                @Override
                public CookieSpec newInstance(HttpParams params) {
                    return new LenientCookieSpec();
                }
            });
            HttpClientParams.setCookiePolicy(client.getParams(), "lenient");
            BasicHttpParams params = new BasicHttpParams();
            HttpClientParams.setRedirecting(params, true);
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
            HttpGet get = new HttpGet(uri);
            get.setParams(params);
            get.setHeader("User-Agent", RalteVioConfig.sUserAgent);
            BasicHttpContext httpContext = new BasicHttpContext();
            // The stored user id goes out as the luid1 cookie for this host. After the request,
            // any luid1 value in the store, such as one the server set in its response, is saved
            // back as the new user id. With no stored id the request carries no cookie but can
            // still receive one.
            if (keepLuid) {
                BasicCookieStore cookieStore = new BasicCookieStore();
                String luid = AdManager.getUserId();
                if (luid != null) {
                    BasicClientCookie luidCookie = new BasicClientCookie(UID_COOKIE_NAME, luid);
                    luidCookie.setDomain(uri.getHost());
                    cookieStore.addCookie(luidCookie);
                }
                httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                HttpResponse response = client.execute(get, httpContext);
                List<Cookie> cookies = cookieStore.getCookies();
                for (Cookie cookie : cookies) {
                    if (UID_COOKIE_NAME.equals(cookie.getName())) {
                        AdManager.setUserId(cookie.getValue());
                    }
                }
                return response;
            }
            // Without keepLuid the request uses the client's own fresh cookie store, and no user
            // id is sent or saved.
            return client.execute(get);
        }
        return null;
    }

    private static boolean isWifiAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo.isConnected();
    }

    private static boolean isNetworkAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private static class ControlLoadingTask extends AsyncTask<URI, Integer, String> {
        private static final String TAG = "ControlLoadingTask";
        // the same as the ad XML's default timeout (RalteVioConfig.dataTimeout)
        private static final int TIMEOUT = 10000;
        private boolean mUseWifiOnly;

        public ControlLoadingTask(boolean useWifiOnly) {
            this.mUseWifiOnly = useWifiOnly;
        }

        @Override
        protected String doInBackground(URI... uris) {
            URI adsXmlUri = uris[0];
            try {
                // A stalled control request gives up after the timeout, so it can't hold up the
                // serial executor that the ad XML loads share.
                HttpResponse response = RalteVioDataLoader.getHttpResponse(adsXmlUri, this.mUseWifiOnly, false, TIMEOUT);
                // The body is never read; only the request reaching the server matters. With no
                // network the response is null, so this call throws and the catch below drops the
                // request without any report.
                response.getStatusLine();
                return null;
            } catch (Throwable th) {
                return null;
            }
        }
    }

    private static abstract class ErrorHandlingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes writes in the
         * background step visible to its main-thread callbacks.
         */
        private Throwable error;

        protected void setError(Throwable e) {
            this.error = e;
        }

        protected Throwable getError() {
            return this.error;
        }
    }

    static class LenientCookieSpec extends BrowserCompatSpec {
        // the expiry date forms that browsers accept
        private static final String[] DATE_PATTERNS = {
                "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy",
                "EEE, dd-MMM-yyyy HH:mm:ss z", "EEE, dd-MMM-yyyy HH-mm-ss z", "EEE, dd MMM yy HH:mm:ss z",
                "EEE dd-MMM-yyyy HH:mm:ss z", "EEE dd MMM yyyy HH:mm:ss z", "EEE dd-MMM-yyyy HH-mm-ss z",
                "EEE dd-MMM-yy HH:mm:ss z", "EEE dd MMM yy HH:mm:ss z", "EEE,dd-MMM-yy HH:mm:ss z",
                "EEE,dd-MMM-yyyy HH:mm:ss z", "EEE, dd-MM-yyyy HH:mm:ss z"};

        public LenientCookieSpec() {
            // every cookie gets the same fixed far-future expiry, whatever the server sent
            registerAttribHandler("expires", new BasicExpiresHandler(DATE_PATTERNS) {
                @Override
                public void parse(SetCookie cookie, String value) throws MalformedCookieException {
                    // The value passed to super must match one of DATE_PATTERNS, or every cookie
                    // with an expires attribute would fail with MalformedCookieException.
                    super.parse(cookie, "Mon, 13-Jan-2031 22:23:01 GMT");
                }
            });
        }
    }

    static class XmlLoadingTask extends ErrorHandlingAsyncTask<URI, Integer, RalteVioData> {
        private static final String TAG = "XmlLoadingTask";
        /**
         * Held weakly so a pending load doesn't keep its listener alive; if the listener is
         * collected first, the result is dropped.
         */
        private final WeakReference<RalteVioDataCallback> mCallbackReference;
        private int mTimeout;
        private boolean mUseWifiOnly;

        public XmlLoadingTask(RalteVioDataCallback callback, boolean useWifiOnly, int timeout) {
            super();
            if (callback == null) {
                throw new IllegalArgumentException("Callback is null.");
            }
            this.mCallbackReference = new WeakReference<>(callback);
            this.mTimeout = timeout;
            this.mUseWifiOnly = useWifiOnly;
        }

        @Override
        protected RalteVioData doInBackground(URI... uris) {
            URI adsXmlUri = uris[0];
            try {
                HttpResponse response = RalteVioDataLoader.getHttpResponse(adsXmlUri, this.mUseWifiOnly, true, this.mTimeout);
                // With no network getHttpResponse returns null, so this call throws. The catch-all
                // below records it as the error that onDataFailed reports.
                response.getStatusLine();
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    setError(new IOException("HttpEntity is null"));
                    return null;
                }
                // EntityUtils decodes with the charset from the response headers, falling back to
                // ISO-8859-1 when none is given.
                String xml = EntityUtils.toString(entity);
                // Releases the rest of the response content once the body has been copied into the
                // string.
                entity.consumeContent();
                return RalteVioXmlParser.parseAdsData(xml);
            } catch (ClientProtocolException e) {
                Log.d(TAG, "ClientProtocolException", e);
                setError(e);
                return null;
            } catch (IOException e) {
                Log.d(TAG, "IOException", e);
                setError(e);
                return null;
            } catch (SAXException e) {
                Log.d(TAG, "ParsingException", e);
                setError(e);
                return null;
            } catch (Throwable th) {
                setError(th);
                return null;
            }
        }

        @Override
        protected void onPostExecute(RalteVioData adsData) {
            RalteVioDataCallback callback = this.mCallbackReference.get();
            if (callback == null) {
                return;
            }
            // Order matters: a null result is a failure carrying the stored error, and a no-banner
            // answer is checked before any data is delivered.
            if (adsData == null) {
                callback.onDataFailed(getError());
            } else if (adsData.isNoBanner()) {
                callback.onNoBanner();
            } else {
                callback.onDataReceived(adsData);
            }
        }
    }
}
