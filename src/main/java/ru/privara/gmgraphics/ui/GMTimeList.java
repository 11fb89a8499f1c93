/*
 * Turns a list of Date values into text labels and draws them as a horizontally scrolling time
 * axis, one item per value. calculateViewParam measures the paints to set the view height and
 * baselines, then rebuilds parallel per-item lists (first-line label, hour or day text, minutes or
 * AM/PM text, combined width, color) from mValueList; drawView reads all of them by the same
 * index. The show mode picks what is built and drawn: a month row over weekday-and-date texts, a
 * weekday-date-month row over hour-and-minute pairs, or either lower row alone. setScroll and
 * finishScroll move the visible left edge and toggle a scrolling flag that drawView uses to place
 * the sticky first-line label.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.privara.gmgraphics.R;

public class GMTimeList extends GMListView {

    // ======= CONST ============

    // ---- Дефолтные значения параметров ------------

    private final int           DEFAULT_TEXT_SIZE                     = 24;

    private final int           DEFAULT_TEXT_COLOR                    = Color.WHITE;

    private final int           DEFAULT_PADDING_BETWEEN_FIRST_SECOND_LINE=0;

    private final int           DEFAULT_MINUTE_PADDING                = 0;

    private final int           DEFAULT_TIME_CENTER_OFFSET            = 0;

    /**
     * Mode values as read from the timeShowMode attribute: 0 and 1 draw a first line, 1 and 3 draw
     * a centered weekday-and-date text, 0 and 2 draw hour and minutes with separate paints.
     */
    private final int           SHOW_MODE_HOURLY                      = 0;
    private final int           SHOW_MODE_HOURLY_SINGLE_LINE          = 2;
    private final int           SHOW_MODE_DAILY                       = 1;
    private final int           SHOW_MODE_DAILY_SINGLE_LINE           = 3;

    // --------------- CONST -----------------------

    // ==================================================================================



    // ====================================================================================
    // ====================================================================================
    // ================== ATTRIBUTE =======================================================

    private int mAtrShowMode                        = SHOW_MODE_HOURLY;

    /**
     * Minute text defaults to half the hour size, 12 against 24 pixels, the same defaults init
     * uses.
     */
    private int mAtrHourTextSize                    = DEFAULT_TEXT_SIZE;
    private int mAtrMinuteTextSize                  = DEFAULT_TEXT_SIZE / 2;

    private int mAtrHourTextColor                   = DEFAULT_TEXT_COLOR;
    private int mAtrMinuteTextColor                 = DEFAULT_TEXT_COLOR;

    private int mAtrFirstLineTextColor              = DEFAULT_TEXT_COLOR;
    private int mAtrSecondLineTextColor             = DEFAULT_TEXT_COLOR;

    private int mAtrFirstLineTextSize               = DEFAULT_TEXT_SIZE;
    private int mAtrSecondLineTextSize              = DEFAULT_TEXT_SIZE;

    private int mAtrPaddingBetweenFirstSecondLine   = DEFAULT_PADDING_BETWEEN_FIRST_SECOND_LINE;

    private int mAtrMinutePadding                   = DEFAULT_MINUTE_PADDING;

    private int mAtrTimeCenterOffset                = DEFAULT_TIME_CENTER_OFFSET;

    private int mAtrHolidayColor                    = DEFAULT_TEXT_COLOR;


    // ----------- ATTRIBUTE -----------------------

    // ==================================================================================



    // ====================================================================================
    // ====================================================================================
    // ================== VARIABLE ========================================================

    /** Содержит общую высоту view */
    private int                 mViewHeight;

    /** Y-координата первой строки */
    private int                 mFirstLineY;

    /** Y-координата второй строки */
    private int                 mSecondLineY;

    /** Позиция скролла */
    private int                 mScrollPosition                         = 0;

    private TextPaint           mHourTextPaint;

    private TextPaint           mMinuteTextPaint;

    private TextPaint           mFirstLineTextPaint;

    private TextPaint           mSecondLineTextPaint;

    /**
     * When false, hours come from Calendar.HOUR and the minute slot holds the AM/PM marker instead
     * of minutes.
     */
    private boolean             isUse24TimeFormat                       = true;

    /** Формат отображения AM/PM */
    private final SimpleDateFormat mAmPm                                = new SimpleDateFormat("a", Locale.getDefault());

    /**
     * Per-item lists rebuilt by calculateViewParam in mValueList order; drawView loops to
     * mFirstLineValues.size() and indexes the other lists with the same index.
     */
    private ArrayList<String>   mFirstLineValues;

    private ArrayList<String>   mSecondLineValues;

    /**
     * Minutes text such as "05" in 24-hour format, or the AM/PM marker otherwise; filled only in
     * the hourly modes.
     */
    private ArrayList<String>   mSecondLineValuesMinutes;

    /**
     * Pixel width of hour text plus minutes text for each item, used to center the pair in its
     * cell; filled only in the hourly modes.
     */
    private ArrayList<Integer>  mTextWidth;

    /**
     * Second-line color per item, with the holiday color for Saturday and Sunday; filled only in
     * the daily modes.
     */
    private ArrayList<Integer>  mSecondLineValuesColor;

    /**
     * Cleared by setScroll and set by finishScroll; decides whether a first visible label that
     * differs from its neighbour is drawn.
     */
    private boolean             isFinishScroll                          = true;

    /** Для смещения вертикальной координаты второй линии, чтобы минуты были на одной линии друг с другом */
    private int                 compValue;

    // ----------- VARIABLE ------------------------

    // ==================================================================================
    // ====================================================================================





    public GMTimeList(Context context) {
        super(context);

        init(null, 0);
    }




    public GMTimeList(Context context, AttributeSet attrs) {
        super(context, attrs);

        init (attrs, 0);
    }



    public GMTimeList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init (attrs, defStyle);
    }








    @Override
    void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);

        // Values come from the GMTimeIndicator styleable; recycle below must follow the last read.
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.GMTimeIndicator, defStyle, 0);

        // getDimensionPixelSize returns pixels, so the defaults here are raw pixel values as well.
        mAtrHourTextSize                    = typedArray.getDimensionPixelSize(
                                                    R.styleable.GMTimeIndicator_hourTextSize,
                                                    DEFAULT_TEXT_SIZE);

        mAtrMinuteTextSize                  = typedArray.getDimensionPixelSize(
                                                    R.styleable.GMTimeIndicator_minuteTextSize,
                                                    DEFAULT_TEXT_SIZE / 2);

        mAtrHourTextColor                   = typedArray.getColor(
                                                    R.styleable.GMTimeIndicator_hourTextColor,
                                                    DEFAULT_TEXT_COLOR);

        mAtrMinuteTextColor                 = typedArray.getColor(
                                                    R.styleable.GMTimeIndicator_minuteTextColor,
                                                    DEFAULT_TEXT_COLOR);

        mAtrShowMode                        = typedArray.getInteger(
                                                    R.styleable.GMTimeIndicator_timeShowMode,
                                                    SHOW_MODE_HOURLY);

        mAtrFirstLineTextColor              = typedArray.getColor(
                                                    R.styleable.GMTimeIndicator_firstLineTextColor,
                                                    DEFAULT_TEXT_COLOR);

        mAtrFirstLineTextSize               = typedArray.getDimensionPixelSize(
                                                    R.styleable.GMTimeIndicator_firstLineTextSize,
                                                    DEFAULT_TEXT_SIZE);

        mAtrSecondLineTextColor             = typedArray.getColor(
                                                    R.styleable.GMTimeIndicator_secondLineTextColor,
                                                    DEFAULT_TEXT_COLOR);

        mAtrSecondLineTextSize              = typedArray.getDimensionPixelSize(
                                                    R.styleable.GMTimeIndicator_secondLineTextSize,
                                                    DEFAULT_TEXT_SIZE);

        mAtrPaddingBetweenFirstSecondLine   = typedArray.getDimensionPixelSize(
                                                    R.styleable.GMTimeIndicator_paddingBetweenFirstSecondLine,
                                                    DEFAULT_PADDING_BETWEEN_FIRST_SECOND_LINE);

        mAtrMinutePadding                   = typedArray.getDimensionPixelSize(
                                                    R.styleable.GMTimeIndicator_minutePadding,
                                                    DEFAULT_MINUTE_PADDING);

        mAtrTimeCenterOffset                = typedArray.getDimensionPixelSize(
                                                    R.styleable.GMTimeIndicator_timeCenterOffset,
                                                    DEFAULT_TIME_CENTER_OFFSET);

        mAtrHolidayColor                   = typedArray.getColor(
                                                            R.styleable.GMTimeIndicator_holidayColor,
                                                            DEFAULT_TEXT_COLOR);

        typedArray.recycle();

        // Alignments matter to drawView: hours take their left edge as x, minutes their right
        // edge, the second line its center; the first-line paint keeps the default left alignment,
        // which drawView switches to right and back in place.
        mHourTextPaint  = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mHourTextPaint.setTextSize(mAtrHourTextSize);
        mHourTextPaint.setColor(mAtrHourTextColor);
        mHourTextPaint.setTextAlign(Paint.Align.LEFT);

        mMinuteTextPaint  = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mMinuteTextPaint.setTextSize(mAtrMinuteTextSize);
        mMinuteTextPaint.setColor(mAtrMinuteTextColor);
        mMinuteTextPaint.setTextAlign(Paint.Align.RIGHT);

        mFirstLineTextPaint  = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mFirstLineTextPaint.setTextSize(mAtrFirstLineTextSize);
        mFirstLineTextPaint.setColor(mAtrFirstLineTextColor);

        mSecondLineTextPaint  = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mSecondLineTextPaint.setTextSize(mAtrSecondLineTextSize);
        mSecondLineTextPaint.setColor(mAtrSecondLineTextColor);
        mSecondLineTextPaint.setTextAlign(Paint.Align.CENTER);

        // Without mFont the paints keep the default typeface.
        if (mFont != null) {
            mHourTextPaint.setTypeface(mFont);
            mMinuteTextPaint.setTypeface(mFont);
            mFirstLineTextPaint.setTypeface(mFont);
            mSecondLineTextPaint.setTypeface(mFont);
        }

        // Skipped in the layout editor preview. The AM/PM format uses symbols for Locale("us") on
        // API 9 and later and the GMT zone, matching the GMT calendar used to build the hour
        // strings, so marker and hour describe the same instant.
        if (! isInEditMode()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                mAmPm.setDateFormatSymbols(DateFormatSymbols.getInstance(new Locale("us")));
            }
            mAmPm.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    }



    @Override
    protected void onDraw (Canvas canvas) {
        // Base drawing first, then the time labels on top of it.
        super.onDraw(canvas);

        drawView(canvas);
    }



    private void drawView (Canvas canvas) {
        // Nothing is drawn until values are set and the item width is known.
        if (mValueList == null)
            return;
        if (mItemWidth == INVALID_ITEM_SIZE)
            return;

        // Holds the label drawn most recently so each run of equal labels is drawn once.
        String lastFirstLineValue           = "";
        // Items left of the visible edge are skipped: scroll 250 and item width 100 start drawing
        // at index 2.
        int firstIndex                      = mScrollPosition / mItemWidth;

        // Runs to the end of the list, so every item from firstIndex on is drawn.
        for (int index = firstIndex; index < mFirstLineValues.size(); index++) {

            // === Рисуем первую строку текста ===
            if (mAtrShowMode == SHOW_MODE_HOURLY ||
                mAtrShowMode == SHOW_MODE_DAILY) {

                // Если это первый вывод первой строки
                if (firstIndex == index && mFirstLineValues.size() - 1 != index) {
                    // определим сколько занимает элементов первая строка
                    int lastIndex = (mScrollPosition + (int)mFirstLineTextPaint.measureText(mFirstLineValues.get(index)) + mAtrItemPaddingLeft) / (mItemWidth);
                    // lastIndex is the item under the right end of a label pinned at the visible
                    // left edge: scroll 250, padding 10 and a 120-pixel label give
                    // (250+120+10)/100 = 3; the clamp keeps the lookups in range.
                    if (lastIndex >= mFirstLineValues.size())
                        lastIndex = mFirstLineValues.size() - 1;

                    // Если строка целиком помещается в элементы с тем же значением, то просто рисуем её
                    if (mFirstLineValues.get(index).equals(mFirstLineValues.get(lastIndex))) {
                        // The whole label lies over items with its own value, so it stays pinned
                        // at the visible left edge while scrolling.
                        canvas.drawText(mFirstLineValues.get(index), mAtrItemPaddingLeft + mScrollPosition, mFirstLineY, mFirstLineTextPaint);
                    } else if (mFirstLineValues.get(index).equals(mFirstLineValues.get(index + 1))) {

                        // Если это элементы на момент скролла уходят за видимую область
                        if (mAtrItemPaddingLeft + mScrollPosition + mFirstLineTextPaint.measureText(mFirstLineValues.get(index)) <= mItemWidth * lastIndex) {
                            // Pinned drawing is kept only while the label ends at or before the
                            // start of item lastIndex.
                            canvas.drawText(mFirstLineValues.get(index), mAtrItemPaddingLeft + mScrollPosition, mFirstLineY, mFirstLineTextPaint);
                        } else {
                            // Otherwise the label is right-aligned at the left edge of item
                            // lastIndex, so it slides out to the left as scrolling continues;
                            // alignment goes back to LEFT because later draws in this loop rely on
                            // it.
                            mFirstLineTextPaint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(mFirstLineValues.get(index), lastIndex * mItemWidth, mFirstLineY, mFirstLineTextPaint);
                            mFirstLineTextPaint.setTextAlign(Paint.Align.LEFT);
                        }
                    } else if(! isFinishScroll) {
                        // A first visible item whose neighbour holds another value gets its label
                        // right-aligned to its own right edge, and only while a scroll is in
                        // progress; after finishScroll it is left undrawn.
                        mFirstLineTextPaint.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(mFirstLineValues.get(index), (index + 1) * mItemWidth, mFirstLineY, mFirstLineTextPaint);
                        mFirstLineTextPaint.setTextAlign(Paint.Align.LEFT);
                    }

                    // Recorded so the following items with the same value draw nothing.
                    lastFirstLineValue = mFirstLineValues.get(index);
                } else if (! lastFirstLineValue.equals(mFirstLineValues.get(index))) {
                    // Later items draw a label only where the value changes, at the item's left
                    // edge plus padding; when firstIndex is the last item the branch above is
                    // skipped and this one draws it.
                    canvas.drawText(mFirstLineValues.get(index), mItemWidth * index + mAtrItemPaddingLeft, mFirstLineY, mFirstLineTextPaint);
                    lastFirstLineValue = mFirstLineValues.get(index);
                }

            }
            // ------------------------------------


            // === Рисуем строку времени ===

            // Если надо рисовать рядом в одну линию
            if (mAtrShowMode == SHOW_MODE_DAILY ||
                mAtrShowMode == SHOW_MODE_DAILY_SINGLE_LINE) {

                // Daily modes color each item from the list built in calculateViewParam,
                // overwriting the color setSecondLineTextColor put on the paint.
                mSecondLineTextPaint.setColor(mSecondLineValuesColor.get(index));
                // Centered in its cell through the paint's CENTER alignment.
                canvas.drawText(mSecondLineValues.get(index), (mItemWidth * index) + mItemWidth / 2, mSecondLineY, mSecondLineTextPaint);

            // Если часы отображаются пооколоно друг друга:
            } else {
                // The hour starts where a centered hour-plus-minutes pair would start: item width
                // 100 and pair width 40 give x = 30 inside the cell, plus the center offset.
                canvas.drawText(mSecondLineValues.get(index),
                                mItemWidth * index + (((mItemWidth - mTextWidth.get(index)) / 2) + mAtrTimeCenterOffset),
                                mSecondLineY,
                                mHourTextPaint);
                // The minutes paint is right-aligned, so this x is their right edge: 30 + 40 = 70
                // in the same example, shifted by minutePadding. They are drawn compValue pixels
                // higher so their tops line up with the hour's.
                canvas.drawText(mSecondLineValuesMinutes.get(index),
                        mItemWidth * index + (((mItemWidth - mTextWidth.get(index)) / 2) + mTextWidth.get(index) + mAtrTimeCenterOffset + mAtrMinutePadding),
                        mSecondLineY - compValue,
                        mMinuteTextPaint);
            }
            // -----------------------------
        }

    }






    @Override
    protected void calculateViewParam (int w, int h) {
        super.calculateViewParam(w, h);

        // Both restart at zero so modes without a first line begin the second line right under the
        // top padding.
        mViewHeight             = 0;
        mFirstLineY             = 0;

        // Если вверху рисуется дата времени по месяцам
        if (mAtrShowMode == SHOW_MODE_DAILY || mAtrShowMode == SHOW_MODE_HOURLY) {
           Paint.FontMetrics fm = mFirstLineTextPaint.getFontMetrics();
           // Line height is |top| + |bottom| of the font metrics; the baseline sits |top| below
           // the top padding so the tallest glyphs fit.
           mViewHeight = Math.round(Math.abs(fm.top) + Math.abs(fm.bottom));
           mFirstLineY          = Math.round(Math.abs(fm.top)) + getPaddingTop();
        }

        // Если часы расположены просто в одну строку рядом
        if (mAtrShowMode == SHOW_MODE_DAILY || mAtrShowMode == SHOW_MODE_DAILY_SINGLE_LINE) {
            Paint.FontMetrics fmSL = mSecondLineTextPaint.getFontMetrics();
            // The second baseline follows the first line's height, the top padding and the gap
            // between lines.
            mSecondLineY = mViewHeight + Math.round(Math.abs(fmSL.top)) + getPaddingTop() + mAtrPaddingBetweenFirstSecondLine;
            mViewHeight += Math.round(Math.abs(fmSL.top) + Math.abs(fmSL.bottom));
            compValue = 0;
        // Если надо рисовать часы и минуты по разным размерам
        } else {
            // Hour and minute paints differ in size; the hour paint alone sets the row height.
            Rect hourRect   = new Rect();
            Rect minRect    = new Rect();
            Paint.FontMetrics fmH = mHourTextPaint.getFontMetrics();

            mHourTextPaint.getTextBounds("24", 0, 2, hourRect);
            mMinuteTextPaint.getTextBounds("00", 0, 2, minRect);

            mSecondLineY = mViewHeight + Math.round(Math.abs(fmH.top)) + getPaddingTop() + mAtrPaddingBetweenFirstSecondLine;
            mViewHeight += Math.round(Math.abs(fmH.top) + Math.abs(fmH.bottom));

            // Difference in ink height of "24" and "00": an hour top at -17 and a minute top at -9
            // give 8, which drawView subtracts from the minutes' baseline to align their tops.
            compValue = Math.abs(hourRect.top) - Math.abs(minRect.top);
        }

        // The gap between lines is added to the total height in every mode.
        mHeight = getPaddingTop() + mViewHeight + getPaddingBottom() + mAtrPaddingBetweenFirstSecondLine;

        if (isInEditMode()) {
            // The editor preview shows five items, matching the five sample entries below.
            mWidth = mItemWidth * 5;
        }


        // ===== Заполняем списки ===========
        mFirstLineValues        = new ArrayList<String>();
        // All lists are replaced on each call, so the strings follow the current values, mode and
        // time format.
        mSecondLineValues       = new ArrayList<String>();
        mSecondLineValuesMinutes= new ArrayList<String>();
        mSecondLineValuesColor  = new ArrayList<Integer>();
        mTextWidth              = new ArrayList<Integer>();
        if (isInEditMode()) {
            // Editor sample: only the first-line, second-line and color lists are filled, and the
            // method returns before any date is read.
            mFirstLineValues.add("Январь");
            mFirstLineValues.add("Январь");
            mFirstLineValues.add("Февраль");
            mFirstLineValues.add("Февраль");
            mFirstLineValues.add("Февраль");

            mSecondLineValues.add("0");
            mSecondLineValues.add("3");
            mSecondLineValues.add("6");
            mSecondLineValues.add("9");
            mSecondLineValues.add("12");

            mSecondLineValuesColor.add(0);
            mSecondLineValuesColor.add(0);
            mSecondLineValuesColor.add(0);
            mSecondLineValuesColor.add(0);
            mSecondLineValuesColor.add(0);

            return;
        }

        // Without values the lists stay empty.
        if (mValueList == null)
            return;

        // Dates are read in GMT, so labels follow GMT day and hour boundaries, not the device
        // zone.
        Calendar calendar           = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Indexed by DAY_OF_WEEK - 1; Calendar numbers Sunday as 1, so entry 0 is the name shown
        // for Sunday.
        String[] shortWeekDayNames  = getResources().getStringArray(R.array.GMGrafics_day_of_week_short);

        if (mAtrShowMode == SHOW_MODE_DAILY || mAtrShowMode == SHOW_MODE_DAILY_SINGLE_LINE) {
            // Indexed by Calendar.MONTH, which runs from 0 for January to 11.
            String[] monthsR = getResources().getStringArray(R.array.GMGrafics_months);

            for (int i = 0; i < mValueList.size(); i++) {
                calendar.setTime((Date) mValueList.get(i));
                mFirstLineValues.add(monthsR[calendar.get(Calendar.MONTH)]);
                int curDay              = calendar.get(Calendar.DAY_OF_WEEK);
                String secStr           = shortWeekDayNames[curDay - 1] + ", " + String.valueOf(calendar.get(Calendar.DATE));

                mSecondLineValues.add(secStr);
                // Saturday and Sunday take the holiday color, other days the second-line color
                // current at this call.
                mSecondLineValuesColor.add((curDay == Calendar.SATURDAY ||
                                            curDay == Calendar.SUNDAY)
                        ? mAtrHolidayColor
                        : mAtrSecondLineTextColor);
            }

        } else {
            // A different month array than in the daily modes, used lowercased after the date.
            String[] monthsR = getResources().getStringArray(R.array.GMGrafics_months_R);
            String  firstLine = "";
            String  secondLine = "";
            int hour = 0, minute = 0;
            for (int i = 0; i < mValueList.size(); i++) {

                calendar.setTime((Date)mValueList.get(i));
                String secondLineMinutes = "";
                // HOUR_OF_DAY gives 0 to 23, HOUR gives 0 to 11.
                hour    = calendar.get(isUse24TimeFormat ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
                minute  = calendar.get(Calendar.MINUTE);

                if (isUse24TimeFormat) {
                    // Minutes below ten are padded; 5 minutes gives "05".
                    if (minute < 10)
                        secondLineMinutes = "0" + String.valueOf(minute);
                    else
                        secondLineMinutes = String.valueOf(minute);
                    secondLine = String.valueOf(hour);
                } else {
                    // In 12-hour format, midnight and noon read as 12.
                    if (hour == 0)
                        hour = 12;
                    secondLine = String.valueOf(hour);
                    // Minutes join the hour only when non-zero: 3:05 gives "3:05", 3:00 gives "3".
                    if (minute > 0)
                        secondLine += ":" + (minute < 10 ? "0" : "") + String.valueOf(minute);

                    // The minutes slot carries the AM/PM marker.
                    secondLineMinutes = mAmPm.format(((Date)mValueList.get(i)));
                }

                //===== Записываем в списки ==========

                // ======= Записываем в первую строку - день недели, число и месяц  ========

                firstLine = shortWeekDayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1] +
                        ", " +
                        String.valueOf(calendar.get(Calendar.DATE)) +
                        " " +
                        monthsR[calendar.get(Calendar.MONTH)].toLowerCase();
                // The first line reads as "<short weekday>, <date> <lowercased month>".
                mFirstLineValues.add(firstLine);
                mSecondLineValues.add(secondLine);
                // The width stored next is the sum of both parts, each measured with its own
                // paint.
                mSecondLineValuesMinutes.add(secondLineMinutes);
                // Получаем ширину надписи
                mTextWidth.add(getTextWidth(secondLine, mHourTextPaint) + getTextWidth(secondLineMinutes, mMinuteTextPaint) );
            }

        }

    }



    public void setScroll (int curPos) {
        // Negative positions clamp to 0; marking the scroll unfinished lets drawView show the lone
        // first label.
        mScrollPosition = curPos < 0 ? 0 : curPos;
        isFinishScroll  = false;

        invalidate();
    }



    public void finishScroll() {
        // A finished scroll hides that lone first label on the next draw.
        isFinishScroll = true;
        invalidate();
    }





    public void setValues(ArrayList<?> values, boolean is24Format) {
        // calculateViewParam reads this flag when it builds the hour strings.
        isUse24TimeFormat = is24Format;

        super.setValues(values);
    }


    public void setHourTextColor (int color) {
        mAtrHourTextColor   = color;

        mHourTextPaint.setColor(mAtrHourTextColor);

        invalidate();
    }



    public void setMinuteTextColor (int color) {
        mAtrMinuteTextColor = color;

        mMinuteTextPaint.setColor(mAtrMinuteTextColor);
        // The hour paint is set back to its stored color as well.
        mHourTextPaint.setColor(mAtrHourTextColor);

        invalidate();
    }



    public void setSecondLineTextColor (int color) {
        mAtrSecondLineTextColor = color;

        // In the daily modes drawView overrides this paint color per item, so the new color
        // reaches them only after calculateViewParam rebuilds the color list.
        mSecondLineTextPaint.setColor(mAtrSecondLineTextColor);

        invalidate();
    }




    private int getTextWidth(String _text, TextPaint textPaint) {
        // Null or empty text measures 0.
        if (_text == null || _text.equals("")) {
            return 0;
        }

        int textWidth           = 0;
        float[] widths          = new float[_text.length()];

        textPaint.getTextWidths(_text, widths);

        for (int i = 0; i < widths.length; i++) {
            // The compound assignment truncates after each addition: widths 7.6 and 7.6 give 7,
            // then 14, not 15.
            textWidth += widths[i];
        }
        return textWidth;
    }

}
