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

import java.lang.annotation.Retention;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Locale;

import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmgraphics.R;

/**
 *
 *  Данный класс представляет собой визуальный компонент (View), предназначенный для отображения списка осадков.
 *  Расчёт и организация данных происходят вне данной логики, а формирование картинки целиком её ответственность.
 *  Элементы отображаются в виде набора значений по количеству осадков, которые добавляются методом setValues( ArrayList<...>, int )
 *  В данном методе происходит сохранение значений и перерисовка индикаторов и рабочей области.
 *
 */
public class GMPrecipitation extends GMListView {


    /**
     * Значение в миллиметрах
     */
    public final static int UNIT_MM = 0;
    /**
     * Значение в дюймах
     */
    public final static int UNIT_INCH = 1;


    @Retention(RetentionPolicy.SOURCE)
    public @interface TypeUnits {}


    private final static String LOG_TAG =  "Privara.GMPrecipitation";

    //Размер шрифта в пикселях
    private final static int DEFAULT_TEXT_SIZE = 15;

    //цвет основного значения
    private final static int DEFAULT_TEXT_COLOR = Color.WHITE;

    /**
     * Отступ между текстом и картинкой
     */
    private int mAtrValueTextPadding;

    //
    //  Рисовальщики
    //

    /**
     * Рисовальщик текста
     */
    private TextPaint mValuePaint;

    /**
     * Рисовальщик текста нулевого значения
     */
    private TextPaint mZeroValuePaint;




    /**
     * Рисовальщик прямоугольника, обозначающего область под осадками
     */
    private Paint mAreaPaint;

    /**
     * Ширина изображения
     */
    private int mImageWidth;

    private int mTypeUnit = UNIT_MM;

    private final static String INDICATOR_PREFIX = "precipitation_";

    private int image_left;

    private GMImageCache mImageCache;

    //
    // Constructors
    //

    public GMPrecipitation(Context context) {
        super(context);
        init(null, 0);
    }

    public GMPrecipitation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GMPrecipitation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Инициализация View
     */
    @Override
    void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.GMPrecipitation, defStyle, 0);

        //размер шрифта значения осадков
        final int mAtrValuePaintSize = a.getDimensionPixelSize(R.styleable.GMPrecipitation_precipitationTextSize, DEFAULT_TEXT_SIZE); // in pixels
        //цвет шрифта значения осадков
        final int mAtrValuePaintColor = a.getColor(R.styleable.GMPrecipitation_precipitationTextColor, DEFAULT_TEXT_COLOR);
        //цвет шрифта при отображении нулевого значения
        final int mAtrZeroValuePaintColor = a.getColor(R.styleable.GMPrecipitation_precipitationZeroTextColor, DEFAULT_TEXT_COLOR);

        //отступ между изображением и текстом
        mAtrValueTextPadding = a.getDimensionPixelSize(R.styleable.GMPrecipitation_precipitationTextPadding, 0);


        //цвет области
        final int mAtrAreaColor = a.getColor(R.styleable.GMPrecipitation_precipitationAreaColor, 0);

        a.recycle();

        // создание кисти для рисования обычного текста
        mValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setTextSize(mAtrValuePaintSize);
        mValuePaint.setColor(mAtrValuePaintColor);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        if(mFont != null){
            mValuePaint.setTypeface(mFont);
        }

        // создание кисти для рисования 0 значения
        mZeroValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mZeroValuePaint.setTextSize(mAtrValuePaintSize);
        mZeroValuePaint.setColor(mAtrZeroValuePaintColor);
        mZeroValuePaint.setTextAlign(Paint.Align.CENTER);
        if(mFont != null){
            mZeroValuePaint.setTypeface(mFont);
        }

        //кисть для отрисовки области
        mAreaPaint = new Paint();
        mAreaPaint.setColor(mAtrAreaColor);
        mImageCache = GMImageCache.getInstance(getContext());

    }

    /**
     * Inch values are converted to millimetres, rounded up and clamped to 0..12, e.g. 0.1 in gives
     * 2.54 and so icon 3. Zero means no icon and returns null.
     */
    private Bitmap getIndicatorBitmap(double rawFallen){
        // дюймы переводятся в миллиметры
        int fallen = (int)Math.ceil(mTypeUnit != UNIT_MM ? rawFallen * 25.4f : rawFallen);
        if(fallen>12) fallen = 12;
        if(fallen < 0) fallen = 0;
        if(fallen == 0) return null;
        String valughWithIndex = INDICATOR_PREFIX + String.valueOf(fallen);
        return mImageCache.getIndicatorIcon(valughWithIndex, mImageWidth, 0);
    }

    /**
     * The unit is stored before super.setValues triggers the redraw, so the new values are drawn
     * in the new unit.
     */
    public void setValues(ArrayList<?> mValueList, @TypeUnits int unit) {
        this.mTypeUnit = unit;
        super.setValues(mValueList);
    }

    /**
     * Расчёт параметров внешнего вида View
     */
    @Override
    protected void calculateViewParam(int widthMeasureSpec, int heightMeasureSpec){
        super.calculateViewParam(widthMeasureSpec, heightMeasureSpec);
        // The height is based on the largest icon, precipitation_12, so every smaller icon fits
        // above the bottom padding. Two digit heights are reserved for the text.
        if(mItemWidth == INVALID_ITEM_SIZE) return;
        mImageWidth = mItemWidth / 3;
        Bitmap bitmap  = mImageCache.getIndicatorIcon("precipitation_" + String.valueOf(12), mImageWidth, 0);
        int indicatorHeight = bitmap.getHeight();
        Rect rect = new Rect();
        mValuePaint.getTextBounds("9", 0, 1, rect);
        int p = Math.abs(rect.top);
        mHeight = getPaddingTop() + indicatorHeight + p + p + mAtrValueTextPadding + getPaddingBottom();
        if (mWidth < mAtrMinWidth) {
            mWidth = mAtrMinWidth;
        }
        image_left = mItemWidth / 2 - mImageWidth / 2;

    }

    /**
     * Отрисовка View
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mValueList == null) return;
        for (int i = 0; i < mValueList.size(); ++i){
            // The background column is drawn only in millimetre mode.
            if(mTypeUnit == UNIT_MM) {
                canvas.drawRect(image_left, getPaddingTop(), image_left + mImageWidth, mHeight - getPaddingBottom(), mAreaPaint);
            }

            // Icons are bottom-aligned and the text baseline sits mAtrValueTextPadding above the
            // icon, or above the bottom padding when there is no icon.
            Bitmap bitmap = getIndicatorBitmap((Double)mValueList.get(i));
            int text_top;
            if(bitmap != null){
                canvas.drawBitmap(bitmap, image_left, mHeight - getPaddingBottom() - bitmap.getHeight(), null);
                text_top = mHeight - getPaddingBottom() - bitmap.getHeight() - mAtrValueTextPadding;
            }else{
                text_top = mHeight - getPaddingBottom() - mAtrValueTextPadding;
            }

            // Values are rounded up to 0.01 for inches and 0.1 for millimetres, e.g. 0.21 mm shows
            // as 0.3. The rounding works on the decimal value, so 0.07 in stays 0.07.
            double rawFall;
            if(mTypeUnit == UNIT_INCH){
                rawFall = (Double)mValueList.get(i);
                rawFall = BigDecimal.valueOf(rawFall).setScale(2, RoundingMode.CEILING).doubleValue();
            }else{
                rawFall = (Double)mValueList.get(i);
                rawFall = BigDecimal.valueOf(rawFall).setScale(1, RoundingMode.CEILING).doubleValue();
            }

            String format;
            // Whole numbers are printed without decimals. Others use the default double form, and
            // any comma from the locale is replaced with a dot.
            if(rawFall % 1d > 0d){
                format = "%s";
            }else{
                format = "%.0f";
            }
            String out = String.format(Locale.getDefault(), format, rawFall).replace(",", ".");

            canvas.drawText(out, mItemWidth/2, text_top, rawFall == 0 ? mZeroValuePaint : mValuePaint);
            canvas.translate(mItemWidth, 0);
        }
    }

}
