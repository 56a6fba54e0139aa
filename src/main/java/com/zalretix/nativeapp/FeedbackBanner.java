/*
 * Horizontal clickable banner that turns an upward drag into swipe-to-dismiss, while taps still
 * reach its children or its own click handling. dispatchTouchEvent restores the banner and runs
 * the pause callback on each down, then runs resume when the gesture ends unless the banner is
 * closing. Both onInterceptTouchEvent and onTouchEvent feed track, which classifies a gesture once
 * it leaves the touch slop; an upward drag moves and fades the banner, and on release it either
 * animates away and runs dismiss or springs back.
 */
package com.zalretix.nativeapp;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/** Banner that can be swiped up to dismiss; drags are handled at container level so short taps stay clicks. */
final class FeedbackBanner extends LinearLayout {
    private final int slop;
    private final float threshold;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean otherDirection;
    private boolean closing;
    private Runnable pause;
    private Runnable resume;
    private Runnable dismiss;

    FeedbackBanner(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Converts 32dp to pixels; for example, density 3 gives 96px. This is the minimum upward
        // travel needed to dismiss, and also the lower bound of the fade distance.
        threshold = 32f * getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setClickable(true);
    }

    void setGestureCallbacks(Runnable pause, Runnable resume, Runnable dismiss) {
        this.pause = pause;
        this.resume = resume;
        this.dismiss = dismiss;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Once the exit animation has started, every touch is swallowed so a new down cannot reset
        // the banner's position or alpha.
        if (closing) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            dragging = false;
            otherDirection = false;
            // Stops any spring-back that is still running, so the restored position and alpha are
            // not overwritten.
            animate().cancel();
            setTranslationY(0f);
            setAlpha(1f);
            if (pause != null) {
                pause.run();
            }
        }
        boolean handled = super.dispatchTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !closing && resume != null) {
            resume.run();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            track(event);
        }
        // Returning true once dragging takes the rest of the gesture away from the children, which
        // then receive a cancel.
        return dragging || super.onInterceptTouchEvent(event);
    }

    private void track(MotionEvent event) {
        float x = event.getRawX() - downX;
        float y = event.getRawY() - downY;
        if (dragging || otherDirection) {
            return;
        }
        // While movement stays inside the slop, nothing is decided, so short taps remain clicks.
        if (Math.max(Math.abs(x), Math.abs(y)) <= slop) {
            return;
        }
        // Each gesture is classified only once: it counts as an upward drag only if the rise beats
        // the sideways movement. For example, x=10, y=-30 drags, while x=-40, y=-30 goes to
        // otherDirection.
        dragging = y < 0 && -y > Math.abs(x);
        otherDirection = !dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            track(event);
            if (dragging) {
                setTranslationY(Math.min(0f, event.getRawY() - downY));
                // Alpha falls over 1.5 times the banner height (or the threshold, if larger) and
                // never drops below 0.25. For example, height 100 dragged up 75 gives 1-75/150 =
                // 0.5.
                setAlpha(Math.max(0.25f, 1f + getTranslationY() / Math.max(getHeight() * 1.5f, threshold)));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging) {
                // Only an ACTION_UP past the threshold dismisses the banner; a cancel or a short
                // drag springs back.
                if (action == MotionEvent.ACTION_UP && downY - event.getRawY() >= threshold) {
                    closing = true;
                    animate().translationY(-getHeight() - threshold).alpha(0f).setDuration(150L)
                            .withEndAction(() -> { if (dismiss != null) dismiss.run(); }).start();
                } else {
                    animate().translationY(0f).alpha(1f).setDuration(160L).start();
                }
                return true;
            }
            // A gesture that left the slop sideways or downward is consumed, so it does not end as
            // a click; the press it began is cleared.
            if (otherDirection) {
                setPressed(false);
                cancelLongPress();
                return true;
            }
        }
        return dragging || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
