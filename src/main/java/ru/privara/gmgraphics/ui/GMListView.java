package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import ru.privara.gmgraphics.R;

/**
 *
 * Данный класс представляет собой визуальный компонент (View), предназначенный для создания списков значений погоды за период.
 * Количество отображаемых элементов и их размещение получаются исходя из свойств данных и самого устройства.
 * Сами значения погоды добавляются методом setValues( ArrayList<..> ),
 * который сохраняет значения и перерисовывает компонент.
 *
 */
public class GMListView extends View {


    private static final String LOG_TAG = "PRIVARA.GMListView";

    /**
     * Marks an item size that has not been set explicitly. calculateViewParam then derives it from
     * the screen width.
     */
    final int INVALID_ITEM_SIZE = -1;

    private static final int DEFAULT_COUNT_VISIBLE_ITEM = 5;

    /**
     * Количество отображаемых значений погоды на экране
     */
    private int     mAtrCountVisibleItem;

    int             mAtrItemPaddingTop;

    int             mAtrItemPaddingLeft;

    int             mAtrItemPaddingRight;

    private int     mAtrItemPaddingBottom;

    int             mAtrMinWidth;


    /**
     * Ширина отображаемого значения погоды
     */
    int         mItemWidth = INVALID_ITEM_SIZE;

    /**
     * Высота отображаемого значения погоды
     */
    int         mItemHeight = INVALID_ITEM_SIZE;


    /**
     * Ширина области рисования
     */
    int         mWidth = 0;

    /**
     * Высота области рисования
     */
    int         mHeight = 0;

    /**
     * Значения погоды
     */
    ArrayList<?>   mValueList;

    /**
     * Пользовательский шрифт
     */
    Typeface    mFont;

    //
    // Constructors
    //

    public GMListView(Context context) {
        super(context);
    }

    public GMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GMListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Инициализация View
     */
    void init(AttributeSet attrs, int defStyle) {

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.GMListView, defStyle, 0);

        //количество отображаемых значений
        mAtrCountVisibleItem = a.getInteger(R.styleable.GMListView_countItem, DEFAULT_COUNT_VISIBLE_ITEM);

        //отступ слева
        mAtrItemPaddingLeft = a.getDimensionPixelSize(R.styleable.GMListView_itemPaddingLeft, 0);
        //отступ справа
        mAtrItemPaddingRight = a.getDimensionPixelSize(R.styleable.GMListView_itemPaddingRight, 0);
        //отступ сверху
        mAtrItemPaddingTop = a.getDimensionPixelSize(R.styleable.GMListView_itemPaddingTop, 0);
        //отступ снизу
        mAtrItemPaddingBottom = a.getDimensionPixelSize(R.styleable.GMListView_itemPaddingBottom, 0);

        //Минимальная ширина
        mAtrMinWidth = a.getDimensionPixelSize(R.styleable.GMListView_minWidth, 0);


        //если отображаемое количество значений менее одного, то присваиваем ему единицу
        mAtrCountVisibleItem = mAtrCountVisibleItem <= 0 ? 1 : mAtrCountVisibleItem;
        a.recycle();

        //заполняем семейство шрифта
        try {
            // On older platforms mFont stays null and subclasses keep the default typeface. A font
            // that fails to load is ignored in the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                mFont = Typeface.createFromAsset(getContext().getAssets(),
                        getResources().getString(R.string.font_direcoty) +getResources().getString(R.string.font_roboto_light));
            }
        }catch (Exception ER){
            // без шрифта используется стандартный
        }

    }

    /**
     * Расчёт внешнего вида
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Subclasses extend calculateViewParam to set mWidth and mHeight before they are reported
        // here.
        calculateViewParam(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Расчёт параметров внешнего вида View
     */
    void calculateViewParam(int widthMeasureSpec, int heightMeasureSpec){
        if(mAtrCountVisibleItem == 0) return;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // The item width is computed once from the screen width, e.g. 1080 px and 5 items give
        // 216. After that it is only changed by setItemWidth.
        if(mItemWidth == INVALID_ITEM_SIZE){
            mItemWidth = (displayMetrics.widthPixels / mAtrCountVisibleItem );
        }

        //полная ширина области с данными
        if(mValueList != null && mValueList.size() != 0){
            mWidth = mItemWidth * mValueList.size();

        }else{
            mWidth = 0;
        }

        if(mItemHeight == INVALID_ITEM_SIZE){
            mItemHeight = mItemWidth;
        }

        mHeight = mItemHeight;


    }

    //
    // Setters and getters
    //


    public int getCountVisibleItem() {
        return mAtrCountVisibleItem;
    }

    /**
     * A count of 0 makes calculateViewParam return early and keep the previous sizes. A negative
     * count is not clamped here.
     */
    public void setCountVisibleItem(int mCountVisibleItem) {
        this.mAtrCountVisibleItem = mCountVisibleItem;
        invalidate();
        requestLayout();
    }

    /**
     * Elements must match the type each subclass casts to in onDraw.
     */
    public void setValues(ArrayList<?> mValueList) {
        this.mValueList = mValueList;
        invalidate();
        requestLayout();
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    /**
     * Setting this has no effect on layout until the next measure, since neither invalidate nor
     * requestLayout is called.
     */
    public void setItemWidth(int mItemWidth) {
        this.mItemWidth = mItemWidth;
    }

    public void setItemHeight(int mItemHeight) {
        this.mItemHeight = mItemHeight;
    }

    public void setMinWidth(int minWidth){
        mAtrMinWidth = minWidth;
    }
}
