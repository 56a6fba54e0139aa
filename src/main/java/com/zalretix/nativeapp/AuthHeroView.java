/*
 * Builds a rounded, gradient-filled header that layers a logo and wordmark row over a full-size
 * view that draws slowly moving rings, a dot and diagonal strokes. The ring view redraws itself
 * about every 33 ms through a self-posting runnable, but only while its window is visible and
 * attached and system animations are enabled. Attach, detach and window-visibility callbacks
 * cancel pending ticks first, so at most one tick chain runs, and restart it when the view becomes
 * visible again.
 */
package com.zalretix.nativeapp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Branded header with animated orbit lines for the auth screens. */
final class AuthHeroView extends FrameLayout {

    /**
     * The ring view is added before the row, so it draws behind the logo and wordmark.
     */
    AuthHeroView(Context context, String subtitle) {
        super(context);
        GradientDrawable bg = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] {0xFF102B38, 0xFF0A1B27}
        );
        bg.setCornerRadius(dp(22));
        setBackground(bg);
        // Clipping to the outline makes the children respect the background's 22 dp rounded
        // corners.
        setClipToOutline(true);
        setContentDescription("ZALRETIX");

        lines = new OrbitLines(context);
        // The rings are decoration only, so accessibility services skip them.
        lines.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(lines, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(24), 0, dp(19), 0);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.zalretix_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackgroundColor(0xFF0C3442);
        // The outline comes from the oval background set below, so this crops the logo image to a
        // circle.
        logo.setClipToOutline(true);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0xFF0C3442);
        logo.setBackground(ring);
        row.addView(logo, new LinearLayout.LayoutParams(dp(62), dp(62)));

        LinearLayout copy = new LinearLayout(context);
        copy.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all row width left after the logo and
        // its 16 dp margin.
        LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        copyLp.leftMargin = dp(16);
        row.addView(copy, copyLp);

        BrandWordmarkView mark = new BrandWordmarkView(context, true);
        copy.addView(mark, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(43)));
    }

    private final OrbitLines lines;

    /**
     * Converts dp to pixels, rounded; at density 2.75, 22 dp becomes 60.5, which rounds to 61 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class OrbitLines extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                invalidate();
                // The chain stops when any condition fails; the visibility callback below starts
                // it again, so hidden or animation-disabled screens stop redrawing.
                if (getWindowVisibility() == VISIBLE
                    && isAttachedToWindow()
                    && ValueAnimator.areAnimatorsEnabled()) postDelayed(this, 33);
            }
        };
        OrbitLines(Context context) { super(context); }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Removing first keeps a second attach from starting a parallel tick chain.
            removeCallbacks(tick);
            post(tick);
        }

        @Override protected void onDetachedFromWindow() {
            removeCallbacks(tick);
            super.onDetachedFromWindow();
        }

        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            removeCallbacks(tick);
            if (visibility == VISIBLE) post(tick);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float d = getResources().getDisplayMetrics().density;
            float cx = d * 62f;
            float cy = getHeight() / 2f;
            // Animation phase comes from uptime, not frame count, so speed stays steady if ticks
            // are late: at 4,000 ms into a 16,000 ms cycle, time is 0.25 and angle is 90 degrees.
            float time = (SystemClock.uptimeMillis() % 16_000L) / 16_000f;
            float angle = time * 360f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(d * 1.1f);
            for (int i = 0; i < 3; i++) {
                // The three rings have radii of 48, 71 and 94 dp around a fixed centre 62 dp from
                // the left edge.
                float radius = d * (48 + i * 23);
                arc.set(cx - radius, cy - radius, cx + radius, cy + radius);
                paint.setColor(i == 0 ? 0x6578C8D6 : 0x2D78C8D6);
                // Rings 0 and 2 turn forward at full speed, while ring 1 turns backward at 0.45
                // speed; only ring 0 gets the stronger color.
                canvas.drawArc(arc, -70f + angle * (i % 2 == 0 ? 1f : -.45f), 82f, false, paint);
                // Each ring also gets a short 35-degree arc that turns backward at 0.35 speed.
                canvas.drawArc(arc, 115f - angle * .35f, 35f, false, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x886FD5E2);
            double a = Math.toRadians(angle + 12f);
            // The 95 dp orbit places the dot just outside the outermost 94 dp ring, leading the
            // base angle by 12 degrees.
            float orbit = d * 95f;
            canvas.drawCircle(
                cx + (float) Math.cos(a) * orbit,
                cy + (float) Math.sin(a) * orbit,
                d * 2.2f,
                paint
            );
            paint.setStrokeWidth(d);
            paint.setColor(0x2478C8D6);
            for (int i = 0; i < 4; i++) {
                // The four strokes start 32, 55, 78 and 101 dp from the right edge and slant 45 dp
                // left from top to bottom.
                float x = getWidth() - d * (32 + i * 23);
                canvas.drawLine(x, 0, x - d * 45, getHeight(), paint);
            }
        }
    }
}
