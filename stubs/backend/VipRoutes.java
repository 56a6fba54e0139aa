// Stand-in for the app's business backend: VIP / 商行 (merchant-house) sales. A 商行 seller lists
// CNY limits and methods; eligible buyers buy at the platform VIP price; the seller's USDT is
// frozen until the seller confirms receipt. Also the admin routes for the other party's moves.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.Money.amount;
import static backend.Money.cny;
import static backend.Money.fail;
import static backend.Money.id;
import static backend.Money.obj;
import static backend.Money.usdt;

final class VipRoutes {
    static final String PRICE_CHANGED = "报价已更新，请重新确认";
    private static final int PAGE = 20;

    private VipRoutes() {}

    static void register(EscrowBackend b, Money m) {
        b.route("GET", "/api/escrow/merchant/vip/market", r -> {
            Account a = m.merchant(r);
            List<Object> offers = new ArrayList<>();
            for (Money.VipListing v : m.vipListings.values()) {
                if (v.active && v.seller != a.id && m.wallet(v.seller).switchStatus == 1) {
                    offers.add(obj("id", v.id, "name", v.name, "methods", v.methods, "price", m.vipPrice().toPlainString(),
                            "availableUsdt", usdt(m.wallet(v.seller).available), "minCny", cny(v.minCny), "maxCny", cny(v.maxCny)));
                }
            }
            return paged(offers, r, "eligible", m.vipEligible(a.id));
        });
        b.route("GET", "/api/escrow/merchant/vip/listings", r -> {
            Account a = m.merchant(r);
            List<Object> own = new ArrayList<>();
            for (Money.VipListing v : m.vipListings.values()) if (v.seller == a.id) own.add(listingJson(m, v));
            return paged(own, r);
        });
        b.route("POST", "/api/escrow/merchant/vip/listings", r -> listingJson(m, saveListing(m, m.merchant(r), null, r)));
        b.route("PUT", "/api/escrow/merchant/vip/listings/{id}", r -> {
            Account a = m.merchant(r);
            return listingJson(m, saveListing(m, a, ownListing(m, a, r), r));
        });
        b.route("DELETE", "/api/escrow/merchant/vip/listings/{id}", r -> {
            Money.VipListing v = ownListing(m, m.merchant(r), r);
            for (Money.VipOrder o : m.vipOrders.values()) {
                if (o.listingId == v.id && open(o)) throw MerchantRoutes.conflict("该商行挂单有进行中订单，暂不能删除");
            }
            m.vipListings.remove(v.id);
            return null;
        });
        b.route("POST", "/api/escrow/merchant/vip/listings/{id}/status", r -> {
            Account a = m.merchant(r);
            Money.VipListing v = ownListing(m, a, r);
            JsonElement active = r.body().get("active");
            if (active == null || !active.isJsonPrimitive()) throw fail("挂单状态无效");
            if (m.wallet(a.id).switchStatus != 1) throw MerchantRoutes.conflict("接单总开关已关闭，请先开启总开关");
            if (active.getAsBoolean()) m.requireEnabled(a.id, v.methods);
            v.active = active.getAsBoolean();
            return listingJson(m, v);
        });

        b.route("POST", "/api/escrow/merchant/vip/orders", r -> {
            Account a = m.merchant(r);
            return orderJson(m, buy(m, a, r, true), a);
        });
        b.route("GET", "/api/escrow/merchant/vip/orders", r -> {
            Account a = m.merchant(r);
            String side = r.query("side"), status = r.query("status"), date = r.query("date");
            List<Object> items = new ArrayList<>();
            for (Money.VipOrder o : m.vipOrders.values()) {
                boolean sell = o.seller == a.id;
                if (!sell && o.buyer != a.id) continue;
                if ("sell".equals(side) && !sell || "buy".equals(side) && sell) continue;
                if ("open".equals(status) && !open(o) || "completed".equals(status) && !o.status.equals("completed")
                        || "cancelled".equals(status) && !o.status.equals("cancelled")) continue;
                if (date != null && !o.createdAt.startsWith(date)) continue;
                items.add(0, orderJson(m, o, a));
            }
            return paged(items, r);
        });
        b.route("GET", "/api/escrow/merchant/vip/orders/{id}", r -> {
            Account a = m.merchant(r);
            return orderJson(m, party(m, a, r), a);
        });
        b.route("POST", "/api/escrow/merchant/vip/orders/{id}", r -> {
            Account a = m.merchant(r);
            Money.VipOrder o = party(m, a, r);
            act(m, o, a, r.str("action"));
            return orderJson(m, o, a);
        });

        // ---- admin: roles, and the other party of a 商行 sale ----
        b.route("POST", "/admin/vip-role", r -> {
            Account a = m.find(r.str("account"));
            if (a == null) throw new ApiError(404, 4040, "账号不存在");
            Money.Wallet w = m.wallet(a.id);
            if (r.body().has("seller")) w.vipSeller = r.body().get("seller").getAsBoolean();
            if (r.body().has("eligible")) w.vipEligible = r.body().get("eligible").getAsBoolean();
            if (r.body().has("name")) w.vipName = r.str("name");
            if (r.body().has("otc")) w.otcRole = r.body().get("otc").getAsBoolean();
            return obj("user_id", a.id, "vipSeller", w.vipSeller, "eligible", m.vipEligible(a.id), "vipName", w.vipName,
                    "otcRole", w.otcRole);
        });
        b.route("POST", "/admin/payments", r -> {
            Account a = counterparty(m, r);
            Money.Payment p = MerchantRoutes.addPayment(m, a, r);
            return obj("id", p.id, "payType", p.payType, "cardNo", p.cardNo);
        });
        b.route("POST", "/admin/vip/listings", r -> listingJson(m, saveListing(m, counterparty(m, r), null, r)));
        b.route("POST", "/admin/vip/orders", r -> {
            Account buyer = counterparty(m, r);
            return orderJson(m, buy(m, buyer, r, !r.str("price").isEmpty()), buyer);
        });
        b.route("POST", "/admin/vip/orders/{id}", r -> {
            Account a = counterparty(m, r);
            Money.VipOrder o = party(m, a, r);
            act(m, o, a, r.str("action"));
            return orderJson(m, o, a);
        });
    }

    private static Account counterparty(Money m, Req r) {
        Account a = m.find(r.str("account"));
        if (a == null || !a.merchant) throw new ApiError(404, 4040, "未找到该OTC商家");
        return a;
    }

    private static boolean open(Money.VipOrder o) {
        return o.status.equals("waiting") || o.status.equals("paid") || o.status.equals("appeal");
    }

    private static Map<String, Object> paged(List<Object> all, Req r, Object... extra) {
        int page = Money.queryInt(r, "page", 1);
        Map<String, Object> out = obj("items", new ArrayList<>(Money.page(all, page, PAGE)), "hasMore", page * PAGE < all.size());
        out.putAll(obj(extra));
        return out;
    }

    private static Money.VipListing saveListing(Money m, Account a, Money.VipListing v, Req r) {
        if (!m.wallet(a.id).vipSeller) throw new ApiError(403, 4030, "仅商行可发布商行挂单");
        String name = r.str("name").trim();
        JsonElement list = r.body().get("methods");
        List<String> methods = new ArrayList<>();
        if (list != null && list.isJsonArray()) for (JsonElement e : (JsonArray) list) methods.add(e.getAsString());
        if (name.isEmpty() || name.length() > 40 || methods.isEmpty()) throw fail("请填写商行名称、限额和收款方式");
        methods = MerchantRoutes.methods(String.join(",", methods));
        BigDecimal min = amount(r.str("minCny").trim(), "限额须为大于 0 的金额"), max = amount(r.str("maxCny").trim(), "限额须为大于 0 的金额");
        if (min.compareTo(max) > 0) throw fail("单笔最低不能大于单笔最高");
        m.requireEnabled(a.id, methods);
        if (v == null) {
            v = new Money.VipListing();
            v.id = m.store.nextId();
            v.seller = a.id;
            v.active = m.wallet(a.id).switchStatus == 1;
            m.vipListings.put(v.id, v);
        }
        v.name = name;
        v.minCny = min;
        v.maxCny = max;
        v.methods = methods;
        return v;
    }

    private static Money.VipListing ownListing(Money m, Account a, Req r) {
        Money.VipListing v = m.vipListings.get(id(r));
        if (v == null || v.seller != a.id) throw new ApiError(404, 4040, "商行挂单不存在");
        return v;
    }

    private static Map<String, Object> listingJson(Money m, Money.VipListing v) {
        return obj("id", v.id, "name", v.name, "active", v.active, "minCny", cny(v.minCny), "maxCny", cny(v.maxCny),
                "availableUsdt", usdt(m.wallet(v.seller).available), "methods", v.methods);
    }

    /** A purchase from a 商行 listing; the seller's USDT is frozen until receipt is confirmed. */
    private static Money.VipOrder buy(Money m, Account buyer, Req r, boolean checkPrice) {
        if (!m.vipEligible(buyer.id)) throw new ApiError(403, 4030, "累计完成 10 笔普通出售订单后可购买");
        Money.VipListing v = m.vipListings.get(MerchantRoutes.parseId(r.str("listingId")));
        if (v == null || !v.active || m.wallet(v.seller).switchStatus != 1) throw fail("该商行挂单已下架");
        if (v.seller == buyer.id) throw fail("不能购买自己的商行挂单");
        BigDecimal price = m.vipPrice();
        if (checkPrice && (!r.str("price").matches(Money.AMOUNT) || new BigDecimal(r.str("price")).compareTo(price) != 0)) {
            throw fail(PRICE_CHANGED);
        }
        BigDecimal amount = amount(r.str("cnyAmount").trim(), "请输入有效的购买金额");
        if (amount.compareTo(v.minCny) < 0 || amount.compareTo(v.maxCny) > 0) throw fail("金额不在单笔限额内");
        String method = r.str("paymentMethod");
        if (!v.methods.contains(method)) throw fail("该商行不支持此付款方式");
        Money.Payment payer = m.payments.get(MerchantRoutes.parseId(r.str("buyerPaymentId")));
        if (r.str("buyerPaymentId").isEmpty()) payer = m.enabledPayment(buyer.id, method);
        if (payer == null || payer.owner != buyer.id || !payer.payType.equals("bank".equals(method) ? "bank_card" : method)) {
            throw fail("请选择本人" + ("alipay".equals(method) ? "支付宝" : "银行卡") + "付款账户");
        }
        Money.Payment receiver = m.enabledPayment(v.seller, method);
        if (receiver == null) throw fail("该商行暂无可用收款账户");
        Money.VipOrder o = new Money.VipOrder();
        o.id = m.store.nextId();
        o.usdt = amount.divide(price, 4, RoundingMode.DOWN);
        m.freeze(v.seller, o.usdt, "商行可售余额不足");
        o.listingId = v.id;
        o.seller = v.seller;
        o.buyer = buyer.id;
        o.cny = amount;
        o.price = price;
        o.method = method;
        o.status = "waiting";
        o.createdAt = Store.now();
        o.orderNo = "VIP" + o.createdAt.replaceAll("[^0-9]", "").substring(0, 8) + o.id;
        o.paymentDue = System.currentTimeMillis() / 1000 + 15 * 60;
        o.buyerName = Money.realName(buyer);
        o.buyerAccount = payer.cardNo;
        o.sellerName = Money.realName(m.store.account(v.seller));
        o.sellerAccount = receiver.cardNo;
        o.sellerBank = receiver.bankName;
        m.vipOrders.put(o.id, o);
        return o;
    }

    private static Money.VipOrder party(Money m, Account a, Req r) {
        Money.VipOrder o = m.vipOrders.get(id(r));
        if (o == null || o.seller != a.id && o.buyer != a.id) throw new ApiError(404, 4040, "订单不存在");
        return o;
    }

    /** waiting → paid (buyer) → completed (seller receive); waiting → cancelled (buyer); paid → appeal (either). */
    private static void act(Money m, Money.VipOrder o, Account a, String action) {
        boolean buyer = o.buyer == a.id;
        if ("paid".equals(action) && buyer && o.status.equals("waiting")) {
            o.status = "paid";
            o.paidAt = Store.now();
            o.confirmationDue = System.currentTimeMillis() / 1000 + 30 * 60;
        } else if ("cancel".equals(action) && buyer && o.status.equals("waiting")) {
            o.status = "cancelled";
            o.closedAt = Store.now();
            m.unfreeze(o.seller, o.usdt);
        } else if ("receive".equals(action) && !buyer && o.status.equals("paid")) {
            o.status = "completed";
            o.closedAt = Store.now();
            m.move(o.seller, "ORDER_RELEASE", o.usdt, BigDecimal.ZERO, o.usdt.negate()).vipOrderId = o.id;
            m.move(o.buyer, "ORDER_RECEIVE", o.usdt, o.usdt, BigDecimal.ZERO).vipOrderId = o.id;
        } else if ("appeal".equals(action) && o.status.equals("paid")) {
            o.status = "appeal";
        } else {
            throw MerchantRoutes.conflict("订单状态已改变，请刷新后重试");
        }
    }

    private static Map<String, Object> orderJson(Money m, Money.VipOrder o, Account viewer) {
        boolean sell = viewer.id == o.seller;
        return obj("id", o.id, "order_no", o.orderNo, "side", sell ? "sell" : "buy", "status", o.status,
                "usdt_amount", usdt(o.usdt), "cny_amount", cny(o.cny), "price", o.price.toPlainString(),
                "buyer_uid", m.store.account(o.buyer).publicUid, "payment_method", o.method,
                "payment", obj("buyerAccountName", o.buyerName, "buyerAccount", o.buyerAccount,
                        "sellerAccountName", o.sellerName, "sellerAccount", o.sellerAccount, "sellerBank", o.sellerBank),
                "paymentDue", o.status.equals("waiting") ? o.paymentDue : null,
                "confirmationDue", o.status.equals("paid") ? o.confirmationDue : null,
                "created_at", o.createdAt, "createdAt", o.createdAt, "paid_at", o.paidAt, "closed_at", o.closedAt);
    }
}
