/*
 * Plain JUnit checks of formatting and rule helpers, with no Android runner. They cover LedgerMath
 * date ranges, category filters and summaries, UsdtFormat display and input, OrderDateFilter, the
 * action matrix of PilotOrderPolicy, and InternalUpdatePolicy parsing. Each test feeds boundary
 * values and states the expected result directly.
 */
package com.zalretix.nativeapp;

import static com.zalretix.nativeapp.LocalStateTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;

public class FormatRulesTest {
    /**
     * Shorthands for the zero and ±1 amounts used in the ledger checks.
     */
    private static final BigDecimal ONE = BigDecimal.ONE, ZERO = BigDecimal.ZERO;

    @Test
    public void ledgerDateRangeIsInclusiveAndEmptyBoundsAreOpen() {
        // Date-only bounds are inclusive: a timestamp on the same day passes when start and end
        // are both that day.
        assertTrue(LedgerMath.inRange("2024-03-01 10:00:00", "2024-03-01", "2024-03-01"));
        // One second before the start day is excluded. An empty end bound is open.
        assertFalse(LedgerMath.inRange("2024-02-29 23:59:59", "2024-03-01", ""));
        // Midnight of the next day is excluded, so a date-only end covers only that day.
        assertFalse(LedgerMath.inRange("2024-03-02 00:00:00", "", "2024-03-01"));
        assertTrue(LedgerMath.inRange("2024-03-02", "", ""));
        // With both bounds open a date-only value passes, but a year-month value is rejected.
        assertFalse(LedgerMath.inRange("2024-03", "", ""));
    }

    @Test
    public void ledgerFiltersMatchTheirEventsAndProfitOnlyWhenPositive() {
        // Event names match regardless of case. ORDER_RECEIVE counts as an order, but
        // deposit_credit does not.
        assertTrue(LedgerMath.matches("订单", "ORDER_RECEIVE", ONE, ZERO));
        assertFalse(LedgerMath.matches("订单", "deposit_credit", ONE, ZERO));
        assertTrue(LedgerMath.matches("充提", "withdraw_freeze", ONE.negate(), ZERO));
        assertFalse(LedgerMath.matches("充提", "order_release", ONE, ZERO));
        // For profit, amount 2 with a fourth argument of -1 matches and amount 1 does not. The
        // summary below, where 5 and -1 yield profit 4, fits a sum that must be positive (2-1=1,
        // 1-1=0).
        assertTrue(LedgerMath.matches("利润", "GA_PROFIT", new BigDecimal("2"), ONE.negate()));
        assertFalse(LedgerMath.matches("利润", "GA_PROFIT", ONE, ONE.negate()));
        assertFalse(LedgerMath.matches("利润", "order_credit", ONE, ZERO));
        assertTrue(LedgerMath.matches("全部", "anything", ZERO, ZERO));

        LedgerMath.Summary summary = new LedgerMath.Summary();
        summary.add("PROFIT", new BigDecimal("5"), ONE.negate());
        summary.add("withdraw_freeze", new BigDecimal("-3.50"), ZERO);
        summary.add("commission_credit", new BigDecimal("-2"), ZERO);
        summary.add("order_credit", ZERO, ZERO);
        // Worked sums: income 4 from the PROFIT row (5-1), expense 3.50+2=5.50, profit 4, net
        // 4-5.50=-1.50. The zero row still counts toward the four entries.
        assertEquals(4, summary.count);
        assertEquals(0, summary.income.compareTo(new BigDecimal("4")));
        assertEquals(0, summary.expense.compareTo(new BigDecimal("5.50")));
        assertEquals(0, summary.profit.compareTo(new BigDecimal("4")));
        assertEquals(0, summary.net.compareTo(new BigDecimal("-1.50")));
    }

    @Test
    public void usdtDisplayTruncatesAndInputTakesFourDecimals() {
        // Display truncates toward zero instead of rounding (-1.23459 becomes -1.2345) and pads to
        // four places (2 becomes 2.0000).
        assertEquals("-1.2345", UsdtFormat.display(new BigDecimal("-1.23459")));
        assertEquals("2.0000", UsdtFormat.display("2"));
        // Only numbers followed by USDT are rewritten (+12.345678 becomes +12.3456, -7 becomes
        // -7.0000). The order number and v1.23456 stay unchanged.
        assertEquals("订单 7 +12.3456 USDT，余额 -7.0000USDT，v1.23456",
                UsdtFormat.ledgerText("订单 7 +12.345678 USDT，余额 -7USDT，v1.23456"));
        // Input is scaled to six places. More than four decimals, or a zero amount, is refused.
        assertEquals("1.500000", UsdtFormat.input("1.5").toPlainString());
        refused("USDT 数量最多保留 4 位小数", () -> UsdtFormat.input("0.00001"));
        refused("金额必须大于 0", () -> UsdtFormat.input("0.0000"));
    }

    @Test
    public void orderDateFilterPicksTheDate() {
        // 1 March 2024 in a leap year, so yesterday is 29 February. The last line checks that the
        // calendar passed in was not changed.
        Calendar today = new GregorianCalendar(2024, Calendar.MARCH, 1);
        // All dates gives null, and a specific date passes the given string through.
        assertNull(OrderDateFilter.dateFor("全部日期", "2023-12-31", today));
        assertEquals("2023-12-31", OrderDateFilter.dateFor("指定日期", "2023-12-31", today));
        assertEquals("2024-03-01", OrderDateFilter.dateFor("今天", null, today));
        assertEquals("2024-02-29", OrderDateFilter.dateFor("昨天", null, today));
        assertEquals(1, today.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void orderPolicyOffersEachActionOnlyInItsCell() {
        // Release is allowed only with true as the first argument and 2 as the third. A second
        // argument of 1 allows it for either source, 2 only for otc, and 3 never.
        assertTrue(PilotOrderPolicy.canRelease(true, 1, 2, "forex"));
        assertTrue(PilotOrderPolicy.canRelease(true, 2, 2, "otc"));
        assertFalse(PilotOrderPolicy.canRelease(true, 2, 2, "forex"));
        assertFalse(PilotOrderPolicy.canRelease(false, 1, 2, "otc"));
        assertFalse(PilotOrderPolicy.canRelease(true, 3, 2, "otc"));
        assertFalse(PilotOrderPolicy.canRelease(true, 1, 1, "otc"));
        assertTrue(PilotOrderPolicy.canDisputeUnpaid(true, 1, 2, "forex"));
        assertFalse(PilotOrderPolicy.canDisputeUnpaid(true, 2, 2, "forex"));
        // Confirm-paid passes only for true, 2, 1, forex. Cancel passes for that same cell and
        // fails for each otc cell checked.
        assertTrue(PilotOrderPolicy.canConfirmPaid(true, 2, 1, "forex"));
        assertFalse(PilotOrderPolicy.canConfirmPaid(true, 2, 1, "otc"));
        assertFalse(PilotOrderPolicy.canConfirmPaid(true, 1, 1, "forex"));
        assertFalse(PilotOrderPolicy.canConfirmPaid(true, 2, 2, "forex"));
        assertFalse(PilotOrderPolicy.canConfirmPaid(false, 2, 1, "forex"));
        assertTrue(PilotOrderPolicy.canCancel(true, 2, 1, "forex"));
        assertFalse(PilotOrderPolicy.canCancel(true, 1, 1, "otc"));
        assertFalse(PilotOrderPolicy.canCancel(true, 2, 2, "otc"));
        assertFalse(PilotOrderPolicy.canCancel(false, 2, 1, "otc"));
    }

    /**
     * Builds a valid policy (latest 8, minimum 5, a 64-character lowercase hash, an https apk
     * under /downloads/), then overrides a single key when one is given.
     */
    private static JSONObject policy(String key, Object value) throws Exception {
        JSONObject document = new JSONObject()
                .put("package_name", InternalUpdatePolicy.PACKAGE)
                .put("latest_version_code", 8).put("minimum_version_code", 5)
                .put("version_name", "1.2.3-internal")
                .put("apk_url", "https://updates.example/downloads/app-1.2.3.apk")
                .put("apk_sha256", "ab".repeat(32));
        return key == null ? document : document.put(key, value);
    }

    @Test
    public void updatePolicyParsesOnlyAValidDocument() throws Exception {
        InternalUpdatePolicy policy = InternalUpdatePolicy.parse(policy(null, null));
        // With no message in the document, a default message is used.
        assertEquals("请安装最新内测版后继续使用。", policy.message);
        // An update is required below the minimum of 5, and a newer version exists below the
        // latest of 8.
        assertTrue(policy.requiresUpdate(4));
        assertFalse(policy.requiresUpdate(5));
        assertTrue(policy.hasNewerVersion(7));
        assertFalse(policy.hasNewerVersion(8));

        // A wrong package gets its own message rather than the general invalid one.
        assertEquals("版本适用范围错误", assertThrows(IllegalStateException.class,
                () -> InternalUpdatePolicy.parse(policy("package_name", "com.zalretix.nativeapp")))
                .getMessage());
        // A URL with no scheme fails inside URL parsing, and the exception passes through
        // unchanged.
        assertThrows(MalformedURLException.class,
                () -> InternalUpdatePolicy.parse(policy("apk_url", "updates.example/downloads/a.apk")));
        // Each row overrides one key. Covered: zero or below-minimum codes, a malformed version
        // name, an uppercase hash, and an apk URL that is not plain https on updates.example under
        // /downloads/ ending .apk. The :443, user info, query and fragment forms are refused as
        // well, and so is a message over 300 characters.
        Object[][] refusals = {
                {"latest_version_code", 0}, {"minimum_version_code", 0}, {"latest_version_code", 4},
                {"version_name", "1"}, {"version_name", "1.2-beta"},
                {"apk_sha256", "AB".repeat(32)},
                {"apk_url", "http://updates.example/downloads/a.apk"},
                {"apk_url", "https://cdn.example/downloads/a.apk"},
                {"apk_url", "https://updates.example:443/downloads/a.apk"},
                {"apk_url", "https://u@updates.example/downloads/a.apk"},
                {"apk_url", "https://updates.example/downloads/a.apk?x=1"},
                {"apk_url", "https://updates.example/downloads/a.apk#x"},
                {"apk_url", "https://updates.example/other/a.apk"},
                {"apk_url", "https://updates.example/downloads/a.zip"},
                {"message", "x".repeat(301)},
        };
        for (Object[] refusal : refusals) {
            JSONObject document = policy((String) refusal[0], refusal[1]);
            // The assertion text names the key=value pair, so a failing row is easy to identify.
            assertEquals(refusal[0] + "=" + refusal[1], "版本信息无效",
                    assertThrows(IllegalStateException.class, () -> InternalUpdatePolicy.parse(document)).getMessage());
        }
    }
}
