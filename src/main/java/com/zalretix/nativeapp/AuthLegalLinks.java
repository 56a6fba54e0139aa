/*
 * Shows bundled HTML legal pages in rounded dialogs and builds the centred consent line with
 * tappable links for the login and register forms. Each link is a group of color, underline and
 * click spans over one bracketed label in that line, and a tap opens the same dialog builder the
 * public entry points use. The dialog loads a file from the app's assets into a WebView with
 * JavaScript off, then sizes and dims its window after showing.
 */
package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Opens bundled legal documents in compact native dialogs. */
final class AuthLegalLinks {
    private AuthLegalLinks() {}

    /**
     * Both entry points pass a fixed title and asset name into the shared dialog builder.
     */
    static void showPrivacyPolicy(Activity activity, boolean dark) {
        show(activity, "隐私协议", "privacy.html", dark);
    }

    static void showDisclaimer(Activity activity, boolean dark) {
        show(activity, "免责声明", "disclaimer.html", dark);
    }

    /**
     * Only the opening words change between register and login; the two bracketed labels stay the
     * same so addLink can find them.
     */
    static void add(
        Activity activity,
        LinearLayout parent,
        boolean register,
        boolean dark
    ) {
        String text = (register ? "注册即表示同意" : "登录即表示同意")
            + "《用户协议》和《隐私政策》";
        SpannableString spannable = new SpannableString(text);
        // The labels must appear verbatim in the text; otherwise indexOf returns -1 and setSpan
        // throws on the negative start.
        addLink(activity, spannable, text, "《用户协议》", "user-agreement.html", dark);
        addLink(activity, spannable, text, "《隐私政策》", "privacy.html", dark);
        TextView notice = new TextView(activity);
        notice.setText(spannable);
        notice.setTextSize(12);
        notice.setTextColor(dark ? 0xFFB3B8C1 : 0xFF526B79);
        notice.setGravity(Gravity.CENTER);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        notice.setMovementMethod(LinkMovementMethod.getInstance());
        // A zero highlight color is fully transparent, so a tapped link does not stay shaded.
        notice.setHighlightColor(0);
        notice.setPadding(0, dp(activity, 18), 0, dp(activity, 20));
        parent.addView(notice, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private static void addLink(
        Activity activity,
        SpannableString spannable,
        String source,
        String label,
        String asset,
        boolean dark
    ) {
        // Only the first occurrence of the label gets the spans.
        int start = source.indexOf(label);
        int end = start + label.length();
        spannable.setSpan(
            new ForegroundColorSpan(dark ? 0xFF55B9F3 : 0xFF28769D),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannable.setSpan(
            new UnderlineSpan(),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannable.setSpan(
            new ClickableSpan() {
                @Override public void onClick(View view) {
                    // The tapped label, brackets included, becomes the dialog title.
                    show(activity, label, asset, dark);
                }
            },
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
    }

    /**
     * The panel's rounded background shows only because the window background is later set
     * transparent.
     */
    private static void show(
        Activity activity,
        String title,
        String asset,
        boolean dark
    ) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(dark ? 0xFF1D2026 : 0xFFFAFBFD);
        bg.setCornerRadius(dp(activity, 20));
        panel.setBackground(bg);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = new TextView(activity);
        heading.setText(title);
        heading.setTextSize(18);
        heading.setTextColor(dark ? 0xFFF2F3F5 : 0xFF1D3340);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(activity);
        close.setText("关闭");
        close.setTextSize(14);
        close.setTextColor(dark ? 0xFF55B9F3 : 0xFF28769D);
        close.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
        header.addView(close);
        panel.addView(header);

        WebView web = new WebView(activity);
        // The assets are plain HTML, so scripts stay off and content-provider access is blocked.
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setAllowFileAccess(true);
        web.setVerticalScrollBarEnabled(false);
        // Asset names resolve under the app's assets folder through the special android_asset file
        // path.
        web.loadUrl("file:///android_asset/" + asset);
        // Zero height with weight 1 lets the WebView fill whatever panel height the header leaves.
        panel.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        dialog.setContentView(panel);
        dialog.show();
        // The listener captures the dialog, so the close label dismisses the dialog it belongs to.
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Window size and dimming are applied after show; getWindow can return null, so the block
        // is guarded.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is the smaller of screen width minus 28 dp and 520 dp: at 1080 px and density
            // 3, min(996, 1560) gives 996 px.
            int width = Math.min(
                activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 28),
                dp(activity, 520)
            );
            // Height is 82 percent of the screen, for example 1,968 px on a 2,400 px display.
            window.setLayout(
                width,
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.82f)
            );
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = .48f;
            window.setAttributes(params);
        }
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
