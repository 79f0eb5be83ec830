/*
 * Gates both touch entry points of ViewPager on one flag, so turning paging off stops swipes
 * without affecting programmatic page changes.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swipe paging can be switched off. Pages can still be changed with
 * setCurrentItem while paging is off.
 */
public class CustomViewPager extends ViewPager {

    /**
     * On by default, so the pager swipes like a plain ViewPager until told otherwise.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While paging is off the touches go to the children only.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed, so it goes back to the parent.
        return pagingEnabled && super.onTouchEvent(event);
    }
}
