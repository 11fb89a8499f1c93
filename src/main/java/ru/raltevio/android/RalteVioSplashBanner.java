/*
 * Shows a full-screen dialog that loads one banner image into a centered web view sized from
 * ExpandedBannerParameters, with a close button at the top right and an optional spinner. Showing
 * the dialog starts the load. ImageListener handles the outcome by hiding the spinner and then
 * either revealing the web view or dismissing the dialog. Every dismissal, whether from the close
 * button, a failure or elsewhere, reaches the parent view through onDismiss. The parameters must
 * be complete before construction, because MainLayout reads them while building its children.
 */
package ru.raltevio.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

class RalteVioSplashBanner extends Dialog implements DialogInterface.OnDismissListener {

	/**
	 * Plain holder for the image URL, the close-button resource, the spinner and cache flags, and
	 * the unscaled banner size in pixels that onMeasure scales from.
	 */
	static class ExpandedBannerParameters {
		String adUrl;
		int closeBtnResource;
		boolean showProgress;
		boolean useCache;
		int width;
		int height;

		void setSize(int aWidth, int aHeight) {
			width = aWidth;
			height = aHeight;
		}
	}

	/**
	 * The web view starts invisible, so on success it is revealed here before the parent is told.
	 * On failure the dialog closes, which in turn fires onDismiss as well.
	 */
	private class ImageListener implements RalteVioImageListener {
		@Override
		public void onImageLoaded() {
			hideProgressBar();
			mWebView.setVisibility(View.VISIBLE);
			mParent.onExpImageLoaded();
		}

		@Override
		public void onImageLoadingFailed() {
			hideProgressBar();
			mParent.onExpImageFailed();
			dismiss();
		}
	}

	private class MainLayout extends RelativeLayout {

		public MainLayout(Context context, View.OnClickListener listener) {
			super(context);

			setOnClickListener(listener);
			setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			mWebView = new RalteVioWebView(context, RalteVioSplashBanner.this.mParent, new ImageListener());
			// A finger lift on the web view is reported as a click on the web view itself.
			// Returning false lets the web view still handle the event itself.
			mWebView.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						listener.onClick(mWebView);
					}
					return false;
				}
			});
			
			// The raw banner size is only the starting point; onMeasure replaces these params with
			// scaled ones on every measure pass.
			LayoutParams lParams = new LayoutParams(mParams.width, mParams.height);
			lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(mWebView, lParams);

			Button closeBtn = RalteVioUiBuilder.buildCloseBtn(context, mParams.closeBtnResource);
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			LayoutParams closeBtnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addView(closeBtn, closeBtnParams);
		}

		/**
		 * Fits the banner into the offered space without enlarging it past 100%. For example, a
		 * 320x480 banner in a 240x800 screen gives min(0.75, 1.0) = 0.75, so the view becomes
		 * 240x360 and the page starts at 75. The scale is truncated to whole percent first so that
		 * the view size and the page's initial scale agree.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int scalePercent = (int) (RalteVioUiBuilder.resolveScale(widthMeasureSpec, heightMeasureSpec, mParams.width, mParams.height, 100)*100.f);
			float scale = scalePercent/100.f;

			int resolvedWidth = (int) (mParams.width * scale);
			int resolvedHeight = (int) (mParams.height * scale);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(resolvedWidth, resolvedHeight);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mWebView.setLayoutParams(params);
			mWebView.setInitialScale(scalePercent);

			// The child params are swapped before super.onMeasure so the layout measures the web
			// view at its new scaled size in this same pass.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private static final String TAG = "RalteVioSplashBanner";
	private static final boolean LOCAL_LOGV = false;
	private final ExpandedBannerParameters mParams;
	private ProgressBar mProgressBar;
	private final RelativeLayout mMainLayout;
	private final RalteVioView mParent;
	private RalteVioWebView mWebView;

	public RalteVioSplashBanner(Context context, RalteVioView parent, View.OnClickListener listener, ExpandedBannerParameters params) {
		super(context, android.R.style.Theme_NoTitleBar);
		
		// The dialog listens to its own dismissal so that every way of closing reaches the parent.
		setOnDismissListener(this);
		
		mParent = parent;
		mParams = params;
		// Built only after mParent and mParams are set, since MainLayout's constructor uses both
		// and assigns mWebView.
		mMainLayout = new MainLayout(context, listener);
		setContentView(mMainLayout);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading begins each time the dialog starts, not at construction.
		loadBannerImage();
	}

	private void loadBannerImage() {
		mWebView.loadBanner(mParams.adUrl, mParams.useCache);
		showProgressBar();
	}

	/**
	 * The spinner is created lazily, and only when showProgress is set; hideProgressBar copes with
	 * it never having been made.
	 */
	private void showProgressBar() {
		if (mParams.showProgress) {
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

	private void addProgressBar() {
		if (mProgressBar != null) return;

		Context ctx = getContext();
		mProgressBar = new ProgressBar(ctx);
		mProgressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Added last, so it is drawn above the web view at the center.
		mMainLayout.addView(mProgressBar, progressBarParams);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mParent.onExpBannerClosed();
	}
}
