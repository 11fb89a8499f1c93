/*
 * Draws a horizontal row of geomagnetic forecast cells, one for each Integer in the inherited
 * value list, with a cached indicator icon centred in each cell and the value written over the
 * middle of the icon. init builds the value paint from the style attributes, and
 * calculateViewParam later measures text with that paint to fix the icon size and positions.
 * onDraw reuses those positions for every cell and moves the canvas one cell width to the right
 * after each value.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmgraphics.R;

/**
 *
 *  Данный класс представляет собой визуальный компонент (View), предназначенный для отображения геомагнитного прогноза.
 *
 */

public class GMGeomagnetic extends GMListView {


    private final static String LOG_TAG =  "Privara.GMGeomagnetic";

    private final static String INDICATOR_PREFIX = "geomagnetic_";

    private final static int DEFAULT_TEXT_SIZE = 15;

    /**
     * Цвет значения
     */
    private final static int DEFAULT_TEXT_COLOR = Color.WHITE;

    /**
     * Ширина изображения
     */
    private int mImageWidth;


    /**
     * Рисовальщик текста значения
     */
    private TextPaint mValuePaint;

    private int image_left;
    private int image_top;
    private int text_top;

    private GMImageCache mImageCache;

    //
    // Constructors
    //

    public GMGeomagnetic(Context context) {
        super(context);
        init(null, 0);
    }

    public GMGeomagnetic(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GMGeomagnetic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Расчёт параметров внешнего вида View
     */
    @Override
    protected void calculateViewParam(int widthMeasureSpec, int heightMeasureSpec){
        super.calculateViewParam(widthMeasureSpec, heightMeasureSpec);
        // The icon is half the cell width, and the height holds only the icon and the vertical
        // padding; for example, a 200 px cell gives a 100 px icon.
        mImageWidth = mItemWidth / 2;
        mHeight = getPaddingTop() + mImageWidth + getPaddingBottom();
        if (mWidth < mAtrMinWidth) {
            mWidth = mAtrMinWidth;
        }
        image_top = getPaddingTop();
        // Centres the icon horizontally inside its cell: cell 200 and icon 100 give left 50.
        image_left = (mItemWidth - mImageWidth) / 2;
        Rect txtRect = new Rect();
        // The bounds top of "9" is negative (above the baseline), so adding half its magnitude to
        // the icon's vertical centre puts the digit's middle on that centre.
        mValuePaint.getTextBounds("9", 0, 1, txtRect);
        text_top = image_top + mImageWidth /2 + Math.abs(txtRect.top) / 2;
    }

    /**
     * Инициализация View
     */
    @Override
    void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);

        // Attributes come from this view's own styleable set; the shared list attributes were
        // already read by super.init.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.GMGeomagnetic, defStyle, 0);

        //размер шрифта значения
        final int mAtrValueTestSize = a.getDimensionPixelSize(R.styleable.GMGeomagnetic_geomagneticTextSize, DEFAULT_TEXT_SIZE); // in pixels
        //цвет шрифта значения
        final int mAtrValueTestColor = a.getColor(R.styleable.GMGeomagnetic_geomagneticTextColor, DEFAULT_TEXT_COLOR);
        a.recycle();

        // создание кисти для рисования обычного текста
        mValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setTextSize(mAtrValueTestSize);
        mValuePaint.setColor(mAtrValueTestColor);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        if(mFont != null){
            mValuePaint.setTypeface(mFont);
        }
        // The shared image cache supplies the icons at the width computed in calculateViewParam.
        mImageCache = GMImageCache.getInstance(getContext());

    }

    /**
     * Отрисовка внешнего вида компонента
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null list draws nothing, and every element must be an Integer or the cast fails.
        if (mValueList == null) return;
        for (int i = 0; i < mValueList.size(); ++i){
            canvas.drawBitmap(getIndicatorBitmap((Integer)mValueList.get(i)), image_left, image_top, null);
            // The x position is the cell centre because the paint is centre-aligned; the translate
            // after it lets every cell use the same local coordinates.
            canvas.drawText(String.valueOf(mValueList.get(i)), mItemWidth / 2, text_top, mValuePaint);
            canvas.translate(mItemWidth, 0);
        }
    }

    private Bitmap getIndicatorBitmap(Integer value) {
        // Values are clamped to 0..8 to pick the icon key, so 11 gives "geomagnetic_8" and -2
        // gives "geomagnetic_0"; a null element fails on unboxing.
        if(value > 8) value = 8;
        String valughWithIndex = INDICATOR_PREFIX + (value < 0 ? 0 : value);
        return mImageCache.getIndicatorIcon(valughWithIndex, mImageWidth, 0);
    }

}
