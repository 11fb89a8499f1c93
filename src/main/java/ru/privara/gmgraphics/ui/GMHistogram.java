package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.ArrayList;

import ru.privara.gmgraphics.GMColorUtils;
import ru.privara.gmgraphics.R;

/**
 * Класс, реализующий отображение данных о температуре в виде гистограммы.
 */
public class GMHistogram extends GMListView
{
    /** Значения, которые текст принимает с способе отображения данных */
    private static final int MODE_TEMPERATURE = 0;
    /**
     * Values of the showMode attribute. Temperature mode colours lines by value; pressure mode
     * keeps fixed colours.
     */
    private static final int MODE_PRESSURE = 1;
    /** Значения, которые текст принимает с способе отображения данных по вертикали */
    private static final int TEMPERATURE_MODE_C = 1;
    private static final int TEMPERATURE_MODE_F = 2;

    /** Minimal temperature */
    private float mMinValue;
    /** Height text with maximum temperature (pixels) */
    private int mMaxValueTextSizeInPixel;
    /** Height text with minimum temperature (pixels) */
    private int mMinValueTextSizeInPixel;
    /** Количество пикселей, приходящихся на 1 градус */
    private float mCountPixelsInDegree;
    /**
     * Пустое пространство между графиком и нижней границей виджета, обусловленное
     * min/max температурой
     */
    private int mHistogramPaddingButton;

    /** параметры для работы с прямоугольником */
    private Paint mRectPaint;
    /** параметры для работы с вертикальными отрезками */
    private Paint mVLinePaint;
    /** параметры для работы с горизонтальными отрезками */
    private Paint mHLinePaint;

    /** list of temperature minimum */
    private ArrayList<Float> mMinValues;

    /** Other attribute */
    private TextPaint mMaxValueTextPaint;
    private TextPaint mMinValueTextPaint;
    private TextPaint mMaxValueSignTextPaint;
    private TextPaint mMinValueSignTextPaint;

    /** Дополнительные константы */
    private final int DEFAULT_MAX_VALUE_TEXT_SIZE = 10;
    private final int DEFAULT_MIN_VALUE_TEXT_SIZE = 8;
    private final int DEFAULT_WIDTH_LINE = 5;
    private final int DEFAULT_ALPHA_RECT = 10;
    private final int DEFAULT_PADDING_TEXT = 2;
    private final int DEFAULT_PRESSURE_COLOR = Color.parseColor("#FFEB7FFF");
    /** Максимальное количество dp на 1 градус */
    private static final int MAX_COUNT_DP_PIXEL = 6;

    /** Параметры объекта */
    private int mAtrMaxValueTextSize;
    private int mAtrMinValueTextSize;
    private int mAtrWidthLine;
    private int mAtrTextColor;
    private boolean mAtrShowSign;
    private boolean mAtrShowText;
    private int mAtrAlphaRect;
    private int mAtrPaddingTextInPixel;
    private int mAtrColorRect;
    private int mAtrColorLine;
    private int mAtrShowMode;
    private int mAtrMinValueSignTextSize;
    private int mAtrMaxValueSignTextSize;

    /** Способ отображения градусов */
    private int mValueMode	= -1;

    /** Параметры текста тах температур */
    private int mWidthTextMaxTemperatureOneDigit			= 0;
    private int mWidthTextMaxTemperatureTwoDigit			= 0;
    private int mWidthTextMaxTemperatureThreeDigit			= 0;
    /** Параметры текстового символа max температур */
    private int mWidthTextMaxSignPlus						= 0;
    private int mWidthTextMaxSignMinus						= 0;
    private int mHeightTextMaxSign							= 0;

    /** Параметры текста min температур */
    private int mWidthTextMinTemperatureOneDigit			= 0;
    private int mWidthTextMinTemperatureTwoDigit			= 0;
    private int mWidthTextMinTemperatureThreeDigit			= 0;
    /** Параметры текстового символа min температур */
    private int mWidthTextMinSignPlus						= 0;
    private int mWidthTextMinSignMinus						= 0;
    private int mHeightTextMinSign							= 0;

    /**
     * The minus is a separate typographic character, not the ASCII hyphen, and its width is
     * measured separately from the plus.
     */
    private final String SIGN_PLUS	= "+";
    private final String SIGN_MINUS	= "−";

    public GMHistogram(Context context)
    {
        super(context);
        init(null, 0);
    }

    public GMHistogram(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs, 0);
    }

    public GMHistogram(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle)
    {
        super.init(attrs, defStyle);

        // Load attributes
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.GMHistogram, defStyle, 0);
        // The defaults here are returned as given, so they count as raw pixels, not dp.
        mAtrMaxValueTextSize = typedArray.getDimensionPixelSize(R.styleable.GMHistogram_maxValueTextSize, DEFAULT_MAX_VALUE_TEXT_SIZE);
        mAtrMinValueTextSize = typedArray.getDimensionPixelSize(R.styleable.GMHistogram_minValueTextSize, DEFAULT_MIN_VALUE_TEXT_SIZE);
        mAtrWidthLine		= typedArray.getDimensionPixelSize(R.styleable.GMHistogram_widthLine, DEFAULT_WIDTH_LINE);
        mAtrTextColor		= typedArray.getColor(R.styleable.GMHistogram_textColor, Color.WHITE);
        mAtrShowSign		= typedArray.getBoolean(R.styleable.GMHistogram_isShowSign, true);
        mAtrShowText		= typedArray.getBoolean(R.styleable.GMHistogram_isShowText, true);
        mAtrAlphaRect		= typedArray.getInteger(R.styleable.GMHistogram_alphaRect, DEFAULT_ALPHA_RECT);
        mAtrPaddingTextInPixel = typedArray.getDimensionPixelSize(R.styleable.GMHistogram_paddingText, DEFAULT_PADDING_TEXT);
        mAtrColorRect		= typedArray.getColor(R.styleable.GMHistogram_colorRect, DEFAULT_PRESSURE_COLOR);
        mAtrColorLine		= typedArray.getColor(R.styleable.GMHistogram_colorLine, DEFAULT_PRESSURE_COLOR);
        mAtrShowMode		= typedArray.getInteger(R.styleable.GMHistogram_showMode, MODE_TEMPERATURE);
        mAtrMaxValueSignTextSize = typedArray.getDimensionPixelSize(R.styleable.GMHistogram_maxValueSignTextSize, DEFAULT_MAX_VALUE_TEXT_SIZE);
        mAtrMinValueSignTextSize = typedArray.getDimensionPixelSize(R.styleable.GMHistogram_minValueSignTextSize, DEFAULT_MIN_VALUE_TEXT_SIZE);

        // Для совпадение границ график/указатель толщину линии сделаем четной
        if (mAtrWidthLine % 2 != 0)
        {
            // The line width is forced even so that mAtrWidthLine / 2 is exact and the edges of
            // the horizontal segments meet the vertical dividers. For example, 5 becomes 4, and
            // the half-width is then exactly 2.
            mAtrWidthLine = mAtrWidthLine - 1;
        }

        typedArray.recycle();

        // Items have no side padding, so each segment starts exactly where the previous one ends.
        // The loops rely on this when they add mItemWidth to the X coordinate.
        mAtrItemPaddingLeft = 0;
        mAtrItemPaddingRight = 0;

        // Устанавливаем параметры для работы
        mHLinePaint = new Paint();
        mHLinePaint.setStrokeWidth(mAtrWidthLine);
        mHLinePaint.setStyle(Paint.Style.STROKE);

        mVLinePaint = new Paint();
        mVLinePaint.setStrokeWidth(mAtrWidthLine);
        mVLinePaint.setStyle(Paint.Style.STROKE);

        mRectPaint = new Paint();

        mMaxValueTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        mMaxValueTextPaint.setTextSize(mAtrMaxValueTextSize);
        mMaxValueTextPaint.setColor(mAtrTextColor);
        mMaxValueTextPaint.setTextAlign(Paint.Align.CENTER);

        mMinValueTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        mMinValueTextPaint.setTextSize(mAtrMinValueTextSize);
        mMinValueTextPaint.setColor(mAtrTextColor);
        mMinValueTextPaint.setTextAlign(Paint.Align.CENTER);

        mMaxValueSignTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        mMaxValueSignTextPaint.setTextSize(mAtrMaxValueSignTextSize);
        mMaxValueSignTextPaint.setColor(mAtrTextColor);
        mMaxValueSignTextPaint.setTextAlign(Paint.Align.LEFT);

        mMinValueSignTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        mMinValueSignTextPaint.setTextSize(mAtrMinValueSignTextSize);
        mMinValueSignTextPaint.setColor(mAtrTextColor);
        mMinValueSignTextPaint.setTextAlign(Paint.Align.LEFT);

        // If the font has been set then apply it to the text paint
        if (mFont != null)
        {
            mMaxValueTextPaint.setTypeface(mFont);
            mMinValueTextPaint.setTypeface(mFont);
            mMaxValueSignTextPaint.setTypeface(mFont);
            mMinValueSignTextPaint.setTypeface(mFont);
        }

        //В режиме редактора заполним значениями по умолчанию
        if (isInEditMode())
        {
            // These preview values are Integers, while the drawing code casts elements to Float.
            // In edit mode the single path returns before casting, and calculateViewParam uses the
            // fixed range 10..20 instead of reading the list.
            ArrayList<Integer> temp = new ArrayList<Integer>();
            temp.add(10);
            temp.add(18);
            temp.add(15);
            temp.add(20);
            temp.add(12);
            temp.add(12);
            mValueList = temp;
        }
    }

    /** Устанавливаем список данных для гистограммы
     *
     * @param values - данные из которых формируем гистограмму (верхний ряд)
     * @param minTemp - данные из которых формируем гистограмму (нижний ряд)
     */
    public void setValues(ArrayList<Float> values, ArrayList<Float> minTemp)
    {
        mValueList 	= values;
        mMinValues	= minTemp;

        // -1 matches neither TEMPERATURE_MODE_C nor TEMPERATURE_MODE_F. Colours then fall back to
        // the Celsius scale, and no sign is drawn in temperature mode.
        mValueMode = -1;

        // Обновим View
        invalidate();
        requestLayout();
    }

    /** Устанавливаем список данных для гистограммы
     *
     * @param values - данные из которых формируем гистограмму (верхний ряд)
     * @param minTemp - данные из которых формируем гистограмму (нижний ряд)
     * @param valueMode - способ отображения градусов
     * @see #TEMPERATURE_MODE_C
     * @see #TEMPERATURE_MODE_F
     */
    public void setValues(ArrayList<Float> values, ArrayList<Float> minTemp, int valueMode)
    {
        mValueList 	= values;
        mMinValues	= minTemp;

        mValueMode = valueMode;

        // Обновим View
        invalidate();
        requestLayout();
    }


    //region Overridden methods of GMListView class

    /** Установка данных для отображения
     *
     * @param values - данные которые нужно отобразить
     * @param valueMode - способ отображения градусов
     */
    public void setValues(ArrayList<?> values, int valueMode) {
        mValueList = values;
        mMinValues = null;
        mValueMode = valueMode;

        // Обновим View
        invalidate();
        requestLayout();
    }

    /** Установка данных для отображения (только верхний ряд)
     *
     * @param values - данные которые нужно отобразить
     */
    @Override
    public void setValues(ArrayList<?> values) {
        mMinValues = null;
        super.setValues(values);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // A null lower row selects the single-row drawing. Any non-null list, even an empty one,
        // selects the two-row drawing, which expects mMinValues to have at least as many entries
        // as mValueList.
        if (mMinValues == null)
            draw_single_histogram(canvas);
        else
            draw_double_gistorgam(canvas);
    }

    //endregion

    /**
     * Отображение двойной тепловой карты
     */
    private void draw_double_gistorgam(Canvas canvas)
    {
        //Начала карты
        int mStartHistogram = 0;
        //В режиме показа с обозначением нижней температура и знак-цвет,
        //цвет разделительного отрезка,
        //цвет разделительного прямоугольника
        int mLastColorLineWithTemperatureDividingLine = 0;
        int mLastXCoordForDividingLine = 0;
        int mLastYCoordForDividingLine = 0;
        int mLastYMinCoordForDividingLine = 0;
        int mLastColorMinLineWithTemperatureDividingLine = mAtrColorLine;
        int mLastColorDividingRect = mAtrColorRect;

        //Высчитываем начало истограммы
        mStartHistogram = mHeight - mHistogramPaddingButton - mAtrWidthLine / 2;
        // When text is shown, the baseline moves up to leave room for the lower-row labels drawn
        // under the lower line.
        if (mAtrShowText)
        {
            //Место под текст минимума: размер шрифта + паддинг
            int mSizeTextMimPlusTwoPadding = (mMinValueTextSizeInPixel + mAtrPaddingTextInPixel);
            // For example, a 10 px minimum label plus 2 px padding lifts the whole chart by 12 px.
            mStartHistogram -= mSizeTextMimPlusTwoPadding;
        }

        //Настроим начальный цвет линии
        mLastColorLineWithTemperatureDividingLine = mAtrColorLine;
        //Настраиваем начальный цвет разделительного прямоугольника
        mLastColorDividingRect = Color.argb(mAtrAlphaRect * 255 / 100, Color.red(mAtrColorRect), Color.green(mAtrColorRect), Color.blue(mAtrColorRect));

        //Цикл для максигального значения
        for (int i = 0; i < mValueList.size(); i++)
        {
            // Screen Y grows downward, so larger values sit higher. For example, with value 15,
            // mMinValue 10 and 6 px per degree, the segment is 30 px above mStartHistogram.
            int mDeviation = mStartHistogram - Math.round(((((Float) mValueList.get(i)).floatValue() - mMinValue) * mCountPixelsInDegree));

            //Определяем цвет линии
            int mColorLineWithTemperature = mAtrColorLine;

            // Line colour follows the temperature only in temperature mode. In pressure mode every
            // segment keeps mAtrColorLine.
            if (mAtrShowMode == MODE_TEMPERATURE)
            {
                int mValueTemp = Math.round((((Float) mValueList.get(i)).floatValue()));
                if (mValueMode == TEMPERATURE_MODE_F)
                    mColorLineWithTemperature = GMColorUtils.getColorByFahrenheitTemperature(mValueTemp);
                else
                    mColorLineWithTemperature = GMColorUtils.getColorByCelsiusTemperature(mValueTemp);
            }

            //Тоже самое скажем для нижней температуры


            int mDeviationMin = mStartHistogram - Math.round(((mMinValues.get(i).floatValue() - mMinValue) * mCountPixelsInDegree));

            //Определяем цвет нижней линии
            int mColorMinLineWithTemperature = mLastColorMinLineWithTemperatureDividingLine;

            // Outside temperature mode the lower line keeps the previous colour, and the fill
            // keeps the alpha-scaled mAtrColorRect set before the loop.
            if (mAtrShowMode == MODE_TEMPERATURE)
            {
                int mValueTemp = Math.round((mMinValues.get(i).floatValue()));
                if (mValueMode == TEMPERATURE_MODE_F)
                    mColorMinLineWithTemperature = GMColorUtils.getColorByFahrenheitTemperature(mValueTemp);
                else
                    mColorMinLineWithTemperature = GMColorUtils.getColorByCelsiusTemperature(mValueTemp);

                // The fill is coloured by the midpoint of the two rows. For example, upper 20 and
                // lower 12 give a difference of 8, so the colour for 12 + 4 = 16 is used.
                float mAverageMetod = Math.abs(((Float) mValueList.get(i)).floatValue() - mMinValues.get(i).floatValue());
                mValueTemp = Math.round((mMinValues.get(i).floatValue() + mAverageMetod / 2.0F));
                if (mValueMode == TEMPERATURE_MODE_F)
                    mLastColorDividingRect = GMColorUtils.getColorByFahrenheitTemperature(mValueTemp, mAtrAlphaRect);
                else	mLastColorDividingRect = GMColorUtils.getColorByCelsiusTemperature(mValueTemp, mAtrAlphaRect);
            }

            //Создаем прямоугольник
            drawRectHistogram(canvas, mLastXCoordForDividingLine, mDeviation + mAtrWidthLine / 2, mLastXCoordForDividingLine + mItemWidth, mDeviationMin - mAtrWidthLine / 2, mLastColorDividingRect);


            //Создаем отрезоки
            drawLineHistogram(canvas, mLastXCoordForDividingLine, mDeviation, mLastXCoordForDividingLine + mItemWidth, mColorLineWithTemperature, mLastYCoordForDividingLine, mLastColorLineWithTemperatureDividingLine,
                    (i > 0), ((Float) mValueList.get(i)).floatValue(), false, true);

            // The lower label is skipped when both rows are equal, because the two labels would
            // then describe the same value at the same spot.
            drawLineHistogram(canvas, mLastXCoordForDividingLine, mDeviationMin, mLastXCoordForDividingLine + mItemWidth, mColorMinLineWithTemperature, mLastYMinCoordForDividingLine, mLastColorMinLineWithTemperatureDividingLine,
                    (i > 0), mMinValues.get(i).floatValue(), true, (((Float) mValueList.get(i)).floatValue() != mMinValues.get(i).floatValue()));

            //Перевычисляем значения
            mLastColorMinLineWithTemperatureDividingLine 	= mColorMinLineWithTemperature;
            mLastColorLineWithTemperatureDividingLine 		= mColorLineWithTemperature;
            // The previous X, Y and colour are carried to the next item. This lets the vertical
            // divider join the two segments and blend from the old colour to the new one.
            mLastXCoordForDividingLine 				+= mItemWidth;
            mLastYCoordForDividingLine 				= mDeviation;
            mLastYMinCoordForDividingLine 			= mDeviationMin;
        }
    }

    /**
     * Отображение одиночной тепловой карты
     */
    private void draw_single_histogram(Canvas canvas)
    {
        //Начала карты
        int mStartHistogram = 0;
        //В режиме показа с обозначением нижней температура и знак-цвет,
        //цвет разделительного отрезка,
        //цвет разделительного прямоугольника
        int mLastColorLineWithTemperatureDividingLine = 0;
        int mLastXCoordForDividingLine = 0;
        int mLastYCoordForDividingLine = 0;

        //Если мы лезем в дезайн моуд, то покой
        if (isInEditMode())
            return;

        //Высчитываем начало истограммы
        mStartHistogram = mHeight - mHistogramPaddingButton - mAtrWidthLine / 2;

        //Настроим начальный цвет линии
        mLastColorLineWithTemperatureDividingLine = mAtrColorLine;

        //Цикл для максигального значения
        for (int i = 0; i < mValueList.size(); i++)
        {
            // This is the same mapping as in the two-row drawing, except that mStartHistogram is
            // not raised for lower labels because there is no lower row.
            int mDeviation = mStartHistogram - Math.round(((((Float) mValueList.get(i)).floatValue() - mMinValue) * mCountPixelsInDegree));

            //Определяем цвет линии
            int mColorLineWithTemperature = mAtrColorLine;

            if (mAtrShowMode == MODE_TEMPERATURE)
            {
                int mValueTemp = Math.round((((Float) mValueList.get(i)).floatValue()));
                if (mValueMode == TEMPERATURE_MODE_F)
                    mColorLineWithTemperature = GMColorUtils.getColorByFahrenheitTemperature(mValueTemp);
                else	mColorLineWithTemperature = GMColorUtils.getColorByCelsiusTemperature(mValueTemp);
            }

            //Создаем отрезоки
            drawLineHistogram(canvas, mLastXCoordForDividingLine, mDeviation, mLastXCoordForDividingLine + mItemWidth, mColorLineWithTemperature, mLastYCoordForDividingLine, mLastColorLineWithTemperatureDividingLine, (i > 0), ((Float) mValueList.get(i)).floatValue(), false, true);

            //Перевычисляем значения
            mLastColorLineWithTemperatureDividingLine = mColorLineWithTemperature;
            mLastXCoordForDividingLine += mItemWidth;
            mLastYCoordForDividingLine = mDeviation;
        }
    }



    /** Отображаем отрезок
    *
    * @param canvas - Canvas
    * @param mTempX - X
    * @param mTempY - Y
    * @param mTempStopX - stop point по X
    * @param mColorLineWithTemperature - цвет отрезка
    * @param mLastYCoordForDividingLine - предыдущая координата Y отрезка
    * @param mLastColorLineWithTemperatureDividingLine - предыдущий цвет отрезка (для градиента)
    * @param isAddLine - Флаг о выводе вертикального разделителя
    * @param mValue - Отображаемое значение
    * @param isShowMinValue - Флаг говорящий, что отображаем переменную с минимальной температурой
    * @param isShowValue - Флаг об вывожении значения
    */
   private void drawLineHistogram(Canvas canvas, int mTempX, int mTempY, int mTempStopX, int mColorLineWithTemperature, int mLastYCoordForDividingLine, int mLastColorLineWithTemperatureDividingLine, boolean isAddLine, float mValue, boolean isShowMinValue, boolean isShowValue)
   {
       //Создаем отрезоки
       mHLinePaint.setColor(mColorLineWithTemperature);
       // The horizontal segment spans the full item width at the value's height, using the value's
       // colour.
       canvas.drawLine(mTempX, mTempY, mTempStopX, mTempY, mHLinePaint);

       if (mAtrShowText && isShowValue)
       {
           if (mAtrShowMode == MODE_PRESSURE)
           {
               int mTempIntValue			= (int)mValue;
               //Желания с точкой?
               String mTempStringValue 	= "";

               // Only a value with a fractional part is printed with a decimal point. For example,
               // 1013.0 prints as "1013", while 1013.5 stays "1013.5".
               if (Math.abs(mValue - mTempIntValue) > 0)
                   mTempStringValue = String.valueOf(Math.abs(mValue));
               else
                   mTempStringValue = String.valueOf(Math.abs(mTempIntValue));

               mMinValueTextPaint.setTextAlign(Paint.Align.CENTER);
               mMaxValueTextPaint.setTextAlign(Paint.Align.CENTER);

               if (isShowMinValue)
                   canvas.drawText(mTempStringValue, (mTempStopX - mTempX) / 2 + mTempX, mTempY + mAtrPaddingTextInPixel + mAtrMinValueTextSize - mAtrWidthLine, mMinValueTextPaint);
               else	canvas.drawText(mTempStringValue, (mTempStopX - mTempX) / 2 + mTempX, mTempY - mAtrPaddingTextInPixel - mAtrWidthLine / 2, mMaxValueTextPaint);
           }
           else
           {
               // The text is the truncated absolute value. The sign, when shown, is drawn
               // separately with its own paint.
               String mTempStringValue 	= String.valueOf(Math.abs((int)mValue));

               // With signs enabled, Celsius values get "+" or "−", but Fahrenheit values get only
               // "−". With an unset mode no sign is drawn.
               if (mAtrShowSign == true && (mValueMode == TEMPERATURE_MODE_C || (mValueMode == TEMPERATURE_MODE_F && mValue < 0)))
               {
                   //Проверяем градусы
                   String mSignText = "";
                   int mTextWidthSignText = 0;
                   int mTextWidthForSorted = 0;
                   boolean isNotZero = false;

                   // The text paints are shared, so their alignment is switched here. The unsigned
                   // and pressure branches switch it back to CENTER before drawing.
                   mMinValueTextPaint.setTextAlign(Paint.Align.LEFT);
                   mMaxValueTextPaint.setTextAlign(Paint.Align.LEFT);

                   // Zero gets no sign and zero sign width, so only the digit is centred.
                   if (mValue > 0)
                   {
                       isNotZero = true;
                       mSignText= SIGN_PLUS;
                       //Предполагаем, что это не 0
                       mTextWidthSignText = isShowMinValue?mWidthTextMinSignPlus:mWidthTextMaxSignPlus;
                       mTextWidthForSorted = isShowMinValue?mWidthTextMinSignPlus:mWidthTextMaxSignPlus;
                   }
                   else
                   if (mValue < 0)
                   {
                       isNotZero = true;
                       mSignText= SIGN_MINUS;
                       //Предполагаем, что это не 0
                       mTextWidthSignText = isShowMinValue?mWidthTextMinSignMinus:mWidthTextMaxSignMinus;
                       mTextWidthForSorted = isShowMinValue?mWidthTextMinSignMinus:mWidthTextMaxSignMinus;
                   }

                   //Определяем начальное положение
                   int mSizeChar = mTempStringValue.length();
                   // The label width is built from the digit widths measured in
                   // calculateViewParam. Four or more digits are measured as three.
                   switch (mSizeChar)
                   {
                       case 1:
                           mTextWidthForSorted += isShowMinValue?mWidthTextMinTemperatureOneDigit:mWidthTextMaxTemperatureOneDigit;
                           break;
                       case 2:
                           mTextWidthForSorted += isShowMinValue?mWidthTextMinTemperatureTwoDigit:mWidthTextMaxTemperatureTwoDigit;
                           break;
                       case 3:
                           mTextWidthForSorted += isShowMinValue?mWidthTextMinTemperatureThreeDigit:mWidthTextMaxTemperatureThreeDigit;
                           break;
                       default:
                           mTextWidthForSorted += isShowMinValue?mWidthTextMinTemperatureThreeDigit:mWidthTextMaxTemperatureThreeDigit;
                           break;
                   }

                   // This centres the sign and digits as one block. For example, with an item 60
                   // px wide and a 24 px block, drawing starts 18 px from the left edge.
                   int mMoveStep = (mTempStopX - mTempX - mTextWidthForSorted) / 2;


                   if (isShowMinValue)
                   {
                       if (isNotZero)
                           canvas.drawText(mSignText, mTempX + mMoveStep, mTempY + mAtrPaddingTextInPixel + mAtrMinValueTextSize - mAtrWidthLine - (mMinValueTextSizeInPixel - mHeightTextMinSign) / 2, mMinValueSignTextPaint);
                       canvas.drawText(mTempStringValue, mTempX + mMoveStep + mTextWidthSignText, mTempY + mAtrPaddingTextInPixel + mAtrMinValueTextSize - mAtrWidthLine, mMinValueTextPaint);
                   }
                   else
                   {
                       if (isNotZero)
                           canvas.drawText(mSignText, mTempX + mMoveStep, mTempY - mAtrPaddingTextInPixel - mAtrWidthLine / 2 - (mMaxValueTextSizeInPixel - mHeightTextMaxSign) / 2, mMaxValueSignTextPaint);
                       canvas.drawText(mTempStringValue, mTempX + mMoveStep + mTextWidthSignText, mTempY - mAtrPaddingTextInPixel - mAtrWidthLine / 2, mMaxValueTextPaint);
                   }
               }
               else
               {
                   mMinValueTextPaint.setTextAlign(Paint.Align.CENTER);
                   mMaxValueTextPaint.setTextAlign(Paint.Align.CENTER);

                   if (isShowMinValue)
                       canvas.drawText(mTempStringValue, (mTempStopX - mTempX) / 2 + mTempX, mTempY + mAtrPaddingTextInPixel + mAtrMinValueTextSize - mAtrWidthLine, mMinValueTextPaint);
                   else	canvas.drawText(mTempStringValue, (mTempStopX - mTempX) / 2 + mTempX, mTempY - mAtrPaddingTextInPixel - mAtrWidthLine / 2, mMaxValueTextPaint);
               }
           }
       }

       //Рисуем разделители между линиями
       if (isAddLine)
       {
           //Если значение выросло
           if (mTempY < mLastYCoordForDividingLine)
           {
               //Создаем градиент по вертикали
               mVLinePaint.setShader(new LinearGradient(mTempX, mLastYCoordForDividingLine + mAtrWidthLine / 2, mTempX, mTempY - mAtrWidthLine / 2, mLastColorLineWithTemperatureDividingLine, mColorLineWithTemperature, Shader.TileMode.CLAMP));
               // The vertical divider runs from the old level to the new one, with a gradient
               // between the two colours. It is extended by half the line width at each end to
               // cover the segment corners.
               canvas.drawLine(mTempX, mLastYCoordForDividingLine + mAtrWidthLine / 2, mTempX, mTempY - mAtrWidthLine / 2, mVLinePaint);
           }
           else
           if (mTempY > mLastYCoordForDividingLine)
           {
               //Создаем градиент по вертикали
               mVLinePaint.setShader(new LinearGradient(mTempX, mLastYCoordForDividingLine - mAtrWidthLine / 2, mTempX, mTempY + mAtrWidthLine /2 , mLastColorLineWithTemperatureDividingLine, mColorLineWithTemperature, Shader.TileMode.CLAMP));
               canvas.drawLine(mTempX, mLastYCoordForDividingLine - mAtrWidthLine / 2, mTempX, mTempY + mAtrWidthLine / 2, mVLinePaint);
           }
       }
   }

   /** Вывод прямоугольника разделяюшего тепловые линии
    *
    * @param canvas - Canvas
    * @param x - X
    * @param y - Y
    * @param stopX - stop point по X
    * @param stopY - stop point по Y
    * @param color - цвет прямоугольника
    */
   private void drawRectHistogram(Canvas canvas, int x, int y, int stopX, int stopY, int color)
   {
       mRectPaint.setColor(color);

       // The fill lies between the two lines, inset by half the line width so that it does not
       // cover them.
       canvas.drawRect(x, y, stopX, stopY, mRectPaint);
   }

    /**
     * Вычисляем данные для отображения
     */
    @Override
    protected void calculateViewParam(int w, int h)
    {
        // This runs before drawing and sets mMinValue, the pixels per degree and the bottom
        // padding that onDraw reads.
        super.calculateViewParam(w, h);

        //получаю максимум - минимум чтобы правильно высчитать соотнашения
        float mMinTemperature 	= 999;
        float mMaxTemperature 	= -999;

        //Для корректного показа пикселей на одно значение температуры необходимы следующие параметры:
        //1. Максимальная и минимальная температуря
        //2. высота (с вычетом высоты далее параметров)
        //3. Отступ для начала отображения данных (mWidthLine*2 + paddingTop + paddingBottom)
        //4. Отступ для текста температуры (паддинг текста + высота текста)

        //defined countPixels in one degree
        int mCountPixelsInOneDegree = (int) (MAX_COUNT_DP_PIXEL * getResources().getDisplayMetrics().density);

        //Инициализируем
        mCountPixelsInDegree = 1;

        //Если мы в дизайн моуд, то покой и спокойствие
        if (isInEditMode())
        {
            mMinTemperature = 10;
            mMaxTemperature = 20;
        }
        else
        {
            if (mValueList != null) {
                for (int i = 0; i < mValueList.size(); i++) {
                    // Elements of mValueList are cast to Float, so any other element type fails
                    // here.
                    if (mMinTemperature > (Float) mValueList.get(i))
                        mMinTemperature = (Float) mValueList.get(i);
                    if (mMaxTemperature < (Float) mValueList.get(i))
                        mMaxTemperature = (Float) mValueList.get(i);
                }

                //Проверим минимальное значение
                if (mMinValues != null) {
                    for (int i = 0; i < mMinValues.size(); i++) {
                        if (mMinTemperature > mMinValues.get(i))
                            mMinTemperature = mMinValues.get(i);
                        if (mMaxTemperature < mMinValues.get(i))
                            mMaxTemperature = mMinValues.get(i);
                    }
                }
            }
        }

        //Сохраняем минимальную температуру
        mMinValue = mMinTemperature;

        //Высчитываем количество пикселей для одного градуса
        mCountPixelsInDegree = mHeight - mAtrWidthLine * 2 - getPaddingBottom() - getPaddingTop();

        Rect mTempRect = new Rect();

        if (mAtrShowText)
        {
            //Обрезаем под температурный режим
            mMaxValueTextPaint.getTextBounds("9", 0, 1, mTempRect);
            // The top of the bounds of "9" is negative relative to the baseline, so its absolute
            // value is the digit height in pixels.
            mMaxValueTextSizeInPixel = Math.abs(mTempRect.top);

            mMinValueTextPaint.getTextBounds("9", 0, 1, mTempRect);
            mMinValueTextSizeInPixel = Math.abs(mTempRect.top);

            // Room for the upper labels is taken from the height available to the value range.
            mCountPixelsInDegree -= (float)(mMaxValueTextSizeInPixel + mAtrPaddingTextInPixel);

            if (mAtrShowSign)
            {
                mMaxValueTextPaint.setTextAlign(Paint.Align.LEFT);
                // Digit widths are measured once per layout, so the drawing code does not need to
                // measure each label.
                mWidthTextMaxTemperatureOneDigit = (int)mMaxValueTextPaint.measureText("9");
                mWidthTextMaxTemperatureTwoDigit = (int)mMaxValueTextPaint.measureText("99");
                mWidthTextMaxTemperatureThreeDigit = (int)mMaxValueTextPaint.measureText("999");

                mWidthTextMaxSignPlus = (int)mMaxValueSignTextPaint.measureText(SIGN_PLUS);
                mWidthTextMaxSignMinus = (int)mMaxValueSignTextPaint.measureText(SIGN_MINUS);

                mMaxValueSignTextPaint.getTextBounds("9", 0, 1, mTempRect);
                mHeightTextMaxSign = Math.abs(mTempRect.top);

            }

            // Room for the lower labels is reserved only when a lower row exists.
            if (mMinValues != null)
            {
                mCountPixelsInDegree -= (float)(mMinValueTextSizeInPixel + mAtrPaddingTextInPixel);

                if (mAtrShowSign)
                {
                    mMinValueTextPaint.setTextAlign(Paint.Align.LEFT);
                    mWidthTextMinTemperatureOneDigit = (int)mMinValueTextPaint.measureText("9");
                    mWidthTextMinTemperatureTwoDigit = (int)mMinValueTextPaint.measureText("99");
                    mWidthTextMinTemperatureThreeDigit = (int)mMinValueTextPaint.measureText("999");

                    mWidthTextMinSignPlus = (int)mMinValueSignTextPaint.measureText(SIGN_PLUS);
                    mWidthTextMinSignMinus = (int)mMinValueSignTextPaint.measureText(SIGN_MINUS);

                    mMinValueSignTextPaint.getTextBounds("9", 0, 1, mTempRect);
                    mHeightTextMinSign = Math.abs(mTempRect.top);

                }
            }
        }

        //Высчитываем количество пикселей на 1 градус
        mCountPixelsInDegree = mCountPixelsInDegree / (mMaxTemperature - mMinTemperature);

        //В зависимости от количество пикселей на один градус делаем границы
        //Что-бы правильно поределить необходимые границы -  считаем общую высоту для одного значения температуры
        mHistogramPaddingButton = getPaddingBottom();

        // The scale is capped at MAX_COUNT_DP_PIXEL dp per degree. For example, 6 dp at density 2
        // is 12 px. Under the cap the chart is shorter, so the spare height is split to centre it
        // vertically.
        if (mCountPixelsInDegree > mCountPixelsInOneDegree)
        {
            mCountPixelsInDegree = mCountPixelsInOneDegree;
            // For example, a 10-degree range at 12 px per degree gives 120 px before the label
            // space is added.
            int mTempHeightHistogram = (int)((mMaxTemperature - mMinTemperature) * mCountPixelsInDegree);

            if (mAtrShowText)
            {
                mTempHeightHistogram += mMaxValueTextSizeInPixel + mAtrPaddingTextInPixel;

                if (mMinValues != null)
                    mTempHeightHistogram += mMinValueTextSizeInPixel + mAtrPaddingTextInPixel;
            }

            //Вычисляем новые падинги
            mHistogramPaddingButton = (mHeight - mTempHeightHistogram) / 2;
        }
    }

    /** Возвращает степень прозрачности заливки
     *
     * @return Степень прозрачности (от 0 до 100)
     */
    public int getAlphaRect()
    {
        return mAtrAlphaRect;
    }

    /** Устанавливает степень прозрачности заливки
     *
     * @param alpha - Степень прозрачности (от 0 до 100)
     */
    public void setAlphaRect(int alpha)
    {
        // The value is a percentage from 0 to 100. For example, 10 becomes an alpha of 10 * 255 /
        // 100 = 25.
        mAtrAlphaRect = alpha;
        invalidate();
    }

    /** Устанавливает новый PaddingText
     *
     * @param paddingText - новый PaddingText для TextPaint текста
     */
    public void setPaddingTextInPixel(int paddingText)
    {
        //Обновляем
        mAtrPaddingTextInPixel = paddingText;

        //Заставим все перезагрузить
        invalidate();
        // forceLayout only marks the view, so new metrics are computed on the next layout pass.
        forceLayout();
    }

    /** Возвращает текущое значение paddingText
     *
     * @return значение paddingText
     */
    public int getPaddingTextInPixel()
    {
        return mAtrPaddingTextInPixel;
    }

    /** Возвращает размер шрифта максимальной температуры
     *
     * @return Размер шрифта в пикселях
     */
    public int getMaxValueTextSize()
    {
        return mAtrMaxValueTextSize;
    }

    /** Устанавливает размер шрифта максимальной температуры
     *
     * @param size - размер шрифта в пикселях
     */
    public void setMaxValueTextSize(int size)
    {
        mAtrMaxValueTextSize = size;
        mMaxValueTextPaint.setTextSize(mAtrMaxValueTextSize);
        invalidate();
        forceLayout();
    }

    /** Возвращает размер шрифта минимальной температуры
     *
     * @return Размер шрифта в пикселях
     */
    public int getMinValueTextSize()
    {
        return mAtrMinValueTextSize;
    }

    /** Устанавливает размер шрифта минимальной температуры
     *
     * @param size - размер шрифта в пикселях
     */
    public void setMinValueTextSize(int size)
    {
        mAtrMinValueTextSize = size;
        mMinValueTextPaint.setTextSize(mAtrMinValueTextSize);
        invalidate();
        forceLayout();
    }

    /** Возвращает цвет шрифта минимальной и максимальной температуры
     *
     * @return Цвет текста
     */
    public int getTextColor()
    {
        return mAtrTextColor;
    }

    /** Устанавливает цвет шрифта минимальной и максимальной температуры
     *
     * @param textColor - цвет текста
     */
    public void setTextColor(int textColor)
    {
        mAtrTextColor = textColor;
        mMaxValueTextPaint.setColor(mAtrTextColor);

        mMinValueTextPaint.setColor(mAtrTextColor);

        mMaxValueSignTextPaint.setColor(mAtrTextColor);
        mMinValueSignTextPaint.setColor(mAtrTextColor);
        invalidate();
    }

    /** Возвращает толщину линий
     *
     * @return Толщина линии в пикселях
     */
    public int getWidthLine()
    {
        return mAtrWidthLine;
    }

    /** Устанавливает толщину линии
     *
     * @param widthLine - Толщина линии в пикселях
     */
    public void setWidthLine(int widthLine)
    {
        // This value is not made even, unlike the value from XML, so the half-width offsets may be
        // off by one pixel.
        mAtrWidthLine = widthLine;
        mHLinePaint.setStrokeWidth(mAtrWidthLine);
        mVLinePaint.setStrokeWidth(mAtrWidthLine);
        invalidate();
        forceLayout();
    }

    /** Возвращает значение показа знака
     *
     * @return	Возвращает значение показа знака
     */
    public boolean isShowSign()
    {
        return mAtrShowSign;
    }

    /** Устанавливает значение показа знака
     *
     * @param isEnable - показывать ли знак
     */
    public void setShowSign(boolean isEnable)
    {
        mAtrShowSign = isEnable;
        invalidate();
    }

    /** Возвращает значение показа текст
     *
     * @return	Возвращает значение показа текста
     */
    public boolean isShowText()
    {
        return mAtrShowText;
    }

    /** Устанавливает значение показа текста
     *
     * @param isEnable - показывать ли текст
     */
    public void setShowText(boolean isEnable)
    {
        mAtrShowText = isEnable;
        invalidate();
        forceLayout();
    }
}
