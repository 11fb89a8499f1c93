package ru.raltevio.android;

import android.graphics.Color;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Holds one ad description: banner image and control URLs, optional inline HTML, colors, a
 * countdown timeout and its text, and a fullscreen size. The URL setters parse text into a URI and
 * throw URISyntaxException on bad input. The string getters turn the URI back into text, or give
 * null when it was never set. The flags derived from these fields decide whether the ad can be
 * shown, whether it expands and which format it uses.
 */
class RalteVioData {
    private static final boolean LOCAL_LOGV = false;
    private static final String TAG = "AdsData";
    private URI mAnimatedBannerUri;
    private URI mClickUri;
    private URI mCloseControlUri;
    private URI mExpAnimatedBannerUri;
    private URI mExpFlashBannerUri;
    private URI mExpStaticBannerUri;
    private URI mExpandControlUri;
    private URI mFlashBannerUri;
    private String mHtmlResource;
    private URI mLoadControlUri;
    /**
     * Set when the ad response says there is no banner; the loader then calls onNoBanner instead
     * of delivering the data.
     */
    private boolean mNoBanner;
    private URI mStaticBannerUri;
    private int mBkgColor = 0;
    /**
     * -1 is 0xFFFFFFFF, opaque white, until a text color is parsed.
     */
    private int mTextColor = -1;
    /**
     * Stays -1, meaning no countdown, until a timeout is set; hasTimeout treats any value of 0 or
     * below as none.
     */
    private int mTimeOut = -1;
    private String mTimerText = "Banner will be closed in";
    private int mFSBannerHeight = -1;
    private int mFSBannerWidth = -1;

    public enum FormatVersion {
        V1,
        V2
    }

    public FormatVersion getFormatVersion() {
        // Only the presence of inline HTML picks the format: any HTML, even an empty string, means
        // V2.
        return this.mHtmlResource != null ? FormatVersion.V2 : FormatVersion.V1;
    }

    public void setStaticBannerUrl(String url) throws URISyntaxException {
        this.mStaticBannerUri = new URI(url);
    }

    public String getStaticBannerUrl() {
        URI uri = this.mStaticBannerUri;
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    public void setAnimatedBannerUrl(String url) throws URISyntaxException {
        this.mAnimatedBannerUri = new URI(url);
    }

    public String getAnimatedBannerUrl() {
        URI uri = this.mAnimatedBannerUri;
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    public void setFlashBannerUrl(String url) throws URISyntaxException {
        this.mFlashBannerUri = new URI(url);
    }

    public String getFlashBannerUrl() {
        URI uri = this.mFlashBannerUri;
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    public void setExpStaticBannerUrl(String url) throws URISyntaxException {
        this.mExpStaticBannerUri = new URI(url);
    }

    public String getExpStaticBannerUrl() {
        URI uri = this.mExpStaticBannerUri;
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    public void setExpAnimatedBannerUrl(String url) throws URISyntaxException {
        this.mExpAnimatedBannerUri = new URI(url);
    }

    public String getExpAnimatedBannerUrl() {
        URI uri = this.mExpAnimatedBannerUri;
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    public void setExpFlashBannerUrl(String url) throws URISyntaxException {
        this.mExpFlashBannerUri = new URI(url);
    }

    public String getExpFlashBannerUrl() {
        URI uri = this.mExpFlashBannerUri;
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    public void setClickUrl(String url) throws URISyntaxException {
        this.mClickUri = new URI(url);
    }

    public String getClickUrl() {
        URI uri = this.mClickUri;
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    public boolean isClickUrlEmpty() {
        String clickUrl = getClickUrl();
        // An empty click URL still parses, because new URI("") succeeds and prints as "". So
        // setClickUrl("") counts as empty here.
        return clickUrl == null || clickUrl.length() == 0;
    }

    public URI getClickUri() {
        return this.mClickUri;
    }

    public void setLoadControlUrl(String url) throws URISyntaxException {
        this.mLoadControlUri = new URI(url);
    }

    public String getLoadControlUrl() {
        URI uri = this.mLoadControlUri;
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    public URI getLoadControlUri() {
        return this.mLoadControlUri;
    }

    public void setExpandControlUrl(String url) throws URISyntaxException {
        this.mExpandControlUri = new URI(url);
    }

    public String getExpandControlUrl() {
        URI uri = this.mExpandControlUri;
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    public URI getExpandControlUri() {
        return this.mExpandControlUri;
    }

    public void setCloseControlUrl(String url) throws URISyntaxException {
        this.mCloseControlUri = new URI(url);
    }

    public String getCloseControlUrl() {
        URI uri = this.mCloseControlUri;
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    public URI getCloseControlUri() {
        return this.mCloseControlUri;
    }

    public boolean hasEnoughData() {
        // Enough data means either both the static banner and the load control URL are set, or
        // inline HTML is present. For example, a static banner without a load control URL passes
        // only if HTML was set.
        return (this.mStaticBannerUri == null || this.mLoadControlUri == null) ? this.mHtmlResource != null : true;
    }

    public void setNoBanner(boolean noBanner) {
        this.mNoBanner = noBanner;
    }

    public boolean isNoBanner() {
        return this.mNoBanner;
    }

    public boolean isExpandable() {
        // Expansion needs both an expanded static image and an expand control URL; expanded
        // animated or flash images alone don't make the ad expandable.
        return (this.mExpStaticBannerUri == null || this.mExpandControlUri == null) ? false : true;
    }

    public boolean hasTimeout() {
        return this.mTimeOut > 0;
    }

    public void setTimeout(int sec) {
        this.mTimeOut = sec;
    }

    public void setTimeout(String sec) {
        // Throws NumberFormatException for text that isn't a plain decimal integer, and the old
        // value stays in place.
        this.mTimeOut = Integer.parseInt(sec);
    }

    public int getTimeOut() {
        return this.mTimeOut;
    }

    public void setTimerText(String text) {
        this.mTimerText = text;
    }

    public String getTimerText() {
        return this.mTimerText;
    }

    public void setBkgColor(String texColor) {
        // Alpha is forced to opaque: "#80FF0000" parses to 0x80FF0000 and is stored as 0xFFFF0000.
        // Color.parseColor throws IllegalArgumentException for text it can't read.
        this.mBkgColor = Color.parseColor(texColor) | 0xFF000000;
        Log.v(TAG, "bkgColor:" + this.mBkgColor);
    }

    public int getBkgColor() {
        return this.mBkgColor;
    }

    public void setTextColor(String texColor) {
        // Same forced-opaque handling as setBkgColor.
        this.mTextColor = Color.parseColor(texColor) | 0xFF000000;
        Log.v(TAG, "mTextColor:" + this.mTextColor);
    }

    public int getTextColor() {
        return this.mTextColor;
    }

    public String getHtmlResource() {
        // Wraps the stored fragment in a minimal page; call this only when getFormatVersion
        // returns V2.
        return "<html><body>" + this.mHtmlResource + "</body></html>";
    }

    public void setHtmlResource(String resHtml) {
        this.mHtmlResource = resHtml;
    }

    public void setFSBannerHeight(int FSBannerHeightPx) {
        this.mFSBannerHeight = FSBannerHeightPx;
        Log.v(TAG, "mFSBannerHeight:" + this.mFSBannerHeight);
    }

    public int getFSBannerHeight() {
        return this.mFSBannerHeight;
    }

    public void setFSBannerWidth(int FSBannerWidthPx) {
        this.mFSBannerWidth = FSBannerWidthPx;
        Log.v(TAG, "mFSBannerWidth:" + this.mFSBannerWidth);
    }

    public int getFSBannerWidth() {
        return this.mFSBannerWidth;
    }
}
