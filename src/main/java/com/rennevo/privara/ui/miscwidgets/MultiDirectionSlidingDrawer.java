package com.rennevo.privara.ui.miscwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The drawer of the main screen: a handle that the user drags or taps to slide the content in and
 * out. The layout names both children with android:handle and android:content, and
 * android:orientation gives the direction it slides in.
 */
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	/**
	 * Told when the drawer has opened.
	 */
	public interface OnDrawerOpenListener extends SlidingDrawer.OnDrawerOpenListener {
	}

	/**
	 * Told when the drawer has closed.
	 */
	public interface OnDrawerCloseListener extends SlidingDrawer.OnDrawerCloseListener {
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
