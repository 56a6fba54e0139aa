package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private final EscrowApiClient api = new EscrowApiClient();
    /**
     * A single thread runs submitted tasks one at a time, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService readWorker = Executors.newFixedThreadPool(2);
    private final ExecutorService pageFetchWorker = Executors.newFixedThreadPool(6);
    /**
     * Three slots, indexed by the photo request code minus 4100. kycPhotoLabels uses the same
     * indexes.
     */
    private final Uri[] kycPhotoUris = new Uri[3];
    private final TextView[] kycPhotoLabels = new TextView[3];
    private final Set<String> loadedPages = new HashSet<>();
    private String loadFailureHint = "";
    private String page = "login";
    private String orderDateMode = "今天";
    private String orderFilter = "全部";
    private String listingFilter = "全部";
    private String ledgerFilter = "全部";
    private JSONObject user;
    private JSONObject merchant;
    private JSONObject switchState;
    private JSONObject vipOrder;
    private JSONObject commissionData;
    private JSONObject agentData;
    private boolean listingsSnapshotReady;
    private LinearLayout body;
    private boolean dark;
    private int bg, surface, ink, muted, accent, line;
    private Dialog userDrawer;
    private volatile int generation;
    private Consumer<Uri> pendingAlipayQrSelection;
    private Button pendingTapButton;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable orderCountdownTick = this::updateOrderCountdown;
    private JSONObject orderDetail;
    private final Runnable supportPoll = () -> {
                // The tick refreshes only while the support page is still shown and no load is in
                // progress. Otherwise it does nothing.
                if ("support".equals(page) && !loading) {
                    refresh();
                }
            };

    @Override
    protected void onDestroy() {
        // Bumped before anything else is torn down, so a generation value captured earlier no
        // longer matches once the activity is gone.
        generation++;
        uiHandler.removeCallbacks(marketAndOrderPoll);
        uiHandler.removeCallbacks(supportPoll);
        uiHandler.removeCallbacks(versionTick);
        uiHandler.removeCallbacks(orderCountdownTick);
        dismissFeedback();
        if (userDrawer != null) userDrawer.dismiss();
        cancelBackgroundRefresh();
        // shutdownNow interrupts running tasks and drops queued ones. It runs after the handler
        // callbacks are removed, so no poll can submit new work to a stopped executor.
        worker.shutdownNow();
        readWorker.shutdownNow();
        pageFetchWorker.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 6411 and 6412 are handed off whole, including cancelled results. Only 6413 and the photo
        // codes check RESULT_OK here.
        if (requestCode == 6411 || requestCode == 6412) handleProofSelection(requestCode, resultCode, data);
        else if (requestCode == 6413) {
            // The pending callback is cleared before it runs, so a cancelled or empty pick drops
            // it and a callback that opens the picker again can register a new one.
            Consumer<Uri> pending = pendingAlipayQrSelection;
            pendingAlipayQrSelection = null;
            if (pending != null && resultCode == RESULT_OK && data != null && data.getData() != null) pending.accept(data.getData());
        } else {
            // 实名认证照片的请求码从 4100 起，按照片序号递增
            int photoIndex = requestCode - 4100;
            // The range check keeps request codes outside 4100..4102 away from the three-slot
            // arrays. The index also selects one of the three messages below.
            if (photoIndex >= 0 && photoIndex < kycPhotoUris.length && resultCode == RESULT_OK && data != null && data.getData() != null) {
                kycPhotoUris[photoIndex] = data.getData();
                TextView label = kycPhotoLabels[photoIndex];
                if (label != null) label.setText(new String[]{"身份证正面已选择", "身份证反面已选择", "手持身份证照片已选择"}[photoIndex]);
            }
        }
    }
    /**
     * Locale.US keeps the digits ASCII. The date follows the device's default time zone.
     */
    private static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }
    private boolean approvedMerchant() { return user != null && user.optBoolean("isMerchant"); }
    private String grouped(BigDecimal value) {
        // US symbols keep the comma grouping and dot decimal on every device locale.
        DecimalFormat fmt = new DecimalFormat("#,##0.0000", DecimalFormatSymbols.getInstance(Locale.US));
        // DOWN truncates instead of rounding, so a balance is never shown larger than it is. For
        // example, 1234.56789 is shown as "1,234.5678".
        fmt.setRoundingMode(RoundingMode.DOWN);
        return fmt.format(value);
    }

    /**
     * Colors are read when views are built, so this must run before a render for a theme change to
     * show.
     */
    private void setColors() {
        bg = dark ? 0xFF0D0F12 : 0xFFEDF0F3;
        surface = dark ? 0xFF1D2026 : 0xFFFAFBFD;
        ink = dark ? 0xFFF2F3F5 : 0xFF1D3340;
        muted = dark ? 0xFFB3B8C1 : 0xFF526B79;
        accent = dark ? 0xFF55B9F3 : 0xFF28769D;
        line = dark ? 0xFF343840 : 0xFFD6DEE5;
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        // SYSTEM_UI_FLAG_VISIBLE is 0, so dark mode clears the light-status-bar flag and the
        // system draws light icons.
        getWindow().getDecorView().setSystemUiVisibility(
                dark ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
    /**
     * Rounded to the nearest pixel. For example, 17dp at density 2.75 is 46.75, which becomes
     * 47px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @SuppressWarnings("InlinedApi")
    private static void setJustification(TextView view, int mode) {
        view.setJustificationMode(mode);
    }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView label(String value, int size, int color, boolean strong) {
        TextView view = new TextView(this);
        // Every label goes through these replacements, both character forms of the term included.
        // A null value stays null.
        view.setText(value == null ? null : value
                .replace("承兑商", "OTC商家").replace("承兌商", "OTC商家")
                .replace("Zalretix", "ZALRETIX").replace("ZalreTix", "ZALRETIX"));
        view.setTextSize(size);
        view.setTextColor(color);
        // 去掉字体默认留白
        view.setIncludeFontPadding(false);
        if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setPadding(0, dp(5), 0, dp(5));
        view.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        return view;
    }

    private LinearLayout vertical() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    private LinearLayout row() {
        LinearLayout v = new LinearLayout(this);
        v.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    private void touchFeedback(View target, int radiusDp) {
        int ripple = dark ? 0x30FFFFFF : 0x260A6E96;
        // The white mask only gives the ripple its shape, clipping it to the same rounded corners.
        // As a foreground, it draws over whatever background the view already has.
        target.setForeground(new RippleDrawable(
                ColorStateList.valueOf(ripple),
                null,
                background(Color.WHITE, radiusDp)));
    }

    private void gap(LinearLayout parent, int height) {
        View space = new View(this);
        parent.addView(space, new LinearLayout.LayoutParams(1, dp(height)));
    }

    private LinearLayout card() {
        LinearLayout card = vertical();
        card.setPadding(dp(17), dp(17), dp(17), dp(17));
        // Adds itself to body at once, so body must exist and the card lands after whatever was
        // added before it.
        card.setBackground(background(surface, 16));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(0, dp(8), 0, dp(12));
        body.addView(card, p);
        return card;
    }

    private void title(String value) {
        TextView v = label(value, 24, ink, true);
        v.setPadding(0, dp(9), 0, dp(18));
        body.addView(v);
    }

    private boolean autoRefreshPage(String value) {
        return !"login".equals(value) && !"register".equals(value) && !"password-reset".equals(value)
                && !"login-verify".equals(value) && !"listing-create".equals(value) && !"listing-edit".equals(value)
                && !"vip-buy".equals(value) && !"vip-listing".equals(value) && !"transfer".equals(value)
                && !"payment-add".equals(value) && !"payment-edit".equals(value) && !"notification-detail".equals(value)
                && !"security".equals(value) && !"delivery".equals(value) && !"guide".equals(value)
                && !"about".equals(value) && !"version-update".equals(value) && !"unavailable".equals(value);
    }

    private boolean needsPageData() {
        // Support is excluded because supportPoll refreshes it on its own.
        if (!api.hasAuthenticatedSession() || !autoRefreshPage(page) || "support".equals(page)) return false;
        if ("assets".equals(page) && merchant != null) return false;
        if ("home".equals(page) && merchant != null) return false;
        // The listings page counts as loaded only when all three pieces of state are present.
        if ("listings".equals(page) && listingsSnapshotReady && merchant != null && switchState != null) return false;
        // Order and VIP order pages depend only on their detail object, never on loadedPages.
        if ("order".equals(page)) return orderDetail == null;
        if ("vip-order".equals(page)) return vipOrder == null;
        // Commission and agents force a load when their data is missing. Otherwise they fall
        // through to the loadedPages check.
        if ("commission".equals(page) && commissionData == null) return true;
        if ("agents".equals(page) && agentData == null) return true;
        return !loadedPages.contains(page);
    }

    private String loadingTitle() {
        switch (page) {
            case "home":
            // Home and assets share a title, but loadingPlaceholder skips it on home.
            case "assets": return "资产";
            case "deposit": return "充币";
            case "withdraw": return "提币";
            case "ledger": return "资产流水";
            case "listings": return "我的挂单";
            case "orders": return "订单";
            case "kyc": return "实名认证";
            case "commission": return "佣金记录";
            case "agents": return "我的下级";
            case "invite": return "邀请好友";
            case "notifications": return "通知中心";
            case "payment-methods": return "收款方式";
            case "onboarding": return "申请进度";
            case "merchant-apply": return "申请成为OTC商家";
            case "order": return "订单详情";
            default: return "";
        }
    }

    private void loadingPlaceholder(boolean failed) {
        String t = loadingTitle();
        if (!t.isEmpty() && !"home".equals(page)) title(t);
        if (failed) {
            LinearLayout c = card();
            // An empty hint falls back to the generic message.
            note(c, loadFailureHint.isEmpty() ? "数据加载失败，请重试" : loadFailureHint);
            // Rebuilds the page right away so the retry shows its placeholder instead of the
            // failure card.
            button(c, "重新加载", true, () -> { refresh(); render(); });
            return;
        }
        if ("home".equals(page) || "assets".equals(page)) {
            skeletonLine(body, 142, 13, 10);
            skeletonLine(body, 202, 43, 17);
            LinearLayout metrics = row();
            for (int i = 0; i < 2; i++) {
                LinearLayout box = vertical();
                box.addView(label(i == 0 ? "可用余额" : "交易中资产", 11, muted, false));
                skeletonLine(box, 110, 20, 9);
                metrics.addView(box, new LinearLayout.LayoutParams(0, -2, 1));
            }
            body.addView(metrics);
            gap(body, 24);
            LinearLayout actions = row();
            for (int i = 0; i < 4; i++) {
                LinearLayout cell = vertical();
                cell.setGravity(Gravity.CENTER);
                skeletonLine(cell, 42, 42, 0);
                skeletonLine(cell, 32, 10, 11);
                actions.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            }
            body.addView(actions);
            gap(body, 23);
            if ("home".equals(page)) {
                body.addView(label("VIP 尊享区", 17, ink, true));
                skeletonPanel(112, 218, 154);
            }
            else {
                body.addView(label("资产明细", 17, ink, true));
                skeletonPanel(120, 205);
            }
        } else if ("orders".equals(page)) {
            body.addView(label("日期 · " + orderDateMode, 12, muted, false));
            // Filter tabs stay usable during loading. Choosing one re-renders the placeholder with
            // the new selection.
            segments(new String[]{"全部", "进行中", "已完成", "已取消"}, orderFilter, value -> { orderFilter = value; render(); });
            skeletonPanel(140, 210, 158);
            skeletonPanel(140, 210, 158);
        } else if ("listings".equals(page)) {
            skeletonPanel(182, 110);
            segments(new String[]{"全部", "购买", "出售"}, listingFilter, value -> { listingFilter = value; render(); });
            skeletonPanel(144, 208, 190);
            skeletonPanel(144, 208, 190);
        } else if ("ledger".equals(page)) {
            body.addView(label("时间范围", 14, ink, true));
            skeletonPanel(105, 204);
            segments(new String[]{"全部", "订单", "利润", "充提"}, ledgerFilter, value -> { ledgerFilter = value; render(); });
            skeletonPanel(145, 210, 115);
        } else if ("order".equals(page)) {
            skeletonPanel(105, 188, 216, 144);
            skeletonPanel(135, 212, 192);
            skeletonPanel(135, 212);
        } else {
            skeletonPanel(144, 216, 175);
            skeletonPanel(168, 205);
        }
    }

    private void skeletonPanel(int... lineWidths) {
        LinearLayout p = card();
        p.setContentDescription("页面内容占位");
        for (int width : lineWidths) skeletonLine(p, width, 13, 12);
    }

    private void skeletonLine(LinearLayout parent, int width, int height, int topMargin) {
        int fill = dark ? 0xFF2A3540 : 0xFFE5EDF2;
        View line = new View(this);
        // The radius is capped at half the height so short bars become pills. For example, height
        // 13 gives radius 6, and 42 gives the cap of 9.
        line.setBackground(background(fill, Math.min(9, height / 2)));
        line.setContentDescription("数据占位");
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(width), dp(height));
        p.topMargin = dp(topMargin);
        parent.addView(line, p);
    }

    private void note(LinearLayout parent, String value) {
        addNote(parent, value, Layout.JUSTIFICATION_MODE_INTER_WORD);
    }

    private void justifiedNote(LinearLayout parent, String value) {
        addNote(parent, value, Layout.JUSTIFICATION_MODE_INTER_CHARACTER);
    }

    private void addNote(LinearLayout parent, String value, int justificationMode) {
        TextView v = label(value, 14, muted, false);
        // Simple breaking replaces label's balanced breaking so lines fill before justification
        // stretches them.
        v.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        v.setLineSpacing(dp(4), 1f);
        setJustification(v, justificationMode);
        // Inside vertical parents the note fills the width, which justification needs. Inside rows
        // it wraps its content.
        int width = parent.getOrientation() == LinearLayout.VERTICAL ? -1 : -2;
        parent.addView(v, new LinearLayout.LayoutParams(width, -2));
    }

    private void hairline(LinearLayout parent) {
        View v = new View(this);
        v.setBackgroundColor(line);
        parent.addView(v, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    private void compactAction(LinearLayout parent, String value, Runnable action) {
        TextView v = label(value, 12, accent, true);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(12), dp(10), dp(12), dp(10));
        // 44dp keeps a small text link a full-size touch target.
        v.setMinimumHeight(dp(44));
        touchFeedback(v, 10);
        parent.addView(v);
        v.setOnClickListener(x -> action.run());
    }

    private void pageHeading(String value, String actionLabel, Runnable onAction) {
        LinearLayout row = row();
        TextView heading = label(value, 24, ink, true);
        heading.setPadding(0, dp(9), 0, dp(18));
        row.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        if (onAction != null) compactAction(row, actionLabel, onAction);
        body.addView(row);
    }

    private void segments(String[] options, String selected, java.util.function.Consumer<String> set) {
        LinearLayout row = row();
        row.setPadding(0, dp(5), 0, dp(10));
        body.addView(row);
        for (String option : options) {
            LinearLayout v = vertical();
            int color = option.equals(selected) ? ink : muted;
            TextView t = label(option, 14, color, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(6), dp(12), dp(6), dp(12));
            v.addView(t);
            View underline = new View(this); underline.setBackgroundColor(option.equals(selected) ? accent : line);
            // The selected option gets a 2dp accent underline. Others get a 1dp divider-colored
            // one.
            v.addView(underline, new LinearLayout.LayoutParams(-1, dp(option.equals(selected) ? 2 : 1)));
            row.addView(v, new LinearLayout.LayoutParams(0, -2, 1));
            v.setContentDescription(option);
            v.setOnClickListener(x -> set.accept(option));
            t.setOnClickListener(x -> set.accept(option));
        }
    }

    private void quickActions() {
        String[] labels = {"充币", "提币", "划转", "流水"};
        int[] icons = {R.drawable.ui_arrow_down_to_line_bold, R.drawable.ui_arrow_up_from_line_bold, R.drawable.ui_arrow_left_right_bold, R.drawable.ui_ledger_bold};
        String[] targets = {"deposit", "withdraw", "transfer", "ledger"};
        LinearLayout row = row();
        row.setPadding(0, dp(15), 0, dp(16));
        body.addView(row);
        // The loop bound must match the length of the three parallel arrays above.
        for (int i = 0; i < 4; i++) {
            final String target = targets[i];
            LinearLayout cell = vertical();
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(3), dp(10), dp(3), dp(10));
            cell.setMinimumHeight(dp(80));
            LinearLayout iconShell = row();
            iconShell.setGravity(Gravity.CENTER);
            iconShell.setBackground(background(dark ? 0xFF262A31 : 0xFFE0E7ED, 14));
            ImageView iconView = icon(icons[i], 24);
            // Overrides the muted tint icon() applies by default.
            iconView.setColorFilter(accent);
            iconShell.addView(iconView);
            cell.addView(iconShell, new LinearLayout.LayoutParams(dp(44), dp(44)));
            TextView t = label(labels[i], 12, ink, false);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, dp(10), 0, 0);
            cell.addView(t);
            row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            cell.setContentDescription(labels[i]);
            touchFeedback(cell, 14);
            cell.setOnClickListener(x -> navigate(target));
        }
    }

    private Button button(LinearLayout parent, String value, boolean primary, Runnable action) {
        Button b = new Button(this);
        b.setText(value);
        b.setAllCaps(false);
        b.setTextSize(14);
        // Primary buttons use white text, or near-black text in dark mode, on the accent color.
        // Secondary buttons use accent text on the surface color.
        b.setTextColor(primary ? dark ? 0xFF08131B : 0xFFFFFFFF : accent);
        b.setBackground(background(primary ? accent : surface, 12));
        touchFeedback(b, 12);
        b.setMinHeight(dp(48));
        b.setPadding(dp(16), dp(12), dp(16), dp(12));
        b.setSingleLine(false);
        b.setMaxLines(Integer.MAX_VALUE);
        b.setEllipsize(null);
        b.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        // Removes the default button elevation animation so the flat background stays flat when
        // pressed.
        b.setStateListAnimator(null);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(0, dp(8), 0, dp(4));
        parent.addView(b, p);
        b.setOnClickListener(x -> {
            // pendingTapButton is set only while the action runs synchronously. The finally clears
            // it even if the action throws, so deferred code never sees it.
            pendingTapButton = b;
            try { action.run(); }
            finally { pendingTapButton = null; }
        });
        return b;
    }

    private EditText field(LinearLayout parent, String hint, boolean password) {
        // The hint text serves both as the visible label above the field and as the placeholder
        // inside it.
        TextView l = label(hint, 12, ink, false);
        l.setPadding(0, dp(18), 0, dp(7));
        parent.addView(l);
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextColor(ink);
        e.setHintTextColor(muted);
        e.setTextSize(16);
        e.setSingleLine(true);
        // 文本密码输入
        if (password) e.setInputType(129);
        e.setPadding(dp(15), dp(11), dp(15), dp(11));
        GradientDrawable g = background(surface, 12); g.setStroke(dp(1), line);
        e.setBackground(g);
        e.setMinHeight(dp(54));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(0, dp(9), 0, 0);
        parent.addView(e, p);
        return e;
    }

    private ImageView icon(int resourceId, int size) {
        ImageView image = new ImageView(this);
        image.setImageResource(resourceId);
        image.setColorFilter(muted);
        image.setDefaultFocusHighlightEnabled(false);
        image.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return image;
    }

}
