package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Insets;
import android.graphics.Outline;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
  private final EscrowApiClient api = new EscrowApiClient();
  private String page = "login";
  private String unavailableReturnPage = "home";
  private String informationReturnPage = "home";
  private String failedLoadPage;
  private boolean refreshing;
  private boolean loading;
  private boolean dark;
  private int updateGate = 1;
  private LinearLayout root;
  private ScrollView contentScroll;
  private LinearLayout body;
  private LinearLayout bottom;
  private LinearLayout chatItems;
  private PullRefreshLayout pull;
  private int accent, bg, surface, ink, muted;
  private int unreadCount;
  private View unreadDot;
  private Dialog userDrawer;
  private JSONObject kycStatus;
  private int orderPage = 1;
  private int ledgerPage = 1;
  private int vipListingPage = 1;
  private int vipOrderPage = 1;
  private TextView orderCountdown;
  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  private final Runnable orderCountdownTick = this::updateOrderCountdown;

  private void render() {
    // The previous page's countdown tick is cancelled and its view dropped, so a pending tick
    // never updates a view that this rebuild discards.
    uiHandler.removeCallbacks(orderCountdownTick);
    orderCountdown = null;
    // On internal builds, any gate value other than 1 replaces the whole screen with the update
    // gate, and no page is rendered.
    if (isInternalBuild() && updateGate != 1) { renderUpdateGate(); return; }
    // The chat list is rebuilt per page, so a stale reference from a previous page is cleared
    // here.
    chatItems = null;
    root = vertical();
    root.setBackgroundColor(bg); setContentView(root);
    // Pads only the top and bottom for the system bars, and returns the insets unconsumed. API 30+
    // reads them through WindowInsets.Type, while older versions use the per-edge getters.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(0, systemInsets.top, 0, systemInsets.bottom);
      } else {
        view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    // The root is new on every render, so insets must be requested again or the padding would stay
    // zero.
    root.requestApplyInsets();
    LinearLayout top = row(); top.setPadding(dp(17), dp(9), dp(17), dp(9));
    // The main tab pages show the avatar when signed in. Every other page, and a signed-out
    // session, gets a back arrow instead.
    boolean tabbed = "home".equals(page) || "onboarding".equals(page) || "listings".equals(page)
        || "orders".equals(page) || "assets".equals(page);
    if (api.hasAuthenticatedSession() && tabbed) {
      ImageView avatar = new ImageView(this);
      avatar.setImageResource(R.drawable.zalretix_logo);
      avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
      avatar.setBackground(background(0xff103f4d, 40));
      avatar.setClipToOutline(true);
      avatar.setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) { outline.setOval(0, 0, view.getWidth(), view.getHeight()); }
      });
      LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(40), dp(40)); ap.rightMargin = dp(12);
      top.addView(avatar, ap); avatar.setContentDescription(approvedMerchant() ? "打开用户中心" : "查看申请进度");
      // A merchant who is not yet approved is sent to the onboarding progress page instead of the
      // user center.
      avatar.setOnClickListener(view -> { if (approvedMerchant()) showUserCenter(); else navigate("onboarding"); });
    } else {
      ImageView back = icon(R.drawable.ui_chevron_left, 27);
      back.setPadding(dp(8), dp(8), dp(8), dp(8)); top.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
      back.setContentDescription("返回"); back.setOnClickListener(view -> pilotBack());
    }
    BrandWordmarkView brand = new BrandWordmarkView(this, dark);
    top.addView(brand, new LinearLayout.LayoutParams(0, dp(40), 1));
    if (tabbed || "support".equals(page)) {
      ImageView theme = icon(dark ? R.drawable.ui_sun : R.drawable.ui_moon, 21); theme.setPadding(dp(10), dp(10), dp(10), dp(10));
      top.addView(theme, new LinearLayout.LayoutParams(dp(44), dp(44)));
      theme.setContentDescription("切换日夜模式");
      // The choice is saved in the activity's preferences, and the colors are recomputed before
      // the full rebuild picks them up.
      theme.setOnClickListener(view -> {dark = !dark; getPreferences(0).edit().putBoolean("dark", dark).apply(); setColors(); render();});
    }
    if (api.hasAuthenticatedSession()) {
    if (!"support".equals(page)) {
    ImageView service = icon(R.drawable.ui_headphones, 21); service.setPadding(dp(10), dp(10), dp(10), dp(10));
    top.addView(service, new LinearLayout.LayoutParams(dp(44), dp(44)));
    service.setContentDescription("客服中心"); service.setOnClickListener(view -> navigate("support"));}
    FrameLayout bell = new FrameLayout(this);
    ImageView bellIcon = icon(R.drawable.ui_bell, 21);
    bellIcon.setColorFilter(ink); bell.addView(bellIcon, new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER));
    View dot = new View(this); dot.setBackground(background(0xffe65060, 5));
    FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dp(7), dp(7), Gravity.TOP | Gravity.END); dotParams.topMargin = dp(5); dotParams.rightMargin = dp(6);
    // The dot's visibility reflects the unread count at render time. The field keeps the dot that
    // is currently on screen.
    bell.addView(dot, dotParams); dot.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE); unreadDot = dot;
    top.addView(bell, new LinearLayout.LayoutParams(dp(44), dp(44)));
    bell.setContentDescription("通知中心"); bell.setOnClickListener(view -> navigate("notifications"));}
    root.addView(top);
    contentScroll = new ScrollView(this); contentScroll.setFillViewport(true); contentScroll.setVerticalScrollBarEnabled(false);
    contentScroll.addOnLayoutChangeListener((view, left, newTop, right, newBottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      // Only on the support page, a change in the viewport height keeps the chat pinned to its
      // last message. Width-only changes are ignored.
      if ("support".equals(page) && (newBottom - newTop != oldBottom - oldTop)) scrollChatToBottom();
    });
    // Screens narrower than 360dp get 16dp side padding instead of 22dp.
    body = vertical(); int pad = getResources().getConfiguration().screenWidthDp < 360 ? 16 : 22; body.setPadding(dp(pad), dp(10), dp(pad), dp(24));
    contentScroll.addView(body);
    pull = new PullRefreshLayout(this, contentScroll, accent, surface);
    // Refresh needs a session and is off on pages holding user input, so a pull cannot rebuild a
    // half-filled form.
    pull.setRefreshEnabled(api.hasAuthenticatedSession() && !isEditingPage());
    pull.setRefreshAction(() -> refresh(true));
    // A zero height with weight 1 makes the content fill the space between the top bar and the tab
    // bar.
    root.addView(pull, new LinearLayout.LayoutParams(-1, 0, 1));
    if (api.hasAuthenticatedSession() && approvedMerchant() && !"support".equals(page)) {
      // The tab bar appears only for a signed-in, approved merchant, and never on the support
      // page.
      bottom = row(); bottom.setPadding(dp(8), dp(5), dp(8), dp(5)); bottom.setBackgroundColor(dark ? bg : 0xfff7f8fa); root.addView(bottom); drawTabs();}
    // Data pages show a placeholder while loading or refreshing. The flag is true only when
    // neither is running, meaning the last load of this same page failed.
    if (needsPageData() && (refreshing || loading || page.equals(failedLoadPage))) {
      loadingPlaceholder(!refreshing && !loading);
    } else if ("session-restore".equals(page)) sessionRestorePage();
    else if ("login".equals(page)) loginPage(); else if ("register".equals(page)) registrationPage(); else if ("password-reset".equals(page)) passwordResetPage();
    else if ("login-verify".equals(page)) loginVerifyPage(); else if ("onboarding".equals(page)) onboardingPage();
    else if ("home".equals(page) || "assets".equals(page)) assetPage(); else if ("listings".equals(page)) listingPage();
    else if ("listing-create".equals(page)) listingCreatePage(); else if ("listing-edit".equals(page)) listingEditPage();
    else if ("orders".equals(page)) ordersPage(); else if ("vip-buy".equals(page)) vipBuyPage(); else if ("vip-listing".equals(page)) vipListingPage();
    else if ("vip-order".equals(page)) vipOrderPage();
    else if ("ledger".equals(page)) ledgerPage(); else if ("deposit".equals(page)) depositPage(); else if ("deposit-records".equals(page)) depositRecordsPage();
    else if ("withdraw".equals(page)) withdrawPage(); else if ("withdraw-records".equals(page)) withdrawRecordsPage(); else if ("transfer".equals(page)) transferPage();
    else if ("transfer-records".equals(page)) transferRecordsPage(); else if ("payment-methods".equals(page)) paymentMethodsPage();
    else if ("payment-add".equals(page) || "payment-edit".equals(page)) paymentFormPage(); else if ("order".equals(page)) orderPage(); else if ("support".equals(page)) supportPage();
    else if ("ticket".equals(page)) ticketPage(); else if ("tickets".equals(page)) ticketsPage(); else if ("notifications".equals(page)) notificationsPage(); else if ("notification-detail".equals(page)) notificationDetailPage();
    else if ("invite".equals(page)) invitePage(); else if ("kyc".equals(page)) kycPage(); else if ("merchant-apply".equals(page)) merchantApplyPage(); else if ("commission".equals(page)) commissionPage(); else if ("agents".equals(page)) agentPage();
    else if ("security".equals(page)) securityPage(); else if ("delivery".equals(page)) deliveryPage(); else if ("guide".equals(page)) guidePage(); else if ("about".equals(page)) aboutPage();
    else if ("version-update".equals(page)) versionUpdatePage(); else if ("unavailable".equals(page)) unavailablePage();
  }

  // Pages holding user input; pull-to-refresh is disabled on them.
  private boolean isEditingPage() {
    if ("vip-buy".equals(page) || "vip-listing".equals(page) || "register".equals(page) || "listing-create".equals(page) || "listing-edit".equals(page)
        || "transfer".equals(page) || "payment-add".equals(page) || "payment-edit".equals(page)) return true;
    if ("ticket".equals(page) || "security".equals(page)) return true;
    // KYC counts as editing only while the form is open, which means a status of not submitted or
    // rejected. A null status counts as not editing.
    if ("kyc".equals(page)) return kycStatus != null && ("not_submitted".equals(kycStatus.optString("status"))
        || "rejected".equals(kycStatus.optString("status")));
    return false;
  }
  /**
   * The label, route and icon arrays are parallel, so index i must describe the same tab in each.
   */
  private void drawTabs() { String[]text=new String[]{"首页","挂单","订单","资产"}, routes=new String[]{"home","listings","orders","assets"};
    int[] outline=new int[]{R.drawable.ui_home,R.drawable.ui_layout_grid,R.drawable.ui_orders,R.drawable.ui_wallet};
    int[] filled=new int[]{R.drawable.ui_home_bold,R.drawable.ui_layout_grid_bold,R.drawable.ui_orders_bold,R.drawable.ui_wallet_bold};
    // Switching tabs always restarts the order list at page 1.
    for(int i=0;i<4;i++){String r=routes[i];boolean active=page.equals(r);LinearLayout tab=vertical();tab.setGravity(Gravity.CENTER);tab.setPadding(dp(4),dp(8),dp(4),dp(6));tab.setMinimumHeight(dp(56));ImageView ic=icon(active?filled[i]:outline[i],23);ic.setColorFilter(active?accent:muted);tab.addView(ic);TextView lb=label(text[i],11,active?accent:muted,active);lb.setGravity(Gravity.CENTER);tab.addView(lb);bottom.addView(tab,new LinearLayout.LayoutParams(0,-2,1));touchFeedback(tab,12);tab.setContentDescription(text[i]);tab.setOnClickListener(view->{orderPage=1;navigate(r);});}}

  private void pilotBack() {
    // While the update gate is shown, back closes the activity instead of navigating.
    if (isInternalBuild() && updateGate != 1) { finish(); return; }
    switch (page) {
      case "register", "login-verify", "password-reset":
        navigate("login"); return;
      case "support":
        navigate(approvedMerchant() ? "home" : "onboarding"); return;
      case "ticket", "tickets":
        navigate("support"); return;
      case "invite", "kyc", "merchant-apply", "security", "commission", "agents":
        navigate(approvedMerchant() ? "home" : "onboarding"); return;
      case "order":
        navigate("orders"); return;
      case "notification-detail":
        navigate("notifications"); return;
      case "version-update":
        // Information pages go back to whichever page opened them, as recorded in
        // informationReturnPage.
        navigate(informationReturnPage); return;
      case "delivery", "guide", "about":
        navigate(informationReturnPage); return;
      case "ledger", "withdraw", "deposit":
        navigate("assets"); return;
      case "deposit-records":
        navigate("deposit"); return;
      case "withdraw-records":
        navigate("withdraw"); return;
      case "notifications":
        navigate("home"); return;
      case "vip-buy":
        navigate("home"); return;
      case "onboarding":
        // Back is ignored on the onboarding page.
        return;
      case "vip-listing":
        navigate("listings"); return;
      case "vip-order":
        navigate("orders"); return;
      case "transfer":
        navigate("assets"); return;
      case "transfer-records":
        navigate("transfer"); return;
      case "listing-create", "payment-methods", "listing-edit":
        navigate("listings"); return;
      case "payment-add", "payment-edit":
        navigate("payment-methods"); return;
      case "unavailable":
        navigate(unavailableReturnPage); return;
      default:
        // Unlisted pages fall back to home or onboarding when signed in. Signed out, for example
        // on the login page, back closes the activity.
        if (api.hasAuthenticatedSession()) { navigate(approvedMerchant() ? "home" : "onboarding"); return; }
        finish();
    }
  }

  @Override public void onBackPressed() {
    // An open user drawer takes the back press first, and the page does not change.
    if (userDrawer != null && userDrawer.isShowing()) { userDrawer.dismiss(); return; }
    pilotBack();
  }
}
