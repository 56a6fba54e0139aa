/*
 * Exercises LocalState, an in-memory model of balances, orders, listings, chat, recipients and
 * transfers, by calling its methods directly and checking fields and the Chinese messages it
 * produces. Each test builds its own LocalState, so the figures it starts from (10000 available,
 * the current user being UID 81000001) come from the default constructor, while newMember gives an
 * empty one. Two helpers carry most checks: refused pins the exact rejection message, and balances
 * compares available and frozen as plain strings so that a change of scale also fails.
 */
package com.zalretix.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class LocalStateTest {
    /**
     * assertThrows hands back the thrown exception; comparing its message checks which rule
     * rejected the input, not merely that something did.
     */
    static void refused(String message, ThrowingRunnable action) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, action).getMessage());
    }

    /**
     * Both values go into one string so a failure shows the pair; toPlainString keeps the scale,
     * so an untouched "0" differs from "0.000000" after a freeze and release.
     */
    private static void balances(LocalState s, String available, String frozen) {
        assertEquals(available + " / " + frozen, s.available.toPlainString() + " / " + s.frozen.toPlainString());
    }

    @Test
    public void createOrderChecksEveryFieldAndASellReservesItsAmount() {
        LocalState s = new LocalState();
        // Blank payment (whitespace counts), more than six decimals, zero, an unknown side and a
        // sell above the 10000 available are all refused before anything changes, as the empty
        // order list and untouched balances below confirm.
        refused("请填写支付方式", () -> s.createOrder("买入", "1", " "));
        refused("请输入有效金额，最多 6 位小数", () -> s.createOrder("买入", "1.1234567", "银行卡"));
        refused("金额必须大于 0", () -> s.createOrder("买入", "0.000000", "银行卡"));
        refused("交易方向错误", () -> s.createOrder("转账", "1", "银行卡"));
        refused("本地可用余额不足", () -> s.createOrder("卖出", "10000.000001", "银行卡"));
        assertTrue(s.orders.isEmpty());
        balances(s, "10000.000000", "0");

        // A sell moves its amount from available to frozen: 10000 − 2500.5 = 7499.500000 and
        // frozen 2500.500000, both at six decimals; the buy after it reserves nothing.
        LocalState.Order sell = s.createOrder("卖出", "2500.5", "银行卡");
        balances(s, "7499.500000", "2500.500000");
        LocalState.Order buy = s.createOrder("买入", "1.0008", "支付宝");
        balances(s, "7499.500000", "2500.500000");
        // Orders are kept newest first: the buy was created after the sell yet sits at index 0,
        // and notices follow the same order.
        assertEquals(Arrays.asList(buy, sell), s.orders);
        assertEquals("待付款", buy.status);
        assertEquals("7.13", buy.cny());
        assertEquals("本地订单 " + buy.id + " 已创建", s.notices.get(0));
    }

    @Test
    public void transitionsMoveOnlyAlongTheLifecycleAndSettleBalances() {
        LocalState s = new LocalState();
        LocalState.Order sell = s.createOrder("卖出", "100", "银行卡");
        LocalState.Order buy = s.createOrder("买入", "40", "支付宝");
        // An order object that this state did not create is refused as missing, even with an
        // action that would otherwise apply.
        refused("订单不存在", () -> s.transition(new LocalState.Order(1, "买入", "银行卡", BigDecimal.ONE), "paid"));
        refused("请先选择付款凭证", () -> s.transition(buy, "paid"));
        refused("仅待放币订单可以完成", () -> s.transition(buy, "release"));
        refused("仅待放币订单可以申诉", () -> s.transition(buy, "appeal"));
        refused("未知操作", () -> s.transition(buy, "refund"));

        // Cancelling the sell returns its 100 to available, and frozen keeps the six-decimal scale
        // of the subtraction; a cancelled order then accepts neither cancel nor paid.
        s.transition(sell, "cancel");
        assertEquals("已取消", sell.status);
        balances(s, "10000.000000", "0.000000");
        refused("仅待付款订单可以取消", () -> s.transition(sell, "cancel"));
        refused("当前状态不能确认付款", () -> s.transition(sell, "paid"));

        // The buy lifecycle is 待付款, paid (only once a proof is set), 待放币, release, 已完成; release
        // credits available, 10000 + 40 = 10040, and logs +40.
        buy.proof = "proof.jpg";
        s.transition(buy, "paid");
        assertEquals("待放币", buy.status);
        s.transition(buy, "release");
        assertEquals("已完成", buy.status);
        balances(s, "10040.000000", "0.000000");
        assertEquals("订单 " + buy.id + " +40.000000 USDT", s.ledger.get(0));

        // The sell freezes 60 on creation (10040 − 60 = 9980) and release removes it from frozen
        // for good, logging −60.
        LocalState.Order sold = s.createOrder("卖出", "60", "银行卡");
        sold.proof = "proof.jpg";
        s.transition(sold, "paid");
        s.transition(sold, "release");
        balances(s, "9980.000000", "0.000000");
        assertEquals("订单 " + sold.id + " -60.000000 USDT", s.ledger.get(0));

        // Appeal is accepted from 待放币 and leads to 仲裁中, with a notice naming the order.
        LocalState.Order disputed = s.createOrder("买入", "5", "银行卡");
        disputed.proof = "proof.jpg";
        s.transition(disputed, "paid");
        s.transition(disputed, "appeal");
        assertEquals("仲裁中", disputed.status);
        assertEquals("本地订单 " + disputed.id + "：仲裁中", s.notices.get(0));
    }

    @Test
    public void depositCreditsAndWithdrawFreezesUnderANewNumber() {
        LocalState s = new LocalState();
        // A deposit credits available directly and logs the amount at six decimals.
        s.deposit("5.5");
        assertEquals("本地模拟充币 +5.500000 USDT", s.ledger.get(0));
        refused("请填写测试收款标识", () -> s.withdraw("1", ""));
        // The withdrawal moves 2 from available to frozen: 10000 + 5.5 − 2 = 10003.5, and the
        // request is listed as #1003.
        s.withdraw("2", "WALLET");
        balances(s, "10003.500000", "2.000000");
        assertEquals("本地申请 #1003　2.000000 USDT　待审核（模拟）", s.withdrawals.get(0));
        assertEquals("本地提币冻结 2.000000 USDT", s.ledger.get(0));
    }

    @Test
    public void addListingComparesLimitsAsNumbers() {
        LocalState s = new LocalState();
        // The valid case below, min 9 and max 10, passes only if limits compare as numbers, since
        // as text "9" sorts after "10"; a comma decimal in the price is refused as a bad amount.
        refused("交易方向错误", () -> s.addListing("转账", "银行卡", "7.1", "10", "20"));
        refused("请输入有效金额，最多 6 位小数", () -> s.addListing("买入", "银行卡", "7,1", "10", "20"));
        refused("最小限额不能大于最大限额", () -> s.addListing("买入", "银行卡", "7.1", "20", "10"));
        refused("请填写收款方式", () -> s.addListing("买入", "", "7.1", "10", "20"));
        // The price is kept as typed ("7.10" keeps its trailing zero) and the new listing goes to
        // index 0.
        LocalState.Listing listing = s.addListing("卖出", "支付宝", "7.10", "9", "10");
        assertSame(listing, s.listings.get(0));
        assertEquals("7.10", listing.price);
    }

    @Test
    public void chatGroupsMessagesBySideAndRefusesBlankText() {
        LocalState s = new LocalState();
        // A blank message is refused without creating an entry for that key.
        refused("请填写消息", () -> s.chat("order-1", "  "));
        assertFalse(s.messages.containsKey("order-1"));
        // Messages are grouped per key in arrival order, so interleaved sends stay apart.
        s.chat("order-1", "a");
        s.chat("ticket-0", "b");
        s.chat("order-1", "c");
        assertEquals(Arrays.asList("a", "c"), s.messages.get("order-1"));
        assertEquals(Arrays.asList("b"), s.messages.get("ticket-0"));
    }

    @Test
    public void lookupRecipientNeedsAnotherApprovedUid() {
        LocalState s = new LocalState();
        // Checks run in this order: an 8-digit UID, not the current user, known, an approved OTC
        // merchant; only then is the recipient returned.
        refused("请输入 8 位本地 UID", () -> s.lookupRecipient("8100003"));
        refused("不能向自己划转", () -> s.lookupRecipient("81000001"));
        refused("未找到该 UID", () -> s.lookupRecipient("81000009"));
        refused("接收人必须是已审核OTC商家", () -> s.lookupRecipient("81000004"));
        assertEquals("跨代理测试商户", s.lookupRecipient("81000003").name);
    }

    @Test
    public void allocateChecksWhoMayTransferAndIsIdempotentPerRequestId() {
        // Transfers need both an approved merchant status and a KYC status; setting merchant alone
        // is still refused.
        LocalState s = new LocalState();
        String denied = "仅已审核OTC商家或代理可划转 U";
        refused(denied, () -> s.allocate("r1", "81000003", "1"));
        s.merchant = "已审核（演示）";
        refused(denied, () -> s.allocate("r1", "81000003", "1"));
        s.kyc = "已认证（演示）";
        refused("请填写请求编号", () -> s.allocate(" ", "81000003", "1"));
        refused("可用余额不足", () -> s.allocate("r0", "81000003", "10000.000001"));

        // The sender pays 10000 − 100 = 9900 and the recipient record gets 100; both ledgers carry
        // the same allocation id.
        LocalState.Allocation first = s.allocate("r1", "81000003", "100");
        LocalState.Recipient target = s.recipients.get("81000003");
        balances(s, "9900.000000", "0");
        assertEquals("100.000000", target.available.toPlainString());
        assertEquals("划转 #" + first.id + " → UID 81000003 -100.000000 USDT", s.ledger.get(0));
        assertEquals("收到 UID 81000001 划转 #" + first.id + " +100.000000 USDT", target.ledger.get(0));
        // A repeat of request r1 with numerically equal parameters ("100.0" equals "100") returns
        // the same Allocation and books nothing again; a changed amount or recipient under the
        // same id is refused.
        assertSame(first, s.allocate("r1", "81000003", "100.0"));
        assertEquals("100.000000", target.available.toPlainString());
        refused("重复请求参数不一致", () -> s.allocate("r1", "81000003", "99"));
        refused("重复请求参数不一致", () -> s.allocate("r1", "81000004", "100"));

        // With the agent as current user, the agent pays: 50000 − 500 = 49500, and the merchant's
        // available rises 9900 + 500 = 10400, logged as received from UID 81000002.
        s.currentUid = s.agentUid;
        LocalState.Allocation toMerchant = s.allocate("r2", s.merchantUid, "500");
        assertEquals("49500.000000", s.agentAvailable.toPlainString());
        balances(s, "10400.000000", "0");
        assertTrue(s.agentLedger.get(0).startsWith("划转 #" + toMerchant.id));
        assertEquals("收到 UID 81000002 划转 #" + toMerchant.id + " +500.000000 USDT", s.ledger.get(0));
    }

    @Test
    public void newMemberStartsEmptyAndIsNeverSeeded() {
        // A new member has zero balances and empty collections, and DemoSeed.install adds no
        // orders and leaves KYC at 未认证.
        LocalState s = LocalState.newMember();
        assertEquals(0, s.available.signum());
        assertEquals(0, s.agentAvailable.signum());
        assertTrue(s.recipients.isEmpty() && s.listings.isEmpty() && s.ledger.isEmpty() && s.notices.isEmpty());
        DemoSeed.install(s);
        assertTrue(s.orders.isEmpty());
        assertEquals("未认证", s.kyc);
    }
}
