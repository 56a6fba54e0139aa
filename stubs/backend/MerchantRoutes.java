// Stand-in for the app's business backend: the merchant money side. This file holds merchant info,
// the reception switch, OTC listings, the platform rate, payment methods and OTC orders, plus the
// admin routes for what counterparties do with orders. VipRoutes and AssetRoutes hold the rest.
package backend;

import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.Money.amount;
import static backend.Money.cny;
import static backend.Money.fail;
import static backend.Money.id;
import static backend.Money.obj;
import static backend.Money.usdt;

final class MerchantRoutes {
    private MerchantRoutes() {}

    static void register(EscrowBackend b) {
        Money m = b.money;
        Store store = b.store;

        b.route("GET", "/api/escrow/merchant/info", r -> {
            Account a = m.merchant(r);
            Money.Wallet w = m.wallet(a.id);
            return obj("merchantId", a.id, "depositAvailable", usdt(w.available), "depositFrozen", usdt(w.frozen),
                    "depositAmount", usdt(w.total()), "minOrderAmount", "10", "otcRole", w.otcRole,
                    "vipSeller", w.vipSeller, "vipName", w.vipName.isEmpty() ? Money.realName(a) : w.vipName);
        });

        // ---- reception master switch ----
        b.route("GET", "/api/escrow/merchant/global-switch", r -> {
            Money.Wallet w = m.wallet(m.merchant(r).id);
            return obj("status", w.switchStatus, "version", w.switchVersion);
        });
        b.route("POST", "/api/escrow/merchant/global-switch", r -> {
            Account a = m.merchant(r);
            Money.Wallet w = m.wallet(a.id);
            String status = r.str("status");
            if (!status.equals("0") && !status.equals("1")) throw fail("接单状态无效");
            if (!r.str("version").equals(String.valueOf(w.switchVersion))) throw conflict("接单状态已在其他设备变更，请刷新后重试");
            int affected = 0;
            if (status.equals("0")) {
                for (Money.Listing l : m.listings.values()) {
                    if (l.owner == a.id && l.status != 0) { l.status = 0; affected++; }
                }
                for (Money.VipListing v : m.vipListings.values()) if (v.seller == a.id) v.active = false;
            }
            w.switchStatus = Integer.parseInt(status);
            w.switchVersion++;
            return obj("status", w.switchStatus, "version", w.switchVersion, "affected_orders", affected);
        });

        // ---- OTC listings (snake_case in, camelCase out) ----
        b.route("GET", "/api/escrow/merchant/listings", r -> {
            Account a = m.merchant(r);
            List<Object> out = new ArrayList<>();
            for (Money.Listing l : m.listings.values()) if (l.owner == a.id) out.add(listingJson(l));
            return out;
        });
        b.route("POST", "/api/escrow/merchant/listing/create", r -> {
            Account a = m.merchant(r);
            String type = r.str("type");
            if (!type.equals("1") && !type.equals("2")) throw fail("挂单类型无效");
            Money.Listing l = new Money.Listing();
            l.type = Integer.parseInt(type);
            l.price = amount(r.str("price"), "挂单价格无效");
            editListing(m, a, l, r);
            l.id = store.nextId();
            l.owner = a.id;
            l.status = m.wallet(a.id).switchStatus;
            l.createdAt = Store.now();
            m.listings.put(l.id, l);
            return listingJson(l);
        });
        b.route("PUT", "/api/escrow/merchant/listing/{id}", r -> {
            Account a = m.merchant(r);
            Money.Listing l = ownListing(m, a, r);
            if (!r.body().has("status")) {
                editListing(m, a, l, r);
                return listingJson(l);
            }
            String status = r.str("status");
            if (!status.equals("0") && !status.equals("1")) throw fail("挂单状态无效");
            if (m.wallet(a.id).switchStatus != 1) throw conflict("接单总开关已关闭，请先开启总开关");
            if (status.equals("1")) {
                m.requireEnabled(a.id, methods(l.paymentMethod));
                if (l.type == 2 && m.wallet(a.id).available.compareTo(l.min) < 0) throw fail("可用余额不足，无法上架出售挂单");
            }
            l.status = Integer.parseInt(status);
            return listingJson(l);
        });
        b.route("DELETE", "/api/escrow/merchant/listing/{id}", r -> {
            Money.Listing l = ownListing(m, m.merchant(r), r);
            for (Money.Order o : m.orders.values()) {
                if (o.listingId == l.id && (o.status == 1 || o.status == 2 || o.status == 5)) throw conflict("该挂单有进行中订单，暂不能删除");
            }
            m.listings.remove(l.id);
            return null;
        });
        b.route("GET", "/api/escrow/rate/current", r -> {
            r.user();
            return obj("baseRate", m.baseRate.toPlainString());
        });

        // ---- payment methods (收款方式) ----
        b.route("GET", "/api/escrow/user-payment/my-list", r -> {
            Account a = m.merchant(r);
            List<Object> out = new ArrayList<>();
            for (Money.Payment p : m.payments.values()) if (p.owner == a.id) out.add(paymentJson(p, a));
            return out;
        });
        b.route("POST", "/api/escrow/user-payment/add", r -> {
            Account a = m.merchant(r);
            return paymentJson(addPayment(m, a, r), a);
        });
        b.route("PUT", "/api/escrow/user-payment/{id}", r -> {
            Account a = m.merchant(r);
            Money.Payment p = ownPayment(m, a, r);
            if (r.body().has("status") && !r.body().has("card_no")) {
                String status = r.str("status");
                if (!status.equals("0") && !status.equals("1")) throw fail("收款方式状态无效");
                p.status = Integer.parseInt(status);
            } else {
                fillPayment(m, p, r);
            }
            return paymentJson(p, a);
        });
        b.route("DELETE", "/api/escrow/user-payment/{id}", r -> {
            Account a = m.merchant(r);
            Money.Payment p = ownPayment(m, a, r);
            m.payments.remove(p.id);
            if (p.isDefault == 1) {
                for (Money.Payment other : m.payments.values()) {
                    if (other.owner == a.id && other.status == 1) { other.isDefault = 1; break; }
                }
            }
            return null;
        });
        b.route("POST", "/api/escrow/user-payment/{id}/set-default", r -> {
            Account a = m.merchant(r);
            Money.Payment p = ownPayment(m, a, r);
            if (p.status != 1) throw fail("请先启用该收款方式");
            for (Money.Payment other : m.payments.values()) if (other.owner == a.id) other.isDefault = 0;
            p.isDefault = 1;
            return paymentJson(p, a);
        });

        // ---- OTC orders ----
        b.route("GET", "/api/escrow/order/list", r -> {
            Account a = m.merchant(r);
            String status = r.query("status");
            List<Money.Order> all = new ArrayList<>();
            for (Money.Order o : m.orders.values()) {
                if (o.merchant == a.id && (status == null || status.equals(String.valueOf(o.status)))
                        && Money.inDays(o.createdAt, r.query("date_from"), r.query("date_to"))) all.add(0, o);
            }
            int size = Money.queryInt(r, "per_page", 20), page = Money.queryInt(r, "page", 1);
            List<Object> data = new ArrayList<>();
            for (Money.Order o : Money.page(all, page, size)) data.add(orderJson(m, o, a));
            return obj("data", data, "current_page", page, "per_page", size,
                    "last_page", Math.max(1, (all.size() + size - 1) / size), "total", all.size());
        });
        b.route("GET", "/api/escrow/order/{id}", r -> {
            Account a = m.merchant(r);
            return orderJson(m, ownOrder(m, a, r), a);
        });
        b.route("POST", "/api/escrow/order/{id}/release", r -> {
            Account a = m.merchant(r);
            Money.Order o = ownOrder(m, a, r);
            if (a.payword == null || !a.payword.equals(r.str("pay_password"))) throw fail("交易密码错误");
            JsonElement early = r.body().get("early_release");
            boolean normal = o.status == 2 && (o.type == 1 || !"forex".equals(o.source));
            boolean earlyOk = early != null && early.getAsBoolean() && o.status == 1 && o.type == 1;
            if (!normal && !earlyOk) throw conflict("订单状态已改变，无法放币");
            complete(m, o);
            return orderJson(m, o, a);
        });
        b.route("POST", "/api/escrow/order/{id}/dispute-not-paid", r -> {
            Account a = m.merchant(r);
            Money.Order o = ownOrder(m, a, r);
            if (o.status != 2 || o.type == 2 && "forex".equals(o.source)) throw conflict("订单状态已改变，无法申诉");
            o.status = 5;
            return orderJson(m, o, a);
        });
        b.route("POST", "/api/escrow/order/{id}/confirm-paid", r -> {
            Account a = m.merchant(r);
            Money.Order o = ownOrder(m, a, r);
            if (o.status != 1 || o.type != 2 || !"forex".equals(o.source)) throw conflict("订单状态已改变，无法确认付款");
            Money.Payment card = m.payments.get(parseId(r.str("payer_payment_method_id")));
            if (card == null || card.owner != a.id || card.status != 1) throw fail("付款卡不可用");
            String proof = r.str("payment_proof");
            if (!proof.isEmpty() && store.image(proof) == null) throw fail("付款凭证无效，请重新上传");
            markPaid(o, proof.isEmpty() ? null : proof);
            return orderJson(m, o, a);
        });
        b.route("POST", "/api/escrow/order/{id}/cancel", r -> {
            Account a = m.merchant(r);
            Money.Order o = ownOrder(m, a, r);
            if (o.status != 1 || o.type != 2) throw conflict("订单状态已改变，无法取消");
            cancel(m, o);
            return orderJson(m, o, a);
        });
        b.route("GET", "/api/escrow/order/{id}/payment-proof", r -> {
            Money.Order o = ownOrder(m, m.merchant(r), r);
            byte[] image = store.image(o.proof);
            if (image == null) throw new ApiError(404, 4040, "暂无付款凭证");
            return new Raw(200, store.imageType(o.proof), image);
        });

        // ---- admin: what counterparties do with OTC orders ----
        b.route("POST", "/admin/orders", r -> {
            Money.Listing l = m.listings.get(parseId(r.str("listing_id")));
            if (l == null) throw new ApiError(404, 4040, "挂单不存在");
            if (l.status != 1 || m.wallet(l.owner).switchStatus != 1) throw fail("挂单未上架");
            BigDecimal quantity = amount(r.str("usdt_amount"), "USDT 数量无效");
            if (quantity.compareTo(l.min) < 0 || quantity.compareTo(l.max) > 0) throw fail("数量不在挂单限额内");
            List<String> methods = methods(l.paymentMethod);
            String method = r.str("pay_type").isEmpty() ? methods.get(0) : r.str("pay_type").replace("bank_card", "bank");
            if (!methods.contains(method)) throw fail("挂单不支持该支付方式");
            Money.Order o = new Money.Order();
            o.id = store.nextId();
            o.merchant = l.owner;
            o.listingId = l.id;
            o.type = l.type == 2 ? 1 : 2;
            o.status = 1;
            o.payType = "bank".equals(method) ? "bank_card" : "alipay";
            o.source = o.type == 2 && "forex".equals(r.str("source")) ? "forex" : "otc";
            o.forexOrderId = "forex".equals(o.source) ? "FX" + o.id : null;
            o.usdt = quantity;
            o.price = l.price;
            o.cny = quantity.multiply(l.price).setScale(2, RoundingMode.HALF_UP);
            o.createdAt = Store.now();
            o.orderNo = "OTC" + o.createdAt.replaceAll("[^0-9]", "").substring(0, 8) + o.id;
            o.counterName = or(r.str("name"), "李四");
            o.counterUid = or(r.str("uid"), "20240001");
            if (o.type == 1) {
                Money.Payment p = m.enabledPayment(l.owner, method);
                if (p == null) m.requireEnabled(l.owner, List.of(method));
                o.receiverName = Money.realName(store.account(l.owner));
                o.receiverAccount = p.cardNo;
                o.receiverBank = p.bankName;
                o.receiverBranch = p.openBank;
                tag(m.freeze(l.owner, quantity, "OTC商家可用余额不足"), o);
            } else {
                o.receiverName = o.counterName;
                o.receiverAccount = or(r.str("card_no"), "bank".equals(method) ? "6222020200001234567" : "13800138000");
                o.receiverBank = "bank".equals(method) ? or(r.str("bank"), "招商银行") : "";
                o.receiverBranch = r.str("branch");
            }
            o.deadline = System.currentTimeMillis() + 15 * 60_000L;
            m.orders.put(o.id, o);
            AccountRoutes.notify(b, o.merchant, "新订单待处理", "订单 " + o.orderNo + " 已创建，请及时处理。", o.id, "order");
            return orderJson(m, o, null);
        });
        b.route("POST", "/admin/orders/{id}/paid", r -> {
            Money.Order o = anyOrder(m, r);
            if (o.status != 1) throw conflict("订单不是待付款状态");
            String type = r.header("Content-Type");
            boolean image = type != null && type.startsWith("image/") && r.rawBody().length > 0;
            markPaid(o, image ? store.saveImage("payment", type, r.rawBody()) : null);
            AccountRoutes.notify(b, o.merchant, "订单已付款", "订单 " + o.orderNo + " 已标记付款，请核对到账后处理。", o.id, "order");
            return orderJson(m, o, null);
        });
        b.route("POST", "/admin/orders/{id}/cancel", r -> {
            Money.Order o = anyOrder(m, r);
            if (o.status != 1) throw conflict("订单不是待付款状态");
            cancel(m, o);
            return orderJson(m, o, null);
        });
        b.route("POST", "/admin/orders/{id}/appeal", r -> {
            Money.Order o = anyOrder(m, r);
            if (o.status != 2) throw conflict("订单不是已付款状态");
            o.status = 5;
            return orderJson(m, o, null);
        });
        b.route("POST", "/admin/orders/{id}/release", r -> {
            Money.Order o = anyOrder(m, r);
            if (o.status != 2 || o.type != 2) throw conflict("仅OTC商家购买且已付款的订单可由对方放币");
            complete(m, o);
            return orderJson(m, o, null);
        });
        b.route("POST", "/admin/rate", r -> {
            m.baseRate = amount(r.str("baseRate"), "汇率无效");
            return obj("baseRate", m.baseRate.toPlainString(), "vipPrice", m.vipPrice().toPlainString());
        });

        VipRoutes.register(b, m);
        AssetRoutes.register(b, m);
    }

    static ApiError conflict(String message) { return new ApiError(409, 4090, message); }

    static long parseId(String value) {
        try { return Long.parseLong(value); } catch (RuntimeException e) { return -1; }
    }

    static String or(String value, String fallback) { return value.trim().isEmpty() ? fallback : value.trim(); }

    static List<String> methods(String csv) {
        List<String> out = new ArrayList<>();
        for (String token : csv.split(",")) {
            String method = token.trim();
            if (!method.equals("bank") && !method.equals("alipay") || out.contains(method)) throw fail("请选择已启用的收款方式");
            out.add(method);
        }
        return out;
    }

    /** Limits and methods from a create or edit body; snake_case as the client writes, camelCase accepted too. */
    private static void editListing(Money m, Account a, Money.Listing l, Req r) {
        String methodText = or(r.str("payment_method"), r.str("paymentMethod"));
        List<String> methods = methods(methodText);
        BigDecimal min = amount(or(r.str("min_amount"), r.str("minAmount")), "USDT 数量最多保留 4 位小数，且须大于 0");
        BigDecimal max = amount(or(r.str("max_amount"), r.str("maxAmount")), "USDT 数量最多保留 4 位小数，且须大于 0");
        if (min.compareTo(max) > 0) throw fail("最低数量不能大于最高数量");
        m.requireEnabled(a.id, methods);
        if (l.type == 2 && l.id == 0 && m.wallet(a.id).available.compareTo(min) < 0) throw fail("可用余额不足，无法创建出售挂单");
        l.paymentMethod = String.join(",", methods);
        l.min = min;
        l.max = max;
    }

    private static Map<String, Object> listingJson(Money.Listing l) {
        return obj("id", l.id, "type", l.type, "status", l.status, "price", l.price.toPlainString(),
                "minAmount", usdt(l.min), "maxAmount", usdt(l.max), "paymentMethod", l.paymentMethod, "createdAt", l.createdAt);
    }

    private static Money.Listing ownListing(Money m, Account a, Req r) {
        Money.Listing l = m.listings.get(id(r));
        if (l == null || l.owner != a.id) throw new ApiError(404, 4040, "挂单不存在");
        return l;
    }

    static Money.Payment addPayment(Money m, Account a, Req r) {
        String type = r.str("pay_type");
        if (!type.equals("bank_card") && !type.equals("alipay")) throw fail("收款方式类型无效");
        Money.Payment p = new Money.Payment();
        p.payType = type;
        fillPayment(m, p, r);
        p.id = m.store.nextId();
        p.owner = a.id;
        p.isDefault = 1;
        for (Money.Payment other : m.payments.values()) if (other.owner == a.id && other.isDefault == 1) p.isDefault = 0;
        m.payments.put(p.id, p);
        return p;
    }

    private static void fillPayment(Money m, Money.Payment p, Req r) {
        boolean bank = "bank_card".equals(p.payType);
        String card = r.str("card_no").trim(), name = r.str("bank_name").trim(), branch = r.str("open_bank").trim();
        if (card.isEmpty() || bank && name.isEmpty()) throw fail("请填写完整的收款账户信息");
        if (card.length() > 50 || name.length() > 100 || branch.length() > 100) throw fail("收款账户信息超出长度限制");
        p.cardNo = card;
        if (bank) { p.bankName = name; p.openBank = branch; }
        JsonElement code = r.body().get("code_img");
        if (code != null && code.isJsonNull()) p.codeImg = null;
        else if (code != null) {
            if (bank || m.store.image(code.getAsString()) == null) throw fail("后台未找到该收款码图片，请重新上传");
            p.codeImg = code.getAsString();
        }
    }

    private static Money.Payment ownPayment(Money m, Account a, Req r) {
        Money.Payment p = m.payments.get(id(r));
        if (p == null || p.owner != a.id) throw new ApiError(404, 4040, "收款方式不存在");
        return p;
    }

    private static Map<String, Object> paymentJson(Money.Payment p, Account owner) {
        return obj("id", p.id, "payType", p.payType, "status", p.status, "isDefault", p.isDefault,
                "bankName", p.bankName, "cardNo", p.cardNo, "realName", Money.realName(owner),
                "openBank", p.openBank, "codeImg", p.codeImg);
    }

    private static Money.Order ownOrder(Money m, Account a, Req r) {
        Money.Order o = m.orders.get(id(r));
        if (o == null || o.merchant != a.id) throw new ApiError(404, 4040, "订单不存在");
        return o;
    }

    private static Money.Order anyOrder(Money m, Req r) {
        Money.Order o = m.orders.get(id(r));
        if (o == null) throw new ApiError(404, 4040, "订单不存在");
        return o;
    }

    private static void tag(Money.Entry e, Money.Order o) {
        e.orderId = o.id;
        e.orderNo = o.orderNo;
    }

    private static void markPaid(Money.Order o, String proof) {
        o.status = 2;
        o.proof = proof;
        o.paidAt = Store.now();
        o.deadline = System.currentTimeMillis() + 30 * 60_000L;
    }

    /** 1→3 or 2→3: a sale releases the frozen USDT, a purchase credits it. */
    private static void complete(Money m, Money.Order o) {
        o.status = 3;
        tag(o.type == 1 ? m.move(o.merchant, "ORDER_RELEASE", o.usdt, BigDecimal.ZERO, o.usdt.negate())
                : m.move(o.merchant, "ORDER_RECEIVE", o.usdt, o.usdt, BigDecimal.ZERO), o);
    }

    private static void cancel(Money m, Money.Order o) {
        o.status = 4;
        if (o.type == 1) tag(m.unfreeze(o.merchant, o.usdt), o);
    }

    private static Map<String, Object> orderJson(Money m, Money.Order o, Account viewer) {
        List<Object> payerCards = null;
        if (o.type == 2 && "forex".equals(o.source)) {
            payerCards = new ArrayList<>();
            for (Money.Payment p : m.payments.values()) {
                if (p.owner == o.merchant && p.status == 1) {
                    payerCards.add(obj("id", p.id, "type", p.payType, "bankName", p.bankName, "accountNo", p.cardNo));
                }
            }
        }
        boolean live = o.status == 1 || o.status == 2;
        return obj("id", o.id, "orderNo", o.orderNo, "orderType", o.type, "status", o.status,
                "usdtAmount", usdt(o.usdt), "merchantUsdtAmount", usdt(o.usdt), "cnyAmount", cny(o.cny),
                "baseRate", o.price.toPlainString(), "price", o.price.toPlainString(), "payType", o.payType,
                "source", o.source, "isMerchant", viewer == null || viewer.id == o.merchant,
                "createdAt", o.createdAt, "paidAt", o.paidAt,
                "timeoutAt", live ? Instant.ofEpochMilli(o.deadline).truncatedTo(ChronoUnit.SECONDS).toString() : null,
                "forexOrderId", o.forexOrderId,
                "sellerPayment", obj("name", o.receiverName, "account", o.receiverAccount, "bank", o.receiverBank,
                        "bankBranch", o.receiverBranch),
                "payerRealName", o.type == 1 ? o.counterName : Money.realName(m.store.account(o.merchant)),
                "receiverRealName", o.receiverName, "counterpartyUid", o.counterUid,
                "paymentProof", o.proof, "payerPaymentMethods", payerCards);
    }
}
