package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private final EscrowApiClient api = new EscrowApiClient();

    private LinearLayout body;
    private boolean dark;
    private int ink;
    private int muted;
    private int accent;
    private boolean hideAmounts;

    private JSONObject merchant;
    private JSONObject switchState;
    private JSONObject homeStats;
    private JSONArray listings = new JSONArray();
    private JSONObject selectedListing;
    private JSONObject vipEdit;
    private boolean vipListingsReady;
    private final Set<String> loadedPages = new HashSet<>();

    private String page = "login";
    private String listingFilter = "全部";

    private void receptionPanel() {
        JSONObject state = switchState;
        JSONObject stats = homeStats;
        // Both objects are required; the panel is skipped entirely until both have loaded.
        if (state == null || stats == null) {
            return;
        }
        boolean active = state.optInt("status") == 1;
        LinearLayout panel = card();
        LinearLayout top = row();
        LinearLayout info = vertical();
        info.addView(label(active ? "● 接单中" : "接单已暂停", 14, active ? (dark ? 0xFF77DDBC : 0xFF116F58) : ink, true));
        info.addView(label(active ? "总开关 · 关闭将停用全部挂单" : "总开关 · 开启后可按需上架挂单", 11, muted, false));
        top.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch toggle = new Switch(this);
        toggle.setChecked(active);
        toggle.setContentDescription("接单状态");
        top.addView(toggle);
        panel.addView(top);
        // isChecked() already holds the new, flipped value here, which is the state being
        // requested.
        toggle.setOnClickListener(v -> confirmReceptionSwitch(toggle.isChecked()));
        gap(panel, 16);
        LinearLayout grid = row();
        String[] labels = {"进行中订单", "有效挂单", "今日完成"};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout cell = vertical();
            // Keys are picked by index and must stay aligned with the labels array.
            String key = i == 0 ? "active_orders" : i == 1 ? "active_listings" : "completed_today";
            // A missing key shows a dash rather than a misleading 0.
            cell.addView(label(stats.has(key) ? String.valueOf(stats.optInt(key)) : "—", 23, ink, true));
            cell.addView(label(labels[i], 11, muted, false));
            grid.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        panel.addView(grid);
    }

    private Dialog assetInformation() {
        LinearLayout content = vertical();
        content.setPadding(dp(2), dp(2), dp(2), dp(3));
        LinearLayout heroCard = vertical();
        heroCard.setPadding(dp(17), dp(17), dp(17), dp(17));
        heroCard.setBackground(background(dark ? 0xFF193443 : 0xFFE2EEF5, 17));
        LinearLayout head = row();
        LinearLayout tile = row();
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(background(dark ? 0xFF264E61 : 0xFFCFDFEB, 13));
        ImageView walletIcon = icon(R.drawable.ui_wallet, 25);
        walletIcon.setColorFilter(accent);
        tile.addView(walletIcon);
        head.addView(tile, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout titles = vertical();
        titles.setPadding(dp(11), 0, 0, 0);
        titles.addView(label("USDT 资金账户", 17, ink, true));
        titles.addView(label("可用于交易中资产", 11, muted, false));
        head.addView(titles);
        heroCard.addView(head);
        gap(heroCard, 11);
        justifiedNote(heroCard, "用于OTC商家买卖 USDT、挂单及订单结算。账户中的可用资产与交易中资产分别展示。");
        content.addView(heroCard);
        gap(content, 14);
        LinearLayout balances = vertical();
        accountInfoTile(balances, "可用余额", "可用于挂单、划转或申请提币", false);
        accountInfoTile(balances, "交易中资产", "已受挂单或在途订单占用", true);
        content.addView(balances);
        gap(content, 19);
        content.addView(label("资金流转", 15, ink, true));
        gap(content, 9);
        LinearLayout steps = vertical();
        steps.setPadding(dp(15), dp(9), dp(15), dp(9));
        GradientDrawable stepsBackground = background(dark ? 0xFF22313B : 0xFFEEF5F9, 15);
        stepsBackground.setStroke(dp(1), dark ? 0xFF35505E : 0xFFD7E6EF);
        steps.setBackground(stepsBackground);
        accountInfoStep(steps, "01", "充币到账", "审核通过后，金额进入可用余额。");
        accountInfoStep(steps, "02", "交易占用", "创建出售挂单及交易中订单时，按规则占用资产。");
        accountInfoStep(steps, "03", "完成结算", "订单完成或取消后，资产按订单规则结算或释放。");
        content.addView(steps);
        gap(content, 15);
        LinearLayout reminder = vertical();
        reminder.setPadding(dp(15), dp(13), dp(15), dp(14));
        reminder.setBackground(background(dark ? 0xFF332A20 : 0xFFFFF3E3, 13));
        reminder.addView(label("使用提醒", 13, dark ? 0xFFFFD49A : 0xFF84561C, true));
        justifiedNote(reminder, "提币前请核对进行中的订单。可用余额不足时，无法创建新的出售挂单。");
        content.addView(reminder);
        return new SurfaceDialog()
                .setTitle("资金账户说明")
                .setView(content)
                .setHideScrollBar(true)
                .setPositiveButton("知道了", null)
                .show();
    }

    private void accountInfoTile(LinearLayout root, String title, String subtitle, boolean filled) {
        LinearLayout tile = vertical();
        tile.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable background = background(dark ? 0xFF22313B : 0xFFEEF5F9, 13);
        background.setStroke(dp(1), dark ? 0xFF35505E : 0xFFD7E6EF);
        tile.setBackground(background);
        TextView heading = label(title, 13, ink, true);
        heading.setSingleLine(true);
        tile.addView(heading);
        tile.addView(label(subtitle, 11, muted, false));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // The top margin is applied only when filled is true, which sets this tile apart from the
        // one above it.
        if (filled) {
            params.topMargin = dp(9);
        }
        root.addView(tile, params);
    }

    private void accountInfoStep(LinearLayout root, String number, String title, String detail) {
        LinearLayout line = row();
        line.setGravity(Gravity.TOP);
        line.setPadding(0, dp(8), 0, dp(8));
        TextView badge = label(number, 11, accent, true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(0, 0, 0, 0);
        badge.setBackground(background(dark ? 0xFF1C3949 : 0xFFE1EDF4, 10));
        line.addView(badge, new LinearLayout.LayoutParams(dp(32), dp(32)));
        LinearLayout text = vertical();
        text.setPadding(dp(11), 0, 0, 0);
        text.addView(label(title, 13, ink, true));
        justifiedNote(text, detail);
        line.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(line);
    }

    private void listingPage() {
        pageHeading("我的挂单", "＋ 发布", () -> {
            // Creating a listing is blocked until the listings page data has loaded.
            if (!loadedPages.contains("listings")) {
                message("收款方式同步中，请稍候");
            } else if (canUseOtc()) {
                navigate("listing-create");
            } else {
                // Cleared so the VIP page opens without a previously selected listing.
                vipEdit = null;
                navigate("vip-listing");
            }
        });
        // With no merchant data, only a placeholder and a reload button are shown.
        if (merchant == null) { note(body, "数据尚未就绪"); button(body, "重新加载", true, () -> { refresh(); render(); }); return; }
        if (switchState != null) {
            LinearLayout panel = card();
            LinearLayout top = row();
            LinearLayout info = vertical();
            boolean active = switchState.optInt("status") == 1;
            info.addView(label(active ? "● 接单中" : "接单已暂停", 14, active ? (dark ? 0xFF77DDBC : 0xFF116F58) : ink, true));
            info.addView(label(active ? "总开关 · 关闭将停用全部挂单" : "总开关 · 开启后可按需上架挂单", 11, muted, false));
            top.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            Switch global = new Switch(this);
            global.setChecked(active);
            global.setContentDescription("接单总开关");
            top.addView(global);
            global.setOnClickListener(v -> confirmReceptionSwitch(global.isChecked()));
            panel.addView(top);
        }
        // Available filters depend on permissions; without OTC access only 商行出售 is offered.
        String[] filters = !canUseOtc() ? new String[]{"商行出售"} : canSellVip() ? new String[]{"全部", "购买", "出售", "商行出售"} : new String[]{"全部", "购买", "出售"};
        // Without OTC access the filter is forced for display, but listingFilter itself is not
        // changed.
        String effectiveFilter = canUseOtc() ? listingFilter : "商行出售";
        segments(filters, effectiveFilter, v -> {
            listingFilter = v;
            // VIP listings are loaded lazily, on the first selection of this filter.
            if ("商行出售".equals(v) && !vipListingsReady) loadVipListings(1);
            render();
        });
        // VIP cards appear under 全部 as well as under 商行出售.
        if (canSellVip() && (!canUseOtc() || "商行出售".equals(listingFilter) || "全部".equals(listingFilter))) vipListingCards();
        // Regular listings are skipped for VIP-only users and for the 商行出售 filter.
        if (!canUseOtc() || "商行出售".equals(listingFilter)) return;
        for (int i = 0; i < listings.length(); i++) {
            JSONObject l = listings.optJSONObject(i);
            if (l == null) continue;
            // Only type 1 counts as buy; any other value is shown as sell.
            String type = l.optInt("type") == 1 ? "购买" : "出售";
            if (!"全部".equals(listingFilter) && !type.equals(listingFilter)) continue;
            LinearLayout panel = listingRow();
            int id = l.optInt("id");
            Switch listingSwitch = listingCardHeader(panel, type + " USDT", "挂单 " + id, l.optInt("status") == 1,
                    () -> { selectedListing = l; navigate("listing-edit"); },
                    () -> deleteListing(id));
            attachListingSwitch(listingSwitch, l);
            // This balance belongs to the merchant account and repeats unchanged on every row. An
            // empty value shows a dash, and hideAmounts masks it.
            String balance = merchant.optString("depositAvailable", "");
            listingAmounts(panel, UsdtFormat.display(l.optString("minAmount", "0")) + " – " + UsdtFormat.display(l.optString("maxAmount", "0")) + " USDT",
                    "账户可用余额", hideAmounts ? "••••••" : balance.isEmpty() ? "—" : safeAmount(balance));
            String payments = textValue(l, "paymentMethod");
            // These are substring checks, so any value containing "bank" or "alipay" shows the
            // matching badge.
            listingPaymentBadges(panel, payments.contains("bank"), payments.contains("alipay"));
            hairline(body);
        }
    }

    private LinearLayout listingRow() {
        LinearLayout root = vertical();
        root.setPadding(0, dp(17), 0, dp(17));
        body.addView(root);
        return root;
    }

    private void listingAmounts(LinearLayout root, String range, String availableTitle, String availableAmount) {
        gap(root, 8);
        root.addView(label("限额", 11, muted, false));
        TextView rangeText = label(range, 19, ink, true);
        rangeText.setSingleLine(true);
        // Autosizes between 11 and 19 sp so that long ranges still fit on one line.
        rangeText.setAutoSizeTextTypeUniformWithConfiguration(11, 19, 1, TypedValue.COMPLEX_UNIT_SP);
        root.addView(rangeText);
        root.addView(label(availableTitle + "  " + availableAmount + " USDT", 11, muted, false));
    }

    private void listingPaymentBadges(LinearLayout root, boolean bank, boolean alipay) {
        // When neither method applies, no empty badge row is added.
        if (!bank && !alipay) return;
        LinearLayout badges = row();
        if (bank) paymentBadge(badges, "银行卡");
        if (alipay) paymentBadge(badges, "支付宝");
        root.addView(badges);
    }

    private Switch listingCardHeader(LinearLayout root, String title, String idText, boolean enabled,
            Runnable edit, Runnable delete) {
        LinearLayout head = row();
        head.addView(label(title, 15, ink, true), new LinearLayout.LayoutParams(0, -2, 1));
        ImageView editIcon = icon(R.drawable.ui_pencil, 16);
        editIcon.setPadding(dp(11), dp(11), dp(11), dp(11));
        editIcon.setContentDescription("编辑" + idText);
        editIcon.setOnClickListener(v -> edit.run());
        head.addView(editIcon, new LinearLayout.LayoutParams(dp(38), dp(38)));
        ImageView trashIcon = icon(R.drawable.ui_trash, 16);
        trashIcon.setPadding(dp(11), dp(11), dp(11), dp(11));
        trashIcon.setColorFilter(dark ? 0xFFFF95A6 : 0xFFB13E53);
        trashIcon.setContentDescription("删除" + idText);
        // The delete action runs only after confirmation.
        trashIcon.setOnClickListener(v -> new SurfaceDialog().setTitle("删除挂单")
                .setMessage("如有进行中订单，后台会拒绝删除。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> delete.run()).show());
        head.addView(trashIcon, new LinearLayout.LayoutParams(dp(38), dp(38)));
        Switch toggle = new Switch(this);
        toggle.setChecked(enabled);
        // Per-listing switches can only be used while the global switch status is 1.
        toggle.setEnabled(switchState != null && switchState.optInt("status") == 1);
        // Turns "挂单 12" into "挂单开关 12", so the switch gets a label distinct from the edit and
        // delete icons.
        toggle.setContentDescription(idText.replace("挂单 ", "挂单开关 "));
        head.addView(toggle);
        root.addView(head);
        return toggle;
    }

    private void paymentBadge(LinearLayout root, String text) {
        paymentBadge(root, text, false);
    }

    private void paymentBadge(LinearLayout root, String text, boolean mint) {
        boolean ali = "支付宝".equals(text);
        int foreground = ali ? 0xFF1687C4 : 0xFF3267AB;
        int background = dark ? 0xFF26343E : 0xFFEDF3F7;
        // The mint variant replaces both colours; in light mode the foreground stays as it was.
        if (mint) {
            background = ali ? (dark ? 0xFF173B50 : 0xFFDBEDF8) : (dark ? 0xFF263952 : 0xFFE0E9F6);
            foreground = dark ? (ali ? 0xFF72C9F2 : 0xFF9AC0EF) : foreground;
        }
        LinearLayout badge = row();
        badge.setPadding(dp(7), dp(3), dp(7), dp(3));
        badge.setBackground(background(background, 8));
        // Any text other than 银行卡 gets the 支 mark.
        if ("银行卡".equals(text)) {
            ImageView bankIcon = icon(R.drawable.ui_credit_card, 15);
            bankIcon.setColorFilter(foreground);
            badge.addView(bankIcon);
        } else {
            TextView mark = label("支", 11, 0xFFFFFFFF, true);
            mark.setGravity(Gravity.CENTER);
            mark.setPadding(0, 0, 0, 0);
            mark.setBackground(background(0xFF1687C4, 5));
            badge.addView(mark, new LinearLayout.LayoutParams(dp(17), dp(17)));
        }
        TextView item = label(text, 11, foreground, false);
        item.setPadding(dp(5), 0, 0, 0);
        badge.addView(item);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(0, dp(5), dp(7), 0);
        root.addView(badge, params);
    }

    private void confirmReceptionSwitch(boolean enable) {
        JSONObject state = switchState;
        if (state == null) {
            error("请先刷新接单状态");
            return;
        }
        // A missing version reads as -1 and is rejected before any dialog opens. The version is
        // captured now, so the request carries the value seen when the switch was tapped.
        int version = state.optInt("version", -1);
        if (version < 0) {
            error("接单状态版本缺失");
            return;
        }
        // Captured so the re-render decision uses the page the dialog was opened from, not
        // whatever page is showing when the response arrives.
        String targetPage = page;
        new SurfaceDialog()
                .setTitle(enable ? "开启接单总开关" : "关闭接单总开关")
                .setMessage(enable ? "开启后，请自行上架需要接单的挂单。" : "关闭后，已上架的挂单将全部下架。")
                .setNegativeButton("取消", (dialog, value) -> render())
                .setOnCancelListener(dialog -> render())
                .setPositiveButton("确认", (dialog, value) -> runIo(() -> api.post(
                        "/api/escrow/merchant/global-switch",
                        new JSONObject().put("status", enable ? 1 : 0).put("version", version)),
                        payload -> {
                            boolean allDownOnOpen = applyGlobalSwitchResult(payload, enable);
                            // Only these two pages show the switch panel, so only they are redrawn
                            // immediately. Scroll position is kept.
                            if ("listings".equals(targetPage) || "home".equals(targetPage)) renderKeepingScroll();
                            // Refresh runs even when the counts matched, so server state always
                            // overwrites the local edits.
                            refresh();
                            message(allDownOnOpen ? (enable ? "接单总开关已开启，请按需上架挂单" : "全部挂单已关闭") : "接单状态已更新，正在核对挂单状态");
                        }))
                .show();
    }

    // Stores the new switch state; returns whether the reported affected count matches the local listings.
    private boolean applyGlobalSwitchResult(JSONObject payload, boolean enable) {
        // Throwing here happens before switchState is replaced, so a missing or mismatched
        // response leaves the previous state in place.
        JSONObject data = payload.optJSONObject("data");
        if (data == null || data.optInt("status", -1) != (enable ? 1 : 0)) {
            throw new IllegalStateException("后台未返回接单开关状态");
        }
        switchState = data;
        // Turning on never relists anything, so local listings stay as they are. The result is
        // true only when the server reports exactly 0 affected orders; a missing field reads as -1
        // and gives false.
        if (enable) return data.optInt("affected_orders", -1) == 0;
        // Counts local listings that are not explicitly off. A missing status reads as -1 and
        // counts as active. For example, statuses 1, 0, 1 give 2, and the server must report 2.
        int active = 0;
        for (int index = 0; index < listings.length(); index++) {
            JSONObject entry = listings.optJSONObject(index);
            if (entry != null && entry.optInt("status", -1) != 0) active++;
        }
        // On a mismatch the local listings are left untouched. The caller then shows the
        // "verifying" message and relies on refresh() to reconcile.
        if (data.optInt("affected_orders", -1) != active) return false;
        // Marks every local listing off, but only after the server's count has matched the local
        // one.
        for (int i = 0; i < listings.length(); i++) {
            JSONObject entry = listings.optJSONObject(i);
            if (entry != null) try { entry.put("status", 0); }
            catch (JSONException error) { throw new IllegalStateException("挂单状态更新失败", error); }
        }
        return true;
    }
}
