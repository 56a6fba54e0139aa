/*
 * Checks where components meet, driven from the app's launch or from a service, against both
 * EscrowBackend and LocalBackend, each started before and stopped after every test. The cases are
 * session persistence and switching, refresh-cookie expiry, notice-service alerts that open the
 * notification center, push binding with acks and events, the drawer swipe, camera proof upload
 * and the update gate. State is seeded with BackendCalls and admin routes, the UI is driven with
 * Screen, and Android behaviour is reached through Robolectric shadows and, for the update gate,
 * reflection.
 */
package com.zalretix.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.EscrowBackend;
import com.google.gson.JsonObject;
import com.igexin.sdk.message.GTNotificationMessage;
import keystore.AndroidKeyStoreProvider;
import localbackend.LocalBackend;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/** The joints of issue 5, each driven from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JointsTest {
    /**
     * One instance per test, each stopped in stopBackends.
     */
    private EscrowBackend backend;
    private LocalBackend local;

    @Before
    public void startBackends() {
        backend = EscrowBackend.start(EscrowBackend.PORT);
        local = LocalBackend.start(LocalBackend.PORT);
    }

    @After
    public void stopBackends() {
        backend.stop();
        local.stop();
    }

    /**
     * Admin GET that returns the envelope's data as JSON text. Push-device checks compare it with
     * "{}".
     */
    private static String admin(String path) {
        return BackendCalls.call("GET", path, null, null).toString();
    }

    /** Adds a message for a token on the local test backend (its admin route); answers its id. */
    private static int addMessage(JSONObject message) throws Exception {
        // Posts straight to the LocalBackend admin route on port 18764 and reads the new message's
        // id from the response.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18764/admin/notifications").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(message.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("id");
    }

    /** A new PilotActivity, as the launcher starts it, kept so it can be closed. */
    private static ActivityController<PilotActivity> start() {
        // Installs the keystore provider before each launch. The activity is set up (created,
        // started, resumed) and then idled so pending work runs.
        AndroidKeyStoreProvider.install();
        ActivityController<PilotActivity> app = Robolectric.buildActivity(PilotActivity.class).setup();
        Screen.idle();
        return app;
    }

    private static void logIn(String email) {
        Screen.type("邮箱或手机号", email);
        Screen.type("登录密码", "pass1234");
        Screen.tap("登录");
    }

    @Test
    public void sessionsAreKeptRestoredSwitchedAndSignedOut() {
        BackendCalls.merchant("alpha@example.com");
        BackendCalls.merchant("bravo@example.com");
        ActivityController<PilotActivity> first = start();
        logIn("alpha@example.com");
        Screen.waitFor("挂单");
        // Destroys the first activity. The second launch must reach the home screen from the saved
        // session, without logging in.
        first.pause().stop().destroy();
        ActivityController<PilotActivity> app = start();
        Screen.waitFor("挂单");
        Screen.tapDescribed("打开用户中心");
        Screen.tap("登录其他账号");
        Screen.waitFor("切换已登录账号");
        logIn("bravo@example.com");
        Screen.waitFor("挂单");
        Screen.tapDescribed("打开用户中心");
        Screen.tap("登录其他账号");
        PilotActivity bravo = app.get();
        Screen.tap("alpha@example.com");
        // Switching recreates the activity, which then restores alpha's session.
        Screen.until(() -> app.get() != bravo);
        Screen.tapDescribed("打开用户中心");
        Screen.tap("登录其他账号");
        // bravo stays listed in the account switcher after switching away from it.
        Screen.waitFor("bravo@example.com");
        Screen.tap("取消");
        Screen.tapDescribed("打开用户中心");
        Screen.tap("退出账号");
        Screen.tap("退出");
        Screen.waitFor("欢迎回来");
        // After sign-out, a fresh launch opens on the login screen rather than restoring a
        // session.
        start();
        Screen.waitFor("欢迎回来");
    }

    @Test
    public void sessionSavedAfterATokenRefreshTakesTheRotatedCookiesExpiry() throws Exception {
        BackendCalls.account("charlie@example.com");
        EscrowApiClient client = new EscrowApiClient();
        JSONObject user = client.loginWithPassword("charlie@example.com", "pass1234");
        long first = client.snapshotSession(user).refreshExpiresAt;
        // Sleeps briefly so the rotated cookie's expiry is strictly later than the first one.
        Thread.sleep(5);
        client.refresh();
        assertTrue(client.snapshotSession(user).refreshExpiresAt > first);
    }

    @Test
    public void noticeServiceAlertOpensNotificationsOnceSignedIn() throws Exception {
        JSONObject message = new JSONObject().put("token", "device-7").put("title", "新订单").put("body", "订单待付款");
        // The service polls for the token device-7, the same token the message is addressed to.
        ServiceController<NoticeService> service = Robolectric.buildService(NoticeService.class,
                new Intent().putExtra("token", "device-7")).create().startCommand(0, 1);
        SharedPreferences cursors = RuntimeEnvironment.getApplication().getSharedPreferences("notice-cursors", 0);
        // Waits until the service has stored a cursor value of 0, so the message added next
        // arrives after polling began.
        Screen.until(() -> cursors.getAll().containsValue(0));
        int id = addMessage(message);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The alert's notification id is 10000 plus the message id.
        Screen.until(() -> shadowOf(manager).getNotification(10000 + id) != null);
        Notification alert = shadowOf(manager).getNotification(10000 + id);
        assertEquals("新订单", alert.extras.getString(Notification.EXTRA_TITLE));
        // The intent saved in the alert's content intent, used below to launch the app signed out.
        Intent opened = shadowOf(alert.contentIntent).getSavedIntent();
        service.destroy();
        BackendCalls.account("shop@example.com");
        AndroidKeyStoreProvider.install();
        // Launched with the alert's intent while no one is signed in. After login the app goes to
        // the notification center.
        ActivityController<PilotActivity> app = Robolectric.buildActivity(PilotActivity.class, opened).setup();
        logIn("shop@example.com");
        Screen.waitFor("通知中心");
        app.get().onBackPressed();
        Screen.idle();
        assertFalse(Screen.shows("通知中心"));
        // Delivering the same intent again reopens the notification center after back had left it.
        app.newIntent(opened);
        Screen.waitFor("通知中心");
    }

    @Test
    public void pushBindsAcknowledgesOpensEventsAndRevokes() {
        BackendCalls.merchant("alpha@example.com");
        PilotActivity activity = start().get();
        logIn("alpha@example.com");
        Screen.tapDescribed("打开用户中心");
        Screen.tap("通知设置");
        Screen.tap("开启实时提醒");
        Screen.tap("同意并开启");
        String permission = "android.permission.POST_NOTIFICATIONS";
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(permission);
        // Delivers the grant as the activity would receive it, with request code 6423 and result
        // 0, which is PERMISSION_GRANTED. The device then appears in the admin list.
        activity.onRequestPermissionsResult(6423, new String[]{permission}, new int[]{0});
        Screen.until(() -> !admin("/admin/push-devices").equals("{}"));
        Screen.tap("检查设备绑定");
        Screen.waitFor("设备已绑定");
        Screen.tap("重新连接提醒");
        Screen.waitFor("正在重新连接");
        // Simulates a push arriving for task-9 and waits for the acknowledgement to reach the
        // backend.
        new GetuiIntentService().onNotificationMessageArrived(activity, new GTNotificationMessage("task-9"));
        Screen.until(() -> admin("/admin/push-acks").contains("task-9"));
        String event = BackendCalls.call("POST", "/admin/push-events", "{\"account\":\"alpha@example.com\","
                + "\"target\":\"support\"}", null).getAsJsonObject().get("id").getAsString();
        // A deep link carrying the event id opens the support screen, and that event is
        // acknowledged as well.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zalretix://push/open?event_id=" + event)));
        Screen.waitFor("客服中心");
        Screen.until(() -> admin("/admin/push-acks").contains(event));
        activity.onBackPressed();
        Screen.tapDescribed("打开用户中心");
        Screen.tap("通知设置");
        // Turning alerts off unbinds the device, which leaves the admin device list empty.
        Screen.tap("关闭实时提醒");
        Screen.waitFor("已关闭并解除设备绑定");
        assertEquals("{}", admin("/admin/push-devices"));
    }

    @Test
    public void leftSwipeFromARowOrAHeadingClosesTheUserDrawerWhoseVersionPageShowsTheVersion() {
        BackendCalls.merchant("alpha@example.com");
        start();
        logIn("alpha@example.com");
        swipeLeftFrom("通知设置");
        swipeLeftFrom("常用功能");
        Screen.tapDescribed("打开用户中心");
        Screen.tap("检查版本更新");
        Screen.waitFor("版本 1.0.0");
    }

    /** Opens the user drawer, swipes left from the given text and checks that the drawer closed. */
    private static void swipeLeftFrom(String text) {
        Screen.tapDescribed("打开用户中心");
        Screen.waitFor("用户中心");
        // Both the drawer and the row are located on screen.
        View drawer = Screen.all(v -> v instanceof UserCenterScrollView).get(0);
        View row = Screen.all(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())).get(0);
        int[] at = new int[2];
        int[] base = new int[2];
        row.getLocationInWindow(at);
        drawer.getLocationInWindow(base);
        // The row's window y, minus the drawer's window y, plus half the row's height gives the
        // row's middle in drawer coordinates.
        float y = at[1] - base[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN at 250, MOVEs at 200 and 120, UP at 40, spaced 16 ms apart: a 210 px leftward swipe
        // sent straight to the drawer.
        float[] xs = {250, 200, 120, 40};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, xs[i], y, 0));
        }
        Screen.idle();
        assertFalse(Screen.shows("用户中心"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraProofIsServedPreviewedAndUploaded() throws Exception {
        BackendCalls.merchant("alpha@example.com");
        String token = BackendCalls.call("POST", "/api/user/login", "{\"account\":\"alpha@example.com\","
                + "\"password\":\"pass1234\"}", null).getAsJsonObject().get("token").getAsString();
        // A payment method and a buy listing are created first, and the admin route then places a
        // 20 USDT forex order on that listing.
        BackendCalls.call("POST", "/api/escrow/user-payment/add", "{\"pay_type\":\"bank_card\","
                + "\"card_no\":\"6222000011112222\",\"bank_name\":\"工商银行\"}", token);
        JsonObject listing = BackendCalls.call("POST", "/api/escrow/merchant/listing/create", "{\"type\":1,"
                + "\"payment_method\":\"bank\",\"price\":\"7.1500\",\"min_amount\":\"10\",\"max_amount\":\"100\"}",
                token).getAsJsonObject();
        BackendCalls.admin("/admin/orders", "{\"listing_id\":" + listing.get("id") + ",\"usdt_amount\":\"20\","
                + "\"source\":\"forex\"}");
        PilotActivity activity = start().get();
        logIn("alpha@example.com");
        Screen.tap("订单");
        Screen.tap("查看详情 ›");
        Screen.tap("拍照上传");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera's output extra must point at the app's own proof-camera provider.
        Uri output = camera.getParcelableExtra("output");
        assertEquals("com.zalretix.nativeapp.proof-camera", output.getAuthority());
        // Writes a 40x30 JPEG to the output URI, as the camera app would. The result carries no
        // data because the photo is already at the output URI.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Screen.waitFor("付款凭证已上传");
        assertTrue(Screen.shows("已上传 · 点击图片预览"));
    }

    @Test
    public void updateGateOpensTheDownloadPage() throws Exception {
        PilotActivity activity = Screen.start();
        // Reflection sets the private fields updatePolicy and updateGate and then renders the gate
        // directly, so no update check runs.
        Field policy = PilotActivity.class.getDeclaredField("updatePolicy");
        policy.setAccessible(true);
        policy.set(activity, InternalUpdatePolicy.parse(new JSONObject()
                .put("package_name", InternalUpdatePolicy.PACKAGE).put("latest_version_code", 9)
                .put("minimum_version_code", 9).put("version_name", "2.0.0")
                .put("apk_url", "https://updates.example/downloads/app.apk")
                .put("apk_sha256", "a".repeat(64))));
        Field gate = PilotActivity.class.getDeclaredField("updateGate");
        gate.setAccessible(true);
        gate.setInt(activity, 2);
        Method gatePage = PilotActivity.class.getDeclaredMethod("renderUpdateGate");
        gatePage.setAccessible(true);
        gatePage.invoke(activity);
        Screen.tap("打开官方下载页");
        // The button opens DOWNLOAD_PAGE_URL, not the policy's apk_url.
        assertEquals(InternalUpdatePolicy.DOWNLOAD_PAGE_URL,
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
