package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state for one signed-in user, read and written on the main thread; worker runs one task
 * at a time, and pageFetchWorker runs up to six page reads in parallel.
 */
public final class PilotActivity extends Activity {
    private final EscrowApiClient api = new EscrowApiClient();
    private boolean activityForeground;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService pageFetchWorker = Executors.newFixedThreadPool(6);
    private ScrollView contentScroll;
    private final ArrayList<Future<?>> homeFetchTasks = new ArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Lets the I/O lambdas throw checked exceptions, which runIo receives instead of each caller
     * wrapping them.
     */
    private interface Checked<T> { T run() throws Exception; }
    private JSONObject user;
    private Dialog userDrawer;
    private JSONObject merchant;
    private JSONObject switchState;
    private JSONObject homeStats;
    private boolean homeExtrasLoading;
    private boolean refreshing;
    private int restoreOrdersForUser;
    private JSONObject orderDetail;
    private int pendingProofOrderId;
    private int proofOrderId;
    private Bitmap proofPreview;
    private String proofUploadUrl;
    private File proofCameraFile;
    private JSONObject loginChallenge;
    private JSONObject selectedPayment;
    private JSONObject selectedListing;
    private Consumer<Uri> pendingAlipayQrSelection;
    private MerchantTransferApi.Recipient transferRecipient;
    private String chatDraft = "";
    private JSONArray listings = new JSONArray();
    private boolean listingsSnapshotReady;
    private JSONArray orders = new JSONArray();
    private JSONArray homeOrders = new JSONArray();
    private JSONArray payments = new JSONArray();
    private JSONArray ledger = new JSONArray();
    private JSONObject ledgerTotals;
    private int ledgerPage = 1;
    private int ledgerTotal;
    private final Set<String> loadedPages = new HashSet<>();
    private String failedLoadPage;
    private String loadFailureHint = "";
    private boolean homeExtrasFailed;
    private String homeSnapshotDate = "";
    private JSONArray supportMessages = new JSONArray();
    private JSONArray tickets = new JSONArray();
    private JSONArray notifications = new JSONArray();
    private JSONObject selectedNotification;
    private int unreadCount;
    private JSONObject inviteInfo;
    private String inviteQrLink;
    private Bitmap inviteQrBitmap;
    private JSONObject kycStatus;
    private JSONObject merchantApplyStatus;
    private JSONObject merchantRequirements;
    private JSONObject depositState;
    private JSONObject withdrawState;
    private int depositPageNo = 1;
    private int withdrawPageNo = 1;
    private JSONObject commissionData;
    private int commissionPageNo = 1;
    private JSONObject agentData;
    private int agentPageNo = 1;
    private String authAccount = "";
    private final Uri[] kycPhotoUris = new Uri[3];
    private final TextView[] kycPhotoLabels = new TextView[3];
    private int orderId;
    private String orderDate = today();
    private String orderDateMode = "今天";
    private String orderFilter = "全部";
    private int orderPage = 1;
    private int orderLastPage = 1;
    private String page = "login";
    private boolean loading;
    /**
     * Bumped by signOut and clearUiSession; callbacks compare it with the value they captured and
     * drop results that belong to an earlier session.
     */
    private volatile int generation;

    /**
     * Reloads the ordinary and VIP order lists. With preserveLoadedPages set, it refetches every
     * page already shown, so a list scrolled to page 3 is rebuilt from pages 1 to 3 and not cut
     * back to page 1.
     */
    private void refreshOrderLists(boolean preserveLoadedPages) {
        // Ordinary orders are skipped for non-OTC users and when the VIP filter is "商行出售"; in that
        // case orders keeps its previous contents.
        boolean fetchOtcOrders =
                canUseOtc() && !"商行出售".equals(vipOrderFilter);
        String ordinaryPath = fetchOtcOrders ? orderListPath(1) : null;
        String vipPath =
                !"出售".equals(vipOrderFilter)
                        && merchant != null && merchant.has("otcRole")
                        ? vipOrderListPath(1) : null;
        final String vipPathFinal = vipPath;
        final int ordinaryTarget = preserveLoadedPages ? orderPage : 1;
        // VIP pages are only kept once a VIP list has loaded; before that, vipOrderPage may not
        // yet describe a real list.
        final int vipTarget =
                preserveLoadedPages && vipOrdersReady ? vipOrderPage : 1;
        ArrayList<String[]> fetches = new ArrayList<>();
        if (ordinaryPath != null) {
            for (int p = 1; p <= ordinaryTarget; p++) {
                fetches.add(new String[]{"ordinary" + p, orderListPath(p)});
            }
        }
        if (vipPathFinal != null) {
            for (int p = 1; p <= vipTarget; p++) {
                fetches.add(new String[]{"vip" + p, vipOrderListPath(p)});
            }
        }
        // Partial failure is allowed, so one failed page leaves its key out of data and the other
        // pages still merge.
        runIo(() -> readTogether(fetches.toArray(new String[0][]), true), data -> {
            boolean ordinaryChanged = false;
            if (ordinaryPath != null && data.optJSONObject("ordinary1") != null) {
                JSONArray merged = new JSONArray();
                HashSet<Integer> ordinarySeen = new HashSet<>();
                for (int p = 1; p <= ordinaryTarget; p++) {
                    JSONObject pageData = data.optJSONObject("ordinary" + p);
                    // Merging stops at the first missing page, so a failure on page 2 of 3 leaves
                    // orderPage at 1 and later pages are not appended past the gap.
                    if (pageData == null || pageData.optJSONArray("data") == null) break;
                    appendUniqueOrders(merged, pageData.optJSONArray("data"), ordinarySeen);
                    orderPage = p;
                    // If last_page is absent, the current page is treated as the last.
                    orderLastPage = pageData.optInt("last_page", p);
                    if (p >= orderLastPage) break;
                }
                ordinaryChanged = !orders.toString().equals(merged.toString());
                orders = merged;
            }
            boolean vipChanged = false;
            if (vipPathFinal != null && data.optJSONObject("vip1") != null) {
                JSONArray merged = new JSONArray();
                HashSet<Integer> vipSeen = new HashSet<>();
                for (int p = 1; p <= vipTarget; p++) {
                    JSONObject pageData = data.optJSONObject("vip" + p);
                    if (pageData == null) break;
                    appendUniqueOrders(merged, vipItems(pageData), vipSeen);
                    vipOrderPage = p;
                    // The VIP list signals more pages with hasMore instead of last_page.
                    vipMoreOrders = pageData.optBoolean("hasMore");
                    if (!vipMoreOrders) break;
                }
                // The first VIP load always counts as a change, even when it is empty, so the list
                // is drawn at least once.
                vipChanged = !vipOrdersReady
                        || !vipOrders.toString().equals(merged.toString());
                vipOrders = merged;
                vipOrdersReady = true;
            }
            // Only when every first page failed is this an error; an empty fetch list, for example
            // a non-OTC user on the "出售" filter, still succeeds.
            if (fetches.size() > 0
                    && !data.has("ordinary1")
                    && !data.has("vip1")) {
                throw new IllegalStateException("订单暂时无法刷新，请稍后重试");
            }
            // Set.add returns true only the first time, which forces one render after the first
            // sync even if nothing changed.
            boolean firstOrderSync = loadedPages.add("orders");
            if ("orders".equals(failedLoadPage)) failedLoadPage = null;
            // Background refreshes that change nothing skip the render, which keeps the view and
            // its scroll position as they are.
            if (!preserveLoadedPages || ordinaryChanged || vipChanged || firstOrderSync) renderKeepingScroll();
            refreshUnreadCount();
        }, true, false, preserveLoadedPages);
    }

    /**
     * Dedupes by id across pages, because page boundaries can shift between requests. An order
     * without an id reads as 0, so only the first such order is kept.
     */
    private void appendUniqueOrders(
            JSONArray target, JSONArray source, Set<Integer> seen) {
        for (int i = 0; i < source.length(); i++) {
            JSONObject order = source.optJSONObject(i);
            if (order != null && seen.add(order.optInt("id"))) target.put(order);
        }
    }

    /**
     * Starts every read at once and returns {key: data}, in endpoint order. With
     * allowPartialFailure, failed keys are missing and their hints go under "__failures"; without
     * it, the first failure in endpoint order is rethrown.
     */
    private JSONObject readTogether(
            String[][] endpoints, boolean allowPartialFailure) throws Exception {
        Map<String, Future<JSONObject>> tasks = new LinkedHashMap<>();
        for (String[] endpoint : endpoints) {
            tasks.put(endpoint[0], pageFetchWorker.submit(() -> api.get(endpoint[1])));
        }
        JSONObject data = new JSONObject();
        JSONObject failures = new JSONObject();
        try {
            for (Map.Entry<String, Future<JSONObject>> entry : tasks.entrySet()) {
                try {
                    // JSONObject.get throws when a response has no "data", so that case counts as
                    // a failed read.
                    data.put(entry.getKey(), entry.getValue().get().get("data"));
                } catch (ExecutionException executionError) {
                    Throwable cause = executionError.getCause();
                    // Failures are unwrapped to their cause, and an Error cause is wrapped so
                    // callers only ever see an Exception.
                    Exception failure = cause instanceof Exception ? (Exception) cause : new Exception(cause);
                    if (!allowPartialFailure) throw failure;
                    failures.put(entry.getKey(), readFailureHint(failure));
                    Log.w("ZALRETIX_READ", "section=" + entry.getKey()
                            + " reason=" + readFailureCode(failure));
                }
            }
            if (failures.length() > 0) data.put("__failures", failures);
            return data;
        } catch (InterruptedException error) {
            // Restores the interrupt flag before rethrowing, so the thread's owner can still see
            // it.
            Thread.currentThread().interrupt();
            throw error;
        } finally {
            // On normal return every future is already done; the cancel matters when a failure or
            // interrupt ends the loop early, so the reads still pending are stopped.
            for (Future<JSONObject> task : tasks.values()) task.cancel(true);
        }
    }

    /**
     * Loads the home dashboard section by section and draws each of the three stages as soon as
     * its inputs arrive, without waiting for the slowest request.
     */
    private void refreshHomeExtras() {
        if (!"home".equals(page)) return;
        if (!api.hasAuthenticatedSession()) return;
        if (refreshing || loading) return;
        // Only one home load runs at a time; the flag is cleared when every section has reported,
        // or by clearUiSession.
        if (homeExtrasLoading) return;
        homeExtrasLoading = true;
        homeExtrasFailed = false;
        final int pageGeneration = generation;
        final long openedAt = SystemClock.elapsedRealtime();
        // Single-element arrays act as mutable holders for the lambdas. They are only touched in
        // main-thread callbacks, so they need no locking.
        final JSONObject[] snapshot = new JSONObject[]{new JSONObject()};
        // One flag per stage: reception (switch and listings), active orders, and completed today.
        // Each stage is applied at most once per load.
        final boolean[] rendered = new boolean[3];
        final boolean showVipMerchant =
                canUseOtc() && merchant != null && merchant.has("otcRole");
        String[][] sources = new String[][]{
                {"switch", "/api/escrow/merchant/global-switch"},
                {"listings", "/api/escrow/merchant/listings?pageSize=100"},
                {"order1", "/api/escrow/order/list?role=merchant&status=1&page=1"},
                {"order2", "/api/escrow/order/list?role=merchant&status=2&page=1"},
                {"order5", "/api/escrow/order/list?role=merchant&status=5&page=1"},
                {"completed", "/api/escrow/order/list?role=merchant&status=3"
                + "&date_from=" + today() + "&date_to=" + today() + "&page=1"},
                {"vip-market", ""}
        };
        // Sections still outstanding; the VIP market is only fetched for OTC merchants.
        int expected = showVipMerchant ? 7 : 6;
        final int[] remaining = {expected};
        for (int sourceIndex = 0; sourceIndex < sources.length; sourceIndex++) {
            String[] source = sources[sourceIndex];
            boolean vipMarketSection = "vip-market".equals(source[0]);
            if (vipMarketSection && !showVipMerchant) continue;
            Future<?> task = pageFetchWorker.submit(() -> {
                Object value = null;
                Exception failure = null;
                try {
                    value = vipMarketSection ? readVipMarket() : api.get(source[1]).get("data");
                } catch (Exception error) {
                    failure = error;
                }
                final Object finalValue = value;
                final Exception finalFailure = failure;
                uiHandler.post(() -> {
                    // Results from a previous session, or that arrive after leaving home, are
                    // dropped before they touch any state.
                    if (pageGeneration != generation || !"home".equals(page)) return;
                    boolean commit = false;
                    if (finalFailure == null) {
                        try {
                            // A null value removes the key instead of storing it, so that
                            // section's stage is never ready.
                            snapshot[0].put(source[0], finalValue);
                        } catch (Exception error) {
                            homeExtrasFailed = true;
                        }
                    } else {
                        homeExtrasFailed = true;
                        Log.w("ZALRETIX_READ", "section=" + source[0]
                                + " reason=" + readFailureCode(finalFailure));
                    }
                    // Counts failed sections too, so loading still ends when some reads fail.
                    remaining[0]--;
                    if (vipMarketSection && finalValue instanceof JSONObject) {
                        JSONObject market = (JSONObject) finalValue;
                        // The market is only replaced, and redrawn, when its JSON text has
                        // changed.
                        if (vipMarket == null || !vipMarket.toString().equals(market.toString())) {
                            vipMarket = market;
                            commit = true;
                        }
                    }
                    if (!rendered[0]
                            && snapshot[0].optJSONObject("switch") != null
                            && snapshot[0].optJSONArray("listings") != null) {
                        rendered[0] = true;
                        switchState = snapshot[0].optJSONObject("switch");
                        listings = snapshot[0].optJSONArray("listings");
                        listingsSnapshotReady = true;
                        int onlineListings = 0;
                        for (int index = 0; index < listings.length(); index++) {
                            JSONObject listing = listings.optJSONObject(index);
                            if (listing != null && listing.optInt("status") == 1) onlineListings++;
                        }
                        try {
                            if (homeStats == null) homeStats = new JSONObject();
                            homeStats.put("active_listings", onlineListings);
                        } catch (Exception error) {
                            homeExtrasFailed = true;
                        }
                        // Timing logs are written only in builds whose package name ends in
                        // ".internal".
                        if (getPackageName().endsWith(".internal")) {
                            Log.i("ZALRETIX_UI_TIMING", "page=home stage=reception_ready ms="
                                    + (SystemClock.elapsedRealtime() - openedAt));
                        }
                        commit = true;
                    }
                    // All three status lists must be present. If any one fails, active orders are
                    // not shown for this load.
                    if (!rendered[1]
                            && snapshot[0].has("order1")
                            && snapshot[0].has("order2")
                            && snapshot[0].has("order5")) {
                        rendered[1] = true;
                        try {
                            JSONObject activeStats = activeOrderPreview(snapshot[0]);
                            if (activeStats != null) {
                                if (homeStats == null) homeStats = new JSONObject();
                                homeStats.put("active_orders", activeStats.optInt("active_orders"));
                                homeOrders = activeStats.getJSONArray("orders");
                                if (getPackageName().endsWith(".internal")) {
                                    Log.i("ZALRETIX_UI_TIMING", "page=home stage=active_orders_ready ms="
                                            + (SystemClock.elapsedRealtime() - openedAt));
                                }
                                commit = true;
                            } else {
                                homeExtrasFailed = true;
                            }
                        } catch (Exception error) {
                            homeExtrasFailed = true;
                        }
                    }
                    if (!rendered[2] && snapshot[0].optJSONObject("completed") != null) {
                        rendered[2] = true;
                        if (homeStats == null) homeStats = new JSONObject();
                        try {
                            homeStats.put("completed_today",
                                    snapshot[0].getJSONObject("completed").optInt("total", 0));
                        } catch (Exception error) {
                            homeExtrasFailed = true;
                        }
                        // Records which day completed_today refers to.
                        homeSnapshotDate = today();
                        if (getPackageName().endsWith(".internal")) {
                            Log.i("ZALRETIX_UI_TIMING", "page=home stage=completed_ready ms="
                                    + (SystemClock.elapsedRealtime() - openedAt));
                        }
                        commit = true;
                    }
                    boolean snapshotComplete = remaining[0] == 0;
                    if (snapshotComplete) {
                        homeExtrasLoading = false;
                        homeFetchTasks.clear();
                    }
                    // The last section forces a render even with no new data, so the loading state
                    // is cleared on screen.
                    if (snapshotComplete || commit) renderKeepingScroll();
                });
            });
            homeFetchTasks.add(task);
        }
        // Draws the loading state right away, before any section returns.
        renderKeepingScroll();
    }

    private void renderKeepingScroll() {
        ScrollView previousScroll = contentScroll;
        int savedY = previousScroll == null ? 0 : previousScroll.getScrollY();
        render();
        ScrollView currentScroll = contentScroll;
        // The offset is only reapplied when render built a new scroll view; a reused view keeps
        // its own position.
        if (savedY <= 0 || currentScroll == null || currentScroll == previousScroll) return;
        final int y = savedY;
        final ScrollView targetScroll = currentScroll;
        // The rebuilt scroll view has no content height yet; restore the offset after its first layout.
        currentScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                targetScroll.removeOnLayoutChangeListener(this);
                // Skipped if a later render has already replaced this view.
                if (contentScroll == targetScroll) targetScroll.scrollTo(0, y);
            }
        });
    }

    /**
     * Builds the home preview from the first pages of statuses 1, 2 and 5. For example, totals of
     * 4, 2 and 0 give active_orders 6 and the three newest items. Returns null if any list is
     * missing.
     */
    private JSONObject activeOrderPreview(JSONObject response) throws Exception {
        if (!response.has("order1") || !response.has("order2") || !response.has("order5")) return null;
        ArrayList<JSONObject> active = new ArrayList<>();
        int total = 0;
        for (int status : new int[]{1, 2, 5}) {
            JSONObject page = response.optJSONObject("order" + status);
            if (page == null) return null;
            JSONArray items = page.optJSONArray("data");
            if (items == null) return null;
            // Uses the server total and falls back to the page length when total is absent.
            total += page.optInt("total", items.length());
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item != null) active.add(item);
            }
        }
        // Sorts newest first by comparing createdAt as text, so the order is only chronological
        // when the timestamps sort as strings. Items without createdAt read as "" and go last.
        active.sort(Comparator.comparing((JSONObject item) ->
                item.optString("createdAt")).reversed());
        JSONArray preview = new JSONArray();
        for (int index = 0; index < Math.min(3, active.size()); index++) {
            preview.put(active.get(index));
        }
        JSONObject stats = new JSONObject().put("orders", preview).put("active_orders", total);
        JSONObject completed = response.optJSONObject("completed");
        if (completed != null) {
            stats.put("completed_today", completed.optInt("total", 0));
        }
        return stats;
    }

    private JSONObject vipMarket;
    private JSONObject vipOffer;
    private JSONObject vipOrder;
    private JSONObject vipEdit;
    private JSONArray vipListings = new JSONArray();
    private JSONArray vipOrders = new JSONArray();
    private JSONArray vipBuyerAccounts = new JSONArray();
    private boolean vipMoreOrders;
    private boolean vipListingsReady;
    private boolean vipOrdersReady;
    private int vipOrderPage = 1;
    private String vipOrderFilter = "全部";
    private String pendingPushEventId;
    private boolean busyFeedback;
    private SecureSessionStore sessionStore;

    /**
     * Refused while another operation is loading. The session is always cleared locally, even when
     * the logout request fails.
     */
    private void signOut() {
        if (loading) {
            if (!busyFeedback) showFeedback("正在处理，请稍候", true);
            return;
        }
        loading = true;
        cancelBackgroundRefresh();
        // Bumped before the request so any result still in flight for this user is discarded.
        final int signOutGeneration = ++generation;
        showFeedback("正在退出账号", true);
        worker.execute(() -> {
            PushIntegration.unbindAndClear(api);
            try {
                api.logout();
            } catch (Exception ignored) {
            } finally {
                api.clearSession();
            }
            runOnUiThread(() -> {
                // If anything else changed generation in the meantime, this callback does nothing
                // and leaves the UI to that newer action.
                if (isFinishing() || isDestroyed() || signOutGeneration != generation) return;
                loading = false;
                if (busyFeedback) dismissFeedback();
                clearUiSession();
                render();
            });
        });
    }

    /**
     * Returns every per-user field to its initial value and shows the login page. generation is
     * bumped first so callbacks already queued are ignored.
     */
    private void clearUiSession() {
        generation++;
        restoreOrdersForUser = 0;
        uiHandler.removeCallbacks(marketAndOrderPoll);
        vipMarket = null;
        vipOffer = null;
        vipOrder = null;
        vipEdit = null;
        vipListings = new JSONArray();
        vipOrders = new JSONArray();
        vipBuyerAccounts = new JSONArray();
        vipListingsReady = false;
        vipOrdersReady = false;
        vipOrderFilter = "全部";
        api.clearSession();
        if (sessionStore != null) {
            sessionStore.clear();
        }
        PushIntegration.stopLocal();
        getSystemService(NotificationManager.class).cancelAll();
        cancelBackgroundRefresh();
        user = null;
        merchant = null;
        switchState = null;
        homeStats = null;
        orderDetail = null;
        pendingProofOrderId = 0;
        proofOrderId = 0;
        proofPreview = null;
        proofUploadUrl = null;
        discardProofCameraFile(proofCameraFile);
        proofCameraFile = null;
        loginChallenge = null;
        selectedPayment = null;
        selectedListing = null;
        pendingAlipayQrSelection = null;
        transferRecipient = null;
        chatDraft = "";
        listings = new JSONArray();
        orders = new JSONArray();
        homeOrders = new JSONArray();
        ledger = new JSONArray();
        ledgerTotals = null;
        ledgerPage = 1;
        ledgerTotal = 0;
        loadedPages.clear();
        failedLoadPage = null;
        loadFailureHint = "";
        homeExtrasLoading = false;
        homeExtrasFailed = false;
        homeSnapshotDate = "";
        listingsSnapshotReady = false;
        payments = new JSONArray();
        supportMessages = new JSONArray();
        tickets = new JSONArray();
        notifications = new JSONArray();
        selectedNotification = null;
        unreadCount = 0;
        inviteInfo = null;
        inviteQrLink = null;
        inviteQrBitmap = null;
        kycStatus = null;
        merchantApplyStatus = null;
        merchantRequirements = null;
        depositState = null;
        withdrawState = null;
        depositPageNo = 1;
        withdrawPageNo = 1;
        commissionData = null;
        commissionPageNo = 1;
        agentData = null;
        agentPageNo = 1;
        authAccount = "";
        for (int index = 0; index < kycPhotoUris.length; index++) {
            kycPhotoUris[index] = null;
            kycPhotoLabels[index] = null;
        }
        orderId = 0;
        orderPage = 1;
        orderLastPage = 1;
        orderDate = today();
        orderDateMode = "今天";
        orderFilter = "全部";
        page = "login";
        pendingPushEventId = null;
    }

    /**
     * Returns true only when a user was signed in and the API no longer holds a session. The
     * expiry message is shown only while the activity is in the foreground.
     */
    private boolean handleLostSession() {
        if (user == null || api.hasAuthenticatedSession()) return false;
        if (userDrawer != null) userDrawer.dismiss();
        clearUiSession();
        render();
        if (activityForeground) error("登录已过期，请重新登录");
        return true;
    }

    /**
     * Default form: feedback is shown and the call is not inline.
     */
    private <T> void runIo(Checked<T> task, Consumer<T> onSuccess) {
        runIo(task, onSuccess, false);
    }

    /**
     * Same as runIo, but with inline set.
     */
    private <T> void runInlineIo(Checked<T> task, Consumer<T> onSuccess) {
        runIo(task, onSuccess, false, true);
    }

    /**
     * Same as runIo, but with silent set.
     */
    private <T> void runBackgroundIo(Checked<T> task, Consumer<T> onSuccess) {
        runIo(task, onSuccess, true);
    }

    private <T> void runIo(Checked<T> task, Consumer<T> onSuccess, boolean silent) {
        runIo(task, onSuccess, silent, false);
    }

    private <T> void runIo(Checked<T> task, Consumer<T> onSuccess, boolean silent, boolean inline) {
        runIo(task, onSuccess, silent, inline, false);
    }

}
