// Stand-in for the app's business backend (which can't be had here): the account side. Register,
// login with an optional second factor, refresh cookie, password reset, security codes, KYC,
// OTC merchant application, notifications, support chat and tickets, invites, agents and their
// commissions, push devices and push events, plus the /admin/ routes for what people the app never
// sees do (review KYC, answer support, raise notifications, grant agent or second factor...).
// In this isolated staging environment every e-mail/SMS/authenticator code is 000000.
package backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps all account-side state in in-memory maps and lists held by one instance, which register
 * builds (seeding the house account that owns the seeded invite code) before installing its routes
 * on the backend. Sent codes are stored under a purpose:target key, and checkCode removes the key
 * once the code matches, so a stored code is accepted once. A login with a second factor parks the
 * account under a random signature, which the send-code routes and loginConfirm resolve through
 * challenged. session stores access and refresh tokens with expiry times in the shared store, and
 * notify and addCommission let other route files write here through b.accounts.
 */
final class AccountRoutes {
    static final String STAGING_CODE = "000000";
    static final String SEEDED_INVITE = "STAGING";
    static final String TERMS_VERSION = "2025.1";
    static final long TOKEN_MS = 2 * 3600_000L;
    static final long REFRESH_SECONDS = 30L * 24 * 3600;
    static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";
    static final String PHONE = "^1[3-9]\\d{9}$";

    private final EscrowBackend b;
    private final Store store;
    /** Codes sent and not yet used: "purpose:target" -> code. */
    private final Map<String, String> codes = new HashMap<>();
    /** Second-factor challenges: signature -> account id. */
    private final Map<String, Long> challenges = new HashMap<>();
    private final Map<Long, Map<String, Object>> kyc = new HashMap<>();
    private final Map<Long, Map<String, Object>> applications = new HashMap<>();
    private final Map<Long, List<Map<String, Object>>> notifications = new HashMap<>();
    private final Map<Long, List<Map<String, Object>>> messages = new HashMap<>();
    private final List<Map<String, Object>> tickets = new ArrayList<>();
    /** Commission rows: agent, source, amount, order_no, created_at. */
    private final List<Map<String, Object>> commissions = new ArrayList<>();
    /** Bound push devices: cid -> {account, client_app, huawei_token}. */
    private final Map<String, Map<String, Object>> devices = new HashMap<>();
    private final Map<String, Map<String, Object>> pushEvents = new LinkedHashMap<>();
    /** Every push acknowledgement in arrival order: account, cid, stage, event_id, task_id, at. */
    private final List<Map<String, Object>> acks = new ArrayList<>();

    private AccountRoutes(EscrowBackend b) {
        this.b = b;
        this.store = b.store;
        // The house account whose invite code lets the first people register.
        Account house = store.newAccount("house@staging.invalid", null, Store.hex(16), null);
        house.inviteCode = SEEDED_INVITE;
        house.generalAgent = true;
    }

    static AccountRoutes register(EscrowBackend b) {
        AccountRoutes a = new AccountRoutes(b);
        a.authRoutes();
        a.onboardingRoutes();
        a.messageRoutes();
        a.agentAndPushRoutes();
        a.adminRoutes();
        return a;
    }

    /** For the other route files: raises a notification for an account (target "order", "support"...). */
    public static void notify(EscrowBackend b, long accountId, String title, String content, long orderId,
            String target) {
        b.accounts.addNotification(accountId, title, content, orderId, target);
    }

    /** For the other route files: records a commission earned by a general agent and credits it. */
    public static void addCommission(EscrowBackend b, long agentId, long sourceId, String amount, String orderNo) {
        b.accounts.commissions.add(map("agent", agentId, "source", sourceId, "amount", amount,
                "order_no", orderNo, "created_at", Store.now()));
        BigDecimal paid = new BigDecimal(amount);
        Money.Entry e = b.money.move(agentId, "GA_PROFIT", paid, paid, BigDecimal.ZERO);
        if (!orderNo.isEmpty()) e.orderNo = orderNo;
    }

    // ---- helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static ApiError invalid(String message) {
        return new ApiError(422, 422, message);
    }

    private void checkCode(String key, String code) {
        if (code == null || !code.equals(codes.get(key))) throw invalid("验证码错误或已过期");
        codes.remove(key);
    }

    static boolean validPassword(String password, String confirmation) {
        return password.length() >= 8 && password.length() <= 16 && password.equals(confirmation);
    }

    Map<String, Object> user(Account a) {
        Map<String, Object> app = applications.get(a.id);
        return map("user_id", a.id, "email", a.email, "phone", a.phone, "name", a.name,
                "public_uid", a.publicUid, "invite_code", a.inviteCode, "isMerchant", a.merchant,
                "is_general_agent", a.generalAgent, "user_auth_level", a.merchant ? 1 : 0,
                "merchantId", app == null ? null : app.get("merchant_id"), "created_at", a.createdAt);
    }

    /** A new access token and a rotated refresh_token cookie for the account. */
    private Map<String, Object> session(Req req, Account a) {
        String token = Store.hex(32);
        store.tokens.put(token, new long[] {a.id, System.currentTimeMillis() + TOKEN_MS});
        String refresh = Store.hex(32);
        store.refreshTokens.put(refresh, new long[] {a.id, System.currentTimeMillis() + REFRESH_SECONDS * 1000});
        req.setHeader("Set-Cookie", "refresh_token=" + refresh + "; Max-Age=" + REFRESH_SECONDS
                + "; Path=/; HttpOnly");
        return map("token", token, "token_type", "Bearer", "expires_in", TOKEN_MS / 1000, "user", user(a));
    }

    private Map<String, Object> kycOf(long id) {
        return kyc.computeIfAbsent(id, k -> map("status", "not_submitted"));
    }

    static String mask(String s, int head, int tail) {
        if (s == null || s.length() <= head + tail) return s;
        return s.substring(0, head) + "*".repeat(s.length() - head - tail) + s.substring(s.length() - tail);
    }

    void addNotification(long accountId, String title, String content, long orderId, String target) {
        notifications.computeIfAbsent(accountId, k -> new ArrayList<>()).add(0, map(
                "id", "n-" + store.nextId(), "type", "escrow", "read_at", null, "created_at", Store.now(),
                "data", map("title", title, "content", content, "order_id", orderId, "target", target)));
    }

    // ---- register, login, sessions, password

    private void authRoutes() {
        b.route("POST", "/api/register/sendEmailCode", req -> {
            String email = req.str("email").trim().toLowerCase();
            if (!email.matches(EMAIL)) throw invalid("请输入有效邮箱地址");
            if (store.byLogin(email) != null) throw invalid("该邮箱已注册，请直接登录");
            codes.put("register:" + email, STAGING_CODE);
            return null;
        });
        b.route("POST", "/api/user/register", req -> {
            String email = req.str("account").trim().toLowerCase();
            String password = req.str("password");
            String payword = req.str("payword");
            if (!email.matches(EMAIL)) throw invalid("请输入有效邮箱地址");
            if (!validPassword(password, req.str("password_confirmation"))) {
                throw invalid("请填写一致的 8–16 位登录密码");
            }
            if (!payword.matches("[0-9]{6}")) throw invalid("请输入 6 位数字交易密码");
            Account inviter = store.byInviteCode(req.str("invite_code").trim());
            if (inviter == null) throw invalid("邀请码无效");
            if (store.byLogin(email) != null) throw invalid("该邮箱已注册，请直接登录");
            checkCode("register:" + email, req.str("code"));
            Account a = store.newAccount(email, null, password, payword);
            a.referrerId = inviter.id;
            return null;
        });
        b.route("POST", "/api/user/login", req -> {
            Account a = store.byLogin(req.str("account").trim());
            if (a == null || !a.password.equals(req.str("password"))) {
                throw new ApiError(422, 1002, "账号或密码错误");
            }
            if (a.emailFactor || a.googleFactor || a.phoneFactor) {
                String signature = Store.hex(16);
                challenges.put(signature, a.id);
                throw new ApiError(200, 1021, "请完成二次验证", map("signature", signature,
                        "email_status", a.emailFactor ? 1 : 0, "google_status", a.googleFactor ? 1 : 0,
                        "phone_status", a.phoneFactor ? 1 : 0));
            }
            return session(req, a);
        });
        for (int type = 1; type <= 2; type++) {
            int codeType = type;
            b.route("POST", type == 1 ? "/api/login/sendSmsCodeBeforeLogin" : "/api/login/sendEmailCodeBeforeLogin",
                    req -> {
                        Account a = challenged(req.str("signature"));
                        if (codeType == 1 ? !a.phoneFactor || a.phone == null : !a.emailFactor) {
                            throw invalid("该验证方式未开启");
                        }
                        codes.put("login" + codeType + ":" + req.str("signature"), STAGING_CODE);
                        return null;
                    });
        }
        b.route("POST", "/api/user/loginConfirm", req -> {
            String signature = req.str("signature");
            Account a = challenged(signature);
            int type = req.body().has("code_type") ? req.body().get("code_type").getAsInt() : 0;
            if (!(type == 1 && a.phoneFactor || type == 2 && a.emailFactor || type == 3 && a.googleFactor)) {
                throw invalid("该验证方式未开启");
            }
            if (type == 3) {
                // The stand-in's authenticator always shows the staging code.
                if (!STAGING_CODE.equals(req.str("code"))) throw invalid("验证码错误或已过期");
            } else {
                checkCode("login" + type + ":" + signature, req.str("code"));
            }
            challenges.remove(signature);
            codes.remove("login1:" + signature);
            codes.remove("login2:" + signature);
            return session(req, a);
        });
        b.route("POST", "/api/auth/refresh", req -> {
            String cookie = req.cookie("refresh_token");
            Account a = store.live(store.refreshTokens, cookie);
            if (a == null) throw new ApiError(401, 1003, "登录已过期，请重新登录");
            store.refreshTokens.remove(cookie);
            Map<String, Object> s = session(req, a);
            return map("token", s.get("token"), "token_type", "Bearer", "expires_in", TOKEN_MS / 1000);
        });
        b.route("POST", "/api/user/logout", req -> {
            req.user();
            store.tokens.remove(req.header("Authorization").substring(7).trim());
            String cookie = req.cookie("refresh_token");
            if (cookie != null) store.refreshTokens.remove(cookie);
            return null;
        });
        b.route("GET", "/api/user/getUserInfo", req -> user(req.user()));
        b.route("POST", "/api/auth/reset-password/send-code", req -> {
            Account a = resetTarget(req);
            // The answer is the same whether or not the account exists.
            if (a != null) codes.put("reset:" + a.id, STAGING_CODE);
            return null;
        });
        b.route("POST", "/api/auth/reset-password", req -> {
            Account a = resetTarget(req);
            if (!validPassword(req.str("password"), req.str("password_confirmation"))) {
                throw invalid("请填写一致的 8–16 位登录密码");
            }
            checkCode("reset:" + (a == null ? "none" : a.id), req.str("code"));
            a.password = req.str("password");
            store.dropSessions(a.id, true);
            return null;
        });
        b.route("POST", "/api/user/getCode", req -> {
            Account a = req.user();
            if (a.email == null) throw invalid("账号未绑定邮箱");
            codes.put("security:" + a.id, STAGING_CODE);
            return null;
        });
        b.route("POST", "/api/user/updatePassword", req -> {
            Account a = req.user();
            if (!validPassword(req.str("password"), req.str("password_confirmation"))) {
                throw invalid("请填写一致的 8–16 位登录密码");
            }
            checkCode("security:" + a.id, req.str("email_code"));
            a.password = req.str("password");
            return null;
        });
        b.route("POST", "/api/user/setOrResetPaypwd", req -> {
            Account a = req.user();
            String payword = req.str("payword");
            if (!payword.matches("[0-9]{6}") || !payword.equals(req.str("payword_confirmation"))) {
                throw invalid("交易密码须为一致的 6 位数字");
            }
            checkCode("security:" + a.id, req.str("email_code"));
            a.payword = payword;
            return null;
        });
    }

    private Account challenged(String signature) {
        Long id = signature == null ? null : challenges.get(signature);
        if (id == null) throw invalid("验证已过期，请重新登录");
        return store.account(id);
    }

    private Account resetTarget(Req req) {
        boolean sms = "sms".equals(req.str("reset_type"));
        String login = (sms ? req.str("phone") : req.str("email")).trim();
        if (sms ? !login.matches(PHONE) : !login.matches(EMAIL)) throw invalid("请输入有效邮箱或手机号");
        Account a = store.byLogin(login);
        return a != null && login.equals(sms ? a.phone : a.email) ? a : null;
    }

    // ---- KYC, uploads, OTC merchant application

    private void onboardingRoutes() {
        b.route("GET", "/api/escrow/user/kyc/status", req -> {
            Map<String, Object> k = kycOf(req.user().id);
            String name = (String) k.get("realName");
            String idCard = (String) k.get("idCard");
            return map("status", k.get("status"), "realName", mask(name, 1, 0), "idCard", mask(idCard, 3, 4),
                    "realNameFull", name, "idCardFull", idCard, "submittedAt", k.get("submittedAt"),
                    "approvedAt", k.get("approvedAt"), "rejectReason", k.get("rejectReason"));
        });
        b.route("POST", "/api/escrow/user/kyc/submit", req -> {
            Map<String, Object> k = kycOf(req.user().id);
            if ("pending".equals(k.get("status"))) throw invalid("审核期间不能重复提交");
            if ("approved".equals(k.get("status"))) throw invalid("实名认证已通过，无需重复提交");
            String name = req.str("realName").trim();
            String idCard = req.str("idCard").trim().toUpperCase();
            if (name.length() < 2 || name.length() > 50 || !idCard.matches("[0-9]{17}[0-9X]")) {
                throw invalid("请填写姓名和 18 位身份证号码");
            }
            for (String field : new String[] {"idCardFrontUrl", "idCardBackUrl", "idCardHandUrl"}) {
                String url = req.str(field);
                if (!url.startsWith("minio-private://kyc/") || store.image(url) == null) {
                    throw invalid("请选齐三张身份证照片");
                }
                k.put(field, url);
            }
            k.put("realName", name);
            k.put("idCard", idCard);
            k.put("status", "pending");
            k.put("submittedAt", Store.now());
            k.put("rejectReason", null);
            return null;
        });
        b.route("POST", "/api/escrow/upload/image", req -> {
            req.user();
            String type = req.part("type") == null ? "" : new String(req.part("type"));
            byte[] image = req.part("image");
            String contentType = req.partType("image");
            if (!"kyc".equals(type) && !"payment".equals(type)) throw invalid("图片用途无效");
            if (image == null || image.length == 0 || image.length > 5 * 1024 * 1024) {
                throw invalid("图片大小必须在 5MB 以内");
            }
            if (contentType == null || !contentType.matches("image/(jpeg|png|webp|gif)")) {
                throw invalid("请选择 JPEG、PNG、GIF 或 WebP 图片");
            }
            return map("url", store.saveImage(type, contentType, image));
        });
        b.route("GET", "/storage/payment/{file}", req -> {
            String url = "http://127.0.0.1:" + EscrowBackend.PORT + req.path();
            byte[] bytes = store.image(url);
            if (bytes == null) throw new ApiError(404, 404, "图片不存在");
            return new Raw(200, store.imageType(url), bytes);
        });
        b.route("GET", "/api/escrow/merchant/apply/requirements", req -> {
            req.user();
            return map("introduction", "OTC商家可在平台发布挂单、承接订单，并通过担保账户完成 USDT 交易。",
                    "sections", List.of(
                            map("title", "申请条件", "items", List.of("已通过实名认证", "同意并遵守OTC商家须知")),
                            map("title", "商家责任", "items", List.of("及时确认收款并放币，不得拖延",
                                    "只使用本人实名的收付款方式", "配合平台处理申诉与仲裁"))),
                    "reminder", "违反须知的商家将被暂停接单，情节严重者取消OTC商家资格。",
                    "terms_version", TERMS_VERSION);
        });
        b.route("GET", "/api/escrow/merchant/apply/status", req -> {
            Account a = req.user();
            Map<String, Object> app = applications.get(a.id);
            boolean kycApproved = "approved".equals(kycOf(a.id).get("status"));
            if (app == null) {
                return map("has_applied", false, "status", -1, "status_text", "未申请", "admin_note", "",
                        "kyc_approved", kycApproved, "is_general_agent", a.generalAgent, "merchant_id", null);
            }
            Map<String, Object> out = new LinkedHashMap<>(app);
            out.put("kyc_approved", kycApproved);
            out.put("is_general_agent", a.generalAgent);
            return out;
        });
        b.route("POST", "/api/escrow/merchant/apply", req -> {
            Account a = req.user();
            if (applications.containsKey(a.id)) throw invalid("已提交过OTC商家申请");
            if (!"approved".equals(kycOf(a.id).get("status"))) throw invalid("请先完成实名认证");
            if (!TERMS_VERSION.equals(req.str("terms_version"))) throw invalid("OTC商家须知已更新，请重新阅读后确认");
            if (!req.body().has("acknowledged") || !req.body().get("acknowledged").getAsBoolean()) {
                throw invalid("请确认已阅读OTC商家须知");
            }
            applications.put(a.id, map("has_applied", true, "status", 1, "status_text", "已通过",
                    "admin_note", "", "merchant_id", store.nextId(), "terms_version", TERMS_VERSION,
                    "applied_at", Store.now()));
            a.merchant = true;
            addNotification(a.id, "OTC商家申请已通过", "请先设置收付款方式及挂单，再开启接单。", 0, "merchant");
            return null;
        });
    }

    // ---- notifications, support, tickets, invite

    private void messageRoutes() {
        b.route("GET", "/api/user/myNotifiables", req -> {
            List<Map<String, Object>> list = notifications.getOrDefault(req.user().id, List.of());
            return map("data", list, "current_page", 1, "last_page", 1, "total", list.size());
        });
        b.route("GET", "/api/user/myNotifiablesCount", req -> map("total",
                notifications.getOrDefault(req.user().id, List.of()).stream()
                        .filter(n -> n.get("read_at") == null).count()));
        b.route("GET", "/api/user/readNotifiable", req -> {
            for (Map<String, Object> n : notifications.getOrDefault(req.user().id, List.of())) {
                if (n.get("id").equals(req.query("id"))) {
                    if (n.get("read_at") == null) n.put("read_at", Store.now());
                    return n;
                }
            }
            throw new ApiError(404, 404, "通知不存在或已删除");
        });
        b.route("GET", "/api/user/batchReadNotifiables", req -> {
            for (Map<String, Object> n : notifications.getOrDefault(req.user().id, List.of())) {
                if (n.get("read_at") == null) n.put("read_at", Store.now());
            }
            return null;
        });
        b.route("GET", "/api/escrow/customer-service/messages", req ->
                messages.getOrDefault(req.user().id, List.of()));
        b.route("POST", "/api/escrow/customer-service/send", req -> {
            Account a = req.user();
            String content = req.str("content").trim();
            if (content.isEmpty()) throw invalid("请输入消息");
            if (content.length() > 1000) throw invalid("消息不能超过 1000 字");
            addMessage(a.id, content, 1);
            return null;
        });
        b.route("POST", "/api/escrow/customer-service/ticket/submit", req -> {
            Account a = req.user();
            String title = req.str("title").trim();
            String content = req.str("content").trim();
            if (title.isEmpty() || content.isEmpty()) throw invalid("请填写标题和问题描述");
            String issue = req.str("issue_type");
            if (!List.of("order", "account", "payment", "other").contains(issue)) issue = "other";
            long id = store.nextId();
            tickets.add(0, map("id", id, "account", a.id, "ticketNo", "TK" + Store.now().substring(0, 10)
                    .replace("-", "") + id, "title", title, "content", content, "issue_type", issue,
                    "status", 0, "createdAt", Store.now(), "reply", null));
            return null;
        });
        b.route("GET", "/api/escrow/customer-service/tickets", req -> {
            long id = req.user().id;
            return tickets.stream().filter(t -> t.get("account").equals(id)).toList();
        });
        b.route("GET", "/api/escrow/invite/info", req -> {
            Account a = req.user();
            long invited = store.accounts.values().stream().filter(x -> Long.valueOf(a.id).equals(x.referrerId)).count();
            return map("invite_code", a.inviteCode, "invited_count", invited);
        });
    }

    private void addMessage(long accountId, String content, int senderType) {
        messages.computeIfAbsent(accountId, k -> new ArrayList<>()).add(map("id", store.nextId(),
                "content", content, "msgType", 1, "senderType", senderType, "createdAt", Store.now()));
    }

    // ---- agents, commissions, push

    private void agentAndPushRoutes() {
        b.route("GET", "/api/escrow/merchant/agents/merchant-profits", req -> {
            Account a = agent(req);
            List<Map<String, Object>> team = new ArrayList<>();
            collectTeam(a.id, 1, team);
            int direct = (int) team.stream().filter(m -> m.get("level").equals(1)).count();
            double total = team.stream().mapToDouble(m -> Double.parseDouble((String) m.get("total_profit"))).sum();
            return paged(req, "per_page", team, map("is_agent", true, "direct_count", direct,
                    "total_profit", String.format("%.4f", total)));
        });
        b.route("GET", "/api/escrow/merchant/ga-commission/logs", req -> {
            Account a = agent(req);
            String from = req.query("start_date");
            String to = req.query("end_date");
            if (from != null && to != null && from.compareTo(to) > 0) throw invalid("开始日期不能晚于结束日期");
            List<Map<String, Object>> rows = new ArrayList<>();
            double earned = 0;
            for (int i = commissions.size() - 1; i >= 0; i--) {
                Map<String, Object> c = commissions.get(i);
                String day = ((String) c.get("created_at")).substring(0, 10);
                if (!c.get("agent").equals(a.id) || from != null && day.compareTo(from) < 0
                        || to != null && day.compareTo(to) > 0) continue;
                Account source = store.account((Long) c.get("source"));
                earned += Double.parseDouble((String) c.get("amount"));
                rows.add(map("amount", c.get("amount"), "created_at", c.get("created_at"), "order_no",
                        c.get("order_no"), "source", map("real_name", source.name, "public_uid",
                                source.publicUid, "is_self", source.id == a.id)));
            }
            return paged(req, "per_page", rows, map("summary", map("total_earned", String.format("%.4f", earned))));
        });
        b.route("POST", "/api/escrow/merchant-push/device", req -> {
            Account a = req.user();
            String cid = req.str("cid");
            if (cid.length() < 8) throw invalid("推送设备标识无效");
            devices.put(cid, map("account", a.id, "client_app", req.str("client_app"), "huawei_token", null,
                    "bound_at", Store.now()));
            return null;
        });
        b.route("GET", "/api/escrow/merchant-push/device", req -> {
            Account a = req.user();
            boolean bound = false;
            boolean huawei = false;
            for (Map<String, Object> d : devices.values()) {
                if (d.get("account").equals(a.id) && d.get("client_app").equals(req.query("client_app"))) {
                    bound = true;
                    huawei |= d.get("huawei_token") != null;
                }
            }
            return map("eligible", true, "bound", bound, "huawei_bound", huawei);
        });
        b.route("POST", "/api/escrow/merchant-push/device/huawei", req -> {
            Map<String, Object> d = ownDevice(req);
            if (req.str("token").isEmpty()) throw invalid("华为推送令牌无效");
            d.put("huawei_token", req.str("token"));
            return null;
        });
        b.route("POST", "/api/escrow/merchant-push/device/revoke", req -> {
            // Revoking a client id that no account has bound is a no-op; another account's is refused.
            req.user();
            if (devices.containsKey(req.str("cid"))) ownDevice(req);
            devices.remove(req.str("cid"));
            return null;
        });
        b.route("POST", "/api/escrow/merchant-push/ack", req -> {
            Account a = req.user();
            String stage = req.str("stage");
            if (!stage.equals("received") && !stage.equals("viewed")) throw invalid("回执阶段无效");
            acks.add(map("account", a.id, "cid", req.str("cid"), "stage", stage, "event_id", req.str("event_id"),
                    "task_id", req.str("task_id"), "at", Store.now()));
            Map<String, Object> event = pushEvents.get(req.str("event_id"));
            if (event != null && event.get("account").equals(a.id)) event.put(stage + "_at", Store.now());
            return null;
        });
        b.route("GET", "/api/escrow/merchant-push/event/{id}", req -> {
            Map<String, Object> event = pushEvents.get(req.param("id"));
            if (event == null || !event.get("account").equals(req.user().id)) {
                throw new ApiError(404, 404, "通知事件不存在或已过期");
            }
            return event;
        });
    }

    private Account agent(Req req) {
        Account a = req.user();
        if (!a.generalAgent) throw new ApiError(403, 403, "仅总代理可查看下级");
        return a;
    }

    private void collectTeam(long parent, int level, List<Map<String, Object>> team) {
        for (Account x : store.accounts.values()) {
            if (!Long.valueOf(parent).equals(x.referrerId)) continue;
            double profit = commissions.stream().filter(c -> c.get("source").equals(x.id))
                    .mapToDouble(c -> Double.parseDouble((String) c.get("amount"))).sum();
            team.add(map("user_id", x.id, "real_name", x.name, "public_uid", x.publicUid, "level", level,
                    "is_merchant", x.merchant, "total_profit", String.format("%.4f", profit)));
            collectTeam(x.id, level + 1, team);
        }
    }

    /** One page of rows as {list, total, page, per_page, ...extra}. */
    static Map<String, Object> paged(Req req, String perPageName, List<Map<String, Object>> rows,
            Map<String, Object> extra) {
        int page = Math.max(1, parseInt(req.query("page"), 1));
        int perPage = Math.min(100, Math.max(1, parseInt(req.query(perPageName), 20)));
        int from = Math.min(rows.size(), (page - 1) * perPage);
        Map<String, Object> out = new LinkedHashMap<>(extra);
        out.put("list", rows.subList(from, Math.min(rows.size(), from + perPage)));
        out.put("total", rows.size());
        out.put("page", page);
        out.put("per_page", perPage);
        return out;
    }

    static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private Map<String, Object> ownDevice(Req req) {
        Map<String, Object> d = devices.get(req.str("cid"));
        if (d == null || !d.get("account").equals(req.user().id)) throw invalid("推送设备未绑定");
        return d;
    }

    // ---- what others do: /admin/ routes (no auth; "account" is an id, e-mail, phone or UID)

    private Account target(JsonObject body, String field) {
        String key = body.has(field) ? body.get(field).getAsString().trim() : "";
        Account a = store.byLogin(key);
        if (a == null) a = store.byPublicUid(key);
        if (a == null && key.matches("[0-9]{1,18}")) a = store.account(Long.parseLong(key));
        if (a == null) throw new ApiError(404, 404, "账号不存在：" + key);
        return a;
    }

    private static String text(JsonObject body, String field, String fallback) {
        return body.has(field) && !body.get(field).isJsonNull() ? body.get(field).getAsString() : fallback;
    }

    private void adminRoutes() {
        b.route("GET", "/admin/accounts", req -> store.accounts.values().stream().map(this::user).toList());
        b.route("GET", "/admin/push-devices", req -> devices);
        b.route("GET", "/admin/push-acks", req -> acks);
        b.route("POST", "/admin/kyc/approve", req -> {
            Account a = target(req.body(), "account");
            Map<String, Object> k = kycOf(a.id);
            if (!"pending".equals(k.get("status"))) throw invalid("该账号没有待审核的实名认证");
            k.put("status", "approved");
            k.put("approvedAt", Store.now());
            a.name = (String) k.get("realName");
            addNotification(a.id, "实名认证已通过", "您现在可以申请成为OTC商家。", 0, "kyc");
            return k;
        });
        b.route("POST", "/admin/kyc/reject", req -> {
            Account a = target(req.body(), "account");
            Map<String, Object> k = kycOf(a.id);
            if (!"pending".equals(k.get("status"))) throw invalid("该账号没有待审核的实名认证");
            k.put("status", "rejected");
            k.put("rejectReason", text(req.body(), "reason", "证件照片不清晰，请重新上传"));
            addNotification(a.id, "实名认证未通过", (String) k.get("rejectReason"), 0, "kyc");
            return k;
        });
        b.route("POST", "/admin/support/reply", req -> {
            Account a = target(req.body(), "account");
            String content = text(req.body(), "content", "").trim();
            if (content.isEmpty()) throw invalid("请输入回复内容");
            addMessage(a.id, content, 3);
            addNotification(a.id, "客服回复", content, 0, "support");
            return null;
        });
        b.route("POST", "/admin/tickets/status", req -> {
            for (Map<String, Object> t : tickets) {
                if (t.get("ticketNo").equals(text(req.body(), "ticket_no", ""))) {
                    t.put("status", req.body().has("status") ? req.body().get("status").getAsInt() : 2);
                    t.put("reply", text(req.body(), "reply", null));
                    return t;
                }
            }
            throw new ApiError(404, 404, "工单不存在");
        });
        b.route("POST", "/admin/notifications", req -> {
            Account a = target(req.body(), "account");
            addNotification(a.id, text(req.body(), "title", "系统通知"), text(req.body(), "content", ""),
                    req.body().has("order_id") ? req.body().get("order_id").getAsLong() : 0,
                    text(req.body(), "target", "notice"));
            return notifications.get(a.id).get(0);
        });
        b.route("POST", "/admin/push-events", req -> {
            Account a = target(req.body(), "account");
            String id = "evt-" + store.nextId();
            Map<String, Object> event = map("id", id, "account", a.id, "target", text(req.body(), "target", "other"),
                    "order_id", req.body().has("order_id") ? req.body().get("order_id").getAsLong() : 0,
                    "title", text(req.body(), "title", "新提醒"), "content", text(req.body(), "content", ""),
                    "created_at", Store.now());
            pushEvents.put(id, event);
            return event;
        });
        b.route("POST", "/admin/general-agent", req -> {
            Account a = target(req.body(), "account");
            a.generalAgent = !req.body().has("on") || req.body().get("on").getAsBoolean();
            return user(a);
        });
        b.route("POST", "/admin/second-factor", req -> {
            Account a = target(req.body(), "account");
            JsonObject body = req.body();
            a.emailFactor = body.has("email") && body.get("email").getAsBoolean();
            a.googleFactor = body.has("google") && body.get("google").getAsBoolean();
            if (body.has("phone_number")) a.phone = body.get("phone_number").getAsString();
            a.phoneFactor = body.has("phone") && body.get("phone").getAsBoolean() && a.phone != null;
            return user(a);
        });
        b.route("POST", "/admin/referral", req -> {
            Account a = target(req.body(), "account");
            Account referrer = target(req.body(), "referrer");
            if (referrer.id == a.id) throw invalid("不能邀请自己");
            a.referrerId = referrer.id;
            return user(a);
        });
        b.route("POST", "/admin/commission", req -> {
            Account agent = target(req.body(), "agent");
            Account source = target(req.body(), "source");
            String amount = text(req.body(), "amount", "");
            if (!amount.matches("[0-9]{1,12}(\\.[0-9]{1,4})?")) throw invalid("佣金金额无效");
            addCommission(b, agent.id, source.id, amount, text(req.body(), "order_no", ""));
            Map<String, Object> row = commissions.get(commissions.size() - 1);
            String at = text(req.body(), "created_at", "");
            if (at.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) row.put("created_at", at);
            return row;
        });
    }
}
