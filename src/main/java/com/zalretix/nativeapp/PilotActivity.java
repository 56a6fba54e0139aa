package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    /**
     * Each request code must differ so onActivityResult can tell the gallery, camera and QR
     * pickers apart.
     */
    private static final int PROOF_GALLERY_REQUEST = 6411;
    private static final int PROOF_CAMERA_REQUEST = 6412;
    private static final int ALIPAY_QR_REQUEST = 6413;
    private static final int PUSH_PERMISSION_REQUEST = 6423;
    private static final int LISTING_PAYMENT_DISABLED = 4010;

    private static final long MARKET_AND_ORDER_POLL_MS = 5_000;
    private static final long UNREAD_BADGE_POLL_MS = 30_000;
    private static final long UPDATE_CHECK_INTERVAL_MS = 300_000;
    private static final long PUSH_REBIND_INTERVAL_MS = 60_000;
    private static final String VIP = "/api/escrow/merchant/vip/";

    /**
     * These are the version gate states. Only UPDATE_READY lets polling, push handling and
     * refreshes run.
     */
    private static final int UPDATE_CHECKING = 0;
    private static final int UPDATE_READY = 1;
    private static final int UPDATE_REQUIRED = 2;
    private static final int UPDATE_UNAVAILABLE = 3;

    private final EscrowApiClient api = new EscrowApiClient();
    private final MerchantTransferApi transfers = new MerchantTransferApi(api);
    /**
     * A single thread runs the update fetch in the background, off the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService readWorker = Executors.newFixedThreadPool(2);
    private final ExecutorService pageFetchWorker = Executors.newFixedThreadPool(6);
    private final ArrayList<Future<?>> homeFetchTasks = new ArrayList<>();
    private SecureSessionStore sessionStore;
    private String sessionRestoreError = "";
    private Future<?> backgroundTask;

    private volatile boolean sessionSaveSucceeded = true;
    private int depositPageNo = 1;
    private int withdrawPageNo = 1;
    private int agentPageNo = 1;
    private String authAccount = "";
    private String commissionStart = "";
    private String commissionEnd = "";
    private int commissionPageNo = 1;
    /**
     * The three KYC photo slots share indexes with kycPhotoLabels.
     */
    private final Uri[] kycPhotoUris = new Uri[3];
    private final TextView[] kycPhotoLabels = new TextView[3];

    private int bg;
    private int ink;
    private int line;
    private int muted;
    private int accent;
    private LinearLayout root;
    private ScrollView contentScroll;
    private LinearLayout body;
    private LinearLayout bottom;
    private PullRefreshLayout pull;
    private JSONObject user;
    private JSONObject merchant;
    private JSONObject loginChallenge;
    private JSONObject merchantApplyStatus;
    private JSONObject merchantRequirements;
    private JSONObject kycStatus;
    private JSONObject homeStats;
    private JSONObject inviteInfo;
    private Bitmap inviteQrBitmap;
    private String inviteQrLink;
    private JSONObject agentData;
    private JSONObject commissionData;
    private JSONObject depositState;
    private JSONObject withdrawState;
    private JSONObject switchState;
    private JSONObject ledgerTotals;
    private int ledgerTotal;
    private JSONArray listings = new JSONArray();
    private JSONArray orders = new JSONArray();
    private JSONArray homeOrders = new JSONArray();
    private JSONArray payments = new JSONArray();
    private JSONArray ledger = new JSONArray();
    private JSONArray supportMessages = new JSONArray();
    private JSONArray tickets = new JSONArray();
    private JSONArray notifications = new JSONArray();
    private JSONObject selectedNotification;
    private JSONObject selectedListing;
    private JSONObject selectedPayment;
    private MerchantTransferApi.Recipient transferRecipient;
    private final Set<String> loadedPages = new HashSet<>();
    private String homeSnapshotDate = "";
    private boolean listingsSnapshotReady;
    private boolean homeExtrasLoading;
    private boolean homeExtrasFailed;
    private String failedLoadPage;

    private String page = "login";
    private String orderDate = today();
    private String orderDateMode = "\u4eca\u5929";
    private String orderFilter = "\u5168\u90e8";
    private String listingFilter = "\u5168\u90e8";
    private String unavailableFeature = "";
    private String unavailableRoute = "";
    private String unavailableReturnPage = "home";
    private String informationReturnPage = "home";
    private int orderPage = 1;
    private int orderLastPage = 1;
    private JSONObject orderDetail;
    private int orderId;
    private TextView orderCountdown;
    private long orderDeadlineMillis;
    private boolean dark;
    private boolean hideAmounts;
    private int surface;

    private int proofOrderId;
    private int pendingProofOrderId;
    private Bitmap proofPreview;
    private String proofUploadUrl;
    private File proofCameraFile;
    private Consumer<Uri> pendingAlipayQrSelection;

    private boolean loading;
    private boolean refreshing;
    private volatile int generation;
    private boolean activityForeground;
    private boolean approvalLocked;
    private boolean busyFeedback;
    private PopupWindow feedbackPopup;
    private Runnable feedbackExpiry;
    private Button pendingTapButton;
    private Dialog userDrawer;
    private View unreadDot;
    private int unreadCount;
    private int securityMode;
    private int verificationType;

    private String pendingPushEventId;
    private int restoreOrdersForUser;
    private long lastPushRebindAt;

    /**
     * This starts at UPDATE_READY, so only builds that reset it in onCreate are ever blocked.
     */
    private int updateGate = 1;
    private boolean updateCheckInFlight;
    private boolean latestVersionCheckFailed;
    private long lastUpdateCheckAt;
    private InternalUpdatePolicy updatePolicy;

    private String ledgerFilter = "\u5168\u90e8";
    private String ledgerStart = "";
    private String ledgerEnd = "";
    private int ledgerPage = 1;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable orderCountdownTick = this::updateOrderCountdown;

    private final Runnable marketAndOrderPoll = new Runnable() {
        @Override
        public void run() {
            // Polling stops while in the background or while the version gate blocks the app.
            if (!activityForeground || updateGate != UPDATE_READY) return;
            // While a saved session is being restored, each poll retries the restore and keeps
            // polling. It does not fall through to the session checks below.
            if ("session-restore".equals(page)) {
                if (!loading) restoreSavedSession();
                scheduleMarketAndOrderPoll();
                return;
            }
            // A lost session ends the poll without rescheduling.
            if (!loading && handleLostSession()) return;
            // Without an authenticated session the poll is not rescheduled.
            if (api.hasAuthenticatedSession()) {
                if (!loading && !refreshing) {
                    switch (page) {
                        case "orders":
                        case "order":
                        case "vip-order":
                            refresh(false, true);
                            break;
                        case "home":
                            // The home page skips this refresh while its extra sections are still
                            // loading, so overlapping home fetches are not started.
                            if (!homeExtrasLoading) refresh(false, true);
                            break;
                        default:
                            // Other pages only refresh the unread badge.
                            refreshUnreadCount();
                            break;
                    }
                }
                scheduleMarketAndOrderPoll();
            }
        }
    };

    private final Runnable versionTick = new Runnable() {
        @Override
        public void run() {
            // Non-internal builds drop the tick and never reschedule it.
            if (!isInternalBuild()) return;
            // When the check is due but the app is loading or an edit page is open, the tick is
            // pushed back a full interval. checkInternalUpdate reschedules the tick itself.
            if (updateGate == UPDATE_READY && !loading && !isEditingPage()) checkInternalUpdate();
            else if (updateGate == UPDATE_READY && activityForeground) {
                uiHandler.postDelayed(this, UPDATE_CHECK_INTERVAL_MS);
            }
        }
    };

    private String loadFailureHint = "";

    // Support chat: the typed draft is kept across re-renders.
    private String chatDraft = "";
    private LinearLayout chatItems;

    private final Runnable supportPoll = () -> {
        if ("support".equals(page) && !loading) refresh();
    };

    // VIP storefront.
    private JSONObject vipMarket;
    private JSONObject vipOffer;
    private JSONObject vipOrder;
    private JSONObject vipEdit;
    private boolean vipMoreListings;
    private boolean vipListingsReady;

    private boolean vipMoreOrders;
    private boolean vipOrdersReady;
    private JSONArray vipListings = new JSONArray();
    private JSONArray vipOrders = new JSONArray();
    private JSONArray vipBuyerAccounts = new JSONArray();
    private int vipListingPage = 1;
    private int vipOrderPage = 1;
    private String vipOrderFilter = "\u5168\u90e8";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        api.setClientApp(getPackageName());
        api.setOrigin(getString(R.string.escrow_api_origin));
        sessionStore = new SecureSessionStore(this,
                getString(R.string.escrow_api_origin), getPackageName());
        // A saved session starts on the restore gate instead of the login card.
        if (sessionStore.hasSavedSession()) page = "session-restore";
        if (state != null) {
            pendingPushEventId = state.getString("pendingPushEventId");
            restoreOrdersForUser = state.getInt("restoreOrdersForUser");
        }
        capturePushIntent(getIntent());
        dark = getPreferences(MODE_PRIVATE).getBoolean("dark", false);
        hideAmounts = getPreferences(MODE_PRIVATE).getBoolean("hide", false);
        setColors();
        // Internal builds start blocked on the checking state. Other builds keep the initial ready
        // value and are never gated.
        if (isInternalBuild()) updateGate = UPDATE_CHECKING;
        render();
        if (isInternalBuild()) checkInternalUpdate();
        else if ("session-restore".equals(page)) restoreSavedSession();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        capturePushIntent(intent);
        // If the app is gated, logged out or still restoring, the id stays pending and is opened
        // later by showAfterLogin or the update check.
        if (updateGate == UPDATE_READY && api.hasAuthenticatedSession()
                && !"session-restore".equals(page)) {
            openPendingPushEvent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pendingPushEventId", pendingPushEventId);
        // Keep the user id through a restore gate so order recovery stays account scoped.
        if ("orders".equals(page) && user != null) {
            outState.putInt("restoreOrdersForUser", user.optInt("user_id"));
        } else if ("session-restore".equals(page)) {
            outState.putInt("restoreOrdersForUser", restoreOrdersForUser);
        }
    }

    private void capturePushIntent(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null || !"zalretix".equals(data.getScheme())
                || !"push".equals(data.getHost()) || !"/open".equals(data.getPath())) return;
        String eventId = data.getQueryParameter("event_id");
        // Only 1 to 80 letters, digits, colons, underscores or hyphens are accepted. Any other
        // value is ignored, and an earlier pending id is kept.
        if (eventId != null && eventId.matches("^[A-Za-z0-9:_-]{1,80}$")) pendingPushEventId = eventId;
    }

    private boolean openPendingPushEvent() {
        if (pendingPushEventId == null || !api.hasAuthenticatedSession()) return false;
        // While a load is running, this retries every 500 ms until the activity finishes. It
        // reports true because the event is still being handled.
        if (loading) {
            uiHandler.postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) openPendingPushEvent();
            }, 500);
            return true;
        }
        // The pending id is cleared before the request so a repeated call cannot open the same
        // event twice. If the merchant is not approved, the event is dropped rather than kept.
        String eventId = pendingPushEventId;
        pendingPushEventId = null;
        if (!approvedMerchant()) return false;
        runIo(() -> api.resolveAndLoadPush(eventId), response -> {
            JSONObject event = response.optJSONObject("event");
            if (event == null) throw new IllegalStateException("\u901a\u77e5\u4e8b\u4ef6\u8bfb\u53d6\u5931\u8d25");
            // The event is marked viewed only after it has been read back successfully.
            PushIntegration.viewed(eventId);
            if ("order".equals(event.optString("target"))) {
                JSONObject order = response.optJSONObject("order");
                // The returned order must match the event's order_id. Otherwise the detail page
                // could show a different order than the notification named.
                if (order == null || order.optInt("id") != event.optInt("order_id")) {
                    throw new IllegalStateException("\u8ba2\u5355\u72b6\u6001\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u4ece\u8ba2\u5355\u5217\u8868\u91cd\u65b0\u67e5\u770b");
                }
                orderId = order.optInt("id");
                orderDetail = order;
                page = "order";
                render();
            } else if ("support".equals(event.optString("target"))) {
                JSONArray messages = response.optJSONArray("messages");
                if (messages == null) throw new IllegalStateException("\u5ba2\u670d\u6d88\u606f\u8bfb\u53d6\u5931\u8d25");
                supportMessages = messages;
                page = "support";
                render();
                scrollChatToBottom();
                scheduleSupportPoll();
            } else {
                page = "notifications";
                refresh();
                render();
            }
        });
        return true;
    }

    private void showAfterLogin() {
        // Orders are restored only for the same account that was on the orders page when state was
        // saved. The id is reset to 0 afterwards so the restore happens once.
        boolean restoreOrders = approvedMerchant() && merchant != null
                && restoreOrdersForUser == user.optInt("user_id");
        restoreOrdersForUser = 0;
        page = restoreOrders ? "orders" : (approvedMerchant() ? "home" : "onboarding");
        // A restored orders page on an account without OTC access starts on the VIP order filter
        // instead.
        if (restoreOrders && !canUseOtc()) vipOrderFilter = "\u5546\u884c\u51fa\u552e";
        refresh();
        render();
        if (pushAllowed()) {
            // Recording the bind time here keeps onResume from rebinding again within
            // PUSH_REBIND_INTERVAL_MS.
            lastPushRebindAt = SystemClock.elapsedRealtime();
            PushIntegration.start(this, api);
        }
        openPendingPushEvent();
        scheduleMarketAndOrderPoll();
    }

    /** Push needs a live session, an approved merchant, local consent and notification permission. */
    private boolean pushAllowed() {
        return api.hasAuthenticatedSession() && approvedMerchant()
                && PushIntegration.available()
                && getPreferences(MODE_PRIVATE).getBoolean("pushConsent", false)
                && notificationPermissionGranted();
    }

    private boolean isolatedPilot() {
        return "staging".equals(getString(R.string.pilot_environment));
    }

    private boolean isInternalBuild() {
        return "com.zalretix.nativeapp.internal".equals(getPackageName());
    }

    private int installedVersionCode() throws Exception {
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    }

    private void checkInternalUpdate() {
        checkInternalUpdate(false);
    }

    private void checkInternalUpdate(boolean userInitiated) {
        // A check already running or a foreground load defers this call. Callers such as onResume
        // and versionTick try again later.
        if (!isInternalBuild() || updateCheckInFlight || loading) return;
        // Any gate other than ready counts as a startup check. A failure then leaves the app
        // blocked on the unavailable page instead of falling through to the normal UI.
        boolean startupChecking = updateGate != UPDATE_READY;
        updateCheckInFlight = true;
        if (startupChecking) {
            updateGate = UPDATE_CHECKING;
            // Bumping the generation makes results from work started before the check count as
            // stale, so they cannot repaint over the gate page.
            generation++;
            cancelBackgroundRefresh();
            render();
        } else if (userInitiated && "version-update".equals(page)) {
            render();
        }
        worker.execute(() -> {
            InternalUpdatePolicy result = null;
            Exception failure = null;
            try {
                result = InternalUpdatePolicy.fetch();
            } catch (Exception e) {
                failure = e;
            }
            final Exception finalFailure = failure;
            final InternalUpdatePolicy finalResult = result;
            runOnUiThread(() -> {
                // The result is dropped if the activity is going away, and then the in-flight flag
                // is not reset.
                if (isFinishing() || isDestroyed()) return;
                updateCheckInFlight = false;
                latestVersionCheckFailed = finalFailure != null;
                if (finalFailure != null) {
                    Log.w("ZALRETIX_UPDATE",
                            "check_failed=" + finalFailure.getClass().getSimpleName());
                    if (startupChecking) {
                        updateGate = UPDATE_UNAVAILABLE;
                        render();
                    } else if (activityForeground) {
                        uiHandler.removeCallbacks(versionTick);
                        // A failed background check retries after one minute rather than the full
                        // five-minute interval.
                        uiHandler.postDelayed(versionTick, 60_000);
                    }
                    // A failed check while already ready keeps the app usable; an unverified gate stays blocked.
                    if (!startupChecking && "version-update".equals(page)) {
                        render();
                        if (userInitiated) error("\u6682\u65f6\u65e0\u6cd5\u68c0\u67e5\u66f4\u65b0\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                    }
                    return;
                }
                try {
                    updatePolicy = finalResult;
                    updateGate = finalResult.requiresUpdate(installedVersionCode())
                            ? UPDATE_REQUIRED : UPDATE_READY;
                } catch (Exception e) {
                    if (startupChecking) updateGate = UPDATE_UNAVAILABLE;
                }
                // This is stamped only after a successful fetch. After a failure, the shorter
                // retry above reruns the check instead of the resume interval.
                lastUpdateCheckAt = SystemClock.elapsedRealtime();
                // Required or unverifiable versions invalidate pending work, close the drawer and
                // feedback popup, then show only the gate page.
                if (updateGate != UPDATE_READY) {
                    // Drop pending work and overlays before showing the blocking update page.
                    generation++;
                    cancelBackgroundRefresh();
                    if (userDrawer != null) userDrawer.dismiss();
                    dismissFeedback();
                    render();
                    return;
                }
                if (activityForeground) {
                    uiHandler.removeCallbacks(versionTick);
                    uiHandler.postDelayed(versionTick, UPDATE_CHECK_INTERVAL_MS);
                }
                if (startupChecking) {
                    render();
                    // Internal builds defer session restore and push handling until the version
                    // gate first turns ready; onCreate does not start them for these builds.
                    if ("session-restore".equals(page)) restoreSavedSession();
                    else if (api.hasAuthenticatedSession() && activityForeground) {
                        if (autoRefreshPage(page)) refresh(true);
                        openPendingPushEvent();
                    }
                } else if ("version-update".equals(page)) {
                    render();
                }
            });
        });
    }

    /**
     * The gate replaces the whole content view, so nothing of the normal page stays reachable
     * behind it.
     */
    private void renderUpdateGate() {
        root = vertical();
        root.setBackgroundColor(bg);
        setContentView(root);
        ScrollView scroll = new ScrollView(this);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        body = vertical();
        body.setPadding(dp(24), dp(64), dp(24), dp(32));
        scroll.addView(body);
        body.addView(label("PILOT \u5185\u6d4b\u7248", 24, ink, true));
        gap(body, 24);
        if (updateGate == UPDATE_CHECKING) {
            body.addView(label("\u6b63\u5728\u68c0\u67e5\u5e94\u7528\u7248\u672c\u2026", 16, muted, false));
            return;
        }
        if (updateGate == UPDATE_UNAVAILABLE) {
            body.addView(label("\u6682\u65f6\u65e0\u6cd5\u6838\u5bf9\u5e94\u7528\u7248\u672c\uff0c\u8bf7\u8fde\u63a5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002", 16, ink, false));
            button(body, "\u91cd\u65b0\u68c0\u67e5", true, this::checkInternalUpdate);
            return;
        }
        body.addView(label("\u9700\u8981\u66f4\u65b0\u5185\u6d4b\u7248", 21, ink, true));
        gap(body, 12);
        body.addView(label(updatePolicy == null ? "\u8bf7\u5b89\u88c5\u6700\u65b0\u5185\u6d4b\u7248\u540e\u7ee7\u7eed\u4f7f\u7528\u3002" : updatePolicy.message,
                16, ink, false));
        if (updatePolicy != null) {
            gap(body, 12);
            body.addView(label("\u6700\u65b0\u7248\u672c " + updatePolicy.versionName, 14, muted, false));
            button(body, "\u6253\u5f00\u5b98\u65b9\u4e0b\u8f7d\u9875", true, this::openUpdateDownload);
            button(body, "\u590d\u5236\u4e0b\u8f7d\u5730\u5740", false,
                    () -> copyText(pendingTapButton, "\u4e0b\u8f7d\u5730\u5740", updatePolicy.apkUrl));
        }
        button(body, "\u5b89\u88c5\u540e\u91cd\u65b0\u68c0\u67e5", false, this::checkInternalUpdate);
    }

    private void openUpdateDownload() {
        if (updatePolicy == null) return;
        try {
            // Opens the download page externally; nothing is installed from inside this process.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://downloads.example/downloads/download.html")));
        } catch (Exception e) {
            error("\u65e0\u6cd5\u6253\u5f00\u4e0b\u8f7d\u9875\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityForeground = true;
        if (isInternalBuild()) {
            uiHandler.removeCallbacks(versionTick);
            // While the app is gated, resuming only retries the version check. Polling, push
            // rebinding and refreshes are skipped until the gate opens.
            if (updateGate != UPDATE_READY) {
                if (!updateCheckInFlight) checkInternalUpdate();
                return;
            }
            // Resuming forces a check once five minutes have passed since the last successful one,
            // unless a load or an edit page would be disturbed.
            if (updateGate == UPDATE_READY && !loading && !isEditingPage()
                    && SystemClock.elapsedRealtime() - lastUpdateCheckAt >= UPDATE_CHECK_INTERVAL_MS) {
                checkInternalUpdate();
            }
            if (updateGate != UPDATE_READY) return;
            uiHandler.postDelayed(versionTick, UPDATE_CHECK_INTERVAL_MS);
        }
        if ("session-restore".equals(page)) {
            restoreSavedSession();
            scheduleMarketAndOrderPoll();
            return;
        }
        if (!loading && handleLostSession()) return;
        updateOrderCountdown();
        scheduleMarketAndOrderPoll();
        // Rebind push at most once per interval, and only when push is allowed.
        if (pushAllowed()) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastPushRebindAt >= PUSH_REBIND_INTERVAL_MS) {
                lastPushRebindAt = now;
                PushIntegration.rebind(this, api);
            }
        }
        // Returning to the delivery page only re-renders it and does not refetch.
        if ("delivery".equals(page)) {
            render();
            return;
        }
        // Static, edit and detail pages are not refreshed on resume. The second argument is true
        // only for the orders and home pages.
        if (api.hasAuthenticatedSession() && !loading && !isEditingPage()
                && !"session-restore".equals(page) && !"unavailable".equals(page)
                && !"delivery".equals(page)
                && !"guide".equals(page) && !"about".equals(page)
                && !"version-update".equals(page)
                && !"notification-detail".equals(page)) {
            refresh(true, "orders".equals(page) || "home".equals(page));
        }
    }

    @Override
    protected void onPause() {
        // The flag is cleared first so a poll already queued on the handler exits without
        // rescheduling.
        activityForeground = false;
        uiHandler.removeCallbacks(marketAndOrderPoll);
        uiHandler.removeCallbacks(supportPoll);
        uiHandler.removeCallbacks(versionTick);
        uiHandler.removeCallbacks(orderCountdownTick);
        // Only background refreshes are cancelled here. A foreground load in progress is left
        // running.
        if (!loading && (refreshing || homeExtrasLoading)) {
            // Invalidate the running refresh generation and cancel its work.
            generation++;
            cancelBackgroundRefresh();
        }
        super.onPause();
    }

}
