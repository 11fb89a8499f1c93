package com.rennevo.privara.ui.miscwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list whose rows the user drags to a new place. A drag starts on a part of a row that takes no
 * touches itself (not on its text field or buttons), and the row follows the finger. Letting go
 * tells the DropListener the row's old and new position; a row let go more than half the list's
 * width to the side is handed to the RemoveListener instead.
 */
public class TouchListView extends ListView {

	/**
	 * Told that the row at position from was let go over the row at position to.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	/**
	 * Told that the row at position which was dragged off the side of the list.
	 */
	public interface RemoveListener {
		void remove(int which);
	}

	/**
	 * Lift of the dragged row in dp, so it is drawn over the other rows.
	 */
	private static final float DRAG_ELEVATION = 8;

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private View mDragView;
	private int mDragPosition;
	private float mStartX;
	private float mStartY;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				if (!(row instanceof ViewGroup) || !takesTouch((ViewGroup) row,
						ev.getX() - row.getLeft(), ev.getY() - row.getTop())) {
					mDragView = row;
					mDragPosition = position;
					mStartX = ev.getX();
					mStartY = ev.getY();
					row.setTranslationZ(DRAG_ELEVATION * getResources().getDisplayMetrics().density);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mDragView.setTranslationX(ev.getX() - mStartX);
			mDragView.setTranslationY(ev.getY() - mStartY);
			break;
		case MotionEvent.ACTION_UP:
			// The row is put back first: the listeners change the list, which rebinds the rows.
			stopDrag();
			if (Math.abs(ev.getX() - mStartX) > getWidth() / 2) {
				if (mRemoveListener != null) {
					mRemoveListener.remove(mDragPosition);
				}
			} else {
				int to = positionAt(ev.getY());
				if (to != mDragPosition && mDropListener != null) {
					mDropListener.drop(mDragPosition, to);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	private void stopDrag() {
		mDragView.setTranslationX(0);
		mDragView.setTranslationY(0);
		mDragView.setTranslationZ(0);
		mDragView = null;
	}

	/**
	 * The position of the row laid out at the given height; above the first row on show or below
	 * the last one, that row's.
	 */
	private int positionAt(float y) {
		int last = getChildCount() - 1;
		for (int i = 0; i < last; i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + last;
	}

	/**
	 * Whether a view inside the group, under the point, handles touches itself.
	 */
	private static boolean takesTouch(ViewGroup group, float x, float y) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom()
					&& (child.isClickable() || child.isFocusable() || (child instanceof ViewGroup
							&& takesTouch((ViewGroup) child, x - child.getLeft(), y - child.getTop())))) {
				return true;
			}
		}
		return false;
	}
}
