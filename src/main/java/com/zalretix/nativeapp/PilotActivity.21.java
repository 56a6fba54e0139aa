package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private int surface;
    private int ink;
    private int muted;
    private int line;
    private int accent;
    private boolean dark;

    /**
     * Builds and shows a themed dialog with a title, body text, optional choice items and buttons.
     * With items it is shown as a bottom sheet.
     */
    private final class SurfaceDialog {
        private String heading;
        private String explanation;
        private View custom;
        private String[] items;
        private DialogInterface.OnClickListener itemClick;
        /**
         * -1 means plain items without selection markers.
         */
        private int selected = -1;
        private boolean hideScrollBar;
        private String negative;
        private DialogInterface.OnClickListener no;
        private String positive;
        private DialogInterface.OnClickListener yes;
        private DialogInterface.OnCancelListener canceled;

        SurfaceDialog setTitle(String text) { heading = text; return this; }
        SurfaceDialog setMessage(String text) { explanation = text; return this; }
        SurfaceDialog setView(View view) { custom = view; return this; }
        SurfaceDialog setItems(String[] values, DialogInterface.OnClickListener click) {
            items = values;
            itemClick = click;
            return this;
        }
        /**
         * Stores the checked index, then reuses setItems for the values and listener.
         */
        SurfaceDialog setSingleChoiceItems(String[] values, int checked, DialogInterface.OnClickListener click) {
            selected = checked;
            return setItems(values, click);
        }
        SurfaceDialog setHideScrollBar(boolean hidden) { hideScrollBar = hidden; return this; }
        SurfaceDialog setNegativeButton(String text, DialogInterface.OnClickListener click) {
            negative = text;
            no = click;
            return this;
        }
        SurfaceDialog setPositiveButton(String text, DialogInterface.OnClickListener click) {
            positive = text;
            yes = click;
            return this;
        }
        SurfaceDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
            canceled = listener;
            return this;
        }

        Dialog show() { return show(false); }
        Dialog showPrimaryOnLeft() { return show(true); }

        private Dialog show(boolean primaryOnLeft) {
            Dialog dialog = new Dialog(PilotActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Any non-null items array, even an empty one, makes this a bottom sheet.
            boolean sheet = items != null;

            LinearLayout panel = vertical();
            panel.setPadding(dp(22), dp(20), dp(22), dp(20));
            panel.setBackground(background(surface, 24));

            if (sheet) {
                LinearLayout grip = row();
                grip.setGravity(Gravity.CENTER);
                View handle = new View(PilotActivity.this);
                handle.setBackground(background(line, 3));
                grip.addView(handle, new LinearLayout.LayoutParams(dp(32), dp(4)));
                panel.addView(grip);
                gap(panel, 16);
            }

            if (heading != null) panel.addView(label(heading, 21, ink, true));

            LinearLayout body = vertical();
            if (explanation != null) {
                TextView text = label(explanation, 15, muted, false);
                text.setLineSpacing(dp(5), 1.0f);
                DialogParagraphs.format(text);
                body.addView(text);
            }
            if (custom != null) {
                gap(body, 13);
                // A view can have only one parent, so a custom view reused from an earlier dialog
                // is detached first; otherwise addView would throw.
                if (custom.getParent() instanceof ViewGroup) ((ViewGroup) custom.getParent()).removeView(custom);
                DialogParagraphs.formatCustom(custom);
                body.addView(custom);
            }
            if (items != null) for (int i = 0; i < items.length; i++) {
                final int index = i;
                boolean checked = index == selected;
                LinearLayout item = row();
                item.setPadding(dp(15), dp(13), dp(15), dp(13));
                item.setMinimumHeight(dp(56));
                GradientDrawable shape = background(checked ? (dark ? 0xFF17364B : 0xFFE5EFF7) : surface, 14);
                if (checked) shape.setStroke(dp(1), accent);
                item.setBackground(shape);
                item.addView(label(items[i], 16, checked ? accent : ink, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // Check marks appear only in single-choice mode; plain setItems leaves selected at
                // -1, so no row shows a marker.
                if (selected >= 0) item.addView(label(checked ? "✓" : "○", 20, checked ? accent : muted, false));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = dp(8);
                body.addView(item, params);
                item.setContentDescription(items[i] + (checked ? "，已选中" : ""));
                // The dialog is dismissed before the item callback runs, and the captured index is
                // the item's position in items.
                item.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (itemClick != null) itemClick.onClick(dialog, index);
                });
            }

            ScrollView scroll = new ScrollView(PilotActivity.this);
            scroll.setVerticalScrollBarEnabled(!hideScrollBar);
            scroll.setFillViewport(false);
            scroll.addView(body);
            gap(panel, 12);
            panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (positive != null || negative != null) {
                gap(panel, 16);
                LinearLayout actions = row();
                // Only one of the two positive-button lines runs, which places the primary button
                // before or after the negative one.
                if (primaryOnLeft && positive != null) dialogAction(actions, dialog, positive, true, DialogInterface.BUTTON_POSITIVE, yes);
                if (negative != null) dialogAction(actions, dialog, negative, false, DialogInterface.BUTTON_NEGATIVE, no);
                if (!primaryOnLeft && positive != null) dialogAction(actions, dialog, positive, true, DialogInterface.BUTTON_POSITIVE, yes);
                panel.addView(actions);
            } else if (sheet) {
                gap(panel, 10);
                LinearLayout actions = row();
                dialogAction(actions, dialog, "取消", false, DialogInterface.BUTTON_NEGATIVE, null);
                panel.addView(actions);
            }

            dialog.setContentView(panel);
            // This listener fires on back or outside-touch cancellation, not when a button or item
            // dismisses the dialog.
            if (canceled != null) dialog.setOnCancelListener(canceled);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the panel's rounded corners show.
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.dimAmount = 0.42f;
                attributes.gravity = sheet ? Gravity.BOTTOM : Gravity.CENTER;
                // Lifts the sheet 12dp above the bottom edge.
                if (sheet) attributes.y = dp(12);
                window.setAttributes(attributes);
            }
            dialog.show();
            if (window != null) {
                // The width is the screen width minus a side margin, capped at 460dp. The panel is
                // then measured at that width with unbounded height. If it is taller than 80% of
                // the screen, only the scroll area shrinks, by the excess, to no less than 80dp.
                // For example, a 2000px-tall screen gives a 1600px limit; a 1900px panel gives
                // 300px of overflow, so a 1500px scroll area becomes 1200px.
                int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(sheet ? 24 : 40), dp(460));
                int limit = (int) (getResources().getDisplayMetrics().heightPixels * 0.80);
                panel.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int overflow = panel.getMeasuredHeight() - limit;
                if (overflow > 0) scroll.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.max(dp(80), scroll.getMeasuredHeight() - overflow)));
                window.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }

        private void dialogAction(LinearLayout parent, Dialog dialog, String text, boolean primary, int which,
                                  DialogInterface.OnClickListener listener) {
            TextView action = label(text, 15, primary ? 0xFFFFFFFF : accent, true);
            action.setGravity(Gravity.CENTER);
            action.setMinimumHeight(dp(46));
            action.setBackground(background(primary ? accent : (dark ? 0xFF29323C : 0xFFE9F0F4), 11));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1);
            // The left margin is only added between buttons, never before the first.
            if (parent.getChildCount() > 0) params.leftMargin = dp(10);
            parent.addView(action, params);
            action.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) listener.onClick(dialog, which);
            });
        }
    }

    /**
     * Lets a callback throw checked exceptions, which Runnable and Callable-style lambdas for this
     * purpose would not.
     */
    private interface Checked<T> {
        T run() throws Exception;
    }

    /**
     * Pairs a JSON result with an exception in one value.
     */
    private static final class ActionResult {
        final JSONObject latest;
        final Exception problem;

        ActionResult(JSONObject latest, Exception problem) {
            this.latest = latest;
            this.problem = problem;
        }
    }
}
