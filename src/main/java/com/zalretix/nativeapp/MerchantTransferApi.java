/*
 * Wraps an EscrowApiClient to look up a transfer recipient by UID, read the sender's available
 * deposit balance, submit an internal transfer and fetch the deposit ledger. A transfer goes
 * through two calls in order. prepare validates every field and fixes a fresh random request id in
 * a PreparedTransfer. submit then posts that object and turns the response's data object into a
 * Receipt. Because the id is fixed when the transfer is prepared, submitting the same
 * PreparedTransfer again sends the same request_id.
 */
package com.zalretix.nativeapp;

import java.math.BigDecimal;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thin transport and validation layer for the merchant-to-merchant internal transfer.
 * It rejects malformed requests before they are sent.
 */
final class MerchantTransferApi {
    /**
     * Holds the uid and name as the server returned them, not the value that was queried.
     */
    static final class Recipient {
        final String uid;
        final String name;

        Recipient(String uid, String name) {
            this.uid = uid;
            this.name = name;
        }
    }

    /**
     * Can only exist once every field has passed the constructor checks. The amount stays a string
     * so it is sent exactly as entered.
     */
    static final class PreparedTransfer {
        final String recipientUid;
        final String amount;
        final String tradePassword;
        final String requestId;

        PreparedTransfer(
                String recipientUid,
                String amount,
                String tradePassword,
                String requestId
        ) {
            // Requires eight digits with no leading zero, so "10000000" passes and "01234567"
            // fails. A null argument throws NullPointerException here rather than the message.
            if (!recipientUid.matches("[1-9][0-9]{7}")) throw new IllegalArgumentException("请输入 8 位数字 UID");
            // The integer part has up to 12 digits with no leading zeros, plus an optional 1 to 4
            // decimals. "0.5" passes, while "00.5", ".5" and "1.23456" fail.
            if (!amount.matches("(?:0|[1-9][0-9]{0,11})(?:\\.[0-9]{1,4})?")) {
                throw new IllegalArgumentException("划转金额最多 4 位小数");
            }
            // The pattern still admits "0" and "0.0000", so this lower bound is what rejects them.
            // "0.0001" is the smallest amount accepted.
            if (new BigDecimal(amount).compareTo(new BigDecimal("0.0001")) < 0) {
                throw new IllegalArgumentException("划转金额至少 0.0001 U");
            }
            if (!tradePassword.matches("[0-9]{6}")) throw new IllegalArgumentException("请输入 6 位数字交易密码");
            // Used only to validate the id: a malformed id throws IllegalArgumentException, and
            // the parsed value is discarded.
            UUID.fromString(requestId);
            this.recipientUid = recipientUid;
            this.amount = amount;
            this.tradePassword = tradePassword;
            this.requestId = requestId;
        }
    }

    static final class Receipt {
        final long id;
        final String recipientUid;
        final String amount;
        final String senderBalance;

        Receipt(long id, String recipientUid, String amount, String senderBalance) {
            this.id = id;
            this.recipientUid = recipientUid;
            this.amount = amount;
            this.senderBalance = senderBalance;
        }
    }

    private final EscrowApiClient client;

    MerchantTransferApi(EscrowApiClient client) {
        this.client = client;
    }

    Recipient findRecipient(String uid) throws Exception {
        // Uses the same UID rule as PreparedTransfer but rejects null explicitly. The pattern
        // admits only digits, so the uid goes into the query string as is.
        if (uid == null || !uid.matches("[1-9][0-9]{7}")) {
            throw new IllegalArgumentException("请输入 8 位数字 UID");
        }
        JSONObject data = client.get(
                "/api/escrow/merchant/transfer/recipient?uid=" + uid
        ).getJSONObject("data");
        return new Recipient(data.getString("uid"), data.getString("name"));
    }

    String availableBalance() throws Exception {
        // Returns the depositAvailable value unparsed, as a string.
        JSONObject data = client.get("/api/escrow/merchant/info").getJSONObject("data");
        return data.getString("depositAvailable");
    }

    PreparedTransfer prepare(String recipientUid, String amount, String tradePassword) {
        // Each call draws a new UUID, so preparing the same inputs twice yields two distinct
        // requests.
        return new PreparedTransfer(recipientUid, amount, tradePassword, UUID.randomUUID().toString());
    }

    Receipt submit(PreparedTransfer transfer) throws Exception {
        // getJSONObject throws JSONException when the response has no data object, so no receipt
        // is built.
        JSONObject data = client.post("/api/escrow/merchant/transfer", new JSONObject()
                .put("recipient_uid", transfer.recipientUid)
                .put("amount", transfer.amount)
                .put("trade_password", transfer.tradePassword)
                .put("request_id", transfer.requestId)
        ).getJSONObject("data");
        // Transfers are expected to carry no fee; any other value is refused.
        if (new BigDecimal(data.getString("fee")).compareTo(BigDecimal.ZERO) != 0) {
            throw new IllegalStateException("划转手续费与已确认规则不符，请核对后台流水");
        }
        return new Receipt(
                data.getLong("id"),
                data.getString("recipient_uid"),
                data.getString("amount"),
                data.getString("sender_balance")
        );
    }

    /**
     * Returns only the first 50 deposit log entries; there is no paging parameter.
     */
    JSONArray transferLedger() throws Exception {
        return client.get("/api/escrow/asset/logs?asset_type=deposit&per_page=50")
                .getJSONObject("data")
                .getJSONArray("list");
    }
}
