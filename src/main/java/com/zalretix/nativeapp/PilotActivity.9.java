package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private int accent;
    private boolean approvalLocked;
    private LinearLayout body;
    private boolean dark;
    private int ink;
    private long lastPushRebindAt;
    private boolean latestVersionCheckFailed;
    private int muted;
    private JSONObject orderDetail;
    private int orderId;
    private JSONObject selectedNotification;
    private int unreadCount;
    private boolean updateCheckInFlight;
    private InternalUpdatePolicy updatePolicy;
    private final EscrowApiClient api = new EscrowApiClient();
    private String unavailableFeature = "";
    private String unavailableRoute = "";
    private String unavailableReturnPage = "home";

    private void deliveryPage() {
        title("\u901a\u77e5\u8bbe\u7f6e");
        LinearLayout permissionCard = card();
        permissionCard.addView(label("\u7cfb\u7edf\u901a\u77e5\u6743\u9650", 16, ink, true));
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Shows allowed only when the runtime permission is held and app-level notifications are
        // on. A null manager counts as not allowed.
        note(permissionCard,
                notificationPermissionGranted() && notificationManager != null
                        && notificationManager.areNotificationsEnabled()
                ? "\u5df2\u5141\u8bb8\u63a5\u6536\u901a\u77e5" : "\u5c1a\u672a\u5141\u8bb8\u63a5\u6536\u901a\u77e5");
        button(body, "\u6253\u5f00\u7cfb\u7edf\u901a\u77e5\u8bbe\u7f6e", false, () -> {
            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            startActivity(intent);
        });
        LinearLayout infoCard = card();
        TextView infoTitle = label("\u901a\u77e5\u8bf4\u660e", 16, ink, true);
        infoCard.addView(infoTitle);
        // Internal builds reveal the push client id on long press for debugging.
        if (getPackageName().endsWith(".internal")) {
            infoTitle.setOnLongClickListener(clicked -> {
                String clientId = PushIntegration.currentClientId();
                new SurfaceDialog().setTitle("\u63a8\u9001\u8054\u8c03\u6807\u8bc6")
                        .setMessage(clientId == null || clientId.isEmpty()
                                ? "\u5c1a\u672a\u53d6\u5f97\u8bbe\u5907\u6807\u8bc6" : clientId)
                        .setPositiveButton("\u77e5\u9053\u4e86", null).show();
                return true;
            });
        }
        // Without push integration the page stops here, so consent and binding controls never
        // appear.
        if (!PushIntegration.available()) {
            note(infoCard,
                    "\u5f53\u524d\u5b89\u88c5\u5305\u5c1a\u672a\u96c6\u6210\u7cfb\u7edf\u63a8\u9001\u3002\u8bf7\u4ee5\u9875\u9762\u4e2d\u7684\u6700\u65b0\u8ba2\u5355\u72b6\u6001\u4e3a\u51c6\u3002");
            return;
        }
        NotificationChannel channel;
        if (notificationManager == null) {
            channel = null;
        } else {
            // A null channel, or a missing manager, skips the channel section. This id must stay
            // equal to the one passed to the channel settings intent below.
            channel = notificationManager.getNotificationChannel("merchant-orders-alerts-v2");
        }
        if (channel != null) {
            justifiedNote(infoCard,
                    channel.getImportance() >= 4
                    ? "\u4ea4\u6613\u8ba2\u5355\u63d0\u9192\u9891\u9053\u5df2\u8bbe\u4e3a\u9ad8\u7ea7\u522b\u3002\u6a2a\u5e45\u662f\u5426\u5f39\u51fa\u4ecd\u4ee5\u624b\u673a\u901a\u77e5\u8bbe\u7f6e\u3001\u9759\u97f3\u548c\u514d\u6253\u6270\u4e3a\u51c6\u3002"
                    : "\u4ea4\u6613\u8ba2\u5355\u63d0\u9192\u9891\u9053\u5f53\u524d\u6ca1\u6709\u6a2a\u5e45\u6743\u9650\u3002\u8bf7\u5728\u624b\u673a\u8bbe\u7f6e\u4e2d\u5f00\u542f\u6a2a\u5e45\u63d0\u9192\u3002");
            button(body, "\u67e5\u770b\u8ba2\u5355\u6a2a\u5e45\u8bbe\u7f6e", false, () -> {
                Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                // Opens the settings screen for the single channel whose id is looked up above.
                intent.putExtra("android.provider.extra.CHANNEL_ID", "merchant-orders-alerts-v2");
                startActivity(intent);
            });
        }
        // Activity-private preferences. The pushConsent key is written when push is enabled and
        // cleared when it is disabled.
        boolean consented = getPreferences(0).getBoolean("pushConsent", false);
        note(infoCard,
                consented
                ? "\u5df2\u540c\u610f\u63a5\u6536\u4ea4\u6613\u63d0\u9192\u3002\u8bf7\u68c0\u67e5\u8bbe\u5907\u7ed1\u5b9a\u548c\u5382\u5546\u901a\u77e5\u6743\u9650\u3002"
                : "\u5f00\u542f\u540e\uff0c\u4e2a\u63a8\u4f1a\u4e3a\u6b64\u8bbe\u5907\u5efa\u7acb\u63a8\u9001\u6807\u8bc6\uff0c\u7528\u4e8e\u63a5\u6536\u8ba2\u5355\u548c\u5ba2\u670d\u63d0\u9192\u3002");
        // Until consent is given, only the enable button is offered. Its dialog's positive action
        // goes through the permission request.
        if (!consented) {
            button(body, "\u5f00\u542f\u5b9e\u65f6\u63d0\u9192", true,
                    () -> new SurfaceDialog().setTitle("\u5f00\u542f\u5b9e\u65f6\u63d0\u9192")
                    .setMessage("\u8ba2\u5355\u53ca\u5ba2\u670d\u6d88\u606f\u4f1a\u901a\u8fc7\u6bcf\u65e5\u4e92\u52a8\u7684\u4e2a\u63a8\u670d\u52a1\u53d1\u9001\u5230\u6b64\u8bbe\u5907\u3002\u4e3a\u5efa\u7acb\u63a8\u9001\u6807\u8bc6\uff0cSDK \u4f1a\u5904\u7406\u8bbe\u5907\u548c\u7f51\u7edc\u4fe1\u606f\u3002\u8bf7\u5148\u9605\u8bfb\u9690\u79c1\u653f\u7b56\uff1b\u7cfb\u7edf\u901a\u77e5\u4ecd\u53d7\u624b\u673a\u6743\u9650\u3001\u9759\u97f3\u548c\u514d\u6253\u6270\u8bbe\u7f6e\u5f71\u54cd\u3002")
                    .setNegativeButton("\u6682\u4e0d\u5f00\u542f", null)
                    .setPositiveButton("\u540c\u610f\u5e76\u5f00\u542f", (dialog, which) -> requestPushPermission()).show());
            return;
        }
        button(body, "\u68c0\u67e5\u8bbe\u5907\u7ed1\u5b9a", false,
                () -> runIo(() -> api.pushDeviceStatus(),
                status -> message(!status.optBoolean("eligible", true)
                ? "\u5f53\u524d\u8d26\u53f7\u6682\u672a\u5f00\u901a\u5b9e\u65f6\u63d0\u9192"
                : status.optBoolean("bound")
                ? getPackageName().endsWith(".internal")
                && Build.MANUFACTURER.toUpperCase(Locale.ROOT).contains("HUAWEI")
                ? status.optBoolean("huawei_bound") ? "\u534e\u4e3a\u5382\u5546\u901a\u9053\u5df2\u7ed1\u5b9a"
                : "\u8bbe\u5907\u5df2\u7ed1\u5b9a\uff0c\u534e\u4e3a\u5382\u5546\u901a\u9053\u5c1a\u672a\u7ed1\u5b9a"
                : "\u8bbe\u5907\u5df2\u7ed1\u5b9a"
                : "\u8bbe\u5907\u5c1a\u672a\u7ed1\u5b9a\uff0c\u8bf7\u70b9\u51fb\u91cd\u65b0\u8fde\u63a5\u63d0\u9192")));
        button(body, "\u91cd\u65b0\u8fde\u63a5\u63d0\u9192", false, () -> {
            if (!pushAllowed()) {
                message("\u8bf7\u5148\u5f00\u542f\u7cfb\u7edf\u901a\u77e5\u6743\u9650\u5e76\u4fdd\u6301\u5b9e\u65f6\u63d0\u9192\u5df2\u5f00\u542f");
                return;
            }
            // elapsedRealtime is monotonic and unaffected by wall-clock changes. It is recorded
            // only when a rebind is actually attempted.
            lastPushRebindAt = SystemClock.elapsedRealtime();
            PushIntegration.rebind(this, api);
            message("\u6b63\u5728\u91cd\u65b0\u8fde\u63a5\uff0c\u8bf7\u7a0d\u540e\u68c0\u67e5\u8bbe\u5907\u7ed1\u5b9a");
        });
        button(body, "\u5173\u95ed\u5b9e\u65f6\u63d0\u9192", false,
                () -> runIo(() -> PushIntegration.unbindAndClear(api), unbound -> {
            // Local consent is cleared whether or not the server confirmed the unbind. The message
            // tells the user which case happened.
            getPreferences(0).edit().putBoolean("pushConsent", false).apply();
            render();
            message(unbound.booleanValue() ? "\u5df2\u5173\u95ed\u5e76\u89e3\u9664\u8bbe\u5907\u7ed1\u5b9a"
                    : "\u672c\u673a\u63d0\u9192\u5df2\u5173\u95ed\uff0c\u670d\u52a1\u7aef\u89e3\u7ed1\u672a\u786e\u8ba4\uff0c\u8bf7\u9000\u51fa\u8d26\u53f7\u91cd\u8bd5");
        }));
    }

    private boolean notificationPermissionGranted() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases count as
        // granted. 0 is PackageManager.PERMISSION_GRANTED.
        return Build.VERSION.SDK_INT < 33 || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0;
    }

    private void requestPushPermission() {
        // If the permission is already held, the system prompt is skipped and push starts right
        // away.
        if (notificationPermissionGranted()) {
            enablePush();
            return;
        }
        // This request code must match the one checked in onRequestPermissionsResult.
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 6423);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass call above.
        if (requestCode != 6423) {
            return;
        }
        // An empty result array means the request was interrupted and counts as a denial. Only one
        // permission is requested, so only index 0 is checked.
        if (grantResults.length > 0 && grantResults[0] == 0) {
            enablePush();
            return;
        }
        message("\u901a\u77e5\u6743\u9650\u672a\u5f00\u542f\uff0c\u53ef\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u540e\u91cd\u8bd5");
    }

    private void enablePush() {
        // Without an authenticated session and an approved merchant this does nothing: no consent
        // is stored and no message is shown.
        if (api.hasAuthenticatedSession() && approvedMerchant()) {
            // Consent is saved before render() so the rebuilt page shows the bind, reconnect and
            // disable buttons instead of the enable button.
            getPreferences(0).edit().putBoolean("pushConsent", true).apply();
            lastPushRebindAt = SystemClock.elapsedRealtime();
            PushIntegration.start(this, api);
            render();
            message("\u6b63\u5728\u8fde\u63a5\u4ea4\u6613\u63d0\u9192\uff1b\u8bf7\u7a0d\u540e\u68c0\u67e5\u8bbe\u5907\u7ed1\u5b9a");
        }
    }

    private void guidePage() {
        title("\u4f7f\u7528\u6307\u5357");
        informationCard("01 \u00b7 \u67e5\u770b\u8d44\u4ea7",
                "\u4f59\u989d\u548c\u8d44\u4ea7\u6d41\u6c34\u4ee5\u4e1a\u52a1\u540e\u53f0\u8fd4\u56de\u7684\u6570\u636e\u4e3a\u51c6\uff0c\u4e0b\u62c9\u53ef\u83b7\u53d6\u6700\u65b0\u72b6\u6001\u3002");
        informationCard("02 \u00b7 \u7ba1\u7406\u6302\u5355",
                "\u521b\u5efa\u3001\u7f16\u8f91\u548c\u5f00\u5173\u6302\u5355\u540e\uff0c\u8bf7\u6838\u5bf9\u9875\u9762\u91cd\u65b0\u8bfb\u53d6\u7684\u540e\u53f0\u72b6\u6001\u3002");
        informationCard("03 \u00b7 \u5904\u7406\u8ba2\u5355",
                "\u4ed8\u6b3e\u6216\u653e\u5e01\u524d\u6253\u5f00\u8ba2\u5355\u8be6\u60c5\u6838\u5bf9\u72b6\u6001\uff1b\u653e\u5e01\u524d\u8bf7\u786e\u8ba4\u5b9e\u9645\u5230\u8d26\u3002");
        informationCard("04 \u00b7 \u83b7\u53d6\u5e2e\u52a9",
                "\u53ef\u5728\u5ba2\u670d\u4e2d\u5fc3\u53d1\u6d88\u606f\uff0c\u4e5f\u53ef\u63d0\u4ea4\u5de5\u5355\u5e76\u67e5\u770b\u56de\u590d\u3002");
    }

    private void aboutPage() {
        title("\u5173\u4e8eBRIGHTPATH");
        LinearLayout profileCard = card();
        profileCard.addView(label("\u516c\u53f8\u7b80\u4ecb", 17, ink, true));
        aboutParagraph(profileCard,
                "BRIGHTPATH \u6210\u7acb\u4e8e 2026 \u5e74\uff0c\u603b\u90e8\u4f4d\u4e8e\u9a6c\u6765\u897f\u4e9a\u5409\u9686\u5761\uff0c\u662f\u4e00\u5bb6\u4e13\u6ce8\u4e8e\u5168\u7403\u6570\u5b57\u8d44\u4ea7\u4ea4\u6613\u5e02\u573a\u7684\u91d1\u878d\u79d1\u6280\u670d\u52a1\u4f01\u4e1a\uff0c\u4e3b\u8981\u63d0\u4f9b C2C\uff08Customer-to-Customer\uff09\u6570\u5b57\u8d44\u4ea7\u4ea4\u6613\u64ae\u5408\u53ca\u4ea4\u6613\u534f\u8c03\u670d\u52a1\u3002");
        gap(profileCard, 8);
        aboutParagraph(profileCard,
                "\u516c\u53f8\u81f4\u529b\u4e8e\u5efa\u7acb\u4e00\u4e2a\u9ad8\u6548\u3001\u900f\u660e\u53ca\u5b89\u5168\u7684\u6570\u5b57\u8d44\u4ea7\u4ea4\u6613\u670d\u52a1\u5e73\u53f0\uff0c\u901a\u8fc7\u6280\u672f\u7cfb\u7edf\u8fde\u63a5\u4e2a\u4eba\u4e70\u5bb6\u4e0e\u5356\u5bb6\uff0c\u4e3a\u7528\u6237\u63d0\u4f9b\u8ba2\u5355\u53d1\u5e03\u3001\u4ea4\u6613\u9700\u6c42\u5339\u914d\u3001\u4ef7\u683c\u786e\u8ba4\u3001\u4ea4\u6613\u6d41\u7a0b\u7ba1\u7406\u53ca\u5c65\u7ea6\u4fdd\u969c\u7b49\u670d\u52a1\u3002");
        gap(profileCard, 8);
        aboutParagraph(profileCard,
                "BRIGHTPATH \u4ee5\u6280\u672f\u9a71\u52a8\u4ea4\u6613\uff0c\u4ee5\u89c4\u5219\u4fdd\u969c\u4ea4\u6613\uff0c\u901a\u8fc7\u6807\u51c6\u5316\u7684\u4ea4\u6613\u6d41\u7a0b\u53ca\u98ce\u9669\u7ba1\u7406\u673a\u5236\uff0c\u51cf\u5c11\u4e70\u5356\u53cc\u65b9\u7684\u4fe1\u606f\u4e0d\u5bf9\u79f0\u4e0e\u4ea4\u6613\u6469\u64e6\uff0c\u63d0\u5347\u6570\u5b57\u8d44\u4ea7\u4ea4\u6613\u7684\u6548\u7387\u53ca\u53ef\u9760\u6027\u3002");
        LinearLayout valuesCard = card();
        valuesCard.addView(label("\u6838\u5fc3\u7406\u5ff5", 17, ink, true));
        aboutParagraph(valuesCard,
                "\u8fde\u63a5\u4e70\u5356\u53cc\u65b9\uff0c\u5339\u914d\u4ea4\u6613\u9700\u6c42\uff0c\u5efa\u7acb\u516c\u5e73\u3001\u900f\u660e\u3001\u5b89\u5168\u7684\u6570\u5b57\u8d44\u4ea7\u4ea4\u6613\u73af\u5883\u3002");
    }

    private void aboutParagraph(LinearLayout layout, String text) {
        TextView paragraph = label(text, 15, muted, false);
        paragraph.setGravity(Gravity.START);
        // 0 is Layout.BREAK_STRATEGY_SIMPLE. The extra spacing is dp(6) added to each line at a
        // 1.0 multiplier.
        paragraph.setBreakStrategy(0);
        paragraph.setLineSpacing(dp(6), 1.0F);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. At full width, START gravity aligns the
        // text with the card edge.
        layout.addView(paragraph, new LinearLayout.LayoutParams(-1, -2));
    }

    private void versionUpdatePage() {
        title("\u68c0\u67e5\u7248\u672c\u66f4\u65b0");
        String versionLabel = isolatedPilot() ? "\u9694\u79bb\u8054\u8c03\u7248" : "\u5185\u6d4b\u7248";
        // The default label and a version code of -1 remain only if the package lookup throws. -1
        // then hides the newer-version comparison.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionLabel = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {}
        informationCard("BRIGHTPATH \u539f\u751f\u7248", "\u7248\u672c " + versionLabel);
        if (isInternalBuild()) {
            LinearLayout updateCard = card();
            updateCard.addView(label("\u5e94\u7528\u66f4\u65b0", 16, ink, true));
            if (latestVersionCheckFailed) {
                note(updateCard, "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u6700\u65b0\u7248\u672c\uff0c\u8bf7\u91cd\u8bd5");
            } else {
                InternalUpdatePolicy policy = this.updatePolicy;
                // With no policy yet or an unknown version code, neither the newer-version nor the
                // up-to-date note is shown, only the check button.
                if (policy != null && versionCode > 0) {
                    if (policy.hasNewerVersion(versionCode)) {
                        note(updateCard, "\u53d1\u73b0\u65b0\u7248 " + this.updatePolicy.versionName);
                        button(updateCard, "\u4e0b\u8f7d\u65b0\u7248", true, this::openUpdateDownload);
                    } else {
                        note(updateCard, "\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c");
                    }
                }
            }
            // The button is disabled while a check is running, so repeated taps here cannot start
            // overlapping checks.
            button(updateCard, updateCheckInFlight ? "\u6b63\u5728\u68c0\u67e5\u2026" : "\u68c0\u67e5\u66f4\u65b0", false,
                    () -> checkInternalUpdate(true)).setEnabled(!updateCheckInFlight);
        }
    }

    private void informationCard(String heading, String text) {
        LinearLayout layout = card();
        layout.addView(label(heading, 16, ink, true));
        note(layout, text);
    }

    private void unavailablePage() {
        gap(body, 50);
        LinearLayout photo = row();
        photo.setGravity(Gravity.CENTER);
        photo.setBackground(background(dark ? 0xff193443 : 0xffe2eef5, 28));
        ImageView lock = icon(drawerIcon(unavailableRoute), 42);
        lock.setColorFilter(accent);
        photo.addView(lock);
        LinearLayout.LayoutParams photoParams =
                new LinearLayout.LayoutParams(dp(88), dp(88));
        photoParams.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(photo, photoParams);

        gap(body, 22);
        TextView title = label(approvalLocked ? "完成认证后开放"
                : "功能暂未开放", 23, ink, true);
        title.setGravity(Gravity.CENTER);
        body.addView(title);
        gap(body, 8);
        TextView name = label(unavailableFeature, 15, accent, true);
        name.setGravity(Gravity.CENTER);
        body.addView(name);
        gap(body, 14);
        TextView explanation = label(approvalLocked
                ? "完成实名认证并确认OTC商家须知后，即可开通交易功能。"
                : "此功能正在与业务后台联调，完成验证后开放。",
                14, muted, false);
        explanation.setGravity(Gravity.CENTER);
        explanation.setLineSpacing(dp(4), 1.0F);
        setJustification(explanation, 1);
        body.addView(explanation);
        gap(body, 25);
        button(body, approvalLocked ? "查看申请进度" : "返回", false,
                () -> navigate(approvalLocked
                        ? "onboarding" : unavailableReturnPage));
    }

    private void openNotification(JSONObject notification) {
        String notificationId = textValue(notification, "id");
        // The id goes into the query string, so only a safe character set is accepted.
        if (!notificationId.matches("[A-Za-z0-9-]{1,80}")) {
            // An empty id also fails here, because the pattern needs 1 to 80 characters.
            error("\u901a\u77e5\u7f16\u53f7\u65e0\u6548");
            return;
        }
        // Unread state is taken from the list entry before the request, so the counter drops at
        // most once for each notification opened while unread.
        boolean wasUnread = unread(notification);
        runIo(() -> api.get("/api/user/readNotifiable?id=" + notificationId).getJSONObject("data"), selectedNotification -> {
            this.selectedNotification = selectedNotification;
            if (wasUnread) {
                // Clamped at zero so a stale counter never goes negative.
                unreadCount = Math.max(0, unreadCount - 1);
            }
            JSONObject payload = selectedNotification.optJSONObject("data");
            // Routing priority is order, then support, then the detail page. optInt returns 0 when
            // order_id is missing, so only a positive id opens an order.
            if (payload != null && payload.optInt("order_id") > 0) {
                openNotificationOrder(payload.optInt("order_id"));
                return;
            }
            if (payload != null && "support".equals(payload.optString("target"))) {
                navigate("support");
                return;
            }
            navigate("notification-detail");
        });
    }

    private void openNotificationOrder(int id) {
        // Non-positive ids are rejected before any request is made.
        if (id <= 0) {
            error("\u8ba2\u5355\u7f16\u53f7\u65e0\u6548");
            return;
        }
        // orderId and orderDetail are set together only after a successful fetch, so a failed
        // request leaves the previously shown order untouched.
        runIo(() -> api.get("/api/escrow/order/" + id).getJSONObject("data"), orderDetail -> {
            this.orderId = id;
            this.orderDetail = orderDetail;
            navigate("order");
        });
    }
}
