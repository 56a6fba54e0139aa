package com.zalretix.nativeapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.math.BigDecimal;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private final EscrowApiClient api = new EscrowApiClient();
    private LinearLayout body;
    private String page = "login";
    private boolean activityForeground;
    private int updateGate = 1;
    private String orderDate = today();
    private String orderDateMode = "今天";
    private String orderFilter = "全部";
    private String listingFilter = "全部";
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private JSONArray vipOrders = new JSONArray();
    private boolean vipOrdersReady;
    private boolean vipMoreOrders;
    private int vipListingPage = 1;
    private int vipOrderPage = 1;
    private String vipOrderFilter = "全部";
    private JSONObject vipEdit;
    private boolean vipListingsReady;
    private JSONObject vipMarket;
    private JSONObject vipOrder;

    private void vipListingPage() {
        title(vipEdit == null ? "发布挂单" : "编辑商行出售");
        LinearLayout form = card();
        detailLine(form, "挂单类型", "商行出售", false);
        detailLine(form, "可用余额", textValue(merchant, "depositAvailable") + " USDT", false);
        JSONObject listing = vipEdit == null ? new JSONObject() : vipEdit;
        EditText name = field(form, "商行展示名称", false); name.setText(listing.optString("name", merchant.optString("vipName", "")));
        EditText lower = vipMoneyField(form, "单笔最低（CNY）", listing.optString("minCny"));
        EditText upper = vipMoneyField(form, "单笔最高（CNY）", listing.optString("maxCny"));
        JSONArray existingMethods = listing.optJSONArray("methods");
        // New listings start with bank checked only when a bank card is on file, and alipay
        // unchecked. Existing listings are matched as the quoted tokens "bank" and "alipay" in the
        // methods JSON text. The payment key checked is "bank_card", but the method saved is
        // "bank".
        CheckBox bankMethod = new CheckBox(this); bankMethod.setText("银行卡"); bankMethod.setTextColor(ink); bankMethod.setEnabled(hasPayment("bank_card")); bankMethod.setChecked(existingMethods == null ? bankMethod.isEnabled() : existingMethods.toString().contains("\"bank\"")); form.addView(bankMethod);
        CheckBox alipayMethod = new CheckBox(this); alipayMethod.setText("支付宝"); alipayMethod.setTextColor(ink); alipayMethod.setEnabled(hasPayment("alipay")); alipayMethod.setChecked(existingMethods != null && existingMethods.toString().contains("\"alipay\"")); form.addView(alipayMethod);
        // Only presence is checked here: a name, both limits and at least one method. The limits
        // go to the server as the trimmed strings.
        button(body, "保存挂单", true, () -> { JSONArray methods = new JSONArray(); if (bankMethod.isChecked()) methods.put("bank"); if (alipayMethod.isChecked()) methods.put("alipay"); String listingName = name.getText().toString().trim(); String minimum = lower.getText().toString().trim(); String maximum = upper.getText().toString().trim(); if (listingName.isEmpty() || minimum.isEmpty() || maximum.isEmpty() || methods.length() == 0) { error("请填写商行名称、限额和收款方式"); return; }
            // An existing listing (with id) is updated, otherwise a new one is created
            runIo(() -> { JSONObject payload = new JSONObject().put("name", listingName).put("minCny", minimum).put("maxCny", maximum).put("methods", methods); return listing.has("id") ? api.put("/api/escrow/merchant/vip/listings/" + listing.optInt("id"), payload) : api.post("/api/escrow/merchant/vip/listings", payload); }, response -> { vipListingsReady = false; listingFilter = "商行出售"; navigate("listings"); });
        });
    }
    /**
     * Unknown filter labels fall back to "all", and the date parameter is left out when dateFor
     * returns null. For example, "购买", "进行中", page 2 and no date give
     * "?side=buy&status=open&page=2".
     */
    private String vipOrderListPath(int page) { String side = "商行出售".equals(vipOrderFilter) ? "sell" : "购买".equals(vipOrderFilter) ? "buy" : "all"; String selectedDate = OrderDateFilter.dateFor(orderDateMode, orderDate, Calendar.getInstance()); String status = "进行中".equals(orderFilter) ? "open" : "已完成".equals(orderFilter) ? "completed" : "已取消".equals(orderFilter) ? "cancelled" : "all"; return "/api/escrow/merchant/vip/orders?side=" + side + "&status=" + status + (selectedDate == null ? "" : "&date=" + selectedDate) + "&page=" + page; }
    /**
     * The path is built before the background call, so the request uses the filters as they were
     * when it was made. Page 1 replaces the list and later pages append. vipOrderPage only
     * advances on success, so "load more" asks for the same page again after a failure.
     */
    private void loadVipOrders(int page) { String path = vipOrderListPath(page); runBackgroundIo(() -> api.get(path).getJSONObject("data"), response -> { vipOrders = page == 1 ? vipItems(response) : appendVip(vipOrders, vipItems(response)); vipOrdersReady = true; vipOrderPage = page; vipMoreOrders = response.optBoolean("hasMore"); renderKeepingScroll(); }); }
    /**
     * Codes 1 to 5 follow the order lifecycle and 0 means an unrecognised status. The countdown
     * only reacts to 1 (waiting) and 2 (paid).
     */
    private int vipStatus(JSONObject order) { return switch (order.optString("status")) { case "waiting" -> 1; case "paid" -> 2; case "completed" -> 3; case "cancelled" -> 4; case "appeal" -> 5; default -> 0; }; }
    /**
     * Nothing is drawn until the first load finishes, and null entries in the array are skipped.
     * Tapping a card fetches the order again by id instead of reusing this list entry.
     */
    private void vipOrderCards() { if (!vipOrdersReady) return; for (int index = 0; index < vipOrders.length(); index++) { JSONObject order = vipOrders.optJSONObject(index); if (order == null) continue; LinearLayout card = card(); card.setPadding(dp(14), dp(9), dp(14), dp(9)); LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) card.getLayoutParams(); cardParams.setMargins(0, dp(5), 0, dp(6)); card.setLayoutParams(cardParams); boolean isSellOrder = "sell".equals(order.optString("side")); LinearLayout first = row(); first.addView(label(isSellOrder ? "商行出售 USDT" : "购买 USDT · VIP", 15, ink, true), new LinearLayout.LayoutParams(0, -2, 1)); orderStatusPill(first, vipStatus(order)); card.addView(first); LinearLayout second = row(); second.addView(label(order.optString("usdt_amount") + " USDT", 15, accent, true), new LinearLayout.LayoutParams(0, -2, 1)); second.addView(label(order.optString("cny_amount") + " CNY", 14, ink, true)); card.addView(second); LinearLayout third = row(); String created = orderCreatedTime(order); third.addView(label(created, 11, muted, false), new LinearLayout.LayoutParams(0, -2, 1)); ImageView open = icon(R.drawable.ui_chevron_right, 16); third.addView(open); card.addView(third); touchFeedback(card, 16); card.setContentDescription("查看订单详情，创建时间 " + created); card.setOnClickListener(view -> openVipOrder(order.optInt("id"))); }
        // The button appears only while the last response reported hasMore.
        if (vipMoreOrders) button(body, "加载更多商行订单", false, () -> loadVipOrders(vipOrderPage + 1)); }
    private void openVipOrder(int id) { runIo(() -> api.get("/api/escrow/merchant/vip/orders/" + id).getJSONObject("data"), order -> { vipOrder = order; navigate("vip-order"); }); }

    private void vipOrderPage() {
        title("订单详情");
        // Without a loaded order the page shows just its title.
        JSONObject value = vipOrder;
        if (value == null) return;
        boolean sale = "sell".equals(value.optString("side"));
        String status = value.optString("status");
        boolean complete = "completed".equals(status);
        LinearLayout head = card();
        detailLine(head, "订单号", value.optString("order_no"), true);
        int statusCode = vipStatus(value);
        // Deadlines arrive in seconds; the countdown expects milliseconds
        long deadline = value.optLong(statusCode == 1 ? "paymentDue" : "confirmationDue", 0);
        if (deadline > 0 && (statusCode == 1 || statusCode == 2)) showOrderCountdown(head, statusCode == 1 ? "付款倒计时" : "确认收款倒计时", deadline * 1_000L, statusCode);
        LinearLayout money = card();
        String amountLabel = sale ? (complete ? "实收金额" : "应收金额") : "应付金额";
        vipMetric(money, amountLabel, value.optString("cny_amount") + " CNY");
        detailLine(money, "成交单价", value.optString("price"), false);
        detailLine(money, sale ? (complete ? "售出数量" : "待放数量") : "购买数量", value.optString("usdt_amount") + " USDT", false);
        if (sale) detailLine(money, "买方 UID", value.optString("buyer_uid"), true);
        LinearLayout payment = card();
        detailLine(payment, "付款方式", vipMethodName(value.optString("payment_method")), false);
        JSONObject account = value.optJSONObject("payment");
        // A seller sees the buyer's paying account, and a buyer sees the seller's receiving
        // account. The bank line is shown only when sellerBank is non-empty.
        if (account != null) { if (sale) { detailLine(payment, "付款人", account.optString("buyerAccountName"), false); detailLine(payment, "付款账号", account.optString("buyerAccount"), false); } else { detailLine(payment, "收款人", account.optString("sellerAccountName"), true); detailLine(payment, "收款账号", account.optString("sellerAccount"), true); String bank = textValue(account, "sellerBank"); if (!bank.isEmpty()) detailLine(payment, "开户行", bank, false); detailLine(payment, "本次付款账号", account.optString("buyerAccount"), false); } }
        detailLine(payment, "建单时间", displaySeconds(value.optString("created_at")), false);
        String markedPaidAt = displaySeconds(value.optString("paid_at"));
        if (!markedPaidAt.isEmpty()) detailLine(payment, "标记付款时间", markedPaidAt, false);
        String finishedAt = displaySeconds(value.optString("closed_at"));
        if (!finishedAt.isEmpty()) detailLine(payment, complete ? "完成时间" : "取消时间", finishedAt, false);
        // Only the buyer can act on a waiting order. Cancelling needs a confirmation that points
        // back to "我已付款".
        if ("waiting".equals(status) && !sale) { button(body, "我已付款", true, () -> vipAction("paid")); button(body, "取消订单", false, () -> new SurfaceDialog().setTitle("取消订单").setMessage("如果已经转账，请点击「我已付款」。").setNegativeButton("返回", null).setPositiveButton("确认取消", (ignored, which) -> vipAction("cancel")).show()); }
        // Once paid, only the seller may confirm receipt, but either side may appeal.
        if ("paid".equals(status)) { if (sale) button(body, "我已收到", true, () -> vipAction("receive")); button(body, "提交申诉", false, () -> new SurfaceDialog().setTitle("提交申诉").setMessage("提交后，订单将进入申诉处理。").setNegativeButton("返回", null).setPositiveButton("确认提交", (ignored, which) -> vipAction("appeal")).show()); }
    }
    // Order-related pages poll every 5 seconds, all others every 30 seconds
    private void scheduleMarketAndOrderPoll() { uiHandler.removeCallbacks(marketAndOrderPoll); if (!activityForeground || updateGate != 1 || !(api.hasAuthenticatedSession() || "session-restore".equals(page))) return; long interval = switch (page) { case "home", "orders", "order", "vip-order", "session-restore" -> 5_000; default -> 30_000; }; uiHandler.postDelayed(marketAndOrderPoll, interval); }
    /**
     * vipOrder must be set, since its id is read here. The server's reply replaces the shown
     * order, and the list and market are cleared so they reload.
     */
    private void vipAction(String action) { int id = vipOrder.optInt("id"); runIo(() -> api.post("/api/escrow/merchant/vip/orders/" + id, new JSONObject().put("action", action)).getJSONObject("data"), updated -> { vipOrder = updated; vipOrdersReady = false; vipMarket = null; renderKeepingScroll(); }); }
    private void assetPage() {
        boolean standalone = "assets".equals(page);
        if (standalone) {
            LinearLayout header = row();
            header.addView(label("资产", 24, ink, true));
            ImageView information = icon(R.drawable.ui_info, 19);
            information.setPadding(dp(10), dp(10), dp(10), dp(10));
            header.addView(information, new LinearLayout.LayoutParams(dp(44), dp(44)));
            information.setContentDescription("资金账户说明");
            information.setOnClickListener(ignored -> assetInformation());
            body.addView(header);
            gap(body, 15);
        } else gap(body, 9);
        // Until the merchant profile is loaded, only a retry button is shown.
        if (merchant == null) { note(body, "数据尚未就绪"); button(body, "重新加载", true, () -> { refresh(); render(); }); return; }
        String available = merchant.optString("depositAvailable");
        String frozen = merchant.optString("depositFrozen");
        // Both balances must be present before they are parsed as BigDecimal below.
        if (available.isEmpty() || frozen.isEmpty()) { error("后台未返回完整资产数据"); return; }
        BigDecimal totalAmount = new BigDecimal(merchant.optString("depositAmount"));
        LinearLayout totalHead = row();
        totalHead.addView(label("总资产估值 (USDT)", 12, muted, false), new LinearLayout.LayoutParams(-2, -2));
        ImageView eye = icon(hideAmounts ? R.drawable.ui_eye_off : R.drawable.ui_eye, 16);
        eye.setPadding(dp(14), dp(14), dp(14), dp(14));
        totalHead.addView(eye, new LinearLayout.LayoutParams(dp(44), dp(44)));
        eye.setContentDescription(hideAmounts ? "显示金额" : "隐藏金额");
        // The masking choice is stored under "hide" in this activity's preferences and applied on
        // the next render.
        eye.setOnClickListener(ignored -> { hideAmounts = !hideAmounts; getPreferences(MODE_PRIVATE).edit().putBoolean("hide", hideAmounts).apply(); render(); });
        body.addView(totalHead);
        TextView total = label(hideAmounts ? "••••••" : grouped(totalAmount), 37, ink, true);
        total.setSingleLine(true);
        // Autosize from 12 to 37 in steps of 1, in unit 2, the SP unit. This needs the
        // single-line, fixed-height box set up around it.
        total.setAutoSizeTextTypeUniformWithConfiguration(12, 37, 1, 2);
        if (!hideAmounts) {
            // Fraction digits are drawn smaller and muted
            SpannableString formatted = new SpannableString(grouped(totalAmount));
            int decimalPoint = formatted.toString().indexOf('.');
            if (decimalPoint >= 0) {
                // The span starts at the decimal point, so the point itself and all digits after
                // it are shrunk to 70% and muted.
                formatted.setSpan(new RelativeSizeSpan(0.70f), decimalPoint, formatted.length(), 0);
                formatted.setSpan(new ForegroundColorSpan(muted), decimalPoint, formatted.length(), 0);
            }
            total.setText(formatted);
        }
        // A fixed 58dp height gives autosize a bounded box. A wrapping height would let the text
        // grow instead of shrink.
        body.addView(total, new LinearLayout.LayoutParams(-1, dp(58)));
        body.addView(label(standalone ? "计价币种 USDT" : "USDT", 11, muted, false));
        gap(body, 14);
        // Stack the metrics vertically for large fonts, narrow screens or long amounts
        boolean largeText = getResources().getConfiguration().fontScale >= 1.3f;
        // Any one condition stacks the metrics: a font scale of at least 1.3, a width under 350dp,
        // or a formatted total over 18 characters.
        boolean compactMetrics = largeText || getResources().getConfiguration().screenWidthDp < 350 || grouped(totalAmount).length() > 18;
        LinearLayout metricRow = compactMetrics ? vertical() : row();
        String[][] metrics = {{"可用余额", available}, {"交易中资产", frozen}};
        // In row mode only the first metric gets a 15dp right margin, so the gap falls between the
        // two columns.
        for (int metricIndex = 0; metricIndex < metrics.length; metricIndex++) { String[] item = metrics[metricIndex]; LinearLayout metric = vertical(); metric.addView(label(item[0], 11, muted, false)); TextView metricValue = label(hideAmounts ? "••••••" : grouped(new BigDecimal(item[1])), 15, muted, true); metricValue.setSingleLine(true); metricValue.setAutoSizeTextTypeUniformWithConfiguration(10, 15, 1, 2); metric.addView(metricValue, new LinearLayout.LayoutParams(-1, dp(30))); LinearLayout.LayoutParams metricParams = compactMetrics ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1); if (!compactMetrics && metricRow.getChildCount() == 0) metricParams.rightMargin = dp(15); metricRow.addView(metric, metricParams); }
        body.addView(metricRow);
        quickActions();
        // The embedded version on other pages stops after the reception panel. It adds the VIP
        // market only when OTC is allowed.
        if (!standalone) { receptionPanel(); if (canUseOtc()) vipMarketSection(); return; }
        // Only "资产流水" leaves the page, for the ledger. "资产明细" is the current view.
        segments(new String[]{"资产明细", "资产流水"}, "资产明细", choice -> { if ("资产流水".equals(choice)) navigate("ledger"); });
        LinearLayout assetRow = compactMetrics ? vertical() : row();
        LinearLayout token = vertical();
        token.addView(label("USDT", 15, ink, true));
        token.addView(label("Tether USD", 11, muted, false));
        assetRow.addView(token, compactMetrics ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout balances = vertical();
        balances.setGravity(Gravity.END);
        TextView totalAssetValue = label(hideAmounts ? "••••••" : grouped(totalAmount), 15, ink, true);
        totalAssetValue.setGravity(Gravity.END);
        balances.addView(totalAssetValue);
        TextView availableLine = label("可用 " + (hideAmounts ? "••••••" : grouped(new BigDecimal(available))), 11, muted, false);
        availableLine.setGravity(Gravity.END);
        balances.addView(availableLine);
        assetRow.addView(balances, compactMetrics ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(assetRow);
        gap(body, 16);
        hairline(body);
    }
    private int ink;
    private int muted;
    private int accent;
    private JSONObject merchant;
    private boolean hideAmounts;
}
