/*
 * Drives account flows end to end through PilotActivity under Robolectric: registration, login
 * with and without a second factor, password reset, KYC followed by a merchant application,
 * notifications, support chat, tickets, the invite page, password change and form errors. Each
 * test gets its own EscrowBackend, started before it and stopped after it. Server-side state is
 * seeded through BackendCalls, either as a second client or through admin routes, and the UI is
 * then driven with Screen helpers that tap, type and wait for visible text. The assertions
 * therefore rest on the exact labels the app renders.
 */
package com.zalretix.nativeapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import backend.EscrowBackend;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Issue 3's account jobs, driven through PilotActivity against the business backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Held so that stopBackend can shut down the same instance that startBackend created for this
     * test.
     */
    private EscrowBackend backend;

    @Before
    public void startBackend() {
        // Uses EscrowBackend.PORT, the same port BackendCalls builds its ORIGIN from, so seeding
        // calls and the app reach this instance.
        backend = EscrowBackend.start(EscrowBackend.PORT);
    }

    @After
    public void stopBackend() {
        // Runs after every test, whether it passed or failed, so no backend outlives the test that
        // started it.
        backend.stop();
    }

    @Test
    public void registerThenLogIn() {
        Screen.start();
        Screen.tap("还没有账号？立即注册");
        Screen.type("邮箱地址", "new@example.com");
        Screen.type("登录密码（8–16 位）", "pass1234");
        Screen.type("确认登录密码", "pass1234");
        Screen.type("交易密码（6 位数字）", "123456");
        // STAGING is also the invite code that BackendCalls.account registers with.
        Screen.type("邀请码", "STAGING");
        // Requesting the email code makes the screen display the code. The next line waits for
        // that text before typing, so the value typed is the one the screen showed.
        Screen.tap("获取邮箱验证码");
        Screen.waitFor("隔离联调验证码：000000");
        Screen.type("邮箱验证码", "000000");
        Screen.tap("立即注册");
        // Registration does not log the user in. The test logs in separately, then waits for a
        // text that appears on the home screen of an account that has not finished KYC.
        Screen.waitFor("注册成功，请先完成实名认证");
        Screen.logIn("new@example.com", "pass1234");
        Screen.waitFor("实名认证通过后可申请");
    }

    @Test
    public void logInWithSecondFactor() {
        BackendCalls.account("two@example.com");
        // Turns on the email second factor for this account through the admin route, so the
        // password login stops at the verification page instead of the home screen.
        BackendCalls.admin("/admin/second-factor", "{\"account\":\"two@example.com\",\"email\":true}");
        Screen.logIn("two@example.com", "pass1234");
        Screen.waitFor("登录二次验证");
        Screen.tap("发送验证码");
        Screen.waitFor("验证码已发送");
        Screen.type("6 位验证码", "000000");
        Screen.tap("验证并登录");
        // Home-screen text for a logged-in account that is not yet a merchant. The reset and
        // notification tests wait for it as well.
        Screen.waitFor("开启OTC商家服务");
    }

    @Test
    public void resetThePassword() {
        BackendCalls.account("reset@example.com");
        Screen.start();
        Screen.tap("忘记密码？");
        Screen.type("邮箱或手机号", "reset@example.com");
        Screen.tap("发送验证码");
        // The test only checks that this message appears. The message is worded so that it holds
        // whether or not the account exists.
        Screen.waitFor("若账号已注册，验证码会发送到对应邮箱或手机");
        Screen.type("6 位验证码", "000000");
        Screen.type("新登录密码（8–16 位）", "newpass99");
        Screen.type("确认新登录密码", "newpass99");
        Screen.tap("重置密码");
        Screen.waitFor("密码重置成功，请使用新密码登录");
        // No account is typed here. The login succeeds only if the login form still holds the
        // account from the reset flow.
        Screen.type("登录密码", "newpass99");
        Screen.tap("登录");
        Screen.waitFor("开启OTC商家服务");
    }

    @Test
    public void kycThenApprovalThenMerchantApplicationLandsOnHome() {
        BackendCalls.account("kyc@example.com");
        // The returned activity is needed for its content resolver and for the shadow that answers
        // the picker.
        PilotActivity activity = Screen.logIn("kyc@example.com", "pass1234");
        Screen.tap("查看实名认证");
        Screen.type("真实姓名", "张三");
        Screen.type("18 位身份证号码", "11010519491231002x");
        ShadowContentResolver.registerProviderInternal("photos", new PhotoProvider());
        String[] labels = {"身份证正面", "身份证反面", "手持身份证照片"};
        for (int i = 0; i < 3; i++) {
            Uri photo = Uri.parse("content://photos/" + i);
            // Each picked URI opens as four bytes that begin with 0x89 followed by the letters
            // PNG. The supplier is registered before the result is delivered so the app can read
            // the URI when it handles the result.
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo,
                    () -> new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
            // Each tap starts the picker for result. The next two lines take that intent and
            // answer it with RESULT_OK and the photo URI as data, as a gallery would, once for
            // each of the three labels.
            Screen.tap(labels[i] + " · 请选择图片");
            Intent picked = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(photo));
        }
        Screen.tap("提交实名认证");
        Screen.tap("确认提交");
        Screen.waitFor("资料审核中");
        // Approval happens on the server while the app still shows the under-review page. Going
        // back then has to show the new state, which offers the merchant application.
        BackendCalls.admin("/admin/kyc/approve", "{\"account\":\"kyc@example.com\"}");
        Screen.tapDescribed("返回");
        Screen.waitFor("申请成为OTC商家");
        Screen.tap("申请成为OTC商家");
        // Acknowledging the terms submits the application. The test expects to land on the home
        // screen, with the orders tab visible.
        Screen.tap("我已知晓");
        Screen.waitFor("首页");
        assertTrue(Screen.shows("订单"));
    }

    @Test
    public void notificationsListAndOpen() {
        BackendCalls.account("note@example.com");
        // The notification is created before login, so it is already in the list when the
        // notification center opens.
        BackendCalls.admin("/admin/notifications", "{\"account\":\"note@example.com\",\"title\":\"保证金已到账\","
                + "\"content\":\"您的保证金 100 USDT 已入账\"}");
        PilotActivity activity = Screen.logIn("note@example.com", "pass1234");
        Screen.tapDescribed("通知中心");
        Screen.tap("保证金已到账");
        Screen.waitFor("通知内容");
        assertTrue(Screen.shows("您的保证金 100 USDT 已入账"));
        // The first back press goes from the detail page to the list, which shows the clear-unread
        // action. The second returns to the home screen.
        activity.onBackPressed();
        Screen.waitFor("清除未读");
        activity.onBackPressed();
        Screen.waitFor("开启OTC商家服务");
    }

    @Test
    public void supportMessageSentAndAnswered() {
        BackendCalls.account("help@example.com");
        Screen.logIn("help@example.com", "pass1234");
        Screen.tapDescribed("客服中心");
        ((EditText) Screen.described("输入消息")).setText("请问如何开通商家？");
        Screen.tapDescribed("发送");
        // The reply is posted only after the user's message was sent, so it can reach the screen
        // only through the page's polling.
        BackendCalls.admin("/admin/support/reply", "{\"account\":\"help@example.com\",\"content\":\"请先完成实名认证\"}");
        // The page polls the chat every 4 s.
        for (int i = 0; i < 10 && !Screen.shows("请先完成实名认证"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try { Thread.sleep(300); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Still fails the test if ten rounds were not enough.
        Screen.waitFor("请先完成实名认证");
        // Both the sent message and the reply are shown, and the input was emptied after sending.
        assertTrue(Screen.shows("请问如何开通商家？") && ((EditText) Screen.described("输入消息")).length() == 0);
    }

    @Test
    public void ticketSubmittedAndListed() {
        BackendCalls.account("ticket@example.com");
        Screen.logIn("ticket@example.com", "pass1234");
        Screen.tapDescribed("客服中心");
        Screen.tap("提交工单");
        Screen.type("工单标题", "提币未到账");
        Screen.type("问题描述", "昨天的提币还没有到账");
        // The same text labels the entry point and the form's submit button. This second tap
        // submits the filled form.
        Screen.tap("提交工单");
        // The new ticket is listed with the pending status and its title.
        Screen.waitFor("待处理");
        assertTrue(Screen.shows("提币未到账"));
    }

    @Test
    public void invitePageShowsTheAccountsCode() {
        // merchant() returns the user object, so the page is checked against the invite code the
        // backend issued for this account.
        String code = BackendCalls.merchant("invite@example.com").get("invite_code").getAsString();
        Screen.logIn("invite@example.com", "pass1234");
        Screen.tapDescribed("打开用户中心");
        Screen.tap("邀请好友");
        Screen.waitFor(code);
    }

    @Test
    public void securityPageChangesTheLoginPassword() {
        BackendCalls.merchant("safe@example.com");
        Screen.logIn("safe@example.com", "pass1234");
        Screen.tapDescribed("打开用户中心");
        Screen.tapDescribed("账号设置");
        Screen.type("新密码（8–16 位）", "changed123");
        Screen.type("确认新密码", "changed123");
        Screen.tap("发送验证码");
        Screen.waitFor("验证码已发送");
        Screen.type("邮箱验证码", "000000");
        Screen.tap("确认修改");
        Screen.waitFor("登录密码已更新");
        // Checks through the API, not the UI, that the new password now logs in and returns a
        // token.
        assertTrue(BackendCalls.call("POST", "/api/user/login", "{\"account\":\"safe@example.com\",\"password\":\"changed123\"}",
                null).getAsJsonObject().has("token"));
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsTheMessage() {
        BackendCalls.account("wrong@example.com");
        // The wrong password stays on the login screen with the error. The test then opens
        // registration from there and fills every field except the invite code.
        Screen.logIn("wrong@example.com", "not-the-password");
        Screen.waitFor("账号或密码错误");
        Screen.tap("还没有账号？立即注册");
        Screen.type("邮箱地址", "empty@example.com");
        Screen.type("登录密码（8–16 位）", "pass1234");
        Screen.type("确认登录密码", "pass1234");
        Screen.type("交易密码（6 位数字）", "123456");
        Screen.type("邮箱验证码", "000000");
        Screen.tap("立即注册");
        // Missing invite code: registration is refused with this prompt instead of being sent.
        Screen.waitFor("请输入邀请码");
    }

    /** The gallery the KYC picker returns photos from. */
    public static final class PhotoProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every URI reports image/png, so each picked photo looks like a PNG to the app.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * No cursor is offered. The content itself comes only from the input stream suppliers that
         * the test registers per URI.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
