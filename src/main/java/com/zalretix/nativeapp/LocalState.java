/*
 * Serializable model of an offline test account that LocalRepository saves whole. It holds USDT
 * balances at six decimals, split into available and frozen, and an agent balance. It also holds
 * orders, listings, payment entries, transfer recipients and allocations, plus text ledgers and
 * notices that mostly get new entries at index 0. Mutating methods check their input first and
 * throw IllegalArgumentException with a user-facing message. One private counter numbers orders,
 * listings, withdrawals and allocations. The constructor seeds demo data; newMember starts from
 * that and clears it.
 */
package com.zalretix.nativeapp;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalState implements Serializable {
    private static final long serialVersionUID = 1L;
    public static class Order implements Serializable {
        private static final long serialVersionUID = 1L;
        public long id, created = System.currentTimeMillis();
        public String side, method, status = "待付款", proof = "", reason = "";
        /**
         * Each order gets the fixed default rate 7.1200, which cny uses.
         */
        public BigDecimal amount, rate = new BigDecimal("7.1200");
        Order(long id, String side, String method, BigDecimal amount) {
            this.id=id; this.side=side; this.method=method; this.amount=amount;
        }
        /**
         * Multiplies amount by rate and rounds half-up to two decimals, e.g. 100.000000 × 7.1200 =
         * 712.0000000000 gives "712.00".
         */
        public String cny() { return amount.multiply(rate).setScale(2, RoundingMode.HALF_UP).toPlainString(); }
    }
    public static class Payment implements Serializable {
        private static final long serialVersionUID = 1L;
        public String method, name, account; public boolean enabled=true, primary;
        public Payment(String m,String n,String a){method=m;name=n;account=a;}
    }
    public static class Listing implements Serializable {
        private static final long serialVersionUID = 1L;
        public long id;
        public boolean active = true;
        /**
         * Price and limits keep the caller's text as typed; addListing validates them but does not
         * store the normalized values.
         */
        public String side, method, price, min, max;
        Listing(long id,String side,String method,String price,String min,String max){
            this.id=id; this.side=side; this.method=method; this.price=price; this.min=min; this.max=max;
        }
    }
    public static class Recipient implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String uid, name;
        public boolean approved;
        /**
         * Credited by allocate when this recipient is the target.
         */
        public BigDecimal available = BigDecimal.ZERO;
        public final List<String> ledger = new ArrayList<>();
        Recipient(String uid, String name, boolean approved) {
            this.uid = uid; this.name = name; this.approved = approved;
        }
    }
    public static class Allocation implements Serializable {
        private static final long serialVersionUID = 1L;
        public final long id, created = System.currentTimeMillis();
        public final String from, to; public final BigDecimal amount;
        Allocation(long id, String from, String to, BigDecimal amount) {
            this.id = id; this.from = from; this.to = to; this.amount = amount;
        }
    }
    public boolean signedIn, receiving;
    public String account = "local@example.invalid", nickname = "本地体验商户", kyc = "未认证", merchant = "未申请";
    /**
     * currentUid decides the role: it makes isAgent true when it equals agentUid, and allocate's
     * merchant path needs it to equal merchantUid.
     */
    public String merchantUid = "81000001",agentUid="81000002",currentUid="81000001";
    public BigDecimal agentAvailable=new BigDecimal("50000.000000");
    public final Map<String,Recipient> recipients=new LinkedHashMap<>();
    /**
     * Keyed by the caller's request key, not by allocation id, so allocate can spot repeated
     * requests.
     */
    public final Map<String,Allocation> allocations=new LinkedHashMap<>();
    public final List<String> agentLedger=new ArrayList<>();
    /**
     * reserve moves funds from available to frozen; cancelling a sell order moves them back, and
     * releasing it drops them.
     */
    public BigDecimal available = new BigDecimal("10000.000000"), frozen = BigDecimal.ZERO;
    public final List<Order> orders = new ArrayList<>();
    public final List<Listing> listings = new ArrayList<>();
    public final List<Payment> payments = new ArrayList<>();
    public final List<String> ledger = new ArrayList<>(), notices = new ArrayList<>(), tickets = new ArrayList<>(), withdrawals=new ArrayList<>();
    public final Map<String, List<String>> messages = new HashMap<>();
    public final Map<String,String> settings=new HashMap<>();
    /**
     * Pre-incremented before each use, so the first id is 1001; the constructor's two listings
     * take 1001 and 1002. The counter is serialized, so ids continue across saves.
     */
    private long sequence = 1000;

    /**
     * Seeds three recipients, one of them the merchant's own UID and one unapproved, two listings,
     * a 10000 balance and a welcome notice.
     */
    public LocalState() {
        recipients.put(merchantUid,new Recipient(merchantUid,"本地体验商户",true));
        recipients.put("81000003",new Recipient("81000003","跨代理测试商户",true));
        recipients.put("81000004",new Recipient("81000004","待审核测试用户",false));
        listings.add(new Listing(++sequence,"买入","银行卡","7.1200","10","6000"));
        listings.add(new Listing(++sequence,"卖出","支付宝","7.1500","10","6000"));
        ledger.add("本地初始测试余额 +10000.000000 USDT");
        notices.add("欢迎进入离线测试环境，所有数据均为模拟数据。");
    }
    /**
     * Builds a seeded state and then clears its balances and collections, so the counter still
     * stands at 1002. The settings marker is the only entry left behind.
     */
    public static LocalState newMember() {
        LocalState s = new LocalState();
        s.nickname = "新用户"; s.kyc = "未认证"; s.merchant = "未申请"; s.receiving = false;
        s.available = BigDecimal.ZERO; s.frozen = BigDecimal.ZERO; s.agentAvailable = BigDecimal.ZERO;
        s.recipients.clear(); s.allocations.clear(); s.agentLedger.clear();
        s.orders.clear(); s.listings.clear(); s.payments.clear(); s.ledger.clear();
        s.notices.clear(); s.tickets.clear(); s.withdrawals.clear(); s.messages.clear();
        s.settings.put("demo-v2-seeded", "new-member-no-demo-data");
        return s;
    }
    /**
     * Accepts 1–12 integer digits and up to 6 decimals with no sign or exponent; zero is refused.
     * E.g. "12.5" returns 12.500000; UNNECESSARY cannot throw here because the pattern caps the
     * scale at 6.
     */
    public static BigDecimal amount(String v) {
        if (v == null || !v.matches("[0-9]{1,12}(\\.[0-9]{1,6})?"))
            throw new IllegalArgumentException("请输入有效金额，最多 6 位小数");
        BigDecimal a = new BigDecimal(v); if (a.signum() <= 0) throw new IllegalArgumentException("金额必须大于 0");
        return a.setScale(6, RoundingMode.UNNECESSARY);
    }
    /**
     * Throws ArithmeticException for a value with more than six decimals, since UNNECESSARY
     * forbids rounding.
     */
    public static String money(BigDecimal a) { return a.setScale(6, RoundingMode.UNNECESSARY).toPlainString(); }
    public static void required(String value,String name){if(value==null || value.trim().isEmpty()) throw new IllegalArgumentException("请填写"+name);}
    /**
     * Checks method, amount and side in that order. A sell order reserves funds before it is
     * built, so a shortfall creates nothing and leaves the counter unchanged.
     */
    public Order createOrder(String side, String amountText, String method) {
        required(method,"支付方式");
        BigDecimal value = amount(amountText);
        if (!"买入".equals(side) && !"卖出".equals(side)) throw new IllegalArgumentException("交易方向错误");
        if(side.equals("卖出"))reserve(value);
        Order order = new Order(++sequence, side, method, value);
        orders.add(0, order); notices.add(0, "本地订单 " + order.id + " 已创建"); return order;
    }
    /**
     * The check comes before any change, so on a shortfall both balances stay as they were.
     */
    private void reserve(BigDecimal value){
        if(available.compareTo(value)<0) throw new IllegalArgumentException("本地可用余额不足");
        available=available.subtract(value); frozen=frozen.add(value);
    }
    /**
     * Order states: 待付款 goes to 待放币 via "paid" (a proof is required) or to 已取消 via "cancel"; 待放币
     * goes to 已完成 via "release" or to 仲裁中 via "appeal". contains uses Order's inherited identity
     * equality, so only the same object is found.
     */
    public void transition(Order order, String action) {
        if(!orders.contains(order)) throw new IllegalArgumentException("订单不存在");
        switch(action){
            case "paid": if(!order.status.equals("待付款")) throw new IllegalArgumentException("当前状态不能确认付款"); if(order.proof.isEmpty()) throw new IllegalArgumentException("请先选择付款凭证"); order.status="待放币";break;
            case "cancel": if(!order.status.equals("待付款")) throw new IllegalArgumentException("仅待付款订单可以取消"); if(order.side.equals("卖出")){frozen=frozen.subtract(order.amount);available=available.add(order.amount);} order.status="已取消";break;
            // On release a sell only drops its frozen amount, while a buy credits available. E.g.
            // a 100 buy adds 100.000000 and logs "+100.000000 USDT".
            case "release": if(!order.status.equals("待放币")) throw new IllegalArgumentException("仅待放币订单可以完成"); if(order.side.equals("卖出"))frozen=frozen.subtract(order.amount); else available=available.add(order.amount); order.status="已完成";ledger.add(0,"订单 "+order.id+" "+(order.side.equals("卖出")?"-":"+")+money(order.amount)+" USDT");break;
            case "appeal": if(!order.status.equals("待放币")) throw new IllegalArgumentException("仅待放币订单可以申诉"); order.status="仲裁中";break;
            default: throw new IllegalArgumentException("未知操作");
        } notices.add(0,"本地订单 "+order.id+"："+order.status);
    }
    public void deposit(String value){BigDecimal a=amount(value); available=available.add(a); ledger.add(0,"本地模拟充币 +"+money(a)+" USDT");}
    /**
     * The withdrawal takes its number from the shared counter, and its amount stays frozen.
     */
    public void withdraw(String value,String account){required(account,"测试收款标识");BigDecimal a=amount(value); reserve(a); withdrawals.add(0,"本地申请 #"+(++sequence)+"　"+money(a)+" USDT　待审核（模拟）"); ledger.add(0,"本地提币冻结 "+money(a)+" USDT");}
    /**
     * Checks run in this order: side, min, max, price, min ≤ max, then method. So an empty method
     * is reported only after the amounts pass.
     */
    public Listing addListing(String side,String method,String price,String min,String max){if(!"买入".equals(side)&&!"卖出".equals(side))throw new IllegalArgumentException("交易方向错误");BigDecimal lower=amount(min),upper=amount(max);amount(price);if(lower.compareTo(upper)>0)throw new IllegalArgumentException("最小限额不能大于最大限额");required(method,"收款方式");Listing item=new Listing(++sequence,side,method,price,min,max);listings.add(0,item);return item;}
    /**
     * Messages are grouped by conversation, and each list is created on its first message.
     */
    public void chat(String conversation,String text){required(text,"消息"); messages.computeIfAbsent(conversation,k->new ArrayList<>()).add(text);} 
    public boolean isAgent(){return agentUid.equals(currentUid);}
    /**
     * Requires exactly eight digits, a UID other than the current one, an existing entry, and
     * approval.
     */
    public Recipient lookupRecipient(String uid){
        if(uid==null||!uid.matches("[0-9]{8}"))throw new IllegalArgumentException("请输入 8 位本地 UID");
        if(uid.equals(currentUid))throw new IllegalArgumentException("不能向自己划转");
        Recipient r=recipients.get(uid); if(r==null)throw new IllegalArgumentException("未找到该 UID");
        if(!r.approved)throw new IllegalArgumentException("接收人必须是已审核OTC商家"); return r;
    }
    /**
     * Allowed for the agent, or for the merchant UID once merchant starts with "已审核" and kyc with
     * "已认证". A repeated request key returns the earlier allocation when target and amount match
     * and throws otherwise; this check runs before the recipient lookup. The agent spends
     * agentAvailable and others spend available. A transfer to merchantUid credits this state's
     * available rather than the recipient's balance. E.g. the agent sending 100 to 81000001 leaves
     * agentAvailable at 49900 and available at 10100.
     */
    public synchronized Allocation allocate(String idem,String to,String value){
        if(!isAgent()&&!(currentUid.equals(merchantUid)&&merchant.startsWith("已审核")&&kyc.startsWith("已认证")))throw new IllegalArgumentException("仅已审核OTC商家或代理可划转 U");required(idem,"请求编号");BigDecimal amount=amount(value);Allocation old=allocations.get(idem);if(old!=null){if(!old.to.equals(to)||old.amount.compareTo(amount)!=0)throw new IllegalArgumentException("重复请求参数不一致");return old;}Recipient target=lookupRecipient(to);BigDecimal source=isAgent()?agentAvailable:available;if(source.compareTo(amount)<0)throw new IllegalArgumentException("可用余额不足");Allocation a=new Allocation(++sequence,currentUid,to,amount);if(isAgent())agentAvailable=agentAvailable.subtract(amount);else available=available.subtract(amount);if(to.equals(merchantUid))available=available.add(amount);else target.available=target.available.add(amount);allocations.put(idem,a);String sent="划转 #"+a.id+" → UID "+to+" -"+money(amount)+" USDT";(isAgent()?agentLedger:ledger).add(0,sent);String rec="收到 UID "+currentUid+" 划转 #"+a.id+" +"+money(amount)+" USDT";target.ledger.add(0,rec);if(to.equals(merchantUid))ledger.add(0,rec);notices.add(0,"本地划转 #"+a.id+" 完成；UID "+to+" 可用余额已增加");return a;
    }}
