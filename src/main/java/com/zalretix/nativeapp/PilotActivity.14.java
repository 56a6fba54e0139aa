package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private final EscrowApiClient api = new EscrowApiClient();
    private LinearLayout body;
    private int accent, ink, muted, line, surface;
    private boolean dark;
    private JSONObject merchant, selectedListing, ledgerTotals;
    private JSONObject switchState;
    private JSONArray orders = new JSONArray(), ledger = new JSONArray();
    private String orderDate = today(), orderFilter = "全部",
            orderDateMode = "今天", vipOrderFilter = "全部",
            ledgerFilter = "全部", ledgerStart = "", ledgerEnd = "";
    private int orderPage = 1, orderLastPage = 1, ledgerTotal, ledgerPage = 1;
    private boolean loading, vipOrdersReady;

    /**
     * Holds the outcome of a background call. A non-null problem means failure; on success latest
     * may still be null.
     */
    private static final class ActionResult {
        final JSONObject latest;
        final Exception problem;

        ActionResult(JSONObject latest, Exception problem) {
            this.latest = latest;
            this.problem = problem;
        }
    }

    private void listingEditPage() {
        if (selectedListing == null) { navigate("listings"); return; }
        title("编辑挂单");
        LinearLayout form = card();
        note(form, selectedListing.optInt("type") == 1 ? "购买 USDT" : "出售 USDT");
        EditText min = field(form, "最低交易数量 (USDT)", false); min.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); min.setText(UsdtFormat.display(selectedListing.optString("minAmount")));
        EditText max = field(form, "最高交易数量 (USDT)", false); max.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); max.setText(UsdtFormat.display(selectedListing.optString("maxAmount")));
        String saved = selectedListing.optString("paymentMethod");
        // Saved methods are matched by substring, so "bank,alipay" checks both boxes.
        android.widget.CheckBox bank = new android.widget.CheckBox(this); bank.setText("银行卡"); bank.setTextColor(ink); bank.setChecked(saved.contains("bank"));
        form.addView(bank); android.widget.CheckBox alipay = new android.widget.CheckBox(this); alipay.setText("支付宝"); alipay.setTextColor(ink); alipay.setChecked(saved.contains("alipay")); form.addView(alipay);
        // Methods are comma-joined in a fixed order: "bank", "alipay" or "bank,alipay".
        button(form, "保存挂单", true, () -> { String methods = "";
            if (bank.isChecked()) methods = "bank";
            if (alipay.isChecked()) methods += methods.isEmpty() ? "alipay" : ",alipay";
            if (methods.isEmpty()) { error("请选择至少一种收款方式"); return; }
            // Both amounts are parsed only to reject bad input early, and the parse error message
            // is shown. The trimmed text is what gets sent.
            try { UsdtFormat.input(min.getText().toString().trim()); UsdtFormat.input(max.getText().toString().trim()); JSONObject save = new JSONObject()
                    .put("min_amount", min.getText().toString().trim()).put("max_amount", max.getText().toString().trim()).put("payment_method", methods);
                // The id is read before the request so the callback does not depend on
                // selectedListing, which is cleared on success.
                int id = selectedListing.optInt("id"); runIo(() -> api.put("/api/escrow/merchant/listing/" + id, save),
                        response -> { selectedListing = null; navigate("listings"); }); } catch (Exception e) { error(e.getMessage()); }
        });
    }

    private void attachListingSwitch(Switch toggle, JSONObject listing) {
        toggle.setOnCheckedChangeListener((buttonView, checked) -> updateListingStatus(listing, checked, toggle));
    }

    private void updateListingStatus(JSONObject listing, boolean active, Switch toggle) {
        int id = listing.optInt("id");
        // The rollback state comes from the listing's stored status, not from the switch, which
        // already shows the new position.
        boolean previous = listing.optInt("status") == 1;
        // While another request is running, the tap is undone and the request is skipped.
        if (loading) {
            // Detach the listener before reverting, or setChecked would call back into
            // updateListingStatus and start another request.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(previous);
            attachListingSwitch(toggle, listing);
            message("正在处理，请稍候");
            return;
        }
        // optInt yields 0 for a missing id, so non-positive ids are rejected before a request is
        // built.
        if (id <= 0) {
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(previous);
            attachListingSwitch(toggle, listing);
            error("挂单编号无效");
            return;
        }

        // Disabled and dimmed for the whole request so repeated taps cannot queue conflicting
        // updates.
        toggle.setEnabled(false);
        toggle.setAlpha(0.65f);
        runInlineIo(() -> {
            try {
                JSONObject response = api.put(
                        "/api/escrow/merchant/listing/" + id,
                        new JSONObject().put("status", active ? 1 : 0));
                return new ActionResult(response.optJSONObject("data"), null);
            } catch (Exception e) {
                return new ActionResult(null, e);
            }
        }, result -> {
            toggle.setAlpha(1f);
            // Re-enabled only while switchState has status 1; otherwise the switch stays disabled
            // after the request.
            toggle.setEnabled(switchState != null && switchState.optInt("status") == 1);
            if (result.problem != null) {
                // Restore the state shown before the toggle.
                toggle.setOnCheckedChangeListener(null);
                toggle.setChecked(previous);
                attachListingSwitch(toggle, listing);
                // A failure that also ended the session clears the UI session and re-renders
                // instead of showing the generic request error.
                if (!api.hasAuthenticatedSession()) {
                    clearUiSession();
                    render();
                    error("登录已失效，请重新登录");
                    return;
                }
                requestError(result.problem);
                return;
            }
            // The server's returned status wins over the requested one, since it may differ. The
            // requested value is used when the response has no "data" object or no "status" field.
            int committed = result.latest == null
                    ? (active ? 1 : 0)
                    : result.latest.optInt("status", active ? 1 : 0);
            try {
                listing.put("status", committed);
            } catch (Exception e) {
                requestError(e);
                return;
            }
            // The listener is detached so showing the committed state does not send a second
            // request; it is reattached right after.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(committed == 1);
            attachListingSwitch(toggle, listing);
            message(committed == 1 ? "挂单已开启" : "挂单已关闭");
        });
    }

    private void deleteListing(int id) {
        if (id <= 0) { error("挂单编号无效"); return; } runIo(() -> api.delete("/api/escrow/merchant/listing/" + id),
                response -> navigate("listings"));
    }

    private void ordersPage() {
        pageHeading("订单", "日期 · " + ("指定日期".equals(orderDateMode) ? orderDate : orderDateMode) + " ▾", this::selectOrderDate);
        if (canUseOtc()) {
            segments(canSellVip()
                    ? new String[]{"全部", "出售", "购买", "商行出售"}
                    : new String[]{"全部", "出售", "购买"},
                    vipOrderFilter, v -> { vipOrderFilter = v; vipOrdersReady = false; render(); refresh(true); });
        }
        segments(new String[]{"全部", "进行中", "已完成", "已取消"},
                orderFilter, v -> { orderFilter = v; vipOrdersReady = false; render(); refresh(true); });
        // VIP cards appear for every filter except "出售", and "商行出售" shows only those cards.
        if (!"出售".equals(vipOrderFilter)) vipOrderCards();
        if ("商行出售".equals(vipOrderFilter)) return;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i); if (order == null) continue;
            int status = order.optInt("status");
            // orderType 1 is treated as a sale and 2 as a purchase. Filtering applies only to
            // orders already loaded.
            if ("出售".equals(vipOrderFilter) && order.optInt("orderType") != 1) continue;
            if ("购买".equals(vipOrderFilter) && order.optInt("orderType") != 2) continue;
            // Statuses 1, 2 and 5 count as in progress, 3 as completed and 4 as cancelled.
            if ("进行中".equals(orderFilter) && status != 1 && status != 2 && status != 5) continue;
            if ("已完成".equals(orderFilter) && status != 3) continue;
            if ("已取消".equals(orderFilter) && status != 4) continue;
            compactOrder(card(), order);
        }
        if (orderPage < orderLastPage) button(body, "加载更多", false, this::loadMoreOrders);
    }

    private void selectOrderDate() {
        String[] choices = {"今天", "昨天", "指定日期", "全部日期"};
        // An unknown mode gives -1, so no choice is preselected.
        int checked = Arrays.asList(choices).indexOf(orderDateMode);
        new SurfaceDialog().setTitle("筛选订单日期").setSingleChoiceItems(choices, checked, (dialog, index) -> {
            // The mode changes only once a date is picked, so cancelling the picker keeps the
            // previous filter.
            if (index == 2) {
                Calendar calendar = Calendar.getInstance();
                // DatePicker months are zero-based, so month index 2 becomes "03".
                new DatePickerDialog(this, (picker, year, month, day) -> { orderDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                    orderDateMode = "指定日期"; orderPage = 1; navigate("orders"); }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            } else {
                orderDateMode = choices[index];
                // "全部日期" changes only the mode and leaves orderDate as it was.
                if (index == 0) orderDate = today(); else if (index == 1) {
                    // Calendar.add rolls over month and year boundaries when stepping back one
                    // day.
                    Calendar calendar = Calendar.getInstance(); calendar.add(Calendar.DATE, -1);
                    orderDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
                }
                orderPage = 1; navigate("orders");
            }
        }).show();
    }

    private void ledgerPage() {
        title("资产流水");
        LinearLayout rangeHeader = row();
        rangeHeader.addView(label("时间范围", 14, ink, true), new LinearLayout.LayoutParams(0, -2, 1));
        if (!ledgerStart.isEmpty() || !ledgerEnd.isEmpty()) {
            compactAction(rangeHeader, "重置", () -> { ledgerStart = ""; ledgerEnd = ""; reloadFilteredLedger(); });
        }
        body.addView(rangeHeader);
        gap(body, 5);
        LinearLayout dates = row();
        ledgerDateCell(dates, "开始日期", ledgerStart, true);
        ledgerDateCell(dates, "结束日期", ledgerEnd, false);
        body.addView(dates);
        gap(body, 12);
        ledgerSummary();
        segments(canUseOtc() ? new String[]{"全部", "订单", "利润", "充提"}
                : new String[]{"全部", "订单", "充提"},
                ledgerFilter, v -> { ledgerFilter = v; reloadFilteredLedger(); });
        String lastDay = "";
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject entry = ledger.optJSONObject(i); if (entry == null) continue;
            String createdAt = textValue(entry, "created_at");
            // The first 10 characters form the day key. A 19-character timestamp gives characters
            // 0–9 as the day and 11–18 as the time.
            String day = createdAt.length() >= 10 ? createdAt.substring(0, 10) : createdAt;
            // A date header precedes the first entry of each day.
            if (!day.equals(lastDay)) {
                TextView header = label(day, 11, muted, false);
                header.setPadding(0, dp(18), 0, dp(8));
                body.addView(header);
                lastDay = day;
            }
            String type = entry.optString("change_type");
            BigDecimal delta = ledgerDelta(entry);
            // The sign comes from the balance snapshots when both parse; the change type list is
            // only a fallback.
            boolean debit = delta == null ? isDebit(type) : delta.signum() < 0;
            // Freeze changes move no available balance, so they show no sign and use the muted
            // colour.
            boolean frozen = "FREEZE".equals(type) || "UNFREEZE".equals(type);
            LinearLayout entryRow = row();
            entryRow.setPadding(0, dp(14), 0, dp(14));
            LinearLayout copy = vertical();
            // Entries tied to a VIP order get a fixed heading instead of the server text.
            String heading = entry.optLong("vip_order_id") > 0L
                    ? ("ORDER_RELEASE".equals(type) ? "商行出售 USDT" : "VIP 购买 USDT")
                    : entry.optString("change_type_text", type);
            copy.addView(label(heading.replace("总代理", "代理"), 14, ink, true));
            String time = createdAt.length() > 10 ? createdAt.substring(11) : createdAt;
            copy.addView(label(time, 11, muted, false));
            entryRow.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout amounts = vertical();
            amounts.setGravity(Gravity.END);
            String amount = entry.optString("amount", "0");
            TextView amountView = label((frozen ? "" : debit ? "−" : "+") + UsdtFormat.display(amount), 15,
                    frozen ? muted : debit ? ink : dark ? -8921668 : -15634600, true);
            amountView.setGravity(Gravity.END);
            amounts.addView(amountView);
            TextView unit = label(frozen ? "冻结变动 · USDT" : "USDT", 10, muted, false);
            unit.setGravity(Gravity.END);
            amounts.addView(unit);
            entryRow.addView(amounts, new LinearLayout.LayoutParams(0, -2, 1));
            body.addView(entryRow);
            hairline(body);
            entryRow.setContentDescription("查看资产流水详情");
            entryRow.setOnClickListener(view -> ledgerDetail(entry));
        }
        // Assumes 50 entries per page. On page 2 with 120 entries total, 100 < 120, so the button
        // stays.
        if (ledgerPage * 50 < ledgerTotal) button(body, "加载更多", false, this::loadMoreLedger);
    }

    private void ledgerDateCell(LinearLayout parent, String caption, String value, boolean start) {
        LinearLayout cell = vertical();
        cell.setPadding(dp(13), dp(10), dp(12), dp(10));
        GradientDrawable frame = background(surface, 12);
        frame.setStroke(dp(1), line);
        cell.setBackground(frame);
        cell.setMinimumHeight(dp(62));
        cell.addView(label(caption, 11, muted, false));
        LinearLayout valueRow = row();
        valueRow.addView(label(value.isEmpty() ? "选择日期" : value, 14, value.isEmpty() ? muted : ink, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        ImageView chevron = icon(R.drawable.ui_chevron_down, 16);
        chevron.setColorFilter(accent);
        valueRow.addView(chevron);
        cell.addView(valueRow);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        // Only the second cell gets a left margin, which keeps the gap between the two equal-width
        // cells.
        if (!start) params.leftMargin = dp(10);
        parent.addView(cell, params);
        // An empty value is announced as covering all time.
        cell.setContentDescription(caption + (value.isEmpty() ? "，全部时间" : "，" + value));
        cell.setOnClickListener(view -> pickLedgerDate(start));
    }

    private static boolean isDebit(String type) {
        return "DEPOSIT_OUT".equals(type) || "ORDER_RELEASE".equals(type) || "TRANSFER_OUT".equals(type) || "DEDUCT".equals(type);
    }

    // Signed change from the balance snapshots; null when either is missing or unparsable.
    private static BigDecimal ledgerDelta(JSONObject entry) {
        try {
            String before = textValue(entry, "balance_before");
            String after = textValue(entry, "balance_after");
            // After minus before, so 100 before and 85 after gives −15, a debit.
            if (!before.isEmpty() && !after.isEmpty()) return new BigDecimal(after).subtract(new BigDecimal(before));
        } catch (Exception ignored) {
        }
        return null;
    }

    private void ledgerSummary() {
        // Totals count as complete only when income, expense and profit are all non-null;
        // otherwise every amount shows "—".
        boolean complete = ledgerTotals != null && !ledgerTotals.isNull("income")
                && !ledgerTotals.isNull("expense") && !ledgerTotals.isNull("profit");
        // Net is income minus expense: 120 and 45 give 75, shown as "+75".
        BigDecimal net = complete
                ? new BigDecimal(ledgerTotals.optString("income")).subtract(new BigDecimal(ledgerTotals.optString("expense")))
                : BigDecimal.ZERO;
        LinearLayout summary = card();
        summary.setBackground(background(dark ? -15127755 : -1905164, 18));
        LinearLayout header = row();
        header.addView(label("筛选范围净变动", 12, muted, false), new LinearLayout.LayoutParams(0, -2, 1));
        // The count shows whenever totals exist, even when the amounts are withheld.
        TextView count = label(ledgerTotals == null ? "— 笔" : "共 " + ledgerTotals.optInt("count") + " 笔", 11, accent, true);
        count.setPadding(dp(9), dp(4), dp(9), dp(4));
        count.setBackground(background(dark ? -14532784 : -2890256, 8));
        header.addView(count);
        summary.addView(header);
        String missing = "—";
        // When totals are incomplete, net stays zero, so the placeholder uses the normal ink
        // colour.
        summary.addView(label(complete ? (net.signum() > 0 ? "+" : "") + UsdtFormat.display(net) : missing, 27,
                net.signum() < 0 ? dark ? -27226 : -5161389 : ink, true));
        summary.addView(label("USDT", 11, muted, false));
        gap(summary, 13);
        hairline(summary);
        gap(summary, 13);
        LinearLayout metrics = row();
        ledgerSummaryMetric(metrics, "收入",
                complete ? UsdtFormat.display(ledgerTotals.optString("income")) : missing,
                dark ? -8921668 : -15634600);
        ledgerSummaryMetric(metrics, "支出",
                complete ? UsdtFormat.display(ledgerTotals.optString("expense")) : missing,
                dark ? -27226 : -5161389);
        summary.addView(metrics);
        gap(summary, 12);
        if (canUseOtc()) {
            summary.addView(label("利润入账  " + (complete ? UsdtFormat.display(ledgerTotals.optString("profit")) : missing)
                    + " USDT", 12, accent, true));
        }
        // This block reads merchant, so merchant must already be loaded when only VIP selling is
        // allowed.
        if (!canUseOtc() && canSellVip()) {
            detailLine(summary, "充币（USDT）", vipSummaryAmount("deposited"), false);
            detailLine(summary, "提币（USDT）", vipSummaryAmount("withdrawn"), false);
            detailLine(summary, "商行已售（USDT）", vipSummaryAmount("vipSold"), false);
            detailLine(summary, "剩余可用（USDT）", UsdtFormat.display(merchant.optString("depositAvailable")), false);
        }
        // This note appears only when totals were loaded but lack a field, not while they are
        // still loading.
        if (!complete && ledgerTotals != null) {
            summary.addView(label("部分流水缺少余额前后值，统计暂不展示。", 11, muted, false));
        }
    }

    private void ledgerSummaryMetric(LinearLayout parent, String caption, String value, int color) {
        LinearLayout metric = vertical();
        metric.addView(label(caption, 11, muted, false));
        metric.addView(label(value, 16, color, true));
        parent.addView(metric, new LinearLayout.LayoutParams(0, -2, 1));
    }
}
