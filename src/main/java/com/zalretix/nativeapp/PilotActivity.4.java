package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Outline;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private final EscrowApiClient api = new EscrowApiClient();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService pageFetchWorker = Executors.newFixedThreadPool(6);

    private JSONObject user;
    private JSONObject merchant;
    private boolean loading;
    private volatile int generation;
    private String pendingPushEventId;
    private SecureSessionStore sessionStore;
    private String sessionRestoreError = "";

    private int bg;
    private int surface;
    private int ink;
    private int muted;
    private boolean dark;
    private int accent;
    private int restoreOrdersForUser;
    private LinearLayout body;
    private Dialog userDrawer;

    /**
     * Opens the user center as a side dialog from the start edge. A second open is ignored while
     * one is already showing.
     */
    private void showUserCenter() {
        if (user == null || !api.hasAuthenticatedSession()) return;
        if (userDrawer != null && userDrawer.isShowing()) return;
        Dialog drawer = new Dialog(this);
        userDrawer = drawer;
        // Clears userDrawer only if it still points at this dialog, so an older drawer closing
        // late cannot clear a newer one.
        drawer.setOnDismissListener(d -> { if (userDrawer == drawer) userDrawer = null; });
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout page = vertical();
        page.setPadding(dp(20), dp(20), dp(20), dp(28));
        page.setBackgroundColor(bg);
        scroll.addView(page);
        LinearLayout top = row();
        ImageView close = icon(R.drawable.ui_chevron_left, 21);
        close.setPadding(dp(11), dp(11), dp(11), dp(11));
        top.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        close.setOnClickListener(ignored -> drawer.dismiss());
        top.addView(label("用户中心", 16, ink, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView settings = icon(R.drawable.ui_settings, 21);
        settings.setPadding(dp(11), dp(11), dp(11), dp(11));
        top.addView(settings, new LinearLayout.LayoutParams(dp(44), dp(44)));
        settings.setContentDescription("账号设置");
        settings.setOnClickListener(ignored -> {
            drawer.dismiss();
            navigate("security");
        });
        page.addView(top);

        LinearLayout profile = row();
        profile.setPadding(0, dp(20), 0, dp(12));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.zalretix_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackground(background(0xff103f4d, 32));
        logo.setClipToOutline(true);
        logo.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        profile.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(64)));
        LinearLayout profileCopy = vertical();
        profileCopy.setPadding(dp(14), 0, 0, 0);
        String name = textValue(user, "email");
        if (name.isEmpty()) name = textValue(user, "name");
        int at = name.indexOf('@');
        if (at > 0) {
            name = name.substring(0, Math.min(3, at)) + "***" + name.substring(at);
        } else if (name.length() > 5) {
            name = name.substring(0, 3) + "****" + name.substring(name.length() - 2);
        }
        profileCopy.addView(label(name, 19, ink, true));
        String uid = textValue(user, "public_uid");
        LinearLayout uidRow = row();
        uidRow.addView(label("UID " + uid, 12, muted, false));
        ImageView copyUid = icon(R.drawable.ui_copy, 19);
        copyUid.setPadding(dp(10), dp(10), dp(10), dp(10));
        copyUid.setContentDescription("复制 UID");
        uidRow.addView(copyUid, new LinearLayout.LayoutParams(dp(42), dp(42)));
        copyUid.setOnClickListener(ignored -> copyText(copyUid, "UID", uid));
        profileCopy.addView(uidRow);
        // canSellVip replaces the OTC role with "商行", or appends it when OTC is also allowed.
        String role = user.optInt("user_auth_level") > 0 ? "已认证OTC商家" : "OTC商家";
        if (canSellVip()) role = canUseOtc() ? role + " · 商行" : "商行";
        profileCopy.addView(label(role, 12, accent, false));
        profile.addView(profileCopy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(profile);
        drawerGroup(page, drawer, "常用功能",
                new String[]{"客服", "通知设置", "使用指南"},
                new String[]{"support", "delivery", "guide"});
        LinearLayout inviteGroup = vertical();
        page.addView(inviteGroup);
        populateInviteMenu(inviteGroup, drawer, user.optBoolean("is_general_agent", false));
        drawerGroup(page, drawer, "账号安全",
                new String[]{"实名认证", "安全设置", "我要申请", "收款方式"},
                new String[]{"kyc", "security", "merchant-apply", "payment-methods"});
        drawerGroup(page, drawer, "关于",
                new String[]{"检查版本更新", "隐私协议", "免责声明", "关于LONGLINKS"},
                new String[]{"version-update", "privacy", "disclaimer", "about"});
        button(page, "登录其他账号", false, () -> {
            drawer.dismiss();
            showSavedAccounts();
        });
        button(page, "退出账号", false, () -> {
            drawer.dismiss();
            new SurfaceDialog().setTitle("退出账号")
                    .setMessage("退出后，此账号需要重新登录。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("退出", (confirm, option) -> signOut()).show();
        });
        drawer.setContentView(scroll);
        Window window = drawer.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.START;
            params.dimAmount = 0.32f;
            params.windowAnimations = R.style.UserDrawerAnimation;
            window.setAttributes(params);
        }
        drawer.show();
        // The width is set after show(). It is capped at 380dp but leaves 28dp of the screen
        // uncovered, so a 360dp-wide screen gets a 332dp drawer.
        if (window != null) {
            window.setLayout(Math.min(dp(380), getResources().getDisplayMetrics().widthPixels - dp(28)),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The general-agent flag stored on the user may be outdated. For approved merchants it is
        // re-checked, and the invite menu is rebuilt in place.
        if (approvedMerchant()) refreshMerchantMenuRole(drawer, inviteGroup, user);
    }

    /**
     * With no saved accounts and a signed-in user, this goes straight to a new login instead of
     * showing a one-item list.
     */
    private void showSavedAccounts() {
        runIo(sessionStore::accounts, accounts -> {
            if (accounts.isEmpty() && user != null) {
                changeAccount(0);
                return;
            }
            accounts.sort(Comparator.comparing(account -> savedAccountName(account.user)));
            boolean addCurrent = user != null;
            String[] options = new String[accounts.size() + (addCurrent ? 1 : 0)];
            for (int index = 0; index < accounts.size(); index++) {
                options[index] = savedAccountName(accounts.get(index).user);
            }
            // The extra last option maps to index accounts.size(), which the click handler turns
            // into changeAccount(0).
            if (addCurrent) options[accounts.size()] = "登录新账号";
            if (options.length == 0) {
                message("暂无可切换的账号");
                return;
            }
            new SurfaceDialog().setTitle("登录其他账号")
                    .setItems(options, (dialog, option) -> changeAccount(option == accounts.size()
                            ? 0 : accounts.get(option).user.optInt("user_id")))
                    .setNegativeButton("取消", null).show();
        });
    }

    /**
     * Shows the first non-empty of email, phone, account or public_uid, and falls back to the
     * numeric user id.
     */
    private static String savedAccountName(JSONObject account) {
        for (String key : new String[]{"email", "phone", "account", "public_uid"}) {
            String value = textValue(account, key);
            if (!value.isEmpty()) return value;
        }
        return "账号 " + account.optInt("user_id");
    }

    /**
     * Switches to userId, where 0 means no selected account, as used for "登录新账号". The current
     * session is saved first so it can be switched back to later, and an unsaved session aborts
     * the switch with an error.
     */
    private void changeAccount(int userId) {
        JSONObject current = user;
        runIo(() -> {
            if (api.hasAuthenticatedSession()) {
                if (current != null && !sessionStore.save(api.snapshotSession(current))) {
                    throw new IllegalStateException("当前登录状态无法保存，请重试");
                }
                // If push cannot be unbound, the switch stops and push is restarted below for the
                // account that is still signed in.
                if (!PushIntegration.unbindAndClear(api)) return false;
            }
            if (!sessionStore.select(userId)) return false;
            api.clearSession();
            return true;
        }, ready -> {
            if (!ready) {
                if (pushAllowed()) PushIntegration.start(this, api);
                error("暂时无法切换账号，请检查网络后重试");
                return;
            }
            PushIntegration.stopLocal();
            getSystemService(NotificationManager.class).cancelAll();
            pendingPushEventId = null;
            user = null;
            // A fresh intent drops the old extras, so recreate() does not replay them for the new
            // account.
            setIntent(new Intent(this, PilotActivity.class));
            recreate();
        });
    }

    /**
     * Clears the group first so it can be rebuilt when the agent flag changes. Without OTC access
     * the group stays empty.
     */
    private void populateInviteMenu(LinearLayout group, Dialog drawer, boolean generalAgent) {
        group.removeAllViews();
        if (!canUseOtc()) return;
        if (generalAgent) {
            drawerGroup(group, drawer, "邀请好友",
                    new String[]{"邀请好友", "我的下级", "佣金明细"},
                    new String[]{"invite", "agents", "commission"});
            return;
        }
        drawerGroup(group, drawer, "邀请好友", new String[]{"邀请好友"},
                new String[]{"invite"});
    }

    /**
     * Runs the status request off the UI thread. The result is applied only if the same user
     * object, the same open drawer and an authenticated session are all still current.
     */
    private void refreshMerchantMenuRole(Dialog drawer, LinearLayout group, JSONObject accountSnapshot) {
        pageFetchWorker.execute(() -> {
            try {
                boolean generalAgent = api.get("/api/escrow/merchant/apply/status").getJSONObject("data")
                        .optBoolean("is_general_agent", false);
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing() || user != accountSnapshot
                            || userDrawer != drawer || !drawer.isShowing()
                            || !api.hasAuthenticatedSession()) {
                        return;
                    }
                    if (accountSnapshot.optBoolean("is_general_agent", false) != generalAgent) {
                        try {
                            // Writes into accountSnapshot, which the identity check above proves
                            // is the current user, so the refreshed flag also holds for later
                            // drawers.
                            accountSnapshot.put("is_general_agent", generalAgent);
                        } catch (Exception exception) {
                            throw new IllegalStateException("代理身份格式错误", exception);
                        }
                        populateInviteMenu(group, drawer, generalAgent);
                    }
                });
            } catch (Exception ignored) {
                // The saved role keeps the drawer usable when refresh cannot verify.
            }
        });
    }

    private void drawerGroup(LinearLayout page, Dialog drawer, String titleText, String[] titles,
                             String[] keys) {
        LinearLayout section = vertical();
        section.setPadding(dp(14), dp(14), dp(14), dp(6));
        section.setBackground(background(surface, 16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(16);
        page.addView(section, params);
        section.addView(label(titleText, 16, ink, true));
        // Uses two columns for font scales above 1.3 or screens narrower than 350dp, and four
        // otherwise.
        boolean largeFont = getResources().getConfiguration().fontScale > 1.3f;
        int columns = largeFont || getResources().getConfiguration().screenWidthDp < 350 ? 2 : 4;
        for (int start = 0; start < titles.length; start += columns) {
            LinearLayout rowView = row();
            rowView.setPadding(0, dp(4), 0, dp(4));
            section.addView(rowView);
            for (int offset = 0; offset < columns; offset++) {
                int index = start + offset;
                if (index >= titles.length) {
                    // Blank weighted views fill the last row so items keep their column width. For
                    // example, three items in four columns get one blank view.
                    rowView.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
                    continue;
                }
                String key = keys[index];
                LinearLayout item = vertical();
                item.setGravity(Gravity.CENTER);
                item.setPadding(dp(3), dp(10), dp(3), dp(10));
                item.setMinimumHeight(dp(68));
                ImageView glyph = icon(drawerIcon(key), 23);
                glyph.setColorFilter(ink);
                item.addView(glyph);
                TextView text = label(titles[index], 10, ink, false);
                text.setGravity(Gravity.CENTER);
                text.setPadding(0, dp(10), 0, 0);
                item.addView(text);
                rowView.addView(item, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                item.setContentDescription(titles[index]);
                item.setOnClickListener(ignored -> {
                    drawer.dismiss();
                    // Privacy and disclaimer open in place. Every other key is passed to navigate
                    // as a page name.
                    switch (key) {
                        case "privacy" -> AuthLegalLinks.showPrivacyPolicy(this, dark);
                        case "disclaimer" -> AuthLegalLinks.showDisclaimer(this, dark);
                        default -> navigate(key);
                    }
                });
            }
        }
    }

    private int drawerIcon(String key) {
        return switch (key) {
            case "orders" -> R.drawable.ui_orders;
            case "tickets" -> R.drawable.ui_orders;
            case "deposit" -> R.drawable.ui_arrow_down_to_line;
            case "transfer" -> R.drawable.ui_arrow_left_right;
            case "withdraw" -> R.drawable.ui_arrow_up_from_line;
            case "ledger" -> R.drawable.ui_ledger;
            case "listings" -> R.drawable.ui_layout_grid;
            case "merchant-apply" -> R.drawable.ui_store;
            case "invite" -> R.drawable.ui_gift;
            case "commission" -> R.drawable.ui_receipt;
            case "agents" -> R.drawable.ui_users_round;
            case "support" -> R.drawable.ui_headphones;
            case "delivery" -> R.drawable.ui_bell;
            case "security" -> R.drawable.ui_shield_lock;
            case "kyc" -> R.drawable.ui_shield_check;
            case "payment-methods" -> R.drawable.ui_credit_card;
            case "guide", "disclaimer" -> R.drawable.ui_book_open;
            case "about" -> R.drawable.ui_info;
            case "version-update" -> R.drawable.ui_arrow_down_to_line;
            case "privacy" -> R.drawable.ui_shield_check;
            // Keys without their own icon get the wallet icon.
            default -> R.drawable.ui_wallet;
        };
    }

    private void sessionRestorePage() {
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(168));
        heroParams.setMargins(0, dp(6), 0, dp(24));
        body.addView(new AuthHeroView(this, ""), heroParams);
        title("正在恢复登录");
        // While a restore is running, only the progress note is shown, so no retry button can
        // start a second restore.
        if (loading) {
            note(body, "正在验证账号状态…");
            return;
        }
        note(body, sessionRestoreError.isEmpty()
                ? "登录状态需要重新验证" : sessionRestoreError);
        button(body, "重试连接", true, this::restoreSavedSession);
        button(body, "切换账号", false, () -> changeAccount(0));
    }

    /**
     * Restores the saved session and checks it against the server before any cached profile is
     * shown. The loading flag stops a second restore from starting while one is running. Each run
     * takes a new generation token, so a result that arrives after a newer restore or account
     * change is dropped.
     */
    private void restoreSavedSession() {
        if (loading || sessionStore == null) return;
        loading = true;
        sessionRestoreError = "";
        int token = ++generation;
        // Captured before the worker starts, so the merchant profile is fetched only when this
        // value still names the restored user.
        int ordersUserId = restoreOrdersForUser;
        render();
        worker.execute(() -> {
            SecureSessionStore.Session saved = sessionStore.load();
            // No saved session means there is nothing to verify, so the UI falls back to the
            // signed-out state.
            if (saved == null) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && token == generation) {
                        loading = false;
                        clearUiSession();
                        render();
                    }
                });
                return;
            }
            try {
                api.restoreSession(saved);
                // Validate the credentials before trusting the cached profile or user menus.
                JSONObject applyStatus = api.get("/api/escrow/merchant/apply/status").getJSONObject("data");
                if (!applyStatus.has("has_applied")) throw new IllegalStateException("OTC商家状态格式错误");
                JSONObject verifiedUser = api.get("/api/user/getUserInfo").getJSONObject("data");
                // A token that works for a different user id counts as an expired login. The
                // 401/1003 status below makes sessionExpired treat it that way, so the saved
                // session is cleared.
                if (verifiedUser.optInt("user_id") != saved.user.optInt("user_id")) {
                    throw new EscrowApiClient.BusinessException(401, 1003, "登录账号校验失败");
                }
                // Carries the saved account field into the verified profile so savedAccountName
                // can still show it after the session is saved again.
                if (saved.user.has("account")) verifiedUser.put("account", saved.user.get("account"));
                boolean merchantApproved = applyStatus.optBoolean("has_applied")
                        && applyStatus.optInt("status", -1) == 1;
                verifiedUser.put("isMerchant", merchantApproved);
                verifiedUser.put("is_general_agent", applyStatus.optBoolean("is_general_agent", false));
                if (applyStatus.has("merchant_id")) verifiedUser.put("merchantId", applyStatus.opt("merchant_id"));
                // The merchant profile is fetched only for an approved merchant whose id matches
                // ordersUserId. Otherwise merchant is reset to null.
                JSONObject verifiedMerchant = verifiedUser.optBoolean("isMerchant")
                        && ordersUserId == verifiedUser.optInt("user_id")
                        ? api.get("/api/escrow/merchant/info").getJSONObject("data") : null;
                // A failed save does not block sign-in. The user only gets a notice, and the next
                // restore may then fall back to the older saved session.
                boolean renewed = sessionStore.save(api.snapshotSession(verifiedUser));
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && token == generation) {
                        loading = false;
                        user = verifiedUser;
                        merchant = verifiedMerchant;
                        showAfterLogin();
                        if (!renewed) message("本次登录状态暂无法保存");
                    }
                });
            } catch (Exception exception) {
                // Only auth failures wipe the stored session. Network or format errors keep it, so
                // "重试连接" can try again with the same credentials.
                boolean authFailure = !api.hasAuthenticatedSession() || sessionExpired(exception);
                if (authFailure) {
                    api.clearSession();
                    sessionStore.clear();
                }
                Log.w("ZALRETIX_SESSION", "restore_failed=" + readFailureCode(exception));
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && token == generation) {
                        loading = false;
                        if (authFailure) {
                            clearUiSession();
                            render();
                            message("登录已过期，请重新登录");
                        } else {
                            sessionRestoreError = "暂时无法验证登录状态，请检查网络后重试";
                            render();
                            // The login stays unresolved here, so the restore page is shown with
                            // the error and a retry button.
                            scheduleMarketAndOrderPoll();
                        }
                    }
                });
            }
        });
    }

    /**
     * Treats HTTP 401 or any of the listed business codes as a login that can no longer be used.
     * All other exceptions count as temporary.
     */
    private static boolean sessionExpired(Exception exception) {
        if (!(exception instanceof EscrowApiClient.BusinessException business)) return false;
        return business.httpStatus == 401 || business.code == 1003 || business.code == 1004
                || business.code == 1006 || business.code == 1007;
    }

}
