/*
 * Checks client-side rules under Robolectric. The EscrowApiClient checks cover origin and
 * package-name validation, reset-account parsing and login responses. The remaining checks cover
 * MerchantTransferApi's prepared transfers, SecureSessionStore's account slots, the retirement of
 * old notification channels and PaymentProofCameraProvider's file rules. Most refusals go through
 * refused from LocalStateTest, which is given the user-facing message each input must produce.
 */
package com.zalretix.nativeapp;

import static com.zalretix.nativeapp.LocalStateTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.UUID;

import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientChecksTest {
    /**
     * The application context, shared by the preference, notification and cache-file checks.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void clientTakesOnlyTrustedOriginsAndWellFormedClientApps() {
        EscrowApiClient client = new EscrowApiClient();
        // Refused as invalid: null, an origin with user info, a query, a fragment, a non-http
        // scheme, and a trailing slash.
        for (String bad : new String[]{null, "https://u@api.example", "https://api.example?x=1",
                "https://api.example#x", "mailto:ops@api.example", "https://api.example/"}) {
            refused("业务后台地址无效", () -> client.setOrigin(bad));
        }
        // Well-formed origins that are still refused under the HTTPS message: plain http
        // (including loopback) and https on port 8443.
        for (String bad : new String[]{"http://api.example", "https://api.example:8443", "http://127.0.0.1:18764"}) {
            refused("业务后台必须使用 HTTPS", () -> client.setOrigin(bad));
        }
        // An explicit :443 is accepted, and the origin is kept exactly as given rather than
        // normalised.
        client.setOrigin("https://api.example:443");
        assertEquals("https://api.example:443", client.snapshotSession(null).origin);
        client.setOrigin(EscrowApiClient.STAGING_ORIGIN);
        assertEquals(EscrowApiClient.STAGING_ORIGIN, client.snapshotSession(null).origin);

        // Refused package names: null, "ab" with no dot, and one with a hyphen. The next line
        // shows that underscores and digits are accepted.
        for (String bad : new String[]{null, "ab", "com.example-app"}) {
            refused("客户端包名无效", () -> client.setClientApp(bad));
        }
        client.setClientApp("com.example.app_1");
        assertEquals("com.example.app_1", client.snapshotSession(null).clientApp);
    }

    @Test
    public void passwordResetAccountIsAPhoneOrAnEmail() throws Exception {
        // An 11-digit number beginning 139 becomes an sms reset with a phone field, and an email
        // becomes an email reset.
        JSONObject sms = EscrowApiClient.passwordResetAccount("13912345678");
        assertEquals("sms 13912345678", sms.getString("reset_type") + " " + sms.getString("phone"));
        JSONObject email = EscrowApiClient.passwordResetAccount("a@b.co");
        assertEquals("email a@b.co", email.getString("reset_type") + " " + email.getString("email"));
        // Refused inputs: an 11-digit number beginning 129, an email containing a space, and a
        // 255-character address (250 letters plus "@b.co").
        for (String bad : new String[]{"12912345678", "a b@c.d", "a".repeat(250) + "@b.co"}) {
            refused("请输入有效邮箱或手机号", () -> EscrowApiClient.passwordResetAccount(bad));
        }
    }

    /**
     * Runs requireLoginData on the given envelope and returns the BusinessException it must throw.
     */
    private static EscrowApiClient.BusinessException loginRefused(String envelope) {
        return assertThrows(EscrowApiClient.BusinessException.class,
                () -> EscrowApiClient.requireLoginData(new JSONObject(envelope)));
    }

    @Test
    public void loginDataNeedsTokenAndUserElseAReadableError() throws Exception {
        JSONObject data = EscrowApiClient.requireLoginData(
                new JSONObject("{\"data\":{\"token\":\"t\",\"user\":{\"user_id\":1}}}"));
        assertEquals("t", data.getString("token"));
        // A nonzero code 1001 rejects the login even though data carries a token, and the server's
        // code and message are kept with httpStatus 200.
        EscrowApiClient.BusinessException kept =
                loginRefused("{\"code\":1001,\"message\":\"密码错误\",\"data\":{\"token\":\"t\"}}");
        assertEquals("200 1001 密码错误", kept.httpStatus + " " + kept.code + " " + kept.getMessage());
        // Without a token the response is rejected with code -1 and a fixed message, even though
        // the server's message reads as success.
        EscrowApiClient.BusinessException replaced =
                loginRefused("{\"message\":\"登录成功\",\"data\":{\"user\":{}}}");
        assertEquals("-1 登录响应缺少账号信息，请稍后重试", replaced.code + " " + replaced.getMessage());
        // A blank message with no data also produces the fixed message.
        assertEquals("登录响应缺少账号信息，请稍后重试", loginRefused("{\"message\":\" \"}").getMessage());
    }

    @Test
    public void preparedTransferChecksEveryField() {
        String id = UUID.randomUUID().toString();
        // 0.0001 is accepted, and the amount string is kept as typed.
        assertEquals("0.0001", new MerchantTransferApi.PreparedTransfer("10000000", "0.0001", "123456", id).amount);
        // The UID must be 8 digits and must not start with 0.
        refused("请输入 8 位数字 UID", () -> new MerchantTransferApi.PreparedTransfer("01234567", "1", "123456", id));
        // Five decimals are refused. 0.0000 is refused as below the 0.0001 minimum, and a
        // non-digit payword is refused.
        refused("划转金额最多 4 位小数", () -> new MerchantTransferApi.PreparedTransfer("10000000", "1.23456", "123456", id));
        refused("划转金额至少 0.0001 U", () -> new MerchantTransferApi.PreparedTransfer("10000000", "0.0000", "123456", id));
        refused("请输入 6 位数字交易密码", () -> new MerchantTransferApi.PreparedTransfer("10000000", "1", "12345a", id));
        // The request id is rejected with IllegalArgumentException when it is not UUID-shaped. The
        // test passes a UUID string in the valid cases.
        assertThrows(IllegalArgumentException.class,
                () -> new MerchantTransferApi.PreparedTransfer("10000000", "1", "123456", "request-1"));
        // prepare generates its own request id, and two identical calls receive different ids.
        MerchantTransferApi api = new MerchantTransferApi(null);
        assertNotEquals(api.prepare("10000000", "1", "123456").requestId,
                api.prepare("10000000", "1", "123456").requestId);
    }

    @Test
    public void sessionBlobCopiedIntoAnotherAccountSlotDoesNotRead() throws Exception {
        // Installed before SecureSessionStore is used, as the launch helper in JointsTest also
        // does.
        AndroidKeyStoreProvider.install();
        String origin = EscrowApiClient.STAGING_ORIGIN, app = "com.zalretix.nativeapp.local";
        SecureSessionStore store = new SecureSessionStore(context, origin, app);
        // Two sessions are saved for users 7 and 8. The later save becomes the one load returns.
        assertTrue(store.save(new SecureSessionStore.Session(origin, app, "token-7", "", 0,
                new JSONObject().put("user_id", 7))));
        assertTrue(store.save(new SecureSessionStore.Session(origin, app, "token-8", "", 0,
                new JSONObject().put("user_id", 8))));
        assertEquals("token-8", store.load().accessToken);

        // Each account's blob lives under session_account_<user_id> in this preferences file.
        SharedPreferences preferences =
                context.getSharedPreferences("zalretix_private_session", Context.MODE_PRIVATE);
        // Copies account 7's blob into account 8's slot. load then returns null and removes the
        // slot, which shows that a blob reads only in the slot it was saved for.
        preferences.edit().putString("session_account_8",
                preferences.getString("session_account_7", null)).commit();
        assertNull(store.load());
        assertFalse(preferences.contains("session_account_8"));
        // Account 7's own slot still loads after the failed read of slot 8.
        assertTrue(store.select(7));
        assertEquals("token-7", store.load().accessToken);
        // The same blob placed under session_v1, with active_account removed, does not load
        // either.
        preferences.edit().putString("session_v1", preferences.getString("session_account_7", null))
                .remove("active_account").commit();
        assertNull(store.load());
    }

    @Test
    public void legacyChannelIsDeletedWhenUnusedAndRenamedWhenInUseOrUnknown() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creates both channel ids the migration looks for. The notification posted next names no
        // channel.
        manager.createNotificationChannel(new NotificationChannel(
                "merchant-orders-important", "订单提醒", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(
                "merchant-support", "客服消息", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(1, new Notification());
        MerchantNotificationChannelMigration.retireLegacyChannels(manager);
        // While that notification is showing, both channels are kept and renamed with the 历史
        // prefix.
        assertEquals("历史订单提醒", manager.getNotificationChannel("merchant-orders-important").getName());
        assertEquals("历史客服消息", manager.getNotificationChannel("merchant-support").getName());

        // After the notifications are cleared, a new one is posted on merchant-support only. The
        // second run deletes the unused orders channel and keeps the support channel.
        manager.cancelAll();
        manager.notify(2, new Notification.Builder(context, "merchant-support")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        MerchantNotificationChannelMigration.retireLegacyChannels(manager);
        assertNull(manager.getNotificationChannel("merchant-orders-important"));
        assertNotNull(manager.getNotificationChannel("merchant-support"));
    }

    @Test
    public void cameraProviderServesOnlyItsOwnPhotoNames() throws Exception {
        PaymentProofCameraProvider provider =
                Robolectric.buildContentProvider(PaymentProofCameraProvider.class).create().get();
        String base = "content://com.zalretix.nativeapp.proof-camera/";
        Uri photo = Uri.parse(base + "payment-proof-camera-17.jpg");
        assertEquals("image/jpeg", provider.getType(photo));
        // Refused with IllegalArgumentException before any file access: a subdirectory, a
        // non-numeric suffix, and a name outside the photo pattern.
        for (String bad : new String[]{"x/payment-proof-camera-17.jpg", "payment-proof-camera-a.jpg", "shared_prefs.xml"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> provider.openFile(Uri.parse(base + bad), "r"));
        }
        // A valid name with no file behind it yet gives FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(photo, "r"));
        // Once a 3-byte file exists in the cache directory, query reports its name in column 0 and
        // its size 3 in column 1.
        Files.write(new File(context.getCacheDir(), "payment-proof-camera-17.jpg").toPath(), new byte[]{1, 2, 3});
        try (Cursor cursor = provider.query(photo, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("payment-proof-camera-17.jpg 3", cursor.getString(0) + " " + cursor.getLong(1));
        }
    }
}
