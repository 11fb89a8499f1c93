package com.rennevo.privara.ui.weathergallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * The forecast strip. A Gallery that tells the WeatherAdapterView listeners of selections, taps
 * and flings. A selection is told only once the gallery has come to rest on an item, and each
 * one is followed by onFlingFinished.
 */
public class WeatherGallery extends Gallery implements WeatherAdapterView<SpinnerAdapter> {

	private WeatherAdapterView.OnFlingListener mFlingListener;

	public WeatherGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The items passed during a fling are not reported, only the one it stops on.
		setCallbackDuringFling(false);
	}

	public void setOnItemSelectedListener(final WeatherAdapterView.OnItemSelectedListener listener) {
		super.setOnItemSelectedListener(listener == null ? null : new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(WeatherGallery.this, view, position, id);
				if (mFlingListener != null) {
					mFlingListener.onFlingFinished();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(WeatherGallery.this);
			}
		});
	}

	public void setOnItemClickListener(final WeatherAdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(WeatherGallery.this, view, position, id);
			}
		});
	}

	public void setOnFlingListener(WeatherAdapterView.OnFlingListener listener) {
		mFlingListener = listener;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (mFlingListener != null) {
			// A finger moving left brings later items in.
			mFlingListener.onFling(velocityX < 0 ? 1 : -1);
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	/**
	 * The strip is laid out twice as wide as the room it is given and moved left (onLayout), so
	 * that Gallery's centring puts the selected item at the left edge, the first one on show.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth() * 2, getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		View selected = getSelectedView();
		if (selected != null) {
			setTranslationX((selected.getWidth() - getWidth()) / 2f);
		}
	}

	/**
	 * Drops the item views on show, so the next layout asks the adapter for every one of them.
	 */
	public void clearViews() {
		removeAllViewsInLayout();
		requestLayout();
	}
}
