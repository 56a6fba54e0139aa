// Stand-in for the app's business backend: the merchant money state (balances, reception switch,
// listings, payment methods, OTC orders, ledger, 商行 listings and orders, deposits, withdrawals,
// transfers), kept in memory per account id, and the moves that change it.
package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Money {
    static final String PLATFORM_ADDRESS = "TQn9Y2khEsLJW1ChVWFMSMeRDow5KcbLSE";
    static final BigDecimal WITHDRAW_FEE = new BigDecimal("1.0000");
    static final BigDecimal VIP_MARKUP = new BigDecimal("1.03");
    static final String AMOUNT = "[0-9]{1,12}(\\.[0-9]{1,4})?";

    static final class Wallet {
        BigDecimal available = BigDecimal.ZERO, frozen = BigDecimal.ZERO;
        int switchStatus = 1, switchVersion;
        boolean vipSeller, vipEligible, otcRole = true;
        String vipName = "";
        BigDecimal total() { return available.add(frozen); }
    }

    static final class Listing {
        long id, owner;
        int type, status;
        BigDecimal price, min, max;
        String paymentMethod, createdAt;
    }

    static final class Payment {
        long id, owner;
        int status = 1, isDefault;
        String payType, cardNo, bankName = "", openBank = "", codeImg;
    }

    static final class Order {
        long id, merchant, listingId, deadline;
        int type, status;
        BigDecimal usdt, cny, price;
        String orderNo, payType, source = "otc", createdAt, paidAt, proof, forexOrderId;
        String counterName, counterUid, receiverName, receiverAccount, receiverBank, receiverBranch;
    }

    static final class Entry {
        long id, owner, orderId, vipOrderId, transferId;
        String createdAt, type, orderNo, recipientUid, senderUid;
        BigDecimal amount, before, after;
    }

    static final class VipListing {
        long id, seller;
        String name;
        BigDecimal minCny, maxCny;
        List<String> methods;
        boolean active;
    }

    static final class VipOrder {
        long id, listingId, seller, buyer, paymentDue, confirmationDue;
        String orderNo, status, method, createdAt, paidAt, closedAt;
        String buyerName, buyerAccount, sellerName, sellerAccount, sellerBank;
        BigDecimal usdt, cny, price;
    }

    static final class Fund {
        long id, owner;
        BigDecimal amount, fee;
        String status = "pending", txHash, fromAddress = "", toAddress, createdAt, rejectReason;
    }

    static final class Transfer {
        long id, sender;
        String recipientUid;
        BigDecimal amount, senderBalance;
        String createdAt;
    }

    final Store store;
    BigDecimal baseRate = new BigDecimal("7.1500");
    final Map<Long, Wallet> wallets = new HashMap<>();
    final Map<Long, Listing> listings = new LinkedHashMap<>();
    final Map<Long, Payment> payments = new LinkedHashMap<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final List<Entry> ledger = new ArrayList<>();
    final Map<Long, VipListing> vipListings = new LinkedHashMap<>();
    final Map<Long, VipOrder> vipOrders = new LinkedHashMap<>();
    final Map<Long, Fund> deposits = new LinkedHashMap<>();
    final Map<Long, Fund> withdrawals = new LinkedHashMap<>();
    final Map<String, Transfer> transfers = new HashMap<>(); // by sender id + request_id

    Money(Store store) { this.store = store; }

    Wallet wallet(long id) { return wallets.computeIfAbsent(id, k -> new Wallet()); }

    /** Changes available and frozen and writes one ledger row; before/after are the totals. */
    Entry move(long owner, String type, BigDecimal amount, BigDecimal toAvailable, BigDecimal toFrozen) {
        Wallet w = wallet(owner);
        Entry e = new Entry();
        e.id = store.nextId();
        e.owner = owner;
        e.type = type;
        e.amount = amount;
        e.before = w.total();
        w.available = w.available.add(toAvailable);
        w.frozen = w.frozen.add(toFrozen);
        e.after = w.total();
        e.createdAt = Store.now();
        ledger.add(e);
        return e;
    }

    Entry freeze(long owner, BigDecimal amount, String shortMessage) {
        if (wallet(owner).available.compareTo(amount) < 0) throw fail(shortMessage);
        return move(owner, "FREEZE", amount, amount.negate(), amount);
    }

    Entry unfreeze(long owner, BigDecimal amount) { return move(owner, "UNFREEZE", amount, amount, amount.negate()); }

    /** An account named by id, 8-digit public UID, e-mail or phone. */
    Account find(String key) {
        if (key == null || key.isEmpty()) return null;
        Account a = store.byPublicUid(key);
        if (a == null && key.matches("[0-9]{1,12}")) a = store.account(Long.parseLong(key));
        return a != null ? a : store.byLogin(key);
    }

    static String realName(Account a) {
        return a.name != null && !a.name.isEmpty() ? a.name : a.email != null ? a.email.replaceAll("@.*", "") : a.publicUid;
    }

    Account merchant(Req r) {
        Account a = r.user();
        if (!a.merchant) throw new ApiError(403, 4030, "请先完成OTC商家申请");
        return a;
    }

    Payment enabledPayment(long owner, String method) {
        String type = "bank".equals(method) ? "bank_card" : method;
        Payment found = null;
        for (Payment p : payments.values()) {
            if (p.owner == owner && p.status == 1 && p.payType.equals(type) && (found == null || p.isDefault == 1)) found = p;
        }
        return found;
    }

    void requireEnabled(long owner, List<String> methods) {
        for (String m : methods) {
            if (enabledPayment(owner, m) == null) {
                throw new ApiError(400, 4010, ("alipay".equals(m) ? "支付宝" : "银行卡") + "收款方式未启用，请先启用");
            }
        }
    }

    BigDecimal vipPrice() { return baseRate.multiply(VIP_MARKUP).setScale(2, RoundingMode.HALF_UP); }

    boolean vipEligible(long id) {
        if (wallet(id).vipEligible) return true;
        int done = 0;
        for (Order o : orders.values()) if (o.merchant == id && o.type == 1 && o.status == 3) done++;
        return done >= 10;
    }

    // ---- small shared helpers ----

    static ApiError fail(String message) { return new ApiError(400, 4000, message); }

    static BigDecimal amount(String value, String message) {
        if (value == null || !value.matches(AMOUNT) || new BigDecimal(value).signum() <= 0) throw fail(message);
        return new BigDecimal(value);
    }

    static String usdt(BigDecimal v) { return v.setScale(4, RoundingMode.DOWN).toPlainString(); }

    static String cny(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    /** A JSON object as an ordered map; null values are left out so the client never reads "null". */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) if (pairs[i + 1] != null) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    static int queryInt(Req r, String name, int fallback) {
        try { return Math.max(1, Integer.parseInt(r.query(name))); } catch (RuntimeException e) { return fallback; }
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** Day bounds on a "yyyy-MM-dd HH:mm:ss" time; empty or missing bounds are open. */
    static boolean inDays(String created, String from, String to) {
        String day = created.substring(0, 10);
        return (from == null || from.isEmpty() || day.compareTo(from) >= 0) && (to == null || to.isEmpty() || day.compareTo(to) <= 0);
    }

    static long id(Req r) {
        try { return Long.parseLong(r.param("id")); } catch (RuntimeException e) { throw new ApiError(404, 4040, "记录不存在"); }
    }
}
