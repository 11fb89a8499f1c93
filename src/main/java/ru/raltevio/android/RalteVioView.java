/*
 * Shows a downloaded advertising banner inside a custom layout, either inline or fullscreen with a
 * top bar, a close button and a countdown line. loadBannerData starts an asynchronous fetch
 * through RalteVioDataLoader, and DataCallback routes the result into onDataLoaded,
 * onDataLoadingFailed or onNoBannerData. After data arrives, loadBannerImage waits for AdManager's
 * media check, beginImageLoading fills a lazily built web view, and AdImageListener reveals it
 * through showBanner; the first visible draw then starts the timer and requests the control pixel.
 * Each event first goes to an optional app listener through a report method, and a true result
 * skips the built-in default action. Construction, loadBannerData and updateTopBar must run on the
 * main thread or they throw IllegalStateException.
 */
package ru.raltevio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

/**
 * Children are the top bar, which holds the visible close button and the timer line, and a larger
 * transparent close button added directly; the web view is inserted later at index 0 so it draws
 * beneath them, and the progress bar is appended last so it draws above.
 */
public final class RalteVioView extends ViewGroup {

	private static final String TAG = "RalteVioView";
	private static final boolean LOCAL_LOG = false;
	private static final boolean LOCAL_LOGV = false;
	
	// CONFIG
	private final RalteVioConfig mConfig = new RalteVioConfig();

	// VIEWS
	private RalteVioWebView mWebView = null;
	/**
	 * Created on first need by addProgressBar, from onLayout or showProgressBar, and only when the
	 * config enables it.
	 */
	private ProgressBar mProgressBar = null;
	/**
	 * Shown only in fullscreen mode; updateTopBar keeps it INVISIBLE rather than GONE while
	 * loading so the layout keeps its space.
	 */
	private RelativeLayout mTopBar;
	private Button mBtnClose;
	/**
	 * Takes the close clicks in fullscreen; updateTopBar sizes it 16 pixels wider and taller than
	 * mBtnClose, and onLayout pins it to the top right corner.
	 */
	private Button mRealCloseBtn;
	private TextView mTimeLine;
	/**
	 * Non-null exactly while an expanded banner is open; isBannerExpanded relies on this.
	 */
	private RalteVioSplashBanner mExpandedBanner = null;
	/**
	 * When set, processClickOnBanner shows this dialog in place of the built-in AlertDialog.
	 */
	private Dialog mCustomConfirmationDialog = null;

	// STATE VARIABLES
	private boolean mShowDialog = true;
	/**
	 * Set when an image load has to wait for the media check; onMediaChecked clears it before
	 * loading, so the deferred load runs once.
	 */
	private boolean mLoadImageOnCheckFinished;
	/**
	 * True from the start of a data or image load until showBanner; it drives the progress bar and
	 * the top bar visibility.
	 */
	private boolean mIsLoading;
	Context context;
	
	/**
	 * Percent scale and pixel size of the web view, all -1 until the first measure pass computes
	 * them in updateWebViewSize.
	 */
	private int mRealScale = -1;
	private int mWebViewWidth = -1;
	private int mWebViewHeight = -1;

	// BANNER DATA
	private RalteVioData mAdsData = null;
	/**
	 * Set by processClickOnBanner(String) and used once by openAdsUrl; cancelling the dialog or
	 * detaching from the window drops it.
	 */
	private String  mRedirectUrl = null;
	/**
	 * Kept so a new loadBannerData can cancel the previous task, and so the fullscreen constructor
	 * can block on its result.
	 */
	private RalteVioDataLoader.XmlLoadingTask mBannerDataLoadingTask = null;
	private DataCallback mDataCallback = null;
	private Throwable mLastLoadingException = null;
	private RalteVioTimer mTimer = null;
	/**
	 * mImageLoaded and mBannerShown are reset for each new data set, so onBannerShown fires at
	 * most once per set of loaded data.
	 */
	private boolean mImageLoaded;
	private boolean mBannerShown;
	/**
	 * One-shot request flags: the load control is requested once per data set, and the expand
	 * control once per expanded image load, and each only after the banner has been shown.
	 */
	private boolean mNeedLoadControl;
	private boolean mNeedLoadExpand;
	
	/**
	 * Set only by the fullscreen constructor; it controls whether loadBannerData blocks during
	 * construction, and it is separate from mConfig.isFullscreen, which drives layout and the
	 * close button.
	 */
	private boolean mFlagFS = false;
	/**
	 * Filled only by the blocking wait in loadBannerData; the fullscreen constructor reads the
	 * banner size from it.
	 */
	private RalteVioData mTemporaryData;
	// LISTENERS
	private OnDataLoadingFailedListener mOnLoadingFailedListener = null;
	/**
	 * All listeners are optional; with null, the matching report method returns false and the
	 * default action runs.
	 */
	private OnNoBannerDataListener mOnNoBannerListener = null;
	private OnDataLoadedListener mOnDataLoadedListener = null;
	private OnImageLoadedListener mOnImageLoadedListener = null;
	private OnImageLoadingFailedListener mOnImageLoadingFailedListener = null;
	private OnBannerClickListener mOnBannerClickListener = null;
	private OnPressedOKListener mOnPressedOKListener = null;
	private OnPressedCancelListener mOnPressedCancelListener = null;
	private OnDialogClosedListener mOnDialogClosedListener = null;
	private OnDialogCancelledListener mOnDialogCancelledListener = null;
	private OnBannerShownListener mOnBannerShownListener = null;
	private OnBannerHiddenListener mOnBannerHiddenListener = null;
	private OnExpandedImageLoadedListener mOnExpandedImageLoadedListener = null;
	private OnExpandedImageFailedListener mOnExpandedImageFailedListener = null;
	private OnExpandedBannerClickedListener mOnExpandedBannerClickedListener = null;
	private OnExpandedBannerClosedListener mOnExpandedBannerClosedListener = null;
	private OnTimeOutListener mOnTimeOutListener = null;

	/* PUBLIC CONSTANTS */

	private boolean isConstructed = false;
	
	/**
	 * Query fragments appended by addWidthAndHeightToUrl; a URL that already contains one keeps
	 * its own value.
	 */
	public static final String WIDTH_PARAM  = "&pdw=";
	public static final String HEIGHT_PARAM = "&pdh=";
	
	public void	setUserAgent(String ua){
		// This field is static, so the user agent applies to every RalteVioView in the process.
		RalteVioConfig.sUserAgent = ua;
	}
	
	/**
	 * Appends each missing parameter with the screen size, so "x?a=1" with a 1080 by 1920 screen
	 * becomes "x?a=1&pdw=1080&pdh=1920"; the url must not be null, since contains is called on it.
	 */
	private String addWidthAndHeightToUrl(String url) {
		if (!url.contains(RalteVioView.WIDTH_PARAM))
			url += RalteVioView.WIDTH_PARAM + Utils.getScreenWidth(getContext());
		if (!url.contains(RalteVioView.HEIGHT_PARAM))
			url += RalteVioView.HEIGHT_PARAM + Utils.getScreenHeight(getContext());
		Log.d(TAG,"addWidthAndHeightToUrl : "+url);
		return url;
	}
	
	/**
	 * Wraps the checked URISyntaxException so callers only see an unchecked
	 * IllegalArgumentException.
	 */
	private static URI parseBannerUrl(final String bannerUrl) throws IllegalArgumentException {
		try {
			return new URI(bannerUrl);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Illegal banner url.", e);
		}
	}
	
	/**
	 * Runs on every construction, before any loading, so the data loader and media checks are
	 * ready when initialize may start a load.
	 */
	private static void initRalteVioManager(Context context) {
		AdManager.init(context);
		RalteVioDataLoader.init(context);
	}

	/**
	 * Code-only constructor: manual loading is forced, so initialize starts nothing, and the
	 * caller must set a banner URL and call loadBannerData.
	 */
	public RalteVioView(Context context) {
		super(context);
		initRalteVioManager(context);
		mConfig.manualLoading = true;
		initialize(context);
	}

	/**
	 * Every release outside the fullscreen close button counts as a banner click, and the event is
	 * still passed on to the children afterwards.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			boolean checkCloseCoord = getForClose(ev.getX(), ev.getY());
			if (checkCloseCoord) {
				onBannerClicked();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean getForClose(float x, float y) {
		if (mConfig.isFullscreen) {
			Rect clickRect = new Rect();
			mRealCloseBtn.getHitRect(clickRect);
			// A release inside the close button's hit rect is left to the button's click listener,
			// which hides the banner, and returns false, so the same touch is not also reported as
			// a click.
			if (clickRect.contains((int) x, (int) y)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Attributes are parsed before initialize, so XML settings such as manual loading and the
	 * banner URL decide whether loading starts at once.
	 */
	public RalteVioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRalteVioManager(context);
		RalteVioConfig.parseAttributes(mConfig, attrs);
		initialize(context);
	}

	public RalteVioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initRalteVioManager(context);
		RalteVioConfig.parseAttributes(mConfig, attrs);
		initialize(context);
	}

	/**
	 * Size is checked before the URL is parsed, so a bad size fails first; widths and heights
	 * below 1 are rejected.
	 */
	public RalteVioView(Context context, String url, int bannerWidth, int bannerHeight, boolean useWifiOnly) throws IllegalArgumentException {
		super(context);

		initRalteVioManager(context);

		if (bannerWidth < 1 || bannerHeight < 1)
			throw new IllegalArgumentException("Illegal banner size: width and height must be positive");
		
		mConfig.bannerWidth = bannerWidth;
		mConfig.bannerHeight = bannerHeight;
		mConfig.mRalteVioXmlUri = parseBannerUrl(addWidthAndHeightToUrl(url));
		mConfig.useWifiOnly = useWifiOnly;

		initialize(context);
	}
	
	public RalteVioView(Context context, String url, boolean fullscreen) throws IllegalArgumentException {
		super(context);

		mFlagFS = fullscreen;
		
		initRalteVioManager(context);
		
		mConfig.mRalteVioXmlUri = parseBannerUrl(addWidthAndHeightToUrl(url));

		initialize(context);
		// mTemporaryData is non-null only if initialize started a load and the blocking wait
		// returned data; otherwise the banner size stays at its config defaults.
		if(mTemporaryData!=null){
			if (mTemporaryData.getFSBannerWidth() < 1 || mTemporaryData.getFSBannerHeight()< 1)
				throw new IllegalArgumentException("Illegal banner size: width and height must be positive");
			mConfig.bannerWidth = mTemporaryData.getFSBannerWidth();
			mConfig.bannerHeight = mTemporaryData.getFSBannerHeight();
		}
	}



/* INITIALIZATION */

	OnClickListener closeListener = new OnClickListener() {
		// Shared click handler for the fullscreen close button; hiding also reports the hidden
		// event and the close control.
		@Override
		public void onClick(View v) {
			hideBanner();
		}
	};

	
	/**
	 * Builds the fixed children in drawing order and may start the first load; isConstructed is
	 * set last, so a load started here counts as a constructor load in loadBannerData.
	 */
	private void initialize(Context context) {
		if (!isUiThread())
			throw new IllegalStateException("Called from wrong thread");
		this.context = context;
		
		mTopBar = new RelativeLayout(context);
		mTopBar.setVisibility(View.GONE);
		mTopBar.setBackgroundColor(mConfig.barColor);
		mTopBar.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mTopBar);
		
		mBtnClose = RalteVioUiBuilder.buildCloseBtn(context, mConfig.closeBtnResource);
		mTopBar.addView(mBtnClose, RalteVioUiBuilder.CLOSE_BTN_LAYOUT_PARAMS);
		
		mTimeLine = RalteVioUiBuilder.buildTimeoutLine(context);
		mTopBar.addView(mTimeLine, RalteVioUiBuilder.TIMEOUT_LINE_LAYOUT_PARAMS);
		mTimeLine.setVisibility(View.GONE);
		
		mRealCloseBtn = RalteVioUiBuilder.buildRealCloseBtn(context);
		addView(mRealCloseBtn);
		mRealCloseBtn.setOnClickListener(closeListener);
		mRealCloseBtn.setVisibility(View.GONE);

		if (!mConfig.manualLoading) {
			loadBannerData();
		}
		isConstructed = true;
	}



/* INTERNAL UTILS */
	
	private boolean isUiThread() {
		// True only on the main thread, by comparing this thread's Looper with the main one.
		return Looper.getMainLooper() == Looper.myLooper();
	}
	

/* UI */

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Sizing runs first so the web view's layout params are current when it is measured next.
		updateWebViewSize(widthMeasureSpec, heightMeasureSpec);
		
		// measure views
		if (mProgressBar != null) {
			measureChild(mProgressBar, widthMeasureSpec, heightMeasureSpec);
		}
		if (mWebView != null) {
			measureChild(mWebView, widthMeasureSpec, heightMeasureSpec);
		}
		if (mTopBar != null) {
			measureChild(mTopBar, widthMeasureSpec, heightMeasureSpec);
		}
		if (mRealCloseBtn != null) {
			// The transparent close button is measured only in fullscreen mode, matching onLayout,
			// which places it only in that mode.
			if (mConfig.isFullscreen) {
				measureChild(mRealCloseBtn, widthMeasureSpec, heightMeasureSpec);				
			}
		}

		
		// resolveSize lets the parent limit the computed size: a 480-pixel web view under an
		// AT_MOST 400 spec measures 400.
		final int width = resolveSize(mWebViewWidth, widthMeasureSpec);
		final int height = resolveSize(mWebViewHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Inline example: banner 320 by 50, scale 100, exact width 480 gives size 320, resolved width
	 * 480, factor 1.5 (if MAX_SCALE allows), mRealScale 150, web view 480 by 75; an AT_MOST 240
	 * spec gives factor 0.75 and 240 by 37.
	 */
	private void updateWebViewSize(int widthMeasureSpec, int heightMeasureSpec) {		
		float scaleF;
		if (mConfig.isFullscreen) {
			final int topBarHeight = getTopBarHeight();
			scaleF = RalteVioUiBuilder.resolveScale(widthMeasureSpec, heightMeasureSpec,
						mConfig.bannerWidth, mConfig.bannerHeight, topBarHeight, mConfig.scale);
		} else {
			final int size = mConfig.bannerWidth * mConfig.scale / 100;
			final int width = resolveSize(size, widthMeasureSpec);
			scaleF = width / (float) mConfig.bannerWidth;
			scaleF = Math.min(scaleF, RalteVioConfig.MAX_SCALE);
		}
		// Truncating to a whole percent and rebuilding the factor keeps the web view's pixel size
		// consistent with the initial scale passed to it.
		mRealScale = (int) (scaleF * 100);
		scaleF = mRealScale / 100f;

		mWebViewWidth = (int)(mConfig.bannerWidth * scaleF);
		mWebViewHeight = (int)(mConfig.bannerHeight * scaleF);

		
		if (mWebView != null) {
			mWebView.setLayoutParams(new LinearLayout.LayoutParams(mWebViewWidth, mWebViewHeight));
			mWebView.setInitialScale(mRealScale);
		}
	}
	
	/**
	 * Counts the bar only while it is visible; the extra pixel matches getTopBarHeight.
	 */
	private int getCurrentTopBarHeight() {
		if (mTopBar != null && mTopBar.getVisibility() == View.VISIBLE)
		{
			return mTopBar.getHeight() + 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Counts the bar even while hidden, so the fullscreen scale always reserves room for it.
	 */
	private int getTopBarHeight() {
		if (mTopBar != null) {
			return mTopBar.getHeight() + 1;
		} else {
			return 0;
		}
	}

	/**
	 * The web view is centred and pushed down by half the visible bar height; on the first pass
	 * the progress bar is only added, and addView asks for another layout that centres it.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width, height;
		width = r - l;
		height = b - t;
		final int centerX = width / 2;
		final int centerY = height / 2;

		if (mConfig.showProgressBar) {
			if (mProgressBar == null) {
				addProgressBar();
			} else {
				RalteVioUiBuilder.layoutCentered(mProgressBar, centerX, centerY);
			}
		}
		if (mWebView != null) {
			final int topShift = getCurrentTopBarHeight() / 2;
			RalteVioUiBuilder.layoutCentered(mWebView, centerX, centerY, 0, topShift);			
		}
		if (mTopBar != null) {
			RalteVioUiBuilder.layoutAt(mTopBar, 0, 0);
		}
		
		if (mRealCloseBtn != null) {
			if (mConfig.isFullscreen) {
				RalteVioUiBuilder.layoutCornered(mRealCloseBtn, width, 0);				
			}
		}
		// Run on every layout so a background colour from new banner data applies without an
		// explicit call.
		updateBackground();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stopping discards the timer, so a reattached view gets no countdown until new data
		// creates one.
		stopTimer();
		mRedirectUrl = null;
		super.onDetachedFromWindow();
	}
	
	/**
	 * Builds a diagnostic exception that records construction state, thread and loading mode.
	 */
	private RuntimeException constructNPE(String field) {
		return new NullPointerException(field + "==null. isC=" + isConstructed + ", isUIT=" + isUiThread() + ", isML=" + mConfig.manualLoading);
	}

	/**
	 * Outside fullscreen all top controls are GONE; in fullscreen they follow the loading state,
	 * and the bar shows the countdown only when the data has a timeout, otherwise it turns
	 * transparent.
	 */
	void updateTopBar() {
		if (!isUiThread()) throw new IllegalStateException("Called from wrong thread");
		if (mTopBar == null) throw constructNPE("mTopBar");
		if (mBtnClose == null) throw constructNPE("mBtnClose");
		if (mRealCloseBtn == null) throw constructNPE("mRealCloseBtn");
		
		if (mConfig.isFullscreen) {
			final int mainVisibility = mIsLoading ? View.INVISIBLE : View.VISIBLE;
			mTopBar.setVisibility(mainVisibility);
			mBtnClose.setVisibility(mainVisibility);
			int rW = mBtnClose.getMeasuredWidth() + 16;
			int rH = mBtnClose.getMeasuredHeight()+ 16;
			mRealCloseBtn.setLayoutParams(new ViewGroup.LayoutParams(rW,rH));
			mRealCloseBtn.setVisibility(mainVisibility);
			final boolean hasTimeout;
			// Any NullPointerException thrown inside the data's hasTimeout is rethrown as the
			// diagnostic exception.
			try { hasTimeout = (mAdsData != null) && mAdsData.hasTimeout(); } 
			catch (NullPointerException e) { throw constructNPE("mAdsData"); }
			if (hasTimeout) {
				if (mTimeLine == null) throw constructNPE("mTimeLine");
				mTimeLine.setVisibility(mainVisibility);
				mTopBar.setBackgroundColor(mConfig.barColor);
				if (mTimer != null) {
					// Text is the data's timer text, three dots, then the remaining time reported
					// by the timer.
					String timerPostfix = mAdsData.getTimerText()+"..."+mTimer.getTimeLeft();
					mTimeLine.setText(timerPostfix);
					mTimeLine.setTextColor(mAdsData.getTextColor());
				}
			} else {
				if (mTimeLine == null) throw constructNPE("mTimeLine");
				mTimeLine.setVisibility(View.GONE);
				mTopBar.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			mTopBar.setVisibility(View.GONE);
			mBtnClose.setVisibility(View.GONE);
			mRealCloseBtn.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Precedence: a non-zero colour from the banner data, then a configured resource, then the
	 * configured colour; super is called so the overrides below do not store these values into the
	 * config.
	 */
	private void updateBackground() {
		if (mAdsData != null && mAdsData.getBkgColor() != 0)
			super.setBackgroundColor(mAdsData.getBkgColor());
		else if (mConfig.bkgResource != 0)
			super.setBackgroundResource(mConfig.bkgResource);
		else
			super.setBackgroundColor(mConfig.bkgColor);
	}

	
	/**
	 * A timer exists only for data with a timeout; it is built here and started later by
	 * onBannerShown.
	 */
	private void initTimer() {
		if (mAdsData != null)
			if (mAdsData.hasTimeout())
				mTimer = new RalteVioTimer(this, mAdsData);
	}
	
	private void startTimer() {
		if (mTimer != null) mTimer.start();
	}
	
	/**
	 * Nulls the field after stopping, so startTimer does nothing until initTimer runs for new
	 * data.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.stop();
			mTimer = null;
		}
	}
	
	/**
	 * Paused while a confirmation dialog is up; onDialogClosed and onDialogCancelled resume it.
	 */
	private void pauseTimer() {
		if (mTimer != null) {
			mTimer.setPaused(true);
		}
	}
	
	private void unpauseTimer() {
		if (mTimer != null) {
			mTimer.setPaused(false);
		}
	}
	
	/**
	 * The progress bar is visible only while loading and while the config allows it.
	 */
	private void updateProgressBar() {
		if (mIsLoading && mConfig.showProgressBar) {
			showProgressBar();
		} else {
			hideProgressBar();
		}
	}
	
	private void showProgressBar() {
		if (mConfig.showProgressBar) {
			if (mProgressBar == null) {
				addProgressBar();
			}
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideProgressBar() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Appended after the other children, so it draws on top of the web view.
	 */
	private void addProgressBar() {
		Log.v(TAG, "Adding PB...");
		
		Context context = getContext();
		mProgressBar = new ProgressBar(context);
		mProgressBar.setIndeterminate(true);		
		addView(mProgressBar);
	}
	
	/**
	 * Runs after loadBannerImage has registered this view with AdManager.waitForMediaCheck.
	 */
	void onMediaChecked() {
		if (mLoadImageOnCheckFinished) {
			mLoadImageOnCheckFinished = false;
			beginImageLoading();
		}
	}


/* EVENT REPORTING */

	void onDataLoaded(RalteVioData data) {
		// New data resets the shown and loaded flags and arms the control pixel; if the listener
		// returns true, the image is not loaded and the app must call loadBannerImage itself.
		mAdsData = data;
		mImageLoaded = false;
		mBannerShown = false;
		mNeedLoadControl = true;
		
		initTimer();
		
		if (reportDataLoaded()) return;

		loadBannerImage();
	}

	/**
	 * The trace is printed even when a listener handles the failure; without a listener, or when
	 * it returns false, the banner is hidden.
	 */
	void onDataLoadingFailed(Throwable error) {
		error.printStackTrace();
		
		if (reportDataLoadingFailed(error)) return;
		
		hideBanner();
	}

	void onNoBannerData() {
		if (reportNoBanner()) return;
		
		hideBanner();
	}

	
	/**
	 * The first frame drawn after the image loaded, with the web view visible, counts as the
	 * banner shown; mBannerShown stops later frames from reporting it again.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mImageLoaded || mBannerShown) return;
    	if ((mWebView != null) && (mWebView.getVisibility() == VISIBLE)) {
    		mBannerShown = true;
    		onBannerShown();
    	}
	}

	/**
	 * The timer starts even when a listener consumes the event; only the control pixel request is
	 * skipped.
	 */
	void onBannerShown() {
		startTimer();
		
		if (reportBannerShown()) return;
		
		loadControlPixel();
	}
	
	/**
	 * The close control is requested only if an image had loaded.
	 */
	void onBannerHidden() {
		if (reportBannerHidden()) return;
		
		if (mImageLoaded) {
			loadCloseControl();
		}
	}
	
	/**
	 * Clicks are ignored with no data, or when there is neither a click URL nor an expanded banner
	 * to open.
	 */
	void onBannerClicked() {
		if (mAdsData == null) return;
		if (mAdsData.isClickUrlEmpty() && !mAdsData.isExpandable()) {
			return;
		}
		if (reportBannerClicked()) return;
		
		processClickOnBanner();
	}
	
	/**
	 * If a listener consumes OK, no URL is opened and the redirect URL stays set.
	 */
	void onOkClicked() {
		if (reportOkClicked()) return;
		
		openAdsUrl();
	}
	
	/**
	 * The redirect URL is dropped before the listener runs, so a later OK falls back to the data's
	 * click URL.
	 */
	void onCancelClicked() {
		mRedirectUrl = null;
		if (reportCancelClicked()) return;
	}
	
	/**
	 * In fullscreen the banner is hidden after either dialog button, unless the listener returns
	 * true.
	 */
	void onDialogClosed() {
		unpauseTimer();
		if (reportDialogClosed()) return;
		
		if (mConfig.isFullscreen) {
			hideBanner();
		}
	}
	
	/**
	 * Dismissing with back resumes the timer but, unlike the buttons, never hides the banner.
	 */
	void onDialogCancelled() {
		unpauseTimer();
		if (reportDialogCancelled()) return;
	}
	
	/**
	 * Arms the expand control so loadExpandControl sends it at most once per expanded image load.
	 */
	void onExpImageLoaded() {
		mNeedLoadExpand = true;
		
		if (reportExpandedImageLoaded()) return;
		
		loadExpandControl();
	}

	void onExpImageFailed() {
		if (reportExpandedImageFailed()) return;
		hideExpandedBanner();
	}

	void onExpBannerClicked() {
		if (reportExpandedBannerClicked()) return;
		
		processClickOnBanner(); 
	}

	/**
	 * The reference is cleared before reporting, so isBannerExpanded is false even when the
	 * listener consumes the event.
	 */
	void onExpBannerClosed() {
		mExpandedBanner = null;
		if (reportExpandedBannerClosed()) return;

		loadCloseControl();
	}

	/**
	 * Without a listener, or when it returns false, the end of the countdown hides the banner.
	 */
	void onTimedOut() {
		if (reportTimeOut()) return;
		
		hideBanner();
	}
	
	
/* DIALOGS */
	
	public void setShowDialog(boolean showDialog) {
		// With false the built-in dialog is skipped and the OK and close steps run at once; a
		// custom dialog set by setConfirmationDialog is still shown.
		mShowDialog = showDialog;
	}
	
	/**
	 * For each text, a resource id above zero wins over the plain string.
	 */
	private void showDefaultDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (mConfig.confirmMessageRes > 0) {
			builder.setMessage(mConfig.confirmMessageRes);
		} else {
			builder.setMessage(mConfig.confirmMessageText);
		}
		DialogInterface.OnClickListener posL = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onOkClicked();
				onDialogClosed();
			}
		};
		if (mConfig.confirmPositiveRes > 0) {
			builder.setPositiveButton(mConfig.confirmPositiveRes, posL);
		} else {
			builder.setPositiveButton(mConfig.confirmPositiveText, posL);
		}
		DialogInterface.OnClickListener negL = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancelClicked();
				onDialogClosed();
			}
		};
		if (mConfig.confirmNegativeRes > 0) {
			builder.setNegativeButton(mConfig.confirmNegativeRes, negL);
		} else {
			builder.setNegativeButton(mConfig.confirmNegativeText, negL);
		}
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onDialogCancelled();
			}
		});
		
		// The listeners are built even when the dialog is skipped, and the same OK and close order
		// is kept.
		if(!mShowDialog) {
			onOkClicked();
			onDialogClosed();
		} else {
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

/* IMAGE LOADING */
	
	private void beginImageLoading() {
	    // Returns at once without data; the web view is built on first use with the current
	    // measured size and scale, which are -1 before the first measure.
	    Log.d(TAG, "BEGIN IMAGE LOADING");
	    
		if (mAdsData == null) return;

		if (mWebView == null) {
			mWebView = RalteVioUiBuilder.buildWebView(RalteVioView.this, getContext(), new AdImageListener(), mWebViewWidth, mWebViewHeight, mRealScale);
			addView(mWebView, 0);
		}

		// Kept invisible until AdImageListener calls showBanner, so a half-loaded page is never
		// shown.
		mWebView.setVisibility(INVISIBLE);

		mIsLoading = true;
		updateTopBar();
		updateProgressBar();
		
		// V2 data carries inline HTML, and V1 data carries image URLs of which one is picked by
		// getBestUrl.
		switch (mAdsData.getFormatVersion()) {
		case V2 :
		    Log.d(TAG, "BEGIN IMAGE LOADINGV2");
			mWebView.loadHtmlData(mAdsData.getHtmlResource());
			break;
		case V1 :
		    Log.d(TAG, "BEGIN IMAGE LOADINGV1");
			String staticUrl = mAdsData.getStaticBannerUrl();
			String flashUrl = mAdsData.getFlashBannerUrl();
			String animUrl = mAdsData.getAnimatedBannerUrl();	

			Log.d("USECACHING:", String.valueOf(mConfig.useCaching));
			mWebView.loadBanner(getBestUrl(staticUrl, animUrl, flashUrl), mConfig.useCaching);
			break;
		}	
	}
	

	/**
	 * Preference is flash, then animated GIF, then static; each needs a non-null URL, its config
	 * flag and device support from AdManager, and the static URL is returned as is, even null.
	 */
	private String getBestUrl(String staticUrl, String animUrl, String flashUrl) {
		if (flashUrl != null && mConfig.useFlash && AdManager.isFlashSupported()) return flashUrl;
		if (animUrl != null && mConfig.useAnimatedGif && AdManager.isGifAnimationSupported()) return animUrl;
		return staticUrl;
	}

	/**
	 * Routes web view load results into the report-then-default chain: loaded shows the banner,
	 * failed hides it.
	 */
	private class AdImageListener implements RalteVioImageListener {
		@Override
		public void onImageLoaded() {
			mImageLoaded = true;
			
			if (reportImageLoaded()) return;
			
			showBanner();
		}
		
		@Override
		public void onImageLoadingFailed() {
			if (reportImageLoadingFailed()) return;
			
			hideBanner();
		}
		
	}
	
	
	/**
	 * Adapts loader callbacks to this view's event methods; a new instance is made for each load.
	 */
	private class DataCallback implements RalteVioDataLoader.RalteVioDataCallback {
		
		@Override
		public void onDataFailed(Throwable reason) {
			RalteVioView.this.onDataLoadingFailed(reason);
		}
		
		@Override
		public void onDataReceived(RalteVioData data) {
			RalteVioView.this.onDataLoaded(data);
		}
		
		@Override
		public void onNoBanner() {
			RalteVioView.this.onNoBannerData();
		}
	}
	
	
	public RalteVioData getRalteVioData() {
		return mAdsData;
	}
	
	/**
	 * Resets the data and timer and shows the loading state before the new task starts; without a
	 * banner URI it throws instead.
	 */
	public void loadBannerData() {
		if (!isUiThread()) throw new IllegalStateException("Called from wrong thread");
		if (mConfig.mRalteVioXmlUri != null) {
			mAdsData = null;
			stopTimer();
			mIsLoading = true;			
			updateProgressBar();
			updateTopBar();
			updateBackground();
			
	    	// The previous task is cancelled with interruption allowed before a new one replaces
	    	// it.
	    	if (mBannerDataLoadingTask != null) {
				mBannerDataLoadingTask.cancel(true);
	    	}
	    	if (mWebView != null) {
	    		mWebView.stopLoading();
				mWebView.setVisibility(View.INVISIBLE);
			}

			mDataCallback = new DataCallback();
			mBannerDataLoadingTask = RalteVioDataLoader.loadRalteVioData(
					mConfig.mRalteVioXmlUri,
						mConfig.useWifiOnly,
							mDataCallback, mConfig.dataTimeout);
			
			// In fullscreen mode a load started by the constructor waits on the calling thread until
			// the data task finishes, so the constructor can read the banner size from
			// mTemporaryData. Interruption and task failure are only printed, and mTemporaryData
			// then keeps its previous value. Later loads don't wait: this is the main thread, and
			// nothing reads mTemporaryData after construction.
			if(mFlagFS && !isConstructed){ 
				try {
					mTemporaryData = mBannerDataLoadingTask.get();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (ExecutionException e1) {
					e1.printStackTrace();
				}
			}
			
		} else {
			throw new IllegalStateException("Banner URL is not specified.");
		}
	}
	
	
	/**
	 * Loads at once if the media check has finished, otherwise defers to onMediaChecked.
	 */
	public void loadBannerImage() {
		Log.d(TAG,"loadBannerImage");
		if (AdManager.isMediaCheckFinished()) {
			beginImageLoading();
		} else {
			mLoadImageOnCheckFinished = true;
			AdManager.waitForMediaCheck(this);
		}
	}

	/**
	 * Sent only once per data set and only after the banner was actually drawn.
	 */
	private void loadControlPixel() {
		if (mNeedLoadControl && mBannerShown && mAdsData != null) {
			mNeedLoadControl = false;
			RalteVioDataLoader.loadControlPixel(mConfig.useWifiOnly,
					mAdsData.getLoadControlUri());
		}
	}

	/**
	 * Ends the loading state and reveals the web view; this view's own visibility is left
	 * unchanged.
	 */
	public void showBanner() {
		mIsLoading = false;
		updateProgressBar();
		updateTopBar();
		updateBackground();
		if (mWebView != null) {
			mWebView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fullscreen uses GONE so the space is released, inline uses INVISIBLE to keep it; the hidden
	 * event is reported on every call, even if already hidden.
	 */
	public void hideBanner() {
		if (mConfig.isFullscreen) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.INVISIBLE);
		}
		onBannerHidden();
	}
	
	/**
	 * For V2 data a click only proceeds with a redirect URL from the String overload; an
	 * expandable banner opens the expanded view first, and only then is the URL opened directly or
	 * after confirmation.
	 */
	public boolean processClickOnBanner() {
	
		if (mAdsData != null && mAdsData.getFormatVersion() == RalteVioData.FormatVersion.V2)
			if(mRedirectUrl == null) return false;
		
		if (mAdsData == null) return false;
		if (mAdsData.isExpandable() && !isBannerExpanded()) {
			showExpandedBanner();
			return true;
		}
		if (!mConfig.needToShowConfirmation) {
			openAdsUrl();
			return true;
		}
		
		// The timer is paused before either dialog is shown, so the countdown cannot hide the
		// banner under the dialog.
		pauseTimer();
		
		if (mCustomConfirmationDialog != null) {
			mCustomConfirmationDialog.show();
		} else {
			showDefaultDialog();
		}
		
		return true;
	}

	/**
	 * Stores the URL first; openAdsUrl consumes it once, and the V2 guard above depends on it.
	 */
	public boolean processClickOnBanner(String redirectUrl) {
		this.mRedirectUrl = redirectUrl;
		return processClickOnBanner();
	}	
	/**
	 * The stored redirect URL wins and is cleared once used; otherwise the data's click URL is
	 * opened through an app chooser.
	 */
	public void openAdsUrl() {
		if (mAdsData == null) return;
		String url = mRedirectUrl;
		if(url!=null) {
			mRedirectUrl = null;
		} else {
			url = mAdsData.getClickUrl();
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    getContext().startActivity(Intent.createChooser(i, "Open URL with.."));	
	}
	
	
/* EXPANDED BANNER */
	private class ExpandedClickListener implements OnClickListener {
		/**
		 * Clicks on the expanded banner do nothing when the data has no click URL.
		 */
		@Override
		public void onClick(View v) {
			if (!mAdsData.isClickUrlEmpty())
				onExpBannerClicked();
		}
	};
	
	/**
	 * Same one-shot rule as loadControlPixel, armed by onExpImageLoaded.
	 */
	private void loadExpandControl() {
		if (mNeedLoadExpand && mBannerShown && mAdsData != null) {
			mNeedLoadExpand = false;
			RalteVioDataLoader.loadExpandControl(mConfig.useWifiOnly, mAdsData.getExpandControlUri());
		}
	}

	/**
	 * Not one-shot: it is requested on every hide after an image load and on every close of an
	 * expanded banner.
	 */
	private void loadCloseControl() {
		if (mAdsData == null) return;
		RalteVioDataLoader.loadCloseControl(mConfig.useWifiOnly, mAdsData.getCloseControlUri());
	}
	
	/**
	 * Returns true if an expanded banner is, or already was, showing, and false with no data or
	 * non-expandable data; the image is picked by the same preference order as getBestUrl.
	 */
	public boolean showExpandedBanner() {
		if (mAdsData != null) {
			if (mAdsData.isExpandable()) {
				if (isBannerExpanded()) return true;

				RalteVioSplashBanner.ExpandedBannerParameters parameters = new RalteVioSplashBanner.ExpandedBannerParameters();
				final String staticUrl = mAdsData.getExpStaticBannerUrl();
				final String animUrl = mAdsData.getExpAnimatedBannerUrl();
				final String flashUrl = mAdsData.getExpFlashBannerUrl();

				parameters.adUrl = getBestUrl(staticUrl, animUrl, flashUrl);
				parameters.setSize(mConfig.expandedWidth, mConfig.expandedHeight);
				parameters.showProgress = mConfig.showProgressBar;
				parameters.useCache = mConfig.useCaching;
				parameters.closeBtnResource = mConfig.closeBtnResource;
				
				mExpandedBanner = new RalteVioSplashBanner(getContext(), this, new ExpandedClickListener(), parameters);
				mExpandedBanner.show();
				
				return true;
			}
		}
		return false;
	}
	
	public void hideExpandedBanner() {
		// Dismissing here does not call onExpBannerClosed, so no close event is reported.
		if (isBannerExpanded()) {
			mExpandedBanner.dismiss();
			mExpandedBanner = null;
		}
	}
	
	public boolean isBannerExpanded() {
		return mExpandedBanner != null;
	}
	
/* CONFIGURATION */
	
	
	/* OVERRIDDEN PARAMETERS */
	
	@Override
	public void setVisibility(int visibility) {
		// Applies the visibility to the web view as well, so hideBanner hides it even though the
		// web view manages its own visibility while loading.
		super.setVisibility(visibility);
		if (mWebView != null) {
			mWebView.setVisibility(visibility);
		}
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// Stored in the config so updateBackground falls back to it when the data has no colour.
		mConfig.bkgColor = color;
		super.setBackgroundColor(color);
	}
	@Override
	public void setBackgroundResource(int resid) {
		// Stored so updateBackground prefers this resource over the configured colour.
		mConfig.bkgResource = resid;
		super.setBackgroundResource(resid);
	}
	
	
	/* WIDGET / LOOK APPEARANCE */
	
	public void setBarColor(int barColor) {
		// In fullscreen with data lacking a timeout, updateTopBar later makes the bar transparent
		// again.
		mConfig.barColor = barColor;
		if (mTopBar != null) {
			mTopBar.setBackgroundColor(barColor);
		}
	}
	
	/**
	 * Applied to the existing button at once and stored for the expanded banner's close button.
	 */
	public void setCloseBtnResource(int closeBtnResource) {
		mConfig.closeBtnResource = closeBtnResource;
		if (mBtnClose != null) {
			RalteVioUiBuilder.setCloseButtonResource(mBtnClose, closeBtnResource);
		}
	}

	public void setBannerUrl(String bannerUrl) throws IllegalArgumentException {
		// Only stores the URI, with screen size parameters added; call loadBannerData to fetch it.
		mConfig.mRalteVioXmlUri = parseBannerUrl(addWidthAndHeightToUrl(bannerUrl));
	}	
	
	/* SIZE */

			
	public void setBannerSize(int width, int height) {
		// Takes effect at the next measure pass, where updateWebViewSize reads it.
		mConfig.bannerWidth = width;
		mConfig.bannerHeight = height;
	}
		
	public void setExpandedSize(int width, int height) {
		mConfig.expandedWidth = width;
		mConfig.expandedHeight = height;
	}
	
	public void setFullscreen(boolean fullscreen) {
		// Read on each measure, layout, top bar update, hide and dialog close, so a change applies
		// to the next of these.
		mConfig.isFullscreen = fullscreen;
	}
		
	/* CACHING */
	
	public void setCaching(boolean useCaching) {
		mConfig.useCaching = useCaching;
	}
	
	
	/* DOWNLOADING */
	
	public void setUseWifiOnly(boolean wifi) {
		mConfig.useWifiOnly = wifi;
	}
	
	public void setDataTimeout(int timeout) {
		mConfig.dataTimeout = timeout;
	}
	
	
	/* CONTENT PARAMETERS */
	
	public void setUseFlash(boolean flag) {
		mConfig.useFlash = flag;
	}
	
	public void setUseAnimGif(boolean flag) {
		mConfig.useAnimatedGif = flag;
	}	
	
	public void setProgressbar(boolean show) {
		// Updates the progress bar at once, so turning it off during a load hides a visible one.
		mConfig.showProgressBar = show;
		updateProgressBar();
	}
	
	public void setScale(int scale) {
		// Percent of the banner's own size, where 100 means native size.
		mConfig.scale = scale;
	}
	
	public int getScale() {
		return mConfig.scale;
	}
	
	public int getRealScale() {
		// Before the first measure mRealScale is -1, so the configured scale is returned instead.
		return (mRealScale <= 0) ? mConfig.scale : mRealScale;
	}
	
	/* CONFIRMATION DIALOG */
	
	public void setDialogText(String message, String okButton, String cancelButton) {
		mConfig.confirmMessageText = message;
		mConfig.confirmPositiveText = okButton;
		mConfig.confirmNegativeText = cancelButton;
	}
	
	public void setDialogText(int message, int okButton, int cancelButton) {
		// Resource ids are used only when above zero, otherwise the plain texts from the other
		// overload apply.
		mConfig.confirmMessageRes = message;
		mConfig.confirmPositiveRes = okButton;
		mConfig.confirmNegativeRes = cancelButton;
	}
	
	public void setConfirmationDialog(Dialog customDialog) {
		mCustomConfirmationDialog = customDialog;
	}
	
	public void setSkipDialog(boolean skipDialog) {
		// Skipping means processClickOnBanner opens the URL without pausing the timer or showing
		// any dialog.
		mConfig.needToShowConfirmation = !skipDialog;
	}
	
	/* LISTENERS */
	
	public void setOnLoadingFailedListener(OnDataLoadingFailedListener onLoadingFailedListener) {
		// Each setter replaces any earlier listener of its kind; passing null restores the default
		// action.
		mOnLoadingFailedListener = onLoadingFailedListener;
	}

	public void setOnNoBannerListener(OnNoBannerDataListener onNoBannerListener) {
		mOnNoBannerListener = onNoBannerListener;
	}

	public void setOnDataLoadedListener(OnDataLoadedListener onDataLoadedListener) {
		mOnDataLoadedListener = onDataLoadedListener;
	}

	public void setOnImageLoadedListener(OnImageLoadedListener onImageLoadedListener) {
		mOnImageLoadedListener = onImageLoadedListener;
	}

	public void setOnImageLoadingFailedListener(OnImageLoadingFailedListener onImageLoadingFailedListener) {
		mOnImageLoadingFailedListener = onImageLoadingFailedListener;
	}

	public void setOnBannerClickListener(OnBannerClickListener onBannerClickListener) {
		mOnBannerClickListener = onBannerClickListener;
	}

	public void setOnPressedOKListener(OnPressedOKListener onPressedOKListener) {
		mOnPressedOKListener = onPressedOKListener;
	}

	public void setOnPressedCancelListener(OnPressedCancelListener onPressedCancelListener) {
		mOnPressedCancelListener = onPressedCancelListener;
	}

	public void setOnDialogClosedListener(OnDialogClosedListener onDialogClosedListener) {
		mOnDialogClosedListener = onDialogClosedListener;
	}

	public void setOnDialogCancelledListener(OnDialogCancelledListener onDialogCancelledListener) {
		mOnDialogCancelledListener = onDialogCancelledListener;
	}

	public void setOnBannerShownListener(OnBannerShownListener onBannerShownListener) {
		mOnBannerShownListener = onBannerShownListener;
	}

	public void setOnBannerHiddenListener(OnBannerHiddenListener onBannerHiddenListener) {
		mOnBannerHiddenListener = onBannerHiddenListener;
	}

	public void setOnExpandedImageLoadedListener(OnExpandedImageLoadedListener onExpandedImageLoadedListener) {
		this.mOnExpandedImageLoadedListener = onExpandedImageLoadedListener;
	}

	public void setOnExpandedImageFailedListener(OnExpandedImageFailedListener onExpandedImageFailedListener) {
		this.mOnExpandedImageFailedListener = onExpandedImageFailedListener;
	}

	public void setOnExpandedBannerClickedListener(OnExpandedBannerClickedListener onExpandedBannerClickedListener) {
		this.mOnExpandedBannerClickedListener = onExpandedBannerClickedListener;
	}

	public void setOnExpandedBannerClosedListener(OnExpandedBannerClosedListener onExpandedBannerClosedListener) {
		this.mOnExpandedBannerClosedListener = onExpandedBannerClosedListener;
	}

	public void setOnTimeOutListener(OnTimeOutListener onTimeOut) {
		this.mOnTimeOutListener = onTimeOut;
	}

	/* LISTENER REPORTING */

	public static interface OnDataLoadingFailedListener {
		/**
		 * In every listener interface below, returning true marks the event as handled and skips
		 * the view's default action.
		 */
		public boolean onDataLoadingFailed(RalteVioView view, Throwable error);
	}
	
	public static interface OnNoBannerDataListener {
		public boolean onNoBannerData(RalteVioView view);
	}
	
	public static interface OnDataLoadedListener {
		public boolean onDataLoaded(RalteVioView view);
	}
	
	public static interface OnImageLoadedListener {
		public boolean onImageLoaded(RalteVioView view);
	}
	
	public static interface OnImageLoadingFailedListener {
		public boolean onImageLoadingFailed(RalteVioView view);
	}
	
	public static interface OnBannerClickListener {
		public boolean onBannerClick(RalteVioView view);
	}
	
	public static interface OnPressedOKListener {
		public boolean onPressedOK(RalteVioView view);
	}
	
	public static interface OnPressedCancelListener {
		public boolean onPressedCancel(RalteVioView view);
	}
	
	public static interface OnDialogClosedListener {
		public boolean onDialogClosed(RalteVioView view);
	}
	
	public static interface OnDialogCancelledListener {
		public boolean onDialogCancelled(RalteVioView view);
	}
	
	public static interface OnBannerShownListener {
		public boolean onBannerShown(RalteVioView view);
	}
	
	public static interface OnBannerHiddenListener {
		public boolean onBannerHidden(RalteVioView view);
	}
	
	public static interface OnExpandedImageLoadedListener {
		public boolean onExpandedImageLoaded(RalteVioView view);
	}
	
	public static interface OnExpandedImageFailedListener {
		public boolean onExpandedImageFailed(RalteVioView view);
	}
	
	public static interface OnExpandedBannerClickedListener {
		public boolean onExpandedBannerClicked(RalteVioView view);
	}
	
	public static interface OnExpandedBannerClosedListener {
		public boolean onExpandedBannerClosed(RalteVioView view);
	}
	
	public static interface OnTimeOutListener {
		public boolean onTimeOut(RalteVioView view);
	}
	
	/**
	 * Every report method below follows the same rule: with no listener it returns false, so the
	 * default runs.
	 */
	private boolean reportDataLoaded() {
		return (mOnDataLoadedListener != null) ? mOnDataLoadedListener.onDataLoaded(this) : false;
	}
	
	private boolean reportDataLoadingFailed(Throwable error) {
		// The error is kept even without a listener, so getLastLoadingException can return it
		// later.
		mLastLoadingException = error;
		return (mOnLoadingFailedListener != null) ? mOnLoadingFailedListener.onDataLoadingFailed(this, error) : false;
	}
	
	@Deprecated
	public void throwLastLoadingException() throws Throwable {
		// Rethrows the stored failure from the last data load, if any.
		if (mLastLoadingException != null) throw mLastLoadingException;
	}
	
	public Throwable getLastLoadingException() {
		return mLastLoadingException;
	}
	
	private boolean reportNoBanner() {
		return (mOnNoBannerListener != null) ? mOnNoBannerListener.onNoBannerData(this) : false;
	}
	
	private boolean reportImageLoaded() {
		return (mOnImageLoadedListener != null) ? mOnImageLoadedListener.onImageLoaded(this) : false;
	}
	
	private boolean reportImageLoadingFailed() {
		return (mOnImageLoadingFailedListener != null) ? mOnImageLoadingFailedListener.onImageLoadingFailed(this) : false;
	}
	
	private boolean reportBannerClicked() {
		return (mOnBannerClickListener != null) ? mOnBannerClickListener.onBannerClick(this) : false;
	}
	
	private boolean reportOkClicked() {
		return (mOnPressedOKListener != null) ? mOnPressedOKListener.onPressedOK(this) : false;
	}
	
	private boolean reportCancelClicked() {
		return (mOnPressedCancelListener != null) ? mOnPressedCancelListener.onPressedCancel(this) : false;
	}
	
	private boolean reportDialogClosed() {
		return (mOnDialogClosedListener != null) ? mOnDialogClosedListener.onDialogClosed(this) : false;
	}
	
	private boolean reportDialogCancelled() {
		return (mOnDialogCancelledListener != null) ? mOnDialogCancelledListener.onDialogCancelled(this) : false;
	}
	
	private boolean reportBannerShown() {
		return (mOnBannerShownListener != null) ? mOnBannerShownListener.onBannerShown(this) : false;
	}
	
	private boolean reportBannerHidden() {
		return (mOnBannerHiddenListener != null) ? mOnBannerHiddenListener.onBannerHidden(this) : false;
	}
	
	private boolean reportExpandedImageLoaded() {
		return (mOnExpandedImageLoadedListener != null) ? mOnExpandedImageLoadedListener.onExpandedImageLoaded(this) : false;
	}
	
	private boolean reportExpandedImageFailed() {
		return (mOnExpandedImageFailedListener != null) ? mOnExpandedImageFailedListener.onExpandedImageFailed(this) : false;
	}

	private boolean reportExpandedBannerClicked() {
		return (mOnExpandedBannerClickedListener != null) ? mOnExpandedBannerClickedListener.onExpandedBannerClicked(this) : false;
	}

	private boolean reportExpandedBannerClosed() {
		return (mOnExpandedBannerClosedListener != null) ? mOnExpandedBannerClosedListener.onExpandedBannerClosed(this) : false;
	}
	
	private boolean reportTimeOut() {
		return (mOnTimeOutListener != null) ? mOnTimeOutListener.onTimeOut(this) : false;
	}
	
	@SuppressWarnings("unused")
	private class RalteVioClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Sends a plain view click through the same checks as a touch release.
			onBannerClicked();
		}
	}

}
