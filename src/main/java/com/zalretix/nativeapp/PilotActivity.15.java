package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private int accent;
    private LinearLayout body;
    private boolean dark;
    private int ink;
    private int muted;
    private JSONObject orderDetail;
    private int orderId;

    private final EscrowApiClient api = new EscrowApiClient();
    private final MerchantTransferApi transfers = new MerchantTransferApi(api);
    private final ExecutorService readWorker = Executors.newFixedThreadPool(2);

    private MerchantTransferApi.Recipient transferRecipient;
    private JSONArray ledger = new JSONArray();
    private JSONObject ledgerTotals;
    private final Set<String> loadedPages = new HashSet<>();
    private String ledgerFilter = "全部";
    private String ledgerStart = "";
    private String ledgerEnd = "";
    private int ledgerPage = 1;
    private int ledgerTotal;

    private JSONObject user;
    private JSONObject merchant;
    private boolean loading;

    private volatile int generation;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private Dialog ledgerDetail(JSONObject r) {
        LinearLayout v = vertical();
        v.addView(label("类型  " + r.optString("change_type_text", r.optString("change_type")).replace("总代理", "代理"), 14, ink, true));
        note(v, "时间  " + textValue(r, "created_at"));
        note(v, "金额  " + UsdtFormat.display(r.optString("amount", "0")) + " USDT");
        int orderId = r.optInt("order_id");
        String orderNo = textValue(r, "order_no");
        LinearLayout orderLine = null;
        if (orderId > 0) {
            orderLine = row();
            orderLine.setGravity(Gravity.CENTER_VERTICAL);
            if (!orderNo.isEmpty()) fillCompactOrderNumberLine(orderLine, "关联订单号", orderNo);
            else orderLine.addView(label("关联订单号  查询中…", 12, muted, false));
            v.addView(orderLine);
        }
        if (r.optInt("transfer_id") > 0) note(v, "关联划转  " + r.optInt("transfer_id"));
        // The dialog is shown before the lookup starts, so isShowing() reflects whether the user
        // has since closed it.
        Dialog dialog = new SurfaceDialog().setTitle("资产流水详情").setView(v).setPositiveButton("完成", null).show();
        if (orderId > 0 && orderNo.isEmpty()) {
            // The generation is captured now so the result can be dropped if the page context
            // changes before the lookup returns.
            final int localGeneration = generation;
            final int lookupId = orderId;
            final LinearLayout line = orderLine;
            readWorker.execute(() -> {
                String resolved = "";
                try {
                    resolved = textValue(api.get("/api/escrow/order/" + lookupId).getJSONObject("data"), "orderNo");
                } catch (Exception exception) {
                    Log.w("ZALRETIX_READ", "section=ledger_order_number reason=" + readFailureCode(exception));
                }
                final String result = resolved;
                uiHandler.post(() -> {
                    // The result is ignored if the generation has moved on or the dialog has been
                    // dismissed.
                    if (localGeneration != generation || !dialog.isShowing()) return;
                    line.removeAllViews();
                    if (!result.isEmpty()) fillCompactOrderNumberLine(line, "关联订单号", result);
                    else line.addView(label("关联订单 ID  " + lookupId, 13, muted, false));
                });
            });
        }
        return dialog;
    }

    private void transferPage() {
        pageHeading("划转", "划转记录", () -> navigate("transfer-records"));
        if (merchant == null) { note(body, "请先从资产页刷新余额"); return; }
        LinearLayout route = card();
        LinearLayout routeRow = row();
        LinearLayout fromAccount = vertical();
        LinearLayout toAccount = vertical();
        fromAccount.addView(label("转出账户", 11, muted, false));
        fromAccount.addView(label("我的资产", 14, ink, true));
        toAccount.addView(label("转入账户", 11, muted, false));
        toAccount.addView(label("OTC商家资产", 14, ink, true));
        routeRow.addView(fromAccount);
        ImageView swap = icon(R.drawable.ui_arrow_left_right, 20);
        swap.setColorFilter(accent);
        LinearLayout.LayoutParams swapParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        swapParams.leftMargin = dp(12); swapParams.rightMargin = dp(12);
        routeRow.addView(swap, swapParams);
        toAccount.setGravity(Gravity.END);
        routeRow.addView(toAccount, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        route.addView(routeRow);
        note(body, "可用 " + UsdtFormat.display(merchant.optString("depositAvailable")) + " USDT");
        note(body, "仅可划转当前可用资产 · 手续费固定 0 U");
        LinearLayout f = body;
        String recoveredUid = getPreferences(MODE_PRIVATE).getString(transferKey("uid"), "");
        String recoveredAmount = getPreferences(MODE_PRIVATE).getString(transferKey("amount"), "");
        if (!recoveredUid.isEmpty()) note(f, "上一笔请求待核对，请保持 UID 和金额并重试，系统会复用原请求号。");
        EditText uid = field(f, "接收方 8 位 UID", false);
        uid.setInputType(InputType.TYPE_CLASS_NUMBER);
        uid.setText(recoveredUid);
        TextView lookup = label("请先查询接收方", 13, muted, false);
        f.addView(lookup);
        button(f, "查询OTC商家", false, () -> {
            String candidate = uid.getText().toString().trim();
            // The previous recipient is cleared before the lookup, so a failed lookup leaves no
            // stale recipient behind.
            transferRecipient = null;
            runIo(() -> transfers.findRecipient(candidate), recipient -> {
                transferRecipient = recipient;
                lookup.setText("已审核OTC商家  " + recipient.name + " · UID " + recipient.uid);
            });
        });
        EditText amount = field(f, "划转数量 (USDT)", false);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setText(recoveredAmount);
        EditText pin = field(f, "6 位交易密码", true);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        button(f, "确认划转", true, () -> {
            String uidText = uid.getText().toString().trim();
            String cents = amount.getText().toString().trim();
            String secret = pin.getText().toString();
            // The PIN field is cleared as soon as it is read, even when a later check rejects the
            // transfer.
            pin.setText("");
            // The recipient must have been looked up and must match the UID typed now. Editing the
            // UID after a lookup blocks the transfer until it is looked up again.
            if (transferRecipient == null || !uidText.equals(transferRecipient.uid)) { error("请先查询并核对接收方 UID"); return; }
            String storedRequest = getPreferences(MODE_PRIVATE).getString(transferKey("request_id"), "");
            // A saved request id belongs to the UID and amount that were recovered when this page
            // was built. Any other UID or amount is refused, so a pending request id is never
            // reused for a different transfer.
            if (!storedRequest.isEmpty() && (!recoveredUid.equals(uidText) || !recoveredAmount.equals(cents))) {
                error("上一笔划转结果待核对，请先用原 UID 和金额重试或联系后台核查");
                return;
            }
            try {
                // A saved id is reused so a retried transfer keeps its original request id.
                // Otherwise a new random id is created.
                String durableRequest = storedRequest.isEmpty() ? UUID.randomUUID().toString() : storedRequest;
                MerchantTransferApi.PreparedTransfer prepared = new MerchantTransferApi.PreparedTransfer(
                        uidText, cents, secret, durableRequest);
                new SurfaceDialog().setTitle("确认划转")
                        .setMessage("向 " + transferRecipient.name + "（UID " + uidText + "）划转 "
                                + cents + " USDT，手续费 0 U。确认后接收方将立即可用。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认划转", (dialog, which) -> {
                            // The request id, UID and amount are written with commit() before
                            // anything is sent. If that write fails, nothing is submitted, so
                            // every sent request has a saved id that a retry can resend.
                            if (!getPreferences(MODE_PRIVATE).edit().putString(transferKey("request_id"), durableRequest)
                                    .putString(transferKey("uid"), uidText)
                                    .putString(transferKey("amount"), cents).commit()) {
                                error("无法保存请求号，未提交划转"); return;
                            }
                            // The balance is read again just before submitting, because the figure
                            // shown on this page may be out of date.
                            runIo(() -> {
                                BigDecimal available = new BigDecimal(transfers.availableBalance());
                                // Amounts are compared as BigDecimal, so no rounding occurs. An
                                // amount equal to the available balance is allowed. Returning null
                                // means nothing was submitted.
                                if (new BigDecimal(cents).compareTo(available) > 0) return null;
                                return transfers.submit(prepared);
                            }, receipt -> {
                                // These keys are removed only here, after the call returns a
                                // result. Until then a retry rebuilds the same request with the
                                // saved id.
                                getPreferences(MODE_PRIVATE).edit().remove(transferKey("request_id"))
                                        .remove(transferKey("uid")).remove(transferKey("amount")).commit();
                                if (receipt == null) { error("当前可用资产不足，未提交划转"); return; }
                                transferRecipient = null;
                                message("划转已入账 · #" + receipt.id);
                                navigate("transfer-records");
                            });
                        }).show();
            } catch (Exception exception) { error(exception.getMessage()); }
        });
    }

    private void transferRecordsPage() {
        title("划转记录");
        if (ledger.length() == 0) {
            note(body, "暂无划转记录");
            return;
        }
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject row = ledger.optJSONObject(i);
            if (row == null) continue;
            LinearLayout card = card();
            boolean outbound = "TRANSFER_OUT".equals(row.optString("change_type"));
            card.addView(label(outbound ? "划转支出" : "划转收入", 16, ink, true));
            card.addView(label((outbound ? "−" : "+") + UsdtFormat.display(row.optString("amount")) + " USDT", 22,
                    outbound ? (dark ? -27226 : -5161389) : (dark ? -8921668 : -15634600), true));
            note(card, displayTime(row.optString("created_at")) + " · 流水 #" + row.optInt("id"));
            // Outbound rows show the recipient UID and inbound rows show the sender UID.
            String counterparty = textValue(row, outbound ? "recipient_uid" : "sender_uid");
            detailLine(card, outbound ? "接收方UID" : "转出方UID", counterparty.isEmpty() ? "暂无记录" : counterparty,
                    !counterparty.isEmpty(), true);
        }
    }

    /**
     * Keys are scoped per user, so user_id 42 gives "transfer_42_uid". This throws when there is
     * no user or the id is not positive.
     */
    private String transferKey(String suffix) {
        if (user == null || user.optInt("user_id") <= 0) throw new IllegalStateException("账号身份未确认");
        return "transfer_" + user.optInt("user_id") + "_" + suffix;
    }

    private void pickLedgerDate(boolean start) {
        Calendar today = Calendar.getInstance();
        new DatePickerDialog(this, (view, year, month, day) -> {
            // The month from the picker is zero-based. Locale.US keeps the digits ASCII, and
            // padding makes month index 0 become "01".
            String value = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
            String nextStart = start ? value : ledgerStart, nextEnd = start ? ledgerEnd : value;
            // Fixed-width yyyy-MM-dd strings sort in date order, so a plain string compare is
            // enough. The check is skipped while either bound is empty.
            if (!nextStart.isEmpty() && !nextEnd.isEmpty() && nextStart.compareTo(nextEnd) > 0) { error("开始日期不能晚于结束日期"); return; }
            ledgerStart = nextStart; ledgerEnd = nextEnd; reloadFilteredLedger();
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void reloadFilteredLedger() {
        // This resets paging and totals and drops the "ledger" loaded mark, so refresh(true)
        // fetches page 1 again under the new filter.
        ledger = new JSONArray(); ledgerTotals = null; ledgerPage = 1; ledgerTotal = 0;
        loadedPages.remove("ledger"); refresh(true); render();
    }

    private String ledgerPath(int page) {
        String path = "/api/escrow/asset/logs?asset_type=deposit&per_page=50&page=" + page;
        // Only page 1 asks for the summary. Later pages just add rows.
        if (page == 1) path += "&include_summary=1";
        if ("订单".equals(ledgerFilter)) path += "&change_type=ORDER_RELEASE,ORDER_RECEIVE";
        else if ("利润".equals(ledgerFilter)) path += "&change_type=PROFIT,AGENT_PROFIT,GA_PROFIT";
        else if ("充提".equals(ledgerFilter)) path += "&change_type=DEPOSIT_IN,DEPOSIT_OUT";
        if (!ledgerStart.isEmpty()) path += "&date_from=" + ledgerStart;
        if (!ledgerEnd.isEmpty()) path += "&date_to=" + ledgerEnd;
        return path;
    }

    private void loadMoreLedger() {
        // This stops while a load is running or once every row is loaded. For example, page 2 with
        // total 100 gives 2 × 50 ≥ 100, so nothing more is fetched.
        if (loading || ledgerPage * 50 >= ledgerTotal) return;
        int nextPage = ledgerPage + 1;
        String path = ledgerPath(nextPage);
        runIo(() -> api.get(path).getJSONObject("data"), data -> {
            // The path is rebuilt when the data arrives. If the filter or dates changed in the
            // meantime, the page is discarded and the list is reloaded.
            if (!path.equals(ledgerPath(nextPage))) { refresh(true); return; }
            JSONArray rows = data.optJSONArray("list");
            if (rows == null) throw new IllegalStateException("流水格式错误");
            // A non-object entry is stored as null. The records page skips such rows.
            for (int i = 0; i < rows.length(); i++) ledger.put(rows.optJSONObject(i));
            ledgerPage = nextPage; ledgerTotal = data.optInt("total"); render();
        });
    }

    /** Compact order summary card with key metrics and a details action. */
    private void compactOrder(LinearLayout target, JSONObject order) {
        int id = order.optInt("id");
        int status = order.optInt("status");
        LinearLayout top = row();
        top.addView(label(order.optInt("orderType") == 1 ? "出售 USDT" : "购买 USDT", 16, ink, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        orderStatusPill(top, status);
        target.addView(top);
        gap(target, 11);
        LinearLayout metricsRow1 = row();
        LinearLayout metricsRow2 = row();
        orderMetric(metricsRow1, "USDT 数量", amount(order), true);
        orderMetric(metricsRow1, "交易金额", "¥" + textValue(order, "cnyAmount"), false);
        String rate = textValue(order, "baseRate");
        // When baseRate is missing, price is used instead, and "—" is shown if both are empty.
        if (rate.isEmpty()) rate = textValue(order, "price");
        orderMetric(metricsRow2, "成交汇率", rate.isEmpty() ? "—" : "¥" + rate, false);
        String payMethod = methodName(order.optString("payType"));
        orderMetric(metricsRow2, "支付方式", payMethod.isEmpty() ? "—" : payMethod, false);
        target.addView(metricsRow1);
        gap(target, 9);
        target.addView(metricsRow2);
        gap(target, 8);
        hairline(target);
        LinearLayout bottom = row();
        String createdAt = orderCreatedTime(order);
        bottom.addView(label(createdAt, 11, muted, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // orderDetail is cleared so the order page does not show an earlier order's detail.
        compactAction(bottom, "查看详情 ›", () -> { orderId = id; orderDetail = null; navigate("order"); });
        target.addView(bottom);
        // Open details from any non-button part of the complete order summary.
        target.setContentDescription("查看订单详情，创建时间 " + createdAt);
        target.setOnClickListener(v -> { orderId = id; orderDetail = null; navigate("order"); });
    }
}
