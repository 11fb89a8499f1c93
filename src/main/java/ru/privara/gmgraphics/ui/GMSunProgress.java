/*
 * Draws a temperature readout with a sun moving along a shallow circular arc. The arc is solid up
 * to the progress point and dashed after it, leaving a gap around the sun bitmap. init turns XML
 * attributes into paints and bitmaps. onMeasure takes the width and calls calculateViewParam,
 * which derives the height, radius, angles, text baselines and arc rectangle. setInfo stores the
 * progress fraction, mode and temperature, and onDraw paints from these fields. In day mode the
 * arc bows upward above the text; in night mode it dips below it.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import ru.privara.gmgraphics.R;

public class GMSunProgress extends View {

	private static final String LOG_TAG = "GMGrafics.GMSunProgress";

	/*
	 * Режимы отображения стрелки со солнцем:
	 * 1) SHOW_MODE_DAY		- день	;
	 * 2) SHOW_MODE_NIGHT	- ночь	;
	 */
	public static final int INVALID_PROGRESS = -1;
	public static final int SHOW_MODE_DAY = 1;
	public static final int SHOW_MODE_NIGHT = 2;
	/**
	 * Polar modes get no arc: calculateViewParam leaves an empty rectangle, onDraw draws no sun
	 * for them, and the text moves down by half the arc height.
	 */
	public static final int SHOW_MODE_POLAR_NIGHT = 3;
	public static final int SHOW_MODE_POLAR_DAY = 4;

	/**
	 * Drawn alone and centered whenever mProgress equals INVALID_PROGRESS.
	 */
	private final static String NO_DATA_TEMPERATURE = "\u2014";

	// View constants.
	private final int DEFAULT_LINE_COLOR = Color.WHITE;
	private final int DEFAULT_DASH_SIZE  = 15;
	private final int DEFAULT_LINE_WIDTH = 2;
	private final int DEFAULT_VALUE_TEXT_SIZE = 80;
	private final int DEFAULT_UNIT_TEXT_SIZE = 30;
	private final int DEFAULT_VALUE_COLOR = Color.WHITE;
	private final int DEFAULT_UNIT_COLOR = Color.WHITE;
	private final int DEFAULT_TEXT_PADDING = 0;
	private final int DEFAULT_TEXT_UNIT_PADDING_TOP = 0;
	/**
	 * Arc height as a fraction of the digit height from getTextHeight; a digit height of 80 px
	 * gives round(32.0) = 32 px.
	 */
	private final float ARC_HEIGHT_KOEF = 0.4f;
	/**
	 * Starting value only; calculateViewParam replaces it with 1.5 times the angle that the sun
	 * icon's width spans on the arc circle.
	 */
	private float mGapAngle = 5.0f;

	// Prigress info.
	private float mProgress = INVALID_PROGRESS;
	private int mShowMode = SHOW_MODE_DAY;
	private String mSing = "+";
	private String mValue = "40";
	private String mUnit  = "\u00B0C";

	// View attributes.
	private int mAtrSolidLineColor = DEFAULT_LINE_COLOR;
	private int mAtrDashLineColor = DEFAULT_LINE_COLOR;
	private int mAtrDashSolidLine = DEFAULT_DASH_SIZE;
	private int mAtrDashSpaceSize = DEFAULT_DASH_SIZE;
	private int mAtrLineWidth = DEFAULT_LINE_WIDTH;
	private int mAtrValueTextSize = DEFAULT_VALUE_TEXT_SIZE;
	private int mAtrUnitTextSize = DEFAULT_UNIT_TEXT_SIZE;
	private int mAtrValueTextColor = DEFAULT_VALUE_COLOR;
	private int mAtrUnitTextColor = DEFAULT_UNIT_COLOR;
	private int mAtrSignTextSize = DEFAULT_VALUE_TEXT_SIZE;
	private int mAtrTextPaddingDay = DEFAULT_TEXT_PADDING;
	private int mAtrTextPaddingNight = DEFAULT_TEXT_PADDING;
	private int mAtrTextUnitPaddingTop = DEFAULT_TEXT_UNIT_PADDING_TOP;

    // Bitmaps.
    private Bitmap btmSunDay;
    private Bitmap btmSunNight;

	// Rect's.
	private RectF mRect;

	// Size's.
	private float mWidth;	// View width.
	private float mHeight;	// View height.


	// Text values Y axis.
	private float mValueTextY;
	private float mUnitTextY;
	private float mSignTextY;

	// Paint's.
	private Paint mSolidLine;
	private Paint mDashLine;
	private Paint mValueStyle;
	private Paint mUnitStyle;
	private Paint mSignStyle;

	// Arc.
	private float mArcViewWidth;
	private float mArcHeight;

	/**
	 * Icon width in pixels from the day drawable; both the arc width and the view height reserve
	 * this room.
	 */
	private int	  mSunSize;
	/**
	 * Degrees, clockwise from the positive x axis as Canvas.drawArc uses them. Day spans 270 minus
	 * to 270 plus half the central angle, over the top of the circle; night spans 90 plus to 90
	 * minus half, so its span and progress angle are negative.
	 */
	private float mBeginAngle;
	private float mEndAngle;
	private float mProgressAngle;
	private float mRadius;

	// Creates the view. (from code)
	public GMSunProgress(Context context) {
		super(context);
		init(null, 0);
	}

	// Creates the view. (from xml)
	public GMSunProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	// Creates the view. (from xml)
	public GMSunProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Must run before any measure or draw, since it creates every Paint and bitmap that
	 * calculateViewParam and onDraw read; each attribute falls back to its DEFAULT_ constant.
	 */
	private void init(AttributeSet attrs, int defStyle) {

		// Load attributes and apply.
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.GMSunProgress, defStyle, 0);

		mAtrSolidLineColor   = a.getInteger(R.styleable.GMSunProgress_solidLineColor, DEFAULT_LINE_COLOR);
		mAtrDashLineColor    = a.getInteger(R.styleable.GMSunProgress_dashLineColor, DEFAULT_LINE_COLOR);
		mAtrDashSolidLine    = a.getDimensionPixelSize(R.styleable.GMSunProgress_dashSolidSize, DEFAULT_DASH_SIZE);
		mAtrDashSpaceSize    = a.getDimensionPixelSize(R.styleable.GMSunProgress_dashSpaceSize, DEFAULT_DASH_SIZE);
		mAtrLineWidth        = a.getDimensionPixelSize(R.styleable.GMSunProgress_lineWidth, DEFAULT_LINE_WIDTH);
		mAtrValueTextSize   = a.getDimensionPixelSize(R.styleable.GMSunProgress_valueTextSize, DEFAULT_VALUE_TEXT_SIZE);
		mAtrValueTextColor  = a.getInteger(R.styleable.GMSunProgress_valueTextColor, DEFAULT_VALUE_COLOR);
		mAtrUnitTextSize    = a.getDimensionPixelSize(R.styleable.GMSunProgress_unitTextSize, DEFAULT_UNIT_TEXT_SIZE);
		mAtrUnitTextColor   = a.getInteger(R.styleable.GMSunProgress_unitTextColor, DEFAULT_UNIT_COLOR);
		mAtrSignTextSize	= a.getDimensionPixelSize(R.styleable.GMSunProgress_signTextSize, DEFAULT_VALUE_TEXT_SIZE);
		mAtrTextPaddingDay     = a.getDimensionPixelSize(R.styleable.GMSunProgress_textPaddingDay, DEFAULT_TEXT_PADDING);
		mAtrTextPaddingNight     = a.getDimensionPixelSize(R.styleable.GMSunProgress_textPaddingNight, DEFAULT_TEXT_PADDING);
		mAtrTextUnitPaddingTop = a.getDimensionPixelSize(R.styleable.GMSunProgress_textUnitPaddingTop, DEFAULT_TEXT_UNIT_PADDING_TOP);
		// The TypedArray goes back to its pool after the last read; all values were stored as
		// primitives above.
		a.recycle();

		mSolidLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSolidLine.setColor(mAtrSolidLineColor);
		mSolidLine.setStrokeWidth(mAtrLineWidth);
		mSolidLine.setStyle(Paint.Style.STROKE);
		mSolidLine.setShadowLayer(7.0f, 0.0f, 1.0f, Color.argb(64, 0, 0, 0));

		mDashLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDashLine.setColor(mAtrDashLineColor);
		mDashLine.setStrokeWidth(mAtrLineWidth);
		mDashLine.setStyle(Paint.Style.STROKE);
		// Alternates dashSolidSize drawn pixels with dashSpaceSize blank pixels, starting at phase
		// 0.
		mDashLine.setPathEffect(new DashPathEffect(new float[]{mAtrDashSolidLine, mAtrDashSpaceSize}, 0.0f));
		mDashLine.setShadowLayer(7.0f, 0.0f, 1.0f, Color.argb(64, 0, 0, 0));

		mValueStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
		mValueStyle.setTextSize(mAtrValueTextSize);
		mValueStyle.setColor(mAtrValueTextColor);
		mValueStyle.setTextAlign(Paint.Align.LEFT);
		mValueStyle.setStyle(Paint.Style.STROKE);
		mValueStyle.setShadowLayer(10.0f, 0.0f, 1.0f, Color.argb(51, 0, 0, 0));

		mSignStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSignStyle.setTextSize(mAtrSignTextSize);
		mSignStyle.setColor(mAtrValueTextColor);
		mSignStyle.setTextAlign(Paint.Align.LEFT);
		mSignStyle.setStyle(Paint.Style.STROKE);
		mSignStyle.setShadowLayer(10.0f, 0.0f, 1.0f, Color.argb(51, 0, 0, 0));

		mUnitStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
		mUnitStyle.setTextSize(mAtrUnitTextSize);
		mUnitStyle.setColor(mAtrUnitTextColor);
		mUnitStyle.setTextAlign(Paint.Align.LEFT);
		mUnitStyle.setStyle(Paint.Style.STROKE);
		mUnitStyle.setShadowLayer(7.0f, 0.0f, 1.0f, Color.argb(64, 0, 0, 0));

		// Set font value.
		try {
			// Fonts load only on API 16 and later; any failure, such as a missing asset, is
			// swallowed and the paints keep their default typeface.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				Typeface fontThin = Typeface.createFromAsset(getContext().getAssets(),
						getResources().getString(R.string.font_direcoty) +
								getResources().getString(R.string.font_roboto_thin));
				mValueStyle.setTypeface(fontThin);
				mSignStyle.setTypeface(fontThin);
				Typeface fontLight = Typeface.createFromAsset(getContext().getAssets(),
						getResources().getString(R.string.font_direcoty) +
								getResources().getString(R.string.font_roboto_light));
				mUnitStyle.setTypeface(fontLight);
			}
		} catch (Exception er){
		}

		// Bitmaps.
        btmSunDay = BitmapFactory.decodeResource(getResources(), R.drawable.sun_icon_day);
        btmSunNight = BitmapFactory.decodeResource(getResources(), R.drawable.sun_icon_night);
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Only the width comes from the parent; calculateViewParam computes the height itself and
		// overrides the measured size.
		mWidth = getMeasuredWidth();
		calculateViewParam();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// No progress.
		if (mProgress == INVALID_PROGRESS) {

			// Temperature.
			mValueStyle.setTextAlign(Paint.Align.CENTER);
			// The baseline sits at the full view height; the CENTER alignment set here is why the
			// normal path below resets it to LEFT.
			canvas.drawText(NO_DATA_TEMPERATURE, mWidth / 2, mHeight, mValueStyle);
			return;
		}

		// Align left.
		mValueStyle.setTextAlign(Paint.Align.LEFT);

		// Correct progress angle.
		int pres = (mShowMode == SHOW_MODE_DAY) ? -1 : 1;
		// pres is -1 for day and +1 otherwise, so the solid arc stops half a gap short of the sun
		// in the direction progress advances; a progress angle of 20 and a gap of 5.36 give a
		// sweep of 20 - 2.68 = 17.32.
		float sweep = mProgressAngle + pres * mGapAngle / 2;
		// Near the start the shortened sweep would cross zero and run backwards, so it is clamped;
		// mBeginAngle cancels out, leaving a sign test on sweep.
		if (mShowMode == SHOW_MODE_DAY && mBeginAngle + sweep < mBeginAngle) {
			sweep = 0;
		} else if (mShowMode == SHOW_MODE_NIGHT && mBeginAngle + sweep > mBeginAngle) {
			sweep = 0;
		}

		// Draw the solid arc.
		canvas.drawArc(mRect, mBeginAngle, sweep, false, mSolidLine);

        // Draw the dash arc.
        if (mShowMode == SHOW_MODE_DAY && mBeginAngle + mProgressAngle - pres * mGapAngle / 2 < mEndAngle ||
                mShowMode == SHOW_MODE_NIGHT && mBeginAngle + mProgressAngle - pres * mGapAngle / 2 > mEndAngle) {
            // The dashed arc starts half a gap past the sun and runs to mEndAngle; it is skipped
            // once that start reaches the end.
            canvas.drawArc(mRect, mBeginAngle + mProgressAngle - pres * mGapAngle / 2,
                           mEndAngle - (mBeginAngle + mProgressAngle - pres * mGapAngle / 2),
                           false, mDashLine);
        }

		// Draw the Sun.
		switch (mShowMode) {
			case SHOW_MODE_DAY:
				// Centers the bitmap on the circle point at mBeginAngle + mProgressAngle.
				canvas.drawBitmap(btmSunDay, getProgressX() - mSunSize / 2, getProgressY() - mSunSize / 2,
						null);
				break;
			case SHOW_MODE_NIGHT:
				canvas.drawBitmap(btmSunNight, getProgressX() - mSunSize / 2, getProgressY() - mSunSize / 2,
						null);
				break;
		}

		// temperature.
		if (mUnit.contains("F") && mSing.compareTo("+") == 0) {
			// Overwrites the stored sign, so it stays empty until the next setInfo.
			mSing = "";
		}
		float valMeshWidth = mValueStyle.measureText(mValue);
		float signMeshWidth = mSignStyle.measureText(mSing);
		// The value is centered, the sign hangs off its left edge and the unit follows its right
		// edge; width 400, a value 90 px wide and a sign 30 px wide put the sign at 125, the value
		// at 155 and the unit at 245.
		float valueX = mWidth / 2 - (valMeshWidth / 2) - signMeshWidth;
		canvas.drawText(mSing, valueX, mSignTextY, mSignStyle);
		canvas.drawText(mValue, valueX + signMeshWidth, mValueTextY, mValueStyle);
		canvas.drawText(mUnit, valueX + signMeshWidth + valMeshWidth, mUnitTextY, mUnitStyle);
	}

	private void calculateViewParam() {
		float texHeight = getTextHeight(mValueStyle);
		mArcHeight = Math.round(texHeight * ARC_HEIGHT_KOEF);

		// Calculate view height.
		if (mProgress == INVALID_PROGRESS) {
			// Without progress only the dash is drawn, so no padding is added.
			mHeight = mArcHeight + +texHeight;
		} else {
			if (mShowMode == SHOW_MODE_DAY) {
				mHeight = mArcHeight + texHeight + mAtrTextPaddingDay;
			} else if(mShowMode == SHOW_MODE_NIGHT) {
				mHeight = mArcHeight + texHeight + mAtrTextPaddingNight;
			} else {
				mHeight = mArcHeight + texHeight + mAtrTextPaddingNight;
			}
		}
		// Before the first layout the width is 0; returning here keeps the size from
		// super.onMeasure and the previous geometry fields.
		if (mWidth == 0 || mHeight == 0) return;

		// Get sun icon.
		Drawable dawable = getResources().getDrawable(R.drawable.sun_icon_day);
		if (dawable != null) {
			// Later steps depend on this in order: arc width needs mSunSize, the radius needs arc
			// width, the gap needs the radius, and the progress angle needs the begin and end
			// angles.
			mSunSize = dawable.getIntrinsicWidth();
		} else {
			mSunSize = 0;
		}

		// Calculate arc view width.
		mArcViewWidth = mWidth - mSunSize;

		// Calculate center angle.
		float cenAngle = calculateCenterAngle();

		// Calculate radius.
		mRadius = calculateRadius();

		// Calculate gap angle.
		mGapAngle = calculateGapAngle() * 1.5f;

		// Calculate begin angle.
		mBeginAngle = (mShowMode == SHOW_MODE_DAY) ? 270 - cenAngle / 2 : 90 + cenAngle / 2;

		// Calculate end angle.
		mEndAngle = (mShowMode == SHOW_MODE_DAY) ? 270 + cenAngle / 2 : 90 - cenAngle / 2;

		// Calculate progress angle.
		mProgressAngle = calculateProgressAngle();

		// The day circle's top touches y = mSunSize / 2, so the arc fills the band down to
		// mArcHeight and the text sits below it, plus the day padding.
		if (mShowMode == SHOW_MODE_DAY && mProgress != INVALID_PROGRESS) {
			// Calculate Y axis.
			mValueTextY = mArcHeight + texHeight + mSunSize / 2.0f + mAtrTextPaddingDay;
			// Top-aligns the smaller unit digits with the value digits, then moves them down by
			// textUnitPaddingTop.
			mUnitTextY  = mArcHeight + getTextHeight(mUnitStyle) + mSunSize / 2.0f + mAtrTextPaddingDay + mAtrTextUnitPaddingTop;
			// Centers the sign digits against the value digits; value height 60 and sign height 40
			// give (60 - 40) / 2 + 40 = 50 below the value's top.
			mSignTextY = mArcHeight + (texHeight - getTextHeight(mSignStyle)) / 2 + getTextHeight(mSignStyle);
			mSignTextY += mSunSize / 2.0f + mAtrTextPaddingDay;

			// Rect.
			mRect = new RectF(mWidth / 2 - mRadius, 0 + mSunSize / 2.0f, mWidth / 2 + mRadius,
					mSunSize / 2.0f + mRadius * 2);
		} else if (mShowMode == SHOW_MODE_NIGHT && mProgress != INVALID_PROGRESS) {
			// Night text sits at the top; the rectangle's bottom, the circle's lowest point, lies
			// mArcHeight below the text plus the night padding.
			mValueTextY = 0 + texHeight;
			mUnitTextY  = getTextHeight(mUnitStyle) + mAtrTextUnitPaddingTop;
			mSignTextY = (texHeight - getTextHeight(mSignStyle)) / 2 + getTextHeight(mSignStyle);

			// Rect.
			mRect = new RectF(mWidth / 2 - mRadius, mArcHeight - (mRadius * 2) + texHeight + mAtrTextPaddingNight,
					mWidth / 2 + mRadius, mArcHeight + texHeight + mAtrTextPaddingNight);
		} else {
			mValueTextY = mArcHeight / 2 + texHeight;
			mUnitTextY = getTextHeight(mUnitStyle) + mArcHeight / 2;
			mSignTextY = (texHeight - getTextHeight(mSignStyle)) / 2 + getTextHeight(mSignStyle) + mArcHeight / 2;

			// Rect.
			mRect = new RectF(0, 0, 0, 0);
		}
		// Room for the sun icon is added once to the height computed above.
		mHeight += mSunSize;

		setMeasuredDimension((int)mWidth, (int)mHeight);
	}

	public void setInfo(float value, int mode, int tempI, String unit) {

		// Params.
		boolean hadProgress = mProgress != INVALID_PROGRESS;
		// A fraction of the arc: 0 puts the sun at mBeginAngle and 1 at mEndAngle.
		mProgress = value;
		mSing = "";
		// Zero gets no sign and negatives get a typographic minus; only the absolute value goes
		// into mValue.
		if (tempI < 0) mSing = "\u2212";
		else if (tempI > 0) mSing = "+";
		mValue = String.valueOf(Math.abs(tempI));
		mUnit = unit;

		// Show mode, or whether there is a progress, has been changed: the geometry and the height
		// are new.
		if (mShowMode != mode || hadProgress != (mProgress != INVALID_PROGRESS)) {
			// A change of mode or of progress validity alters the height, text positions and arc
			// side, so the geometry is rebuilt and layout requested; otherwise only the sun's
			// angle moves.
			mShowMode = mode;
			calculateViewParam();
			requestLayout();
		} else mProgressAngle = calculateProgressAngle();
		invalidate();
	}

	private float calculateProgressAngle() {
		return (mEndAngle - mBeginAngle) * mProgress;
	}

	private float calculateRadius() {
		// Radius from chord w and sagitta h: R = h/2 + w²/(8h); w 400 and h 32 give 16 +
		// 160000/256 = 641.
		return mArcHeight / 2 + (mArcViewWidth * mArcViewWidth) / (mArcHeight * 8);
	}

	private float calculateCenterAngle() {
		// atan(2h/w) is a quarter of the central angle; it is doubled here and again by
		// radiansToDegrees. w 400 and h 32 give about 36.37 degrees.
		double t = Math.atan((2.0f * mArcHeight) / mArcViewWidth);
		return radiansToDegrees((float)(t * 2.0d));
	}

	private float calculateGapAngle() {
		if (mRadius == 0) return 0;
		// asin(s / 2R) is half the angle a chord of icon width spans; icon 40 and radius 641 give
		// about 3.58 degrees, or 5.36 after the 1.5 factor.
		double a = mSunSize / (2.0f * mRadius);
		return radiansToDegrees((float)Math.asin(a));
	}

	private float radiansToDegrees(float r) {
		// Returns twice the degree value of r; callers pass half-angles, so the results are full
		// angles.
		return (float) (r * 360 / Math.PI);
	}

	private float degreesToRadians(float r) {
		return (float) (r * Math.PI / 180);
	}

	private float getProgressX() {
		double x = mRect.centerX() + Math.cos(degreesToRadians(mBeginAngle + mProgressAngle)) * mRadius;
		return (float) x;
	}

	private float getProgressY() {
		double y = mRect.centerY() + Math.sin(degreesToRadians(mBeginAngle + mProgressAngle)) * mRadius;
		return (float)y;
	}

	private float getTextHeight(Paint p) {
		Rect rect = new Rect();
		// Height above the baseline of the fixed string "40", so positions depend on paint size
		// and typeface, not on the shown value.
		p.getTextBounds("40", 0, 2, rect);
		return Math.abs(rect.top);
	}
}
