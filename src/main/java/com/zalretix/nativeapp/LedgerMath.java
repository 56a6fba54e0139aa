/*
 * Stateless helpers for ledger screens: a date-range test on timestamp strings, filter matching by
 * event type, and a running Summary of amounts. Each entry's effective amount is its delta plus
 * its adjustment.
 */
package com.zalretix.nativeapp;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class LedgerMath {
    /**
     * Event names match exactly and case-sensitively, so lowercase and uppercase spellings are
     * listed separately.
     */
    private static final Set<String> PROFIT_EVENTS = new HashSet<>(Arrays.asList(
            "commission_credit", "PROFIT", "AGENT_PROFIT", "GA_PROFIT"));
    private static final Set<String> ORDER_EVENTS = new HashSet<>(Arrays.asList(
            "order_freeze", "order_unfreeze", "order_release", "order_credit",
            "ORDER_RELEASE", "ORDER_RECEIVE"));
    private static final Set<String> DEPOSIT_WITHDRAW_EVENTS = new HashSet<>(Arrays.asList(
            "deposit_credit", "withdraw_freeze", "withdraw_refund", "withdraw_complete",
            "DEPOSIT_IN", "DEPOSIT_OUT"));

    static boolean inRange(String created, String fromDate, String toDate) {
        if (created == null || created.length() < 10) return false;
        // Compares the first ten characters as strings, which orders correctly only for
        // zero-padded year-month-day text. An empty bound leaves that side open, but a null bound
        // throws.
        String date = created.substring(0, 10);
        return (fromDate.isEmpty() || date.compareTo(fromDate) >= 0)
                && (toDate.isEmpty() || date.compareTo(toDate) <= 0);
    }

    static boolean isProfit(String event) {
        return PROFIT_EVENTS.contains(event);
    }

    /** Whether an event belongs to the selected filter; profit counts only a positive net amount. */
    static boolean matches(String selected, String event, BigDecimal delta, BigDecimal adjustment) {
        BigDecimal net = delta.add(adjustment);
        // Any label other than the three listed matches every event.
        switch (selected) {
            case "订单": return ORDER_EVENTS.contains(event);
            case "利润": return isProfit(event) && net.signum() > 0;
            case "充提": return DEPOSIT_WITHDRAW_EVENTS.contains(event);
            default: return true;
        }
    }

    static final class Summary {
        int count;
        BigDecimal income = BigDecimal.ZERO;
        BigDecimal expense = BigDecimal.ZERO;
        BigDecimal profit = BigDecimal.ZERO;
        BigDecimal net = BigDecimal.ZERO;

        void add(String event, BigDecimal delta, BigDecimal adjustment) {
            BigDecimal total = delta.add(adjustment);
            count += 1;
            net = net.add(total);
            if (total.signum() > 0) income = income.add(total);
            // Expense is kept as a positive magnitude. For example, delta -5 with adjustment 1.5
            // gives total -3.5: net falls by 3.5 and expense grows by 3.5.
            if (total.signum() < 0) expense = expense.subtract(total);
            // As in matches, only a positive net amount on a profit event counts as profit.
            if (isProfit(event) && total.signum() > 0) {
                profit = profit.add(total);
            }
        }
    }
}
