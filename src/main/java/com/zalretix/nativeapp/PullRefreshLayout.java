/*
 * Wraps a ScrollView in a FrameLayout with a round progress indicator on top, and turns a downward
 * drag at the top of the scroll into a refresh. onInterceptTouchEvent decides when a gesture
 * becomes a pull. onTouchEvent then moves the scroll view and fades in the indicator. On release
 * the view either starts the refresh action or springs back. While refreshing, touches pass to the
 * children until the caller calls finishRefresh. An accessibility action triggers the same
 * refresh.
 */
package com.zalretix.nativeapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

public final class PullRefreshLayout extends FrameLayout {
    private final ScrollView scroll;
    private final ProgressBar indicator;
    /**
     * Damped pull distance, 60dp, that must be reached on release to refresh.
     */
    private final int threshold;
    /**
     * Minimum downward movement before a drag can start.
     */
    private final int slop;
    private boolean enabled;
    private boolean refreshing;
    private boolean dragging;
    private float downX;
    private float downY;
    /**
     * Damped pull distance of the current drag, compared with threshold on release.
     */
    private float distance;
    private Runnable action;

    public PullRefreshLayout(Context context, ScrollView scroll, int tint, int surface) {
        super(context);
        this.scroll = scroll;
        threshold = dp(60);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        indicator = new ProgressBar(context);
        indicator.setIndeterminateTintList(ColorStateList.valueOf(tint));
        GradientDrawable background = new GradientDrawable();
        background.setColor(surface);
        background.setShape(GradientDrawable.OVAL);
        indicator.setBackground(background);
        indicator.setPadding(dp(8), dp(8), dp(8), dp(8));
        indicator.setElevation(dp(3));
        LayoutParams params = new LayoutParams(dp(40), dp(40), Gravity.CENTER_HORIZONTAL
                | Gravity.TOP);
        params.topMargin = dp(8);
        addView(indicator, params);
        // Hidden until a drag or refresh begins.
        indicator.setVisibility(GONE);
        setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // The platform id button1 is reused as the id of the custom refresh action.
                if (enabled) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        android.R.id.button1, "刷新"));
            }

            @Override
            public boolean performAccessibilityAction(View host, int id, Bundle args) {
                // Ignored while a refresh is running, so the action cannot start twice.
                if (id == android.R.id.button1 && enabled && !refreshing) {
                    beginRefresh();
                    return true;
                }
                return super.performAccessibilityAction(host, id, args);
            }
        });
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setRefreshEnabled(boolean value) {
        enabled = value;
    }

    public void setRefreshAction(Runnable refreshAction) {
        action = refreshAction;
    }

    public boolean isRefreshEnabled() {
        return enabled;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled or refreshing the layout never intercepts, so children get every touch.
        if (!enabled || refreshing) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Records the start point and returns false, so the child still receives the down
                // event.
                downX = event.getX(); downY = event.getY(); distance = 0; dragging = false; return false;
            case MotionEvent.ACTION_MOVE:
                float deltaY = event.getY() - downY;
                // With a slop of 16px, deltaY 30 and dx 10 start a drag (30 > 16 and 30 > 15).
                // With dx 25 they do not (30 < 37.5). The parent is then asked not to intercept.
                if (!scroll.canScrollVertically(-1) && deltaY > slop
                        && deltaY > Math.abs(event.getX() - downX) * 1.5f) {
                    dragging = true; getParent().requestDisallowInterceptTouchEvent(true); return true;
                }
                return false;
            // Falls through to the default, returning false after clearing dragging.
            case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_UP: dragging = false;
            default: return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an active drag, ordinary FrameLayout handling applies.
        if (!dragging) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The 0.6 damping means a 100dp finger move gives 60dp, exactly the threshold. The
            // visible offset is capped at 110dp.
            distance = Math.max(0, (event.getY() - downY) * 0.6f);
            float offset = Math.min(dp(110), distance);
            scroll.setTranslationY(offset); indicator.setVisibility(VISIBLE);
            // Alpha reaches 1 when the offset equals the threshold.
            indicator.setAlpha(Math.min(1f, offset / threshold));
            // The indicator stays pinned at the top until the offset passes 48dp, then moves with
            // the content.
            indicator.setTranslationY(Math.max(0, offset - dp(48)));
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            // A cancel always springs back, even past the threshold.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && distance >= threshold) beginRefresh();
            else finishRefresh();
            return true;
        }
        // Every other event is consumed while dragging.
        return true;
    }

    private void beginRefresh() {
        refreshing = true; indicator.setVisibility(VISIBLE); indicator.setAlpha(1f);
        // The content rests 56dp down during the refresh. The action runs synchronously on the
        // calling thread.
        indicator.setTranslationY(0); scroll.animate().translationY(dp(56)).setDuration(160).start();
        if (action != null) action.run();
    }

    /**
     * The caller must call this to end a refresh. Until then, pulls and the accessibility action
     * stay blocked.
     */
    public void finishRefresh() {
        refreshing = false; dragging = false; scroll.animate().translationY(0).setDuration(180).start();
        indicator.setVisibility(GONE);
    }
}
