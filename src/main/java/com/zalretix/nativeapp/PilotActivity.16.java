package com.zalretix.nativeapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private LinearLayout body;
    private int accent;
    private int ink;
    private int muted;
    private boolean dark;
    private boolean loading;
    private boolean activityForeground;
    private JSONObject orderDetail;
    private TextView orderCountdown;
    private int orderPage = 1;
    private long orderDeadlineMillis;
    private File proofCameraFile;
    private int proofOrderId;
    private int pendingProofOrderId;
    private Bitmap proofPreview;
    private String proofUploadUrl;
    private final EscrowApiClient api = new EscrowApiClient();
    private String page = "login";
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable instance, so removeCallbacks matches whatever was posted earlier.
     */
    private final Runnable orderCountdownTick = this::updateOrderCountdown;

    private void orderPage() {
        title("订单详情");
        JSONObject data = orderDetail;
        if (data == null) {
            gap(body, 16);
            note(body, "正在查询订单最新状态…");
            return;
        }
        int orderType = data.optInt("orderType");
        int status = data.optInt("status");
        String operation = orderType == 1 ? "出售" : "购买";
        LinearLayout statusCard = card();
        LinearLayout statusRow = row();
        statusRow.addView(label(statusName(status), 23, ink, true), new LinearLayout.LayoutParams(0, -2, 1));
        orderStatusPill(statusRow, status);
        statusCard.addView(statusRow);
        LinearLayout orderNoRow = row();
        String orderNo = textValue(data, "orderNo");
        TextView orderNoText = label("订单号  " + orderNo, 12, muted, false);
        orderNoText.setTextIsSelectable(true);
        orderNoRow.addView(orderNoText, new LinearLayout.LayoutParams(0, -2, 1));
        copyIcon(orderNoRow, "订单号", orderNo);
        statusCard.addView(orderNoRow);
        showOrderCountdown(statusCard, data, orderType, status);

        LinearLayout transactionCard = card();
        transactionCard.addView(label("交易信息", 16, ink, true));
        gap(transactionCard, 10);
        LinearLayout amountRow = row();
        orderMetric(amountRow, "我的操作", operation + " USDT", true);
        orderMetric(amountRow, "USDT 数量", amount(data), true);
        transactionCard.addView(amountRow);
        gap(transactionCard, 9);
        detailLine(transactionCard, "交易金额", "¥" + textValue(data, "cnyAmount"), false);
        String successfulPrice = textValue(data, "baseRate");
        // Uses baseRate when present and falls back to price; if both are empty a dash is shown.
        if (successfulPrice.isEmpty()) {
            successfulPrice = textValue(data, "price");
        }
        detailLine(transactionCard, "成交汇率", successfulPrice.isEmpty() ? "—" : "¥" + successfulPrice, false);
        String paymentMethod = methodName(textValue(data, "payType"));
        detailLine(transactionCard, "支付方式", paymentMethod.isEmpty() ? "—" : paymentMethod, false);
        if (!textValue(data, "forexOrderId").isEmpty()) {
            detailLine(transactionCard, "商户订单号", textValue(data, "forexOrderId"), false);
        }

        // sellerPayment wins. Otherwise type 2 orders take the first member payment method and
        // other types the first merchant method. An empty array leaves payment null.
        JSONObject payment = data.optJSONObject("sellerPayment");
        if (payment == null) {
            String paymentArray = orderType == 2 ? "memberPaymentMethods" : "merchantPaymentMethods";
            JSONArray methods = data.optJSONArray(paymentArray);
            if (methods != null && methods.length() > 0) {
                payment = methods.optJSONObject(0);
            }
        }
        String paymentPayer = textValue(data, "payerRealName");
        String paymentReceiver = textValue(data, "receiverRealName");
        if (payment != null || !paymentPayer.isEmpty() || !paymentReceiver.isEmpty()) {
            LinearLayout paymentCard = card();
            paymentCard.addView(label("收付款信息", 16, ink, true));
            gap(paymentCard, 8);
            // On type 2 orders the payer is always the current user.
            detailLine(paymentCard, "付款人", orderType == 2
                    ? "本人" : paymentPayer.isEmpty() ? "请核对订单付款人" : paymentPayer, false);
            if (payment != null) {
                String name = firstValue(payment, "name", "accountName");
                if (paymentReceiver.isEmpty()) {
                    paymentReceiver = name;
                }
            }
            // The last detailLine flag is set only while a type 2 order awaits payment (status 1),
            // and only when the value is non-empty.
            boolean selfOfflinePayment = status == 1 && orderType == 2;
            boolean acquisitionPayment = selfOfflinePayment
                    && "forex".equals(data.optString("source"));
            detailLine(paymentCard, "收款人", paymentReceiver.isEmpty() ? "—" : paymentReceiver,
                    selfOfflinePayment && !paymentReceiver.isEmpty());
            if (payment != null) {
                String account = firstValue(payment, "account", "accountNo");
                if (acquisitionPayment) {
                    singleLinePaymentDetail(paymentCard, "收款账号", account);
                } else {
                    detailLine(paymentCard, "收款账号", account.isEmpty() ? "—" : account,
                            selfOfflinePayment && !account.isEmpty());
                }
                String bank = firstValue(payment, "bank", "bankName");
                String branch = textValue(payment, "bankBranch");
                if (branch.isEmpty()) {
                    branch = firstValue(payment, "branch", "openBank");
                }
                if (!bank.isEmpty()) {
                    // Joins bank and branch, e.g. "bank · branch". With no bank, only the branch
                    // is shown.
                    branch = bank + (branch.isEmpty() ? "" : " · " + branch);
                }
                // The bank line appears only for bank card payments.
                if ("银行卡".equals(paymentMethod)) {
                    if (acquisitionPayment) {
                        singleLinePaymentDetail(paymentCard, "开户行", branch);
                    } else {
                        detailLine(paymentCard, "开户行", branch.isEmpty() ? "—" : branch,
                                selfOfflinePayment && !branch.isEmpty());
                    }
                }
            }
        }
        String paymentProof = textValue(data, "paymentProof");
        // The proof viewer is offered only from status 2 onward, and only when the order carries a
        // proof.
        if (status >= 2 && !paymentProof.isEmpty()) {
            button(body, "查看付款凭证", false, () -> showPaymentProof(data.optInt("id")));
        }

        boolean isMerchant = data.optBoolean("isMerchant");
        String source = data.optString("source");
        if (PilotOrderPolicy.canRelease(isMerchant, orderType, status, source)) {
            button(body, "确认收款，释放 USDT", true, () -> confirmRelease(false));
        }
        if (PilotOrderPolicy.canDisputeUnpaid(isMerchant, orderType, status, source)) {
            button(body, "未收到付款", false, () -> new SurfaceDialog()
                    .setTitle("申诉未收到付款")
                    .setMessage("确认提交后，订单将进入仲裁。请先核对实际到账记录。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("提交申诉", (dialog, which)
                            -> submitOrderAction("dispute-not-paid", 2, orderType, new JSONObject()))
                    .show());
        }
        if (PilotOrderPolicy.canConfirmPaid(isMerchant, orderType, status, source)) {
            paymentProofCard(data.optInt("id"));
            button(body, "我已付款", true, this::confirmForexPayment);
        }
        if (PilotOrderPolicy.canCancel(isMerchant, orderType, status, source)) {
            button(body, "取消订单", false, () -> new SurfaceDialog()
                    .setTitle("取消订单")
                    .setMessage("仅付款方可在已锁定阶段取消；请核对订单状态。")
                    .setNegativeButton("返回", null)
                    .setPositiveButton("确认取消", (dialog, which)
                            -> submitOrderAction("cancel", 1, 2, new JSONObject()))
                    .show());
        }
        // Returns here so a forex type 2 order at status 2 shows only this disabled waiting notice
        // after the buttons above.
        if (isMerchant && orderType == 2 && status == 2 && "forex".equals(source)) {
            button(body, "等待卖家确认收款", false, () -> {
            }).setEnabled(false);
            return;
        }
        if (isMerchant && orderType == 1 && status == 1) {
            button(body, "等待对方付款", false, () -> {}).setEnabled(false);
            // Early release is offered only for bank card and Alipay payments.
            if ("银行卡".equals(paymentMethod) || "支付宝".equals(paymentMethod)) {
                button(body, "我已收到，提前放币", true, () -> confirmRelease(true));
            }
        }
    }
    private void showOrderCountdown(LinearLayout container, JSONObject data, int orderType, int status) {
        boolean forexMerchantPayment = orderType == 2 && data.optBoolean("isMerchant")
                && "forex".equals(data.optString("source"));
        // A countdown is shown for status 1, or for status 2 unless the order is a forex order of
        // type 2 where the merchant is the payer.
        if (status != 1 && (status != 2 || forexMerchantPayment)) {
            return;
        }
        String timeoutAt = textValue(data, "timeoutAt");
        if (timeoutAt.isEmpty()) {
            return;
        }
        // An unparseable timeoutAt, or one whose epoch millis overflow a long, is skipped and no
        // countdown is shown.
        try {
            showOrderCountdown(container, status == 1 ? "付款倒计时" : "放币倒计时",
                    Instant.parse(timeoutAt).toEpochMilli(), status);
        } catch (DateTimeException | ArithmeticException ignored) {
        }
    }

    private void showOrderCountdown(LinearLayout container, String title, long deadlineMillis, int status) {
        orderDeadlineMillis = deadlineMillis;
        gap(container, 8);
        container.addView(label(title, 13, muted, false));
        orderCountdown = label("", 22, statusColor(status), true);
        orderCountdown.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        container.addView(orderCountdown);
        updateOrderCountdown();
    }

    private void updateOrderCountdown() {
        // Clears any pending tick first, so re-rendering or calling this again never leaves two
        // ticks running.
        uiHandler.removeCallbacks(orderCountdownTick);
        // Ticks stop once the page leaves the order views or no countdown label exists.
        if (orderCountdown == null
                || (!"order".equals(page) && !"vip-order".equals(page))) {
            return;
        }
        long remainingMillis = orderDeadlineMillis - System.currentTimeMillis();
        // Past the deadline nothing is rescheduled, and the expired text stays until the next
        // render.
        if (remainingMillis <= 0) {
            orderCountdown.setText("vip-order".equals(page) ? "已到截止时间"
                    : "已到截止时间，请刷新订单");
            return;
        }
        // Rounds up to whole seconds, so the display never reads 00:00 while time remains. For
        // example, 1500 ms gives 1499 / 1000 + 1 = 2, and 1000 ms gives 999 / 1000 + 1 = 1.
        long remainingWholeSeconds = Math.max(0, remainingMillis - 1L) / 1000L + 1L;
        // Hours appear only from one hour up; for example, 3725 s shows 01:02:05, while 125 s
        // shows 02:05.
        String text = remainingWholeSeconds >= 3600
                ? String.format(Locale.ROOT,
                "%02d:%02d:%02d",
                remainingWholeSeconds / 3600,
                remainingWholeSeconds / 60 % 60,
                remainingWholeSeconds % 60)
                : String.format(Locale.ROOT,
                "%02d:%02d",
                remainingWholeSeconds / 60,
                remainingWholeSeconds % 60);
        orderCountdown.setText(text);
        // Ticks are rescheduled only while the activity is in the foreground.
        if (activityForeground) {
            // Align the next view update to the live deadline's second boundary.
            long nextDelay = (remainingMillis - 1L) % 1000L;
            // For example, 1500 ms remaining schedules the next tick 500 ms later, exactly when
            // the rounded value drops from 2 to 1. An exact 1000 ms remaining waits a full 1000
            // ms.
            uiHandler.postDelayed(orderCountdownTick, nextDelay + 1L);
        }
    }

    private void paymentProofCard(int orderId) {
        LinearLayout card = card();
        LinearLayout titleRow = row();
        titleRow.addView(label("上传付款凭证", 16, ink, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        titleRow.addView(label("选填", 12, muted, false));
        card.addView(titleRow);
        // The preview belongs to one order and needs both the bitmap and the uploaded URL.
        // Removing clears both, so the pair stays in step.
        boolean hasCurrentProof = proofOrderId == orderId && proofPreview != null && proofUploadUrl != null;
        if (hasCurrentProof) {
            LinearLayout previewRow = row();
            ImageView preview = new ImageView(this);
            preview.setImageBitmap(proofPreview);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setContentDescription("预览付款凭证");
            preview.setOnClickListener(ignored -> showProofImage(proofPreview));
            previewRow.addView(preview, new LinearLayout.LayoutParams(dp(56), dp(56)));
            TextView uploadedStatus = label("已上传 · 点击图片预览", 13, accent, true);
            uploadedStatus.setPadding(dp(10), 0, 0, 0);
            previewRow.addView(uploadedStatus, new LinearLayout.LayoutParams(0, -2, 1));
            proofChoice(previewRow, "移除", () -> {
                proofPreview = null;
                proofUploadUrl = null;
                renderKeepingScroll();
            }).setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            card.addView(previewRow);
        } else {
            card.addView(label("可上传一张付款凭证照片", 13, muted, false));
        }
        gap(card, 8);
        LinearLayout actionRow = row();
        proofChoice(actionRow, "拍照上传", () -> selectProof(orderId, true));
        actionRow.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        proofChoice(actionRow, "从相册选择", () -> selectProof(orderId, false));
        card.addView(actionRow);
    }

    private Button proofChoice(LinearLayout container, String text, Runnable onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(accent);
        button.setTextSize(14);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(46));
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable shape = background(dark ? -14536903 : -1181956, 11);
        shape.setStroke(dp(1), dark ? -12885128 : -3875090);
        button.setBackground(shape);
        touchFeedback(button, 11);
        button.setOnClickListener(ignored -> onClick.run());
        container.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        return button;
    }

    private void selectProof(int orderId, boolean fromCamera) {
        // A non-zero pendingProofOrderId blocks a second picker until the current result is
        // handled or opening fails.
        if (loading || orderId <= 0 || pendingProofOrderId != 0) {
            return;
        }
        pendingProofOrderId = orderId;
        try {
            if (fromCamera) {
                File cacheDirectory = getCacheDir();
                // The temp file lives in the cache directory and is exposed through the app's own
                // ".proof-camera" content authority.
                proofCameraFile = File.createTempFile("payment-proof-camera-", ".jpg", cacheDirectory);
                Uri output = proofCameraUri(proofCameraFile);
                Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
                camera.putExtra("output", output);
                // Putting the output URI in ClipData lets the read/write grant flags reach the
                // camera app for that URI.
                camera.setClipData(ClipData.newRawUri("付款凭证照片", output));
                camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Request code 6412 means camera and 6411 means gallery; handleProofSelection
                // relies on 6412 to find the temp file.
                startActivityForResult(camera, 6412);
            } else {
                Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(picker, "从相册选择付款凭证"), 6411);
            }
        } catch (Exception ignored) {
            // On failure, releases the lock and drops the temp file so another attempt can start.
            pendingProofOrderId = 0;
            discardProofCameraFile(proofCameraFile);
            proofCameraFile = null;
            error(fromCamera ? "无法打开相机，请从相册选择" : "无法打开相册");
        }
    }

    private Uri proofCameraUri(File file) {
        return new Uri.Builder()
                .scheme("content")
                .authority(getPackageName() + ".proof-camera")
                .appendPath(file.getName())
                .build();
    }

    private void discardProofCameraFile(File file) {
        if (file != null) {
            Uri output = proofCameraUri(file);
            // Grants are revoked before the file is deleted.
            revokeUriPermission(output, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            file.delete();
        }
    }

    private void handleProofSelection(int requestCode, int resultCode, Intent data) {
        // The lock is read and cleared first, so cancelled or rejected results also release it.
        int selectedOrderId = pendingProofOrderId;
        pendingProofOrderId = 0;
        // The camera file is taken only for camera results and cleared from the field either way.
        File cameraFile = requestCode == 6412 ? proofCameraFile : null;
        proofCameraFile = null;
        // Camera results use the known output URI; the returned Intent is only used for gallery
        // picks.
        Uri uri = cameraFile != null ? proofCameraUri(cameraFile)
                : data == null ? null : data.getData();
        // The result is dropped if the user cancelled, no URI came back, work is in progress, or
        // the order on screen is no longer the one picked for or has left status 1.
        if (resultCode != RESULT_OK || uri == null || loading || orderDetail == null
                || orderDetail.optInt("id") != selectedOrderId
                || orderDetail.optInt("status") != 1) {
            discardProofCameraFile(cameraFile);
            return;
        }
        showFeedback("正在上传付款凭证…", true);
        // The finally block removes the camera temp file whether decoding, compression or upload
        // succeeds or throws.
        runInlineIo(() -> {
            try {
                Bitmap image = decodeProofPhoto(uri);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // The image is re-encoded as JPEG at quality 88 whatever the source format.
                if (!image.compress(Bitmap.CompressFormat.JPEG, 88, jpeg)) {
                    throw new IllegalStateException("无法读取付款凭证照片");
                }
                return new AbstractMap.SimpleImmutableEntry<>(image,
                        api.uploadPaymentProof(jpeg.toByteArray()));
            } finally {
                discardProofCameraFile(cameraFile);
            }
        }, uploaded -> {
            // This repeats the order check after upload, since the page or order may have changed
            // meanwhile. A stale upload is not attached.
            if (!"order".equals(page) || orderDetail == null
                    || orderDetail.optInt("id") != selectedOrderId
                    || orderDetail.optInt("status") != 1) {
                return;
            }
            proofOrderId = selectedOrderId;
            proofPreview = uploaded.getKey();
            proofUploadUrl = uploaded.getValue();
            renderKeepingScroll();
            message("付款凭证已上传");
        });
    }

    private Bitmap decodeProofPhoto(Uri uri) throws Exception {
        final Bitmap decoded;
        final int maximumEdge = 1600;
        if (Build.VERSION.SDK_INT >= 28) {
            ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), uri);
            decoded = ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
                int originalWidth = info.getSize().getWidth();
                int originalHeight = info.getSize().getHeight();
                // The scale is capped at 1, so small images are never enlarged. For example,
                // 4000x3000 gives 0.4 and decodes to 1600x1200.
                float scale = Math.min(1f, maximumEdge / (float) Math.max(originalWidth, originalHeight));
                // Keeps the decoded pixels in ordinary memory.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                // Each side stays at least 1 pixel even for extreme aspect ratios.
                decoder.setTargetSize(Math.max(1, Math.round(originalWidth * scale)),
                        Math.max(1, Math.round(originalHeight * scale)));
            });
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This first pass reads only the dimensions; the stream is opened again for the real
            // decode.
            bounds.inJustDecodeBounds = true;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Power-of-two sampling can overshoot below the limit. For example, a 4000 px edge
            // gives 2000 at factor 2, still above 1600, so the factor becomes 4 and the edge 1000.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maximumEdge) {
                options.inSampleSize *= 2;
            }
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(input, null, options);
            }
        }
        // Both decode paths end here, so an unreadable image always raises the same message.
        if (decoded == null) {
            throw new IllegalArgumentException("无法打开这张照片，请重新选择");
        }
        return decoded;
    }

    private void showPaymentProof(int orderId) {
        runIo(() -> api.fetchPaymentProof(orderId), imageBytes -> {
            // An undecodable response is raised as an error from the result callback instead of
            // showing an empty dialog.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap == null) {
                throw new IllegalStateException("付款凭证图片无法打开");
            }
            showProofImage(bitmap);
        });
    }

    private void showProofImage(Bitmap bitmap) {
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setMaxHeight(dp(480));
        image.setContentDescription("付款凭证图片");
        new SurfaceDialog()
                .setTitle("付款凭证")
                .setView(image)
                .setPositiveButton("关闭", null)
                .show();
    }

}
