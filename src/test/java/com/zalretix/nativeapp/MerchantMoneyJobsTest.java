package com.zalretix.nativeapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.EscrowBackend;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The merchant money jobs of issue 4, each driven through PilotActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MerchantMoneyJobsTest {
    private static final String PASSWORD = "Passw0rd8";
    private static final String PAYWORD = "246810";
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private EscrowBackend backend;

    @Before
    public void startBackend() {
        backend = EscrowBackend.start(EscrowBackend.PORT);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void homeShowsBalancesHidesThemAndSwitchesReceptionOffAndOn() throws Exception {
        JSONObject me = merchant("home@example.com");
        deposit(me, "1234.5");
        payment(me, "bank_card");
        listing(me, 2);
        login(me);
        Screen.waitFor("1,234.5000");
        Screen.waitFor("有效挂单");
        tapDescribed("隐藏金额");
        assertFalse(Screen.shows("1,234.5000"));
        tapDescribed("显示金额");
        Screen.waitFor("1,234.5000");

        tapDescribed("接单状态");
        Screen.tap("确认");
        Screen.waitFor("全部挂单已关闭");
        Screen.waitFor("接单已暂停");
        assertEquals(0, api("GET", "/api/escrow/merchant/listings", me, null).getJSONArray("list").getJSONObject(0).getInt("status"));
        tapDescribed("接单状态");
        Screen.tap("确认");
        Screen.waitFor("接单总开关已开启，请按需上架挂单");
        assertEquals(0, api("GET", "/api/escrow/merchant/listings", me, null).getJSONArray("list").getJSONObject(0).getInt("status"));
    }

    @Test
    public void listingIsCreatedEditedToggledRefusedWithDisabledPaymentAndDeleted() throws Exception {
        JSONObject me = merchant("lister@example.com");
        deposit(me, "500");
        long bank = payment(me, "bank_card");
        login(me);
        Screen.tap("挂单");
        Screen.tap("＋ 发布");
        Screen.type("最大数量 USDT", "100");
        Screen.tap("创建挂单");
        Screen.waitFor("10.0000 – 100.0000 USDT");
        tapDescribed("编辑挂单 ");
        Screen.type("最高交易数量 (USDT)", "200");
        Screen.tap("保存挂单");
        Screen.waitFor("10.0000 – 200.0000 USDT");
        tapDescribed("挂单开关 ");
        Screen.waitFor("挂单已关闭");

        api("PUT", "/api/escrow/user-payment/" + bank, me, new JSONObject().put("status", 0));
        tapDescribed("挂单开关 ");
        Screen.waitFor("银行卡收款方式未启用，请先启用");
        Screen.tap("去启用");
        Screen.waitFor("＋ 添加");

        Screen.tap("挂单");
        tapDescribed("删除挂单 ");
        Screen.tap("删除");
        until(() -> !Screen.shows("出售 USDT"));
        assertEquals(0, api("GET", "/api/escrow/merchant/listings", me, null).getJSONArray("list").length());
    }

    @Test
    public void paymentMethodIsAddedEnabledMadeDefaultAndDeleted() throws Exception {
        JSONObject me = merchant("payer@example.com");
        login(me);
        tapDescribed("打开用户中心");
        Screen.tap("收款方式");
        Screen.tap("＋ 添加");
        Screen.type("银行名称", "工商银行");
        Screen.type("银行卡号", "6222000011112222");
        Screen.tap("添加收款方式");
        Screen.waitFor("银行卡  ·  默认");
        Screen.tap("＋ 添加");
        Screen.tap("支付宝");
        Screen.type("支付宝账号", "pay@example.com");
        Screen.tap("添加收款方式");
        Screen.waitFor("pay@example.com");
        JSONArray mine = api("GET", "/api/escrow/user-payment/my-list", me, null).getJSONArray("list");
        long bank = mine.getJSONObject(0).getLong("id"), alipay = mine.getJSONObject(1).getLong("id");

        tapDescribed("收款方式开关 " + alipay);
        until(() -> paymentStatus(me, alipay) == 0 && !Screen.shows("设为默认"));
        tapDescribed("收款方式开关 " + alipay);
        Screen.tap("设为默认");
        Screen.waitFor("支付宝  ·  默认");
        assertEquals(1, paymentStatus(me, alipay));
        tapDescribed("删除收款方式 " + bank);
        Screen.tap("删除");
        until(() -> !Screen.shows("6222000011112222"));
    }

    @Test
    public void counterpartyOrderIsListedFilteredPaidAndReleasedWithTheTradePassword() throws Exception {
        JSONObject me = merchant("seller@example.com");
        deposit(me, "500");
        payment(me, "bank_card");
        long order = admin("/admin/orders", new JSONObject().put("listing_id", listing(me, 2))
                .put("usdt_amount", "20")).getLong("id");
        login(me);
        Screen.tap("订单");
        Screen.waitFor("¥143.00");
        tapFirst("已完成");
        assertFalse(Screen.shows("¥143.00"));
        tapFirst("进行中");
        Screen.waitFor("¥143.00");

        send("POST", "/admin/orders/" + order + "/paid", null, "image/png", PNG);
        Screen.tap("查看详情 ›");
        Screen.tap("查看付款凭证");
        until(() -> described("付款凭证图片"));
        Screen.tap("关闭");
        Screen.tap("确认收款，释放 USDT");
        typeField("输入交易密码", "111111");
        Screen.tap("确认收款并放币");
        Screen.waitFor("交易密码错误");
        Screen.tap("知道了");
        Screen.tap("确认收款，释放 USDT");
        typeField("输入交易密码", PAYWORD);
        Screen.tap("确认收款并放币");
        Screen.waitFor("后台已处理，请核对最新订单状态");
        JSONObject info = api("GET", "/api/escrow/merchant/info", me, null);
        assertEquals("480.0000", info.getString("depositAvailable"));
        assertEquals("0.0000", info.getString("depositFrozen"));
    }

    @Test
    public void paidSaleIsDisputedAsNotPaid() throws Exception {
        openOrder("disputer@example.com", 2, "otc", true);
        Screen.tap("未收到付款");
        Screen.tap("提交申诉");
        Screen.waitFor("仲裁中");
    }

    @Test
    public void purchaseAwaitingPaymentIsCancelled() throws Exception {
        openOrder("canceller@example.com", 1, "otc", false);
        Screen.tap("取消订单");
        Screen.tap("确认取消");
        Screen.waitFor("已取消");
    }

    @Test
    public void forexPurchaseIsConfirmedPaidWithOwnCard() throws Exception {
        openOrder("forex@example.com", 1, "forex", false);
        Screen.tap("我已付款");
        Screen.tap("银行卡 · 工商银行 · 6222••••2222");
        Screen.tap("我已付款");
        Screen.waitFor("等待卖家确认收款");
    }

    @Test
    public void vipBuyFollowsPriceChangeThenOrderIsPaidAndAppealed() throws Exception {
        JSONObject seller = merchant("house@example.com");
        admin("/admin/vip-role", new JSONObject().put("account", seller.getString("email")).put("seller", true));
        payment(seller, "bank_card");
        deposit(seller, "1000");
        api("POST", "/api/escrow/merchant/vip/listings", seller, new JSONObject().put("name", "金桥商行")
                .put("minCny", "100").put("maxCny", "5000").put("methods", new JSONArray().put("bank")));
        JSONObject buyer = merchant("vipbuyer@example.com");
        admin("/admin/vip-role", new JSONObject().put("account", buyer.getString("email")).put("eligible", true));
        payment(buyer, "bank_card");
        login(buyer);
        Screen.waitFor("金桥商行");
        Screen.waitFor("7.36");

        admin("/admin/rate", new JSONObject().put("baseRate", "7.30"));
        Screen.tap("购买");
        typeField("0.00", "752");
        Screen.tap("确认购买");
        Screen.waitFor("报价已更新，请核对后重新确认");
        Screen.waitFor("7.52");
        Screen.tap("确认购买");
        Screen.waitFor("订单详情");
        Screen.tap("我已付款");
        Screen.tap("提交申诉");
        Screen.tap("确认提交");
        until(() -> !Screen.shows("提交申诉"));
        JSONObject order = api("GET", "/api/escrow/merchant/vip/orders?side=buy&status=all&page=1", buyer, null)
                .getJSONArray("items").getJSONObject(0);
        assertEquals("appeal", order.getString("status"));
        assertEquals("100.0000", order.getString("usdt_amount"));
    }

    @Test
    public void ledgerFiltersByTypeAndSummarises() throws Exception {
        JSONObject me = merchant("ledger@example.com");
        deposit(me, "500");
        payment(me, "bank_card");
        long order = admin("/admin/orders", new JSONObject().put("listing_id", listing(me, 2))
                .put("usdt_amount", "20")).getLong("id");
        admin("/admin/orders/" + order + "/paid", new JSONObject());
        api("POST", "/api/escrow/order/" + order + "/release", me, new JSONObject().put("pay_password", PAYWORD));
        login(me);
        Screen.tap("流水");
        Screen.waitFor("共 3 笔");
        Screen.waitFor("+480.0000");
        tapFirst("订单");
        Screen.waitFor("共 1 笔");
        assertTrue(Screen.shows("订单放币"));
        assertFalse(Screen.shows("充币入账"));
        tapFirst("充提");
        Screen.waitFor("充币入账");
        assertFalse(Screen.shows("订单放币"));
    }

    @Test
    public void depositClaimIsPendingUntilConfirmedThenCredited() throws Exception {
        JSONObject me = merchant("depositor@example.com");
        login(me);
        Screen.tap("充币");
        Screen.waitFor("TQn9Y2khEsLJW1ChVWFMSMeRDow5KcbLSE");
        Screen.type("充币金额（USDT）", "100");
        Screen.type("交易哈希（TX Hash）", "a1b2c3d4e5f60718293a4b5c");
        Screen.tap("提交充币申请");
        Screen.tap("确认提交");
        Screen.waitFor("待审核");
        long claim = api("GET", "/api/escrow/deposit/records?page=1", me, null).getJSONArray("data").getJSONObject(0).getLong("id");
        admin("/admin/deposits/" + claim + "/confirm", new JSONObject());
        tapDescribed("返回");
        Screen.tap("充币记录");
        Screen.waitFor("已完成");
        assertEquals("100.0000", api("GET", "/api/escrow/merchant/info", me, null).getString("depositAvailable"));
    }

    @Test
    public void withdrawalRequestFreezesTheAmountWithFee() throws Exception {
        JSONObject me = merchant("withdrawer@example.com");
        deposit(me, "100");
        login(me);
        Screen.tap("提币");
        Screen.type("提币地址（TRC20）", "TJRabPrwbZy45sbavfcjinPJC18kjpRTv8");
        Screen.type("提币金额（USDT）", "50");
        Screen.type("6 位交易密码", PAYWORD);
        Screen.tap("提交提币申请");
        Screen.tap("确认提交");
        Screen.waitFor("待审核");
        Screen.waitFor("49.0000 USDT");
        assertEquals("50.0000", api("GET", "/api/escrow/merchant/info", me, null).getString("depositFrozen"));
    }

    @Test
    public void transferRepeatedWithTheSameRequestIdIsBookedOnce() throws Exception {
        JSONObject me = merchant("sender@example.com"), to = merchant("receiver@example.com");
        deposit(me, "100");
        PilotActivity activity = login(me);
        String requestId = UUID.randomUUID().toString();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        String key = "transfer_" + me.getLong("user_id") + "_request_id";
        for (int attempt = 0; attempt < 2; attempt++) {
            // The app keeps the request id until it reads a receipt; a lost reply leaves it for the retry.
            prefs.edit().putString(key, requestId).putString("transfer_" + me.getLong("user_id") + "_uid", to.getString("public_uid"))
                    .putString("transfer_" + me.getLong("user_id") + "_amount", "10").commit();
            if (attempt == 0) Screen.tap("划转"); else tapDescribed("返回");
            Screen.waitFor("上一笔请求待核对");
            Screen.tap("查询OTC商家");
            Screen.waitFor("已审核OTC商家");
            Screen.type("6 位交易密码", PAYWORD);
            Screen.tap("确认划转");
            Screen.tap("确认划转");
            until(() -> prefs.getString(key, "").isEmpty());
            Screen.waitFor("划转支出");
        }
        assertEquals("90.0000", api("GET", "/api/escrow/merchant/info", me, null).getString("depositAvailable"));
        assertEquals("10.0000", api("GET", "/api/escrow/merchant/info", to, null).getString("depositAvailable"));
        assertEquals(1, api("GET", "/api/escrow/asset/logs?change_type=TRANSFER_OUT", me, null).getInt("total"));
    }

    // ---- driving the screen ----

    private static PilotActivity login(JSONObject me) throws Exception {
        PilotActivity activity = Screen.start();
        Screen.type("邮箱或手机号", me.getString("email"));
        Screen.type("登录密码", PASSWORD);
        Screen.tap("登录");
        Screen.waitFor("总资产估值 (USDT)");
        return activity;
    }

    /** An order opened by a counterparty against a new listing of the given type, shown on its page. */
    private void openOrder(String email, int listingType, String source, boolean paid) throws Exception {
        JSONObject me = merchant(email);
        deposit(me, "500");
        payment(me, "bank_card");
        long order = admin("/admin/orders", new JSONObject().put("listing_id", listing(me, listingType))
                .put("usdt_amount", "20").put("source", source)).getLong("id");
        if (paid) admin("/admin/orders/" + order + "/paid", new JSONObject());
        login(me);
        Screen.tap("订单");
        Screen.tap("查看详情 ›");
    }

    private static void tapDescribed(String prefix) {
        until(() -> described(prefix));
        List<View> found = Screen.all(v -> v.getContentDescription() != null && v.getContentDescription().toString().startsWith(prefix));
        found.get(found.size() - 1).performClick();
        Screen.idle();
    }

    /** Types into the last field with this hint; the hint shows while the field is empty. */
    private static void typeField(String hint, String value) {
        Predicate<View> field = v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()));
        until(() -> !Screen.all(field).isEmpty());
        List<View> found = Screen.all(field);
        ((EditText) found.get(found.size() - 1)).setText(value);
    }

    private static boolean described(String prefix) {
        return !Screen.all(v -> v.getContentDescription() != null && v.getContentDescription().toString().startsWith(prefix)).isEmpty();
    }

    /** Taps the first exact text on screen: a page's own segment rather than the bottom tab of the same name. */
    private static void tapFirst(String text) {
        Screen.waitFor(text);
        View target = Screen.all(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)).get(0);
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
        Screen.idle();
    }

    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met; on screen:\n" + Screen.text());
            Screen.idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    // ---- setting the scene on the stand-in, as other people and earlier sessions would ----

    /** Registers, passes KYC and applies: an approved merchant (user fields plus its token). */
    private static JSONObject merchant(String email) throws Exception {
        call("POST", "/api/register/sendEmailCode", null, new JSONObject().put("email", email).put("type", 1));
        call("POST", "/api/user/register", null, new JSONObject().put("type", 2).put("account", email).put("code", "000000")
                .put("password", PASSWORD).put("password_confirmation", PASSWORD).put("payword", PAYWORD).put("invite_code", "STAGING"));
        JSONObject login = call("POST", "/api/user/login", null, new JSONObject().put("type", 2).put("account", email).put("password", PASSWORD));
        String token = login.getString("token");
        JSONObject kyc = new JSONObject().put("realName", "王小明").put("idCard", "11010519491231002X");
        for (String field : new String[]{"idCardFrontUrl", "idCardBackUrl", "idCardHandUrl"}) kyc.put(field, upload(token));
        call("POST", "/api/escrow/user/kyc/submit", token, kyc);
        admin("/admin/kyc/approve", new JSONObject().put("account", email));
        String terms = call("GET", "/api/escrow/merchant/apply/requirements", token, null).getString("terms_version");
        call("POST", "/api/escrow/merchant/apply", token, new JSONObject().put("terms_version", terms).put("acknowledged", true));
        return login.getJSONObject("user").put("token", token);
    }

    private static void deposit(JSONObject me, String amount) throws Exception {
        long claim = admin("/admin/deposits", new JSONObject().put("account", me.getString("email")).put("amount", amount)).getLong("id");
        admin("/admin/deposits/" + claim + "/confirm", new JSONObject());
    }

    private static long payment(JSONObject me, String type) throws Exception {
        return api("POST", "/api/escrow/user-payment/add", me, new JSONObject().put("pay_type", type)
                .put("card_no", "6222000011112222").put("bank_name", "工商银行")).getLong("id");
    }

    private static long listing(JSONObject me, int type) throws Exception {
        return api("POST", "/api/escrow/merchant/listing/create", me, new JSONObject().put("type", type)
                .put("payment_method", "bank").put("price", "7.1500").put("min_amount", "10").put("max_amount", "100")).getLong("id");
    }

    private static int paymentStatus(JSONObject me, long id) {
        try {
            JSONArray mine = api("GET", "/api/escrow/user-payment/my-list", me, null).getJSONArray("list");
            for (int i = 0; i < mine.length(); i++) if (mine.getJSONObject(i).getLong("id") == id) return mine.getJSONObject(i).getInt("status");
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject admin(String path, JSONObject body) throws Exception {
        return call("POST", path, null, body);
    }

    private static JSONObject api(String method, String path, JSONObject me, JSONObject body) throws Exception {
        return call(method, path, me.getString("token"), body);
    }

    private static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        return send(method, path, token, "application/json", body == null ? null : body.toString().getBytes(UTF_8));
    }

    private static String upload(String token) throws Exception {
        String boundary = "Zalretix" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\nkyc\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"document.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(UTF_8));
        body.write(PNG);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF_8));
        return send("POST", "/api/escrow/upload/image", token, "multipart/form-data; boundary=" + boundary, body.toByteArray()).getString("url");
    }

    /** One call to the stand-in; the envelope's data, an array being wrapped as {list}. */
    private static JSONObject send(String method, String path, String token, String type, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + EscrowBackend.PORT + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            connection.getOutputStream().write(body);
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), UTF_8));
            if (reply.getInt("code") != 0) throw new AssertionError(method + " " + path + ": " + reply);
            Object data = reply.opt("data");
            return data instanceof JSONObject ? (JSONObject) data : new JSONObject().put("list", data);
        }
    }
}
