package com.zalretix.nativeapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private LinearLayout body;
    private boolean busyFeedback;
    private boolean dark;
    private int ink;
    private int muted;
    private JSONObject merchantApplyStatus;
    private JSONObject merchantRequirements;
    private JSONObject kycStatus;
    private JSONObject depositState;
    private JSONObject withdrawState;
    private boolean hideAmounts;
    private final EscrowApiClient api = new EscrowApiClient();
    private final Uri[] kycPhotoUris = new Uri[3];
    private final TextView[] kycPhotoLabels = new TextView[3];

    private void submitKyc(EditText realName, EditText idCard) {
        String name = realName.getText().toString().trim();
        // Upper-casing with a fixed locale gives the same ID text whatever the device language.
        String idNumber = idCard.getText().toString().trim().toUpperCase(Locale.US);
        if (name.length() < 2 || name.length() > 50 || idNumber.length() != 18) {
            error("请填写姓名和 18 位身份证号码");
            return;
        }
        // The snapshot is taken before the dialog, so a photo re-picked during upload does not
        // change this batch. Any of the three slots still empty blocks the submit.
        Uri[] uris = kycPhotoUris.clone();
        for (Uri uri : uris) {
            if (uri == null) {
                error("请选齐三张身份证照片");
                return;
            }
        }
        Runnable runnable = () -> runIo(() -> {
            String[] urls = new String[3];
            // Uploads run one after another. Indexes 0, 1 and 2 become the front, back and
            // handheld URLs in the submit body.
            for (int index = 0; index < uris.length; index++) {
                final int current = index + 1;
                final String progressText = "正在上传第 " + current + "/3 张实名照片";
                runOnUiThread(() -> {
                    // The progress text is posted only while the activity is alive and the busy
                    // feedback is still showing.
                    if (!isFinishing() && !isDestroyed() && busyFeedback) {
                        showFeedback(progressText, true);
                    }
                });
                String contentType = getContentResolver().getType(uris[index]);
                byte[] rawPhoto = readSelectedImage(uris[index]);
                byte[] photo = compactKycPhoto(rawPhoto, contentType);
                urls[index] = api.uploadKycImage(
                        photo,
                        photo == rawPhoto ? contentType : "image/jpeg"
                );
            }
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed() && busyFeedback) {
                    showFeedback("正在提交实名认证", true);
                }
            });
            api.post(
                    "/api/escrow/user/kyc/submit",
                    new JSONObject()
                            .put("realName", name)
                            .put("idCard", idNumber)
                            .put("idCardFrontUrl", urls[0])
                            .put("idCardBackUrl", urls[1])
                            .put("idCardHandUrl", urls[2])
            );
            return api.get("/api/escrow/user/kyc/status").getJSONObject("data");
        }, data -> {
            kycStatus = data;
            // Clearing the picked photos and their labels after success means a new submission
            // needs all three picked again.
            for (int index = 0; index < kycPhotoUris.length; index++) {
                kycPhotoUris[index] = null;
                kycPhotoLabels[index] = null;
            }
            render();
            message("实名认证已提交，等待审核");
        });
        // Nothing is uploaded until the user confirms here. Cancelling leaves the picked photos in
        // place.
        new SurfaceDialog()
                .setTitle("提交实名认证")
                .setMessage("请核对姓名、证件号码与照片。提交后由后台审核，审核期间不能重复提交。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认提交", (dialog, which) -> runnable.run())
                .show();
    }

    /**
     * Returns either the very array it was given or a new JPEG encoding. The caller tells these
     * apart by reference, so any path that keeps the input must return `original` itself, never a
     * copy.
     */
    private byte[] compactKycPhoto(byte[] original, String contentType) {
        // ImageDecoder exists only from API 28. Older devices, photos of 900 KiB or less, and
        // types other than JPEG, PNG or WebP (a null type included) are uploaded unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || original.length <= 900 * 1024
                || (!"image/jpeg".equals(contentType)
                && !"image/png".equals(contentType)
                && !"image/webp".equals(contentType))) {
            return original;
        }
        Bitmap decoded;
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(original));
            decoded = ImageDecoder.decodeBitmap(source, (decoder, info, ignoredSource) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                int maxEdge = Math.max(width, height);
                // Caps the longer edge at 2200 px. A 4000x3000 photo scales by 0.55 to 2200x1650.
                // The max(1, ...) guard keeps a very thin image from rounding to a zero width or
                // height.
                if (maxEdge > 2_200) {
                    float scale = 2_200f / maxEdge;
                    decoder.setTargetSize(
                            Math.max(1, Math.round(width * scale)),
                            Math.max(1, Math.round(height * scale))
                    );
                }
                // A software bitmap is required because it may be drawn onto a Canvas below, and a
                // hardware bitmap cannot be.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        } catch (IOException | IllegalArgumentException exception) {
            // A decode failure is not reported to the caller; the photo is sent as picked.
            return original;
        }
        Bitmap output = null;
        try {
            Bitmap source = decoded;
            if (decoded.hasAlpha()) {
                // JPEG has no alpha channel, so flatten onto a white background first.
                output = Bitmap.createBitmap(
                        decoded.getWidth(),
                        decoded.getHeight(),
                        Bitmap.Config.ARGB_8888
                );
                Canvas canvas = new Canvas(output);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(decoded, 0, 0, null);
                source = output;
            }
            ByteArrayOutputStream compressed = new ByteArrayOutputStream(900 * 1024);
            // Tries quality 88, then 80, then 72, and stops at the first result within 900 KiB. If
            // none fits, the quality-72 bytes are kept and still used when they are smaller than
            // the input.
            for (int quality : new int[]{88, 80, 72}) {
                compressed.reset();
                if (!source.compress(Bitmap.CompressFormat.JPEG, quality, compressed)) {
                    return original;
                }
                if (compressed.size() <= 900 * 1024) {
                    break;
                }
            }
            // The re-encoded bytes are used only when they actually shrink the photo. Otherwise
            // the original goes up with its own content type.
            if (compressed.size() > 0 && compressed.size() < original.length) {
                return compressed.toByteArray();
            }
            return original;
        } catch (IllegalArgumentException exception) {
            return original;
        } finally {
            if (output != null) {
                output.recycle();
            }
            decoded.recycle();
        }
    }

    private void merchantApplyPage() {
        title("申请成为OTC商家");
        // Both responses must have arrived; until then only a loading note is shown.
        if (merchantApplyStatus == null || merchantRequirements == null) {
            note(body, "正在加载OTC商家须知与申请状态…");
            return;
        }
        boolean hasApplied = merchantApplyStatus.optBoolean("has_applied");
        boolean kycPassed = merchantApplyStatus.optBoolean("kyc_approved");
        if (hasApplied) {
            // A missing status reads as -1. That falls into the not-approved branch, with the
            // status text and a status button.
            int status = merchantApplyStatus.optInt("status", -1);
            LinearLayout card = card();
            String text = status == 1
                    ? canUseOtc() ? "您已成为OTC商家" : "您已成为商行"
                    : "OTC商家状态：" + textValue(merchantApplyStatus, "status_text");
            card.addView(label(text, 19, ink, true));
            String admin = textValue(merchantApplyStatus, "admin_note");
            if (!admin.isEmpty()) {
                note(card, admin);
            }
            if (status != 1) {
                button(card, "查看申请状态", false, () -> navigate("merchant-apply"));
            }
            return;
        }
        if (!kycPassed) {
            LinearLayout prompt = card();
            prompt.addView(label("请先完成实名认证", 19, ink, true));
            note(prompt, "实名认证通过后，阅读须知即可开通OTC商家身份。");
            button(prompt, "前往实名认证", true, () -> navigate("kyc"));
            return;
        }

        LinearLayout doc = card();
        doc.addView(label("OTC商家注意事项及承兑须知", 18, ink, true));
        note(doc, textValue(merchantRequirements, "introduction"));
        note(doc, "阅读并确认后即可成为OTC商家");
        JSONArray sections = merchantRequirements.optJSONArray("sections");
        if (sections != null) {
            for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
                JSONObject section = sections.optJSONObject(sectionIndex);
                if (section == null) {
                    continue;
                }
                LinearLayout block = card();
                block.addView(label(section.optString("title"), 16, ink, true));
                JSONArray paragraphs = section.optJSONArray("items");
                if (paragraphs != null) {
                    for (int index = 0; index < paragraphs.length(); index++) {
                        note(block, (index + 1) + ". " + paragraphs.optString(index));
                    }
                }
            }
        }
        LinearLayout reminder = card();
        reminder.addView(label("重要提醒", 16, ink, true));
        note(reminder, textValue(merchantRequirements, "reminder"));

        String termsVersion = textValue(merchantRequirements, "terms_version");
        // Without a terms version from the server, no accept button is shown. The version sent
        // back is the one whose text was just displayed.
        if (!termsVersion.isEmpty()) {
            button(body, "我已知晓", true, () -> runIo(() -> {
                api.post(
                        "/api/escrow/merchant/apply",
                        new JSONObject()
                                .put("terms_version", termsVersion)
                                .put("acknowledged", true)
                );
                return api.get("/api/escrow/merchant/apply/status").getJSONObject("data");
            }, status -> {
                merchantApplyStatus = status;
                message("已成为OTC商家，请先设置收付款方式及挂单");
                navigate("merchant");
            }));
        }
        note(body, "点击即确认已阅读并接受上述OTC商家须知及责任说明。");
    }

    private void depositPage() {
        pageHeading("充币", "充币记录", () -> navigate("deposit-records"));
        JSONObject address = depositState == null ? null : depositState.optJSONObject("address");
        if (address == null) {
            note(body, "下拉获取平台收款地址");
            return;
        }
        String usdtAddress = textValue(address, "address");
        LinearLayout addressCard = card();
        addressCard.addView(label("平台收款地址 · TRC20", 16, ink, true));
        // Returning here leaves out the amount and hash form, so no deposit can be filed against
        // an empty address.
        if (usdtAddress.isEmpty()) {
            note(addressCard, "平台尚未配置收款地址，请勿向其他地址转账。");
            return;
        }
        LinearLayout addressLine = row();
        TextView addressText = label(usdtAddress, 13, ink, false);
        addressText.setTextIsSelectable(true);
        addressLine.addView(addressText, new LinearLayout.LayoutParams(0, -2, 1));
        copyIcon(addressLine, "平台地址", usdtAddress);
        addressCard.addView(addressLine);
        ImageView qrCode = addressQrImage(usdtAddress);
        if (qrCode != null) {
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(220), dp(220));
            qrParams.gravity = Gravity.CENTER_HORIZONTAL;
            qrParams.topMargin = dp(14);
            addressCard.addView(qrCode, qrParams);
            TextView qrLabel = label("USDT · TRC20 收款地址二维码", 12, muted, false);
            qrLabel.setGravity(Gravity.CENTER);
            addressCard.addView(qrLabel);
        }
        LinearLayout steps = card();
        steps.setBackground(background(dark ? 0xff193443 : 0xffe2eef5, 16));
        steps.addView(label("操作步骤", 16, ink, true));
        note(
                steps,
                "1. 复制或扫描上方平台收款地址\n"
                        + "2. 转入 USDT（TRC20）\n"
                        + "3. 填写转账金额和交易哈希，等待后台核验\n"
                        + "4. 如因收款地址或网络（TRC20）选择错误造成的资产损失须自行承担"
        );

        EditText amount = field(body, "充币金额（USDT）", false);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText txHash = field(body, "交易哈希（TX Hash）", false);
        button(body, "提交充币申请", true, () -> {
            String amountText = amount.getText().toString().trim();
            String hashText = txHash.getText().toString().trim();
            BigDecimal amountValue;
            try {
                amountValue = UsdtFormat.input(amountText);
            } catch (Exception exception) {
                error("充币金额最多保留 4 位小数");
                return;
            }
            // The hash is only bounded to 10–120 characters; its format is left to the backend
            // check.
            if (amountValue.signum() <= 0 || hashText.length() < 10 || hashText.length() > 120) {
                error("请核对充币金额和完整交易哈希");
                return;
            }
            Runnable runnable = () -> runIo(() -> {
                // The amount is sent as the typed text rather than the parsed BigDecimal, so the
                // server receives exactly what the user entered.
                api.post(
                        "/api/escrow/deposit/apply",
                        new JSONObject()
                                .put("amount", amountText)
                                .put("tx_hash", hashText)
                                .put("to_address", usdtAddress)
                                .put("chain", "TRC20")
                );
                return Boolean.TRUE;
            }, ignored -> {
                message("充币申请已提交，等待审核");
                navigate("deposit-records");
            });
            new SurfaceDialog()
                    .setTitle("确认充币申请")
                    .setMessage("请核对链上转账已完成，收款地址与上方平台地址一致。提交后由后台核验。")
                    .setNegativeButton("返回核对", null)
                    .setPositiveButton("确认提交", (dialog, which) -> runnable.run())
                    .show();
        });
    }

    private void withdrawPage() {
        pageHeading("提币", "提币记录", () -> navigate("withdraw-records"));
        JSONObject merchant = withdrawState == null ? null : withdrawState.optJSONObject("merchant");
        if (merchant == null) {
            note(body, "下拉获取可用资产");
            return;
        }
        LinearLayout balance = card();
        balance.addView(label("可用余额", 13, muted, false));
        // hideAmounts masks only the displayed figure.
        balance.addView(label(hideAmounts ? "••••••" : safeAmount(merchant.optString("depositAvailable")) + " USDT", 24, ink, true));
        EditText address = field(body, "提币地址（TRC20）", false);
        EditText amount = field(body, "提币金额（USDT）", false);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText payPassword = field(body, "6 位交易密码", true);
        payPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        LinearLayout notice = card();
        notice.setBackground(background(dark ? 0xff332a20 : 0xfffff3e3, 16));
        notice.addView(label("提币提示", 16, ink, true));
        note(
                notice,
                "1. 提交后进入后台审核\n"
                        + "2. 审核通过后扣减可用余额并执行链上转账\n"
                        + "3. 请仔细核对地址 链上转出后无法撤回\n"
                        + "4. 如因提币地址或网络（TRC20）选择错误造成的资产损失须自行承担"
        );
        button(body, "提交提币申请", true, () -> {
            String destination = address.getText().toString().trim();
            String amountText = amount.getText().toString().trim();
            String passwordText = payPassword.getText().toString();
            BigDecimal amountValue;
            try {
                amountValue = UsdtFormat.input(amountText);
            } catch (Exception exception) {
                error("提币金额最多保留 4 位小数");
                return;
            }
            if (!destination.matches("^T[1-9A-HJ-NP-Za-km-z]{33}$") || amountValue.signum() <= 0) {
                error("请核对 TRC20 地址和提币金额");
                return;
            }
            if (!passwordText.matches("[0-9]{6}")) {
                error("请输入 6 位交易密码");
                return;
            }
            Runnable runnable = () -> runIo(() -> {
                api.post(
                        "/api/escrow/withdraw/apply",
                        new JSONObject()
                                .put("amount", amountText)
                                .put("to_address", destination)
                                .put("pay_password", passwordText)
                                .put("chain", "TRC20")
                );
                return Boolean.TRUE;
            }, ignored -> {
                // Only the success path clears the trading password.
                payPassword.setText("");
                message("提币申请已提交，等待审核");
                navigate("withdraw-records");
            });
            new SurfaceDialog()
                    .setTitle("确认提币申请")
                    .setMessage("请再次核对提币地址和金额。审核通过后将按后台规则执行链上转账。")
                    .setNegativeButton("返回核对", null)
                    .setPositiveButton("确认提交", (dialog, which) -> runnable.run())
                    .show();
        });
    }

    private void depositRecordsPage() {
        fundRecordsPage(true);
    }

    private void withdrawRecordsPage() {
        fundRecordsPage(false);
    }

}
