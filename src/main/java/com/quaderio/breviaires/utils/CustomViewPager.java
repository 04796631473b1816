/*
 * A ViewPager whose swiping can be switched off and which tells a listener when the user drags
 * past its first or last page. dispatchTouchEvent records the x of each touch-down and, on lift,
 * hands the horizontal distance to checkSwipeOut. checkSwipeOut fires the listener when the drag
 * exceeds a quarter of the width while the first or last page is shown. The intercept and touch
 * overrides return false while paging is disabled, so the pager itself does not page.
 */
package com.quaderio.breviaires.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off, and which reports a drag past its first or last
 * page.
 */
public class CustomViewPager extends ViewPager {

    public interface OnSwipeOutListener {
        void onSwipeOutAtStart();

        void onSwipeOutAtEnd();
    }

    private boolean pagingEnabled = true;
    private OnSwipeOutListener swipeOutListener;
    private float startX;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        swipeOutListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Seen here whatever the pages do with the touch, so a drag past an end is always noticed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) startX = event.getX();
        else if (event.getAction() == MotionEvent.ACTION_UP) checkSwipeOut(event.getX() - startX);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so while paging is disabled super is never consulted and the
        // pager never takes the gesture from its children.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    private void checkSwipeOut(float dx) {
        if (swipeOutListener == null || getAdapter() == null) return;
        // Integer division: a 1080-pixel-wide pager needs a drag of more than 270 pixels.
        int minDistance = getWidth() / 4;
        // A positive dx means the finger moved right, toward earlier pages, so on item 0 it is a
        // drag out past the start.
        if (dx > minDistance && getCurrentItem() == 0) {
            swipeOutListener.onSwipeOutAtStart();
        } else if (-dx > minDistance && getCurrentItem() == getAdapter().getCount() - 1) {
            swipeOutListener.onSwipeOutAtEnd();
        }
    }
}
