/*
 * Scroll view that turns a one-finger leftward swipe into a dismiss call while leaving vertical
 * scrolling to ScrollView.
 */
package com.zalretix.nativeapp;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

final class UserCenterScrollView extends ScrollView {
    private final Runnable dismiss;
    private final int slop;
    private float startX;
    private float startY;
    /**
     * Set once the current gesture is judged a left swipe; reset on down, up and cancel.
     */
    private boolean horizontal;

    UserCenterScrollView(Context context, Runnable dismiss) {
        super(context);
        this.dismiss = dismiss;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            horizontal = false;
        }
        // Multi-finger gestures are never judged as swipes here.
        if (event.getPointerCount() > 1) {
            return super.onInterceptTouchEvent(event);
        }
        // Intercepting sends the rest of the gesture to onTouchEvent.
        if (leftSwipe(event)) {
            horizontal = true;
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    /** Only a one-finger leftward move beyond twice the slop and 1.5 times the vertical travel counts. */
    private boolean leftSwipe(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE || event.getPointerCount() > 1) return false;
        float leftward = startX - event.getX();
        float vertical = Math.abs(startY - event.getY());
        // With a slop of 8 px, a move needs over 16 px leftward and, for 10 px of vertical travel,
        // over 15 px.
        return leftward > slop * 2 && leftward > vertical * 1.5F;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When no child takes the down, later moves come here without passing the intercept test.
        if (!horizontal && leftSwipe(event)) horizontal = true;
        if (!horizontal) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Dismiss needs 64 dp of total leftward travel at release, which is 128 px at density
            // 2; a shorter swipe is consumed but does nothing.
            float threshold = 64 * getResources().getDisplayMetrics().density;
            if (startX - event.getX() > threshold) dismiss.run();
            horizontal = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            horizontal = false;
        }
        // Returning true keeps ScrollView from also scrolling during a claimed swipe.
        return true;
    }
}
