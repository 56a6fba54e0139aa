/*
 * Draws the wordmark from two sets of polygon point arrays, letters in one color and detail shapes
 * in an accent color chosen by the dark flag. Both paths are built once in the constructor and
 * scaled at draw time to fit the view.
 */
package com.zalretix.nativeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Vector wordmark drawn from polygon point data. */
final class BrandWordmarkView extends View {

    BrandWordmarkView(Context context, boolean dark) {
        super(context);
        ink = dark ? 0xFFEDF5F7 : 0xFF193D4C;
        accent = dark ? 0xFF06C4CE : 0xFF008C9B;
        letters = path(BrandWordmarkPaths.INK);
        details = path(BrandWordmarkPaths.ACCENT);
        setContentDescription("ZALRETIX");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path letters;
    private final Path details;
    private final int ink;
    private final int accent;

    /**
     * Each array is flat x,y pairs: the first pair starts a contour, each later pair adds a line,
     * and the contour is closed. Even-odd filling turns nested contours into holes.
     */
    private static Path path(float[][] paths) {
        Path output = new Path();
        output.setFillType(Path.FillType.EVEN_ODD);
        for (float[] item : paths) {
            output.moveTo(item[0], item[1]);
            for (int i = 2; i < item.length; i += 2) {
                output.lineTo(item[i], item[i + 1]);
            }
            output.close();
        }
        return output;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        // The design is 553 units wide and 84 units tall, and it scales to the view width capped
        // at 124 dp: at density 2 with a 400 px view, s = 248 / 553 ≈ 0.448.
        float s = Math.min(getWidth(), 124f * d) / 553f;
        int save = canvas.save();
        // The translation centres the scaled 84-unit height vertically; save and restore keep the
        // transform from leaking into later drawing.
        canvas.translate(0, (getHeight() - 84f * s) / 2f);
        canvas.scale(s, s);
        paint.setColor(ink);
        canvas.drawPath(letters, paint);
        paint.setColor(accent);
        canvas.drawPath(details, paint);
        canvas.restoreToCount(save);
    }
}
