package com.zalretix.nativeapp;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private static final String VIP_PRICE_CHANGED = "报价已更新，请重新确认";

    private final EscrowApiClient api = new EscrowApiClient();
    private final ExecutorService readWorker = Executors.newFixedThreadPool(2);
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private int accent;
    private LinearLayout body;
    private boolean dark;
    private volatile int generation;
    private int ink;
    private int muted;
    private JSONObject ledgerTotals;
    private JSONObject merchant;
    private JSONObject switchState;
    private int unreadCount;
    private View unreadDot;

    private JSONArray vipListings = new JSONArray();
    private boolean vipListingsReady;
    private boolean vipMoreListings;
    private boolean vipOrdersReady;
    private JSONObject vipEdit;
    private JSONObject vipMarket;
    private JSONObject vipOffer;
    private JSONObject vipOrder;
    private JSONArray vipBuyerAccounts = new JSONArray();

    private int vipListingPage = 1;

    /** Outcome of a VIP order attempt: the created order, or the refreshed market when the price moved. */
    private static final class ActionResult {
        final JSONObject latest;
        final Exception problem;

        ActionResult(JSONObject latest, Exception problem) {
            this.latest = latest;
            this.problem = problem;
        }
    }

    private void refreshUnreadCount() {
        int requested = generation;
        readWorker.execute(() -> {
            if (requested != generation) return;
            try {
                int total = api.get("/api/user/myNotifiablesCount").getJSONObject("data").optInt("total", 0);
                uiHandler.post(() -> {
                    if (isDestroyed() || isFinishing() || requested != generation) return;
                    unreadCount = total;
                    View dot = unreadDot;
                    if (dot != null) dot.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
                });
            } catch (Exception ignored) {
                // The unread badge is best effort; a failed read keeps the current state.
            }
        });
    }

    private String vipSummaryAmount(String key) {
        JSONObject totals = ledgerTotals;
        if (totals != null && !totals.isNull(key)) return UsdtFormat.display(ledgerTotals.optString(key));
        return "—";
    }

    private boolean canUseOtc() {
        JSONObject current = merchant;
        return current == null || current.optBoolean("otcRole", true);
    }

    private boolean canSellVip() {
        JSONObject current = merchant;
        return current != null && current.optBoolean("vipSeller");
    }

    private JSONArray vipItems(JSONObject page) {
        JSONArray items = page.optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    private JSONArray appendVip(JSONArray target, JSONArray extra) {
        for (int i = 0; i < extra.length(); i++) target.put(extra.optJSONObject(i));
        return target;
    }

    /** Reads every page of the VIP market and returns the first page holding all items. */
    private JSONObject readVipMarket() throws Exception {
        JSONObject first = api.get("/api/escrow/merchant/vip/market?page=1").getJSONObject("data");
        JSONArray items = vipItems(first);
        int nextPage = 2;
        JSONObject page = first;
        while (page.optBoolean("hasMore")) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            page = api.get("/api/escrow/merchant/vip/market?page=" + nextPage).getJSONObject("data");
            appendVip(items, vipItems(page));
            nextPage++;
        }
        return first.put("items", items);
    }

    private TextView vipMetric(LinearLayout parent, String caption, String value) {
        gap(parent, 8);
        parent.addView(label(caption, 12, muted, false));
        TextView metric = label(value, 21, accent, true);
        parent.addView(metric);
        return metric;
    }

    private void vipMarketSection() {
        LinearLayout header = row();
        header.setPadding(0, dp(14), 0, dp(6));
        header.addView(label("VIP 尊享区", 17, ink, true));
        body.addView(header);
        JSONObject market = vipMarket;
        if (market == null) return;
        JSONArray offers = vipItems(market);
        if (!vipMarket.optBoolean("eligible")) note(body, "累计完成 10 笔普通出售订单后可购买");
        if (offers.length() == 0) note(body, "暂无商行出售挂单");
        for (int index = 0; index < offers.length(); index++) {
            JSONObject offer = offers.optJSONObject(index);
            if (offer == null) continue;
            if (index > 0) hairline(body);
            LinearLayout entry = vertical();
            entry.setPadding(0, dp(8), 0, dp(9));
            body.addView(entry);

            LinearLayout heading = row();
            heading.addView(label(offer.optString("name"), 15, ink, true),
                    new LinearLayout.LayoutParams(0, -2, 1f));
            JSONArray methods = offer.optJSONArray("methods");
            if (methods != null) {
                for (int method = 0; method < methods.length(); method++) {
                    String type = methods.optString(method);
                    if ("bank".equals(type) || "alipay".equals(type)) {
                        paymentBadge(heading, vipMethodName(type), true);
                    }
                }
            }
            entry.addView(heading);

            LinearLayout details = row();
            details.setGravity(Gravity.BOTTOM);
            LinearLayout figures = vertical();
            details.addView(figures, new LinearLayout.LayoutParams(0, -2, 1f));
            String quoted = textValue(offer, "price");
            TextView price = label(quoted.isEmpty() ? "报价暂不可用" : quoted, 22, accent, true);
            if (!quoted.isEmpty()) price.setContentDescription("单价 " + quoted);
            figures.addView(price);
            figures.addView(label("可用 " + offer.optString("availableUsdt") + " USDT", 12, muted, false));
            figures.addView(label("限额 " + offer.optString("minCny") + " – "
                    + offer.optString("maxCny") + " CNY", 12, muted, false));

            LinearLayout actions = vertical();
            actions.setGravity(Gravity.END);
            LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(-2, -2);
            actionLayout.leftMargin = dp(10);
            details.addView(actions, actionLayout);
            Button buy = button(actions, "购买", true,
                    () -> runIo(() -> api.get("/api/escrow/user-payment/my-list").getJSONArray("data"), accounts -> {
                        vipOffer = offer;
                        vipBuyerAccounts = accounts;
                        navigate("vip-buy");
                    }));
            buy.setLayoutParams(new LinearLayout.LayoutParams(dp(62), dp(44)));
            buy.setMinHeight(dp(44));
            buy.setTextSize(13f);
            buy.setTextColor(accent);
            buy.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            buy.setBackground(new InsetDrawable(background(dark ? 0xff1c3748 : 0xffdcecf5, 9), 0, dp(7), 0, dp(7)));
            buy.setPadding(0, 0, 0, 0);
            buy.setGravity(Gravity.CENTER);
            buy.setMaxLines(1);
            buy.setEnabled(vipMarket.optBoolean("eligible") && !quoted.isEmpty());
            buy.setAlpha(buy.isEnabled() ? 1f : 0.45f);
            entry.addView(details);
        }
    }

    private static String vipMethodName(String method) {
        return "alipay".equals(method) ? "支付宝" : "银行卡";
    }

    private EditText vipMoneyField(LinearLayout parent, String caption, String value) {
        EditText input = field(parent, caption, false);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(value);
        return input;
    }

    private void vipBuyPage() {
        title("购买 USDT");
        JSONObject offer = vipOffer;
        if (offer == null) return;
        JSONArray methods = offer.optJSONArray("methods");
        if (methods == null || methods.length() == 0) return;

        LinearLayout panel = card();
        TextView price = vipMetric(panel, offer.optString("name"), offer.optString("price"));
        note(panel, "单笔限额 " + offer.optString("minCny") + " – " + offer.optString("maxCny") + " CNY");

        LinearLayout amounts = row();
        amounts.setGravity(Gravity.TOP);
        LinearLayout cnyAmount = vertical();
        LinearLayout grossAmount = vertical();
        LinearLayout.LayoutParams amountLayout = new LinearLayout.LayoutParams(0, -2, 1f);
        amountLayout.rightMargin = dp(10);
        amounts.addView(cnyAmount, amountLayout);
        amounts.addView(grossAmount, new LinearLayout.LayoutParams(0, -2, 1f));
        panel.addView(amounts);

        EditText cny = vipMoneyField(cnyAmount, "金额（CNY）", "");
        cny.setHint("0.00");
        EditText gross = field(grossAmount, "数量（USDT）", false);
        gross.setFocusable(false);
        gross.setCursorVisible(false);
        gross.setHint("—");
        // The USDT quantity follows the CNY amount at the offered price.
        cny.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                try {
                    BigDecimal total = new BigDecimal(text.toString()).divide(
                            new BigDecimal(offer.optString("price")), 4, RoundingMode.DOWN);
                    gross.setText(total.toPlainString());
                } catch (RuntimeException ignored) {
                    gross.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
        });

        int[] selectedMethod = {0};
        int[] selectedAccount = {0};
        LinearLayout payer = vertical();
        if (methods.length() > 1) {
            String[] labels = new String[methods.length()];
            int[] values = new int[methods.length()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = vipMethodName(methods.optString(i));
                values[i] = i;
            }
            choiceField(panel, "付款方式", labels, selectedMethod, values,
                    () -> vipPayerChoices(payer, methods.optString(selectedMethod[0]), selectedAccount));
        }
        panel.addView(payer);
        vipPayerChoices(payer, methods.optString(selectedMethod[0]), selectedAccount);

        button(body, "确认购买", true, () -> {
            String amount = cny.getText().toString().trim();
            int buyerAccount = selectedAccount[0];
            if (amount.isEmpty() || buyerAccount == 0) { error("请输入金额并选择付款账户"); return; }
            String method = methods.optString(selectedMethod[0]);
            runIo(() -> {
                try {
                    JSONObject order = api.post("/api/escrow/merchant/vip/orders", new JSONObject()
                        .put("listingId", offer.optInt("id"))
                        .put("cnyAmount", amount)
                        .put("price", offer.optString("price"))
                        .put("paymentMethod", method)
                        .put("buyerPaymentId", buyerAccount)).getJSONObject("data");
                    return new ActionResult(order, null);
                } catch (EscrowApiClient.BusinessException failure) {
                    if (!VIP_PRICE_CHANGED.equals(failure.getMessage())) throw failure;
                    return new ActionResult(readVipMarket(), failure);
                }
            }, result -> {
                if (result.problem != null) {
                    vipMarket = result.latest;
                    JSONArray listings = vipItems(vipMarket);
                    String latest = "";
                    for (int i = 0; i < listings.length(); i++) {
                        JSONObject listing = listings.optJSONObject(i);
                        if (listing != null && listing.optInt("id") == offer.optInt("id")) {
                            latest = textValue(listing, "price");
                            break;
                        }
                    }
                    if (latest.isEmpty()) {
                        navigate("home");
                        error("该挂单的报价暂不可用");
                        return;
                    }
                    try {
                        offer.put("price", latest);
                    } catch (JSONException e) {
                        throw new IllegalStateException("报价更新失败", e);
                    }
                    price.setText(latest);
                    cny.setText(amount);
                    cny.setSelection(cny.length());
                    message("报价已更新，请核对后重新确认");
                    return;
                }
                vipOrdersReady = false;
                vipOrder = result.latest;
                navigate("vip-order");
            });
        });

        LinearLayout tips = card();
        tips.setBackground(background(dark ? 0xff382e1d : 0xfffff5d6, 16));
        tips.addView(label("温馨提示：", 14, ink, true));
        note(tips, "1. 请务必使用您本人实名的付款账户，否则有可能导致交易失败；\n2. 请在倒计时结束前完成付款；\n3. 付款后请及时点击“我已付款”按钮。");
    }

    private void vipPayerChoices(LinearLayout parent, String method, int[] selected) {
        parent.removeAllViews();
        selected[0] = 0;
        String type = "bank".equals(method) ? "bank_card" : method;
        ArrayList<JSONObject> choices = new ArrayList<>();
        for (int i = 0; i < vipBuyerAccounts.length(); i++) {
            JSONObject account = vipBuyerAccounts.optJSONObject(i);
            if (account == null || !type.equals(account.optString("payType"))
                    || account.optInt("id") <= 0 || textValue(account, "cardNo").isEmpty()) continue;
            choices.add(account);
        }
        gap(parent, 12);
        parent.addView(label("付款账户", 14, ink, true));
        if (choices.isEmpty()) {
            note(parent, "请先在收款方式中添加本人" + vipMethodName(method) + "账户");
            return;
        }
        String[] labels = new String[choices.size()];
        int[] values = new int[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            JSONObject account = choices.get(i);
            String number = textValue(account, "cardNo");
            String bank = textValue(account, "bankName");
            if (!"bank".equals(method) || bank.isEmpty()) bank = vipMethodName(method);
            labels[i] = bank + " · " + maskVipPayerAccount(number);
            values[i] = account.optInt("id");
        }
        selected[0] = values[0];
        choiceField(parent, "付款账户", labels, selected, values, () -> {});
    }

    private static String maskVipPayerAccount(String number) {
        if (number.codePointCount(0, number.length()) <= 6) return "*****";
        int prefix = number.offsetByCodePoints(0, 3);
        int suffix = number.offsetByCodePoints(number.length(), -3);
        return number.substring(0, prefix) + "*****" + number.substring(suffix);
    }

    private void loadVipListings(int targetPage) {
        runBackgroundIo(() -> api.get("/api/escrow/merchant/vip/listings?page=" + targetPage).getJSONObject("data"), page -> {
            vipListings = targetPage == 1 ? vipItems(page) : appendVip(vipListings, vipItems(page));
            vipListingsReady = true;
            vipListingPage = targetPage;
            vipMoreListings = page.optBoolean("hasMore");
            renderKeepingScroll();
        });
    }

    private void vipListingCards() {
        if (!vipListingsReady) return;
        for (int index = 0; index < vipListings.length(); index++) {
            JSONObject listing = vipListings.optJSONObject(index);
            if (listing == null) continue;
            LinearLayout row = listingRow();
            int listingId = listing.optInt("id");
            boolean checked = listing.optBoolean("active")
                    && (switchState == null || switchState.optInt("status") == 1);
            Switch power = listingCardHeader(row, "商行出售 USDT", "商行挂单 " + listingId,
                    checked,
                    () -> { vipEdit = listing; navigate("vip-listing"); },
                    () -> deleteVipListing(listingId));
            power.setOnClickListener(v -> {
                boolean desired = power.isChecked();
                power.setChecked(checked);
                runIo(() -> api.post("/api/escrow/merchant/vip/listings/" + listingId + "/status",
                        new JSONObject().put("active", desired)).getJSONObject("data"), updated -> {
                    for (int i = 0; i < vipListings.length(); i++) {
                        JSONObject current = vipListings.optJSONObject(i);
                        if (current != null && current.optInt("id") == updated.optInt("id")) {
                            try { vipListings.put(i, updated); } catch (JSONException e) { throw new IllegalStateException(e); }
                            break;
                        }
                    }
                    vipMarket = null;
                    renderKeepingScroll();
                });
            });
            listingAmounts(row, listing.optString("minCny") + " – " + listing.optString("maxCny") + " CNY",
                    "可售余额", textValue(listing, "availableUsdt").isEmpty() ? "—" : safeAmount(textValue(listing, "availableUsdt")));
            JSONArray methods = listing.optJSONArray("methods");
            boolean bank = false, alipay = false;
            if (methods != null) {
                for (int method = 0; method < methods.length(); method++) {
                    String type = methods.optString(method);
                    bank |= "bank".equals(type);
                    alipay |= "alipay".equals(type);
                }
            }
            listingPaymentBadges(row, bank, alipay);
            hairline(body);
        }
        if (vipMoreListings) button(body, "加载更多商行挂单", false, () -> loadVipListings(vipListingPage + 1));
    }

    private void deleteVipListing(int listingId) {
        if (listingId <= 0) {
            error("挂单编号无效");
            return;
        }
        runIo(() -> api.delete("/api/escrow/merchant/vip/listings/" + listingId), ignored -> {
            for (int index = 0; index < vipListings.length(); index++) {
                JSONObject current = vipListings.optJSONObject(index);
                if (current != null && current.optInt("id") == listingId) {
                    vipListings.remove(index);
                    break;
                }
            }
            vipMarket = null;
            vipMoreListings = false;
            renderKeepingScroll();
            loadVipListings(1);
        });
    }
}
