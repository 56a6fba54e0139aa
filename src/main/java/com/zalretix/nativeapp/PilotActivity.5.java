package com.zalretix.nativeapp;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity shows every screen: page names the current one and each page method adds its views
 * to body.
 */
public final class PilotActivity extends Activity {
    private final EscrowApiClient api = new EscrowApiClient();
    private SecureSessionStore sessionStore;
    /**
     * Written on the background thread inside runIo and read afterwards on the UI thread, hence
     * volatile.
     */
    private volatile boolean sessionSaveSucceeded = true;
    private JSONObject user;
    private String authAccount = "";
    private JSONObject loginChallenge;
    private int verificationType;
    private LinearLayout root;
    private LinearLayout body;
    private String page = "login";
    private JSONArray supportMessages = new JSONArray();
    private LinearLayout chatItems;
    private ScrollView contentScroll;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private String chatDraft = "";
    private boolean dark;
    private int bg, surface, ink, muted, accent;
    /**
     * Polls only while the support page is showing and no load is in flight, so a poll never
     * overlaps another request.
     */
    private final Runnable supportPoll = () -> {
        if ("support".equals(page) && !loading) refresh();
    };

    /**
     * A password login ends one of two ways: a challenge sends the user to the verify page,
     * otherwise the returned user is logged in directly.
     */
    private void loginPage() {
        AuthHeroView hero = new AuthHeroView(this, "");
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(-1, dp(168));
        heroParams.setMargins(0, dp(6), 0, dp(24));
        body.addView(hero, heroParams);
        title("欢迎回来");
        note(body, "登录后继续查看交易与资产信息");
        gap(body, 18);
        EditText account = field(body, "邮箱或手机号", false);
        account.setText(authAccount);
        EditText password = field(body, "登录密码", true);
        TextView forgot = label("忘记密码？", 14, accent, true);
        forgot.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        forgot.setMinimumHeight(dp(44));
        touchFeedback(forgot, 8);
        body.addView(forgot);
        forgot.setOnClickListener(v -> {
            // Carries the typed account over so the reset page opens prefilled.
            authAccount = account.getText().toString().trim();
            navigate("password-reset");
        });
        button(body, "登录", true, () -> {
            String accountValue = account.getText().toString().trim();
            String passwordValue = password.getText().toString();
            // The account is trimmed but the password is taken exactly as typed.
            if (accountValue.isEmpty() || passwordValue.isEmpty()) { error("请输入账号和密码"); return; }
            authAccount = accountValue;
            runIo(() -> {
                EscrowApiClient.AuthResult result = api.beginLoginWithPassword(accountValue, passwordValue);
                if (result.user != null) {
                    result.user.put("account", accountValue);
                    // The session is saved on the background thread before the UI callback runs,
                    // so the callback sees this flag's result.
                    sessionSaveSucceeded = sessionStore.save(api.snapshotSession(result.user));
                }
                return result;
            }, result -> {
                // The password field is cleared on both outcomes, challenge or direct login.
                password.setText("");
                if (result.challenge != null) {
                    loginChallenge = result.challenge;
                    verificationType = preferredVerificationType(loginChallenge);
                    page = "login-verify";
                    render();
                } else {
                    user = result.user;
                    showAfterLogin();
                    if (!sessionSaveSucceeded) message("本次登录状态暂无法保存");
                }
            });
        });
        // Offered only when no session is saved but remembered accounts exist.
        if (!sessionStore.hasSavedSession() && sessionStore.hasRememberedAccounts()) {
            button(body, "切换已登录账号", false, this::showSavedAccounts);
        }
        TextView switchButton = label("还没有账号？立即注册", 14, accent, true);
        switchButton.setPadding(0, dp(15), 0, dp(15));
        body.addView(switchButton);
        switchButton.setOnClickListener(v -> navigate("register"));
        AuthLegalLinks.add(this, body, false, dark);
        if (isolatedPilot()) note(body, "隔离联调环境 · 不保存登录密码");
    }

    /**
     * Password reset takes a code sent to the account, then the new password entered twice.
     */
    private void passwordResetPage() {
        title("重置登录密码");
        note(body, "使用注册时的邮箱或手机号验证身份");
        gap(body, 14);
        EditText account = field(body, "邮箱或手机号", false);
        account.setText(authAccount);
        EditText code = field(body, "6 位验证码", false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Digits only, at most 6 characters.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        button(body, "发送验证码", false, () -> {
            String accountValue = account.getText().toString().trim();
            runIo(() -> {
                api.sendPasswordResetCode(accountValue);
                return true;
            }, value -> message("若账号已注册，验证码会发送到对应邮箱或手机"));
        });
        EditText newPassword = field(body, "新登录密码（8–16 位）", true);
        EditText confirmPassword = field(body, "确认新登录密码", true);
        button(body, "重置密码", true, () -> {
            String accountValue = account.getText().toString().trim();
            String codeValue = code.getText().toString().trim();
            String newPasswordValue = newPassword.getText().toString();
            String confirmPasswordValue = confirmPassword.getText().toString();
            runIo(() -> {
                api.resetLoginPassword(accountValue, codeValue, newPasswordValue, confirmPasswordValue);
                return true;
            }, value -> {
                newPassword.setText("");
                confirmPassword.setText("");
                code.setText("");
                // After a successful reset the login page opens with this account filled in.
                authAccount = accountValue;
                navigate("login");
                message("密码重置成功，请使用新密码登录");
            });
        });
        button(body, "返回登录", false, () -> navigate("login"));
    }

    /**
     * Email registration: a code is requested first, then all fields are submitted together.
     */
    private void registrationPage() {
        AuthHeroView hero = new AuthHeroView(this, "");
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(-1, dp(168));
        heroParams.setMargins(0, dp(6), 0, dp(24));
        body.addView(hero, heroParams);
        title("创建账户");
        note(body, "使用邮箱注册，完成实名认证并确认OTC商家须知后可开通OTC商家功能");
        EditText email = field(body, "邮箱地址", false);
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        EditText password = field(body, "登录密码（8–16 位）", true);
        EditText passwordAgain = field(body, "确认登录密码", true);
        EditText tradePassword = field(body, "交易密码（6 位数字）", true);
        tradePassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        EditText invite = field(body, "邀请码", false);
        EditText code = field(body, "邮箱验证码", false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        button(body, "获取邮箱验证码", false, () -> {
            String emailValue = email.getText().toString().trim();
            runIo(() -> { api.sendRegistrationCode(emailValue); return emailValue; },
                value -> message(isolatedPilot() ? "隔离联调验证码：000000（未发送邮件）" : "验证码已发送，请查收邮箱"));
        });
        button(body, "立即注册", true, () -> {
            String emailValue = email.getText().toString().trim();
            String passwordValue = password.getText().toString();
            String passwordAgainValue = passwordAgain.getText().toString();
            String codeValue = code.getText().toString().trim();
            String tradePasswordValue = tradePassword.getText().toString();
            String inviteValue = invite.getText().toString().trim();
            runIo(() -> { api.registerEmail(emailValue, codeValue, passwordValue, passwordAgainValue, tradePasswordValue, inviteValue); return true; },
                value -> {
                    password.setText("");
                    passwordAgain.setText("");
                    tradePassword.setText("");
                    code.setText("");
                    // Registration does not log in; it returns to the login page.
                    page = "login";
                    render();
                    message("注册成功，请先完成实名认证");
                });
        });
        TextView switchButton = label("已有账号？立即登录", 14, accent, true);
        switchButton.setPadding(0, dp(15), 0, dp(15));
        body.addView(switchButton);
        switchButton.setOnClickListener(v -> navigate("login"));
        AuthLegalLinks.add(this, body, true, dark);
        if (isolatedPilot()) note(body, "此页面仅使用隔离联调后台；测试账号不会同步线上。");
    }

    /** Picks the first enabled method in the order email (2), verifier (3), phone (1); 0 if none. */
    private static int preferredVerificationType(JSONObject challenge) {
        if (challenge.optInt("email_status") == 1) return 2;
        if (challenge.optInt("google_status") == 1) return 3;
        if (challenge.optInt("phone_status") == 1) return 1;
        return 0;
    }

    /**
     * Second step of login, shown after a password login returned a challenge.
     */
    private void loginVerifyPage() {
        // Without a challenge or an enabled method there is nothing to verify, so this falls back
        // to the login page.
        if (loginChallenge == null || verificationType == 0) { loginChallenge = null; page = "login"; render(); return; }
        title("登录二次验证");
        note(body, isolatedPilot() ? "请使用账号已启用的验证方式；验证码只提交到隔离业务后台。" : "请使用账号已启用的验证方式完成登录。");
        LinearLayout methods = row();
        // Same order and same status keys as preferredVerificationType.
        int[] available = {2, 3, 1};
        for (int method : available) {
            String key = method == 2 ? "email_status" : method == 3 ? "google_status" : "phone_status";
            if (loginChallenge.optInt(key) != 1) continue;
            TextView type = label(method == 2 ? "邮箱" : method == 3 ? "验证器" : "手机", 14, verificationType == method ? accent : muted, true);
            type.setGravity(Gravity.CENTER);
            type.setPadding(dp(8), dp(13), dp(8), dp(13));
            // The selected method is highlighted; tapping another re-renders with it selected.
            type.setBackground(background(verificationType == method ? (dark ? 0xff173349 : 0xffdeebf3) : surface, 10));
            methods.addView(type, new LinearLayout.LayoutParams(0, -2, 1));
            type.setOnClickListener(v -> { verificationType = method; render(); });
        }
        body.addView(methods);
        gap(body, 14);

        EditText code = field(body, "6 位验证码", false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The authenticator app (3) needs no code to be sent.
        if (verificationType != 3) {
            button(body, "发送验证码", false, () -> {
                // The signature and method are read on the UI thread before runIo, so a later tab
                // switch cannot change a request already sent.
                String challenge = loginChallenge.optString("signature");
                int method = verificationType;
                runIo(() -> { api.sendLoginCode(challenge, method); return true; }, value -> message("验证码已发送"));
            });
        }
        button(body, "验证并登录", true, () -> {
            String challenge = loginChallenge.optString("signature");
            String verificationCode = code.getText().toString().trim();
            int method = verificationType;
            // Captured now because the background task runs after the UI may have changed
            // authAccount.
            String currentAccount = authAccount;
            // Exactly six ASCII digits; anything else is rejected before any request.
            if (!verificationCode.matches("[0-9]{6}")) { error("请输入 6 位验证码"); return; }
            runIo(() -> {
                JSONObject profile = api.confirmLogin(challenge, verificationCode, method);
                // The account is added before the snapshot, so the saved session includes it.
                profile.put("account", currentAccount);
                sessionSaveSucceeded = sessionStore.save(api.snapshotSession(profile));
                return profile;
            }, profile -> {
                loginChallenge = null;
                user = profile;
                showAfterLogin();
                if (!sessionSaveSucceeded) message("本次登录状态暂无法保存");
            });
        });
    }

    /**
     * The composer is added to root, not body, so it stays outside the scrolled message list.
     */
    private void supportPage() {
        LinearLayout actions = row();
        actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = label("客服中心", 20, ink, true);
        heading.setSingleLine(true);
        heading.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        actions.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        supportAction(actions, "提交工单", () -> navigate("ticket"));
        supportAction(actions, "工单记录", () -> navigate("tickets"));
        body.addView(actions);

        chatItems = vertical();
        body.addView(chatItems);
        drawSupportMessages();

        LinearLayout composer = row();
        composer.setPadding(dp(16), dp(8), dp(16), dp(8));
        composer.setBackgroundColor(surface);
        root.addView(composer, new LinearLayout.LayoutParams(-1, -2));

        EditText content = new EditText(this);
        content.setHint("输入消息");
        content.setText(chatDraft);
        content.setTextColor(ink);
        content.setHintTextColor(muted);
        content.setTextSize(15);
        content.setBackground(background(bg, 18));
        content.setPadding(dp(14), dp(12), dp(14), dp(12));
        content.setMinHeight(dp(48));
        content.setMaxLines(4);
        content.setSingleLine(false);
        content.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        composer.addView(content, new LinearLayout.LayoutParams(0, -2, 1));
        // Keep the typed text so it survives a re-render of the page.
        content.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence source, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence source, int start, int before, int count) {
                // Every edit updates chatDraft, so the draft is restored when the page is rebuilt.
                chatDraft = source.toString();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // The second delayed scroll covers layout changes that finish after focus arrives.
        content.setOnFocusChangeListener((v, focused) -> {
            if (focused) {
                // Scroll now and once more after 300 ms.
                scrollChatToBottom();
                uiHandler.postDelayed(this::scrollChatToBottom, 300);
            }
        });

        LinearLayout send = row();
        send.setGravity(Gravity.CENTER);
        send.setBackground(background(0xff2378d8, 24));
        ImageView sendIcon = icon(R.drawable.ui_send, 23);
        sendIcon.setColorFilter(0xffffffff);
        send.addView(sendIcon);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        sendParams.leftMargin = dp(10);
        composer.addView(send, sendParams);
        send.setContentDescription("发送");
        send.setOnClickListener(v -> {
            // Whitespace is trimmed; a blank message is never sent.
            String value = content.getText().toString().trim();
            if (value.isEmpty()) { message("请输入消息"); return; }
            runIo(() -> {
                api.post("/api/escrow/customer-service/send", new JSONObject().put("content", value).put("msg_type", 1));
                // After sending, the whole message list is fetched again rather than appending
                // locally.
                return api.get("/api/escrow/customer-service/messages").getJSONArray("data");
            }, value2 -> {
                // The draft is cleared here and again by the setText call through the text
                // watcher.
                chatDraft = "";
                content.setText("");
                supportMessages = value2;
                drawSupportMessages();
                // Each send restarts the 4-second poll timer.
                scheduleSupportPoll();
            });
        });
        scrollChatToBottom();
    }

    private void supportAction(LinearLayout parent, String value, Runnable action) {
        TextView item = label(value, 11, accent, true);
        item.setSingleLine(true);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(5), dp(8), dp(5), dp(8));
        item.setMinimumHeight(dp(44));
        touchFeedback(item, 10);
        parent.addView(item);
        item.setContentDescription(value);
        item.setOnClickListener(v -> action.run());
    }

    /**
     * Rebuilds the whole chat list from supportMessages; this does nothing unless the support page
     * and its list exist.
     */
    private void drawSupportMessages() {
        if (chatItems == null || !"support".equals(page)) return;
        chatItems.removeAllViews();
        // A time header is added only when the formatted time differs from the previous message's,
        // so consecutive messages sharing one time are grouped under one header.
        String lastTimestamp = "";
        for (int index = 0; index < supportMessages.length(); index++) {
            JSONObject item = supportMessages.optJSONObject(index);
            // Entries that are not JSON objects are skipped.
            if (item == null) continue;
            String timestamp = displayTime(item.optString("createdAt"));
            if (!timestamp.equals(lastTimestamp)) {
                lastTimestamp = timestamp;
                TextView time = label(timestamp, 10, muted, false);
                time.setGravity(Gravity.CENTER);
                time.setPadding(0, dp(14), 0, dp(8));
                chatItems.addView(time);
            }
            // Sender type 3 is the support side; everything else is shown as the user's own message.
            boolean customer = item.optInt("senderType") != 3;
            LinearLayout wrapper = row();
            wrapper.setGravity(customer ? Gravity.END : Gravity.START);
            wrapper.setPadding(0, dp(3), 0, dp(3));
            TextView bubble = label(item.optString("content"), 16, customer ? 0xffffffff : ink, false);
            bubble.setTextIsSelectable(true);
            bubble.setPadding(dp(15), dp(11), dp(15), dp(11));
            // For example, a 400 dp screen gives 304 dp, while a 200 dp screen gives 152, which is
            // raised to 180.
            int maxWidth = (int) (getResources().getConfiguration().screenWidthDp * 0.76);
            // Bubbles take at most 76% of the screen width, but never less than 180 dp.
            bubble.setMaxWidth(dp(Math.max(180, maxWidth)));
            GradientDrawable bubbleBg = background(customer ? 0xff2378d8 : (dark ? 0xff292d34 : 0xffe0e5eb), 20);
            // Radii pairs run top-left, top-right, bottom-right, bottom-left; the small tail
            // corner is bottom-right for the user and bottom-left for support.
            float six = dp(20), tail = dp(5);
            bubbleBg.setCornerRadii(customer
                ? new float[]{six, six, six, six, tail, tail, six, six}
                : new float[]{six, six, six, six, six, six, tail, tail});
            bubble.setBackground(bubbleBg);
            wrapper.addView(bubble);
            chatItems.addView(wrapper, new LinearLayout.LayoutParams(-1, -2));
        }
        scrollChatToBottom();
    }

    /**
     * Scrolls to the end after the next layout pass, when the heights are measured.
     */
    private void scrollChatToBottom() {
        if (!"support".equals(page) || contentScroll == null) return;
        contentScroll.post(() -> {
            // The page may have changed before the posted task runs, so the check is repeated.
            if ("support".equals(page) && contentScroll != null && body != null) {
                // For example, a body 1200 px tall in an 800 px viewport scrolls to 400; shorter
                // content stays at 0.
                contentScroll.scrollTo(0, Math.max(0, body.getHeight() - contentScroll.getHeight()));
            }
        });
    }

    private void scheduleSupportPoll() {
        // Removing first keeps at most one poll pending.
        uiHandler.removeCallbacks(supportPoll);
        if ("support".equals(page) && !isFinishing()) uiHandler.postDelayed(supportPoll, 4_000);
    }

    /**
     * Ticket form; the issue type defaults to the last option.
     */
    private void ticketPage() {
        title("提交工单");
        EditText ticketTitle = field(body, "工单标题", false);
        EditText description = field(body, "问题描述", false);
        description.setSingleLine(false);
        description.setMinLines(4);
        description.setMaxLines(7);
        String[] labels = {"订单", "账户", "支付", "其他"};
        // labels and values are matched by index.
        String[] values = {"order", "account", "payment", "other"};
        // One-element array so the dialog lambda can change the selection; index 3 matches the
        // initial label.
        int[] selectedIndex = {3};
        TextView typeButton = label("问题类型  ·  其他  ▾", 14, accent, true);
        typeButton.setPadding(dp(14), dp(14), dp(14), dp(14));
        typeButton.setBackground(background(surface, 12));
        body.addView(typeButton);
        typeButton.setOnClickListener(v -> new SurfaceDialog().setTitle("选择问题类型").setItems(labels, (d, which) -> { selectedIndex[0] = which; typeButton.setText("问题类型  ·  " + labels[which] + "  ▾"); }).show());
        button(body, "提交工单", true, () -> {
            String subject = ticketTitle.getText().toString().trim();
            String text = description.getText().toString().trim();
            if (subject.isEmpty() || text.isEmpty()) { error("请填写标题和问题描述"); return; }
            // Sends the code value for the chosen label, and on success opens the ticket list.
            runIo(() -> api.post("/api/escrow/customer-service/ticket/submit", new JSONObject().put("title", subject).put("content", text).put("issue_type", values[selectedIndex[0]])), value -> navigate("tickets"));
        });
    }
}
