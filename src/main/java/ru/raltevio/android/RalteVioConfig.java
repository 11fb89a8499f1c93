/*
 * Holds the settings of one banner view, starting from built-in defaults, and lets parseAttributes
 * overwrite them from the attributes of an XML layout tag. Attributes are matched by name in a
 * single pass. Names it doesn't know are ignored, and a missing attribute leaves its field at the
 * default.
 */
package ru.raltevio.android;

import android.util.AttributeSet;

import java.net.URI;
import java.net.URISyntaxException;

class RalteVioConfig {
    static final int DEFAULT_BANNER_HEIGHT = 80;
    static final int DEFAULT_BANNER_WIDTH = 320;
    static final int DEFAULT_BKG_COLOR = 0;
    private static final boolean LOCAL_LOG = false;
    public static final float MAX_SCALE = 1.65f;
    private static final String TAG = "RalteVioConfig";
    /**
     * Global, not per banner: the data loader sends it as the User-Agent header of every request.
     */
    public static String sUserAgent = "Android";
    URI mRalteVioXmlUri = null;
    boolean isFullscreen = false;
    boolean useCaching = true;
    boolean showProgressBar = true;
    boolean needToShowConfirmation = true;
    boolean useFlash = true;
    boolean useAnimatedGif = true;
    boolean useWifiOnly = false;
    int scale = 100;
    int bannerWidth = DEFAULT_BANNER_WIDTH;
    int bannerHeight = DEFAULT_BANNER_HEIGHT;
    int expandedWidth = 240;
    int expandedHeight = 400;
    int bkgColor = DEFAULT_BKG_COLOR;
    int bkgResource = 0;
    int barColor = 0;
    int closeBtnResource = 0;
    String confirmMessageText = "Open Browser?";
    String confirmPositiveText = "Yes";
    String confirmNegativeText = "No";
    int confirmMessageRes = 0;
    int confirmPositiveRes = 0;
    int confirmNegativeRes = 0;
    /**
     * Stored inverted from the auto_loading attribute; see parseAttributes.
     */
    boolean manualLoading = true;
    int dataTimeout = 10000;

    void parseAttributes(AttributeSet attrs) {
        parseAttributes(this, attrs);
    }

    static void parseAttributes(RalteVioConfig config, AttributeSet attrs) {
        // A view inflated without attributes keeps every default.
        if (attrs == null) {
            return;
        }
        int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = attrs.getAttributeName(i);
            String textVal = attrs.getAttributeValue(i);
            if ("ad_url".equals(name)) {
                try {
                    // An empty ad_url leaves mRalteVioXmlUri null. A non-empty value that isn't a
                    // valid URI stops the parse with a RuntimeException, so later attributes are
                    // never read.
                    if (textVal.length() > 0) {
                        config.mRalteVioXmlUri = new URI(textVal);
                    }
                } catch (URISyntaxException e) {
                    throw new RuntimeException("Bad url in ad_url attribute:" + textVal, e);
                }
            } else if ("scale".equals(name)) {
                // Unlike the other numeric attributes, a value that can't be read as an int falls
                // back to 100, not to the field's current value.
                config.scale = attrs.getAttributeIntValue(i, 100);
            } else if ("caching".equals(name)) {
                config.useCaching = attrs.getAttributeBooleanValue(i, config.useCaching);
            } else if ("data_timeout".equals(name)) {
                config.dataTimeout = attrs.getAttributeUnsignedIntValue(i, config.dataTimeout);
            } else if ("auto_loading".equals(name)) {
                // Both sides are negated, so the stored flag is the opposite of the attribute.
                // auto_loading="true" sets manualLoading to false, and the negated default keeps
                // the current value when the attribute can't be read.
                config.manualLoading = !attrs.getAttributeBooleanValue(i, !config.manualLoading);
            } else if ("use_flash".equals(name)) {
                config.useFlash = attrs.getAttributeBooleanValue(i, config.useFlash);
            } else if ("use_wifi_only".equals(name)) {
                config.useWifiOnly = attrs.getAttributeBooleanValue(i, config.useWifiOnly);
            } else if ("use_anim_gif".equals(name)) {
                config.useAnimatedGif = attrs.getAttributeBooleanValue(i, config.useAnimatedGif);
            } else if ("fullscreen".equals(name)) {
                config.isFullscreen = attrs.getAttributeBooleanValue(i, config.isFullscreen);
            } else if ("progressbar".equals(name)) {
                config.showProgressBar = attrs.getAttributeBooleanValue(i, config.showProgressBar);
            } else if ("banner_width".equals(name)) {
                config.bannerWidth = attrs.getAttributeIntValue(i, config.bannerWidth);
            } else if ("banner_height".equals(name)) {
                config.bannerHeight = attrs.getAttributeIntValue(i, config.bannerHeight);
            } else if ("expanded_width".equals(name)) {
                config.expandedWidth = attrs.getAttributeIntValue(i, config.expandedWidth);
            } else if ("expanded_height".equals(name)) {
                config.expandedHeight = attrs.getAttributeIntValue(i, config.expandedHeight);
            } else if ("background".equals(name)) {
                // The one background attribute is read twice: as a resource reference into
                // bkgResource, and as an unsigned number into bkgColor.
                config.bkgResource = attrs.getAttributeResourceValue(i, config.bkgResource);
                config.bkgColor = attrs.getAttributeUnsignedIntValue(i, config.bkgColor);
            } else if ("bar_background".equals(name)) {
                // Only a resource reference is read here; otherwise barColor keeps its value.
                config.barColor = attrs.getAttributeResourceValue(i, config.barColor);
            } else if ("close_btn_bkg".equals(name)) {
                config.closeBtnResource = attrs.getAttributeResourceValue(i, config.closeBtnResource);
            } else {
                // Looked up once for the three dialog attributes below, and also for any unknown
                // name, where it goes unused.
                int resId = attrs.getAttributeResourceValue(i, 0);
                if ("dialog_text".equals(name)) {
                    // A resource reference wins over literal text. dialog_yes="@string/ok" sets
                    // confirmPositiveRes and leaves confirmPositiveText as it was, while
                    // dialog_yes="OK" sets the text and leaves the resource id at 0.
                    if (resId == 0) {
                        config.confirmMessageText = textVal;
                    } else {
                        config.confirmMessageRes = resId;
                    }
                } else if ("dialog_yes".equals(name)) {
                    if (resId == 0) {
                        config.confirmPositiveText = textVal;
                    } else {
                        config.confirmPositiveRes = resId;
                    }
                } else if ("dialog_no".equals(name)) {
                    if (resId == 0) {
                        config.confirmNegativeText = textVal;
                    } else {
                        config.confirmNegativeRes = resId;
                    }
                }
            }
        }
    }
}
