package com.zalretix.nativeapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Order screen for the merchant side of an escrow trade. Every order action re-reads the order
 * from the server before posting and again after it.
 */
public final class PilotActivity extends Activity {

    private boolean dark;
    private boolean loading;
    private int proofOrderId;
    private String proofUploadUrl;
    private int ink, muted, accent;

    private JSONObject orderDetail;
    private final EscrowApiClient api = new EscrowApiClient();

    /**
     * Result of one action round trip. latest is null when the final re-read failed, and problem
     * is null only when both the post and the re-read succeeded.
     */
    private static final class ActionResult {
        final JSONObject latest;
        final Exception problem;

        ActionResult(JSONObject latest, Exception problem) {
            this.latest = latest;
            this.problem = problem;
        }
    }

    /**
     * The order id is captured when the dialog is built. The confirm handler rejects the action if
     * orderDetail has since been replaced by a different order, so a release cannot hit an order
     * the user did not check.
     */
    private void confirmRelease(boolean earlyRelease) {
        JSONObject order = orderDetail;
        if (order == null) return;
        int orderId = order.optInt("id");

        EditText password = new EditText(this);
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        password.setHint("输入交易密码");
        password.setTextColor(ink); password.setHintTextColor(muted);
        password.setPadding(dp(14), dp(12), dp(14), dp(12));
        password.setBackground(background(dark ? -14012360 : -1183243, 11));

        LinearLayout content = vertical();
        content.addView(label("请逐项核实后再放币：", 15, ink, true)); gap(content, 10);
        String[] steps = {
            "付款人姓名必须与平台订单姓名一致；如不一致，请勿放币。",
            "请打开收款 APP，确认实际到账金额为 ¥" + textValue(orderDetail, "cnyAmount") + "，并与订单金额一致。",
            "确认资金已实际到账，不以短信或截图作为到账依据。"
        };
        for (int i = 0; i < steps.length; i++) {
            LinearLayout row = row(); row.setGravity(Gravity.TOP);
            TextView index = label((i + 1) + ".", 14, accent, true);
            row.addView(index, new LinearLayout.LayoutParams(dp(25), -2));
            TextView step = label(steps[i], 14, ink, false);
            step.setLineSpacing(dp(4), 1f); DialogParagraphs.format(step);
            row.addView(step, new LinearLayout.LayoutParams(0, -2, 1));
            content.addView(row); gap(content, 8);
        }
        gap(content, 8);
        content.addView(password, new LinearLayout.LayoutParams(-1, dp(52)));
        String title = "alipay".equals(orderDetail.optString("payType")) ? "支付宝" : "银行卡";
        new SurfaceDialog().setTitle(earlyRelease ? "确认" + title + "到账并提前放币" : "确认释放 USDT").setView(content)
            .setNegativeButton("返回核对", null)
            .setPositiveButton("确认收款并放币", (item, value) -> {
                // The field is cleared as soon as it is read, so the password does not stay in the
                // dialog after confirmation, whether or not it passes the check.
                String payPassword = password.getText().toString(); password.setText("");
                // Exactly six ASCII digits are accepted. Anything else stops here without a
                // request.
                if (!payPassword.matches("[0-9]{6}")) {
                    error("请输入 6 位交易密码");
                    return;
                }
                JSONObject current = orderDetail;
                if (current == null || current.optInt("id") != orderId) {
                    error("订单已切换，请重新核对");
                    return;
                }
                try {
                    JSONObject payload = new JSONObject().put("pay_password", payPassword);
                    if (earlyRelease) payload.put("early_release", true);
                    // Early release requires status 1 here, but submitOrderAction also lets an
                    // early release through when the server reports status 2 or 3. A normal
                    // release requires status 2.
                    submitOrderAction("release", earlyRelease ? 1 : 2, orderDetail.optInt("orderType"), payload);
                } catch (Exception ex) {
                    error("交易密码格式错误");
                }
            }).show();
    }

    /**
     * Marks a forex order as paid from one of the payer's own enabled cards. It only proceeds for
     * status 1 and orderType 2, which are enforced again in submitOrderAction.
     */
    private void confirmForexPayment() {
        if (loading || orderDetail == null) return;
        int orderId = orderDetail.optInt("id");
        JSONArray methods = orderDetail.optJSONArray("payerPaymentMethods");
        if (methods == null || methods.length() == 0) {
            error("未找到已启用的本人付款卡，请先在收款方式中配置并刷新订单");
            return;
        }
        // Options are built one per array index so that the picked index maps straight back into
        // methods. Null entries stay in the list as "不可用" and are refused when picked.
        String[] options = new String[methods.length()];
        for (int i = 0; i < methods.length(); i++) {
            JSONObject method = methods.optJSONObject(i);
            options[i] = method == null ? "不可用" : methodName(method.optString("type")) + " · "
                + method.optString("bankName") + " · " + maskAccount(method.optString("accountNo"));
        }
        new SurfaceDialog().setTitle("选择本人付款卡").setItems(options, (dialog, index) -> {
            JSONObject method = methods.optJSONObject(index);
            if (method == null || method.optInt("id") <= 0) {
                error("付款卡不可用");
                return;
            }
            new SurfaceDialog().setTitle("确认已付款")
                .setMessage("请确认已从所选本人付款卡实际转账，并核对收款人、收款账号和订单金额。提交后将通知对方处理。")
                .setNegativeButton("取消", null)
                .setPositiveButton("我已付款", (confirm, value) -> {
                    JSONObject current = orderDetail;
                    if (current == null || current.optInt("id") != orderId) {
                        error("订单已切换，请重新确认付款");
                        return;
                    }
                    try {
                        JSONObject payload = new JSONObject().put("payer_payment_method_id", method.optInt("id"));
                        String proof = proofUploadUrl;
                        // The uploaded proof is sent only if it was uploaded for this same order.
                        // A proof left over from another order is dropped.
                        if (proof != null && proofOrderId == orderId) payload.put("payment_proof", proof);
                        submitOrderAction("confirm-paid", 1, 2, payload);
                    } catch (Exception ex) {
                        error("付款信息格式错误");
                    }
                }).show();
        }).show();
    }

    /**
     * Values of 8 characters or fewer, and null, are fully hidden. Longer values keep the first
     * and last 4 characters, e.g. "6222021234567890" becomes "6222••••7890".
     */
    private static String maskAccount(String account) {
        return account == null || account.length() <= 8
            ? "••••"
            : account.substring(0, 4) + "••••" + account.substring(account.length() - 4);
    }

    // Re-reads the order before posting so the action is only sent while its state still matches.
    private void submitOrderAction(String action, int requiredStatus, int requiredOrderType, JSONObject fields) {
        if (loading || orderDetail == null) return;
        int orderId = orderDetail.optInt("id");
        if (orderId <= 0) { error("订单编号无效"); return; }
        runIo(() -> {
            JSONObject current = api.get("/api/escrow/order/" + orderId).getJSONObject("data");
            // A missing status becomes -1, which matches no required status.
            int status = current.optInt("status", -1);
            boolean earlyRelease = "release".equals(action) && fields.optBoolean("early_release");
            // && binds tighter than ||. Early release is the only case that widens the allowed
            // statuses.
            boolean statusAllowed = status == requiredStatus || earlyRelease && (status == 2 || status == 3);
            if (!current.optBoolean("isMerchant") || !statusAllowed || current.optInt("orderType", -1) != requiredOrderType) {
                return new ActionResult(current, new IllegalStateException("订单状态已改变，未提交操作"));
            }
            // An early release on an order the server already reports as status 3 is not posted
            // again. It returns without a problem, so the user sees the processed message.
            if (earlyRelease && status == 3) {
                return new ActionResult(current, null);
            }
            // Confirming payment is limited to orders whose source is "forex".
            if ("confirm-paid".equals(action)
                && !"forex".equals(current.optString("source"))) {
                return new ActionResult(current, new IllegalStateException("此订单不能由OTC商家确认付款"));
            }
            boolean releaseAllowed = earlyRelease || PilotOrderPolicy.canRelease(true, current.optInt("orderType"),
                status, current.optString("source"));
            if (("release".equals(action) || "dispute-not-paid".equals(action)) && !releaseAllowed) {
                return new ActionResult(current, new IllegalStateException("此订单不能由OTC商家放币或申诉"));
            }
            // A failed post is kept rather than thrown, so the order is still re-read and the
            // screen shows what the server actually holds.
            Exception actionError = null;
            try {
                api.post("/api/escrow/order/" + orderId + "/" + action, fields);
            } catch (Exception ex) {
                actionError = ex;
            }
            JSONObject latest = null;
            try { latest = api.get("/api/escrow/order/" + orderId).getJSONObject("data"); }
            catch (Exception ex) { if (actionError == null) actionError = ex; }
            return new ActionResult(latest, actionError);
        }, result -> {
            // latest can be null here. orderDetail then becomes null, and every action entry point
            // returns early until the order is loaded again.
            orderDetail = result.latest; render();
            if (result.problem != null) error("操作结果需核对：" + requestErrorMessage(result.problem) + " 请刷新订单后再决定是否继续。");
            else message("后台已处理，请核对最新订单状态");
        });
    }

    private static String methodName(String type) {
        // The literal text "null" counts as absent, since optString can return it for a JSON null.
        // Unknown types are shown as they are.
        if (type == null || type.isEmpty() || "null".equals(type)) return "";
        switch (type) {
            case "alipay": return "支付宝";
            case "bank": case "bank_card": return "银行卡";
            default: return type;
        }
    }

    private void paymentLine(LinearLayout root, String key, String value) { detailLine(root, key, value, true); }

    private void orderMetric(LinearLayout root, String title, String value, boolean primary) {
        LinearLayout metric = vertical();
        metric.addView(label(title, 11, muted, false));
        metric.addView(label(value, primary ? 17 : 14, primary ? accent : ink, true));
        root.addView(metric, new LinearLayout.LayoutParams(0, -2, 1));
    }

    private void orderStatusPill(LinearLayout head, int status) {
        int tint = statusColor(status);
        // Statuses other than 1, 2, 3 and 5 share the last, default surface colour.
        int surface = dark
            ? (status == 3 ? -15123661 : status == 1 ? -12570596 : status == 2 ? -15388092 : status == 5 ? -12377813 : -14276047)
            : (status == 3 ? -1839383 : status == 1 ? -398635 : status == 2 ? -2299148 : status == 5 ? -531994 : -2037779);
        TextView pill = label(statusName(status), 11, tint, false);
        pill.setPadding(dp(8), dp(5), dp(8), dp(5));
        pill.setBackground(background(surface, 6));
        head.addView(pill);
    }

    private void copyIcon(LinearLayout row, String name, String value) { copyIcon(row, name, value, false); }

    private void copyIcon(LinearLayout row, String name, String value,
                          boolean condensed) {
        // Blank values get no copy button at all. The condensed variant shrinks the touch target
        // from 44dp to 36dp.
        if (value == null || value.trim().isEmpty()) return;
        int size = dp(condensed ? 36 : 44);
        int inset = dp(condensed ? 10 : 11);
        ImageView copy = icon(R.drawable.ui_copy, condensed ? 16 : 21);
        copy.setPadding(inset, inset, inset, inset);
        row.addView(copy, new LinearLayout.LayoutParams(size, size));
        copy.setContentDescription("复制" + name);
        copy.setOnClickListener(item -> copyText(copy, name, value));
    }

    private void compactOrderNumberLine(LinearLayout metaRow, String label,
                                        String value) {
        LinearLayout line = row();
        line.setPadding(0, dp(5), 0, dp(5));
        fillCompactOrderNumberLine(line, label, value);
        metaRow.addView(line, new LinearLayout.LayoutParams(-1, -2));
    }

    private void fillCompactOrderNumberLine(LinearLayout line, String label,
                                            String value) {
        TextView name = label(label + "  ", 11, muted, false);
        name.setSingleLine(true); line.addView(name);
        TextView number = label(value, 11, ink, true);
        number.setSingleLine(true);
        // Middle ellipsis keeps both the start and the end of a long order number visible.
        number.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        number.setContentDescription(label + " " + value);
        line.addView(number, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView copy = icon(R.drawable.ui_copy, 16);
        copy.setPadding(dp(10), dp(10), dp(10), dp(10));
        copy.setContentDescription("复制" + label);
        line.addView(copy, new LinearLayout.LayoutParams(dp(36), dp(36)));
        copy.setOnClickListener(item -> copyText(copy, label, value));
    }

    /**
     * Any failure, including a missing clipboard service, ends in the same retry message. The
     * alpha dip is restored to 1 when its first animation ends.
     */
    private void copyText(View feedbackView, String name, String value) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard == null) throw new IllegalStateException("剪贴板不可用");
            clipboard.setPrimaryClip(ClipData.newPlainText(name, value));
            feedbackView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            feedbackView.animate().alpha(0.55f).setDuration(90).withEndAction(() ->
                feedbackView.animate().alpha(1f).setDuration(130).start()).start();
            message(name + "已复制");
        } catch (Exception ignored) {
            error("复制未完成，请重试");
        }
    }

    private void detailLine(LinearLayout root, String key, String value, boolean copy) {
        detailLine(root, key, value, copy, false);
    }

    private void detailLine(LinearLayout root, String key, String value,
                            boolean copy, boolean condensed) {
        // Empty, null and "null" values produce no row. The 交易哈希 key is laid out full width so the
        // whole hash can wrap.
        if (value == null || value.isEmpty() || "null".equals(value)) return;
        if ("交易哈希".equals(key)) {
            detailHashLine(root, key, value, copy);
            return;
        }
        LinearLayout line = row(); line.setPadding(0, dp(7), 0, dp(7));
        TextView label = label(key, 12, muted, false);
        line.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        TextView text = label(value, 13, ink, false);
        text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        text.setTextIsSelectable(true);
        line.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        if (copy) copyIcon(line, key, value, condensed);
        root.addView(line);
    }

    /**
     * value must not be null. An empty value shows a dash and gets no copy button. Text auto-sizes
     * between 9 and 13sp before it is ellipsized.
     */
    private void singleLinePaymentDetail(LinearLayout root, String key, String value) {
        LinearLayout line = row(); line.setPadding(0, dp(7), 0, dp(7));
        TextView label = label(key, 12, muted, false);
        label.setSingleLine(true); line.addView(label);
        TextView text = label(value.isEmpty() ? "—" : value, 13, ink, false);
        text.setSingleLine(true); text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); text.setTextIsSelectable(true);
        text.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        text.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = dp(8); line.addView(text, params);
        if (!value.isEmpty()) copyIcon(line, key, value);
        root.addView(line);
    }

    /**
     * address must not be null. An empty address shows a placeholder, and only a real address can
     * be copied.
     */
    private void depositAddressLine(LinearLayout root, String address) {
        LinearLayout line = row(); line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(7), 0, dp(7));
        TextView label = label("转出地址", 11, muted, false);
        line.addView(label);
        TextView text = label(address.isEmpty() ? "暂无链上转出地址" : address,
            10, ink, false);
        text.setTypeface(Typeface.MONOSPACE); text.setSingleLine(true);
        text.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        text.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1,
            TypedValue.COMPLEX_UNIT_SP);
        text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        text.setTextIsSelectable(true);
        text.setContentDescription("转出地址 " + (address.isEmpty() ? "暂无链上转出地址" : address));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = dp(8); line.addView(text, params);
        if (!address.isEmpty()) copyIcon(line, "转出地址", address);
        root.addView(line);
    }

    private void depositHashLine(LinearLayout root, String hash) {
        LinearLayout column = vertical(); column.setPadding(0, dp(7), 0, dp(7));
        column.addView(label("交易哈希", 11, muted, false));
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView value = label(hash, 11, ink, false);
        value.setTypeface(Typeface.MONOSPACE); value.setTextIsSelectable(true);
        value.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);
        line.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
        copyIcon(line, "交易哈希", hash); column.addView(line); root.addView(column);
    }

    private void detailHashLine(LinearLayout root, String key, String value, boolean copy) {
        LinearLayout column = vertical(); column.setPadding(0, dp(7), 0, dp(7));
        LinearLayout title = row();
        title.addView(label(key, 12, muted, false), new LinearLayout.LayoutParams(0, -2, 1));
        if (copy) copyIcon(title, key, value);
        column.addView(title);
        TextView hash = label(value, 13, ink, false);
        hash.setTypeface(Typeface.MONOSPACE); hash.setTextIsSelectable(true);
        hash.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);
        setJustification(hash, 2);
        column.addView(hash, new LinearLayout.LayoutParams(-1, -2)); root.addView(column,
            new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * value must not be null. The zero-width weighted spacer pushes the time to the right edge.
     */
    private void detailTimeLine(LinearLayout root, String key, String value) {
        if (value.isEmpty()) return;
        LinearLayout line = row(); line.setPadding(0, dp(7), 0, dp(7));
        line.addView(label(key, 12, muted, false));
        line.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView text = label(value, 13, ink, false);
        text.setSingleLine(true);
        text.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        text.setTypeface(Typeface.MONOSPACE); text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        line.addView(text, new LinearLayout.LayoutParams(-2, -2));
        root.addView(line, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * merchantUsdtAmount is preferred. When it is missing, empty or "null", usdtAmount is used,
     * defaulting to "0".
     */
    private String amount(JSONObject order) {
        String merchant = order.optString("merchantUsdtAmount", "");
        String value = merchant.isEmpty() || "null".equals(merchant) ? order.optString("usdtAmount", "0") : merchant;
        return UsdtFormat.display(value);
    }
}
