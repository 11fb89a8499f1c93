/*
 * Static helpers that create the banner widgets, namely the timeout text, close buttons and web
 * view. They also hold shared layout params and the arithmetic that fits a banner of a given pixel
 * size into measured space. resolveScale is meant for onMeasure code. The layout helpers place a
 * child from its measured width and height, so they belong in onLayout after measuring.
 */
package ru.raltevio.android;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

class RalteVioUiBuilder {
	private static final String TAG = "RalteVioUiBuilder";
	private static final boolean LOCAL_LOGV = false;
	static final int PINK_CLOSE_BTN_COLOR = 0x99ff3366;

	/**
	 * This is one static instance, so any change made to it is seen by every later user.
	 */
	static final RelativeLayout.LayoutParams CLOSE_BTN_LAYOUT_PARAMS = buildCloseButtonLayoutParams();

	private static RelativeLayout.LayoutParams buildCloseButtonLayoutParams() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// setMargins takes raw pixels, not dp.
		layoutParams.setMargins(8, 12, 8, 12);
		return layoutParams;
	}

	static final RelativeLayout.LayoutParams TIMEOUT_LINE_LAYOUT_PARAMS = buildTimeoutLineLayoutParams();

	private static RelativeLayout.LayoutParams buildTimeoutLineLayoutParams() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		return layoutParams;
	}

	static TextView buildTimeoutLine(Context ctx) {
		final int fontSize = 12;

		TextView timeoutTxt = new TextView(ctx);
		timeoutTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		timeoutTxt.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		timeoutTxt.setLines(1);
		timeoutTxt.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		return timeoutTxt;
	}

	static Button buildCloseBtn(Context ctx, int closeBtnResource) {
		Button closeBtn = new Button(ctx);
		setCloseButtonResource(closeBtn, closeBtnResource);
		return closeBtn;
	}

	/** A non-positive resource draws a text "x" on the pink background instead of an image. */
	static void setCloseButtonResource(Button closeBtn, int resource) {
		if (resource <= 0) {
			// Clearing the background resource first drops any earlier image, so the same button
			// can switch from the image form to the text form.
			closeBtn.setBackgroundResource(0);
			closeBtn.setText("x");
			closeBtn.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			final int closeX = 16;
			closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, closeX);
			
			int sides = 14;
			int vert = 4;
			int bottm = 8;
			closeBtn.setPadding(sides, vert, sides, bottm);
			closeBtn.setBackgroundColor(PINK_CLOSE_BTN_COLOR);
		} else {
			closeBtn.setBackgroundResource(resource);
			// Clearing the text and padding lets the image alone fill the button when switching
			// back from the text form.
			closeBtn.setText(null);
			closeBtn.setPadding(0, 0, 0, 0);
		}
	}

	public static Button buildRealCloseBtn(Context context) {
		Button btn = new Button(context);
		btn.setBackgroundColor(0x00FFFFFF);
		return btn;
	}

	@SuppressWarnings("deprecation")
	static RalteVioWebView buildWebView(RalteVioView parent, Context ctx, RalteVioImageListener listener, int initialWidth, int initialHeight, int initialScale) {
		RalteVioWebView webView = new RalteVioWebView(ctx, parent, listener);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(initialWidth, initialHeight));
		webView.setInitialScale(initialScale);
		return webView;
	}

	/**
	 * Same as the full version with no height reserved.
	 */
	static float resolveScale(int widthMeasureSpec, int heightMeasureSpec, int specWidth, int specHeight, int maxPercent) {
		return resolveScale(widthMeasureSpec, heightMeasureSpec, specWidth, specHeight, 0, maxPercent);
	}
	/**
	 * Returns the scale that fits specWidth x specHeight into the measured space minus
	 * reservedHeight, capped at maxPercent/100. resolveSize shrinks each capped size to an AT_MOST
	 * limit or takes an EXACTLY size outright. Example: a 300x250 banner at maxPercent 150 under
	 * AT_MOST 600x400 with 50 reserved gives 450x375, scaleY = 325/250 = 1.3 and scaleX = 1.5, so
	 * the result is 1.3.
	 */
	static float resolveScale(int widthMeasureSpec, int heightMeasureSpec, int specWidth, int specHeight, int reservedHeight, int maxPercent) {
		int maxWidth = specWidth * maxPercent / 100;
		int maxHeight = specHeight * maxPercent / 100;
		int measuredWidth = View.resolveSize(maxWidth, widthMeasureSpec);
		int measuredHeight = View.resolveSize(maxHeight, heightMeasureSpec);

		float fHeight = measuredHeight - reservedHeight;
		float scaleY = fHeight / specHeight;
		float scaleX = measuredWidth / (float) specWidth;
		float resolvedScale = Math.min(scaleX, scaleY);
		float maxScaleFraction = maxPercent / 100.f;
		return maxScaleFraction > resolvedScale ? resolvedScale : maxScaleFraction;
	}

	/**
	 * Puts the child's bottom-right corner at (right, bottom), but a zero pins that side to the
	 * left or top edge instead. For example, a 40x20 child with right 100 and bottom 0 lands at
	 * left 60, top 0.
	 */
	static void layoutCornered(View child, int right, int bottom) {
		if (right < 0 || bottom < 0) {
			throw new IllegalArgumentException("Arguments must be non-negative");
		}
		int width = child.getMeasuredWidth();
		int height = child.getMeasuredHeight();

		final int left = right == 0 ? 0 : (right - width);
		final int top = bottom == 0 ? 0 : (bottom - height);
		child.layout(left, top, left + width, top + height);
	}

	static void layoutCentered(View child, int centerX, int centerY) {
		layoutCentered(child, centerX, centerY, 0, 0);
	}

	/**
	 * Centers the child on the point and then shifts it by dX and dY. Halving rounds down, so a
	 * width of 41 at center 100 gives left 80.
	 */
	static void layoutCentered(View child, int centerX, int centerY, int dX, int dY) {
		int width = child.getMeasuredWidth();
		int height = child.getMeasuredHeight();

		final int left = centerX - width / 2 + dX;
		final int top = centerY - height / 2 + dY;
		child.layout(left, top, left + width, top + height);
	}

	/**
	 * Places the child at its measured size with its top-left corner at the given point.
	 */
	static void layoutAt(View child, int left, int top) {
		int width = child.getMeasuredWidth();
		int height = child.getMeasuredHeight();
		child.layout(left, top, left + width, top + height);
	}
}
