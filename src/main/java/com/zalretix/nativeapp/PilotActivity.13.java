package com.zalretix.nativeapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private final EscrowApiClient api = new EscrowApiClient();
    private LinearLayout body;
    private String page = "login";
    private boolean loading;
    private boolean hideAmounts;
    private JSONObject merchant;
    private JSONArray payments = new JSONArray();
    private JSONObject selectedPayment;
    private JSONObject vipEdit;
    private Consumer<Uri> pendingAlipayQrSelection;
    private boolean dark;
    private int ink;
    private int muted;
    private int line;
    private int surface;
    private int accent;

    private void listingCreatePage() {
        title("发布挂单");
        // The one-element array lets the lambdas below change the listing type. It starts at 2,
        // which is "出售" in the value list.
        LinearLayout left = body; int[] type = {2};
        LinearLayout fixed = vertical();
        fixed.setPadding(dp(16), 0, dp(16), 0);
        fixed.setBackground(background(surface, 14));
        // The masked text takes priority. Otherwise an empty or missing deposit amount, including
        // a null merchant, shows "—" instead of a formatted amount.
        detailLine(fixed, "总资产", hideAmounts ? "••••••" : (merchant == null ? "" : textValue(merchant, "depositAmount")).isEmpty() ? "—" : safeAmount(textValue(merchant, "depositAmount")) + " USDT", false);
        // Labels and codes are parallel arrays: 2 is sell, 1 is buy and 3 is the 商行 sale. Code 3
        // is offered only when canSellVip() holds.
        choiceField(left, "挂单类型", canSellVip() ? new String[]{"出售", "购买", "商行出售"} : new String[]{"出售", "购买"}, type, canSellVip() ? new int[]{2, 1, 3} : new int[]{2, 1}, () -> {
            // Choosing 3 leaves this form for the separate VIP listing page. The asset summary is
            // shown only for a sell listing (2).
            if (type[0] == 3) { vipEdit = null; navigate("vip-listing"); return; }
            fixed.setVisibility(type[0] == 2 ? android.view.View.VISIBLE : android.view.View.GONE);
        });
        left.addView(fixed, new LinearLayout.LayoutParams(-1, -2));
        ((LinearLayout.LayoutParams) fixed.getLayoutParams()).topMargin = dp(8);
        // Bank card starts checked whenever it is enabled. Alipay always starts unchecked.
        CheckBox bank = new CheckBox(this); bank.setText("银行卡"); bank.setTextColor(ink); bank.setEnabled(hasPayment("bank_card")); bank.setChecked(bank.isEnabled()); left.addView(bank);
        CheckBox alipay = new CheckBox(this); alipay.setText("支付宝"); alipay.setTextColor(ink); alipay.setEnabled(hasPayment("alipay")); left.addView(alipay);
        if (!bank.isEnabled() && !alipay.isEnabled()) note(left, "请先配置并启用收款方式");
        EditText min = field(left, "最小数量 USDT", false); min.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        min.setText(merchant == null ? "10" : merchant.optString("minOrderAmount", "10"));
        EditText max = field(left, "最大数量 USDT", false); max.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        button(left, "创建挂单", true, () -> {
            String bankMethod = bank.isChecked() ? "bank" : "";
            // The result is a comma-separated list: "bank", "alipay" or "bank,alipay". Note that
            // the bank token here is "bank", not the payType "bank_card".
            String methods = bankMethod + (alipay.isChecked() ? (bankMethod.isEmpty() ? "alipay" : ",alipay") : "");
            if (methods.isEmpty()) { error("请选择已启用的收款方式"); return; }
            String minAmount = min.getText().toString().trim(), maxAmount = max.getText().toString().trim();
            // Any parse failure from UsdtFormat.input aborts creation and shows the exception's
            // message.
            try { if (UsdtFormat.input(minAmount).compareTo(UsdtFormat.input(maxAmount)) > 0) { error("最低数量不能大于最高数量"); return; } }
            catch (Exception exception) { error(exception.getMessage()); return; }
            // The type is copied to a local before the background task, so a later dropdown change
            // cannot alter the request.
            int listingType = type[0];
            runIo(() -> {
                // The rate is fetched at submit time, not when the page opens. A missing baseRate
                // gives an empty string, and the BigDecimal constructor throws on it, so no
                // listing is posted.
                BigDecimal rate = new BigDecimal(api.get("/api/escrow/rate/current").getJSONObject("data").optString("baseRate"));
                if (rate.signum() <= 0) throw new IllegalStateException("平台基础汇率不可用，未创建挂单");
                // The price is the base rate rounded HALF_UP to 4 places, e.g. 7.12345 becomes
                // "7.1235". toPlainString keeps it out of exponent notation.
                return api.post("/api/escrow/merchant/listing/create", new JSONObject().put("type", listingType).put("payment_method", methods)
                        .put("price", rate.setScale(4, RoundingMode.HALF_UP).toPlainString()).put("min_amount", minAmount).put("max_amount", maxAmount));
            }, ignored -> navigate("listings"));
        });
    }
    private void choiceField(LinearLayout parent, String description, String[] labels, int[] selected, int[] values, Runnable changed) {
        LinearLayout control = row(); control.setPadding(dp(16), dp(14), dp(16), dp(14));
        control.setMinimumHeight(dp(56));
        GradientDrawable background = background(surface, 14); background.setStroke(dp(1), line);
        control.setBackground(background);
        // If no code matches selected[0], the first label is shown.
        int selectedIndex = 0; for (int index = 0; index < values.length; ++index) if (values[index] == selected[0]) selectedIndex = index;
        TextView selectedText = label(labels[selectedIndex], 16, ink, true);
        control.addView(selectedText, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView icon = icon(R.drawable.ui_chevron_down, 20);
        control.addView(icon);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8); parent.addView(control, params);
        control.setContentDescription("选择" + description);
        // The index is recomputed on every click because selected[0] may have changed since the
        // field was built.
        control.setOnClickListener(ignored -> { int current = 0; for (int index = 0; index < values.length; ++index) if (values[index] == selected[0]) current = index; new SurfaceDialog().setTitle("选择" + description).setSingleChoiceItems(labels, current, (dialog, index) -> { selected[0] = values[index]; selectedText.setText(labels[index]); changed.run(); }).show(); });
    }
    /**
     * Only entries with status 1 count, so disabled payment methods cannot be chosen for a
     * listing.
     */
    private boolean hasPayment(String type) { for (int index = 0; index < payments.length(); ++index) { JSONObject item = payments.optJSONObject(index); if (item != null && item.optInt("status") == 1 && type.equals(item.optString("payType"))) return true; } return false; }

    private void paymentMethodsPage() { LinearLayout header = row(); header.addView(label("收款方式", 22, ink, true), new LinearLayout.LayoutParams(0, -2, 1)); compactAction(header, "＋ 添加", () -> { selectedPayment = null; navigate("payment-add"); }); body.addView(header);
        for (int index = 0; index < payments.length(); ++index) { JSONObject payment = payments.optJSONObject(index); if (payment == null) continue; int id = payment.optInt("id"); LinearLayout card = card(); LinearLayout top = row();
            String type = payment.optString("payType"); String title = "bank_card".equals(type) ? "银行卡" : "alipay".equals(type) ? "支付宝" : "其他收款方式"; boolean paymentDefault = payment.optInt("isDefault") == 1;
            top.addView(label(title + (paymentDefault ? "  ·  默认" : ""), 17, ink, true), new LinearLayout.LayoutParams(0, -2, 1));
            ImageView delete = icon(R.drawable.ui_trash, 19); delete.setColorFilter(0xffca5060); delete.setPadding(dp(9), dp(9), dp(9), dp(9));
            delete.setContentDescription("删除收款方式 " + id); top.addView(delete, new LinearLayout.LayoutParams(dp(42), dp(42))); delete.setOnClickListener(ignored -> new SurfaceDialog().setTitle("删除收款方式").setMessage("删除后，该账户将不能再用于新订单。已经创建的订单仍按后台保存的信息处理。").setNegativeButton("取消", null).setPositiveButton("删除", (dialog, which) -> updatePayment(id, "delete", null)).show());
            // The switch is disabled until the request completes. It is re-enabled here only when
            // building the request body throws; otherwise refresh() rebuilds the page.
            Switch status = new Switch(this); status.setChecked(payment.optInt("status") == 1); status.setContentDescription("收款方式开关 " + id); top.addView(status); status.setOnCheckedChangeListener((ignored, checked) -> { status.setEnabled(false); try { updatePayment(id, "update", new JSONObject().put("status", checked ? 1 : 0)); } catch (Exception ignored2) { status.setEnabled(true); error("收款方式状态无效"); } });
            card.addView(top); note(card, textValue(payment, "bankName") + (textValue(payment, "bankName").isEmpty() ? "" : " · ") + textValue(payment, "cardNo")); note(card, "实名：" + textValue(payment, "realName")); if (!textValue(payment, "openBank").isEmpty()) note(card, "开户行：" + textValue(payment, "openBank"));
            LinearLayout actions = row(); TextView edit = label("编辑账户", 13, accent, true); edit.setPadding(0, dp(8), dp(16), dp(8)); actions.addView(edit); edit.setOnClickListener(ignored -> { selectedPayment = payment; navigate("payment-edit"); });
            // "设为默认" appears only for an enabled method that is not already the default.
            if (payment.optInt("status") == 1 && payment.optInt("isDefault") != 1) { TextView def = label("设为默认", 13, accent, true); def.setPadding(dp(12), dp(8), dp(12), dp(8)); actions.addView(def); def.setOnClickListener(ignored -> updatePayment(id, "default", null)); }
            card.addView(actions); } }

    /**
     * The edit page needs a selected payment. Without one it returns to the list.
     */
    private void paymentFormPage() { boolean edit = "payment-edit".equals(page); if (edit && selectedPayment == null) { navigate("payment-methods"); return; }
        title(edit ? "编辑收款方式" : "添加收款方式");
        LinearLayout card = card(); final String[] type = {edit ? selectedPayment.optString("payType") : "bank_card"};
        if (!edit) {
            LinearLayout choices = row(); TextView bank = label("银行卡", 15, accent, true), zfb = label("支付宝", 15, muted, true); bank.setGravity(Gravity.CENTER); zfb.setGravity(Gravity.CENTER); bank.setPadding(dp(10), dp(13), dp(10), dp(13)); zfb.setPadding(dp(10), dp(13), dp(10), dp(13)); choices.addView(bank, new LinearLayout.LayoutParams(0, -2, 1)); choices.addView(zfb, new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(choices);
            bank.setOnClickListener(ignored -> selectPaymentType(type, "bank_card", bank, zfb)); zfb.setOnClickListener(ignored -> selectPaymentType(type, "alipay", bank, zfb)); selectPaymentType(type, type[0], bank, zfb); } else note(card, "bank_card".equals(type[0]) ? "银行卡" : "支付宝");
        note(card, "账户资料请与本人实名认证一致。");
        EditText bankName = field(card, "银行名称", false); EditText bankNo = field(card, "银行卡号", false); EditText openBank = field(card, "开户支行（选填）", false);
        if (edit) { bankName.setText(textValue(selectedPayment, "bankName")); bankNo.setText(textValue(selectedPayment, "cardNo")); openBank.setText(textValue(selectedPayment, "openBank")); }
        LinearLayout zfbBlock = vertical(); zfbBlock.addView(label("支付宝收款码（选填）", 14, ink, true));
        boolean existingQr = edit && !textValue(selectedPayment, "codeImg").isEmpty();
        Uri[] pickedQr = new Uri[1]; boolean[] removeQr = {false};
        TextView qrStatus = label(existingQr ? "已保存收款码" : "尚未选择图片", 12, muted, false); zfbBlock.addView(qrStatus);
        // Only one picker may be pending at a time. The callback ignores a result that arrives
        // after the form is detached. If the picker cannot be started, the pending callback is
        // cleared so a later tap works again.
        LinearLayout qrActions = row(); compactAction(qrActions, "选择图片", () -> { if (loading || pendingAlipayQrSelection != null) return; pendingAlipayQrSelection = uri -> { if (!zfbBlock.isAttachedToWindow()) return; pickedQr[0] = uri; removeQr[0] = false; qrStatus.setText("已选择图片，保存后生效"); }; try { Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); picker.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(Intent.createChooser(picker, "选择支付宝收款码"), 6413); } catch (Exception exception) { pendingAlipayQrSelection = null; error("无法打开相册"); } });
        boolean hadExistingQr = existingQr;
        // Removal flags a server-side delete only when a QR was already saved. Otherwise it just
        // discards the unsaved pick.
        compactAction(qrActions, "移除图片", () -> { pickedQr[0] = null; removeQr[0] = hadExistingQr; qrStatus.setText(hadExistingQr ? "将在保存后移除收款码" : "尚未选择图片"); }); zfbBlock.addView(qrActions); card.addView(zfbBlock);
        // This assumes field() adds a label view directly before each EditText, so index - 1 is
        // that field's label.
        Runnable refreshForm = () -> { boolean bankSelected = "bank_card".equals(type[0]); bankName.setVisibility(bankSelected ? android.view.View.VISIBLE : android.view.View.GONE); openBank.setVisibility(bankSelected ? android.view.View.VISIBLE : android.view.View.GONE); zfbBlock.setVisibility("alipay".equals(type[0]) ? android.view.View.VISIBLE : android.view.View.GONE); card.getChildAt(card.indexOfChild(bankName) - 1).setVisibility(bankSelected ? android.view.View.VISIBLE : android.view.View.GONE); card.getChildAt(card.indexOfChild(openBank) - 1).setVisibility(bankSelected ? android.view.View.VISIBLE : android.view.View.GONE); ((TextView) card.getChildAt(card.indexOfChild(bankNo) - 1)).setText(bankSelected ? "银行卡号" : "支付宝账号"); bankNo.setHint(bankSelected ? "银行卡号" : "支付宝账号"); };
        // Child 0 of the card is the type chooser only in add mode, since edit mode adds a note
        // there instead.
        if (!edit) { LinearLayout choices = (LinearLayout) card.getChildAt(0); choices.getChildAt(0).setOnClickListener(ignored -> { selectPaymentType(type, "bank_card", (TextView) choices.getChildAt(0), (TextView) choices.getChildAt(1)); refreshForm.run(); }); choices.getChildAt(1).setOnClickListener(ignored -> { selectPaymentType(type, "alipay", (TextView) choices.getChildAt(0), (TextView) choices.getChildAt(1)); refreshForm.run(); }); }
        refreshForm.run(); button(card, edit ? "保存收款方式" : "添加收款方式", true, () -> { String number = bankNo.getText().toString().trim(), name = bankName.getText().toString().trim(), branch = openBank.getText().toString().trim();
            // Limits are 50 characters for the account number and 100 each for bank name and
            // branch.
            if (number.isEmpty() || ("bank_card".equals(type[0]) && name.isEmpty())) { error("请填写完整的收款账户信息"); return; } if (number.length() > 50 || name.length() > 100 || branch.length() > 100) { error("收款账户信息超出长度限制"); return; } try {
            // pay_type is sent only when adding, so editing never changes a method's type.
            JSONObject params = new JSONObject().put("card_no", number); if ("bank_card".equals(type[0])) params.put("bank_name", name).put("open_bank", branch); if (!edit) params.put("pay_type", type[0]); int paymentId = edit ? selectedPayment.optInt("id") : 0;
            // QR upload and delete apply only to Alipay. The values are captured before going off
            // the UI thread.
            boolean uploadQr = "alipay".equals(type[0]) && pickedQr[0] != null, deleteQr = "alipay".equals(type[0]) && removeQr[0]; Uri qrToUpload = uploadQr ? pickedQr[0] : null;
            // Decoding bounds only reads the image header to get its MIME type, without building a
            // bitmap. An explicit JSON null asks the server to clear the saved code.
            runIo(() -> { if (uploadQr) { byte[] image = readSelectedImage(qrToUpload); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(image, 0, image.length, bounds); params.put("code_img", api.uploadAlipayQr(image, bounds.outMimeType)); }
            else if (deleteQr) params.put("code_img", JSONObject.NULL); return edit ? api.put("/api/escrow/user-payment/" + paymentId, params) : api.post("/api/escrow/user-payment/add", params); }, ignored -> { selectedPayment = null; navigate("payment-methods"); });
        } catch (Exception exception) { error("收款账户信息无效"); } }); }

    /**
     * The function stores the choice in type[0] and highlights the chosen label while muting the
     * other one.
     */
    private void selectPaymentType(String[] type, String value, TextView bank, TextView alipay) {
        type[0] = value; boolean bankSelected = "bank_card".equals(value);
        bank.setTextColor(bankSelected ? accent : muted); alipay.setTextColor(bankSelected ? muted : accent);
        bank.setBackground(background(bankSelected ? (dark ? 0xff173349 : 0xffdeebf3) : surface, 10)); alipay.setBackground(background(bankSelected ? surface : (dark ? 0xff173349 : 0xffdeebf3), 10));
    }

    /**
     * Ids of 0 or less are rejected before any request. Missing ids arrive here as 0 from optInt.
     */
    private void updatePayment(int id, String operation, JSONObject request) { if (id <= 0) { error("收款方式编号无效"); return; }
        // "delete" and "default" have their own endpoints. Any other operation is sent as a PUT
        // with the request body.
        runIo(() -> { String path = "/api/escrow/user-payment/" + id; if ("delete".equals(operation)) return api.delete(path);
        if ("default".equals(operation)) return api.post(path + "/set-default", new JSONObject());
        return api.put(path, request); }, ignored -> refresh()); }

}
