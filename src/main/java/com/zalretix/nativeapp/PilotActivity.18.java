package com.zalretix.nativeapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
  private final EscrowApiClient api = new EscrowApiClient();
  private PullRefreshLayout pull;
  private int accent;
  private boolean dark;
  private JSONObject user;
  private JSONObject merchant;
  private JSONObject switchState;
  private JSONObject depositState;
  private JSONObject withdrawState;
  private JSONObject inviteInfo;
  private JSONObject agentData;
  private JSONObject commissionData;
  private JSONObject kycStatus;
  private JSONObject merchantApplyStatus;
  private JSONObject merchantRequirements;
  private JSONArray listings = new JSONArray();
  private JSONArray orders = new JSONArray();
  private JSONArray homeOrders = new JSONArray();
  private JSONArray payments = new JSONArray();
  private JSONArray ledger = new JSONArray();
  private JSONArray supportMessages = new JSONArray();
  private JSONArray tickets = new JSONArray();
  private JSONArray notifications = new JSONArray();
  private JSONObject homeStats;
  private JSONObject orderDetail;
  private JSONObject ledgerTotals;
  private JSONObject vipOrder;
  private boolean vipOrdersReady;
  private boolean listingsSnapshotReady;
  private final Set<String> loadedPages = new HashSet<>();
  private boolean loading;
  private boolean refreshing;
  private boolean busyFeedback;
  private boolean approvalLocked;
  private boolean homeExtrasLoading;
  private boolean homeExtrasFailed;
  private final ArrayList<Future<?>> homeFetchTasks = new ArrayList<>();
  private volatile int generation;
  private int orderId;
  private int ledgerTotal;
  private int depositPageNo = 1;
  private int withdrawPageNo = 1;
  private int agentPageNo = 1;
  private int commissionPageNo = 1;
  private String failedLoadPage;
  private String loadFailureHint = "";
  private String homeSnapshotDate = "";
  private String page = "login";
  private String orderDate = today();
  private String orderDateMode = "今天";
  private String unavailableFeature = "";
  private String unavailableRoute = "";
  private String unavailableReturnPage = "home";
  private String informationReturnPage = "home";
  private int orderPage = 1;
  private int orderLastPage = 1;
  private int ledgerPage = 1;
  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  /**
   * The poll refreshes only while the support page is still shown and no load is running, so a
   * late callback does nothing after the user has left.
   */
  private final Runnable supportPoll = () -> {
    if ("support".equals(page) && !loading) refresh();
  };
  private String vipOrderFilter = "全部";

  /**
   * Empty, missing and the literal "null" all display as blank. A value that Instant.parse
   * rejects, such as one with no zone offset, falls back to swapping T for a space and keeping the
   * first 16 characters ("yyyy-MM-dd HH:mm").
   */
  private static String displayTime(String s) {
    if (s == null || s.isEmpty() || "null".equals(s)) return "";
    try {
      return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.CHINA)
          .withZone(ZoneId.systemDefault())
          .format(Instant.parse(s));
    } catch (Exception ignored) {
      String utc = s.replace('T', ' ');
      return utc.length() >= 16 ? utc.substring(0, 16) : utc;
    }
  }

  /**
   * Same rules as displayTime, but the fallback keeps 19 characters, so seconds are kept.
   */
  private static String displaySeconds(String s) {
    if (s == null || s.isEmpty() || "null".equals(s)) return "";
    try {
      return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
          .withZone(ZoneId.systemDefault())
          .format(Instant.parse(s));
    } catch (Exception ignored) {
      String utc = s.replace('T', ' ');
      return utc.length() >= 19 ? utc.substring(0, 19) : utc;
    }
  }

  private static String orderCreatedTime(JSONObject order) {
    String time = displaySeconds(firstValue(order, "createdAt", "created_at"));
    // Only a full "yyyy-MM-dd HH:mm:ss" value counts. A blank or short fallback string shows a
    // dash.
    return time.length() == 19 ? time : "—";
  }

  /**
   * Values shorter than 9 characters are returned as they are. A 12-character value "ABCDEFGHIJKL"
   * becomes "ABCDE•••IJKL".
   */
  private static String maskOrder(String value) {
    return value.length() < 9 ? value : value.substring(0, 5) + "•••" + value.substring(value.length() - 4);
  }

  private static String textValue(JSONObject object, String key) {
    // A JSON null comes back from optString as the text "null", so it is turned into an empty
    // string here.
    String value = object.optString(key, "");
    return "null".equals(value) ? "" : value;
  }

  private static String firstValue(JSONObject object, String key, String fallback) {
    String value = textValue(object, key);
    // The fallback key is read only when the first key is missing, null or empty.
    return value.isEmpty() ? textValue(object, fallback) : value;
  }
  private String statusName(int value) {
    switch (value) {
      case 0: return "待匹配";
      case 1: return "待付款";
      case 2: return "已付款";
      case 3: return "已完成";
      case 4: return "已取消";
      case 5: return "仲裁中";
      default: return "未知状态";
    }
  }

  private int statusColor(int value) {
    // Only statuses 3, 1 and 5 get their own colour. Every other status uses the accent colour.
    return value == 3 ? (dark ? 0xFF77DDBC : 0xFF116F58)
        : value == 1 ? (dark ? 0xFFFFCF87 : 0xFF966018)
        : value == 5 ? (dark ? 0xFFFF95A6 : 0xFFB13E53) : accent;
  }

  private void loadMoreOrders() {
    // Paging stops while a load is running or once the last known page is reached.
    if (loading || orderPage >= orderLastPage) return;
    int next = orderPage + 1;
    runIo(() -> api.get(orderListPath(next)).getJSONObject("data"), response -> {
      JSONArray rows = response.optJSONArray("data");
      if (rows == null) throw new IllegalStateException("订单列表格式错误");
      for (int index = 0; index < rows.length(); index++) orders.put(rows.optJSONObject(index));
      orderPage = next;
      // If last_page is missing it defaults to the page just loaded, which ends further paging.
      orderLastPage = response.optInt("last_page", next);
      render();
    });
  }

  private String orderListPath(int pageNo) {
    String path = "/api/escrow/order/list?role=merchant&page=" + pageNo;
    // The date filter applies only to the order pages. A null date means no date bounds at all.
    // Otherwise the same date is used for both bounds, which limits the list to one day.
    if (("orders".equals(page) || "order".equals(page))) {
      String date = OrderDateFilter.dateFor(orderDateMode, orderDate, Calendar.getInstance());
      if (date != null) path += "&date_from=" + date + "&date_to=" + date;
    }
    return path;
  }

  private void navigate(String nextPage) {
    // Navigation is refused while a load is running. The busy message is shown only when one is
    // not already on screen.
    if (loading) { if (!busyFeedback) showFeedback("正在处理，请稍候", true); return; }
    // Bumping generation before leaving marks work started for the old page as older than anything
    // the new page starts. The support poll and the pull spinner are stopped so neither outlives
    // the page.
    generation++; loading = false; cancelBackgroundRefresh(); uiHandler.removeCallbacks(supportPoll); if (pull != null) pull.finishRefresh();
    // Accounts that are not approved merchants may only open onboarding, help and information pages.
    if (api.hasAuthenticatedSession() && !approvedMerchant()
        && !"onboarding".equals(nextPage) && !"kyc".equals(nextPage) && !"merchant-apply".equals(nextPage)
        && !"security".equals(nextPage) && !"support".equals(nextPage)
        && !"tickets".equals(nextPage) && !"ticket".equals(nextPage)
        && !"notifications".equals(nextPage) && !"notification-detail".equals(nextPage)
        && !"delivery".equals(nextPage)
        && !"guide".equals(nextPage) && !"about".equals(nextPage) && !"version-update".equals(nextPage)) {
      // approvalLocked tells this view apart from the plain unavailable view below, which clears
      // it.
      approvalLocked = true;
      unavailableFeature = unavailableName(nextPage);
      // Routes with no feature name of their own still get a generic label.
      if (unavailableFeature.isEmpty()) unavailableFeature = "交易与资产操作";
      unavailableRoute = nextPage;
      // Saved before page is overwritten, so leaving the view returns to where the user was.
      unavailableReturnPage = page;
      page = "unavailable";
      render();
      return;
    }
    String unavailable = unavailableName(nextPage);
    if (!unavailable.isEmpty()) {
      approvalLocked = false;
      unavailableFeature = unavailable;
      unavailableRoute = nextPage;
      unavailableReturnPage = page;
      page = "unavailable";
      render();
      return;
    }
    // Information pages remember the page they were opened from.
    if ("delivery".equals(nextPage) || "guide".equals(nextPage)
        || "about".equals(nextPage) || "version-update".equals(nextPage)) informationReturnPage = page;
    page = nextPage;
    if ("orders".equals(nextPage)) {
      vipOrdersReady = false;
      // Accounts without OTC access start the VIP order filter on merchant sales.
      if (!canUseOtc()) vipOrderFilter = "商行出售";
    }
    scheduleMarketAndOrderPoll(); if (autoRefreshPage(nextPage)) refresh(); render();
  }

  private void refresh() { refresh(false); }
  private void refresh(boolean silent) { refresh(silent, false); }

  private void refresh(boolean silent, boolean preserveFeedback) {
    // With no session, or while a load runs, the pull spinner is still closed so it does not hang.
    if (!api.hasAuthenticatedSession() || loading) { if (pull != null) pull.finishRefresh(); return; }
    // A visible refresh is dropped while one is already running. A silent refresh takes its place
    // by bumping generation and cancelling the running one.
    if (refreshing) {
      if (!silent) {
        if (pull != null) pull.finishRefresh();
        return;
      }
      generation++;
      cancelBackgroundRefresh();
    }
    // The page is captured now, so both callbacks handle the page the request was made for, even
    // if page changes before they run.
    String current = page;
    if ("orders".equals(current)) {
      refreshOrderLists(preserveFeedback);
      return;
    }
    if ("vip-order".equals(current) && vipOrder != null) {
      int id = vipOrder.optInt("id");
      runIo(() -> {
        try {
          return api.get("/api/escrow/merchant/vip/orders/" + id).getJSONObject("data");
        } catch (Exception refreshError) {
          // A non-silent refresh with a live session turns the error into null, which leaves the
          // current order shown.
          if (silent || !api.hasAuthenticatedSession()) throw refreshError;
          return null;
        }
      }, shown -> {
        // Identical JSON skips the re-render.
        if (shown == null || shown.toString().equals(vipOrder.toString())) return;
        // A status change makes the cached VIP order list stale.
        if (vipStatus(shown) != vipStatus(vipOrder)) vipOrdersReady = false;
        vipOrder = shown; renderKeepingScroll();
      }, true, false, preserveFeedback);
      return;
    }
    String ledgerPath = "ledger".equals(current) ? ledgerPath(1) : null;
    // Home extras from an earlier load are cancelled before the primary data is fetched again.
    if ("home".equals(current) && homeExtrasLoading) {
      for (Future<?> fetch : homeFetchTasks) fetch.cancel(true);
      homeFetchTasks.clear();
      homeExtrasLoading = false;
    }
    long startedAt = SystemClock.elapsedRealtime();
    runIo(() -> {
      if ("support".equals(current)) return api.get("/api/escrow/customer-service/messages").getJSONArray("data");
      if ("tickets".equals(current)) return api.get("/api/escrow/customer-service/tickets").getJSONArray("data");
      if ("notifications".equals(current)) return api.get("/api/user/myNotifiables").getJSONObject("data");
      if ("onboarding".equals(current)) return readTogether(new String[][]{
          {"kyc", "/api/escrow/user/kyc/status"},
          {"status", "/api/escrow/merchant/apply/status"},
          {"requirements", "/api/escrow/merchant/apply/requirements"}}, false);
      if ("invite".equals(current)) return api.get("/api/escrow/invite/info").getJSONObject("data");
      if ("agents".equals(current)) {
        try {
          JSONObject response = api.get(agentTeamPath(1)).getJSONObject("data");
          // A non-agent reply, or one with no list, is shown as an error. Only HTTP 403 is treated
          // as "not an agent".
          if (!response.optBoolean("is_agent") || response.optJSONArray("list") == null) {
            throw new IllegalStateException("团队记录暂不可用，请稍后重试");
          }
          return response;
        } catch (EscrowApiClient.BusinessException error) {
          if (error.httpStatus != 403) throw error;
          return new JSONObject().put("is_agent", false);
        }
      }
      if ("kyc".equals(current)) return api.get("/api/escrow/user/kyc/status").getJSONObject("data");
      if ("merchant-apply".equals(current)) return readTogether(new String[][]{
          {"status", "/api/escrow/merchant/apply/status"},
          {"requirements", "/api/escrow/merchant/apply/requirements"}}, false);
      if ("commission".equals(current)) return api.get(commissionPath(1)).getJSONObject("data");
      if ("order".equals(current)) return api.get("/api/escrow/order/" + orderId).getJSONObject("data");
      if (ledgerPath != null) return api.get(ledgerPath).getJSONObject("data");
      // The address is wrapped under "address". The success path then requires it to be a JSON
      // object.
      if ("deposit".equals(current)) return new JSONObject()
          .put("address", api.get("/api/escrow/deposit/platform-address").get("data"));
      if ("deposit-records".equals(current)) return api.get(
          "/api/escrow/deposit/records?page=1&page_size=20").getJSONObject("data");
      if ("withdraw".equals(current)) return new JSONObject()
          .put("merchant", api.get("/api/escrow/merchant/info").get("data"));
      if ("withdraw-records".equals(current)) return api.get(
          "/api/escrow/withdraw/records?page=1&page_size=20").getJSONObject("data");
      if ("transfer-records".equals(current)) return api.get(
          "/api/escrow/asset/logs?asset_type=deposit&change_type=TRANSFER_OUT,TRANSFER_IN&per_page=100").getJSONObject("data");
      if ("payment-methods".equals(current)) return api.get("/api/escrow/user-payment/my-list");
      if ("listings".equals(current)) return readTogether(new String[][]{
          {"merchant", "/api/escrow/merchant/info"},
          {"switch", "/api/escrow/merchant/global-switch"},
          {"listings", "/api/escrow/merchant/listings?pageSize=100"},
          {"payments", "/api/escrow/user-payment/my-list"}}, false);
      // Every page not matched above, including home, loads only the merchant info.
      return new JSONObject().put("merchant", api.get("/api/escrow/merchant/info").getJSONObject("data"));
    }, data -> {
      if ("support".equals(current)) {
        supportMessages = (JSONArray) data;
        loadedPages.add(current);
        if (current.equals(failedLoadPage)) failedLoadPage = null;
        drawSupportMessages();
        scheduleSupportPoll();
        return;
      }
      if ("tickets".equals(current)) {
        tickets = (JSONArray) data;
        loadedPages.add(current);
        if (current.equals(failedLoadPage)) failedLoadPage = null;
        render();
        return;
      }
      // Support and tickets return arrays and have already returned, so every remaining page gets
      // an object.
      JSONObject next = (JSONObject) data;
      // A stored detail with no id reads as -1 against the new detail's 0, so two detail objects
      // that both lack an id never count as the same order.
      boolean sameOrderDetail = "order".equals(current)
          && orderDetail != null && next.optInt("id") == orderDetail.optInt("id", -1);
      boolean orderDetailUnchanged = sameOrderDetail && next.toString().equals(orderDetail.toString());
      if ("onboarding".equals(current)) {
        kycStatus = next.optJSONObject("kyc");
        merchantApplyStatus = next.optJSONObject("status");
        merchantRequirements = next.optJSONObject("requirements");
        if (kycStatus == null || merchantApplyStatus == null || merchantRequirements == null) {
          throw new IllegalStateException("申请状态格式错误");
        }
        // An approved application (status 1) marks the user as a merchant and leaves onboarding
        // for home.
        if (merchantApplyStatus.optBoolean("has_applied")
            && merchantApplyStatus.optInt("status", -1) == 1) {
          try {
            user.put("isMerchant", true);
          } catch (Exception error) {
            throw new IllegalStateException("账号状态更新失败", error);
          }
          loadedPages.add(current);
          navigate("home");
          return;
        }
      } else if ("notifications".equals(current)) {
        notifications = next.optJSONArray("data");
        if (notifications == null) throw new IllegalStateException("通知列表格式错误");
      } else if ("invite".equals(current)) {
        inviteInfo = next;
        if (!next.has("invite_code")) throw new IllegalStateException("邀请数据格式错误");
      } else if ("agents".equals(current)) {
        agentData = next;
        agentPageNo = 1;
      } else if ("kyc".equals(current)) kycStatus = next;
      else if ("merchant-apply".equals(current)) {
        merchantApplyStatus = next.optJSONObject("status");
        merchantRequirements = next.optJSONObject("requirements");
        if (merchantApplyStatus == null || merchantRequirements == null) {
          throw new IllegalStateException("OTC商家申请数据格式错误");
        }
      } else if ("commission".equals(current)) {
        commissionData = next;
        commissionPageNo = 1;
        if (next.optJSONArray("list") == null) {
          throw new IllegalStateException("佣金记录格式错误");
        }
      } else if ("order".equals(current)) orderDetail = next;
      else if ("ledger".equals(current)) {
        ledger = next.optJSONArray("list");
        if (ledger == null) throw new IllegalStateException("流水格式错误");
        ledgerTotals = next.optJSONObject("summary");
        ledgerPage = 1;
        ledgerTotal = next.optInt("total");
      } else if ("deposit".equals(current)) {
        if (next.optJSONObject("address") == null) throw new IllegalStateException("平台地址格式错误");
        depositState = next;
      } else if ("deposit-records".equals(current)) {
        // Records are merged into the existing state, so a previously loaded deposit address is
        // kept. Paging restarts at 1.
        JSONObject state = depositState == null ? new JSONObject() : depositState;
        depositState = state;
        try { state.put("records", next); } catch (Exception error) {
          throw new IllegalStateException("充币记录格式错误", error);
        }
        depositPageNo = 1;
      } else if ("withdraw".equals(current)) {
        if (next.optJSONObject("merchant") == null) throw new IllegalStateException("资产数据格式错误");
        withdrawState = next;
      } else if ("withdraw-records".equals(current)) {
        JSONObject state = withdrawState == null ? new JSONObject() : withdrawState;
        withdrawState = state;
        try { state.put("records", next); } catch (Exception error) {
          throw new IllegalStateException("提币记录格式错误", error);
        }
        withdrawPageNo = 1;
      } else if ("transfer-records".equals(current)) {
        // Transfer records reuse the ledger array, so the totals are cleared and ledger is marked
        // unloaded, forcing a fresh load when the ledger page opens.
        ledger = next.optJSONArray("list");
        if (ledger == null) throw new IllegalStateException("划转流水格式错误");
        ledgerTotals = null;
        loadedPages.remove("ledger");
      } else if ("payment-methods".equals(current)) {
        payments = next.optJSONArray("data");
        if (payments == null) throw new IllegalStateException("收款方式列表格式错误");
      } else {
        merchant = next.optJSONObject("merchant");
        if ("home".equals(current)) {
          for (Future<?> fetch : homeFetchTasks) fetch.cancel(true);
      homeFetchTasks.clear();
          // Home data from an earlier day is dropped rather than shown as today's.
          if (!today().equals(homeSnapshotDate)) {
            homeStats = null;
            homeOrders = new JSONArray();
            switchState = null;
          }
          homeExtrasLoading = false;
          homeExtrasFailed = false;
        }
        if ("listings".equals(current)) {
          switchState = next.optJSONObject("switch");
          listings = next.optJSONArray("listings");
          payments = next.optJSONArray("payments");
          listingsSnapshotReady = listings != null;
        }
        // Merchant info is required on every page that reaches here. Listings also need the
        // switch, the listings and the payment methods.
        if (merchant == null || ("listings".equals(current)
            && (switchState == null || listings == null || payments == null))) {
          throw new IllegalStateException("业务后台数据不完整");
        }
      }
      loadedPages.add(current);
      if (current.equals(failedLoadPage)) failedLoadPage = null;
      loadFailureHint = "";
      // When feedback is being preserved and the order detail has not changed, nothing is redrawn.
      // A refresh of the same order, or one that preserves feedback, keeps the scroll position.
      if (!preserveFeedback || !orderDetailUnchanged) {
        if (sameOrderDetail || preserveFeedback) renderKeepingScroll(); else render();
      }
      // Internal builds log how long the primary page data took to arrive.
      if (getPackageName().endsWith(".internal")) {
        Log.i("ZALRETIX_UI_TIMING", "page=" + current + " stage=primary_ready ms="
            + (SystemClock.elapsedRealtime() - startedAt));
      }
      // Follow-up loads start only after the primary data has been drawn.
      if ("home".equals(current)) refreshHomeExtras();
      if ("listings".equals(current) && canSellVip()) loadVipListings(1);
      if (!"support".equals(current)) refreshUnreadCount();
    }, true, false, preserveFeedback);
  }
}
