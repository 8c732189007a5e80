package com.rennonix.dating.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class GridViewScrollable extends GridView {
    public GridViewScrollable(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requested on every event, because a parent clears its disallow flag at the start of each new
     * gesture.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Keep parent views from intercepting touch events meant for this grid.
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(ev);
    }
}
