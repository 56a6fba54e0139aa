/*
 * Fills a local state once with demo identity, balance, orders in several stages, a withdrawal, a
 * support ticket, chat messages and notices. A settings marker makes later calls return at once.
 */
package com.zalretix.nativeapp;

/** Seeds the local state with demo records once. */
final class DemoSeed {
    static void install(LocalState state) {
        // The marker is written before any other change, so a second call never duplicates
        // records.
        if (state.settings.containsKey("demo-v2-seeded")) return;
        state.settings.put("demo-v2-seeded", "yes");
        state.kyc = "已认证（演示）";
        state.merchant = "已审核（演示）";
        state.settings.put("kyc-name", "林演示");
        state.nickname = "林演示";
        state.receiving = true;
        state.deposit("38392.7163");

        LocalState.Order large = state.createOrder("卖出", "3017.9487", "银行卡");
        large.reason = "演示订单";
        // Proof is set before the paid transition, and each later order takes one more step:
        // created only, paid, then paid and released, or cancelled.
        LocalState.Order released = state.createOrder("卖出", "3374.7676", "支付宝");
        released.proof = "demo:proof";
        state.transition(released, "paid");
        LocalState.Order completed = state.createOrder("买入", "1200.0000", "支付宝");
        completed.proof = "demo:proof";
        state.transition(completed, "paid");
        state.transition(completed, "release");
        LocalState.Order cancelled = state.createOrder("买入", "300.0000", "银行卡");
        state.transition(cancelled, "cancel");
        state.withdraw("80.0000", "LOCAL-DEMO-WALLET");
        state.settings.put("wallet", "LOCAL-DEMO-WALLET");

        state.tickets.add(""
            + "订单问题 · 演示订单凭证咨询\n"
            + "已收到您的咨询，等待本地客服处理。"
        );
        state.chat("ticket-0", "演示：我想核对这笔订单的付款凭证。");
        state.chat(
            "order-" + large.id,
            "演示：付款后请上传凭证。"
        );
        // Each notice is inserted at index 0, so the last one added appears first.
        state.notices.add(0, "演示订单已完成 +1200.0000 USDT");
        state.notices.add(0, "账户实名认证已通过（演示）");
    }
}
