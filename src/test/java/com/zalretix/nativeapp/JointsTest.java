package com.zalretix.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import keystore.AndroidKeyStoreProvider;
import backend.EscrowBackend;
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

/** The joints of issue 5, each driven from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JointsTest {
    private static final String ORIGIN = "http://127.0.0.1:18765";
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

    private static void register(String email) throws Exception {
        post(ORIGIN + "/api/register/sendEmailCode", new JSONObject().put("email", email));
        post(ORIGIN + "/api/user/register", new JSONObject().put("account", email).put("code", "000000")
                .put("password", "Passw0rd1").put("password_confirmation", "Passw0rd1")
                .put("payword", "123456").put("invite_code", "STAGING"));
    }

    private static void logIn(String email) {
        Screen.type("邮箱或手机号", email);
        Screen.type("登录密码", "Passw0rd1");
        Screen.tap("登录");
    }

    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Screen.idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void noticeServiceAlertOpensNotificationsOnceSignedIn() throws Exception {
        JSONObject message = new JSONObject().put("token", "device-7").put("title", "新订单").put("body", "订单待付款");
        post("http://127.0.0.1:18764/admin/notifications", message);
        ServiceController<NoticeService> service = Robolectric.buildService(NoticeService.class,
                new Intent().putExtra("token", "device-7")).create().startCommand(0, 1);
        SharedPreferences cursors = RuntimeEnvironment.getApplication()
                .getSharedPreferences("notice-cursors", 0);
        until(() -> cursors.getAll().containsValue(1));
        int id = post("http://127.0.0.1:18764/admin/notifications", message).getInt("id");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        until(() -> shadowOf(manager).getNotification(10000 + id) != null);
        Notification alert = shadowOf(manager).getNotification(10000 + id);
        assertEquals("新订单", alert.extras.getString(Notification.EXTRA_TITLE));
        Intent opened = shadowOf(alert.contentIntent).getSavedIntent();
        service.destroy();
        register("shop@example.com");
        AndroidKeyStoreProvider.install();
        ActivityController<PilotActivity> app = Robolectric.buildActivity(PilotActivity.class, opened).setup();
        logIn("shop@example.com");
        Screen.waitFor("通知中心");
        app.get().onBackPressed();
        Screen.idle();
        assertFalse(Screen.shows("通知中心"));
        app.newIntent(opened);
        Screen.waitFor("通知中心");
    }

    @Test
    public void updateGateOpensTheDownloadPage() throws Exception {
        PilotActivity activity = Screen.start();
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
        assertEquals(InternalUpdatePolicy.DOWNLOAD_PAGE_URL,
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
