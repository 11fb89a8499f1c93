/*
 * Draws one weather icon per value in a row of equal cells, each value being an icon key passed to
 * GMImageCache. calculateViewParam fixes a square icon size from the item size; onDraw fetches
 * each icon at that size less the side paddings, draws it, shifts the canvas one item width right,
 * and logs memory use and drawing time.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.util.Calendar;

import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmlog.GMLog;

public class GMWeatherBitmapView extends GMListView {

    private int             mImageSize;


    public GMWeatherBitmapView(Context context) {
        super(context);

        init(null, 0);
    }


    public GMWeatherBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }


    public GMWeatherBitmapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }


    @Override
    protected void calculateViewParam(int w, int h) {
        super.calculateViewParam(w, h);

        // The smaller side of the cell, so a square icon fits both ways.
        mImageSize  = Math.min(mItemHeight, mItemWidth);
    }


    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn in the editor or before the item width is known.
        if (isInEditMode() || mItemWidth == INVALID_ITEM_SIZE) {
                return;
        }

        // Start time for the elapsed-time log below.
        Calendar mes1 = Calendar.getInstance();
        GMLog.send_i("GMWeatherBitmapView", "До загрузки: %s/%s", Runtime.getRuntime().totalMemory()/1024, Runtime.getRuntime().maxMemory()/1024);
        Bitmap tmpBitmap;

        GMImageCache imageCache = GMImageCache.getInstance(getContext());

        for (int i = 0; i < mValueList.size(); i++) {
            tmpBitmap = imageCache.getWeatherIcon(
                            (String) mValueList.get(i), mImageSize - mAtrItemPaddingLeft - mAtrItemPaddingRight);

            // Offset inside the cell: item width 100, icon size 80 and paddings 10 and 10 give
            // (100-80-20)/2+10 = 10.
            canvas.drawBitmap(
                    tmpBitmap, ((mItemWidth - mImageSize - mAtrItemPaddingLeft - mAtrItemPaddingRight) / 2) + mAtrItemPaddingLeft, mAtrItemPaddingTop, null);


            // Translations accumulate, so each icon's x is relative to its own cell.
            canvas.translate(mItemWidth, 0);
        }

        Calendar mes2 = Calendar.getInstance();
        GMLog.send_i("GMWeatherBitmapView", "После загрузки: %s/%s", Runtime.getRuntime().totalMemory()/1024, Runtime.getRuntime().maxMemory()/1024);


        GMLog.send_i("GMWeatherBitmapView", "Время работы: %s", mes2.getTimeInMillis() - mes1.getTimeInMillis());
    }
}
