// Stand-in for the app's business backend: the asset side. Ledger with filters and summary,
// TRC20 deposit claims (credited when an admin confirms), withdrawals (frozen until an admin pays
// or rejects), and merchant-to-merchant transfers keyed by request_id. Admin routes for review.
package backend;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static backend.Money.amount;
import static backend.Money.fail;
import static backend.Money.id;
import static backend.Money.obj;
import static backend.Money.usdt;
import static backend.MerchantRoutes.conflict;
import static backend.MerchantRoutes.or;

final class AssetRoutes {
    private static final Map<String, String> TEXTS = Map.ofEntries(
            Map.entry("ORDER_RELEASE", "订单放币"), Map.entry("ORDER_RECEIVE", "订单收币"),
            Map.entry("PROFIT", "订单利润"), Map.entry("AGENT_PROFIT", "代理分润"), Map.entry("GA_PROFIT", "总代理分润"),
            Map.entry("DEPOSIT_IN", "充币入账"), Map.entry("DEPOSIT_OUT", "提币出账"),
            Map.entry("TRANSFER_OUT", "划转转出"), Map.entry("TRANSFER_IN", "划转转入"), Map.entry("DEDUCT", "扣减"),
            Map.entry("FREEZE", "资产冻结"), Map.entry("UNFREEZE", "资产解冻"));

    private AssetRoutes() {}

    static void register(EscrowBackend b, Money m) {
        b.route("GET", "/api/escrow/asset/logs", r -> {
            Account a = m.merchant(r);
            String types = r.query("change_type");
            List<String> wanted = types == null || types.isEmpty() ? null : Arrays.asList(types.split(","));
            List<Money.Entry> rows = new ArrayList<>();
            for (Money.Entry e : m.ledger) {
                if (e.owner == a.id && (wanted == null || wanted.contains(e.type))
                        && Money.inDays(e.createdAt, r.query("date_from"), r.query("date_to"))) rows.add(0, e);
            }
            int size = Money.queryInt(r, "per_page", 50), page = Money.queryInt(r, "page", 1);
            List<Object> list = new ArrayList<>();
            for (Money.Entry e : Money.page(rows, page, size)) list.add(entryJson(e));
            Map<String, Object> out = obj("list", list, "total", rows.size(), "per_page", size, "current_page", page);
            if ("1".equals(r.query("include_summary"))) out.put("summary", summary(rows));
            return out;
        });

        // ---- deposit ----
        b.route("GET", "/api/escrow/deposit/platform-address", r -> {
            r.user();
            return obj("address", Money.PLATFORM_ADDRESS, "chain", "TRC20");
        });
        b.route("POST", "/api/escrow/deposit/apply", r -> {
            Account a = m.merchant(r);
            BigDecimal amount = amount(r.str("amount"), "充币金额最多保留 4 位小数");
            String hash = r.str("tx_hash").trim();
            if (hash.length() < 10 || hash.length() > 120) throw fail("请核对充币金额和完整交易哈希");
            if (!Money.PLATFORM_ADDRESS.equals(r.str("to_address"))) throw fail("收款地址与平台地址不一致");
            if (!"TRC20".equals(r.str("chain"))) throw fail("仅支持 TRC20 网络");
            return fundJson(claim(m, a, amount, hash), true);
        });
        b.route("GET", "/api/escrow/deposit/records", r -> records(m.deposits, m.merchant(r), r, true));

        // ---- withdraw ----
        b.route("POST", "/api/escrow/withdraw/apply", r -> {
            Account a = m.merchant(r);
            BigDecimal amount = amount(r.str("amount"), "提币金额最多保留 4 位小数");
            String to = r.str("to_address").trim();
            if (!to.matches("^T[1-9A-HJ-NP-Za-km-z]{33}$")) throw fail("请核对 TRC20 地址和提币金额");
            if (a.payword == null || !a.payword.equals(r.str("pay_password"))) throw fail("交易密码错误");
            if (amount.compareTo(Money.WITHDRAW_FEE) <= 0) throw fail("提币金额须大于手续费 " + usdt(Money.WITHDRAW_FEE) + " USDT");
            Money.Fund f = new Money.Fund();
            f.id = m.store.nextId();
            m.freeze(a.id, amount, "可用余额不足，无法提币");
            f.owner = a.id;
            f.amount = amount;
            f.fee = Money.WITHDRAW_FEE;
            f.toAddress = to;
            f.createdAt = Store.now();
            m.withdrawals.put(f.id, f);
            return fundJson(f, false);
        });
        b.route("GET", "/api/escrow/withdraw/records", r -> records(m.withdrawals, m.merchant(r), r, false));

        // ---- transfer ----
        b.route("GET", "/api/escrow/merchant/transfer/recipient", r -> {
            Account to = recipient(m, m.merchant(r), r.query("uid"));
            return obj("uid", to.publicUid, "name", Money.realName(to));
        });
        b.route("POST", "/api/escrow/merchant/transfer", r -> {
            Account a = m.merchant(r);
            if (a.payword == null || !a.payword.equals(r.str("trade_password"))) throw fail("交易密码错误");
            String requestId = r.str("request_id").trim(), text = r.str("amount"), uid = r.str("recipient_uid");
            if (requestId.isEmpty() || requestId.length() > 64) throw fail("划转请求号无效");
            if (!text.matches("(?:0|[1-9][0-9]{0,11})(?:\\.[0-9]{1,4})?") || new BigDecimal(text).compareTo(new BigDecimal("0.0001")) < 0) {
                throw fail("划转金额最多 4 位小数，且至少 0.0001 U");
            }
            BigDecimal amount = new BigDecimal(text);
            Money.Transfer t = m.transfers.get(a.id + ":" + requestId);
            if (t != null) {
                if (t.recipientUid.equals(uid) && t.amount.compareTo(amount) == 0) return receipt(t, requestId);
                throw conflict("该请求号已用于另一笔划转，请核对后再试");
            }
            Account to = recipient(m, a, uid);
            if (m.wallet(a.id).available.compareTo(amount) < 0) throw fail("当前可用资产不足，未划转");
            t = new Money.Transfer();
            t.id = m.store.nextId();
            t.sender = a.id;
            t.recipientUid = uid;
            t.amount = amount;
            t.createdAt = Store.now();
            Money.Entry out = m.move(a.id, "TRANSFER_OUT", amount, amount.negate(), BigDecimal.ZERO);
            out.transferId = t.id;
            out.recipientUid = uid;
            Money.Entry in = m.move(to.id, "TRANSFER_IN", amount, amount, BigDecimal.ZERO);
            in.transferId = t.id;
            in.senderUid = a.publicUid;
            t.senderBalance = m.wallet(a.id).available;
            m.transfers.put(a.id + ":" + requestId, t);
            return receipt(t, requestId);
        });

        // ---- admin: deposit and withdrawal review ----
        b.route("POST", "/admin/deposits", r -> {
            Account a = m.find(r.str("account"));
            if (a == null) throw new ApiError(404, 4040, "账号不存在");
            return fundJson(claim(m, a, amount(r.str("amount"), "充币金额无效"), or(r.str("tx_hash"), Store.hex(32))), true);
        });
        b.route("POST", "/admin/deposits/{id}/confirm", r -> {
            Money.Fund f = pending(m.deposits, r);
            f.status = "confirmed";
            f.fromAddress = r.str("from_address");
            m.move(f.owner, "DEPOSIT_IN", f.amount, f.amount, BigDecimal.ZERO);
            return fundJson(f, true);
        });
        b.route("POST", "/admin/deposits/{id}/reject", r -> {
            Money.Fund f = pending(m.deposits, r);
            f.status = "rejected";
            f.rejectReason = or(r.str("reason"), "链上未查到该笔转账");
            return fundJson(f, true);
        });
        b.route("POST", "/admin/withdrawals/{id}/pay", r -> {
            Money.Fund f = pending(m.withdrawals, r);
            f.status = "completed";
            f.txHash = or(r.str("tx_hash"), Store.hex(32));
            m.move(f.owner, "DEPOSIT_OUT", f.amount, BigDecimal.ZERO, f.amount.negate());
            return fundJson(f, false);
        });
        b.route("POST", "/admin/withdrawals/{id}/reject", r -> {
            Money.Fund f = pending(m.withdrawals, r);
            f.status = "rejected";
            f.rejectReason = or(r.str("reason"), "提币地址未通过审核");
            m.unfreeze(f.owner, f.amount);
            return fundJson(f, false);
        });
    }

    private static Map<String, Object> summary(List<Money.Entry> rows) {
        BigDecimal income = BigDecimal.ZERO, expense = BigDecimal.ZERO, profit = BigDecimal.ZERO;
        BigDecimal deposited = BigDecimal.ZERO, withdrawn = BigDecimal.ZERO, vipSold = BigDecimal.ZERO;
        for (Money.Entry e : rows) {
            BigDecimal delta = e.after.subtract(e.before);
            if (delta.signum() > 0) income = income.add(delta);
            if (delta.signum() < 0) expense = expense.subtract(delta);
            if (e.type.endsWith("PROFIT") && delta.signum() > 0) profit = profit.add(delta);
            if (e.type.equals("DEPOSIT_IN")) deposited = deposited.add(e.amount);
            if (e.type.equals("DEPOSIT_OUT")) withdrawn = withdrawn.add(e.amount);
            if (e.type.equals("ORDER_RELEASE") && e.vipOrderId > 0) vipSold = vipSold.add(e.amount);
        }
        return obj("income", usdt(income), "expense", usdt(expense), "profit", usdt(profit), "count", rows.size(),
                "deposited", usdt(deposited), "withdrawn", usdt(withdrawn), "vipSold", usdt(vipSold));
    }

    private static Map<String, Object> entryJson(Money.Entry e) {
        return obj("id", e.id, "created_at", e.createdAt, "change_type", e.type, "change_type_text", TEXTS.get(e.type),
                "amount", usdt(e.amount), "balance_before", usdt(e.before), "balance_after", usdt(e.after),
                "order_id", e.orderId > 0 ? e.orderId : null, "order_no", e.orderNo,
                "vip_order_id", e.vipOrderId > 0 ? e.vipOrderId : null, "transfer_id", e.transferId > 0 ? e.transferId : null,
                "recipient_uid", e.recipientUid, "sender_uid", e.senderUid);
    }

    private static Money.Fund claim(Money m, Account a, BigDecimal amount, String hash) {
        for (Money.Fund f : m.deposits.values()) if (f.txHash.equalsIgnoreCase(hash)) throw fail("该交易哈希已提交，请勿重复申请");
        Money.Fund f = new Money.Fund();
        f.id = m.store.nextId();
        f.owner = a.id;
        f.amount = amount;
        f.txHash = hash;
        f.toAddress = Money.PLATFORM_ADDRESS;
        f.createdAt = Store.now();
        m.deposits.put(f.id, f);
        return f;
    }

    private static Money.Fund pending(Map<Long, Money.Fund> funds, Req r) {
        Money.Fund f = funds.get(id(r));
        if (f == null) throw new ApiError(404, 4040, "记录不存在");
        if (!f.status.equals("pending")) throw conflict("该申请已处理");
        return f;
    }

    private static Map<String, Object> records(Map<Long, Money.Fund> funds, Account a, Req r, boolean deposit) {
        List<Object> mine = new ArrayList<>();
        for (Money.Fund f : funds.values()) if (f.owner == a.id) mine.add(0, fundJson(f, deposit));
        int size = Money.queryInt(r, "page_size", 20), page = Money.queryInt(r, "page", 1);
        return obj("data", new ArrayList<>(Money.page(mine, page, size)), "current_page", page,
                "last_page", Math.max(1, (mine.size() + size - 1) / size), "total", mine.size());
    }

    private static Map<String, Object> fundJson(Money.Fund f, boolean deposit) {
        Map<String, Object> out = obj("id", f.id, "amount", usdt(f.amount), "status", f.status, "chain", "TRC20",
                "created_at", f.createdAt, "tx_hash", f.txHash, "to_address", f.toAddress, "reject_reason", f.rejectReason);
        if (deposit) out.put("from_address", f.fromAddress);
        else out.putAll(obj("display_fee", usdt(f.fee), "actual_amount", usdt(f.amount.subtract(f.fee))));
        return out;
    }

    private static Account recipient(Money m, Account self, String uid) {
        if (uid == null || !uid.matches("[1-9][0-9]{7}")) throw fail("请输入 8 位数字 UID");
        Account to = m.store.byPublicUid(uid);
        if (to == null || !to.merchant) throw new ApiError(404, 4040, "未找到该OTC商家");
        if (to.id == self.id) throw fail("不能向自己划转");
        return to;
    }

    private static Map<String, Object> receipt(Money.Transfer t, String requestId) {
        return obj("id", t.id, "request_id", requestId, "recipient_uid", t.recipientUid, "amount", usdt(t.amount),
                "fee", "0", "sender_balance", usdt(t.senderBalance), "created_at", t.createdAt);
    }
}
