/*
 * Draws a row of weather indicator cells from IndicatorValue items in one of two modes, set by the
 * indicatorShowMode attribute. In humidity mode each cell shows an icon picked by quarter with the
 * value centred below it. In wind mode the icon is picked by speed band plus a direction index,
 * and the text is the scaled speed followed by a smaller suffix. init reads the sizes and colours
 * and builds both paints, and calculateViewParam derives the icon width and view height from the
 * cell width. drawView lays out every cell at the same local coordinates, moving the canvas one
 * cell width after each item.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmgraphics.R;

/**
 *
 *  Данный класс отображает список значений погодного индикатора: скорость ветра или влажность.
 *  Расчёт и организация данных происходят вне данной логики, а формирование картинки целиком её ответственность.
 *  Элементы отображаются в виде набора значений погодных индикаторов, которые добавляются методом setValues( ArrayList<...> )
 *  В данном методе происходит сохранение значений и перерисовка индикаторов вместе с рабочей областью.
 *
 */
public class GMIndicatorList extends GMListView {


    /**
     * Icon keys for the wind speed bands: up to 0, 1 to 3, 4 to 7, and 8 or more.
     */
    private final static String WIND_KEY_0  = "wind_zero";
    private final static String WIND_KEY_1_4  = "wind_small";
    private final static String WIND_KEY_4_8 = "wind_normal";
    private final static String WIND_KEY_8 = "wind_big";

    /**
     * Accepted indicatorShowMode values; with any other value drawView draws nothing and the
     * canvas is not moved.
     */
    private final static int MODE_SPEED_WIND    = 0;
    private final static int MODE_HUMIDITY      = 1;

    private final static int DEFAULT_TEXT_SIZE = 10;

    private final static int DEFAULT_PADDING_TEXT = 15;

    /**
     * Цвет значения
     */
    private final static int DEFAULT_TEXT_COLOR = Color.WHITE;

    /**
     * Ширина изображения
     */
    private int mImageWidth;

    /**
     * Размер шрифта в пикселях
     */
    private int mAtrTextSize;
    private int mAtrPaddingText;

    private int mAtrShowMode;

    /**
     * Рисовальщики текста значения индикатора
     */
    private TextPaint mTextPaint;
    private TextPaint mSmallTextPaint;

    private GMImageCache mImageCache;

    //
    // Constructors
    //

    public GMIndicatorList(Context context) {
        super(context);
        init(null, 0);
    }

    public GMIndicatorList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GMIndicatorList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Расчёт параметров внешнего вида View
     */
    @Override
    protected void calculateViewParam(int widthMeasureSpec, int heightMeasureSpec){
        super.calculateViewParam(widthMeasureSpec, heightMeasureSpec);
        if(mAtrShowMode == MODE_HUMIDITY){
            // The icon size depends on the mode: a 360 px cell gives a 100 px humidity icon or a
            // 112 px wind icon.
            mImageWidth = (int) (((float) mItemWidth)/3.6f);
        }else{
            mImageWidth = (int) (((float) mItemWidth)/3.2f);
        }
        // The height stacks the padding, the icon, the gap before the text and one line of text,
        // matching the baseline that drawView computes.
        mHeight = getPaddingTop() + mImageWidth +  mAtrPaddingText + mAtrTextSize + getPaddingBottom();
        if (mWidth < mAtrMinWidth) {
            mWidth = mAtrMinWidth;
        }
    }

    /**
     * Инициализация View
     */
    @Override
    void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.GMIndicatorList, defStyle, 0);

        //размер шрифта значения индикатора
        mAtrTextSize = a.getDimensionPixelSize(R.styleable.GMIndicatorList_indicatorTextSize, DEFAULT_TEXT_SIZE); // in pixels
        // The mode must be read before the paints are built, because the main paint's alignment
        // depends on it.
        mAtrShowMode = a.getInteger(R.styleable.GMIndicatorList_indicatorShowMode, MODE_SPEED_WIND);
        //цвет шрифта значения индикатора
        final int mAtrTextColor = a.getColor(R.styleable.GMIndicatorList_indicatorTextColor, DEFAULT_TEXT_COLOR);
        mAtrPaddingText = a.getDimensionPixelSize(R.styleable.GMIndicatorList_indicatorPaddingText, DEFAULT_PADDING_TEXT); // in pixels



        final int mAtrSmallTextSize = a.getDimensionPixelSize(R.styleable.GMIndicatorList_smallTextSize, DEFAULT_TEXT_SIZE); // in pixels
        //цвет мелкого шрифта
        final int mAtrSmallTextColor = a.getColor(R.styleable.GMIndicatorList_smallTextColor, DEFAULT_TEXT_COLOR);

        a.recycle();

        // создание кисти для рисования обычного текста
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(mAtrTextSize);
        mTextPaint.setColor(mAtrTextColor);
        // Humidity text is drawn at the cell centre, so it is centre-aligned; wind text is
        // positioned from measured widths, so it is left-aligned.
        mTextPaint.setTextAlign(mAtrShowMode == MODE_HUMIDITY ? Paint.Align.CENTER : Paint.Align.LEFT);

        mSmallTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mSmallTextPaint.setTextSize(mAtrSmallTextSize);
        mSmallTextPaint.setColor(mAtrSmallTextColor);
        mSmallTextPaint.setTextAlign(Paint.Align.LEFT);

        if(mFont != null){
            mTextPaint.setTypeface(mFont);
            mSmallTextPaint.setTypeface(mFont);
        }
        mImageCache = GMImageCache.getInstance(getContext());

    }

    /**
     * Отрисовка внешнего вида компонента
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawView(canvas);
    }

    private void drawView(Canvas canvas){
        if (mValueList == null) return;

        // The icon is centred in the cell, and the text baseline sits one text size plus the
        // padding below the icon.
        int left = mItemWidth  / 2 - mImageWidth / 2;
        int top = getPaddingTop();
        int txt_top = top + mImageWidth + mAtrTextSize + mAtrPaddingText;

        for (int i = 0; i < mValueList.size(); ++i){
            // Every element must be an IndicatorValue or the cast fails.
            IndicatorValue mapValue = (IndicatorValue)mValueList.get(i);
            if(mAtrShowMode == MODE_HUMIDITY){
                canvas.drawBitmap(getBitmapByHumidity(mapValue.intValue), left, top, null);
                canvas.drawText(String.valueOf(mapValue.intValue), mItemWidth / 2, txt_top, mTextPaint);
                canvas.translate(mItemWidth, 0);
            }else if(mAtrShowMode == MODE_SPEED_WIND){
                // The displayed speed is the raw value times koef, rounded: 5 with koef 3.6 shows
                // 18. The icon is still chosen from the unscaled value.
                int roundSpeedInt = Math.round(mapValue.intValue * mapValue.koef);
                canvas.drawBitmap(getBitmapByWindSpeed(mapValue.intValue, mapValue.intDuration), left, top, null);

                if(mapValue.intValue != 0) {

                    // The number and its space-prefixed suffix are measured with their own paints
                    // so that the pair can be centred as one string: a 200 px cell with widths 30
                    // and 50 starts the number at 60 and the suffix at 90.
                    int baseTextWitdth = (int) mTextPaint.measureText(String.valueOf(roundSpeedInt));
                    int wideTextWitdth = baseTextWitdth + (int) mSmallTextPaint.measureText(" " + mapValue.strDuration);

                    canvas.drawText(String.valueOf(roundSpeedInt), (mItemWidth - wideTextWitdth) / 2, txt_top, mTextPaint);
                    canvas.drawText(" " + mapValue.strDuration, (mItemWidth - wideTextWitdth) / 2 + baseTextWitdth, txt_top, mSmallTextPaint);
                }else{
                    // A zero speed shows only "0"; it is centred by hand because the wind-mode
                    // paint is left-aligned.
                    canvas.drawText("0", mItemWidth / 2 - mTextPaint.measureText("0") / 2, txt_top, mTextPaint);
                }

                canvas.translate(mItemWidth, 0);
            }
        }
    }

    private Bitmap getBitmapByHumidity(int value){
        // The bucket is value/25 capped at 3 and truncated toward zero: 0 to 24 gives "hum_0", 60
        // gives "hum_2", and 100 or more gives "hum_3".
        int valueIdx = (int)((float)value / 25f > 3f ? 3 : (value / 25f));
        String valughWithIndex = "hum_" + String.valueOf(valueIdx);
        return mImageCache.getIndicatorIcon(valughWithIndex, mImageWidth, 0);
    }

    private Bitmap getBitmapByWindSpeed(int value, int orientationDrawableIdx){
        String baseDrawabl = WIND_KEY_0;
        if(value> 0 && value < 4){
            baseDrawabl = WIND_KEY_1_4;
        }else if(value >= 4 && value < 8){
            baseDrawabl = WIND_KEY_4_8;
        }else if(value >= 8){
            baseDrawabl = WIND_KEY_8;
        }
        // intDuration arrives here as orientationDrawableIdx and is passed on as the cache's third
        // argument, next to the key for the speed band.
        return mImageCache.getIndicatorIcon(baseDrawabl, mImageWidth, orientationDrawableIdx);
    }


    /**
     * One cell's data. intValue picks the icon and the shown number, intDuration goes to the wind
     * icon lookup, koef scales the shown wind speed, and strDuration is the small suffix. The
     * one-argument form sets koef to 1 and leaves strDuration unset, which fits humidity mode,
     * where only intValue is read.
     */
    public static class IndicatorValue{
        public final int intValue;
        public final int intDuration;
        public final float koef;
        public String strDuration;

        public IndicatorValue(final int value, final int duration, final String duraString, final float koef){
            intValue = value;
            intDuration = duration;
            strDuration = duraString;
            this.koef = koef;
        }
        public IndicatorValue(final int value){
            intValue = value;
            intDuration = 0;
            koef = 1;
        }
    }
}
