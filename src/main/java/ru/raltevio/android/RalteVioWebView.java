/*
 * A WebView that shows a banner image by wrapping the image URL in a small HTML page, where a div
 * displays it as a CSS background. loadBanner either loads the URL directly with caching off, or
 * tries the cached URLs from RalteVioCacheManager one by one in cache-only mode and then the
 * requested URL in default mode. onPageFinished and onReceivedError move this sequence forward and
 * report success or final failure to the image listener. Links followed inside the page go to the
 * parent view as banner clicks instead of being loaded.
 */
package ru.raltevio.android;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

class RalteVioWebView extends WebView {

	private class RalteVioWebViewClient extends WebViewClient {

		private static final String TAG = RalteVioWebView.TAG + ".WebViewClient";
		/**
		 * Set by an error so that the next onPageFinished is not taken as a success; that finish
		 * clears it again.
		 */
		private boolean failedPageLoading = false;

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (LOCAL_LOGV) {
				Log.v(TAG, "onPageFinished: url = " + url);
			}
			// The blank page that setVisibility loads to hide a flash banner is ignored, so it
			// neither gets cached nor reports success.
			if ("about:blank".equals(url)) {
				return;
			}
			if (failedPageLoading) {
				failedPageLoading = false;
			} else {
				// A success caches the image URL (the reported url is the page's base URL) for
				// future use and makes the web view visible through the listener.
				RalteVioCacheManager.addCachedUrl(mLoadingUrl);
				mImageListener.onImageLoaded();
				capturePicture();
				mCurrentUrl = mLoadingUrl;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String url) {
			super.onReceivedError(view, errorCode, description, url);
			if (LOCAL_LOGV) {
				Log.v(TAG, "onReceivedError: failingUrl = " + url + " errorCode = " + String.valueOf(errorCode)
						+ " description = " + description);
			}

			Log.v(TAG, url + " failed. Trying next...");
			failedPageLoading = true;
			// The failing URL is dropped from the cache list before the next candidate is tried.
			RalteVioCacheManager.removeCachedUrl(url);
			tryLoadFromCache();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (LOCAL_LOGV) {
				Log.v(TAG, "overrideUrlLoading: url = " + url);
			}
			// Returning true keeps the WebView on the current page; the parent decides what the
			// click does.
			mParent.processClickOnBanner(url);
			return true;
		}
	}
	public interface OnUrlLoadingListener {
		void onUrlLoading(String url);
	}

	static final boolean LOCAL_LOGV = true;
	private static final String TAG = "RalteVioWebView";

	/**
	 * Cached URLs still to try, taken from the front; tryLoadFromCache locks on this list.
	 */
	private List<String> urlsToTry;
	private final RalteVioView mParent;
	/**
	 * The last URL shown successfully, null until then; setVisibility reloads it.
	 */
	private String mCurrentUrl;
	/**
	 * True once the requested URL itself is loading, so that a further error ends the sequence
	 * with a failure.
	 */
	private boolean mTriedLoadingFromServer;
	private String mRequestedUrl;
	/**
	 * The URL of the load in progress; onPageFinished caches it and records it as current.
	 */
	private String mLoadingUrl;
	private boolean mUsingCache;

	private final RalteVioImageListener mImageListener;

	private OnUrlLoadingListener mLoadingListener;

	public RalteVioWebView(Context context, RalteVioView parent, RalteVioImageListener listener) {
		super(context);
		this.urlsToTry = new ArrayList<String>(0);
		mParent = parent;
		mImageListener = listener;
		init(context);
	}

	private void init(Context context) {
		// The view starts invisible; the image listener is expected to show it on success.
		setVisibility(View.INVISIBLE);

		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setBackgroundColor(getResources().getColor(android.R.color.transparent));
		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		setWebViewClient(new RalteVioWebViewClient());
		
		Log.d(TAG+"init_w:"+getWidth(), "init_h:"+getHeight());
	}

	/**
	 * Clears the current URL and stops any running load before starting. For example, with cached
	 * URLs A and B for requested R, errors move from A to B to R (in default mode), and an error
	 * on R reports failure.
	 */
	public void loadBanner(String imgUrl, boolean useCache) {

		mRequestedUrl = imgUrl;
		mCurrentUrl = null;
		mUsingCache = useCache;
		stopLoading();
		if (useCache) {
			synchronized (urlsToTry) {
				urlsToTry = RalteVioCacheManager.getCachedUrls(imgUrl);
				mTriedLoadingFromServer = false;
				tryLoadFromCache();
			}
		} else {
			getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mLoadingUrl = imgUrl;
			loadDataWithBaseURL("file:///android_asset/", packUrlToHTML(imgUrl), "text/html", "en_US", null);
		}
	}

	public void loadHtmlData(String htmlResource) {
		stopLoading();
		loadDataWithBaseURL(null, htmlResource, "text/html", "UTF-8", null);
		// Success is reported right away, without waiting for the page to finish.
		mImageListener.onImageLoaded();
	}

	/** Move events are swallowed so the banner content can't be scrolled. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		// Non-move events still reach the WebView, but true is returned either way.
		super.onTouchEvent(event);
		return true;
	}

	/**
	 * Tries the next cached URL; once none are left, loads the requested URL from the server,
	 * and reports failure if that has already been tried.
	 */
	private void tryLoadFromCache() {
		synchronized (urlsToTry) {
			if (urlsToTry.size() > 0) {
				String url = urlsToTry.get(0);
				if (LOCAL_LOGV) {
					Log.v(TAG, "Seems cached. Trying: " + url);
				}
				mTriedLoadingFromServer = false;
				// Cache-only mode keeps the WebView off the network, so a missing cached copy
				// fails instead of being fetched.
				getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
				mLoadingUrl = url;
				loadDataWithBaseURL("file:///android_asset/", packUrlToHTML(url), "text/html", "en_US", null);
				// Removed only after the load starts, so the next error moves on to the following
				// entry.
				urlsToTry.remove(0);
			} else {
				if (mTriedLoadingFromServer) {
					mImageListener.onImageLoadingFailed();
				} else {
					if (LOCAL_LOGV) {
						Log.v(TAG, "Not cached. Loading: " + mRequestedUrl);
					}
					mTriedLoadingFromServer = true;
					getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
					mLoadingUrl = mRequestedUrl;
					loadDataWithBaseURL("file:///android_asset/", packUrlToHTML(mRequestedUrl), "text/html", "en_US",
							null);
				}
			}
		}
	}

	/**
	 * String.valueOf turns a null URL into the text "null" instead of throwing.
	 */
	private String packUrlToHTML(String imgUrl) {
		String html = "<html> <style> " + " body, html {\n" + "  margin: 0;\n" + "  padding: 0;\n"
				+ "  box-sizing: border-box;" + "  -webkit-box-sizing: border-box;}" + "#image {"
				+ "width: 100%;" + "height: 100%;" + "background-size: 100%;" + "background-image: url(\""
				+ escapeCssString(String.valueOf(imgUrl))
				+ "\");" + "background-position: cover;" + "background-repeat: no-repeat;}" + "</style>"
				+ "<body><div id=\"image\"></div></body></html>";
		return html;
	}

	/**
	 * Letters, digits and common URL punctuation are kept. Every other code point becomes a CSS
	 * hex escape ended by a space; for example, a double quote becomes "\22 " and a space "\20 ",
	 * so the value cannot end the url("...") string early.
	 */
	private static String escapeCssString(String value) {
		final StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); ) {
			final int cp = value.codePointAt(i);
			i += Character.charCount(cp);
			if ((cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z') || (cp >= '0' && cp <= '9')
					|| ":/.?=&_-%~+,;#@!$*[]".indexOf(cp) >= 0) {
				sb.appendCodePoint(cp);
			} else {
				sb.append('\\').append(Integer.toHexString(cp)).append(' ');
			}
		}
		return sb.toString();
	}

	/**
	 * Calls with the current visibility do nothing. A flash banner (a requested URL containing
	 * .swf) that has shown once is swapped for a blank page when hidden, and reloaded from its
	 * last shown URL when made visible.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (visibility == getVisibility()) {
			return;
		}
		super.setVisibility(visibility);
		if (isShowingFlash() && mCurrentUrl != null) {
			if (visibility == View.GONE) {
				Log.v(TAG, "HIDING FLASH");
				stopLoading();
				loadUrl("about:blank");
			} else if (visibility == View.VISIBLE) {
				loadBanner(mCurrentUrl, this.mUsingCache);
			}
		}
	}

	private boolean isShowingFlash() {
		return mRequestedUrl != null ? mRequestedUrl.contains(".swf") : false;
	}
}
