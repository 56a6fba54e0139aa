/*
 * Drives PilotActivity through Screen against an EscrowBackend started for each test, covering
 * merchant money work: home balances and the reception switch, listings, payment methods, order
 * handling, VIP buying and selling, ledger filters, deposits, withdrawals and transfers. Each test
 * first sets up data straight on the backend, through admin routes and the merchant's own API
 * token, as other parties would, then logs in through the UI and checks both the screen and
 * backend state read back through the API. The helpers at the bottom wrap BackendCalls; JSON
 * bodies are written with single quotes and swapped to double quotes before sending.
 */
package com.zalretix.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import backend.EscrowBackend;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The merchant money jobs of issue 4, each driven through PilotActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MerchantMoneyJobsTest {
    /**
     * The trade password that release and withdrawal accept in these tests; 111111 is used where a
     * wrong one is wanted.
     */
    private static final String PAYWORD = "123456";
    private EscrowBackend backend;

    @Before
    public void startBackend() {
        // Started on the fixed port that paidWithProof also dials; stopping it in stopBackend
        // frees that port for the next test.
        backend = EscrowBackend.start(EscrowBackend.PORT);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void homeShowsBalancesHidesThemAndSwitchesReceptionOffAndOn() {
        // The 1234.5 deposit shows grouped and at four decimals as 1,234.5000.
        JsonObject me = merchant("home@example.com");
        deposit(me, "1234.5");
        payment(me, "bank_card");
        listing(me, 2);
        login(me);
        Screen.waitFor("1,234.5000");
        Screen.waitFor("有效挂单");
        // Hiding must remove the amount from the screen, and showing must bring the same text
        // back.
        tapDescribed("隐藏金额");
        assertFalse(Screen.shows("1,234.5000"));
        tapDescribed("显示金额");
        Screen.waitFor("1,234.5000");

        // Switching reception off closes every listing (status 0 on the backend); switching it
        // back on does not reopen them, so the listing stays at 0 and the message asks the
        // merchant to list by hand.
        tapDescribed("接单状态");
        Screen.tap("确认");
        Screen.waitFor("全部挂单已关闭");
        Screen.waitFor("接单已暂停");
        assertEquals(0, listings(me).get(0).getAsJsonObject().get("status").getAsInt());
        tapDescribed("接单状态");
        Screen.tap("确认");
        Screen.waitFor("接单总开关已开启，请按需上架挂单");
        assertEquals(0, listings(me).get(0).getAsJsonObject().get("status").getAsInt());
    }

    @Test
    public void listingIsCreatedEditedToggledRefusedWithDisabledPaymentAndDeleted() {
        JsonObject me = merchant("lister@example.com");
        deposit(me, "500");
        long bank = payment(me, "bank_card");
        login(me);
        Screen.tap("挂单");
        // The form opens once the page's payment methods are in ("收款方式同步中，请稍候" until then).
        Screen.until(() -> {
            Screen.tap("＋ 发布");
            return Screen.shows("创建挂单");
        });
        // Only the maximum is filled in; the minimum comes out as 10, as the range 10.0000 –
        // 100.0000 shows.
        Screen.type("最大数量 USDT", "100");
        Screen.tap("创建挂单");
        Screen.waitFor("10.0000 – 100.0000 USDT");
        // The trailing space keeps the prefix apart from the id that follows it in the
        // description.
        tapDescribed("编辑挂单 ");
        Screen.type("最高交易数量 (USDT)", "200");
        Screen.tap("保存挂单");
        Screen.waitFor("10.0000 – 200.0000 USDT");
        tapDescribed("挂单开关 ");
        Screen.waitFor("挂单已关闭");

        // Disabling the bank card on the backend makes switching the listing back on fail with a
        // prompt whose button leads to the payment methods page, recognised by its add button.
        api("PUT", "/api/escrow/user-payment/" + bank, me, "{'status':0}");
        tapDescribed("挂单开关 ");
        Screen.waitFor("银行卡收款方式未启用，请先启用");
        Screen.tap("去启用");
        Screen.waitFor("＋ 添加");

        // Deleting is confirmed in a dialog; the wait ends when the sale row is gone, and the
        // backend must then list nothing.
        Screen.tap("挂单");
        tapDescribed("删除挂单 ");
        Screen.tap("删除");
        Screen.until(() -> !Screen.shows("出售 USDT"));
        assertEquals(0, listings(me).size());
    }

    @Test
    public void paymentMethodIsAddedEnabledMadeDefaultAndDeleted() {
        JsonObject me = merchant("payer@example.com");
        login(me);
        // The first method added is shown as default; the second is added through the Alipay
        // choice of the same form.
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
        Screen.until(() -> Screen.shows("＋ 添加") && Screen.shows("pay@example.com"));
        // The indexes rely on my-list returning the bank card first and the Alipay entry second,
        // in order of creation.
        JsonArray mine = api("GET", "/api/escrow/user-payment/my-list", me, null).getAsJsonArray();
        long bank = mine.get(0).getAsJsonObject().get("id").getAsLong(), alipay = mine.get(1).getAsJsonObject().get("id").getAsLong();

        // The wait needs both the backend status at 0 and the 设为默认 option gone from screen;
        // switching it on again brings the option back, and making it default leaves status 1.
        tapDescribed("收款方式开关 " + alipay);
        Screen.until(() -> paymentStatus(me, alipay) == 0 && !Screen.shows("设为默认"));
        tapDescribed("收款方式开关 " + alipay);
        Screen.tap("设为默认");
        Screen.waitFor("支付宝  ·  默认");
        assertEquals(1, paymentStatus(me, alipay));
        // Deletion is confirmed when the card number no longer appears anywhere.
        tapDescribed("删除收款方式 " + bank);
        Screen.tap("删除");
        Screen.until(() -> !Screen.shows("6222000011112222"));
    }

    @Test
    public void counterpartyOrderIsListedFilteredPaidAndReleasedWithTheTradePassword() throws Exception {
        JsonObject me = merchant("seller@example.com");
        deposit(me, "500");
        payment(me, "bank_card");
        // A counterparty order of 20 USDT on a type-2 listing priced at 7.15 shows 20 × 7.15 =
        // ¥143.00.
        long order = admin("/admin/orders", "{'listing_id':" + listing(me, 2) + ",'usdt_amount':'20'}");
        login(me);
        Screen.tap("订单");
        Screen.waitFor("¥143.00");
        // The in-progress order leaves the list under the 已完成 segment and returns under 进行中.
        tapFirst("已完成");
        assertFalse(Screen.shows("¥143.00"));
        tapFirst("进行中");
        Screen.waitFor("¥143.00");

        // The proof goes up as image bytes so the detail page has a picture for the viewer to
        // open.
        paidWithProof(order);
        Screen.tap("查看详情 ›");
        Screen.tap("查看付款凭证");
        Screen.described("付款凭证图片");
        Screen.tap("关闭");
        Screen.tap("确认收款，释放 USDT");
        // A wrong password is refused with a message; the dialog is dismissed and the release
        // started again with PAYWORD.
        typeField("输入交易密码", "111111");
        Screen.tap("确认收款并放币");
        Screen.waitFor("交易密码错误");
        Screen.tap("知道了");
        Screen.tap("确认收款，释放 USDT");
        typeField("输入交易密码", PAYWORD);
        Screen.tap("确认收款并放币");
        Screen.waitFor("后台已处理，请核对最新订单状态");
        // After release, 500 deposited less the 20 sold leaves 480.0000 available and nothing
        // frozen.
        assertEquals("480.0000", info(me).get("depositAvailable").getAsString());
        assertEquals("0.0000", info(me).get("depositFrozen").getAsString());
    }

    @Test
    public void paidSaleIsDisputedAsNotPaid() {
        // Type 2 paid gives a sale to dispute as not paid; type 1 unpaid gives a purchase to
        // cancel or to confirm as paid.
        openOrder("disputer@example.com", 2, "otc", true);
        Screen.tap("未收到付款");
        Screen.tap("提交申诉");
        Screen.waitFor("仲裁中");
    }

    @Test
    public void purchaseAwaitingPaymentIsCancelled() {
        openOrder("canceller@example.com", 1, "otc", false);
        Screen.tap("取消订单");
        Screen.tap("确认取消");
        Screen.waitFor("已取消");
    }

    @Test
    public void forexPurchaseIsConfirmedPaidWithOwnCard() {
        openOrder("forex@example.com", 1, "forex", false);
        Screen.tap("我已付款");
        // The payment picker shows the merchant's own card from payment(), masked to its first and
        // last four digits.
        Screen.tap("银行卡 · 工商银行 · 6222••••2222");
        Screen.tap("我已付款");
        Screen.waitFor("等待卖家确认收款");
    }

    @Test
    public void vipBuyFollowsPriceChangeThenOrderIsPaidAndAppealed() {
        JsonObject seller = merchant("house@example.com");
        // One account is made a VIP seller with a listing from 100 to 5000 CNY by bank; the other
        // is made eligible to buy.
        admin("/admin/vip-role", "{'account':'house@example.com','seller':true}");
        payment(seller, "bank_card");
        deposit(seller, "1000");
        api("POST", "/api/escrow/merchant/vip/listings", seller, "{'name':'金桥商行','minCny':'100','maxCny':'5000','methods':['bank']}");
        JsonObject buyer = merchant("vipbuyer@example.com");
        admin("/admin/vip-role", "{'account':'vipbuyer@example.com','eligible':true}");
        payment(buyer, "bank_card");
        login(buyer);
        Screen.waitFor("金桥商行");
        Screen.waitFor("7.36");

        // The rate changes after the quote is on screen, so the first confirm is refused with the
        // new quote 7.52, and the second goes through; 752 CNY at 7.52 is the 100.0000 USDT
        // checked at the end.
        admin("/admin/rate", "{'baseRate':'7.30'}");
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
        // The appeal button disappears once the appeal is submitted, and the backend order then
        // reads appeal.
        Screen.until(() -> !Screen.shows("提交申诉"));
        JsonObject order = api("GET", "/api/escrow/merchant/vip/orders?side=buy&status=all&page=1", buyer, null)
                .getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("appeal", order.get("status").getAsString());
        assertEquals("100.0000", order.get("usdt_amount").getAsString());
    }

    @Test
    public void ledgerFiltersByTypeAndSummarises() {
        JsonObject me = merchant("ledger@example.com");
        deposit(me, "500");
        payment(me, "bank_card");
        // Deposit, a 20 USDT sale released with the trade password, and a 2.5 commission; the
        // summary +482.5000 agrees with 500 − 20 + 2.5.
        long order = admin("/admin/orders", "{'listing_id':" + listing(me, 2) + ",'usdt_amount':'20'}");
        admin("/admin/orders/" + order + "/paid", "{}");
        api("POST", "/api/escrow/order/" + order + "/release", me, "{'pay_password':'" + PAYWORD + "'}");
        admin("/admin/commission", "{'agent':'ledger@example.com','source':'house@staging.invalid','amount':'2.5'}");
        login(me);
        Screen.tap("流水");
        Screen.waitFor("共 4 笔");
        Screen.waitFor("+482.5000");
        Screen.waitFor("利润入账  2.5000 USDT");
        // Each segment filters the list: 订单 keeps the one release line, 充提 the deposit, 利润 the
        // commission; tapFirst picks the segment over the bottom tab of the same name.
        tapFirst("订单");
        Screen.waitFor("共 1 笔");
        assertTrue(Screen.shows("订单放币"));
        assertFalse(Screen.shows("充币入账"));
        tapFirst("充提");
        Screen.waitFor("充币入账");
        assertFalse(Screen.shows("订单放币"));
        tapFirst("利润");
        Screen.waitFor("代理分润");
        assertTrue(Screen.shows("共 1 笔"));
    }

    @Test
    public void vipOnlySellerSeesOnlyVipSalesAndTheirLedgerLines() {
        JsonObject seller = merchant("viponly@example.com");
        // otc false makes this seller VIP-only; the order is created, paid by the buyer and
        // received by the seller through admin routes.
        admin("/admin/vip-role", "{'account':'viponly@example.com','seller':true,'otc':false}");
        payment(seller, "bank_card");
        deposit(seller, "1000");
        long listing = api("POST", "/api/escrow/merchant/vip/listings", seller,
                "{'name':'金桥商行','minCny':'100','maxCny':'5000','methods':['bank']}").getAsJsonObject().get("id").getAsLong();
        JsonObject buyer = merchant("vipbuyer@example.com");
        admin("/admin/vip-role", "{'account':'vipbuyer@example.com','eligible':true}");
        payment(buyer, "bank_card");
        long order = admin("/admin/vip/orders", "{'account':'vipbuyer@example.com','listingId':" + listing
                + ",'cnyAmount':'736.5','paymentMethod':'bank'}");
        admin("/admin/vip/orders/" + order, "{'account':'vipbuyer@example.com','action':'paid'}");
        admin("/admin/vip/orders/" + order, "{'account':'viponly@example.com','action':'receive'}");
        login(seller);
        Screen.tap("流水");
        // The seller's ledger shows the VIP sale and its freeze but neither the buyer's purchase
        // line nor a profit segment.
        Screen.waitFor("商行已售（USDT）");
        Screen.waitFor("商行出售 USDT");
        assertTrue(Screen.shows("资产冻结"));
        assertFalse(Screen.shows("VIP 购买 USDT"));
        assertFalse(Screen.shows("利润"));
        Screen.tap("挂单");
        // The listings page shows only the VIP listing with CNY limits, and no text reads exactly
        // 出售.
        Screen.waitFor("100.00 – 5000.00 CNY");
        assertTrue(Screen.all(v -> v instanceof TextView && ((TextView) v).getText().toString().equals("出售")).isEmpty());
    }

    @Test
    public void depositClaimIsPendingUntilConfirmedThenCredited() {
        JsonObject me = merchant("depositor@example.com");
        login(me);
        Screen.tap("充币");
        // Waits for the deposit page to load its address before filling the form.
        Screen.waitFor("TQn9Y2khEsLJW1ChVWFMSMeRDow5KcbLSE");
        Screen.type("充币金额（USDT）", "100");
        Screen.type("交易哈希（TX Hash）", "a1b2c3d4e5f60718293a4b5c");
        Screen.tap("提交充币申请");
        Screen.tap("确认提交");
        // The claim stays pending until the admin confirms it; the record list then shows it
        // completed and 100.0000 is credited.
        Screen.waitFor("待审核");
        long claim = api("GET", "/api/escrow/deposit/records?page=1", me, null).getAsJsonObject()
                .getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsLong();
        admin("/admin/deposits/" + claim + "/confirm", "{}");
        tapDescribed("返回");
        Screen.tap("充币记录");
        Screen.waitFor("已完成");
        assertEquals("100.0000", info(me).get("depositAvailable").getAsString());
    }

    @Test
    public void withdrawalRequestFreezesTheAmountWithFee() {
        JsonObject me = merchant("withdrawer@example.com");
        deposit(me, "100");
        login(me);
        Screen.tap("提币");
        Screen.type("提币地址（TRC20）", "TJRabPrwbZy45sbavfcjinPJC18kjpRTv8");
        Screen.type("提币金额（USDT）", "50");
        Screen.type("6 位交易密码", PAYWORD);
        Screen.tap("提交提币申请");
        Screen.tap("确认提交");
        Screen.waitFor("待审核");
        // Withdrawing 50 shows 49.0000 USDT to be received while the full 50.0000 is frozen.
        Screen.waitFor("49.0000 USDT");
        assertEquals("50.0000", info(me).get("depositFrozen").getAsString());
    }

    @Test
    public void transferRepeatedWithTheSameRequestIdIsBookedOnce() {
        JsonObject me = merchant("sender@example.com"), to = merchant("receiver@example.com");
        deposit(me, "100");
        PilotActivity activity = login(me);
        // One request id is written into the activity's preferences before each attempt, keyed by
        // the sender's user id, so the page offers to resubmit the pending transfer.
        String requestId = UUID.randomUUID().toString();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        String key = "transfer_" + me.get("user_id").getAsLong() + "_";
        for (int attempt = 0; attempt < 2; attempt++) {
            // The app keeps the request id until it reads a receipt; a lost reply leaves it for the retry.
            prefs.edit().putString(key + "request_id", requestId).putString(key + "uid", to.get("public_uid").getAsString())
                    .putString(key + "amount", "10").commit();
            // The first attempt enters through the transfer tab; the second goes back from the
            // receipt to the form.
            if (attempt == 0) Screen.tap("划转"); else tapDescribed("返回");
            Screen.waitFor("上一笔请求待核对");
            Screen.tap("查询OTC商家");
            Screen.waitFor("已审核OTC商家");
            Screen.type("6 位交易密码", PAYWORD);
            // The first tap submits the form and the second confirms the dialog.
            Screen.tap("确认划转");
            Screen.tap("确认划转");
            // The app clears the stored request id once it reads a receipt, so an empty value
            // marks the attempt as done.
            Screen.until(() -> prefs.getString(key + "request_id", "").isEmpty());
            Screen.waitFor("划转支出");
        }
        // Both attempts used one request id, so only one transfer is booked: 100 − 10 = 90 for the
        // sender, 10 for the receiver, one TRANSFER_OUT log.
        assertEquals("90.0000", info(me).get("depositAvailable").getAsString());
        assertEquals("10.0000", info(to).get("depositAvailable").getAsString());
        assertEquals(1, api("GET", "/api/escrow/asset/logs?change_type=TRANSFER_OUT", me, null).getAsJsonObject().get("total").getAsInt());
    }

    // ---- driving the screen ----

    private static PilotActivity login(JsonObject me) {
        // Uses the same password merchant() logs in with, and waits for the home page before
        // returning.
        PilotActivity activity = Screen.logIn(me.get("email").getAsString(), "pass1234");
        Screen.waitFor("总资产估值 (USDT)");
        return activity;
    }

    /** An order opened by a counterparty against a new listing of the given type, shown on its page. */
    private static void openOrder(String email, int listingType, String source, boolean paid) {
        // The merchant gets 500, a bank card and a listing of the given type; the admin opens a 20
        // USDT order on it and may mark it paid before the UI login.
        JsonObject me = merchant(email);
        deposit(me, "500");
        payment(me, "bank_card");
        long order = admin("/admin/orders", "{'listing_id':" + listing(me, listingType) + ",'usdt_amount':'20','source':'" + source + "'}");
        if (paid) admin("/admin/orders/" + order + "/paid", "{}");
        login(me);
        Screen.tap("订单");
        Screen.tap("查看详情 ›");
    }

    /** Taps the last view whose content description starts so (ids follow the words). */
    private static void tapDescribed(String prefix) {
        // Views without a content description are skipped rather than matched.
        Predicate<View> match = v -> v.getContentDescription() != null && v.getContentDescription().toString().startsWith(prefix);
        Screen.until(() -> !Screen.all(match).isEmpty());
        List<View> found = Screen.all(match);
        // The last match is taken, so the newest or lowest such view wins when several share the
        // prefix.
        found.get(found.size() - 1).performClick();
        Screen.idle();
    }

    /** Types into the last field with this hint; the hint shows while the field is empty. */
    private static void typeField(String hint, String value) {
        ((EditText) Screen.described(hint)).setText(value);
    }

    /** Taps the first exact text on screen: a page's own segment rather than the bottom tab of the same name. */
    private static void tapFirst(String text) {
        Screen.waitFor(text);
        // The matching text may sit inside a clickable row, so the loop climbs parents until one
        // accepts clicks.
        View target = Screen.all(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)).get(0);
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
        Screen.idle();
    }

    // ---- setting the scene on the stand-in, as other people and earlier sessions would ----

    /** An approved merchant's user object, plus a token of its own session on another device. */
    private static JsonObject merchant(String email) {
        // The merchant's own login token is kept for api(), apart from the session the UI opens.
        JsonObject user = BackendCalls.merchant(email);
        user.add("token", BackendCalls.call("POST", "/api/user/login", "{\"account\":\"" + email
                + "\",\"password\":\"pass1234\"}", null).getAsJsonObject().get("token"));
        return user;
    }

    private static void deposit(JsonObject me, String amount) {
        // A deposit is a claim followed by its confirmation, which credits the amount.
        long claim = admin("/admin/deposits", "{'account':'" + me.get("email").getAsString() + "','amount':'" + amount + "'}");
        admin("/admin/deposits/" + claim + "/confirm", "{}");
    }

    private static long payment(JsonObject me, String type) {
        // Every method carries the same card number and bank name; only the pay type varies.
        return api("POST", "/api/escrow/user-payment/add", me, "{'pay_type':'" + type
                + "','card_no':'6222000011112222','bank_name':'工商银行'}").getAsJsonObject().get("id").getAsLong();
    }

    private static long listing(JsonObject me, int type) {
        // Each listing is priced 7.15 with limits 10 to 100; the type argument chooses its side.
        return api("POST", "/api/escrow/merchant/listing/create", me, "{'type':" + type
                + ",'payment_method':'bank','price':'7.1500','min_amount':'10','max_amount':'100'}").getAsJsonObject().get("id").getAsLong();
    }

    private static JsonObject info(JsonObject me) {
        return api("GET", "/api/escrow/merchant/info", me, null).getAsJsonObject();
    }

    private static JsonArray listings(JsonObject me) {
        return api("GET", "/api/escrow/merchant/listings", me, null).getAsJsonArray();
    }

    private static int paymentStatus(JsonObject me, long id) {
        // Returns −1 when no method with that id is listed.
        for (JsonElement p : api("GET", "/api/escrow/user-payment/my-list", me, null).getAsJsonArray()) {
            if (p.getAsJsonObject().get("id").getAsLong() == id) return p.getAsJsonObject().get("status").getAsInt();
        }
        return -1;
    }

    /** An admin route with a JSON body written with single quotes; answers the record's id. */
    private static long admin(String path, String json) {
        // Routes whose reply has no id yield 0.
        JsonElement id = BackendCalls.call("POST", path, json.replace('\'', '"'), null).getAsJsonObject().get("id");
        return id == null ? 0 : id.getAsLong();
    }

    private static JsonElement api(String method, String path, JsonObject me, String json) {
        // Sends with the token from merchant(); a null body stays null.
        return BackendCalls.call(method, path, json == null ? null : json.replace('\'', '"'), me.get("token").getAsString());
    }

    /** The counterparty marks the order paid, sending a PNG photo of the transfer as the proof. */
    private static void paidWithProof(long order) throws Exception {
        // A raw connection is used because the body is image bytes, not JSON.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + EscrowBackend.PORT
                + "/admin/orders/" + order + "/paid").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "image/png");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        }
        // The proof upload must be accepted before the test goes on.
        assertEquals(200, connection.getResponseCode());
    }
}
