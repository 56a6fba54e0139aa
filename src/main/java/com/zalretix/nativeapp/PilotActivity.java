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
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Layout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.graphics.Insets;
import android.graphics.Outline;
import android.os.Build;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.app.NotificationManager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import java.util.Comparator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.EnumMap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import java.io.IOException;
import java.nio.ByteBuffer;
import android.app.DatePickerDialog;
import java.util.Calendar;
import android.app.NotificationChannel;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.InsetDrawable;
import android.widget.Switch;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.CheckBox;
import android.graphics.BitmapFactory;
import java.util.Arrays;
import java.util.UUID;
import android.content.ClipData;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.AbstractMap;
import android.content.ClipboardManager;
import android.view.HapticFeedbackConstants;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.widget.ProgressBar;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import javax.net.ssl.SSLException;
import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONException;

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
     * A single thread runs submitted tasks one at a time, in submission order.
     */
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

    /**
     * Written on the background thread inside runIo and read afterwards on the UI thread, hence
     * volatile.
     */
    private volatile boolean sessionSaveSucceeded = true;
    private int depositPageNo = 1;
    private int withdrawPageNo = 1;
    private int agentPageNo = 1;
    private String authAccount = "";
    private String commissionStart = "";
    private String commissionEnd = "";
    private int commissionPageNo = 1;
    /**
     * Three slots, indexed by the photo request code minus 4100. kycPhotoLabels uses the same
     * indexes.
     */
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
    /**
     * Bumped by signOut and clearUiSession; callbacks compare it with the value they captured and
     * drop results that belong to an earlier session.
     */
    /**
     * Volatile because the read-pool and worker threads compare it against their captured
     * generation before running.
     */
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
    private boolean openNotifications;
    private int restoreOrdersForUser;
    private long lastPushRebindAt;

    /**
     * This starts at UPDATE_READY, so only builds that reset it in onCreate are ever blocked.
     */
    private int updateGate = UPDATE_READY;
    private boolean updateCheckInFlight;
    private boolean latestVersionCheckFailed;
    private long lastUpdateCheckAt;
    private InternalUpdatePolicy updatePolicy;

    private String ledgerFilter = "\u5168\u90e8";
    private String ledgerStart = "";
    private String ledgerEnd = "";
    private int ledgerPage = 1;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable instance, so removeCallbacks matches whatever was posted earlier.
     */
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

    /**
     * Polls only while the support page is showing and no load is in flight, so a poll never
     * overlaps another request.
     */
  /**
   * The poll refreshes only while the support page is still shown and no load is running, so a
   * late callback does nothing after the user has left.
   */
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
            if (openNotifications) { openNotifications = false; navigate("notifications"); }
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
        // NoticeService's alert asks for the notifications page, opened once signed in.
        if (intent.getBooleanExtra("open-notifications", false)) openNotifications = true;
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
        if (openNotifications) { openNotifications = false; page = "notifications"; }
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
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
                    Uri.parse(InternalUpdatePolicy.DOWNLOAD_PAGE_URL)));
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

    @Override
    protected void onDestroy() {
        // Bumped before anything else is torn down, so a generation value captured earlier no
        // longer matches once the activity is gone.
        generation++;
        uiHandler.removeCallbacks(marketAndOrderPoll);
        uiHandler.removeCallbacks(supportPoll);
        uiHandler.removeCallbacks(versionTick);
        uiHandler.removeCallbacks(orderCountdownTick);
        dismissFeedback();
        if (userDrawer != null) userDrawer.dismiss();
        cancelBackgroundRefresh();
        // shutdownNow interrupts running tasks and drops queued ones. It runs after the handler
        // callbacks are removed, so no poll can submit new work to a stopped executor.
        worker.shutdownNow();
        readWorker.shutdownNow();
        pageFetchWorker.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery and camera results are handed off whole, including cancelled ones. Only the QR
        // and the photo codes check RESULT_OK here.
        if (requestCode == PROOF_GALLERY_REQUEST || requestCode == PROOF_CAMERA_REQUEST) handleProofSelection(requestCode, resultCode, data);
        else if (requestCode == ALIPAY_QR_REQUEST) {
            // The pending callback is cleared before it runs, so a cancelled or empty pick drops
            // it and a callback that opens the picker again can register a new one.
            Consumer<Uri> pending = pendingAlipayQrSelection;
            pendingAlipayQrSelection = null;
            if (pending != null && resultCode == RESULT_OK && data != null && data.getData() != null) pending.accept(data.getData());
        } else {
            // 实名认证照片的请求码从 4100 起，按照片序号递增
            int photoIndex = requestCode - 4100;
            // The range check keeps request codes outside 4100..4102 away from the three-slot
            // arrays. The index also selects one of the three messages below.
            if (photoIndex >= 0 && photoIndex < kycPhotoUris.length && resultCode == RESULT_OK && data != null && data.getData() != null) {
                kycPhotoUris[photoIndex] = data.getData();
                TextView label = kycPhotoLabels[photoIndex];
                if (label != null) label.setText(new String[]{"身份证正面已选择", "身份证反面已选择", "手持身份证照片已选择"}[photoIndex]);
            }
        }
    }
    /**
     * Locale.US keeps the digits ASCII. The date follows the device's default time zone.
     */
    private static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }
    private boolean approvedMerchant() { return user != null && user.optBoolean("isMerchant"); }
    private String grouped(BigDecimal value) {
        // US symbols keep the comma grouping and dot decimal on every device locale.
        DecimalFormat fmt = new DecimalFormat("#,##0.0000", DecimalFormatSymbols.getInstance(Locale.US));
        // DOWN truncates instead of rounding, so a balance is never shown larger than it is. For
        // example, 1234.56789 is shown as "1,234.5678".
        fmt.setRoundingMode(RoundingMode.DOWN);
        return fmt.format(value);
    }

    /**
     * Colors are read when views are built, so this must run before a render for a theme change to
     * show.
     */
    private void setColors() {
        bg = dark ? 0xFF0D0F12 : 0xFFEDF0F3;
        surface = dark ? 0xFF1D2026 : 0xFFFAFBFD;
        ink = dark ? 0xFFF2F3F5 : 0xFF1D3340;
        muted = dark ? 0xFFB3B8C1 : 0xFF526B79;
        accent = dark ? 0xFF55B9F3 : 0xFF28769D;
        line = dark ? 0xFF343840 : 0xFFD6DEE5;
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        // SYSTEM_UI_FLAG_VISIBLE is 0, so dark mode clears the light-status-bar flag and the
        // system draws light icons.
        getWindow().getDecorView().setSystemUiVisibility(
                dark ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
    /**
     * Rounded to the nearest pixel. For example, 17dp at density 2.75 is 46.75, which becomes
     * 47px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @SuppressWarnings("InlinedApi")
    private static void setJustification(TextView view, int mode) {
        view.setJustificationMode(mode);
    }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView label(String value, int size, int color, boolean strong) {
        TextView view = new TextView(this);
        // Every label goes through these replacements, both character forms of the term included.
        // A null value stays null.
        view.setText(value == null ? null : value
                .replace("承兑商", "OTC商家").replace("承兌商", "OTC商家")
                .replace("Zalretix", "ZALRETIX").replace("ZalreTix", "ZALRETIX"));
        view.setTextSize(size);
        view.setTextColor(color);
        // 去掉字体默认留白
        view.setIncludeFontPadding(false);
        if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setPadding(0, dp(5), 0, dp(5));
        view.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        return view;
    }

    private LinearLayout vertical() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    private LinearLayout row() {
        LinearLayout v = new LinearLayout(this);
        v.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    private void touchFeedback(View target, int radiusDp) {
        int ripple = dark ? 0x30FFFFFF : 0x260A6E96;
        // The white mask only gives the ripple its shape, clipping it to the same rounded corners.
        // As a foreground, it draws over whatever background the view already has.
        target.setForeground(new RippleDrawable(
                ColorStateList.valueOf(ripple),
                null,
                background(Color.WHITE, radiusDp)));
    }

    private void gap(LinearLayout parent, int height) {
        View space = new View(this);
        parent.addView(space, new LinearLayout.LayoutParams(1, dp(height)));
    }

    private LinearLayout card() {
        LinearLayout card = vertical();
        card.setPadding(dp(17), dp(17), dp(17), dp(17));
        // Adds itself to body at once, so body must exist and the card lands after whatever was
        // added before it.
        card.setBackground(background(surface, 16));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(8), 0, dp(12));
        body.addView(card, p);
        return card;
    }

    private void title(String value) {
        TextView v = label(value, 24, ink, true);
        v.setPadding(0, dp(9), 0, dp(18));
        body.addView(v);
    }

    private boolean autoRefreshPage(String value) {
        return !"login".equals(value) && !"register".equals(value) && !"password-reset".equals(value)
                && !"login-verify".equals(value) && !"listing-create".equals(value) && !"listing-edit".equals(value)
                && !"vip-buy".equals(value) && !"vip-listing".equals(value) && !"transfer".equals(value)
                && !"payment-add".equals(value) && !"payment-edit".equals(value) && !"notification-detail".equals(value)
                && !"security".equals(value) && !"ticket".equals(value) && !"delivery".equals(value) && !"guide".equals(value)
                && !"about".equals(value) && !"version-update".equals(value) && !"unavailable".equals(value);
    }

    private boolean needsPageData() {
        // Support is excluded because supportPoll refreshes it on its own.
        if (!api.hasAuthenticatedSession() || !autoRefreshPage(page) || "support".equals(page)) return false;
        if ("assets".equals(page) && merchant != null) return false;
        if ("home".equals(page) && merchant != null) return false;
        // The listings page counts as loaded only when all three pieces of state are present.
        if ("listings".equals(page) && listingsSnapshotReady && merchant != null && switchState != null) return false;
        // Order and VIP order pages depend only on their detail object, never on loadedPages.
        if ("order".equals(page)) return orderDetail == null;
        if ("vip-order".equals(page)) return vipOrder == null;
        // Commission and agents force a load when their data is missing. Otherwise they fall
        // through to the loadedPages check.
        if ("commission".equals(page) && commissionData == null) return true;
        if ("agents".equals(page) && agentData == null) return true;
        return !loadedPages.contains(page);
    }

    private String loadingTitle() {
        switch (page) {
            case "home":
            // Home and assets share a title, but loadingPlaceholder skips it on home.
            case "assets": return "资产";
            case "deposit": return "充币";
            case "withdraw": return "提币";
            case "ledger": return "资产流水";
            case "listings": return "我的挂单";
            case "orders": return "订单";
            case "kyc": return "实名认证";
            case "commission": return "佣金记录";
            case "agents": return "我的下级";
            case "invite": return "邀请好友";
            case "notifications": return "通知中心";
            case "payment-methods": return "收款方式";
            case "onboarding": return "申请进度";
            case "merchant-apply": return "申请成为OTC商家";
            case "order": return "订单详情";
            default: return "";
        }
    }

    private void loadingPlaceholder(boolean failed) {
        String t = loadingTitle();
        if (!t.isEmpty() && !"home".equals(page)) title(t);
        if (failed) {
            LinearLayout c = card();
            // An empty hint falls back to the generic message.
            note(c, loadFailureHint.isEmpty() ? "数据加载失败，请重试" : loadFailureHint);
            // Rebuilds the page right away so the retry shows its placeholder instead of the
            // failure card.
            button(c, "重新加载", true, () -> { refresh(); render(); });
            return;
        }
        if ("home".equals(page) || "assets".equals(page)) {
            skeletonLine(body, 142, 13, 10);
            skeletonLine(body, 202, 43, 17);
            LinearLayout metrics = row();
            for (int i = 0; i < 2; i++) {
                LinearLayout box = vertical();
                box.addView(label(i == 0 ? "可用余额" : "交易中资产", 11, muted, false));
                skeletonLine(box, 110, 20, 9);
                metrics.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            body.addView(metrics);
            gap(body, 24);
            LinearLayout actions = row();
            for (int i = 0; i < 4; i++) {
                LinearLayout cell = vertical();
                cell.setGravity(Gravity.CENTER);
                skeletonLine(cell, 42, 42, 0);
                skeletonLine(cell, 32, 10, 11);
                actions.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            body.addView(actions);
            gap(body, 23);
            if ("home".equals(page)) {
                body.addView(label("VIP 尊享区", 17, ink, true));
                skeletonPanel(112, 218, 154);
            }
            else {
                body.addView(label("资产明细", 17, ink, true));
                skeletonPanel(120, 205);
            }
        } else if ("orders".equals(page)) {
            body.addView(label("日期 · " + orderDateMode, 12, muted, false));
            // Filter tabs stay usable during loading. Choosing one re-renders the placeholder with
            // the new selection.
            segments(new String[]{"全部", "进行中", "已完成", "已取消"}, orderFilter, value -> { orderFilter = value; render(); });
            skeletonPanel(140, 210, 158);
            skeletonPanel(140, 210, 158);
        } else if ("listings".equals(page)) {
            skeletonPanel(182, 110);
            segments(new String[]{"全部", "购买", "出售"}, listingFilter, value -> { listingFilter = value; render(); });
            skeletonPanel(144, 208, 190);
            skeletonPanel(144, 208, 190);
        } else if ("ledger".equals(page)) {
            body.addView(label("时间范围", 14, ink, true));
            skeletonPanel(105, 204);
            segments(new String[]{"全部", "订单", "利润", "充提"}, ledgerFilter, value -> { ledgerFilter = value; render(); });
            skeletonPanel(145, 210, 115);
        } else if ("order".equals(page)) {
            skeletonPanel(105, 188, 216, 144);
            skeletonPanel(135, 212, 192);
            skeletonPanel(135, 212);
        } else {
            skeletonPanel(144, 216, 175);
            skeletonPanel(168, 205);
        }
    }

    private void skeletonPanel(int... lineWidths) {
        LinearLayout p = card();
        p.setContentDescription("页面内容占位");
        for (int width : lineWidths) skeletonLine(p, width, 13, 12);
    }

    private void skeletonLine(LinearLayout parent, int width, int height, int topMargin) {
        int fill = dark ? 0xFF2A3540 : 0xFFE5EDF2;
        View line = new View(this);
        // The radius is capped at half the height so short bars become pills. For example, height
        // 13 gives radius 6, and 42 gives the cap of 9.
        line.setBackground(background(fill, Math.min(9, height / 2)));
        line.setContentDescription("数据占位");
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(width), dp(height));
        p.topMargin = dp(topMargin);
        parent.addView(line, p);
    }

    private void note(LinearLayout parent, String value) {
        addNote(parent, value, Layout.JUSTIFICATION_MODE_INTER_WORD);
    }

    private void justifiedNote(LinearLayout parent, String value) {
        addNote(parent, value, Layout.JUSTIFICATION_MODE_INTER_CHARACTER);
    }

    private void addNote(LinearLayout parent, String value, int justificationMode) {
        TextView v = label(value, 14, muted, false);
        // Simple breaking replaces label's balanced breaking so lines fill before justification
        // stretches them.
        v.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        v.setLineSpacing(dp(4), 1f);
        setJustification(v, justificationMode);
        // Inside vertical parents the note fills the width, which justification needs. Inside rows
        // it wraps its content.
        int width = parent.getOrientation() == LinearLayout.VERTICAL ? -1 : -2;
        parent.addView(v, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void hairline(LinearLayout parent) {
        View v = new View(this);
        v.setBackgroundColor(line);
        parent.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    }

    private void compactAction(LinearLayout parent, String value, Runnable action) {
        TextView v = label(value, 12, accent, true);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(12), dp(10), dp(12), dp(10));
        // 44dp keeps a small text link a full-size touch target.
        v.setMinimumHeight(dp(44));
        touchFeedback(v, 10);
        parent.addView(v);
        v.setOnClickListener(x -> action.run());
    }

    private void pageHeading(String value, String actionLabel, Runnable onAction) {
        LinearLayout row = row();
        TextView heading = label(value, 24, ink, true);
        heading.setPadding(0, dp(9), 0, dp(18));
        row.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (onAction != null) compactAction(row, actionLabel, onAction);
        body.addView(row);
    }

    private void segments(String[] options, String selected, Consumer<String> set) {
        LinearLayout row = row();
        row.setPadding(0, dp(5), 0, dp(10));
        body.addView(row);
        for (String option : options) {
            LinearLayout v = vertical();
            int color = option.equals(selected) ? ink : muted;
            TextView t = label(option, 14, color, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(6), dp(12), dp(6), dp(12));
            v.addView(t);
            View underline = new View(this); underline.setBackgroundColor(option.equals(selected) ? accent : line);
            // The selected option gets a 2dp accent underline. Others get a 1dp divider-colored
            // one.
            v.addView(underline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(option.equals(selected) ? 2 : 1)));
            row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            v.setContentDescription(option);
            v.setOnClickListener(x -> set.accept(option));
            t.setOnClickListener(x -> set.accept(option));
        }
    }

    private void quickActions() {
        String[] labels = {"充币", "提币", "划转", "流水"};
        int[] icons = {R.drawable.ui_arrow_down_to_line_bold, R.drawable.ui_arrow_up_from_line_bold, R.drawable.ui_arrow_left_right_bold, R.drawable.ui_ledger_bold};
        String[] targets = {"deposit", "withdraw", "transfer", "ledger"};
        LinearLayout row = row();
        row.setPadding(0, dp(15), 0, dp(16));
        body.addView(row);
        // The loop bound must match the length of the three parallel arrays above.
        for (int i = 0; i < 4; i++) {
            final String target = targets[i];
            LinearLayout cell = vertical();
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(3), dp(10), dp(3), dp(10));
            cell.setMinimumHeight(dp(80));
            LinearLayout iconShell = row();
            iconShell.setGravity(Gravity.CENTER);
            iconShell.setBackground(background(dark ? 0xFF262A31 : 0xFFE0E7ED, 14));
            ImageView iconView = icon(icons[i], 24);
            // Overrides the muted tint icon() applies by default.
            iconView.setColorFilter(accent);
            iconShell.addView(iconView);
            cell.addView(iconShell, new LinearLayout.LayoutParams(dp(44), dp(44)));
            TextView t = label(labels[i], 12, ink, false);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, dp(10), 0, 0);
            cell.addView(t);
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            cell.setContentDescription(labels[i]);
            touchFeedback(cell, 14);
            cell.setOnClickListener(x -> navigate(target));
        }
    }

    private Button button(LinearLayout parent, String value, boolean primary, Runnable action) {
        Button b = new Button(this);
        b.setText(value);
        b.setAllCaps(false);
        b.setTextSize(14);
        // Primary buttons use white text, or near-black text in dark mode, on the accent color.
        // Secondary buttons use accent text on the surface color.
        b.setTextColor(primary ? dark ? 0xFF08131B : 0xFFFFFFFF : accent);
        b.setBackground(background(primary ? accent : surface, 12));
        touchFeedback(b, 12);
        b.setMinHeight(dp(48));
        b.setPadding(dp(16), dp(12), dp(16), dp(12));
        b.setSingleLine(false);
        b.setMaxLines(Integer.MAX_VALUE);
        b.setEllipsize(null);
        b.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        // Removes the default button elevation animation so the flat background stays flat when
        // pressed.
        b.setStateListAnimator(null);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(8), 0, dp(4));
        parent.addView(b, p);
        b.setOnClickListener(x -> {
            // pendingTapButton is set only while the action runs synchronously. The finally clears
            // it even if the action throws, so deferred code never sees it.
            pendingTapButton = b;
            try { action.run(); }
            finally { pendingTapButton = null; }
        });
        return b;
    }

    private EditText field(LinearLayout parent, String hint, boolean password) {
        // The hint text serves both as the visible label above the field and as the placeholder
        // inside it.
        TextView l = label(hint, 12, ink, false);
        l.setPadding(0, dp(18), 0, dp(7));
        parent.addView(l);
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextColor(ink);
        e.setHintTextColor(muted);
        e.setTextSize(16);
        e.setSingleLine(true);
        // 文本密码输入
        if (password) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        e.setPadding(dp(15), dp(11), dp(15), dp(11));
        GradientDrawable g = background(surface, 12); g.setStroke(dp(1), line);
        e.setBackground(g);
        e.setMinHeight(dp(54));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(9), 0, 0);
        parent.addView(e, p);
        return e;
    }

    private ImageView icon(int resourceId, int size) {
        ImageView image = new ImageView(this);
        image.setImageResource(resourceId);
        image.setColorFilter(muted);
        image.setDefaultFocusHighlightEnabled(false);
        image.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return image;
    }

  private void render() {
    // The previous page's countdown tick is cancelled and its view dropped, so a pending tick
    // never updates a view that this rebuild discards.
    uiHandler.removeCallbacks(orderCountdownTick);
    orderCountdown = null;
    // On internal builds, any gate value other than 1 replaces the whole screen with the update
    // gate, and no page is rendered.
    if (isInternalBuild() && updateGate != UPDATE_READY) { renderUpdateGate(); return; }
    // The chat list is rebuilt per page, so a stale reference from a previous page is cleared
    // here.
    chatItems = null;
    root = vertical();
    root.setBackgroundColor(bg); setContentView(root);
    // Pads only the top and bottom for the system bars, and returns the insets unconsumed. API 30+
    // reads them through WindowInsets.Type, while older versions use the per-edge getters.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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
      theme.setOnClickListener(view -> {dark = !dark; getPreferences(MODE_PRIVATE).edit().putBoolean("dark", dark).apply(); setColors(); render();});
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
    root.addView(pull, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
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
    for(int i=0;i<4;i++){String r=routes[i];boolean active=page.equals(r);LinearLayout tab=vertical();tab.setGravity(Gravity.CENTER);tab.setPadding(dp(4),dp(8),dp(4),dp(6));tab.setMinimumHeight(dp(56));ImageView ic=icon(active?filled[i]:outline[i],23);ic.setColorFilter(active?accent:muted);tab.addView(ic);TextView lb=label(text[i],11,active?accent:muted,active);lb.setGravity(Gravity.CENTER);tab.addView(lb);bottom.addView(tab,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));touchFeedback(tab,12);tab.setContentDescription(text[i]);tab.setOnClickListener(view->{orderPage=1;navigate(r);});}}

  private void pilotBack() {
    // While the update gate is shown, back closes the activity instead of navigating.
    if (isInternalBuild() && updateGate != UPDATE_READY) { finish(); return; }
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
        navigate(approvedMerchant() ? "home" : "onboarding"); return;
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
        ScrollView scroll = new UserCenterScrollView(this, drawer::dismiss);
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

    /**
     * A password login ends one of two ways: a challenge sends the user to the verify page,
     * otherwise the returned user is logged in directly.
     */
    private void loginPage() {
        AuthHeroView hero = new AuthHeroView(this, "");
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(168));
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
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(168));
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
            methods.addView(type, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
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
        actions.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        supportAction(actions, "提交工单", () -> navigate("ticket"));
        supportAction(actions, "工单记录", () -> navigate("tickets"));
        body.addView(actions);

        chatItems = vertical();
        body.addView(chatItems);
        drawSupportMessages();

        LinearLayout composer = row();
        composer.setPadding(dp(16), dp(8), dp(16), dp(8));
        composer.setBackgroundColor(surface);
        root.addView(composer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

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
        composer.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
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
            }, messages -> {
                // The draft is cleared here and again by the setText call through the text
                // watcher.
                chatDraft = "";
                content.setText("");
                supportMessages = messages;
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
            float radius = dp(20), tail = dp(5);
            bubbleBg.setCornerRadii(customer
                ? new float[]{radius, radius, radius, radius, tail, tail, radius, radius}
                : new float[]{radius, radius, radius, radius, radius, radius, tail, tail});
            bubble.setBackground(bubbleBg);
            wrapper.addView(bubble);
            chatItems.addView(wrapper, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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


    private void ticketsPage() { title("工单记录");
  // Status 0, 1 and 2 have their own labels, and any other value is shown as closed.
  if (tickets.length()==0) { TextView e=label("暂无工单",14,muted,false); e.setGravity(Gravity.CENTER); e.setPadding(0,dp(52),0,0); body.addView(e); return; }
  for (int i=0;i<tickets.length();i++) { JSONObject t=tickets.optJSONObject(i); if(t==null) continue; LinearLayout c=card(); c.addView(label(t.optString("title"),16,ink,true)); c.addView(label(t.optString("ticketNo")+"  ·  "+displayTime(t.optString("createdAt")),11,muted,false)); c.addView(label(t.optInt("status")==0?"待处理":t.optInt("status")==1?"处理中":t.optInt("status")==2?"已解决":"已关闭",12,accent,true)); } }

    /**
     * A notification counts as unread while read_at is missing or empty.
     */
    private boolean unread(JSONObject n) { return textValue(n,"read_at").isEmpty(); }
    /**
     * Clearing runs two requests in order: it marks everything read, then fetches the list again.
     * A missing data array becomes empty, so the page still renders.
     */
    private void notificationsPage() { LinearLayout head=row(); head.addView(label("通知中心",24,ink,true), new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); TextView clear=label("清除未读",13,accent,true); clear.setGravity(Gravity.CENTER); clear.setPadding(dp(13),dp(11),dp(13),dp(11)); clear.setBackground(background(surface,10)); head.addView(clear); body.addView(head); clear.setOnClickListener(v->runIo(()->{api.get("/api/user/batchReadNotifiables"); return api.get("/api/user/myNotifiables").getJSONObject("data");},j->{notifications=j.optJSONArray("data"); if(notifications==null) notifications=new JSONArray(); unreadCount=0; render(); message("已清除未读");}));
  // Entries without a data object are skipped instead of being drawn as blank cards.
  for(int i=0;i<notifications.length();i++){ JSONObject n=notifications.optJSONObject(i); if(n==null) continue; JSONObject d=n.optJSONObject("data"); if(d==null) continue; LinearLayout c=card(); LinearLayout line=row(); if(unread(n)){ View dot=new View(this); dot.setBackground(background(0xFFE65060,4)); LinearLayout.LayoutParams dotParams=new LinearLayout.LayoutParams(dp(7),dp(7)); dotParams.rightMargin=dp(8); line.addView(dot,dotParams); } line.addView(label(d.optString("title"),16,ink,true), new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); c.addView(line); note(c,d.optString("content")); c.setContentDescription("查看通知 "+d.optString("title")); c.setOnClickListener(v->openNotification(n)); } }
    /**
     * A positive order_id takes priority, and the title check is only a fallback to the order
     * list.
     */
    private void notificationDetailPage(){ if(selectedNotification==null) return; JSONObject d=selectedNotification.optJSONObject("data"); if(d==null) return; title(d.optString("title","通知详情")); LinearLayout c=card(); c.addView(label("通知内容",16,ink,true)); note(c,d.optString("content")); if(d.optInt("order_id")>0) button(body,"查看对应订单",true,()->openNotificationOrder(d.optInt("order_id"))); else if(d.optString("title").contains("订单")) button(body,"查看订单列表",false,()->navigate("orders")); }
    private String unavailableName(String route){return "";}
    /**
     * Both statuses must be loaded before the steps are shown. Otherwise only the refresh hint
     * appears.
     */
    private void onboardingPage() { title("开启OTC商家服务"); LinearLayout hero=card(); hero.setBackground(background(dark?0xFF193443:0xFFE2EEF5,16)); hero.addView(label("完成认证，开始交易",20,ink,true)); note(hero,"完成实名认证后阅读并确认OTC商家须知，即可开通OTC商家身份。请先设置收付款方式及挂单，再开启接单。"); if(kycStatus!=null && merchantApplyStatus!=null){ String status=textValue(kycStatus,"status"); LinearLayout kyc=card(); kyc.addView(label("01  实名认证",17,ink,true)); note(kyc,"approved".equals(status)?"已通过":"pending".equals(status)?"审核中":"rejected".equals(status)?"已驳回，请修改资料":"待提交"); button(kyc,"查看实名认证",false,()->navigate("kyc")); LinearLayout merchant=card(); merchant.addView(label("02  OTC商家申请",17,ink,true)); note(merchant,merchantApplyStatus.optBoolean("has_applied")?textValue(merchantApplyStatus,"status_text"):("approved".equals(status)?"待提交":"实名认证通过后可申请")); button(merchant,merchantApplyStatus.optBoolean("has_applied")?"查看申请状态":"申请成为OTC商家",false,()->navigate("merchant-apply")); button(body,"退出账号",false,()->new SurfaceDialog().setTitle("退出账号").setMessage("退出后将清除当前设备上的登录会话。").setNegativeButton("取消",null).setPositiveButton("退出",(d,w)->signOut()).show()); } else note(body,"下拉获取最新审核状态"); }
    private void invitePage() {
        title("邀请好友");
        if (inviteInfo == null) {
            note(body, "正在获取邀请信息…");
            return;
        }
        LinearLayout card = card();
        card.setBackground(background(dark ? 0xFF193443 : 0xFFE2EEF5, 16));
        card.addView(label("邀请好友，一起交易", 20, ink, true));
        gap(card, 14);
        String code = textValue(inviteInfo, "invite_code");
        // Returning here leaves the card with only its heading and this note, so no copy line or
        // QR is shown.
        if (code.isEmpty()) {
            note(card, "邀请码暂不可用");
            return;
        }
        inviteCopyLine(card, "邀请码", code, true);
        String link = inviteRegistrationLink(code);
        if (!link.isEmpty()) {
            gap(card, 8);
            inviteCopyLine(card, "邀请链接", link, false);
            LinearLayout qrBlock = vertical();
            qrBlock.setGravity(Gravity.CENTER_HORIZONTAL);
            qrBlock.setPadding(dp(14), dp(16), dp(14), dp(14));
            qrBlock.setBackground(background(surface, 14));
            LinearLayout.LayoutParams qrP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            qrP.topMargin = dp(18);
            card.addView(qrBlock, qrP);
            ImageView qr = inviteQrImage(link);
            if (qr != null) {
                qrBlock.addView(qr, new LinearLayout.LayoutParams(dp(220), dp(220)));
                TextView cap = label("扫码注册 · 分享给好友", 12, muted, false);
                cap.setGravity(Gravity.CENTER);
                cap.setPadding(0, dp(9), 0, 0);
                qrBlock.addView(cap);
            } else {
                note(qrBlock, "二维码暂不可用，请复制邀请链接");
            }
        }
        // This note is added to body, not the card, so it appears below the whole invite card.
        if (isolatedPilot()) {
            note(body, "隔离预览二维码仅供页面检查");
        }
    }

    private void inviteCopyLine(LinearLayout card, String label, String value, boolean bigValue) {
        card.addView(label(label, 11, muted, false));
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The invite code is shown large in the accent colour. Links stay small and monospaced so
        // long values stay readable.
        TextView v = label(value, bigValue ? 20 : 12, bigValue ? accent : ink, bigValue);
        v.setTextIsSelectable(true);
        if (!bigValue) v.setTypeface(Typeface.MONOSPACE);
        row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        copyIcon(row, label, value);
        card.addView(row);
    }


    /**
     * Returns "" when no link can be built, and the caller then shows neither the link line nor
     * the QR block. Codes must be 1 to 64 ASCII letters or digits.
     */
    private String inviteRegistrationLink(String code) {
        if (!code.matches("[A-Za-z0-9]{1,64}")) return "";
        String origin = getString(R.string.escrow_api_origin);
        // A non-HTTPS origin is accepted only in the isolated pilot.
        if (!origin.startsWith("https://") && !isolatedPilot()) return "";
        return origin + "/register?ref=" + Uri.encode(code);
    }

    private ImageView inviteQrImage(String link) {
        try {
            // Reuse the cached bitmap while the link is unchanged
            if (inviteQrBitmap == null || !link.equals(inviteQrLink)) {
                // The size is in device pixels. At density 3.0, dp(220) = 660, so the pixel array
                // holds 660 * 660 = 435,600 ints.
                int px = dp(220);
                EnumMap<EncodeHintType, Object> hints =
                        new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.ERROR_CORRECTION,
                        ErrorCorrectionLevel.M);
                hints.put(EncodeHintType.MARGIN, 2);
                BitMatrix matrix = new QRCodeWriter().encode(
                        link, BarcodeFormat.QR_CODE, px, px, hints);
                int[] pixels = new int[px * px];
                for (int y = 0; y < px; y++) {
                    for (int x = 0; x < px; x++) {
                        // The array is row-major, so the index is y * px + x. BitMatrix.get takes
                        // the column first.
                        pixels[y * px + x] =
                                matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                // RGB_565 is enough because only black and white are written, and it uses half the
                // memory of ARGB_8888.
                inviteQrBitmap = Bitmap.createBitmap(
                        pixels, px, px, Bitmap.Config.RGB_565);
                inviteQrLink = link;
            }
            ImageView image = new ImageView(this);
            image.setImageBitmap(inviteQrBitmap);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("邀请注册二维码");
            return image;
        } catch (Exception failure) {
            Log.w("ZALRETIX_READ",
                    "section=invite_qr reason=" + readFailureCode(failure));
            return null;
        }
    }

    /**
     * Unlike the invite QR, this one is never cached, so a new bitmap is encoded on every call.
     */
    private ImageView addressQrImage(String address) {
        try {
            int px = dp(220);
            EnumMap<EncodeHintType, Object> hints =
                    new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION,
                    ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 2);
            BitMatrix matrix = new QRCodeWriter().encode(
                    address, BarcodeFormat.QR_CODE, px, px, hints);
            int[] pixels = new int[px * px];
            for (int y = 0; y < px; y++) {
                for (int x = 0; x < px; x++) {
                    pixels[y * px + x] =
                            matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            ImageView image = new ImageView(this);
            image.setImageBitmap(Bitmap.createBitmap(
                    pixels, px, px, Bitmap.Config.RGB_565));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("平台 TRC20 收款地址二维码");
            return image;
        } catch (Exception failure) {
            Log.w("ZALRETIX_READ",
                    "section=deposit_qr reason=" + readFailureCode(failure));
            return null;
        }
    }


    /**
     * The page number is appended as given, 20 rows per page.
     */
    private String agentTeamPath(int page){
        return "/api/escrow/merchant/agents/merchant-profits?scope=team&per_page=20&page="+page;
    }


    /**
     * The upload form appears only for not_submitted or rejected. A rejected record is prefilled
     * with the full name and ID number. Picker i uses request code 4100 + i (4100 to 4102), and
     * the same index is used in kycPhotoUris and kycPhotoLabels.
     */
    private void kycPage(){title("实名认证");if(kycStatus==null){note(body,"下拉获取认证状态");return;}String status=textValue(kycStatus,"status");String label="not_submitted".equals(status)?"待提交实名认证":"pending".equals(status)?"资料审核中":"approved".equals(status)?"已通过实名认证":"rejected".equals(status)?"认证未通过":"认证状态待确认";LinearLayout card=card();card.setBackground(background("approved".equals(status)?dark?0xFF193B33:0xFFE3EEE9:"rejected".equals(status)?dark?0xFF43212B:0xFFF7E1E6:dark?0xFF193443:0xFFE2EEF5,16));card.addView(label(label,19,ink,true));String realName=textValue(kycStatus,"realName"),idCard=textValue(kycStatus,"idCard");if(!realName.isEmpty())detailLine(card,"姓名",realName,false);if(!idCard.isEmpty())detailLine(card,"证件号",idCard,false);if("approved".equals(status))detailTimeLine(card,"通过时间",displaySeconds(textValue(kycStatus,"approvedAt")));if("rejected".equals(status))note(card,"未通过原因："+textValue(kycStatus,"rejectReason"));if(!"not_submitted".equals(status)&&!"rejected".equals(status))return;LinearLayout required=card();required.addView(label("所需资料",16,ink,true));note(required,"姓名、18 位身份证号码、身份证正面与反面照片、手持身份证照片。");note(required,"证件照片将通过私有上传接口提交，仅供实名认证审核使用。");LinearLayout form=card();EditText realNameInput=field(form,"真实姓名",false),idInput=field(form,"18 位身份证号码",false);if("rejected".equals(status)){realNameInput.setText(textValue(kycStatus,"realNameFull"));idInput.setText(textValue(kycStatus,"idCardFull"));}String[]labels={"身份证正面","身份证反面","手持身份证照片"};for(int i=0;i<3;i++){final int index=i;TextView picker=label(labels[i]+(kycPhotoUris[i]==null?" · 请选择图片":" · 已选择"),14,ink,true);picker.setPadding(dp(12),dp(13),dp(12),dp(13));picker.setBackground(background(dark?0xFF29323C:0xFFE9F0F4,12));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);params.topMargin=dp(10);form.addView(picker,params);kycPhotoLabels[i]=picker;picker.setOnClickListener(v->{Intent intent=new Intent(Intent.ACTION_GET_CONTENT);intent.setType("image/*");intent.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(Intent.createChooser(intent,"选择"+labels[index]),4100+index);});}button(form,"提交实名认证",true,()->submitKyc(realNameInput,idInput));}


    /**
     * Reads the whole picked image into memory and rejects anything over 5 MB (5 * 1024 * 1024 =
     * 5,242,880 bytes). A null stream from the resolver becomes an IllegalArgumentException, and
     * try-with-resources closes the stream on every exit.
     */
    private byte[] readSelectedImage(Uri uri) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) {
                throw new IllegalArgumentException("无法读取所选照片");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // The limit is checked before writing, so the buffer never holds more than the
                // cap. A file of exactly 5,242,880 bytes passes, and one more byte fails. A read
                // of 0 bytes just loops again; only -1 ends the loop.
                if (output.size() + read > 5 * 1024 * 1024) {
                    throw new IllegalArgumentException("每张照片须在 5MB 以内");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private void submitKyc(EditText realName, EditText idCard) {
        String name = realName.getText().toString().trim();
        // Upper-casing with a fixed locale gives the same ID text whatever the device language.
        String idNumber = idCard.getText().toString().trim().toUpperCase(Locale.US);
        if (name.length() < 2 || name.length() > 50 || idNumber.length() != 18) {
            error("请填写姓名和 18 位身份证号码");
            return;
        }
        // The snapshot is taken before the dialog, so a photo re-picked during upload does not
        // change this batch. Any of the three slots still empty blocks the submit.
        Uri[] uris = kycPhotoUris.clone();
        for (Uri uri : uris) {
            if (uri == null) {
                error("请选齐三张身份证照片");
                return;
            }
        }
        Runnable runnable = () -> runIo(() -> {
            String[] urls = new String[3];
            // Uploads run one after another. Indexes 0, 1 and 2 become the front, back and
            // handheld URLs in the submit body.
            for (int index = 0; index < uris.length; index++) {
                final int current = index + 1;
                final String progressText = "正在上传第 " + current + "/3 张实名照片";
                runOnUiThread(() -> {
                    // The progress text is posted only while the activity is alive and the busy
                    // feedback is still showing.
                    if (!isFinishing() && !isDestroyed() && busyFeedback) {
                        showFeedback(progressText, true);
                    }
                });
                String contentType = getContentResolver().getType(uris[index]);
                byte[] rawPhoto = readSelectedImage(uris[index]);
                byte[] photo = compactKycPhoto(rawPhoto, contentType);
                urls[index] = api.uploadKycImage(
                        photo,
                        photo == rawPhoto ? contentType : "image/jpeg"
                );
            }
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed() && busyFeedback) {
                    showFeedback("正在提交实名认证", true);
                }
            });
            api.post(
                    "/api/escrow/user/kyc/submit",
                    new JSONObject()
                            .put("realName", name)
                            .put("idCard", idNumber)
                            .put("idCardFrontUrl", urls[0])
                            .put("idCardBackUrl", urls[1])
                            .put("idCardHandUrl", urls[2])
            );
            return api.get("/api/escrow/user/kyc/status").getJSONObject("data");
        }, data -> {
            kycStatus = data;
            // Clearing the picked photos and their labels after success means a new submission
            // needs all three picked again.
            for (int index = 0; index < kycPhotoUris.length; index++) {
                kycPhotoUris[index] = null;
                kycPhotoLabels[index] = null;
            }
            render();
            message("实名认证已提交，等待审核");
        });
        // Nothing is uploaded until the user confirms here. Cancelling leaves the picked photos in
        // place.
        new SurfaceDialog()
                .setTitle("提交实名认证")
                .setMessage("请核对姓名、证件号码与照片。提交后由后台审核，审核期间不能重复提交。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认提交", (dialog, which) -> runnable.run())
                .show();
    }

    /**
     * Returns either the very array it was given or a new JPEG encoding. The caller tells these
     * apart by reference, so any path that keeps the input must return `original` itself, never a
     * copy.
     */
    private byte[] compactKycPhoto(byte[] original, String contentType) {
        // ImageDecoder exists only from API 28. Older devices, photos of 900 KiB or less, and
        // types other than JPEG, PNG or WebP (a null type included) are uploaded unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || original.length <= 900 * 1024
                || (!"image/jpeg".equals(contentType)
                && !"image/png".equals(contentType)
                && !"image/webp".equals(contentType))) {
            return original;
        }
        Bitmap decoded;
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(original));
            decoded = ImageDecoder.decodeBitmap(source, (decoder, info, ignoredSource) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                int maxEdge = Math.max(width, height);
                // Caps the longer edge at 2200 px. A 4000x3000 photo scales by 0.55 to 2200x1650.
                // The max(1, ...) guard keeps a very thin image from rounding to a zero width or
                // height.
                if (maxEdge > 2_200) {
                    float scale = 2_200f / maxEdge;
                    decoder.setTargetSize(
                            Math.max(1, Math.round(width * scale)),
                            Math.max(1, Math.round(height * scale))
                    );
                }
                // A software bitmap is required because it may be drawn onto a Canvas below, and a
                // hardware bitmap cannot be.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        } catch (IOException | IllegalArgumentException exception) {
            // A decode failure is not reported to the caller; the photo is sent as picked.
            return original;
        }
        Bitmap output = null;
        try {
            Bitmap source = decoded;
            if (decoded.hasAlpha()) {
                // JPEG has no alpha channel, so flatten onto a white background first.
                output = Bitmap.createBitmap(
                        decoded.getWidth(),
                        decoded.getHeight(),
                        Bitmap.Config.ARGB_8888
                );
                Canvas canvas = new Canvas(output);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(decoded, 0, 0, null);
                source = output;
            }
            ByteArrayOutputStream compressed = new ByteArrayOutputStream(900 * 1024);
            // Tries quality 88, then 80, then 72, and stops at the first result within 900 KiB. If
            // none fits, the quality-72 bytes are kept and still used when they are smaller than
            // the input.
            for (int quality : new int[]{88, 80, 72}) {
                compressed.reset();
                if (!source.compress(Bitmap.CompressFormat.JPEG, quality, compressed)) {
                    return original;
                }
                if (compressed.size() <= 900 * 1024) {
                    break;
                }
            }
            // The re-encoded bytes are used only when they actually shrink the photo. Otherwise
            // the original goes up with its own content type.
            if (compressed.size() > 0 && compressed.size() < original.length) {
                return compressed.toByteArray();
            }
            return original;
        } catch (IllegalArgumentException exception) {
            return original;
        } finally {
            if (output != null) {
                output.recycle();
            }
            decoded.recycle();
        }
    }

    private void merchantApplyPage() {
        title("申请成为OTC商家");
        // Both responses must have arrived; until then only a loading note is shown.
        if (merchantApplyStatus == null || merchantRequirements == null) {
            note(body, "正在加载OTC商家须知与申请状态…");
            return;
        }
        boolean hasApplied = merchantApplyStatus.optBoolean("has_applied");
        boolean kycPassed = merchantApplyStatus.optBoolean("kyc_approved");
        if (hasApplied) {
            // A missing status reads as -1. That falls into the not-approved branch, with the
            // status text and a status button.
            int status = merchantApplyStatus.optInt("status", -1);
            LinearLayout card = card();
            String text = status == 1
                    ? canUseOtc() ? "您已成为OTC商家" : "您已成为商行"
                    : "OTC商家状态：" + textValue(merchantApplyStatus, "status_text");
            card.addView(label(text, 19, ink, true));
            String admin = textValue(merchantApplyStatus, "admin_note");
            if (!admin.isEmpty()) {
                note(card, admin);
            }
            if (status != 1) {
                button(card, "查看申请状态", false, () -> navigate("merchant-apply"));
            }
            return;
        }
        if (!kycPassed) {
            LinearLayout prompt = card();
            prompt.addView(label("请先完成实名认证", 19, ink, true));
            note(prompt, "实名认证通过后，阅读须知即可开通OTC商家身份。");
            button(prompt, "前往实名认证", true, () -> navigate("kyc"));
            return;
        }

        LinearLayout doc = card();
        doc.addView(label("OTC商家注意事项及承兑须知", 18, ink, true));
        note(doc, textValue(merchantRequirements, "introduction"));
        note(doc, "阅读并确认后即可成为OTC商家");
        JSONArray sections = merchantRequirements.optJSONArray("sections");
        if (sections != null) {
            for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
                JSONObject section = sections.optJSONObject(sectionIndex);
                if (section == null) {
                    continue;
                }
                LinearLayout block = card();
                block.addView(label(section.optString("title"), 16, ink, true));
                JSONArray paragraphs = section.optJSONArray("items");
                if (paragraphs != null) {
                    for (int index = 0; index < paragraphs.length(); index++) {
                        note(block, (index + 1) + ". " + paragraphs.optString(index));
                    }
                }
            }
        }
        LinearLayout reminder = card();
        reminder.addView(label("重要提醒", 16, ink, true));
        note(reminder, textValue(merchantRequirements, "reminder"));

        String termsVersion = textValue(merchantRequirements, "terms_version");
        // Without a terms version from the server, no accept button is shown. The version sent
        // back is the one whose text was just displayed.
        if (!termsVersion.isEmpty()) {
            button(body, "我已知晓", true, () -> runIo(() -> {
                api.post(
                        "/api/escrow/merchant/apply",
                        new JSONObject()
                                .put("terms_version", termsVersion)
                                .put("acknowledged", true)
                );
                return api.get("/api/escrow/merchant/apply/status").getJSONObject("data");
            }, status -> {
                merchantApplyStatus = status;
                message("已成为OTC商家，请先设置收付款方式及挂单");
                navigate("onboarding");
            }));
        }
        note(body, "点击即确认已阅读并接受上述OTC商家须知及责任说明。");
    }

    private void depositPage() {
        pageHeading("充币", "充币记录", () -> navigate("deposit-records"));
        JSONObject address = depositState == null ? null : depositState.optJSONObject("address");
        if (address == null) {
            note(body, "下拉获取平台收款地址");
            return;
        }
        String usdtAddress = textValue(address, "address");
        LinearLayout addressCard = card();
        addressCard.addView(label("平台收款地址 · TRC20", 16, ink, true));
        // Returning here leaves out the amount and hash form, so no deposit can be filed against
        // an empty address.
        if (usdtAddress.isEmpty()) {
            note(addressCard, "平台尚未配置收款地址，请勿向其他地址转账。");
            return;
        }
        LinearLayout addressLine = row();
        TextView addressText = label(usdtAddress, 13, ink, false);
        addressText.setTextIsSelectable(true);
        addressLine.addView(addressText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        copyIcon(addressLine, "平台地址", usdtAddress);
        addressCard.addView(addressLine);
        ImageView qrCode = addressQrImage(usdtAddress);
        if (qrCode != null) {
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(220), dp(220));
            qrParams.gravity = Gravity.CENTER_HORIZONTAL;
            qrParams.topMargin = dp(14);
            addressCard.addView(qrCode, qrParams);
            TextView qrLabel = label("USDT · TRC20 收款地址二维码", 12, muted, false);
            qrLabel.setGravity(Gravity.CENTER);
            addressCard.addView(qrLabel);
        }
        LinearLayout steps = card();
        steps.setBackground(background(dark ? 0xff193443 : 0xffe2eef5, 16));
        steps.addView(label("操作步骤", 16, ink, true));
        note(
                steps,
                "1. 复制或扫描上方平台收款地址\n"
                        + "2. 转入 USDT（TRC20）\n"
                        + "3. 填写转账金额和交易哈希，等待后台核验\n"
                        + "4. 如因收款地址或网络（TRC20）选择错误造成的资产损失须自行承担"
        );

        EditText amount = field(body, "充币金额（USDT）", false);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText txHash = field(body, "交易哈希（TX Hash）", false);
        button(body, "提交充币申请", true, () -> {
            String amountText = amount.getText().toString().trim();
            String hashText = txHash.getText().toString().trim();
            BigDecimal amountValue;
            try {
                amountValue = UsdtFormat.input(amountText);
            } catch (Exception exception) {
                error("充币金额最多保留 4 位小数");
                return;
            }
            // The hash is only bounded to 10–120 characters; its format is left to the backend
            // check.
            if (amountValue.signum() <= 0 || hashText.length() < 10 || hashText.length() > 120) {
                error("请核对充币金额和完整交易哈希");
                return;
            }
            Runnable runnable = () -> runIo(() -> {
                // The amount is sent as the typed text rather than the parsed BigDecimal, so the
                // server receives exactly what the user entered.
                api.post(
                        "/api/escrow/deposit/apply",
                        new JSONObject()
                                .put("amount", amountText)
                                .put("tx_hash", hashText)
                                .put("to_address", usdtAddress)
                                .put("chain", "TRC20")
                );
                return Boolean.TRUE;
            }, ignored -> {
                message("充币申请已提交，等待审核");
                navigate("deposit-records");
            });
            new SurfaceDialog()
                    .setTitle("确认充币申请")
                    .setMessage("请核对链上转账已完成，收款地址与上方平台地址一致。提交后由后台核验。")
                    .setNegativeButton("返回核对", null)
                    .setPositiveButton("确认提交", (dialog, which) -> runnable.run())
                    .show();
        });
    }

    private void withdrawPage() {
        pageHeading("提币", "提币记录", () -> navigate("withdraw-records"));
        JSONObject merchant = withdrawState == null ? null : withdrawState.optJSONObject("merchant");
        if (merchant == null) {
            note(body, "下拉获取可用资产");
            return;
        }
        LinearLayout balance = card();
        balance.addView(label("可用余额", 13, muted, false));
        // hideAmounts masks only the displayed figure.
        balance.addView(label(hideAmounts ? "••••••" : safeAmount(merchant.optString("depositAvailable")) + " USDT", 24, ink, true));
        EditText address = field(body, "提币地址（TRC20）", false);
        EditText amount = field(body, "提币金额（USDT）", false);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText payPassword = field(body, "6 位交易密码", true);
        payPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        LinearLayout notice = card();
        notice.setBackground(background(dark ? 0xff332a20 : 0xfffff3e3, 16));
        notice.addView(label("提币提示", 16, ink, true));
        note(
                notice,
                "1. 提交后进入后台审核\n"
                        + "2. 审核通过后扣减可用余额并执行链上转账\n"
                        + "3. 请仔细核对地址 链上转出后无法撤回\n"
                        + "4. 如因提币地址或网络（TRC20）选择错误造成的资产损失须自行承担"
        );
        button(body, "提交提币申请", true, () -> {
            String destination = address.getText().toString().trim();
            String amountText = amount.getText().toString().trim();
            String passwordText = payPassword.getText().toString();
            BigDecimal amountValue;
            try {
                amountValue = UsdtFormat.input(amountText);
            } catch (Exception exception) {
                error("提币金额最多保留 4 位小数");
                return;
            }
            if (!destination.matches("^T[1-9A-HJ-NP-Za-km-z]{33}$") || amountValue.signum() <= 0) {
                error("请核对 TRC20 地址和提币金额");
                return;
            }
            if (!passwordText.matches("[0-9]{6}")) {
                error("请输入 6 位交易密码");
                return;
            }
            Runnable runnable = () -> runIo(() -> {
                api.post(
                        "/api/escrow/withdraw/apply",
                        new JSONObject()
                                .put("amount", amountText)
                                .put("to_address", destination)
                                .put("pay_password", passwordText)
                                .put("chain", "TRC20")
                );
                return Boolean.TRUE;
            }, ignored -> {
                // Only the success path clears the trading password.
                payPassword.setText("");
                message("提币申请已提交，等待审核");
                navigate("withdraw-records");
            });
            new SurfaceDialog()
                    .setTitle("确认提币申请")
                    .setMessage("请再次核对提币地址和金额。审核通过后将按后台规则执行链上转账。")
                    .setNegativeButton("返回核对", null)
                    .setPositiveButton("确认提交", (dialog, which) -> runnable.run())
                    .show();
        });
    }

    private void depositRecordsPage() {
        fundRecordsPage(true);
    }

    private void withdrawRecordsPage() {
        fundRecordsPage(false);
    }
    private void fundRecordsPage(boolean deposits) {
        title(deposits ? "充币记录" : "提币记录");
        JSONObject state = deposits ? depositState : withdrawState;
        // The "records" object is a paginator holding "data" and "last_page". Loading more pages
        // appends to its "data" array in place.
        JSONObject result = state == null ? null : state.optJSONObject("records");
        JSONArray records = result == null ? null : result.optJSONArray("data");
        // A missing array means the records have not been fetched yet. That case is kept apart
        // from an empty list.
        if (records == null) { note(body, "下拉获取记录"); return; }
        if (records.length() == 0) { note(body, deposits ? "暂无充币记录" : "暂无提币记录"); return; }
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            if (record == null) continue;
            LinearLayout item = card();
            LinearLayout top = row();
            top.addView(label(safeAmount(record.optString("amount")) + " USDT", 18, ink, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            String status = record.optString("status");
            // Status codes map to four labels, and unrecognised codes are shown as they arrive.
            // The badge styling below keys off these labels, so a new code styles as completed or
            // rejected only if it is mapped here.
            status = "pending".equals(status) ? "待审核" : "confirmed".equals(status) || "completed".equals(status) ? "已完成" : "failed".equals(status) || "rejected".equals(status) ? "已驳回" : "approved".equals(status) || "processing".equals(status) ? "处理中" : status;
            TextView badge = label(status, 12, "已完成".equals(status) ? dark ? 0xFF77DDBC : 0xFF116F58 : "已驳回".equals(status) ? 0xFFCF5361 : dark ? 0xFFFFCF87 : 0xFF966018, true);
            badge.setPadding(dp(8), dp(5), dp(8), dp(5));
            badge.setBackground(background("已完成".equals(status) ? dark ? 0xFF193B33 : 0xFFE3EEE9 : "已驳回".equals(status) ? dark ? 0xFF43212B : 0xFFF7E1E6 : dark ? 0xFF40301C : 0xFFF9EAD5, 7));
            top.addView(badge); item.addView(top);
            detailLine(item, "时间", textValue(record, "created_at"), false);
            // Deposits show the sender address and withdrawals show the destination address.
            if (deposits) depositAddressLine(item, textValue(record, "from_address")); else detailLine(item, "提币地址", textValue(record, "to_address"), false);
            String hash = textValue(record, "tx_hash");
            if (!hash.isEmpty()) {
                if (deposits) depositHashLine(item, hash);
                else detailLine(item, "交易哈希", hash, true);
            }
            if (!deposits) {
                detailLine(item, "手续费", safeAmount(record.optString("display_fee", record.optString("gas_fee"))) + " USDT", false);
                detailLine(item, "实际到账", safeAmount(record.optString("actual_amount")) + " USDT", false);
                String rejectReason = textValue(record, "reject_reason");
                if (!rejectReason.isEmpty()) note(item, rejectReason);
            }
        }
        // `result` is non-null here because `records` came from it. If "last_page" is missing, it
        // defaults to the current page, which hides the button.
        int currentPage = deposits ? depositPageNo : withdrawPageNo;
        if (currentPage < result.optInt("last_page", currentPage)) button(body, "加载更多", false, () -> loadMoreFundRecords(deposits));
    }
    private void loadMoreFundRecords(boolean deposits) {
        JSONObject state = deposits ? depositState : withdrawState;
        JSONObject paginator = state == null ? null : state.optJSONObject("records");
        if (paginator == null) return;
        // The page counter only advances after a successful merge, so a failed request leaves the
        // same page to retry.
        int nextPage = (deposits ? depositPageNo : withdrawPageNo) + 1;
        String type = deposits ? "deposit" : "withdraw";
        runIo(() -> api.get("/api/escrow/" + type + "/records?page=" + nextPage + "&page_size=20").getJSONObject("data"), result -> {
            JSONArray current = paginator.optJSONArray("data"), added = result.optJSONArray("data");
            if (current == null || added == null) { error("资金记录格式错误"); return; }
            for (int index = 0; index < added.length(); index++) current.put(added.optJSONObject(index));
            // "last_page" is refreshed from the newest response. If that response lacks it, it
            // falls back to `nextPage`, which stops further loading.
            try { paginator.put("last_page", result.optInt("last_page", nextPage)); } catch (Exception exception) { error("资金记录更新失败"); return; }
            if (deposits) depositPageNo = nextPage; else withdrawPageNo = nextPage;
            render();
        });
    }
    /**
     * Missing, empty or non-numeric amounts display as "0.0000" instead of failing the whole page.
     */
    private String safeAmount(String value) {
        try { return grouped(new BigDecimal(value)); }
        catch (Exception exception) { return "0.0000"; }
    }
    private void agentPage() {
        title("我的下级");
        if (agentData == null) { note(body, "正在获取团队记录…"); return; }
        if (!agentData.optBoolean("is_agent")) { card().addView(label("仅总代理可查看下级", 16, ink, true)); return; }
        JSONArray list = agentData.optJSONArray("list");
        // With no list, only the title is shown.
        if (list == null) return;

        LinearLayout summary = card();
        summary.setBackground(background(dark ? 0xFF193443 : 0xFFE2EEF5, 12)); summary.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout statsRow = row();
        String[][] stats = {{"全部下级", String.valueOf(agentData.optInt("total"))}, {"直属邀请", String.valueOf(agentData.optInt("direct_count"))}, {"总分润 (USDT)", safeAmount(agentData.optString("total_profit"))}};
        for (String[] item : stats) { LinearLayout cell = vertical(); cell.addView(label(item[0], 12, muted, false)); TextView value = label(item[1], 19, ink, true); value.setSingleLine(true); value.setAutoSizeTextTypeUniformWithConfiguration(12, 19, 1, TypedValue.COMPLEX_UNIT_SP); cell.addView(value); statsRow.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
        summary.addView(statsRow);

        TextView heading = label("团队成员", 15, ink, true); heading.setPadding(0, dp(15), 0, dp(7)); body.addView(heading);
        if (list.length() == 0) { note(body, "暂无下级成员"); return; }
        LinearLayout group = card(); group.setPadding(dp(14), 0, dp(14), 0);
        for (int index = 0; index < list.length(); index++) {
            JSONObject member = list.optJSONObject(index);
            if (member == null) continue;
            if (index > 0) hairline(group);
            LinearLayout line = row(); line.setGravity(Gravity.CENTER_VERTICAL); line.setPadding(0, dp(8), 0, dp(8));
            LinearLayout details = vertical();
            String name = textValue(member, "real_name"), publicUid = textValue(member, "public_uid");
            int level = member.optInt("level");
            details.addView(label(name.isEmpty() ? "未实名" : name, 15, ink, true));
            // Level 1 reads as direct; for example, level 3 reads "第 3 层".
            details.addView(label((publicUid.isEmpty() ? "UID —" : "UID " + publicUid) + (level == 1 ? "  直属" : "  第 " + level + " 层"), 12, muted, false));
            line.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout profit = vertical(); profit.setGravity(Gravity.END);
            profit.addView(label(safeAmount(member.optString("total_profit")) + " USDT", 14, accent, true));
            profit.addView(label("带来分润", 11, muted, false));
            line.addView(profit); group.addView(line);
        }
        if (hasMoreAgents()) button(body, "加载更多", false, this::loadMoreAgent);
    }
    private boolean hasMoreAgents() {
        // This counts pages, not list length, so skipped duplicates do not stall paging. For
        // example, page 2 with per_page 20 covers 40 members, so a total of 45 still shows the
        // button. Callers must ensure `agentData` is non-null.
        return agentPageNo * agentData.optInt("per_page", 20) < agentData.optInt("total");
    }
    private void loadMoreAgent() {
        // The `loading` check keeps repeated taps from fetching the same page twice.
        if (loading || agentData == null || !hasMoreAgents()) return;
        JSONArray current = agentData.optJSONArray("list");
        if (current == null) return;
        int nextPage = agentPageNo + 1;
        runIo(() -> api.get(agentTeamPath(nextPage)).getJSONObject("data"), merged -> {
            JSONArray incoming = merged.optJSONArray("list");
            if (incoming == null) throw new IllegalStateException("团队记录格式错误");
            // Members already listed are skipped by user id
            Set<Integer> seen = new HashSet<>();
            for (int index = 0; index < current.length(); index++) seen.add(current.optJSONObject(index).optInt("user_id"));
            for (int index = 0; index < incoming.length(); index++) {
                JSONObject member = incoming.optJSONObject(index);
                // `seen.add` returns false for repeats, which also removes duplicates within the
                // incoming page. Members without "user_id" all count as 0, so only the first of
                // them is kept.
                if (member != null && seen.add(member.optInt("user_id"))) current.put(member);
            }
            // The newest response becomes `agentData`, carrying the accumulated list, so "total"
            // and "per_page" reflect the latest page.
            try { agentData = merged.put("list", current); } catch (JSONException exception) { throw new IllegalStateException("团队记录格式错误", exception); }
            // This advances even when every incoming member was a duplicate, so the next tap asks
            // for a later page.
            agentPageNo = nextPage;
            render();
        });
    }

    private void commissionPage() {
        title("佣金记录");
        if (commissionData == null) { note(body, "下拉获取佣金记录"); return; }
        JSONArray logs = commissionData.optJSONArray("list");
        JSONObject summary = commissionData.optJSONObject("summary");
        if (logs == null) return;

        LinearLayout total = card(); total.setBackground(background(dark ? 0xFF40301C : 0xFFFAF2E3, 16));
        total.addView(label("累计佣金", 13, muted, false));
        total.addView(label(safeAmount(summary != null ? summary.optString("total_earned", "0") : "0") + " USDT", 23, ink, true));

        LinearLayout filters = row(); filters.setBackground(background(surface, 12));
        compactAction(filters, commissionStart.isEmpty() ? "开始日期" : commissionStart, () -> pickCommissionDate(true));
        compactAction(filters, commissionEnd.isEmpty() ? "结束日期" : commissionEnd, () -> pickCommissionDate(false));
        // Reset clears both dates and drops the data, so `refresh` refetches unfiltered logs.
        compactAction(filters, "重置", () -> { commissionStart = ""; commissionEnd = ""; this.commissionData = null; refresh(); render(); });
        body.addView(filters);

        for (int index = 0; index < logs.length(); index++) {
            JSONObject log = logs.optJSONObject(index);
            if (log == null) continue;
            String created = textValue(log, "created_at");
            // The first ten characters hold the yyyy-MM-dd day. Zero-padded dates compare
            // correctly as strings, and shorter values are compared whole.
            String day = created.length() >= 10 ? created.substring(0, 10) : created;
            if (!commissionStart.isEmpty() && day.compareTo(commissionStart) < 0 || !commissionEnd.isEmpty() && day.compareTo(commissionEnd) > 0) continue;

            LinearLayout item = card();
            item.addView(label(safeAmount(log.optString("amount")) + " USDT", 17, ink, true));
            JSONObject source = log.optJSONObject("source");
            String sourceText = "来源未记录";
            if (source != null) {
                String sourceName = textValue(source, "real_name"), publicUid = textValue(source, "public_uid");
                sourceText = (source.optBoolean("is_self") ? "本人订单  " : "下级  ") + (sourceName.isEmpty() ? "实名未记录" : sourceName) + "  UID " + (publicUid.isEmpty() ? "—" : publicUid);
            }
            TextView sourceLabel = label(sourceText, 13, source == null ? muted : ink, false); sourceLabel.setPadding(0, dp(5), 0, 0);
            item.addView(sourceLabel);
            note(item, created);
            String orderNo = textValue(log, "order_no");
            if (!orderNo.isEmpty()) compactOrderNumberLine(item, "关联订单", orderNo);
        }
        // This compares against all loaded logs, including any hidden by the date filter. A
        // missing "total" hides the button.
        if (commissionData.optInt("total", logs.length()) > logs.length()) button(body, "加载更多", false, this::loadMoreCommission);
    }
    private String commissionPath(int page) {
        // Dates come only from the picker as digits and hyphens, so they are appended without
        // encoding.
        String path = "/api/escrow/merchant/ga-commission/logs?page=" + page + "&per_page=20&status=all";
        if (!commissionStart.isEmpty()) path += "&start_date=" + commissionStart;
        if (!commissionEnd.isEmpty()) path += "&end_date=" + commissionEnd;
        return path;
    }
    private void loadMoreCommission() {
        if (loading || commissionData == null) return;
        JSONArray current = commissionData.optJSONArray("list");
        // Paging stops once the loaded count reaches the server's total.
        if (current == null || current.length() >= commissionData.optInt("total")) return;
        int nextPage = commissionPageNo + 1;
        runIo(() -> api.get(commissionPath(nextPage)).getJSONObject("data"), merged -> {
            JSONArray incoming = merged.optJSONArray("list");
            if (incoming == null) throw new IllegalStateException("佣金记录格式错误");
            // Unlike the team list, `commissionData` keeps its first-page "total" and "summary".
            // Only the list grows.
            for (int index = 0; index < incoming.length(); index++) current.put(incoming.optJSONObject(index));
            commissionPageNo = nextPage;
            render();
        });
    }
    private void pickCommissionDate(boolean startPicker) {
        Calendar initial = Calendar.getInstance();
        new DatePickerDialog(this, (picker, year, month, day) -> {
            // The picker's month is zero-based, so month 0 becomes "01". `Locale.US` keeps the
            // digits ASCII for comparisons and query strings.
            String selected = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
            // Start must not be after end, and a start equal to the end is allowed. Either side
            // may be unset.
            if (startPicker && !commissionEnd.isEmpty() && selected.compareTo(commissionEnd) > 0 || !startPicker && !commissionStart.isEmpty() && selected.compareTo(commissionStart) < 0) { error("开始日期不能晚于结束日期"); return; }
            if (startPicker) commissionStart = selected; else commissionEnd = selected;
            // Dropping the data shows the fetch prompt until `refresh` repopulates it under the
            // new range.
            commissionData = null; refresh(); render();
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH)).show();
    }
    private void securityPage() {
        title("安全设置");
        // `securityMode` is 0 for the login password and 1 for the transaction password.
        segments(new String[]{"登录密码", "交易密码"}, securityMode == 0 ? "登录密码" : "交易密码", choice -> { securityMode = "登录密码".equals(choice) ? 0 : 1; render(); });
        LinearLayout form = card();
        String heading = securityMode == 0 ? "修改登录密码" : "设置交易密码";
        form.addView(label(heading, 17, ink, true));
        if (securityMode == 1) note(form, "交易密码为 6 位数字，用于资金操作验证。");
        EditText first = field(form, securityMode == 0 ? "新密码（8–16 位）" : "6 位数字交易密码", true);
        EditText second = field(form, securityMode == 0 ? "确认新密码" : "确认交易密码", true);
        if (securityMode == 1) { first.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); second.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); }
        EditText code = field(form, "邮箱验证码", false); code.setInputType(InputType.TYPE_CLASS_NUMBER);
        String email = user == null ? "" : textValue(user, "email");
        if (!email.isEmpty()) note(form, "验证码发送至 " + maskEmail(email));
        // The same code request, with type 2, serves both modes.
        button(form, "发送验证码", false, () -> runIo(() -> { api.post("/api/user/getCode", new JSONObject().put("type", 2)); return true; }, value -> message("验证码已发送")));
        button(form, securityMode == 0 ? "确认修改" : "确认设置", true, () -> {
            // Passwords are compared untrimmed, while the verification code is trimmed.
            String password = first.getText().toString(), confirmed = second.getText().toString(), verification = code.getText().toString().trim();
            if (!password.equals(confirmed)) { error("两次密码不一致"); return; }
            // Length counts UTF-16 characters.
            if (securityMode == 0 && (password.length() < 8 || password.length() > 16)) { error("登录密码须为 8–16 位"); return; }
            if (securityMode == 1 && !password.matches("[0-9]{6}")) { error("交易密码须为 6 位数字"); return; }
            if (!verification.matches("[0-9]{6}")) { error("请输入 6 位邮箱验证码"); return; }
            // The mode is captured so switching tabs during the request changes neither the
            // endpoint nor the message.
            int mode = securityMode;
            runIo(() -> {
                JSONObject payload = new JSONObject().put("email_code", verification);
                if (mode == 0) { payload.put("password", password).put("password_confirmation", confirmed); api.post("/api/user/updatePassword", payload); }
                else { payload.put("payword", password).put("payword_confirmation", confirmed); api.post("/api/user/setOrResetPaypwd", payload); }
                return true;
            }, value -> { first.setText(""); second.setText(""); code.setText(""); message(mode == 0 ? "登录密码已更新" : "交易密码已更新"); });
        });
    }
    private String maskEmail(String email) { int index = email.indexOf('@'); return index < 1 ? "***" : email.substring(0, 1) + "***" + email.substring(index); }

    private void deliveryPage() {
        title("\u901a\u77e5\u8bbe\u7f6e");
        LinearLayout permissionCard = card();
        permissionCard.addView(label("\u7cfb\u7edf\u901a\u77e5\u6743\u9650", 16, ink, true));
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Shows allowed only when the runtime permission is held and app-level notifications are
        // on. A null manager counts as not allowed.
        note(permissionCard,
                notificationPermissionGranted() && notificationManager != null
                        && notificationManager.areNotificationsEnabled()
                ? "\u5df2\u5141\u8bb8\u63a5\u6536\u901a\u77e5" : "\u5c1a\u672a\u5141\u8bb8\u63a5\u6536\u901a\u77e5");
        button(body, "\u6253\u5f00\u7cfb\u7edf\u901a\u77e5\u8bbe\u7f6e", false, () -> {
            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            startActivity(intent);
        });
        LinearLayout infoCard = card();
        TextView infoTitle = label("\u901a\u77e5\u8bf4\u660e", 16, ink, true);
        infoCard.addView(infoTitle);
        // Internal builds reveal the push client id on long press for debugging.
        if (getPackageName().endsWith(".internal")) {
            infoTitle.setOnLongClickListener(clicked -> {
                String clientId = PushIntegration.currentClientId();
                new SurfaceDialog().setTitle("\u63a8\u9001\u8054\u8c03\u6807\u8bc6")
                        .setMessage(clientId == null || clientId.isEmpty()
                                ? "\u5c1a\u672a\u53d6\u5f97\u8bbe\u5907\u6807\u8bc6" : clientId)
                        .setPositiveButton("\u77e5\u9053\u4e86", null).show();
                return true;
            });
        }
        // Without push integration the page stops here, so consent and binding controls never
        // appear.
        if (!PushIntegration.available()) {
            note(infoCard,
                    "\u5f53\u524d\u5b89\u88c5\u5305\u5c1a\u672a\u96c6\u6210\u7cfb\u7edf\u63a8\u9001\u3002\u8bf7\u4ee5\u9875\u9762\u4e2d\u7684\u6700\u65b0\u8ba2\u5355\u72b6\u6001\u4e3a\u51c6\u3002");
            return;
        }
        NotificationChannel channel;
        if (notificationManager == null) {
            channel = null;
        } else {
            // A null channel, or a missing manager, skips the channel section. This id must stay
            // equal to the one passed to the channel settings intent below.
            channel = notificationManager.getNotificationChannel(MerchantNotificationChannels.ORDERS);
        }
        if (channel != null) {
            justifiedNote(infoCard,
                    channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH
                    ? "\u4ea4\u6613\u8ba2\u5355\u63d0\u9192\u9891\u9053\u5df2\u8bbe\u4e3a\u9ad8\u7ea7\u522b\u3002\u6a2a\u5e45\u662f\u5426\u5f39\u51fa\u4ecd\u4ee5\u624b\u673a\u901a\u77e5\u8bbe\u7f6e\u3001\u9759\u97f3\u548c\u514d\u6253\u6270\u4e3a\u51c6\u3002"
                    : "\u4ea4\u6613\u8ba2\u5355\u63d0\u9192\u9891\u9053\u5f53\u524d\u6ca1\u6709\u6a2a\u5e45\u6743\u9650\u3002\u8bf7\u5728\u624b\u673a\u8bbe\u7f6e\u4e2d\u5f00\u542f\u6a2a\u5e45\u63d0\u9192\u3002");
            button(body, "\u67e5\u770b\u8ba2\u5355\u6a2a\u5e45\u8bbe\u7f6e", false, () -> {
                Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                // Opens the settings screen for the single channel whose id is looked up above.
                intent.putExtra("android.provider.extra.CHANNEL_ID", MerchantNotificationChannels.ORDERS);
                startActivity(intent);
            });
        }
        // Activity-private preferences. The pushConsent key is written when push is enabled and
        // cleared when it is disabled.
        boolean consented = getPreferences(MODE_PRIVATE).getBoolean("pushConsent", false);
        note(infoCard,
                consented
                ? "\u5df2\u540c\u610f\u63a5\u6536\u4ea4\u6613\u63d0\u9192\u3002\u8bf7\u68c0\u67e5\u8bbe\u5907\u7ed1\u5b9a\u548c\u5382\u5546\u901a\u77e5\u6743\u9650\u3002"
                : "\u5f00\u542f\u540e\uff0c\u4e2a\u63a8\u4f1a\u4e3a\u6b64\u8bbe\u5907\u5efa\u7acb\u63a8\u9001\u6807\u8bc6\uff0c\u7528\u4e8e\u63a5\u6536\u8ba2\u5355\u548c\u5ba2\u670d\u63d0\u9192\u3002");
        // Until consent is given, only the enable button is offered. Its dialog's positive action
        // goes through the permission request.
        if (!consented) {
            button(body, "\u5f00\u542f\u5b9e\u65f6\u63d0\u9192", true,
                    () -> new SurfaceDialog().setTitle("\u5f00\u542f\u5b9e\u65f6\u63d0\u9192")
                    .setMessage("\u8ba2\u5355\u53ca\u5ba2\u670d\u6d88\u606f\u4f1a\u901a\u8fc7\u6bcf\u65e5\u4e92\u52a8\u7684\u4e2a\u63a8\u670d\u52a1\u53d1\u9001\u5230\u6b64\u8bbe\u5907\u3002\u4e3a\u5efa\u7acb\u63a8\u9001\u6807\u8bc6\uff0cSDK \u4f1a\u5904\u7406\u8bbe\u5907\u548c\u7f51\u7edc\u4fe1\u606f\u3002\u8bf7\u5148\u9605\u8bfb\u9690\u79c1\u653f\u7b56\uff1b\u7cfb\u7edf\u901a\u77e5\u4ecd\u53d7\u624b\u673a\u6743\u9650\u3001\u9759\u97f3\u548c\u514d\u6253\u6270\u8bbe\u7f6e\u5f71\u54cd\u3002")
                    .setNegativeButton("\u6682\u4e0d\u5f00\u542f", null)
                    .setPositiveButton("\u540c\u610f\u5e76\u5f00\u542f", (dialog, which) -> requestPushPermission()).show());
            return;
        }
        button(body, "\u68c0\u67e5\u8bbe\u5907\u7ed1\u5b9a", false,
                () -> runIo(() -> api.pushDeviceStatus(),
                status -> message(!status.optBoolean("eligible", true)
                ? "\u5f53\u524d\u8d26\u53f7\u6682\u672a\u5f00\u901a\u5b9e\u65f6\u63d0\u9192"
                : status.optBoolean("bound")
                ? getPackageName().endsWith(".internal")
                && Build.MANUFACTURER.toUpperCase(Locale.ROOT).contains("HUAWEI")
                ? status.optBoolean("huawei_bound") ? "\u534e\u4e3a\u5382\u5546\u901a\u9053\u5df2\u7ed1\u5b9a"
                : "\u8bbe\u5907\u5df2\u7ed1\u5b9a\uff0c\u534e\u4e3a\u5382\u5546\u901a\u9053\u5c1a\u672a\u7ed1\u5b9a"
                : "\u8bbe\u5907\u5df2\u7ed1\u5b9a"
                : "\u8bbe\u5907\u5c1a\u672a\u7ed1\u5b9a\uff0c\u8bf7\u70b9\u51fb\u91cd\u65b0\u8fde\u63a5\u63d0\u9192")));
        button(body, "\u91cd\u65b0\u8fde\u63a5\u63d0\u9192", false, () -> {
            if (!pushAllowed()) {
                message("\u8bf7\u5148\u5f00\u542f\u7cfb\u7edf\u901a\u77e5\u6743\u9650\u5e76\u4fdd\u6301\u5b9e\u65f6\u63d0\u9192\u5df2\u5f00\u542f");
                return;
            }
            // elapsedRealtime is monotonic and unaffected by wall-clock changes. It is recorded
            // only when a rebind is actually attempted.
            lastPushRebindAt = SystemClock.elapsedRealtime();
            PushIntegration.rebind(this, api);
            message("\u6b63\u5728\u91cd\u65b0\u8fde\u63a5\uff0c\u8bf7\u7a0d\u540e\u68c0\u67e5\u8bbe\u5907\u7ed1\u5b9a");
        });
        button(body, "\u5173\u95ed\u5b9e\u65f6\u63d0\u9192", false,
                () -> runIo(() -> PushIntegration.unbindAndClear(api), unbound -> {
            // Local consent is cleared whether or not the server confirmed the unbind. The message
            // tells the user which case happened.
            getPreferences(MODE_PRIVATE).edit().putBoolean("pushConsent", false).apply();
            render();
            message(unbound ? "\u5df2\u5173\u95ed\u5e76\u89e3\u9664\u8bbe\u5907\u7ed1\u5b9a"
                    : "\u672c\u673a\u63d0\u9192\u5df2\u5173\u95ed\uff0c\u670d\u52a1\u7aef\u89e3\u7ed1\u672a\u786e\u8ba4\uff0c\u8bf7\u9000\u51fa\u8d26\u53f7\u91cd\u8bd5");
        }));
    }

    private boolean notificationPermissionGranted() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases count as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPushPermission() {
        // If the permission is already held, the system prompt is skipped and push starts right
        // away.
        if (notificationPermissionGranted()) {
            enablePush();
            return;
        }
        // This request code must match the one checked in onRequestPermissionsResult.
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, PUSH_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass call above.
        if (requestCode != PUSH_PERMISSION_REQUEST) {
            return;
        }
        // An empty result array means the request was interrupted and counts as a denial. Only one
        // permission is requested, so only index 0 is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enablePush();
            return;
        }
        message("\u901a\u77e5\u6743\u9650\u672a\u5f00\u542f\uff0c\u53ef\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u540e\u91cd\u8bd5");
    }

    private void enablePush() {
        // Without an authenticated session and an approved merchant this does nothing: no consent
        // is stored and no message is shown.
        if (api.hasAuthenticatedSession() && approvedMerchant()) {
            // Consent is saved before render() so the rebuilt page shows the bind, reconnect and
            // disable buttons instead of the enable button.
            getPreferences(MODE_PRIVATE).edit().putBoolean("pushConsent", true).apply();
            lastPushRebindAt = SystemClock.elapsedRealtime();
            PushIntegration.start(this, api);
            render();
            message("\u6b63\u5728\u8fde\u63a5\u4ea4\u6613\u63d0\u9192\uff1b\u8bf7\u7a0d\u540e\u68c0\u67e5\u8bbe\u5907\u7ed1\u5b9a");
        }
    }

    private void guidePage() {
        title("\u4f7f\u7528\u6307\u5357");
        informationCard("01 \u00b7 \u67e5\u770b\u8d44\u4ea7",
                "\u4f59\u989d\u548c\u8d44\u4ea7\u6d41\u6c34\u4ee5\u4e1a\u52a1\u540e\u53f0\u8fd4\u56de\u7684\u6570\u636e\u4e3a\u51c6\uff0c\u4e0b\u62c9\u53ef\u83b7\u53d6\u6700\u65b0\u72b6\u6001\u3002");
        informationCard("02 \u00b7 \u7ba1\u7406\u6302\u5355",
                "\u521b\u5efa\u3001\u7f16\u8f91\u548c\u5f00\u5173\u6302\u5355\u540e\uff0c\u8bf7\u6838\u5bf9\u9875\u9762\u91cd\u65b0\u8bfb\u53d6\u7684\u540e\u53f0\u72b6\u6001\u3002");
        informationCard("03 \u00b7 \u5904\u7406\u8ba2\u5355",
                "\u4ed8\u6b3e\u6216\u653e\u5e01\u524d\u6253\u5f00\u8ba2\u5355\u8be6\u60c5\u6838\u5bf9\u72b6\u6001\uff1b\u653e\u5e01\u524d\u8bf7\u786e\u8ba4\u5b9e\u9645\u5230\u8d26\u3002");
        informationCard("04 \u00b7 \u83b7\u53d6\u5e2e\u52a9",
                "\u53ef\u5728\u5ba2\u670d\u4e2d\u5fc3\u53d1\u6d88\u606f\uff0c\u4e5f\u53ef\u63d0\u4ea4\u5de5\u5355\u5e76\u67e5\u770b\u56de\u590d\u3002");
    }

    private void aboutPage() {
        title("\u5173\u4e8eBRIGHTPATH");
        LinearLayout profileCard = card();
        profileCard.addView(label("\u516c\u53f8\u7b80\u4ecb", 17, ink, true));
        aboutParagraph(profileCard,
                "BRIGHTPATH \u6210\u7acb\u4e8e 2026 \u5e74\uff0c\u603b\u90e8\u4f4d\u4e8e\u9a6c\u6765\u897f\u4e9a\u5409\u9686\u5761\uff0c\u662f\u4e00\u5bb6\u4e13\u6ce8\u4e8e\u5168\u7403\u6570\u5b57\u8d44\u4ea7\u4ea4\u6613\u5e02\u573a\u7684\u91d1\u878d\u79d1\u6280\u670d\u52a1\u4f01\u4e1a\uff0c\u4e3b\u8981\u63d0\u4f9b C2C\uff08Customer-to-Customer\uff09\u6570\u5b57\u8d44\u4ea7\u4ea4\u6613\u64ae\u5408\u53ca\u4ea4\u6613\u534f\u8c03\u670d\u52a1\u3002");
        gap(profileCard, 8);
        aboutParagraph(profileCard,
                "\u516c\u53f8\u81f4\u529b\u4e8e\u5efa\u7acb\u4e00\u4e2a\u9ad8\u6548\u3001\u900f\u660e\u53ca\u5b89\u5168\u7684\u6570\u5b57\u8d44\u4ea7\u4ea4\u6613\u670d\u52a1\u5e73\u53f0\uff0c\u901a\u8fc7\u6280\u672f\u7cfb\u7edf\u8fde\u63a5\u4e2a\u4eba\u4e70\u5bb6\u4e0e\u5356\u5bb6\uff0c\u4e3a\u7528\u6237\u63d0\u4f9b\u8ba2\u5355\u53d1\u5e03\u3001\u4ea4\u6613\u9700\u6c42\u5339\u914d\u3001\u4ef7\u683c\u786e\u8ba4\u3001\u4ea4\u6613\u6d41\u7a0b\u7ba1\u7406\u53ca\u5c65\u7ea6\u4fdd\u969c\u7b49\u670d\u52a1\u3002");
        gap(profileCard, 8);
        aboutParagraph(profileCard,
                "BRIGHTPATH \u4ee5\u6280\u672f\u9a71\u52a8\u4ea4\u6613\uff0c\u4ee5\u89c4\u5219\u4fdd\u969c\u4ea4\u6613\uff0c\u901a\u8fc7\u6807\u51c6\u5316\u7684\u4ea4\u6613\u6d41\u7a0b\u53ca\u98ce\u9669\u7ba1\u7406\u673a\u5236\uff0c\u51cf\u5c11\u4e70\u5356\u53cc\u65b9\u7684\u4fe1\u606f\u4e0d\u5bf9\u79f0\u4e0e\u4ea4\u6613\u6469\u64e6\uff0c\u63d0\u5347\u6570\u5b57\u8d44\u4ea7\u4ea4\u6613\u7684\u6548\u7387\u53ca\u53ef\u9760\u6027\u3002");
        LinearLayout valuesCard = card();
        valuesCard.addView(label("\u6838\u5fc3\u7406\u5ff5", 17, ink, true));
        aboutParagraph(valuesCard,
                "\u8fde\u63a5\u4e70\u5356\u53cc\u65b9\uff0c\u5339\u914d\u4ea4\u6613\u9700\u6c42\uff0c\u5efa\u7acb\u516c\u5e73\u3001\u900f\u660e\u3001\u5b89\u5168\u7684\u6570\u5b57\u8d44\u4ea7\u4ea4\u6613\u73af\u5883\u3002");
    }

    private void aboutParagraph(LinearLayout layout, String text) {
        TextView paragraph = label(text, 15, muted, false);
        paragraph.setGravity(Gravity.START);
        // The extra spacing is dp(6) added to each line at a 1.0 multiplier.
        paragraph.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        paragraph.setLineSpacing(dp(6), 1.0F);
        // At full width, START gravity aligns the text with the card edge.
        layout.addView(paragraph, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void versionUpdatePage() {
        title("\u68c0\u67e5\u7248\u672c\u66f4\u65b0");
        String versionLabel = isolatedPilot() ? "\u9694\u79bb\u8054\u8c03\u7248" : "\u5185\u6d4b\u7248";
        // The default label and a version code of -1 remain only if the package lookup throws. -1
        // then hides the newer-version comparison.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionLabel = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {}
        informationCard("BRIGHTPATH \u539f\u751f\u7248", "\u7248\u672c " + versionLabel);
        if (isInternalBuild()) {
            LinearLayout updateCard = card();
            updateCard.addView(label("\u5e94\u7528\u66f4\u65b0", 16, ink, true));
            if (latestVersionCheckFailed) {
                note(updateCard, "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u6700\u65b0\u7248\u672c\uff0c\u8bf7\u91cd\u8bd5");
            } else {
                InternalUpdatePolicy policy = this.updatePolicy;
                // With no policy yet or an unknown version code, neither the newer-version nor the
                // up-to-date note is shown, only the check button.
                if (policy != null && versionCode > 0) {
                    if (policy.hasNewerVersion(versionCode)) {
                        note(updateCard, "\u53d1\u73b0\u65b0\u7248 " + this.updatePolicy.versionName);
                        button(updateCard, "\u4e0b\u8f7d\u65b0\u7248", true, this::openUpdateDownload);
                    } else {
                        note(updateCard, "\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c");
                    }
                }
            }
            // The button is disabled while a check is running, so repeated taps here cannot start
            // overlapping checks.
            button(updateCard, updateCheckInFlight ? "\u6b63\u5728\u68c0\u67e5\u2026" : "\u68c0\u67e5\u66f4\u65b0", false,
                    () -> checkInternalUpdate(true)).setEnabled(!updateCheckInFlight);
        }
    }

    private void informationCard(String heading, String text) {
        LinearLayout layout = card();
        layout.addView(label(heading, 16, ink, true));
        note(layout, text);
    }

    private void unavailablePage() {
        gap(body, 50);
        LinearLayout iconBadge = row();
        iconBadge.setGravity(Gravity.CENTER);
        iconBadge.setBackground(background(dark ? 0xff193443 : 0xffe2eef5, 28));
        ImageView lock = icon(drawerIcon(unavailableRoute), 42);
        lock.setColorFilter(accent);
        iconBadge.addView(lock);
        LinearLayout.LayoutParams iconBadgeParams =
                new LinearLayout.LayoutParams(dp(88), dp(88));
        iconBadgeParams.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(iconBadge, iconBadgeParams);

        gap(body, 22);
        TextView title = label(approvalLocked ? "完成认证后开放"
                : "功能暂未开放", 23, ink, true);
        title.setGravity(Gravity.CENTER);
        body.addView(title);
        gap(body, 8);
        TextView name = label(unavailableFeature, 15, accent, true);
        name.setGravity(Gravity.CENTER);
        body.addView(name);
        gap(body, 14);
        TextView explanation = label(approvalLocked
                ? "完成实名认证并确认OTC商家须知后，即可开通交易功能。"
                : "此功能正在与业务后台联调，完成验证后开放。",
                14, muted, false);
        explanation.setGravity(Gravity.CENTER);
        explanation.setLineSpacing(dp(4), 1.0F);
        setJustification(explanation, 1);
        body.addView(explanation);
        gap(body, 25);
        button(body, approvalLocked ? "查看申请进度" : "返回", false,
                () -> navigate(approvalLocked
                        ? "onboarding" : unavailableReturnPage));
    }

    private void openNotification(JSONObject notification) {
        String notificationId = textValue(notification, "id");
        // The id goes into the query string, so only a safe character set is accepted.
        if (!notificationId.matches("[A-Za-z0-9-]{1,80}")) {
            // An empty id also fails here, because the pattern needs 1 to 80 characters.
            error("\u901a\u77e5\u7f16\u53f7\u65e0\u6548");
            return;
        }
        // Unread state is taken from the list entry before the request, so the counter drops at
        // most once for each notification opened while unread.
        boolean wasUnread = unread(notification);
        runIo(() -> api.get("/api/user/readNotifiable?id=" + notificationId).getJSONObject("data"), selectedNotification -> {
            this.selectedNotification = selectedNotification;
            if (wasUnread) {
                // Clamped at zero so a stale counter never goes negative.
                unreadCount = Math.max(0, unreadCount - 1);
            }
            JSONObject payload = selectedNotification.optJSONObject("data");
            // Routing priority is order, then support, then the detail page. optInt returns 0 when
            // order_id is missing, so only a positive id opens an order.
            if (payload != null && payload.optInt("order_id") > 0) {
                openNotificationOrder(payload.optInt("order_id"));
                return;
            }
            if (payload != null && "support".equals(payload.optString("target"))) {
                navigate("support");
                return;
            }
            navigate("notification-detail");
        });
    }

    private void openNotificationOrder(int id) {
        // Non-positive ids are rejected before any request is made.
        if (id <= 0) {
            error("\u8ba2\u5355\u7f16\u53f7\u65e0\u6548");
            return;
        }
        // orderId and orderDetail are set together only after a successful fetch, so a failed
        // request leaves the previously shown order untouched.
        runIo(() -> api.get("/api/escrow/order/" + id).getJSONObject("data"), orderDetail -> {
            this.orderId = id;
            this.orderDetail = orderDetail;
            navigate("order");
        });
    }
    private static final String VIP_PRICE_CHANGED = "报价已更新，请重新确认";

    /**
     * Holds the outcome of a background call. A non-null problem means failure; on success latest
     * may still be null.
     */
    /**
     * Result of one action round trip. latest is null when the final re-read failed, and problem
     * is null only when both the post and the re-read succeeded.
     */
    /**
     * Pairs a JSON result with an exception in one value.
     */
    /** Outcome of a VIP order attempt: the created order, or the refreshed market when the price moved. */
    private static final class ActionResult {
        final JSONObject latest;
        final Exception problem;

        ActionResult(JSONObject latest, Exception problem) {
            this.latest = latest;
            this.problem = problem;
        }
    }

    private void refreshUnreadCount() {
        int requested = generation;
        readWorker.execute(() -> {
            if (requested != generation) return;
            try {
                int total = api.get("/api/user/myNotifiablesCount").getJSONObject("data").optInt("total", 0);
                uiHandler.post(() -> {
                    if (isDestroyed() || isFinishing() || requested != generation) return;
                    unreadCount = total;
                    View dot = unreadDot;
                    if (dot != null) dot.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
                });
            } catch (Exception ignored) {
                // The unread badge is best effort; a failed read keeps the current state.
            }
        });
    }

    private String vipSummaryAmount(String key) {
        JSONObject totals = ledgerTotals;
        if (totals != null && !totals.isNull(key)) return UsdtFormat.display(ledgerTotals.optString(key));
        return "—";
    }

    private boolean canUseOtc() {
        JSONObject current = merchant;
        return current == null || current.optBoolean("otcRole", true);
    }

    private boolean canSellVip() {
        JSONObject current = merchant;
        return current != null && current.optBoolean("vipSeller");
    }

    private JSONArray vipItems(JSONObject page) {
        JSONArray items = page.optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    private JSONArray appendVip(JSONArray target, JSONArray extra) {
        for (int i = 0; i < extra.length(); i++) target.put(extra.optJSONObject(i));
        return target;
    }

    /** Reads every page of the VIP market and returns the first page holding all items. */
    private JSONObject readVipMarket() throws Exception {
        JSONObject first = api.get("/api/escrow/merchant/vip/market?page=1").getJSONObject("data");
        JSONArray items = vipItems(first);
        int nextPage = 2;
        JSONObject page = first;
        while (page.optBoolean("hasMore")) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            page = api.get("/api/escrow/merchant/vip/market?page=" + nextPage).getJSONObject("data");
            appendVip(items, vipItems(page));
            nextPage++;
        }
        return first.put("items", items);
    }

    private TextView vipMetric(LinearLayout parent, String caption, String value) {
        gap(parent, 8);
        parent.addView(label(caption, 12, muted, false));
        TextView metric = label(value, 21, accent, true);
        parent.addView(metric);
        return metric;
    }

    private void vipMarketSection() {
        LinearLayout header = row();
        header.setPadding(0, dp(14), 0, dp(6));
        header.addView(label("VIP 尊享区", 17, ink, true));
        body.addView(header);
        JSONObject market = vipMarket;
        if (market == null) return;
        JSONArray offers = vipItems(market);
        if (!vipMarket.optBoolean("eligible")) note(body, "累计完成 10 笔普通出售订单后可购买");
        if (offers.length() == 0) note(body, "暂无商行出售挂单");
        for (int index = 0; index < offers.length(); index++) {
            JSONObject offer = offers.optJSONObject(index);
            if (offer == null) continue;
            if (index > 0) hairline(body);
            LinearLayout entry = vertical();
            entry.setPadding(0, dp(8), 0, dp(9));
            body.addView(entry);

            LinearLayout heading = row();
            heading.addView(label(offer.optString("name"), 15, ink, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            JSONArray methods = offer.optJSONArray("methods");
            if (methods != null) {
                for (int methodIndex = 0; methodIndex < methods.length(); methodIndex++) {
                    String type = methods.optString(methodIndex);
                    if ("bank".equals(type) || "alipay".equals(type)) {
                        paymentBadge(heading, vipMethodName(type), true);
                    }
                }
            }
            entry.addView(heading);

            LinearLayout details = row();
            details.setGravity(Gravity.BOTTOM);
            LinearLayout figures = vertical();
            details.addView(figures, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            String quoted = textValue(offer, "price");
            TextView price = label(quoted.isEmpty() ? "报价暂不可用" : quoted, 22, accent, true);
            if (!quoted.isEmpty()) price.setContentDescription("单价 " + quoted);
            figures.addView(price);
            figures.addView(label("可用 " + offer.optString("availableUsdt") + " USDT", 12, muted, false));
            figures.addView(label("限额 " + offer.optString("minCny") + " – "
                    + offer.optString("maxCny") + " CNY", 12, muted, false));

            LinearLayout actions = vertical();
            actions.setGravity(Gravity.END);
            LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionLayout.leftMargin = dp(10);
            details.addView(actions, actionLayout);
            Button buy = button(actions, "购买", true,
                    () -> runIo(() -> api.get("/api/escrow/user-payment/my-list").getJSONArray("data"), accounts -> {
                        vipOffer = offer;
                        vipBuyerAccounts = accounts;
                        navigate("vip-buy");
                    }));
            buy.setLayoutParams(new LinearLayout.LayoutParams(dp(62), dp(44)));
            buy.setMinHeight(dp(44));
            buy.setTextSize(13f);
            buy.setTextColor(accent);
            buy.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            buy.setBackground(new InsetDrawable(background(dark ? 0xff1c3748 : 0xffdcecf5, 9), 0, dp(7), 0, dp(7)));
            buy.setPadding(0, 0, 0, 0);
            buy.setGravity(Gravity.CENTER);
            buy.setMaxLines(1);
            buy.setEnabled(vipMarket.optBoolean("eligible") && !quoted.isEmpty());
            buy.setAlpha(buy.isEnabled() ? 1f : 0.45f);
            entry.addView(details);
        }
    }

    private static String vipMethodName(String method) {
        return "alipay".equals(method) ? "支付宝" : "银行卡";
    }

    private EditText vipMoneyField(LinearLayout parent, String caption, String value) {
        EditText input = field(parent, caption, false);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(value);
        return input;
    }

    private void vipBuyPage() {
        title("购买 USDT");
        JSONObject offer = vipOffer;
        if (offer == null) return;
        JSONArray methods = offer.optJSONArray("methods");
        if (methods == null || methods.length() == 0) return;

        LinearLayout panel = card();
        TextView price = vipMetric(panel, offer.optString("name"), offer.optString("price"));
        note(panel, "单笔限额 " + offer.optString("minCny") + " – " + offer.optString("maxCny") + " CNY");

        LinearLayout amounts = row();
        amounts.setGravity(Gravity.TOP);
        LinearLayout cnyAmount = vertical();
        LinearLayout grossAmount = vertical();
        LinearLayout.LayoutParams amountLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        amountLayout.rightMargin = dp(10);
        amounts.addView(cnyAmount, amountLayout);
        amounts.addView(grossAmount, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        panel.addView(amounts);

        EditText cny = vipMoneyField(cnyAmount, "金额（CNY）", "");
        cny.setHint("0.00");
        EditText gross = field(grossAmount, "数量（USDT）", false);
        gross.setFocusable(false);
        gross.setCursorVisible(false);
        gross.setHint("—");
        // The USDT quantity follows the CNY amount at the offered price.
        cny.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                try {
                    BigDecimal total = new BigDecimal(text.toString()).divide(
                            new BigDecimal(offer.optString("price")), 4, RoundingMode.DOWN);
                    gross.setText(total.toPlainString());
                } catch (RuntimeException ignored) {
                    gross.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
        });

        int[] selectedMethod = {0};
        int[] selectedAccount = {0};
        LinearLayout payer = vertical();
        if (methods.length() > 1) {
            String[] labels = new String[methods.length()];
            int[] values = new int[methods.length()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = vipMethodName(methods.optString(i));
                values[i] = i;
            }
            choiceField(panel, "付款方式", labels, selectedMethod, values,
                    () -> vipPayerChoices(payer, methods.optString(selectedMethod[0]), selectedAccount));
        }
        panel.addView(payer);
        vipPayerChoices(payer, methods.optString(selectedMethod[0]), selectedAccount);

        button(body, "确认购买", true, () -> {
            String amount = cny.getText().toString().trim();
            int buyerAccount = selectedAccount[0];
            if (amount.isEmpty() || buyerAccount == 0) { error("请输入金额并选择付款账户"); return; }
            String method = methods.optString(selectedMethod[0]);
            runIo(() -> {
                try {
                    JSONObject order = api.post("/api/escrow/merchant/vip/orders", new JSONObject()
                        .put("listingId", offer.optInt("id"))
                        .put("cnyAmount", amount)
                        .put("price", offer.optString("price"))
                        .put("paymentMethod", method)
                        .put("buyerPaymentId", buyerAccount)).getJSONObject("data");
                    return new ActionResult(order, null);
                } catch (EscrowApiClient.BusinessException failure) {
                    if (!VIP_PRICE_CHANGED.equals(failure.getMessage())) throw failure;
                    return new ActionResult(readVipMarket(), failure);
                }
            }, result -> {
                if (result.problem != null) {
                    vipMarket = result.latest;
                    JSONArray listings = vipItems(vipMarket);
                    String latest = "";
                    for (int i = 0; i < listings.length(); i++) {
                        JSONObject listing = listings.optJSONObject(i);
                        if (listing != null && listing.optInt("id") == offer.optInt("id")) {
                            latest = textValue(listing, "price");
                            break;
                        }
                    }
                    if (latest.isEmpty()) {
                        navigate("home");
                        error("该挂单的报价暂不可用");
                        return;
                    }
                    try {
                        offer.put("price", latest);
                    } catch (JSONException e) {
                        throw new IllegalStateException("报价更新失败", e);
                    }
                    price.setText(latest);
                    cny.setText(amount);
                    cny.setSelection(cny.length());
                    message("报价已更新，请核对后重新确认");
                    return;
                }
                vipOrdersReady = false;
                vipOrder = result.latest;
                navigate("vip-order");
            });
        });

        LinearLayout tips = card();
        tips.setBackground(background(dark ? 0xff382e1d : 0xfffff5d6, 16));
        tips.addView(label("温馨提示：", 14, ink, true));
        note(tips, "1. 请务必使用您本人实名的付款账户，否则有可能导致交易失败；\n2. 请在倒计时结束前完成付款；\n3. 付款后请及时点击“我已付款”按钮。");
    }

    private void vipPayerChoices(LinearLayout parent, String method, int[] selected) {
        parent.removeAllViews();
        selected[0] = 0;
        String type = "bank".equals(method) ? "bank_card" : method;
        ArrayList<JSONObject> choices = new ArrayList<>();
        for (int i = 0; i < vipBuyerAccounts.length(); i++) {
            JSONObject account = vipBuyerAccounts.optJSONObject(i);
            if (account == null || !type.equals(account.optString("payType"))
                    || account.optInt("id") <= 0 || textValue(account, "cardNo").isEmpty()) continue;
            choices.add(account);
        }
        gap(parent, 12);
        parent.addView(label("付款账户", 14, ink, true));
        if (choices.isEmpty()) {
            note(parent, "请先在收款方式中添加本人" + vipMethodName(method) + "账户");
            return;
        }
        String[] labels = new String[choices.size()];
        int[] values = new int[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            JSONObject account = choices.get(i);
            String number = textValue(account, "cardNo");
            String bank = textValue(account, "bankName");
            if (!"bank".equals(method) || bank.isEmpty()) bank = vipMethodName(method);
            labels[i] = bank + " · " + maskVipPayerAccount(number);
            values[i] = account.optInt("id");
        }
        selected[0] = values[0];
        choiceField(parent, "付款账户", labels, selected, values, () -> {});
    }

    private static String maskVipPayerAccount(String number) {
        if (number.codePointCount(0, number.length()) <= 6) return "*****";
        int prefix = number.offsetByCodePoints(0, 3);
        int suffix = number.offsetByCodePoints(number.length(), -3);
        return number.substring(0, prefix) + "*****" + number.substring(suffix);
    }

    private void loadVipListings(int targetPage) {
        runBackgroundIo(() -> api.get("/api/escrow/merchant/vip/listings?page=" + targetPage).getJSONObject("data"), page -> {
            vipListings = targetPage == 1 ? vipItems(page) : appendVip(vipListings, vipItems(page));
            vipListingsReady = true;
            vipListingPage = targetPage;
            vipMoreListings = page.optBoolean("hasMore");
            renderKeepingScroll();
        });
    }

    private void vipListingCards() {
        if (!vipListingsReady) return;
        for (int index = 0; index < vipListings.length(); index++) {
            JSONObject listing = vipListings.optJSONObject(index);
            if (listing == null) continue;
            LinearLayout row = listingRow();
            int listingId = listing.optInt("id");
            boolean checked = listing.optBoolean("active")
                    && (switchState == null || switchState.optInt("status") == 1);
            Switch power = listingCardHeader(row, "商行出售 USDT", "商行挂单 " + listingId,
                    checked,
                    () -> { vipEdit = listing; navigate("vip-listing"); },
                    () -> deleteVipListing(listingId));
            power.setOnClickListener(v -> {
                boolean desired = power.isChecked();
                power.setChecked(checked);
                runIo(() -> api.post("/api/escrow/merchant/vip/listings/" + listingId + "/status",
                        new JSONObject().put("active", desired)).getJSONObject("data"), updated -> {
                    for (int i = 0; i < vipListings.length(); i++) {
                        JSONObject current = vipListings.optJSONObject(i);
                        if (current != null && current.optInt("id") == updated.optInt("id")) {
                            try { vipListings.put(i, updated); } catch (JSONException e) { throw new IllegalStateException(e); }
                            break;
                        }
                    }
                    vipMarket = null;
                    renderKeepingScroll();
                });
            });
            listingAmounts(row, listing.optString("minCny") + " – " + listing.optString("maxCny") + " CNY",
                    "可售余额", textValue(listing, "availableUsdt").isEmpty() ? "—" : safeAmount(textValue(listing, "availableUsdt")));
            JSONArray methods = listing.optJSONArray("methods");
            boolean bank = false, alipay = false;
            if (methods != null) {
                for (int methodIndex = 0; methodIndex < methods.length(); methodIndex++) {
                    String type = methods.optString(methodIndex);
                    bank |= "bank".equals(type);
                    alipay |= "alipay".equals(type);
                }
            }
            listingPaymentBadges(row, bank, alipay);
            hairline(body);
        }
        if (vipMoreListings) button(body, "加载更多商行挂单", false, () -> loadVipListings(vipListingPage + 1));
    }

    private void deleteVipListing(int listingId) {
        if (listingId <= 0) {
            error("挂单编号无效");
            return;
        }
        runIo(() -> api.delete("/api/escrow/merchant/vip/listings/" + listingId), ignored -> {
            for (int index = 0; index < vipListings.length(); index++) {
                JSONObject current = vipListings.optJSONObject(index);
                if (current != null && current.optInt("id") == listingId) {
                    vipListings.remove(index);
                    break;
                }
            }
            vipMarket = null;
            vipMoreListings = false;
            renderKeepingScroll();
            loadVipListings(1);
        });
    }

    private void vipListingPage() {
        title(vipEdit == null ? "发布挂单" : "编辑商行出售");
        LinearLayout form = card();
        detailLine(form, "挂单类型", "商行出售", false);
        detailLine(form, "可用余额", textValue(merchant, "depositAvailable") + " USDT", false);
        JSONObject listing = vipEdit == null ? new JSONObject() : vipEdit;
        EditText name = field(form, "商行展示名称", false); name.setText(listing.optString("name", merchant.optString("vipName", "")));
        EditText lower = vipMoneyField(form, "单笔最低（CNY）", listing.optString("minCny"));
        EditText upper = vipMoneyField(form, "单笔最高（CNY）", listing.optString("maxCny"));
        JSONArray existingMethods = listing.optJSONArray("methods");
        // New listings start with bank checked only when a bank card is on file, and alipay
        // unchecked. Existing listings are matched as the quoted tokens "bank" and "alipay" in the
        // methods JSON text. The payment key checked is "bank_card", but the method saved is
        // "bank".
        CheckBox bankMethod = new CheckBox(this); bankMethod.setText("银行卡"); bankMethod.setTextColor(ink); bankMethod.setEnabled(hasPayment("bank_card")); bankMethod.setChecked(existingMethods == null ? bankMethod.isEnabled() : existingMethods.toString().contains("\"bank\"")); form.addView(bankMethod);
        CheckBox alipayMethod = new CheckBox(this); alipayMethod.setText("支付宝"); alipayMethod.setTextColor(ink); alipayMethod.setEnabled(hasPayment("alipay")); alipayMethod.setChecked(existingMethods != null && existingMethods.toString().contains("\"alipay\"")); form.addView(alipayMethod);
        // Only presence is checked here: a name, both limits and at least one method. The limits
        // go to the server as the trimmed strings.
        button(body, "保存挂单", true, () -> { JSONArray methods = new JSONArray(); if (bankMethod.isChecked()) methods.put("bank"); if (alipayMethod.isChecked()) methods.put("alipay"); String listingName = name.getText().toString().trim(); String minimum = lower.getText().toString().trim(); String maximum = upper.getText().toString().trim(); if (listingName.isEmpty() || minimum.isEmpty() || maximum.isEmpty() || methods.length() == 0) { error("请填写商行名称、限额和收款方式"); return; }
            // An existing listing (with id) is updated, otherwise a new one is created
            runIo(() -> { JSONObject payload = new JSONObject().put("name", listingName).put("minCny", minimum).put("maxCny", maximum).put("methods", methods); return listing.has("id") ? api.put("/api/escrow/merchant/vip/listings/" + listing.optInt("id"), payload) : api.post("/api/escrow/merchant/vip/listings", payload); }, response -> { vipListingsReady = false; listingFilter = "商行出售"; navigate("listings"); });
        });
    }
    /**
     * Unknown filter labels fall back to "all", and the date parameter is left out when dateFor
     * returns null. For example, "购买", "进行中", page 2 and no date give
     * "?side=buy&status=open&page=2".
     */
    private String vipOrderListPath(int page) { String side = "商行出售".equals(vipOrderFilter) ? "sell" : "购买".equals(vipOrderFilter) ? "buy" : "all"; String selectedDate = OrderDateFilter.dateFor(orderDateMode, orderDate, Calendar.getInstance()); String status = "进行中".equals(orderFilter) ? "open" : "已完成".equals(orderFilter) ? "completed" : "已取消".equals(orderFilter) ? "cancelled" : "all"; return "/api/escrow/merchant/vip/orders?side=" + side + "&status=" + status + (selectedDate == null ? "" : "&date=" + selectedDate) + "&page=" + page; }
    /**
     * The path is built before the background call, so the request uses the filters as they were
     * when it was made. Page 1 replaces the list and later pages append. vipOrderPage only
     * advances on success, so "load more" asks for the same page again after a failure.
     */
    private void loadVipOrders(int page) { String path = vipOrderListPath(page); runBackgroundIo(() -> api.get(path).getJSONObject("data"), response -> { vipOrders = page == 1 ? vipItems(response) : appendVip(vipOrders, vipItems(response)); vipOrdersReady = true; vipOrderPage = page; vipMoreOrders = response.optBoolean("hasMore"); renderKeepingScroll(); }); }
    /**
     * Codes 1 to 5 follow the order lifecycle and 0 means an unrecognised status. The countdown
     * only reacts to 1 (waiting) and 2 (paid).
     */
    private int vipStatus(JSONObject order) { return switch (order.optString("status")) { case "waiting" -> 1; case "paid" -> 2; case "completed" -> 3; case "cancelled" -> 4; case "appeal" -> 5; default -> 0; }; }
    /**
     * Nothing is drawn until the first load finishes, and null entries in the array are skipped.
     * Tapping a card fetches the order again by id instead of reusing this list entry.
     */
    private void vipOrderCards() { if (!vipOrdersReady) return; for (int index = 0; index < vipOrders.length(); index++) { JSONObject order = vipOrders.optJSONObject(index); if (order == null) continue; LinearLayout card = card(); card.setPadding(dp(14), dp(9), dp(14), dp(9)); LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) card.getLayoutParams(); cardParams.setMargins(0, dp(5), 0, dp(6)); card.setLayoutParams(cardParams); boolean isSellOrder = "sell".equals(order.optString("side")); LinearLayout first = row(); first.addView(label(isSellOrder ? "商行出售 USDT" : "购买 USDT · VIP", 15, ink, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); orderStatusPill(first, vipStatus(order)); card.addView(first); LinearLayout second = row(); second.addView(label(order.optString("usdt_amount") + " USDT", 15, accent, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); second.addView(label(order.optString("cny_amount") + " CNY", 14, ink, true)); card.addView(second); LinearLayout third = row(); String created = orderCreatedTime(order); third.addView(label(created, 11, muted, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); ImageView open = icon(R.drawable.ui_chevron_right, 16); third.addView(open); card.addView(third); touchFeedback(card, 16); card.setContentDescription("查看订单详情，创建时间 " + created); card.setOnClickListener(view -> openVipOrder(order.optInt("id"))); }
        // The button appears only while the last response reported hasMore.
        if (vipMoreOrders) button(body, "加载更多商行订单", false, () -> loadVipOrders(vipOrderPage + 1)); }
    private void openVipOrder(int id) { runIo(() -> api.get("/api/escrow/merchant/vip/orders/" + id).getJSONObject("data"), order -> { vipOrder = order; navigate("vip-order"); }); }

    private void vipOrderPage() {
        title("订单详情");
        // Without a loaded order the page shows just its title.
        JSONObject value = vipOrder;
        if (value == null) return;
        boolean sale = "sell".equals(value.optString("side"));
        String status = value.optString("status");
        boolean complete = "completed".equals(status);
        LinearLayout head = card();
        detailLine(head, "订单号", value.optString("order_no"), true);
        int statusCode = vipStatus(value);
        // Deadlines arrive in seconds; the countdown expects milliseconds
        long deadline = value.optLong(statusCode == 1 ? "paymentDue" : "confirmationDue", 0);
        if (deadline > 0 && (statusCode == 1 || statusCode == 2)) showOrderCountdown(head, statusCode == 1 ? "付款倒计时" : "确认收款倒计时", deadline * 1_000L, statusCode);
        LinearLayout money = card();
        String amountLabel = sale ? (complete ? "实收金额" : "应收金额") : "应付金额";
        vipMetric(money, amountLabel, value.optString("cny_amount") + " CNY");
        detailLine(money, "成交单价", value.optString("price"), false);
        detailLine(money, sale ? (complete ? "售出数量" : "待放数量") : "购买数量", value.optString("usdt_amount") + " USDT", false);
        if (sale) detailLine(money, "买方 UID", value.optString("buyer_uid"), true);
        LinearLayout payment = card();
        detailLine(payment, "付款方式", vipMethodName(value.optString("payment_method")), false);
        JSONObject account = value.optJSONObject("payment");
        // A seller sees the buyer's paying account, and a buyer sees the seller's receiving
        // account. The bank line is shown only when sellerBank is non-empty.
        if (account != null) { if (sale) { detailLine(payment, "付款人", account.optString("buyerAccountName"), false); detailLine(payment, "付款账号", account.optString("buyerAccount"), false); } else { detailLine(payment, "收款人", account.optString("sellerAccountName"), true); detailLine(payment, "收款账号", account.optString("sellerAccount"), true); String bank = textValue(account, "sellerBank"); if (!bank.isEmpty()) detailLine(payment, "开户行", bank, false); detailLine(payment, "本次付款账号", account.optString("buyerAccount"), false); } }
        detailLine(payment, "建单时间", displaySeconds(value.optString("created_at")), false);
        String markedPaidAt = displaySeconds(value.optString("paid_at"));
        if (!markedPaidAt.isEmpty()) detailLine(payment, "标记付款时间", markedPaidAt, false);
        String finishedAt = displaySeconds(value.optString("closed_at"));
        if (!finishedAt.isEmpty()) detailLine(payment, complete ? "完成时间" : "取消时间", finishedAt, false);
        // Only the buyer can act on a waiting order. Cancelling needs a confirmation that points
        // back to "我已付款".
        if ("waiting".equals(status) && !sale) { button(body, "我已付款", true, () -> vipAction("paid")); button(body, "取消订单", false, () -> new SurfaceDialog().setTitle("取消订单").setMessage("如果已经转账，请点击「我已付款」。").setNegativeButton("返回", null).setPositiveButton("确认取消", (ignored, which) -> vipAction("cancel")).show()); }
        // Once paid, only the seller may confirm receipt, but either side may appeal.
        if ("paid".equals(status)) { if (sale) button(body, "我已收到", true, () -> vipAction("receive")); button(body, "提交申诉", false, () -> new SurfaceDialog().setTitle("提交申诉").setMessage("提交后，订单将进入申诉处理。").setNegativeButton("返回", null).setPositiveButton("确认提交", (ignored, which) -> vipAction("appeal")).show()); }
    }
    // Order-related pages poll every 5 seconds, all others every 30 seconds
    private void scheduleMarketAndOrderPoll() { uiHandler.removeCallbacks(marketAndOrderPoll); if (!activityForeground || updateGate != UPDATE_READY || !(api.hasAuthenticatedSession() || "session-restore".equals(page))) return; long interval = switch (page) { case "home", "orders", "order", "vip-order", "session-restore" -> MARKET_AND_ORDER_POLL_MS; default -> 30_000; }; uiHandler.postDelayed(marketAndOrderPoll, interval); }
    /**
     * vipOrder must be set, since its id is read here. The server's reply replaces the shown
     * order, and the list and market are cleared so they reload.
     */
    private void vipAction(String action) { int id = vipOrder.optInt("id"); runIo(() -> api.post("/api/escrow/merchant/vip/orders/" + id, new JSONObject().put("action", action)).getJSONObject("data"), updated -> { vipOrder = updated; vipOrdersReady = false; vipMarket = null; renderKeepingScroll(); }); }
    private void assetPage() {
        boolean standalone = "assets".equals(page);
        if (standalone) {
            LinearLayout header = row();
            header.addView(label("资产", 24, ink, true));
            ImageView information = icon(R.drawable.ui_info, 19);
            information.setPadding(dp(10), dp(10), dp(10), dp(10));
            header.addView(information, new LinearLayout.LayoutParams(dp(44), dp(44)));
            information.setContentDescription("资金账户说明");
            information.setOnClickListener(ignored -> assetInformation());
            body.addView(header);
            gap(body, 15);
        } else gap(body, 9);
        // Until the merchant profile is loaded, only a retry button is shown.
        if (merchant == null) { note(body, "数据尚未就绪"); button(body, "重新加载", true, () -> { refresh(); render(); }); return; }
        String available = merchant.optString("depositAvailable");
        String frozen = merchant.optString("depositFrozen");
        String deposit = merchant.optString("depositAmount");
        // The total and both balances must be present before they are parsed as BigDecimal below.
        if (deposit.isEmpty() || available.isEmpty() || frozen.isEmpty()) { error("后台未返回完整资产数据"); return; }
        BigDecimal totalAmount = new BigDecimal(deposit);
        LinearLayout totalHead = row();
        totalHead.addView(label("总资产估值 (USDT)", 12, muted, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView eye = icon(hideAmounts ? R.drawable.ui_eye_off : R.drawable.ui_eye, 16);
        eye.setPadding(dp(14), dp(14), dp(14), dp(14));
        totalHead.addView(eye, new LinearLayout.LayoutParams(dp(44), dp(44)));
        eye.setContentDescription(hideAmounts ? "显示金额" : "隐藏金额");
        // The masking choice is stored under "hide" in this activity's preferences and applied on
        // the next render.
        eye.setOnClickListener(ignored -> { hideAmounts = !hideAmounts; getPreferences(MODE_PRIVATE).edit().putBoolean("hide", hideAmounts).apply(); render(); });
        body.addView(totalHead);
        TextView total = label(hideAmounts ? "••••••" : grouped(totalAmount), 37, ink, true);
        total.setSingleLine(true);
        // Autosize from 12 to 37 in steps of 1, in unit 2, the SP unit. This needs the
        // single-line, fixed-height box set up around it.
        total.setAutoSizeTextTypeUniformWithConfiguration(12, 37, 1, TypedValue.COMPLEX_UNIT_SP);
        if (!hideAmounts) {
            // Fraction digits are drawn smaller and muted
            SpannableString formatted = new SpannableString(grouped(totalAmount));
            int decimalPoint = formatted.toString().indexOf('.');
            if (decimalPoint >= 0) {
                // The span starts at the decimal point, so the point itself and all digits after
                // it are shrunk to 70% and muted.
                formatted.setSpan(new RelativeSizeSpan(0.70f), decimalPoint, formatted.length(), 0);
                formatted.setSpan(new ForegroundColorSpan(muted), decimalPoint, formatted.length(), 0);
            }
            total.setText(formatted);
        }
        // A fixed 58dp height gives autosize a bounded box. A wrapping height would let the text
        // grow instead of shrink.
        body.addView(total, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
        body.addView(label(standalone ? "计价币种 USDT" : "USDT", 11, muted, false));
        gap(body, 14);
        // Stack the metrics vertically for large fonts, narrow screens or long amounts
        boolean largeText = getResources().getConfiguration().fontScale >= 1.3f;
        // Any one condition stacks the metrics: a font scale of at least 1.3, a width under 350dp,
        // or a formatted total over 18 characters.
        boolean compactMetrics = largeText || getResources().getConfiguration().screenWidthDp < 350 || grouped(totalAmount).length() > 18;
        LinearLayout metricRow = compactMetrics ? vertical() : row();
        String[][] metrics = {{"可用余额", available}, {"交易中资产", frozen}};
        // In row mode only the first metric gets a 15dp right margin, so the gap falls between the
        // two columns.
        for (int metricIndex = 0; metricIndex < metrics.length; metricIndex++) { String[] item = metrics[metricIndex]; LinearLayout metric = vertical(); metric.addView(label(item[0], 11, muted, false)); TextView metricValue = label(hideAmounts ? "••••••" : grouped(new BigDecimal(item[1])), 15, muted, true); metricValue.setSingleLine(true); metricValue.setAutoSizeTextTypeUniformWithConfiguration(10, 15, 1, TypedValue.COMPLEX_UNIT_SP); metric.addView(metricValue, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30))); LinearLayout.LayoutParams metricParams = compactMetrics ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); if (!compactMetrics && metricRow.getChildCount() == 0) metricParams.rightMargin = dp(15); metricRow.addView(metric, metricParams); }
        body.addView(metricRow);
        quickActions();
        // The embedded version on other pages stops after the reception panel. It adds the VIP
        // market only when OTC is allowed.
        if (!standalone) { receptionPanel(); if (canUseOtc()) vipMarketSection(); return; }
        // Only "资产流水" leaves the page, for the ledger. "资产明细" is the current view.
        segments(new String[]{"资产明细", "资产流水"}, "资产明细", choice -> { if ("资产流水".equals(choice)) navigate("ledger"); });
        LinearLayout assetRow = compactMetrics ? vertical() : row();
        LinearLayout token = vertical();
        token.addView(label("USDT", 15, ink, true));
        token.addView(label("Tether USD", 11, muted, false));
        assetRow.addView(token, compactMetrics ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout balances = vertical();
        balances.setGravity(Gravity.END);
        TextView totalAssetValue = label(hideAmounts ? "••••••" : grouped(totalAmount), 15, ink, true);
        totalAssetValue.setGravity(Gravity.END);
        balances.addView(totalAssetValue);
        TextView availableLine = label("可用 " + (hideAmounts ? "••••••" : grouped(new BigDecimal(available))), 11, muted, false);
        availableLine.setGravity(Gravity.END);
        balances.addView(availableLine);
        assetRow.addView(balances, compactMetrics ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(assetRow);
        gap(body, 16);
        hairline(body);
    }

    private void receptionPanel() {
        JSONObject state = switchState;
        JSONObject stats = homeStats;
        // Both objects are required; the panel is skipped entirely until both have loaded.
        if (state == null || stats == null) {
            return;
        }
        boolean active = state.optInt("status") == 1;
        LinearLayout panel = card();
        LinearLayout top = row();
        LinearLayout info = vertical();
        info.addView(label(active ? "● 接单中" : "接单已暂停", 14, active ? (dark ? 0xFF77DDBC : 0xFF116F58) : ink, true));
        info.addView(label(active ? "总开关 · 关闭将停用全部挂单" : "总开关 · 开启后可按需上架挂单", 11, muted, false));
        top.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch toggle = new Switch(this);
        toggle.setChecked(active);
        toggle.setContentDescription("接单状态");
        top.addView(toggle);
        panel.addView(top);
        // isChecked() already holds the new, flipped value here, which is the state being
        // requested.
        toggle.setOnClickListener(v -> confirmReceptionSwitch(toggle.isChecked()));
        gap(panel, 16);
        LinearLayout grid = row();
        String[] labels = {"进行中订单", "有效挂单", "今日完成"};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout cell = vertical();
            // Keys are picked by index and must stay aligned with the labels array.
            String key = i == 0 ? "active_orders" : i == 1 ? "active_listings" : "completed_today";
            // A missing key shows a dash rather than a misleading 0.
            cell.addView(label(stats.has(key) ? String.valueOf(stats.optInt(key)) : "—", 23, ink, true));
            cell.addView(label(labels[i], 11, muted, false));
            grid.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        panel.addView(grid);
    }

    private Dialog assetInformation() {
        LinearLayout content = vertical();
        content.setPadding(dp(2), dp(2), dp(2), dp(3));
        LinearLayout heroCard = vertical();
        heroCard.setPadding(dp(17), dp(17), dp(17), dp(17));
        heroCard.setBackground(background(dark ? 0xFF193443 : 0xFFE2EEF5, 17));
        LinearLayout head = row();
        LinearLayout tile = row();
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(background(dark ? 0xFF264E61 : 0xFFCFDFEB, 13));
        ImageView walletIcon = icon(R.drawable.ui_wallet, 25);
        walletIcon.setColorFilter(accent);
        tile.addView(walletIcon);
        head.addView(tile, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout titles = vertical();
        titles.setPadding(dp(11), 0, 0, 0);
        titles.addView(label("USDT 资金账户", 17, ink, true));
        titles.addView(label("可用于交易中资产", 11, muted, false));
        head.addView(titles);
        heroCard.addView(head);
        gap(heroCard, 11);
        justifiedNote(heroCard, "用于OTC商家买卖 USDT、挂单及订单结算。账户中的可用资产与交易中资产分别展示。");
        content.addView(heroCard);
        gap(content, 14);
        LinearLayout balances = vertical();
        accountInfoTile(balances, "可用余额", "可用于挂单、划转或申请提币", false);
        accountInfoTile(balances, "交易中资产", "已受挂单或在途订单占用", true);
        content.addView(balances);
        gap(content, 19);
        content.addView(label("资金流转", 15, ink, true));
        gap(content, 9);
        LinearLayout steps = vertical();
        steps.setPadding(dp(15), dp(9), dp(15), dp(9));
        GradientDrawable stepsBackground = background(dark ? 0xFF22313B : 0xFFEEF5F9, 15);
        stepsBackground.setStroke(dp(1), dark ? 0xFF35505E : 0xFFD7E6EF);
        steps.setBackground(stepsBackground);
        accountInfoStep(steps, "01", "充币到账", "审核通过后，金额进入可用余额。");
        accountInfoStep(steps, "02", "交易占用", "创建出售挂单及交易中订单时，按规则占用资产。");
        accountInfoStep(steps, "03", "完成结算", "订单完成或取消后，资产按订单规则结算或释放。");
        content.addView(steps);
        gap(content, 15);
        LinearLayout reminder = vertical();
        reminder.setPadding(dp(15), dp(13), dp(15), dp(14));
        reminder.setBackground(background(dark ? 0xFF332A20 : 0xFFFFF3E3, 13));
        reminder.addView(label("使用提醒", 13, dark ? 0xFFFFD49A : 0xFF84561C, true));
        justifiedNote(reminder, "提币前请核对进行中的订单。可用余额不足时，无法创建新的出售挂单。");
        content.addView(reminder);
        return new SurfaceDialog()
                .setTitle("资金账户说明")
                .setView(content)
                .setHideScrollBar(true)
                .setPositiveButton("知道了", null)
                .show();
    }

    private void accountInfoTile(LinearLayout root, String title, String subtitle, boolean filled) {
        LinearLayout tile = vertical();
        tile.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable background = background(dark ? 0xFF22313B : 0xFFEEF5F9, 13);
        background.setStroke(dp(1), dark ? 0xFF35505E : 0xFFD7E6EF);
        tile.setBackground(background);
        TextView heading = label(title, 13, ink, true);
        heading.setSingleLine(true);
        tile.addView(heading);
        tile.addView(label(subtitle, 11, muted, false));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin is applied only when filled is true, which sets this tile apart from the
        // one above it.
        if (filled) {
            params.topMargin = dp(9);
        }
        root.addView(tile, params);
    }

    private void accountInfoStep(LinearLayout root, String number, String title, String detail) {
        LinearLayout line = row();
        line.setGravity(Gravity.TOP);
        line.setPadding(0, dp(8), 0, dp(8));
        TextView badge = label(number, 11, accent, true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(0, 0, 0, 0);
        badge.setBackground(background(dark ? 0xFF1C3949 : 0xFFE1EDF4, 10));
        line.addView(badge, new LinearLayout.LayoutParams(dp(32), dp(32)));
        LinearLayout text = vertical();
        text.setPadding(dp(11), 0, 0, 0);
        text.addView(label(title, 13, ink, true));
        justifiedNote(text, detail);
        line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(line);
    }

    private void listingPage() {
        pageHeading("我的挂单", "＋ 发布", () -> {
            // Creating a listing is blocked until the listings page data has loaded.
            if (!loadedPages.contains("listings")) {
                message("收款方式同步中，请稍候");
            } else if (canUseOtc()) {
                navigate("listing-create");
            } else {
                // Cleared so the VIP page opens without a previously selected listing.
                vipEdit = null;
                navigate("vip-listing");
            }
        });
        // With no merchant data, only a placeholder and a reload button are shown.
        if (merchant == null) { note(body, "数据尚未就绪"); button(body, "重新加载", true, () -> { refresh(); render(); }); return; }
        if (switchState != null) {
            LinearLayout panel = card();
            LinearLayout top = row();
            LinearLayout info = vertical();
            boolean active = switchState.optInt("status") == 1;
            info.addView(label(active ? "● 接单中" : "接单已暂停", 14, active ? (dark ? 0xFF77DDBC : 0xFF116F58) : ink, true));
            info.addView(label(active ? "总开关 · 关闭将停用全部挂单" : "总开关 · 开启后可按需上架挂单", 11, muted, false));
            top.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Switch global = new Switch(this);
            global.setChecked(active);
            global.setContentDescription("接单总开关");
            top.addView(global);
            global.setOnClickListener(v -> confirmReceptionSwitch(global.isChecked()));
            panel.addView(top);
        }
        // Available filters depend on permissions; without OTC access only 商行出售 is offered.
        String[] filters = !canUseOtc() ? new String[]{"商行出售"} : canSellVip() ? new String[]{"全部", "购买", "出售", "商行出售"} : new String[]{"全部", "购买", "出售"};
        // Without OTC access the filter is forced for display, but listingFilter itself is not
        // changed.
        String effectiveFilter = canUseOtc() ? listingFilter : "商行出售";
        segments(filters, effectiveFilter, v -> {
            listingFilter = v;
            // VIP listings are loaded lazily, on the first selection of this filter.
            if ("商行出售".equals(v) && !vipListingsReady) loadVipListings(1);
            render();
        });
        // VIP cards appear under 全部 as well as under 商行出售.
        if (canSellVip() && (!canUseOtc() || "商行出售".equals(listingFilter) || "全部".equals(listingFilter))) vipListingCards();
        // Regular listings are skipped for VIP-only users and for the 商行出售 filter.
        if (!canUseOtc() || "商行出售".equals(listingFilter)) return;
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.optJSONObject(i);
            if (listing == null) continue;
            // Only type 1 counts as buy; any other value is shown as sell.
            String type = listing.optInt("type") == 1 ? "购买" : "出售";
            if (!"全部".equals(listingFilter) && !type.equals(listingFilter)) continue;
            LinearLayout panel = listingRow();
            int id = listing.optInt("id");
            Switch listingSwitch = listingCardHeader(panel, type + " USDT", "挂单 " + id, listing.optInt("status") == 1,
                    () -> { selectedListing = listing; navigate("listing-edit"); },
                    () -> deleteListing(id));
            attachListingSwitch(listingSwitch, listing);
            // This balance belongs to the merchant account and repeats unchanged on every row. An
            // empty value shows a dash, and hideAmounts masks it.
            String balance = merchant.optString("depositAvailable", "");
            listingAmounts(panel, UsdtFormat.display(listing.optString("minAmount", "0")) + " – " + UsdtFormat.display(listing.optString("maxAmount", "0")) + " USDT",
                    "账户可用余额", hideAmounts ? "••••••" : balance.isEmpty() ? "—" : safeAmount(balance));
            String payments = textValue(listing, "paymentMethod");
            // These are substring checks, so any value containing "bank" or "alipay" shows the
            // matching badge.
            listingPaymentBadges(panel, payments.contains("bank"), payments.contains("alipay"));
            hairline(body);
        }
    }

    private LinearLayout listingRow() {
        LinearLayout root = vertical();
        root.setPadding(0, dp(17), 0, dp(17));
        body.addView(root);
        return root;
    }

    private void listingAmounts(LinearLayout root, String range, String availableTitle, String availableAmount) {
        gap(root, 8);
        root.addView(label("限额", 11, muted, false));
        TextView rangeText = label(range, 19, ink, true);
        rangeText.setSingleLine(true);
        // Autosizes between 11 and 19 sp so that long ranges still fit on one line.
        rangeText.setAutoSizeTextTypeUniformWithConfiguration(11, 19, 1, TypedValue.COMPLEX_UNIT_SP);
        root.addView(rangeText);
        root.addView(label(availableTitle + "  " + availableAmount + " USDT", 11, muted, false));
    }

    private void listingPaymentBadges(LinearLayout root, boolean bank, boolean alipay) {
        // When neither method applies, no empty badge row is added.
        if (!bank && !alipay) return;
        LinearLayout badges = row();
        if (bank) paymentBadge(badges, "银行卡");
        if (alipay) paymentBadge(badges, "支付宝");
        root.addView(badges);
    }

    private Switch listingCardHeader(LinearLayout root, String title, String idText, boolean enabled,
            Runnable edit, Runnable delete) {
        LinearLayout head = row();
        head.addView(label(title, 15, ink, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView editIcon = icon(R.drawable.ui_pencil, 16);
        editIcon.setPadding(dp(11), dp(11), dp(11), dp(11));
        editIcon.setContentDescription("编辑" + idText);
        editIcon.setOnClickListener(v -> edit.run());
        head.addView(editIcon, new LinearLayout.LayoutParams(dp(38), dp(38)));
        ImageView trashIcon = icon(R.drawable.ui_trash, 16);
        trashIcon.setPadding(dp(11), dp(11), dp(11), dp(11));
        trashIcon.setColorFilter(dark ? 0xFFFF95A6 : 0xFFB13E53);
        trashIcon.setContentDescription("删除" + idText);
        // The delete action runs only after confirmation.
        trashIcon.setOnClickListener(v -> new SurfaceDialog().setTitle("删除挂单")
                .setMessage("如有进行中订单，后台会拒绝删除。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> delete.run()).show());
        head.addView(trashIcon, new LinearLayout.LayoutParams(dp(38), dp(38)));
        Switch toggle = new Switch(this);
        toggle.setChecked(enabled);
        // Per-listing switches can only be used while the global switch status is 1.
        toggle.setEnabled(switchState != null && switchState.optInt("status") == 1);
        // Turns "挂单 12" into "挂单开关 12", so the switch gets a label distinct from the edit and
        // delete icons.
        toggle.setContentDescription(idText.replace("挂单 ", "挂单开关 "));
        head.addView(toggle);
        root.addView(head);
        return toggle;
    }

    private void paymentBadge(LinearLayout root, String text) {
        paymentBadge(root, text, false);
    }

    private void paymentBadge(LinearLayout root, String text, boolean mint) {
        boolean ali = "支付宝".equals(text);
        int foreground = ali ? 0xFF1687C4 : 0xFF3267AB;
        int background = dark ? 0xFF26343E : 0xFFEDF3F7;
        // The mint variant replaces both colours; in light mode the foreground stays as it was.
        if (mint) {
            background = ali ? (dark ? 0xFF173B50 : 0xFFDBEDF8) : (dark ? 0xFF263952 : 0xFFE0E9F6);
            foreground = dark ? (ali ? 0xFF72C9F2 : 0xFF9AC0EF) : foreground;
        }
        LinearLayout badge = row();
        badge.setPadding(dp(7), dp(3), dp(7), dp(3));
        badge.setBackground(background(background, 8));
        // Any text other than 银行卡 gets the 支 mark.
        if ("银行卡".equals(text)) {
            ImageView bankIcon = icon(R.drawable.ui_credit_card, 15);
            bankIcon.setColorFilter(foreground);
            badge.addView(bankIcon);
        } else {
            TextView mark = label("支", 11, 0xFFFFFFFF, true);
            mark.setGravity(Gravity.CENTER);
            mark.setPadding(0, 0, 0, 0);
            mark.setBackground(background(0xFF1687C4, 5));
            badge.addView(mark, new LinearLayout.LayoutParams(dp(17), dp(17)));
        }
        TextView item = label(text, 11, foreground, false);
        item.setPadding(dp(5), 0, 0, 0);
        badge.addView(item);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(5), dp(7), 0);
        root.addView(badge, params);
    }

    private void confirmReceptionSwitch(boolean enable) {
        JSONObject state = switchState;
        if (state == null) {
            error("请先刷新接单状态");
            return;
        }
        // A missing version reads as -1 and is rejected before any dialog opens. The version is
        // captured now, so the request carries the value seen when the switch was tapped.
        int version = state.optInt("version", -1);
        if (version < 0) {
            error("接单状态版本缺失");
            return;
        }
        // Captured so the re-render decision uses the page the dialog was opened from, not
        // whatever page is showing when the response arrives.
        String targetPage = page;
        new SurfaceDialog()
                .setTitle(enable ? "开启接单总开关" : "关闭接单总开关")
                .setMessage(enable ? "开启后，请自行上架需要接单的挂单。" : "关闭后，已上架的挂单将全部下架。")
                .setNegativeButton("取消", (dialog, value) -> render())
                .setOnCancelListener(dialog -> render())
                .setPositiveButton("确认", (dialog, value) -> runIo(() -> api.post(
                        "/api/escrow/merchant/global-switch",
                        new JSONObject().put("status", enable ? 1 : 0).put("version", version)),
                        payload -> {
                            boolean allDownOnOpen = applyGlobalSwitchResult(payload, enable);
                            // Only these two pages show the switch panel, so only they are redrawn
                            // immediately. Scroll position is kept.
                            if ("listings".equals(targetPage) || "home".equals(targetPage)) renderKeepingScroll();
                            // Refresh runs even when the counts matched, so server state always
                            // overwrites the local edits.
                            refresh();
                            message(allDownOnOpen ? (enable ? "接单总开关已开启，请按需上架挂单" : "全部挂单已关闭") : "接单状态已更新，正在核对挂单状态");
                        }))
                .show();
    }

    // Stores the new switch state; returns whether the reported affected count matches the local listings.
    private boolean applyGlobalSwitchResult(JSONObject payload, boolean enable) {
        // Throwing here happens before switchState is replaced, so a missing or mismatched
        // response leaves the previous state in place.
        JSONObject data = payload.optJSONObject("data");
        if (data == null || data.optInt("status", -1) != (enable ? 1 : 0)) {
            throw new IllegalStateException("后台未返回接单开关状态");
        }
        switchState = data;
        // Turning on never relists anything, so local listings stay as they are. The result is
        // true only when the server reports exactly 0 affected orders; a missing field reads as -1
        // and gives false.
        if (enable) return data.optInt("affected_orders", -1) == 0;
        // Counts local listings that are not explicitly off. A missing status reads as -1 and
        // counts as active. For example, statuses 1, 0, 1 give 2, and the server must report 2.
        int active = 0;
        for (int index = 0; index < listings.length(); index++) {
            JSONObject entry = listings.optJSONObject(index);
            if (entry != null && entry.optInt("status", -1) != 0) active++;
        }
        // On a mismatch the local listings are left untouched. The caller then shows the
        // "verifying" message and relies on refresh() to reconcile.
        if (data.optInt("affected_orders", -1) != active) return false;
        // Marks every local listing off, but only after the server's count has matched the local
        // one.
        for (int i = 0; i < listings.length(); i++) {
            JSONObject entry = listings.optJSONObject(i);
            if (entry != null) try { entry.put("status", 0); }
            catch (JSONException error) { throw new IllegalStateException("挂单状态更新失败", error); }
        }
        return true;
    }

    private void listingCreatePage() {
        title("发布挂单");
        // The one-element array lets the lambdas below change the listing type. It starts at 2,
        // which is "出售" in the value list.
        LinearLayout form = body; int[] type = {2};
        LinearLayout assetSummary = vertical();
        assetSummary.setPadding(dp(16), 0, dp(16), 0);
        assetSummary.setBackground(background(surface, 14));
        // The masked text takes priority. Otherwise an empty or missing deposit amount, including
        // a null merchant, shows "—" instead of a formatted amount.
        detailLine(assetSummary, "总资产", hideAmounts ? "••••••" : (merchant == null ? "" : textValue(merchant, "depositAmount")).isEmpty() ? "—" : safeAmount(textValue(merchant, "depositAmount")) + " USDT", false);
        // Labels and codes are parallel arrays: 2 is sell, 1 is buy and 3 is the 商行 sale. Code 3
        // is offered only when canSellVip() holds.
        choiceField(form, "挂单类型", canSellVip() ? new String[]{"出售", "购买", "商行出售"} : new String[]{"出售", "购买"}, type, canSellVip() ? new int[]{2, 1, 3} : new int[]{2, 1}, () -> {
            // Choosing 3 leaves this form for the separate VIP listing page. The asset summary is
            // shown only for a sell listing (2).
            if (type[0] == 3) { vipEdit = null; navigate("vip-listing"); return; }
            assetSummary.setVisibility(type[0] == 2 ? View.VISIBLE : View.GONE);
        });
        form.addView(assetSummary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) assetSummary.getLayoutParams()).topMargin = dp(8);
        // Bank card starts checked whenever it is enabled. Alipay always starts unchecked.
        CheckBox bank = new CheckBox(this); bank.setText("银行卡"); bank.setTextColor(ink); bank.setEnabled(hasPayment("bank_card")); bank.setChecked(bank.isEnabled()); form.addView(bank);
        CheckBox alipay = new CheckBox(this); alipay.setText("支付宝"); alipay.setTextColor(ink); alipay.setEnabled(hasPayment("alipay")); form.addView(alipay);
        if (!bank.isEnabled() && !alipay.isEnabled()) note(form, "请先配置并启用收款方式");
        EditText min = field(form, "最小数量 USDT", false); min.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        min.setText(merchant == null ? "10" : merchant.optString("minOrderAmount", "10"));
        EditText max = field(form, "最大数量 USDT", false); max.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        button(form, "创建挂单", true, () -> {
            String bankMethod = bank.isChecked() ? "bank" : "";
            // The result is a comma-separated list: "bank", "alipay" or "bank,alipay". Note that
            // the bank token here is "bank", not the payType "bank_card".
            String methods = bankMethod + (alipay.isChecked() ? (bankMethod.isEmpty() ? "alipay" : ",alipay") : "");
            if (methods.isEmpty()) { error("请选择已启用的收款方式"); return; }
            String minAmount = min.getText().toString().trim(), maxAmount = max.getText().toString().trim();
            // Any parse failure from UsdtFormat.input aborts creation and shows the exception's
            // message.
            try { if (UsdtFormat.input(minAmount).compareTo(UsdtFormat.input(maxAmount)) > 0) { error("最低数量不能大于最高数量"); return; } }
            catch (Exception exception) { error(exception.getMessage()); return; }
            // The type is copied to a local before the background task, so a later dropdown change
            // cannot alter the request.
            int listingType = type[0];
            runIo(() -> {
                // The rate is fetched at submit time, not when the page opens. A missing baseRate
                // gives an empty string, and the BigDecimal constructor throws on it, so no
                // listing is posted.
                BigDecimal rate = new BigDecimal(api.get("/api/escrow/rate/current").getJSONObject("data").optString("baseRate"));
                if (rate.signum() <= 0) throw new IllegalStateException("平台基础汇率不可用，未创建挂单");
                // The price is the base rate rounded HALF_UP to 4 places, e.g. 7.12345 becomes
                // "7.1235". toPlainString keeps it out of exponent notation.
                return api.post("/api/escrow/merchant/listing/create", new JSONObject().put("type", listingType).put("payment_method", methods)
                        .put("price", rate.setScale(4, RoundingMode.HALF_UP).toPlainString()).put("min_amount", minAmount).put("max_amount", maxAmount));
            }, ignored -> navigate("listings"));
        });
    }
    private void choiceField(LinearLayout parent, String description, String[] labels, int[] selected, int[] values, Runnable changed) {
        LinearLayout control = row(); control.setPadding(dp(16), dp(14), dp(16), dp(14));
        control.setMinimumHeight(dp(56));
        GradientDrawable background = background(surface, 14); background.setStroke(dp(1), line);
        control.setBackground(background);
        // If no code matches selected[0], the first label is shown.
        int selectedIndex = 0; for (int index = 0; index < values.length; ++index) if (values[index] == selected[0]) selectedIndex = index;
        TextView selectedText = label(labels[selectedIndex], 16, ink, true);
        control.addView(selectedText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView icon = icon(R.drawable.ui_chevron_down, 20);
        control.addView(icon);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8); parent.addView(control, params);
        control.setContentDescription("选择" + description);
        // The index is recomputed on every click because selected[0] may have changed since the
        // field was built.
        control.setOnClickListener(ignored -> { int current = 0; for (int index = 0; index < values.length; ++index) if (values[index] == selected[0]) current = index; new SurfaceDialog().setTitle("选择" + description).setSingleChoiceItems(labels, current, (dialog, index) -> { selected[0] = values[index]; selectedText.setText(labels[index]); changed.run(); }).show(); });
    }
    /**
     * Only entries with status 1 count, so disabled payment methods cannot be chosen for a
     * listing.
     */
    private boolean hasPayment(String type) { for (int index = 0; index < payments.length(); ++index) { JSONObject item = payments.optJSONObject(index); if (item != null && item.optInt("status") == 1 && type.equals(item.optString("payType"))) return true; } return false; }

    private void paymentMethodsPage() { LinearLayout header = row(); header.addView(label("收款方式", 22, ink, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); compactAction(header, "＋ 添加", () -> { selectedPayment = null; navigate("payment-add"); }); body.addView(header);
        for (int index = 0; index < payments.length(); ++index) { JSONObject payment = payments.optJSONObject(index); if (payment == null) continue; int id = payment.optInt("id"); LinearLayout card = card(); LinearLayout top = row();
            String type = payment.optString("payType"); String title = "bank_card".equals(type) ? "银行卡" : "alipay".equals(type) ? "支付宝" : "其他收款方式"; boolean paymentDefault = payment.optInt("isDefault") == 1;
            top.addView(label(title + (paymentDefault ? "  ·  默认" : ""), 17, ink, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView delete = icon(R.drawable.ui_trash, 19); delete.setColorFilter(0xffca5060); delete.setPadding(dp(9), dp(9), dp(9), dp(9));
            delete.setContentDescription("删除收款方式 " + id); top.addView(delete, new LinearLayout.LayoutParams(dp(42), dp(42))); delete.setOnClickListener(ignored -> new SurfaceDialog().setTitle("删除收款方式").setMessage("删除后，该账户将不能再用于新订单。已经创建的订单仍按后台保存的信息处理。").setNegativeButton("取消", null).setPositiveButton("删除", (dialog, which) -> updatePayment(id, "delete", null)).show());
            // The switch is disabled until the request completes. It is re-enabled here only when
            // building the request body throws; otherwise refresh() rebuilds the page.
            Switch status = new Switch(this); status.setChecked(payment.optInt("status") == 1); status.setContentDescription("收款方式开关 " + id); top.addView(status); status.setOnCheckedChangeListener((ignored, checked) -> { status.setEnabled(false); try { updatePayment(id, "update", new JSONObject().put("status", checked ? 1 : 0)); } catch (Exception ignored2) { status.setEnabled(true); error("收款方式状态无效"); } });
            card.addView(top); note(card, textValue(payment, "bankName") + (textValue(payment, "bankName").isEmpty() ? "" : " · ") + textValue(payment, "cardNo")); note(card, "实名：" + textValue(payment, "realName")); if (!textValue(payment, "openBank").isEmpty()) note(card, "开户行：" + textValue(payment, "openBank"));
            LinearLayout actions = row(); TextView edit = label("编辑账户", 13, accent, true); edit.setPadding(0, dp(8), dp(16), dp(8)); actions.addView(edit); edit.setOnClickListener(ignored -> { selectedPayment = payment; navigate("payment-edit"); });
            // "设为默认" appears only for an enabled method that is not already the default.
            if (payment.optInt("status") == 1 && payment.optInt("isDefault") != 1) { TextView def = label("设为默认", 13, accent, true); def.setPadding(dp(12), dp(8), dp(12), dp(8)); actions.addView(def); def.setOnClickListener(ignored -> updatePayment(id, "default", null)); }
            card.addView(actions); } }

    /**
     * The edit page needs a selected payment. Without one it returns to the list.
     */
    private void paymentFormPage() { boolean edit = "payment-edit".equals(page); if (edit && selectedPayment == null) { navigate("payment-methods"); return; }
        title(edit ? "编辑收款方式" : "添加收款方式");
        LinearLayout card = card(); final String[] type = {edit ? selectedPayment.optString("payType") : "bank_card"};
        if (!edit) {
            LinearLayout choices = row(); TextView bank = label("银行卡", 15, accent, true), zfb = label("支付宝", 15, muted, true); bank.setGravity(Gravity.CENTER); zfb.setGravity(Gravity.CENTER); bank.setPadding(dp(10), dp(13), dp(10), dp(13)); zfb.setPadding(dp(10), dp(13), dp(10), dp(13)); choices.addView(bank, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); choices.addView(zfb, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.addView(choices);
            bank.setOnClickListener(ignored -> selectPaymentType(type, "bank_card", bank, zfb)); zfb.setOnClickListener(ignored -> selectPaymentType(type, "alipay", bank, zfb)); selectPaymentType(type, type[0], bank, zfb); } else note(card, "bank_card".equals(type[0]) ? "银行卡" : "支付宝");
        note(card, "账户资料请与本人实名认证一致。");
        EditText bankName = field(card, "银行名称", false); EditText bankNo = field(card, "银行卡号", false); EditText openBank = field(card, "开户支行（选填）", false);
        if (edit) { bankName.setText(textValue(selectedPayment, "bankName")); bankNo.setText(textValue(selectedPayment, "cardNo")); openBank.setText(textValue(selectedPayment, "openBank")); }
        LinearLayout zfbBlock = vertical(); zfbBlock.addView(label("支付宝收款码（选填）", 14, ink, true));
        boolean existingQr = edit && !textValue(selectedPayment, "codeImg").isEmpty();
        Uri[] pickedQr = new Uri[1]; boolean[] removeQr = {false};
        TextView qrStatus = label(existingQr ? "已保存收款码" : "尚未选择图片", 12, muted, false); zfbBlock.addView(qrStatus);
        // Only one picker may be pending at a time. The callback ignores a result that arrives
        // after the form is detached. If the picker cannot be started, the pending callback is
        // cleared so a later tap works again.
        LinearLayout qrActions = row(); compactAction(qrActions, "选择图片", () -> { if (loading || pendingAlipayQrSelection != null) return; pendingAlipayQrSelection = uri -> { if (!zfbBlock.isAttachedToWindow()) return; pickedQr[0] = uri; removeQr[0] = false; qrStatus.setText("已选择图片，保存后生效"); }; try { Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); picker.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(Intent.createChooser(picker, "选择支付宝收款码"), ALIPAY_QR_REQUEST); } catch (Exception exception) { pendingAlipayQrSelection = null; error("无法打开相册"); } });
        // Removal flags a server-side delete only when a QR was already saved. Otherwise it just
        // discards the unsaved pick.
        compactAction(qrActions, "移除图片", () -> { pickedQr[0] = null; removeQr[0] = existingQr; qrStatus.setText(existingQr ? "将在保存后移除收款码" : "尚未选择图片"); }); zfbBlock.addView(qrActions); card.addView(zfbBlock);
        // This assumes field() adds a label view directly before each EditText, so index - 1 is
        // that field's label.
        Runnable refreshForm = () -> { boolean bankSelected = "bank_card".equals(type[0]); bankName.setVisibility(bankSelected ? View.VISIBLE : View.GONE); openBank.setVisibility(bankSelected ? View.VISIBLE : View.GONE); zfbBlock.setVisibility("alipay".equals(type[0]) ? View.VISIBLE : View.GONE); card.getChildAt(card.indexOfChild(bankName) - 1).setVisibility(bankSelected ? View.VISIBLE : View.GONE); card.getChildAt(card.indexOfChild(openBank) - 1).setVisibility(bankSelected ? View.VISIBLE : View.GONE); ((TextView) card.getChildAt(card.indexOfChild(bankNo) - 1)).setText(bankSelected ? "银行卡号" : "支付宝账号"); bankNo.setHint(bankSelected ? "银行卡号" : "支付宝账号"); };
        // Child 0 of the card is the type chooser only in add mode, since edit mode adds a note
        // there instead.
        if (!edit) { LinearLayout choices = (LinearLayout) card.getChildAt(0); choices.getChildAt(0).setOnClickListener(ignored -> { selectPaymentType(type, "bank_card", (TextView) choices.getChildAt(0), (TextView) choices.getChildAt(1)); refreshForm.run(); }); choices.getChildAt(1).setOnClickListener(ignored -> { selectPaymentType(type, "alipay", (TextView) choices.getChildAt(0), (TextView) choices.getChildAt(1)); refreshForm.run(); }); }
        refreshForm.run(); button(card, edit ? "保存收款方式" : "添加收款方式", true, () -> { String number = bankNo.getText().toString().trim(), name = bankName.getText().toString().trim(), branch = openBank.getText().toString().trim();
            // Limits are 50 characters for the account number and 100 each for bank name and
            // branch.
            if (number.isEmpty() || ("bank_card".equals(type[0]) && name.isEmpty())) { error("请填写完整的收款账户信息"); return; } if (number.length() > 50 || name.length() > 100 || branch.length() > 100) { error("收款账户信息超出长度限制"); return; } try {
            // pay_type is sent only when adding, so editing never changes a method's type.
            JSONObject params = new JSONObject().put("card_no", number); if ("bank_card".equals(type[0])) params.put("bank_name", name).put("open_bank", branch); if (!edit) params.put("pay_type", type[0]); int paymentId = edit ? selectedPayment.optInt("id") : 0;
            // QR upload and delete apply only to Alipay. The values are captured before going off
            // the UI thread.
            boolean uploadQr = "alipay".equals(type[0]) && pickedQr[0] != null, deleteQr = "alipay".equals(type[0]) && removeQr[0]; Uri qrToUpload = uploadQr ? pickedQr[0] : null;
            // Decoding bounds only reads the image header to get its MIME type, without building a
            // bitmap. An explicit JSON null asks the server to clear the saved code.
            runIo(() -> { if (uploadQr) { byte[] image = readSelectedImage(qrToUpload); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(image, 0, image.length, bounds); params.put("code_img", api.uploadAlipayQr(image, bounds.outMimeType)); }
            else if (deleteQr) params.put("code_img", JSONObject.NULL); return edit ? api.put("/api/escrow/user-payment/" + paymentId, params) : api.post("/api/escrow/user-payment/add", params); }, ignored -> { selectedPayment = null; navigate("payment-methods"); });
        } catch (Exception exception) { error("收款账户信息无效"); } }); }

    /**
     * The function stores the choice in type[0] and highlights the chosen label while muting the
     * other one.
     */
    private void selectPaymentType(String[] type, String value, TextView bank, TextView alipay) {
        type[0] = value; boolean bankSelected = "bank_card".equals(value);
        bank.setTextColor(bankSelected ? accent : muted); alipay.setTextColor(bankSelected ? muted : accent);
        bank.setBackground(background(bankSelected ? (dark ? 0xff173349 : 0xffdeebf3) : surface, 10)); alipay.setBackground(background(bankSelected ? surface : (dark ? 0xff173349 : 0xffdeebf3), 10));
    }

    /**
     * Ids of 0 or less are rejected before any request. Missing ids arrive here as 0 from optInt.
     */
    private void updatePayment(int id, String operation, JSONObject request) { if (id <= 0) { error("收款方式编号无效"); return; }
        // "delete" and "default" have their own endpoints. Any other operation is sent as a PUT
        // with the request body.
        runIo(() -> { String path = "/api/escrow/user-payment/" + id; if ("delete".equals(operation)) return api.delete(path);
        if ("default".equals(operation)) return api.post(path + "/set-default", new JSONObject());
        return api.put(path, request); }, ignored -> refresh()); }

    private void listingEditPage() {
        if (selectedListing == null) { navigate("listings"); return; }
        title("编辑挂单");
        LinearLayout form = card();
        note(form, selectedListing.optInt("type") == 1 ? "购买 USDT" : "出售 USDT");
        EditText min = field(form, "最低交易数量 (USDT)", false); min.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); min.setText(UsdtFormat.display(selectedListing.optString("minAmount")));
        EditText max = field(form, "最高交易数量 (USDT)", false); max.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); max.setText(UsdtFormat.display(selectedListing.optString("maxAmount")));
        String saved = selectedListing.optString("paymentMethod");
        // Saved methods are matched by substring, so "bank,alipay" checks both boxes.
        CheckBox bank = new CheckBox(this); bank.setText("银行卡"); bank.setTextColor(ink); bank.setChecked(saved.contains("bank"));
        form.addView(bank); CheckBox alipay = new CheckBox(this); alipay.setText("支付宝"); alipay.setTextColor(ink); alipay.setChecked(saved.contains("alipay")); form.addView(alipay);
        // Methods are comma-joined in a fixed order: "bank", "alipay" or "bank,alipay".
        button(form, "保存挂单", true, () -> { String methods = "";
            if (bank.isChecked()) methods = "bank";
            if (alipay.isChecked()) methods += methods.isEmpty() ? "alipay" : ",alipay";
            if (methods.isEmpty()) { error("请选择至少一种收款方式"); return; }
            // Both amounts are parsed only to reject bad input early, and the parse error message
            // is shown. The trimmed text is what gets sent.
            try { UsdtFormat.input(min.getText().toString().trim()); UsdtFormat.input(max.getText().toString().trim()); JSONObject save = new JSONObject()
                    .put("min_amount", min.getText().toString().trim()).put("max_amount", max.getText().toString().trim()).put("payment_method", methods);
                // The id is read before the request so the callback does not depend on
                // selectedListing, which is cleared on success.
                int id = selectedListing.optInt("id"); runIo(() -> api.put("/api/escrow/merchant/listing/" + id, save),
                        response -> { selectedListing = null; navigate("listings"); }); } catch (Exception e) { error(e.getMessage()); }
        });
    }

    private void attachListingSwitch(Switch toggle, JSONObject listing) {
        toggle.setOnCheckedChangeListener((buttonView, checked) -> updateListingStatus(listing, checked, toggle));
    }

    private void updateListingStatus(JSONObject listing, boolean active, Switch toggle) {
        int id = listing.optInt("id");
        // The rollback state comes from the listing's stored status, not from the switch, which
        // already shows the new position.
        boolean previous = listing.optInt("status") == 1;
        // While another request is running, the tap is undone and the request is skipped.
        if (loading) {
            // Detach the listener before reverting, or setChecked would call back into
            // updateListingStatus and start another request.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(previous);
            attachListingSwitch(toggle, listing);
            message("正在处理，请稍候");
            return;
        }
        // optInt yields 0 for a missing id, so non-positive ids are rejected before a request is
        // built.
        if (id <= 0) {
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(previous);
            attachListingSwitch(toggle, listing);
            error("挂单编号无效");
            return;
        }

        // Disabled and dimmed for the whole request so repeated taps cannot queue conflicting
        // updates.
        toggle.setEnabled(false);
        toggle.setAlpha(0.65f);
        runInlineIo(() -> {
            try {
                JSONObject response = api.put(
                        "/api/escrow/merchant/listing/" + id,
                        new JSONObject().put("status", active ? 1 : 0));
                return new ActionResult(response.optJSONObject("data"), null);
            } catch (Exception e) {
                return new ActionResult(null, e);
            }
        }, result -> {
            toggle.setAlpha(1f);
            // Re-enabled only while switchState has status 1; otherwise the switch stays disabled
            // after the request.
            toggle.setEnabled(switchState != null && switchState.optInt("status") == 1);
            if (result.problem != null) {
                // Restore the state shown before the toggle.
                toggle.setOnCheckedChangeListener(null);
                toggle.setChecked(previous);
                attachListingSwitch(toggle, listing);
                // A failure that also ended the session clears the UI session and re-renders
                // instead of showing the generic request error.
                if (!api.hasAuthenticatedSession()) {
                    clearUiSession();
                    render();
                    error("登录已失效，请重新登录");
                    return;
                }
                requestError(result.problem);
                return;
            }
            // The server's returned status wins over the requested one, since it may differ. The
            // requested value is used when the response has no "data" object or no "status" field.
            int committed = result.latest == null
                    ? (active ? 1 : 0)
                    : result.latest.optInt("status", active ? 1 : 0);
            try {
                listing.put("status", committed);
            } catch (Exception e) {
                requestError(e);
                return;
            }
            // The listener is detached so showing the committed state does not send a second
            // request; it is reattached right after.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(committed == 1);
            attachListingSwitch(toggle, listing);
            message(committed == 1 ? "挂单已开启" : "挂单已关闭");
        });
    }

    private void deleteListing(int id) {
        if (id <= 0) { error("挂单编号无效"); return; } runIo(() -> api.delete("/api/escrow/merchant/listing/" + id),
                response -> navigate("listings"));
    }

    private void ordersPage() {
        pageHeading("订单", "日期 · " + ("指定日期".equals(orderDateMode) ? orderDate : orderDateMode) + " ▾", this::selectOrderDate);
        if (canUseOtc()) {
            segments(canSellVip()
                    ? new String[]{"全部", "出售", "购买", "商行出售"}
                    : new String[]{"全部", "出售", "购买"},
                    vipOrderFilter, v -> { vipOrderFilter = v; vipOrdersReady = false; render(); refresh(true); });
        }
        segments(new String[]{"全部", "进行中", "已完成", "已取消"},
                orderFilter, v -> { orderFilter = v; vipOrdersReady = false; render(); refresh(true); });
        // VIP cards appear for every filter except "出售", and "商行出售" shows only those cards.
        if (!"出售".equals(vipOrderFilter)) vipOrderCards();
        if ("商行出售".equals(vipOrderFilter)) return;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i); if (order == null) continue;
            int status = order.optInt("status");
            // orderType 1 is treated as a sale and 2 as a purchase. Filtering applies only to
            // orders already loaded.
            if ("出售".equals(vipOrderFilter) && order.optInt("orderType") != 1) continue;
            if ("购买".equals(vipOrderFilter) && order.optInt("orderType") != 2) continue;
            // Statuses 1, 2 and 5 count as in progress, 3 as completed and 4 as cancelled.
            if ("进行中".equals(orderFilter) && status != 1 && status != 2 && status != 5) continue;
            if ("已完成".equals(orderFilter) && status != 3) continue;
            if ("已取消".equals(orderFilter) && status != 4) continue;
            compactOrder(card(), order);
        }
        if (orderPage < orderLastPage) button(body, "加载更多", false, this::loadMoreOrders);
    }

    private void selectOrderDate() {
        String[] choices = {"今天", "昨天", "指定日期", "全部日期"};
        // An unknown mode gives -1, so no choice is preselected.
        int checked = Arrays.asList(choices).indexOf(orderDateMode);
        new SurfaceDialog().setTitle("筛选订单日期").setSingleChoiceItems(choices, checked, (dialog, index) -> {
            // The mode changes only once a date is picked, so cancelling the picker keeps the
            // previous filter.
            if (index == 2) {
                Calendar calendar = Calendar.getInstance();
                // DatePicker months are zero-based, so month index 2 becomes "03".
                new DatePickerDialog(this, (picker, year, month, day) -> { orderDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                    orderDateMode = "指定日期"; orderPage = 1; navigate("orders"); }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            } else {
                orderDateMode = choices[index];
                // "全部日期" changes only the mode and leaves orderDate as it was.
                if (index == 0) orderDate = today(); else if (index == 1) {
                    // Calendar.add rolls over month and year boundaries when stepping back one
                    // day.
                    Calendar calendar = Calendar.getInstance(); calendar.add(Calendar.DATE, -1);
                    orderDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
                }
                orderPage = 1; navigate("orders");
            }
        }).show();
    }

    private void ledgerPage() {
        title("资产流水");
        LinearLayout rangeHeader = row();
        rangeHeader.addView(label("时间范围", 14, ink, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!ledgerStart.isEmpty() || !ledgerEnd.isEmpty()) {
            compactAction(rangeHeader, "重置", () -> { ledgerStart = ""; ledgerEnd = ""; reloadFilteredLedger(); });
        }
        body.addView(rangeHeader);
        gap(body, 5);
        LinearLayout dates = row();
        ledgerDateCell(dates, "开始日期", ledgerStart, true);
        ledgerDateCell(dates, "结束日期", ledgerEnd, false);
        body.addView(dates);
        gap(body, 12);
        ledgerSummary();
        segments(canUseOtc() ? new String[]{"全部", "订单", "利润", "充提"}
                : new String[]{"全部", "订单", "充提"},
                ledgerFilter, v -> { ledgerFilter = v; reloadFilteredLedger(); });
        String lastDay = "";
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject entry = ledger.optJSONObject(i); if (entry == null) continue;
            String createdAt = textValue(entry, "created_at");
            // The first 10 characters form the day key. A 19-character timestamp gives characters
            // 0–9 as the day and 11–18 as the time.
            String day = createdAt.length() >= 10 ? createdAt.substring(0, 10) : createdAt;
            // A date header precedes the first entry of each day.
            if (!day.equals(lastDay)) {
                TextView header = label(day, 11, muted, false);
                header.setPadding(0, dp(18), 0, dp(8));
                body.addView(header);
                lastDay = day;
            }
            String type = entry.optString("change_type");
            BigDecimal delta = ledgerDelta(entry);
            // The sign comes from the balance snapshots when both parse; the change type list is
            // only a fallback.
            boolean debit = delta == null ? isDebit(type) : delta.signum() < 0;
            // Freeze changes move no available balance, so they show no sign and use the muted
            // colour.
            boolean frozen = "FREEZE".equals(type) || "UNFREEZE".equals(type);
            LinearLayout entryRow = row();
            entryRow.setPadding(0, dp(14), 0, dp(14));
            LinearLayout copy = vertical();
            // Entries tied to a VIP order get a fixed heading instead of the server text.
            String heading = entry.optLong("vip_order_id") > 0L
                    ? ("ORDER_RELEASE".equals(type) ? "商行出售 USDT" : "VIP 购买 USDT")
                    : entry.optString("change_type_text", type);
            copy.addView(label(heading.replace("总代理", "代理"), 14, ink, true));
            String time = createdAt.length() > 10 ? createdAt.substring(11) : createdAt;
            copy.addView(label(time, 11, muted, false));
            entryRow.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout amounts = vertical();
            amounts.setGravity(Gravity.END);
            String amount = entry.optString("amount", "0");
            TextView amountView = label((frozen ? "" : debit ? "−" : "+") + UsdtFormat.display(amount), 15,
                    frozen ? muted : debit ? ink : dark ? 0xFF77DDBC : 0xFF116F58, true);
            amountView.setGravity(Gravity.END);
            amounts.addView(amountView);
            TextView unit = label(frozen ? "冻结变动 · USDT" : "USDT", 10, muted, false);
            unit.setGravity(Gravity.END);
            amounts.addView(unit);
            entryRow.addView(amounts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            body.addView(entryRow);
            hairline(body);
            entryRow.setContentDescription("查看资产流水详情");
            entryRow.setOnClickListener(view -> ledgerDetail(entry));
        }
        // Assumes 50 entries per page. On page 2 with 120 entries total, 100 < 120, so the button
        // stays.
        if (ledgerPage * 50 < ledgerTotal) button(body, "加载更多", false, this::loadMoreLedger);
    }

    private void ledgerDateCell(LinearLayout parent, String caption, String value, boolean start) {
        LinearLayout cell = vertical();
        cell.setPadding(dp(13), dp(10), dp(12), dp(10));
        GradientDrawable frame = background(surface, 12);
        frame.setStroke(dp(1), line);
        cell.setBackground(frame);
        cell.setMinimumHeight(dp(62));
        cell.addView(label(caption, 11, muted, false));
        LinearLayout valueRow = row();
        valueRow.addView(label(value.isEmpty() ? "选择日期" : value, 14, value.isEmpty() ? muted : ink, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView chevron = icon(R.drawable.ui_chevron_down, 16);
        chevron.setColorFilter(accent);
        valueRow.addView(chevron);
        cell.addView(valueRow);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Only the second cell gets a left margin, which keeps the gap between the two equal-width
        // cells.
        if (!start) params.leftMargin = dp(10);
        parent.addView(cell, params);
        // An empty value is announced as covering all time.
        cell.setContentDescription(caption + (value.isEmpty() ? "，全部时间" : "，" + value));
        cell.setOnClickListener(view -> pickLedgerDate(start));
    }

    private static boolean isDebit(String type) {
        return "DEPOSIT_OUT".equals(type) || "ORDER_RELEASE".equals(type) || "TRANSFER_OUT".equals(type) || "DEDUCT".equals(type);
    }

    // Signed change from the balance snapshots; null when either is missing or unparsable.
    private static BigDecimal ledgerDelta(JSONObject entry) {
        try {
            String before = textValue(entry, "balance_before");
            String after = textValue(entry, "balance_after");
            // After minus before, so 100 before and 85 after gives −15, a debit.
            if (!before.isEmpty() && !after.isEmpty()) return new BigDecimal(after).subtract(new BigDecimal(before));
        } catch (Exception ignored) {
        }
        return null;
    }

    private void ledgerSummary() {
        // Totals count as complete only when income, expense and profit are all non-null;
        // otherwise every amount shows "—".
        boolean complete = ledgerTotals != null && !ledgerTotals.isNull("income")
                && !ledgerTotals.isNull("expense") && !ledgerTotals.isNull("profit");
        // Net is income minus expense: 120 and 45 give 75, shown as "+75".
        BigDecimal net = complete
                ? new BigDecimal(ledgerTotals.optString("income")).subtract(new BigDecimal(ledgerTotals.optString("expense")))
                : BigDecimal.ZERO;
        LinearLayout summary = card();
        summary.setBackground(background(dark ? 0xFF192B35 : 0xFFE2EDF4, 18));
        LinearLayout header = row();
        header.addView(label("筛选范围净变动", 12, muted, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The count shows whenever totals exist, even when the amounts are withheld.
        TextView count = label(ledgerTotals == null ? "— 笔" : "共 " + ledgerTotals.optInt("count") + " 笔", 11, accent, true);
        count.setPadding(dp(9), dp(4), dp(9), dp(4));
        count.setBackground(background(dark ? 0xFF223F50 : 0xFFD3E5F0, 8));
        header.addView(count);
        summary.addView(header);
        String missing = "—";
        // When totals are incomplete, net stays zero, so the placeholder uses the normal ink
        // colour.
        summary.addView(label(complete ? (net.signum() > 0 ? "+" : "") + UsdtFormat.display(net) : missing, 27,
                net.signum() < 0 ? dark ? 0xFFFF95A6 : 0xFFB13E53 : ink, true));
        summary.addView(label("USDT", 11, muted, false));
        gap(summary, 13);
        hairline(summary);
        gap(summary, 13);
        LinearLayout metrics = row();
        ledgerSummaryMetric(metrics, "收入",
                complete ? UsdtFormat.display(ledgerTotals.optString("income")) : missing,
                dark ? 0xFF77DDBC : 0xFF116F58);
        ledgerSummaryMetric(metrics, "支出",
                complete ? UsdtFormat.display(ledgerTotals.optString("expense")) : missing,
                dark ? 0xFFFF95A6 : 0xFFB13E53);
        summary.addView(metrics);
        gap(summary, 12);
        if (canUseOtc()) {
            summary.addView(label("利润入账  " + (complete ? UsdtFormat.display(ledgerTotals.optString("profit")) : missing)
                    + " USDT", 12, accent, true));
        }
        // This block reads merchant, so merchant must already be loaded when only VIP selling is
        // allowed.
        if (!canUseOtc() && canSellVip()) {
            detailLine(summary, "充币（USDT）", vipSummaryAmount("deposited"), false);
            detailLine(summary, "提币（USDT）", vipSummaryAmount("withdrawn"), false);
            detailLine(summary, "商行已售（USDT）", vipSummaryAmount("vipSold"), false);
            detailLine(summary, "剩余可用（USDT）", UsdtFormat.display(merchant.optString("depositAvailable")), false);
        }
        // This note appears only when totals were loaded but lack a field, not while they are
        // still loading.
        if (!complete && ledgerTotals != null) {
            summary.addView(label("部分流水缺少余额前后值，统计暂不展示。", 11, muted, false));
        }
    }

    private void ledgerSummaryMetric(LinearLayout parent, String caption, String value, int color) {
        LinearLayout metric = vertical();
        metric.addView(label(caption, 11, muted, false));
        metric.addView(label(value, 16, color, true));
        parent.addView(metric, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private Dialog ledgerDetail(JSONObject entry) {
        LinearLayout content = vertical();
        content.addView(label("类型  " + entry.optString("change_type_text", entry.optString("change_type")).replace("总代理", "代理"), 14, ink, true));
        note(content, "时间  " + textValue(entry, "created_at"));
        note(content, "金额  " + UsdtFormat.display(entry.optString("amount", "0")) + " USDT");
        int orderId = entry.optInt("order_id");
        String orderNo = textValue(entry, "order_no");
        LinearLayout orderLine = null;
        if (orderId > 0) {
            orderLine = row();
            orderLine.setGravity(Gravity.CENTER_VERTICAL);
            if (!orderNo.isEmpty()) fillCompactOrderNumberLine(orderLine, "关联订单号", orderNo);
            else orderLine.addView(label("关联订单号  查询中…", 12, muted, false));
            content.addView(orderLine);
        }
        if (entry.optInt("transfer_id") > 0) note(content, "关联划转  " + entry.optInt("transfer_id"));
        // The dialog is shown before the lookup starts, so isShowing() reflects whether the user
        // has since closed it.
        Dialog dialog = new SurfaceDialog().setTitle("资产流水详情").setView(content).setPositiveButton("完成", null).show();
        if (orderId > 0 && orderNo.isEmpty()) {
            // The generation is captured now so the result can be dropped if the page context
            // changes before the lookup returns.
            final int localGeneration = generation;
            final int lookupId = orderId;
            final LinearLayout line = orderLine;
            readWorker.execute(() -> {
                String resolved = "";
                try {
                    resolved = textValue(api.get("/api/escrow/order/" + lookupId).getJSONObject("data"), "orderNo");
                } catch (Exception exception) {
                    Log.w("ZALRETIX_READ", "section=ledger_order_number reason=" + readFailureCode(exception));
                }
                final String result = resolved;
                uiHandler.post(() -> {
                    // The result is ignored if the generation has moved on or the dialog has been
                    // dismissed.
                    if (localGeneration != generation || !dialog.isShowing()) return;
                    line.removeAllViews();
                    if (!result.isEmpty()) fillCompactOrderNumberLine(line, "关联订单号", result);
                    else line.addView(label("关联订单 ID  " + lookupId, 13, muted, false));
                });
            });
        }
        return dialog;
    }

    private void transferPage() {
        pageHeading("划转", "划转记录", () -> navigate("transfer-records"));
        if (merchant == null) { note(body, "请先从资产页刷新余额"); return; }
        LinearLayout route = card();
        LinearLayout routeRow = row();
        LinearLayout fromAccount = vertical();
        LinearLayout toAccount = vertical();
        fromAccount.addView(label("转出账户", 11, muted, false));
        fromAccount.addView(label("我的资产", 14, ink, true));
        toAccount.addView(label("转入账户", 11, muted, false));
        toAccount.addView(label("OTC商家资产", 14, ink, true));
        routeRow.addView(fromAccount);
        ImageView swap = icon(R.drawable.ui_arrow_left_right, 20);
        swap.setColorFilter(accent);
        LinearLayout.LayoutParams swapParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        swapParams.leftMargin = dp(12); swapParams.rightMargin = dp(12);
        routeRow.addView(swap, swapParams);
        toAccount.setGravity(Gravity.END);
        routeRow.addView(toAccount, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        route.addView(routeRow);
        note(body, "可用 " + UsdtFormat.display(merchant.optString("depositAvailable")) + " USDT");
        note(body, "仅可划转当前可用资产 · 手续费固定 0 U");
        LinearLayout form = body;
        String recoveredUid = getPreferences(MODE_PRIVATE).getString(transferKey("uid"), "");
        String recoveredAmount = getPreferences(MODE_PRIVATE).getString(transferKey("amount"), "");
        if (!recoveredUid.isEmpty()) note(form, "上一笔请求待核对，请保持 UID 和金额并重试，系统会复用原请求号。");
        EditText uid = field(form, "接收方 8 位 UID", false);
        uid.setInputType(InputType.TYPE_CLASS_NUMBER);
        uid.setText(recoveredUid);
        TextView lookup = label("请先查询接收方", 13, muted, false);
        form.addView(lookup);
        button(form, "查询OTC商家", false, () -> {
            String candidate = uid.getText().toString().trim();
            // The previous recipient is cleared before the lookup, so a failed lookup leaves no
            // stale recipient behind.
            transferRecipient = null;
            runIo(() -> transfers.findRecipient(candidate), recipient -> {
                transferRecipient = recipient;
                lookup.setText("已审核OTC商家  " + recipient.name + " · UID " + recipient.uid);
            });
        });
        EditText amount = field(form, "划转数量 (USDT)", false);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setText(recoveredAmount);
        EditText pin = field(form, "6 位交易密码", true);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        button(form, "确认划转", true, () -> {
            String uidText = uid.getText().toString().trim();
            String amountText = amount.getText().toString().trim();
            String secret = pin.getText().toString();
            // The PIN field is cleared as soon as it is read, even when a later check rejects the
            // transfer.
            pin.setText("");
            // The recipient must have been looked up and must match the UID typed now. Editing the
            // UID after a lookup blocks the transfer until it is looked up again.
            if (transferRecipient == null || !uidText.equals(transferRecipient.uid)) { error("请先查询并核对接收方 UID"); return; }
            String storedRequest = getPreferences(MODE_PRIVATE).getString(transferKey("request_id"), "");
            // A saved request id belongs to the UID and amount that were recovered when this page
            // was built. Any other UID or amount is refused, so a pending request id is never
            // reused for a different transfer.
            if (!storedRequest.isEmpty() && (!recoveredUid.equals(uidText) || !recoveredAmount.equals(amountText))) {
                error("上一笔划转结果待核对，请先用原 UID 和金额重试或联系后台核查");
                return;
            }
            try {
                // A saved id is reused so a retried transfer keeps its original request id.
                // Otherwise a new random id is created.
                String durableRequest = storedRequest.isEmpty() ? UUID.randomUUID().toString() : storedRequest;
                MerchantTransferApi.PreparedTransfer prepared = new MerchantTransferApi.PreparedTransfer(
                        uidText, amountText, secret, durableRequest);
                new SurfaceDialog().setTitle("确认划转")
                        .setMessage("向 " + transferRecipient.name + "（UID " + uidText + "）划转 "
                                + amountText + " USDT，手续费 0 U。确认后接收方将立即可用。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认划转", (dialog, which) -> {
                            // The request id, UID and amount are written with commit() before
                            // anything is sent. If that write fails, nothing is submitted, so
                            // every sent request has a saved id that a retry can resend.
                            if (!getPreferences(MODE_PRIVATE).edit().putString(transferKey("request_id"), durableRequest)
                                    .putString(transferKey("uid"), uidText)
                                    .putString(transferKey("amount"), amountText).commit()) {
                                error("无法保存请求号，未提交划转"); return;
                            }
                            // The balance is read again just before submitting, because the figure
                            // shown on this page may be out of date.
                            runIo(() -> {
                                BigDecimal available = new BigDecimal(transfers.availableBalance());
                                // Amounts are compared as BigDecimal, so no rounding occurs. An
                                // amount equal to the available balance is allowed. Returning null
                                // means nothing was submitted.
                                if (new BigDecimal(amountText).compareTo(available) > 0) return null;
                                return transfers.submit(prepared);
                            }, receipt -> {
                                // These keys are removed only here, after the call returns a
                                // result. Until then a retry rebuilds the same request with the
                                // saved id.
                                getPreferences(MODE_PRIVATE).edit().remove(transferKey("request_id"))
                                        .remove(transferKey("uid")).remove(transferKey("amount")).commit();
                                if (receipt == null) { error("当前可用资产不足，未提交划转"); return; }
                                transferRecipient = null;
                                message("划转已入账 · #" + receipt.id);
                                navigate("transfer-records");
                            });
                        }).show();
            } catch (Exception exception) { error(exception.getMessage()); }
        });
    }

    private void transferRecordsPage() {
        title("划转记录");
        if (ledger.length() == 0) {
            note(body, "暂无划转记录");
            return;
        }
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject row = ledger.optJSONObject(i);
            if (row == null) continue;
            LinearLayout card = card();
            boolean outbound = "TRANSFER_OUT".equals(row.optString("change_type"));
            card.addView(label(outbound ? "划转支出" : "划转收入", 16, ink, true));
            card.addView(label((outbound ? "−" : "+") + UsdtFormat.display(row.optString("amount")) + " USDT", 22,
                    outbound ? (dark ? 0xFFFF95A6 : 0xFFB13E53) : (dark ? 0xFF77DDBC : 0xFF116F58), true));
            note(card, displayTime(row.optString("created_at")) + " · 流水 #" + row.optInt("id"));
            // Outbound rows show the recipient UID and inbound rows show the sender UID.
            String counterparty = textValue(row, outbound ? "recipient_uid" : "sender_uid");
            detailLine(card, outbound ? "接收方UID" : "转出方UID", counterparty.isEmpty() ? "暂无记录" : counterparty,
                    !counterparty.isEmpty(), true);
        }
    }

    /**
     * Keys are scoped per user, so user_id 42 gives "transfer_42_uid". This throws when there is
     * no user or the id is not positive.
     */
    private String transferKey(String suffix) {
        if (user == null || user.optInt("user_id") <= 0) throw new IllegalStateException("账号身份未确认");
        return "transfer_" + user.optInt("user_id") + "_" + suffix;
    }

    private void pickLedgerDate(boolean start) {
        Calendar today = Calendar.getInstance();
        new DatePickerDialog(this, (view, year, month, day) -> {
            // The month from the picker is zero-based. Locale.US keeps the digits ASCII, and
            // padding makes month index 0 become "01".
            String value = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
            String nextStart = start ? value : ledgerStart, nextEnd = start ? ledgerEnd : value;
            // Fixed-width yyyy-MM-dd strings sort in date order, so a plain string compare is
            // enough. The check is skipped while either bound is empty.
            if (!nextStart.isEmpty() && !nextEnd.isEmpty() && nextStart.compareTo(nextEnd) > 0) { error("开始日期不能晚于结束日期"); return; }
            ledgerStart = nextStart; ledgerEnd = nextEnd; reloadFilteredLedger();
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void reloadFilteredLedger() {
        // This resets paging and totals and drops the "ledger" loaded mark, so refresh(true)
        // fetches page 1 again under the new filter.
        ledger = new JSONArray(); ledgerTotals = null; ledgerPage = 1; ledgerTotal = 0;
        loadedPages.remove("ledger"); refresh(true); render();
    }

    private String ledgerPath(int page) {
        String path = "/api/escrow/asset/logs?asset_type=deposit&per_page=50&page=" + page;
        // Only page 1 asks for the summary. Later pages just add rows.
        if (page == 1) path += "&include_summary=1";
        if ("订单".equals(ledgerFilter)) path += "&change_type=ORDER_RELEASE,ORDER_RECEIVE";
        else if ("利润".equals(ledgerFilter)) path += "&change_type=PROFIT,AGENT_PROFIT,GA_PROFIT";
        else if ("充提".equals(ledgerFilter)) path += "&change_type=DEPOSIT_IN,DEPOSIT_OUT";
        if (!ledgerStart.isEmpty()) path += "&date_from=" + ledgerStart;
        if (!ledgerEnd.isEmpty()) path += "&date_to=" + ledgerEnd;
        return path;
    }

    private void loadMoreLedger() {
        // This stops while a load is running or once every row is loaded. For example, page 2 with
        // total 100 gives 2 × 50 ≥ 100, so nothing more is fetched.
        if (loading || ledgerPage * 50 >= ledgerTotal) return;
        int nextPage = ledgerPage + 1;
        String path = ledgerPath(nextPage);
        runIo(() -> api.get(path).getJSONObject("data"), data -> {
            // The path is rebuilt when the data arrives. If the filter or dates changed in the
            // meantime, the page is discarded and the list is reloaded.
            if (!path.equals(ledgerPath(nextPage))) { refresh(true); return; }
            JSONArray rows = data.optJSONArray("list");
            if (rows == null) throw new IllegalStateException("流水格式错误");
            // A non-object entry is stored as null. The records page skips such rows.
            for (int i = 0; i < rows.length(); i++) ledger.put(rows.optJSONObject(i));
            ledgerPage = nextPage; ledgerTotal = data.optInt("total"); render();
        });
    }

    /** Compact order summary card with key metrics and a details action. */
    private void compactOrder(LinearLayout target, JSONObject order) {
        int id = order.optInt("id");
        int status = order.optInt("status");
        LinearLayout top = row();
        top.addView(label(order.optInt("orderType") == 1 ? "出售 USDT" : "购买 USDT", 16, ink, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        orderStatusPill(top, status);
        target.addView(top);
        gap(target, 11);
        LinearLayout metricsRow1 = row();
        LinearLayout metricsRow2 = row();
        orderMetric(metricsRow1, "USDT 数量", amount(order), true);
        orderMetric(metricsRow1, "交易金额", "¥" + textValue(order, "cnyAmount"), false);
        String rate = textValue(order, "baseRate");
        // When baseRate is missing, price is used instead, and "—" is shown if both are empty.
        if (rate.isEmpty()) rate = textValue(order, "price");
        orderMetric(metricsRow2, "成交汇率", rate.isEmpty() ? "—" : "¥" + rate, false);
        String payMethod = methodName(order.optString("payType"));
        orderMetric(metricsRow2, "支付方式", payMethod.isEmpty() ? "—" : payMethod, false);
        target.addView(metricsRow1);
        gap(target, 9);
        target.addView(metricsRow2);
        gap(target, 8);
        hairline(target);
        LinearLayout bottom = row();
        String createdAt = orderCreatedTime(order);
        bottom.addView(label(createdAt, 11, muted, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // orderDetail is cleared so the order page does not show an earlier order's detail.
        compactAction(bottom, "查看详情 ›", () -> { orderId = id; orderDetail = null; navigate("order"); });
        target.addView(bottom);
        // Open details from any non-button part of the complete order summary.
        target.setContentDescription("查看订单详情，创建时间 " + createdAt);
        target.setOnClickListener(v -> { orderId = id; orderDetail = null; navigate("order"); });
    }

    private void orderPage() {
        title("订单详情");
        JSONObject data = orderDetail;
        if (data == null) {
            gap(body, 16);
            note(body, "正在查询订单最新状态…");
            return;
        }
        int orderType = data.optInt("orderType");
        int status = data.optInt("status");
        String operation = orderType == 1 ? "出售" : "购买";
        LinearLayout statusCard = card();
        LinearLayout statusRow = row();
        statusRow.addView(label(statusName(status), 23, ink, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        orderStatusPill(statusRow, status);
        statusCard.addView(statusRow);
        LinearLayout orderNoRow = row();
        String orderNo = textValue(data, "orderNo");
        TextView orderNoText = label("订单号  " + orderNo, 12, muted, false);
        orderNoText.setTextIsSelectable(true);
        orderNoRow.addView(orderNoText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        copyIcon(orderNoRow, "订单号", orderNo);
        statusCard.addView(orderNoRow);
        showOrderCountdown(statusCard, data, orderType, status);

        LinearLayout transactionCard = card();
        transactionCard.addView(label("交易信息", 16, ink, true));
        gap(transactionCard, 10);
        LinearLayout amountRow = row();
        orderMetric(amountRow, "我的操作", operation + " USDT", true);
        orderMetric(amountRow, "USDT 数量", amount(data), true);
        transactionCard.addView(amountRow);
        gap(transactionCard, 9);
        detailLine(transactionCard, "交易金额", "¥" + textValue(data, "cnyAmount"), false);
        String successfulPrice = textValue(data, "baseRate");
        // Uses baseRate when present and falls back to price; if both are empty a dash is shown.
        if (successfulPrice.isEmpty()) {
            successfulPrice = textValue(data, "price");
        }
        detailLine(transactionCard, "成交汇率", successfulPrice.isEmpty() ? "—" : "¥" + successfulPrice, false);
        String paymentMethod = methodName(textValue(data, "payType"));
        detailLine(transactionCard, "支付方式", paymentMethod.isEmpty() ? "—" : paymentMethod, false);
        if (!textValue(data, "forexOrderId").isEmpty()) {
            detailLine(transactionCard, "商户订单号", textValue(data, "forexOrderId"), false);
        }

        // sellerPayment wins. Otherwise type 2 orders take the first member payment method and
        // other types the first merchant method. An empty array leaves payment null.
        JSONObject payment = data.optJSONObject("sellerPayment");
        if (payment == null) {
            String paymentArray = orderType == 2 ? "memberPaymentMethods" : "merchantPaymentMethods";
            JSONArray methods = data.optJSONArray(paymentArray);
            if (methods != null && methods.length() > 0) {
                payment = methods.optJSONObject(0);
            }
        }
        String paymentPayer = textValue(data, "payerRealName");
        String paymentReceiver = textValue(data, "receiverRealName");
        if (payment != null || !paymentPayer.isEmpty() || !paymentReceiver.isEmpty()) {
            LinearLayout paymentCard = card();
            paymentCard.addView(label("收付款信息", 16, ink, true));
            gap(paymentCard, 8);
            // On type 2 orders the payer is always the current user.
            detailLine(paymentCard, "付款人", orderType == 2
                    ? "本人" : paymentPayer.isEmpty() ? "请核对订单付款人" : paymentPayer, false);
            if (payment != null) {
                String name = firstValue(payment, "name", "accountName");
                if (paymentReceiver.isEmpty()) {
                    paymentReceiver = name;
                }
            }
            // The last detailLine flag is set only while a type 2 order awaits payment (status 1),
            // and only when the value is non-empty.
            boolean selfOfflinePayment = status == 1 && orderType == 2;
            boolean acquisitionPayment = selfOfflinePayment
                    && "forex".equals(data.optString("source"));
            detailLine(paymentCard, "收款人", paymentReceiver.isEmpty() ? "—" : paymentReceiver,
                    selfOfflinePayment && !paymentReceiver.isEmpty());
            if (payment != null) {
                String account = firstValue(payment, "account", "accountNo");
                if (acquisitionPayment) {
                    singleLinePaymentDetail(paymentCard, "收款账号", account);
                } else {
                    detailLine(paymentCard, "收款账号", account.isEmpty() ? "—" : account,
                            selfOfflinePayment && !account.isEmpty());
                }
                String bank = firstValue(payment, "bank", "bankName");
                String branch = textValue(payment, "bankBranch");
                if (branch.isEmpty()) {
                    branch = firstValue(payment, "branch", "openBank");
                }
                if (!bank.isEmpty()) {
                    // Joins bank and branch, e.g. "bank · branch". With no bank, only the branch
                    // is shown.
                    branch = bank + (branch.isEmpty() ? "" : " · " + branch);
                }
                // The bank line appears only for bank card payments.
                if ("银行卡".equals(paymentMethod)) {
                    if (acquisitionPayment) {
                        singleLinePaymentDetail(paymentCard, "开户行", branch);
                    } else {
                        detailLine(paymentCard, "开户行", branch.isEmpty() ? "—" : branch,
                                selfOfflinePayment && !branch.isEmpty());
                    }
                }
            }
        }
        String paymentProof = textValue(data, "paymentProof");
        // The proof viewer is offered only from status 2 onward, and only when the order carries a
        // proof.
        if (status >= 2 && !paymentProof.isEmpty()) {
            button(body, "查看付款凭证", false, () -> showPaymentProof(data.optInt("id")));
        }

        boolean isMerchant = data.optBoolean("isMerchant");
        String source = data.optString("source");
        if (PilotOrderPolicy.canRelease(isMerchant, orderType, status, source)) {
            button(body, "确认收款，释放 USDT", true, () -> confirmRelease(false));
        }
        if (PilotOrderPolicy.canDisputeUnpaid(isMerchant, orderType, status, source)) {
            button(body, "未收到付款", false, () -> new SurfaceDialog()
                    .setTitle("申诉未收到付款")
                    .setMessage("确认提交后，订单将进入仲裁。请先核对实际到账记录。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("提交申诉", (dialog, which)
                            -> submitOrderAction("dispute-not-paid", 2, orderType, new JSONObject()))
                    .show());
        }
        if (PilotOrderPolicy.canConfirmPaid(isMerchant, orderType, status, source)) {
            paymentProofCard(data.optInt("id"));
            button(body, "我已付款", true, this::confirmForexPayment);
        }
        if (PilotOrderPolicy.canCancel(isMerchant, orderType, status, source)) {
            button(body, "取消订单", false, () -> new SurfaceDialog()
                    .setTitle("取消订单")
                    .setMessage("仅付款方可在已锁定阶段取消；请核对订单状态。")
                    .setNegativeButton("返回", null)
                    .setPositiveButton("确认取消", (dialog, which)
                            -> submitOrderAction("cancel", 1, 2, new JSONObject()))
                    .show());
        }
        // Returns here so a forex type 2 order at status 2 shows only this disabled waiting notice
        // after the buttons above.
        if (isMerchant && orderType == 2 && status == 2 && "forex".equals(source)) {
            button(body, "等待卖家确认收款", false, () -> {
            }).setEnabled(false);
            return;
        }
        if (isMerchant && orderType == 1 && status == 1) {
            button(body, "等待对方付款", false, () -> {}).setEnabled(false);
            // Early release is offered only for bank card and Alipay payments.
            if ("银行卡".equals(paymentMethod) || "支付宝".equals(paymentMethod)) {
                button(body, "我已收到，提前放币", true, () -> confirmRelease(true));
            }
        }
    }
    private void showOrderCountdown(LinearLayout container, JSONObject data, int orderType, int status) {
        boolean forexMerchantPayment = orderType == 2 && data.optBoolean("isMerchant")
                && "forex".equals(data.optString("source"));
        // A countdown is shown for status 1, or for status 2 unless the order is a forex order of
        // type 2 where the merchant is the payer.
        if (status != 1 && (status != 2 || forexMerchantPayment)) {
            return;
        }
        String timeoutAt = textValue(data, "timeoutAt");
        if (timeoutAt.isEmpty()) {
            return;
        }
        // An unparseable timeoutAt, or one whose epoch millis overflow a long, is skipped and no
        // countdown is shown.
        try {
            showOrderCountdown(container, status == 1 ? "付款倒计时" : "放币倒计时",
                    Instant.parse(timeoutAt).toEpochMilli(), status);
        } catch (DateTimeException | ArithmeticException ignored) {
        }
    }

    private void showOrderCountdown(LinearLayout container, String title, long deadlineMillis, int status) {
        orderDeadlineMillis = deadlineMillis;
        gap(container, 8);
        container.addView(label(title, 13, muted, false));
        orderCountdown = label("", 22, statusColor(status), true);
        orderCountdown.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        container.addView(orderCountdown);
        updateOrderCountdown();
    }

    private void updateOrderCountdown() {
        // Clears any pending tick first, so re-rendering or calling this again never leaves two
        // ticks running.
        uiHandler.removeCallbacks(orderCountdownTick);
        // Ticks stop once the page leaves the order views or no countdown label exists.
        if (orderCountdown == null
                || (!"order".equals(page) && !"vip-order".equals(page))) {
            return;
        }
        long remainingMillis = orderDeadlineMillis - System.currentTimeMillis();
        // Past the deadline nothing is rescheduled, and the expired text stays until the next
        // render.
        if (remainingMillis <= 0) {
            orderCountdown.setText("vip-order".equals(page) ? "已到截止时间"
                    : "已到截止时间，请刷新订单");
            return;
        }
        // Rounds up to whole seconds, so the display never reads 00:00 while time remains. For
        // example, 1500 ms gives 1499 / 1000 + 1 = 2, and 1000 ms gives 999 / 1000 + 1 = 1.
        long remainingWholeSeconds = Math.max(0, remainingMillis - 1L) / 1000L + 1L;
        // Hours appear only from one hour up; for example, 3725 s shows 01:02:05, while 125 s
        // shows 02:05.
        String text = remainingWholeSeconds >= 3600
                ? String.format(Locale.ROOT,
                "%02d:%02d:%02d",
                remainingWholeSeconds / 3600,
                remainingWholeSeconds / 60 % 60,
                remainingWholeSeconds % 60)
                : String.format(Locale.ROOT,
                "%02d:%02d",
                remainingWholeSeconds / 60,
                remainingWholeSeconds % 60);
        orderCountdown.setText(text);
        // Ticks are rescheduled only while the activity is in the foreground.
        if (activityForeground) {
            // Align the next view update to the live deadline's second boundary.
            long nextDelay = (remainingMillis - 1L) % 1000L;
            // For example, 1500 ms remaining schedules the next tick 500 ms later, exactly when
            // the rounded value drops from 2 to 1. An exact 1000 ms remaining waits a full 1000
            // ms.
            uiHandler.postDelayed(orderCountdownTick, nextDelay + 1L);
        }
    }

    private void paymentProofCard(int orderId) {
        LinearLayout card = card();
        LinearLayout titleRow = row();
        titleRow.addView(label("上传付款凭证", 16, ink, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleRow.addView(label("选填", 12, muted, false));
        card.addView(titleRow);
        // The preview belongs to one order and needs both the bitmap and the uploaded URL.
        // Removing clears both, so the pair stays in step.
        boolean hasCurrentProof = proofOrderId == orderId && proofPreview != null && proofUploadUrl != null;
        if (hasCurrentProof) {
            LinearLayout previewRow = row();
            ImageView preview = new ImageView(this);
            preview.setImageBitmap(proofPreview);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setContentDescription("预览付款凭证");
            preview.setOnClickListener(ignored -> showProofImage(proofPreview));
            previewRow.addView(preview, new LinearLayout.LayoutParams(dp(56), dp(56)));
            TextView uploadedStatus = label("已上传 · 点击图片预览", 13, accent, true);
            uploadedStatus.setPadding(dp(10), 0, 0, 0);
            previewRow.addView(uploadedStatus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            proofChoice(previewRow, "移除", () -> {
                proofPreview = null;
                proofUploadUrl = null;
                renderKeepingScroll();
            }).setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            card.addView(previewRow);
        } else {
            card.addView(label("可上传一张付款凭证照片", 13, muted, false));
        }
        gap(card, 8);
        LinearLayout actionRow = row();
        proofChoice(actionRow, "拍照上传", () -> selectProof(orderId, true));
        actionRow.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        proofChoice(actionRow, "从相册选择", () -> selectProof(orderId, false));
        card.addView(actionRow);
    }

    private Button proofChoice(LinearLayout container, String text, Runnable onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(accent);
        button.setTextSize(14);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(46));
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable shape = background(dark ? 0xFF222F39 : 0xFFEDF6FC, 11);
        shape.setStroke(dp(1), dark ? 0xFF3B6378 : 0xFFC4DEEE);
        button.setBackground(shape);
        touchFeedback(button, 11);
        button.setOnClickListener(ignored -> onClick.run());
        container.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private void selectProof(int orderId, boolean fromCamera) {
        // A non-zero pendingProofOrderId blocks a second picker until the current result is
        // handled or opening fails.
        if (loading || orderId <= 0 || pendingProofOrderId != 0) {
            return;
        }
        pendingProofOrderId = orderId;
        try {
            if (fromCamera) {
                File cacheDirectory = getCacheDir();
                // The temp file lives in the cache directory and is exposed through the app's own
                // ".proof-camera" content authority.
                proofCameraFile = File.createTempFile("payment-proof-camera-", ".jpg", cacheDirectory);
                Uri output = proofCameraUri(proofCameraFile);
                Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
                camera.putExtra("output", output);
                // Putting the output URI in ClipData lets the read/write grant flags reach the
                // camera app for that URI.
                camera.setClipData(ClipData.newRawUri("付款凭证照片", output));
                camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // handleProofSelection relies on PROOF_CAMERA_REQUEST to find the temp file.
                startActivityForResult(camera, PROOF_CAMERA_REQUEST);
            } else {
                Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(picker, "从相册选择付款凭证"), PROOF_GALLERY_REQUEST);
            }
        } catch (Exception ignored) {
            // On failure, releases the lock and drops the temp file so another attempt can start.
            pendingProofOrderId = 0;
            discardProofCameraFile(proofCameraFile);
            proofCameraFile = null;
            error(fromCamera ? "无法打开相机，请从相册选择" : "无法打开相册");
        }
    }

    private Uri proofCameraUri(File file) {
        return new Uri.Builder()
                .scheme("content")
                .authority(getPackageName() + ".proof-camera")
                .appendPath(file.getName())
                .build();
    }

    private void discardProofCameraFile(File file) {
        if (file != null) {
            Uri output = proofCameraUri(file);
            // Grants are revoked before the file is deleted.
            revokeUriPermission(output, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            file.delete();
        }
    }

    private void handleProofSelection(int requestCode, int resultCode, Intent data) {
        // The lock is read and cleared first, so cancelled or rejected results also release it.
        int selectedOrderId = pendingProofOrderId;
        pendingProofOrderId = 0;
        // The camera file is taken only for camera results and cleared from the field either way.
        File cameraFile = requestCode == PROOF_CAMERA_REQUEST ? proofCameraFile : null;
        proofCameraFile = null;
        // Camera results use the known output URI; the returned Intent is only used for gallery
        // picks.
        Uri uri = cameraFile != null ? proofCameraUri(cameraFile)
                : data == null ? null : data.getData();
        // The result is dropped if the user cancelled, no URI came back, work is in progress, or
        // the order on screen is no longer the one picked for or has left status 1.
        if (resultCode != RESULT_OK || uri == null || loading || orderDetail == null
                || orderDetail.optInt("id") != selectedOrderId
                || orderDetail.optInt("status") != 1) {
            discardProofCameraFile(cameraFile);
            return;
        }
        showFeedback("正在上传付款凭证…", true);
        // The finally block removes the camera temp file whether decoding, compression or upload
        // succeeds or throws.
        runInlineIo(() -> {
            try {
                Bitmap image = decodeProofPhoto(uri);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // The image is re-encoded as JPEG at quality 88 whatever the source format.
                if (!image.compress(Bitmap.CompressFormat.JPEG, 88, jpeg)) {
                    throw new IllegalStateException("无法读取付款凭证照片");
                }
                return new AbstractMap.SimpleImmutableEntry<>(image,
                        api.uploadPaymentProof(jpeg.toByteArray()));
            } finally {
                discardProofCameraFile(cameraFile);
            }
        }, uploaded -> {
            // This repeats the order check after upload, since the page or order may have changed
            // meanwhile. A stale upload is not attached.
            if (!"order".equals(page) || orderDetail == null
                    || orderDetail.optInt("id") != selectedOrderId
                    || orderDetail.optInt("status") != 1) {
                return;
            }
            proofOrderId = selectedOrderId;
            proofPreview = uploaded.getKey();
            proofUploadUrl = uploaded.getValue();
            renderKeepingScroll();
            message("付款凭证已上传");
        });
    }

    private Bitmap decodeProofPhoto(Uri uri) throws Exception {
        final Bitmap decoded;
        final int maximumEdge = 1600;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), uri);
            decoded = ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
                int originalWidth = info.getSize().getWidth();
                int originalHeight = info.getSize().getHeight();
                // The scale is capped at 1, so small images are never enlarged. For example,
                // 4000x3000 gives 0.4 and decodes to 1600x1200.
                float scale = Math.min(1f, maximumEdge / (float) Math.max(originalWidth, originalHeight));
                // Keeps the decoded pixels in ordinary memory.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                // Each side stays at least 1 pixel even for extreme aspect ratios.
                decoder.setTargetSize(Math.max(1, Math.round(originalWidth * scale)),
                        Math.max(1, Math.round(originalHeight * scale)));
            });
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This first pass reads only the dimensions; the stream is opened again for the real
            // decode.
            bounds.inJustDecodeBounds = true;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Power-of-two sampling can overshoot below the limit. For example, a 4000 px edge
            // gives 2000 at factor 2, still above 1600, so the factor becomes 4 and the edge 1000.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maximumEdge) {
                options.inSampleSize *= 2;
            }
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(input, null, options);
            }
        }
        // Both decode paths end here, so an unreadable image always raises the same message.
        if (decoded == null) {
            throw new IllegalArgumentException("无法打开这张照片，请重新选择");
        }
        return decoded;
    }

    private void showPaymentProof(int orderId) {
        runIo(() -> api.fetchPaymentProof(orderId), imageBytes -> {
            // An undecodable response is raised as an error from the result callback instead of
            // showing an empty dialog.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap == null) {
                throw new IllegalStateException("付款凭证图片无法打开");
            }
            showProofImage(bitmap);
        });
    }

    private void showProofImage(Bitmap bitmap) {
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setMaxHeight(dp(480));
        image.setContentDescription("付款凭证图片");
        new SurfaceDialog()
                .setTitle("付款凭证")
                .setView(image)
                .setPositiveButton("关闭", null)
                .show();
    }

    /**
     * The order id is captured when the dialog is built. The confirm handler rejects the action if
     * orderDetail has since been replaced by a different order, so a release cannot hit an order
     * the user did not check.
     */
    private void confirmRelease(boolean earlyRelease) {
        JSONObject order = orderDetail;
        if (order == null) return;
        int orderId = order.optInt("id");

        EditText password = new EditText(this);
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        password.setHint("输入交易密码");
        password.setTextColor(ink); password.setHintTextColor(muted);
        password.setPadding(dp(14), dp(12), dp(14), dp(12));
        password.setBackground(background(dark ? 0xFF2A3038 : 0xFFEDF1F5, 11));

        LinearLayout content = vertical();
        content.addView(label("请逐项核实后再放币：", 15, ink, true)); gap(content, 10);
        String[] steps = {
            "付款人姓名必须与平台订单姓名一致；如不一致，请勿放币。",
            "请打开收款 APP，确认实际到账金额为 ¥" + textValue(orderDetail, "cnyAmount") + "，并与订单金额一致。",
            "确认资金已实际到账，不以短信或截图作为到账依据。"
        };
        for (int i = 0; i < steps.length; i++) {
            LinearLayout row = row(); row.setGravity(Gravity.TOP);
            TextView index = label((i + 1) + ".", 14, accent, true);
            row.addView(index, new LinearLayout.LayoutParams(dp(25), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView step = label(steps[i], 14, ink, false);
            step.setLineSpacing(dp(4), 1f); DialogParagraphs.format(step);
            row.addView(step, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            content.addView(row); gap(content, 8);
        }
        gap(content, 8);
        content.addView(password, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        String payTypeName = "alipay".equals(orderDetail.optString("payType")) ? "支付宝" : "银行卡";
        new SurfaceDialog().setTitle(earlyRelease ? "确认" + payTypeName + "到账并提前放币" : "确认释放 USDT").setView(content)
            .setNegativeButton("返回核对", null)
            .setPositiveButton("确认收款并放币", (item, value) -> {
                // The field is cleared as soon as it is read, so the password does not stay in the
                // dialog after confirmation, whether or not it passes the check.
                String payPassword = password.getText().toString(); password.setText("");
                // Exactly six ASCII digits are accepted. Anything else stops here without a
                // request.
                if (!payPassword.matches("[0-9]{6}")) {
                    error("请输入 6 位交易密码");
                    return;
                }
                JSONObject current = orderDetail;
                if (current == null || current.optInt("id") != orderId) {
                    error("订单已切换，请重新核对");
                    return;
                }
                try {
                    JSONObject payload = new JSONObject().put("pay_password", payPassword);
                    if (earlyRelease) payload.put("early_release", true);
                    // Early release requires status 1 here, but submitOrderAction also lets an
                    // early release through when the server reports status 2 or 3. A normal
                    // release requires status 2.
                    submitOrderAction("release", earlyRelease ? 1 : 2, orderDetail.optInt("orderType"), payload);
                } catch (Exception ex) {
                    error("交易密码格式错误");
                }
            }).show();
    }

    /**
     * Marks a forex order as paid from one of the payer's own enabled cards. It only proceeds for
     * status 1 and orderType 2, which are enforced again in submitOrderAction.
     */
    private void confirmForexPayment() {
        if (loading || orderDetail == null) return;
        int orderId = orderDetail.optInt("id");
        JSONArray methods = orderDetail.optJSONArray("payerPaymentMethods");
        if (methods == null || methods.length() == 0) {
            error("未找到已启用的本人付款卡，请先在收款方式中配置并刷新订单");
            return;
        }
        // Options are built one per array index so that the picked index maps straight back into
        // methods. Null entries stay in the list as "不可用" and are refused when picked.
        String[] options = new String[methods.length()];
        for (int i = 0; i < methods.length(); i++) {
            JSONObject method = methods.optJSONObject(i);
            options[i] = method == null ? "不可用" : methodName(method.optString("type")) + " · "
                + method.optString("bankName") + " · " + maskAccount(method.optString("accountNo"));
        }
        new SurfaceDialog().setTitle("选择本人付款卡").setItems(options, (dialog, index) -> {
            JSONObject method = methods.optJSONObject(index);
            if (method == null || method.optInt("id") <= 0) {
                error("付款卡不可用");
                return;
            }
            new SurfaceDialog().setTitle("确认已付款")
                .setMessage("请确认已从所选本人付款卡实际转账，并核对收款人、收款账号和订单金额。提交后将通知对方处理。")
                .setNegativeButton("取消", null)
                .setPositiveButton("我已付款", (confirm, value) -> {
                    JSONObject current = orderDetail;
                    if (current == null || current.optInt("id") != orderId) {
                        error("订单已切换，请重新确认付款");
                        return;
                    }
                    try {
                        JSONObject payload = new JSONObject().put("payer_payment_method_id", method.optInt("id"));
                        String proof = proofUploadUrl;
                        // The uploaded proof is sent only if it was uploaded for this same order.
                        // A proof left over from another order is dropped.
                        if (proof != null && proofOrderId == orderId) payload.put("payment_proof", proof);
                        submitOrderAction("confirm-paid", 1, 2, payload);
                    } catch (Exception ex) {
                        error("付款信息格式错误");
                    }
                }).show();
        }).show();
    }

    /**
     * Values of 8 characters or fewer, and null, are fully hidden. Longer values keep the first
     * and last 4 characters, e.g. "6222021234567890" becomes "6222••••7890".
     */
    private static String maskAccount(String account) {
        return account == null || account.length() <= 8
            ? "••••"
            : account.substring(0, 4) + "••••" + account.substring(account.length() - 4);
    }

    // Re-reads the order before posting so the action is only sent while its state still matches.
    private void submitOrderAction(String action, int requiredStatus, int requiredOrderType, JSONObject fields) {
        if (loading || orderDetail == null) return;
        int orderId = orderDetail.optInt("id");
        if (orderId <= 0) { error("订单编号无效"); return; }
        runIo(() -> {
            JSONObject current = api.get("/api/escrow/order/" + orderId).getJSONObject("data");
            // A missing status becomes -1, which matches no required status.
            int status = current.optInt("status", -1);
            boolean earlyRelease = "release".equals(action) && fields.optBoolean("early_release");
            // && binds tighter than ||. Early release is the only case that widens the allowed
            // statuses.
            boolean statusAllowed = status == requiredStatus || earlyRelease && (status == 2 || status == 3);
            if (!current.optBoolean("isMerchant") || !statusAllowed || current.optInt("orderType", -1) != requiredOrderType) {
                return new ActionResult(current, new IllegalStateException("订单状态已改变，未提交操作"));
            }
            // An early release on an order the server already reports as status 3 is not posted
            // again. It returns without a problem, so the user sees the processed message.
            if (earlyRelease && status == 3) {
                return new ActionResult(current, null);
            }
            // Confirming payment is limited to orders whose source is "forex".
            if ("confirm-paid".equals(action)
                && !"forex".equals(current.optString("source"))) {
                return new ActionResult(current, new IllegalStateException("此订单不能由OTC商家确认付款"));
            }
            boolean releaseAllowed = earlyRelease || PilotOrderPolicy.canRelease(true, current.optInt("orderType"),
                status, current.optString("source"));
            if (("release".equals(action) || "dispute-not-paid".equals(action)) && !releaseAllowed) {
                return new ActionResult(current, new IllegalStateException("此订单不能由OTC商家放币或申诉"));
            }
            // A failed post is kept rather than thrown, so the order is still re-read and the
            // screen shows what the server actually holds.
            Exception actionError = null;
            try {
                api.post("/api/escrow/order/" + orderId + "/" + action, fields);
            } catch (Exception ex) {
                actionError = ex;
            }
            JSONObject latest = null;
            try { latest = api.get("/api/escrow/order/" + orderId).getJSONObject("data"); }
            catch (Exception ex) { if (actionError == null) actionError = ex; }
            return new ActionResult(latest, actionError);
        }, result -> {
            // latest can be null here. orderDetail then becomes null, and every action entry point
            // returns early until the order is loaded again.
            orderDetail = result.latest; render();
            if (result.problem != null) error("操作结果需核对：" + requestErrorMessage(result.problem) + " 请刷新订单后再决定是否继续。");
            else message("后台已处理，请核对最新订单状态");
        });
    }

    private static String methodName(String type) {
        // The literal text "null" counts as absent, since optString can return it for a JSON null.
        // Unknown types are shown as they are.
        if (type == null || type.isEmpty() || "null".equals(type)) return "";
        switch (type) {
            case "alipay": return "支付宝";
            case "bank": case "bank_card": return "银行卡";
            default: return type;
        }
    }

    private void paymentLine(LinearLayout root, String key, String value) { detailLine(root, key, value, true); }

    private void orderMetric(LinearLayout root, String title, String value, boolean primary) {
        LinearLayout metric = vertical();
        metric.addView(label(title, 11, muted, false));
        metric.addView(label(value, primary ? 17 : 14, primary ? accent : ink, true));
        root.addView(metric, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private void orderStatusPill(LinearLayout head, int status) {
        int tint = statusColor(status);
        // Statuses other than 1, 2, 3 and 5 share the last, default surface colour.
        int surface = dark
            ? (status == 3 ? 0xFF193B33 : status == 1 ? 0xFF40301C : status == 2 ? 0xFF153244 : status == 5 ? 0xFF43212B : 0xFF262A31)
            : (status == 3 ? 0xFFE3EEE9 : status == 1 ? 0xFFF9EAD5 : status == 2 ? 0xFFDCEAF4 : status == 5 ? 0xFFF7E1E6 : 0xFFE0E7ED);
        TextView pill = label(statusName(status), 11, tint, false);
        pill.setPadding(dp(8), dp(5), dp(8), dp(5));
        pill.setBackground(background(surface, 6));
        head.addView(pill);
    }

    private void copyIcon(LinearLayout row, String name, String value) { copyIcon(row, name, value, false); }

    private void copyIcon(LinearLayout row, String name, String value,
                          boolean condensed) {
        // Blank values get no copy button at all. The condensed variant shrinks the touch target
        // from 44dp to 36dp.
        if (value == null || value.trim().isEmpty()) return;
        int size = dp(condensed ? 36 : 44);
        int inset = dp(condensed ? 10 : 11);
        ImageView copy = icon(R.drawable.ui_copy, condensed ? 16 : 21);
        copy.setPadding(inset, inset, inset, inset);
        row.addView(copy, new LinearLayout.LayoutParams(size, size));
        copy.setContentDescription("复制" + name);
        copy.setOnClickListener(item -> copyText(copy, name, value));
    }

    private void compactOrderNumberLine(LinearLayout metaRow, String label,
                                        String value) {
        LinearLayout line = row();
        line.setPadding(0, dp(5), 0, dp(5));
        fillCompactOrderNumberLine(line, label, value);
        metaRow.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void fillCompactOrderNumberLine(LinearLayout line, String label,
                                            String value) {
        TextView name = label(label + "  ", 11, muted, false);
        name.setSingleLine(true); line.addView(name);
        TextView number = label(value, 11, ink, true);
        number.setSingleLine(true);
        // Middle ellipsis keeps both the start and the end of a long order number visible.
        number.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        number.setContentDescription(label + " " + value);
        line.addView(number, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView copy = icon(R.drawable.ui_copy, 16);
        copy.setPadding(dp(10), dp(10), dp(10), dp(10));
        copy.setContentDescription("复制" + label);
        line.addView(copy, new LinearLayout.LayoutParams(dp(36), dp(36)));
        copy.setOnClickListener(item -> copyText(copy, label, value));
    }

    /**
     * Any failure, including a missing clipboard service, ends in the same retry message. The
     * alpha dip is restored to 1 when its first animation ends.
     */
    private void copyText(View feedbackView, String name, String value) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard == null) throw new IllegalStateException("剪贴板不可用");
            clipboard.setPrimaryClip(ClipData.newPlainText(name, value));
            feedbackView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            feedbackView.animate().alpha(0.55f).setDuration(90).withEndAction(() ->
                feedbackView.animate().alpha(1f).setDuration(130).start()).start();
            message(name + "已复制");
        } catch (Exception ignored) {
            error("复制未完成，请重试");
        }
    }

    private void detailLine(LinearLayout root, String key, String value, boolean copy) {
        detailLine(root, key, value, copy, false);
    }

    private void detailLine(LinearLayout root, String key, String value,
                            boolean copy, boolean condensed) {
        // Empty, null and "null" values produce no row. The 交易哈希 key is laid out full width so the
        // whole hash can wrap.
        if (value == null || value.isEmpty() || "null".equals(value)) return;
        if ("交易哈希".equals(key)) {
            detailHashLine(root, key, value, copy);
            return;
        }
        LinearLayout line = row(); line.setPadding(0, dp(7), 0, dp(7));
        TextView label = label(key, 12, muted, false);
        line.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView text = label(value, 13, ink, false);
        text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        text.setTextIsSelectable(true);
        line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (copy) copyIcon(line, key, value, condensed);
        root.addView(line);
    }

    /**
     * value must not be null. An empty value shows a dash and gets no copy button. Text auto-sizes
     * between 9 and 13sp before it is ellipsized.
     */
    private void singleLinePaymentDetail(LinearLayout root, String key, String value) {
        LinearLayout line = row(); line.setPadding(0, dp(7), 0, dp(7));
        TextView label = label(key, 12, muted, false);
        label.setSingleLine(true); line.addView(label);
        TextView text = label(value.isEmpty() ? "—" : value, 13, ink, false);
        text.setSingleLine(true); text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); text.setTextIsSelectable(true);
        text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        text.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = dp(8); line.addView(text, params);
        if (!value.isEmpty()) copyIcon(line, key, value);
        root.addView(line);
    }

    /**
     * address must not be null. An empty address shows a placeholder, and only a real address can
     * be copied.
     */
    private void depositAddressLine(LinearLayout root, String address) {
        LinearLayout line = row(); line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(7), 0, dp(7));
        TextView label = label("转出地址", 11, muted, false);
        line.addView(label);
        TextView text = label(address.isEmpty() ? "暂无链上转出地址" : address,
            10, ink, false);
        text.setTypeface(Typeface.MONOSPACE); text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        text.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1,
            TypedValue.COMPLEX_UNIT_SP);
        text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        text.setTextIsSelectable(true);
        text.setContentDescription("转出地址 " + (address.isEmpty() ? "暂无链上转出地址" : address));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = dp(8); line.addView(text, params);
        if (!address.isEmpty()) copyIcon(line, "转出地址", address);
        root.addView(line);
    }

    private void depositHashLine(LinearLayout root, String hash) {
        LinearLayout column = vertical(); column.setPadding(0, dp(7), 0, dp(7));
        column.addView(label("交易哈希", 11, muted, false));
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView value = label(hash, 11, ink, false);
        value.setTypeface(Typeface.MONOSPACE); value.setTextIsSelectable(true);
        value.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        line.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        copyIcon(line, "交易哈希", hash); column.addView(line); root.addView(column);
    }

    private void detailHashLine(LinearLayout root, String key, String value, boolean copy) {
        LinearLayout column = vertical(); column.setPadding(0, dp(7), 0, dp(7));
        LinearLayout title = row();
        title.addView(label(key, 12, muted, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (copy) copyIcon(title, key, value);
        column.addView(title);
        TextView hash = label(value, 13, ink, false);
        hash.setTypeface(Typeface.MONOSPACE); hash.setTextIsSelectable(true);
        hash.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        setJustification(hash, Layout.JUSTIFICATION_MODE_INTER_CHARACTER);
        column.addView(hash, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); root.addView(column,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * value must not be null. The zero-width weighted spacer pushes the time to the right edge.
     */
    private void detailTimeLine(LinearLayout root, String key, String value) {
        if (value.isEmpty()) return;
        LinearLayout line = row(); line.setPadding(0, dp(7), 0, dp(7));
        line.addView(label(key, 12, muted, false));
        line.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView text = label(value, 13, ink, false);
        text.setSingleLine(true);
        text.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        text.setTypeface(Typeface.MONOSPACE); text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        line.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * merchantUsdtAmount is preferred. When it is missing, empty or "null", usdtAmount is used,
     * defaulting to "0".
     */
    private String amount(JSONObject order) {
        String merchant = order.optString("merchantUsdtAmount", "");
        String value = merchant.isEmpty() || "null".equals(merchant) ? order.optString("usdtAmount", "0") : merchant;
        return UsdtFormat.display(value);
    }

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
    if ("orders".equals(page) || "order".equals(page)) {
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
        // The transfer records read the same array, so they must load again before they show.
        loadedPages.remove("transfer-records");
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

    /**
     * Lets actions throw checked exceptions, which runIo routes to the error handlers on the UI
     * thread.
     */
    /**
     * Lets a callback throw checked exceptions, which Runnable and Callable-style lambdas for this
     * purpose would not.
     */
    /**
     * Lets the I/O lambdas throw checked exceptions, which runIo receives instead of each caller
     * wrapping them.
     */
    private interface Checked<T> { T run() throws Exception; }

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
        if (vipPath != null) {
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
            if (vipPath != null && data.optJSONObject("vip1") != null) {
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
                } catch (ExecutionException | JSONException readError) {
                    Throwable cause = readError instanceof ExecutionException ? readError.getCause() : readError;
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
        // The rebuilt scroll view has no content height yet; restore the offset after its first layout.
        currentScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                currentScroll.removeOnLayoutChangeListener(this);
                // Skipped if a later render has already replaced this view.
                if (contentScroll == currentScroll) currentScroll.scrollTo(0, savedY);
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

    // refreshOnly: background read on the read pool; inline: no busy banner for a foreground action;
    // softRefresh: a failed refresh is only logged when the page already has its data.
    private <T> void runIo(Checked<T> action, Consumer<T> completion, boolean refreshOnly, boolean inline, boolean softRefresh) {
        // Only one foreground action at a time. A refresh attempted meanwhile just stops the pull
        // spinner; a second action shows the busy banner unless one is already up.
        if (loading) {
            if (refreshOnly) {
                if (pull != null) {
                    pull.finishRefresh();
                }
            } else if (!busyFeedback) {
                showFeedback("正在处理，请稍候", true);
            }
            return;
        }
        // At most one refresh in flight.
        if (refreshOnly && refreshing) return;
        final int currentGeneration;
        if (refreshOnly) {
            refreshing = true;
            currentGeneration = ++generation;
        } else {
            loading = true;
            // A foreground action takes priority: pending refreshes and home fetches are
            // cancelled, and the generation bump below discards any of their results that still
            // arrive.
            cancelBackgroundRefresh();
            currentGeneration = ++generation;
        }
        // The tapped button is captured now because pendingTapButton may change before the result
        // arrives; its text is restored on both paths.
        final Button pendingTap = refreshOnly ? null : pendingTapButton;
        final CharSequence pendingTapText = pendingTap == null ? null : pendingTap.getText();
        if (!refreshOnly) {
            if (pendingTap != null) {
                pendingTap.setText("处理中…");
                pendingTap.setEnabled(false);
            }
            if (!inline) {
                showFeedback("正在处理，请稍候", true);
            }
        }
        Runnable operation = () -> {
            // A refresh can wait in the read pool; if a foreground action or newer refresh bumped
            // the generation meanwhile, it gives up before doing any I/O.
            if (refreshOnly && currentGeneration != generation) {
                return;
            }
            try {
                T result = action.run();
                runOnUiThread(() -> {
                    // Results from a superseded generation, or arriving after the activity is
                    // finishing or destroyed, are dropped without touching state, so a cancelled
                    // refresh cannot clear flags owned by the newer run.
                    if (isFinishing() || isDestroyed() || currentGeneration != generation) return;
                    if (refreshOnly) {
                        refreshing = false;
                        backgroundTask = null;
                    } else {
                        loading = false;
                        if (pendingTap != null) {
                            pendingTap.setText(pendingTapText);
                            pendingTap.setEnabled(true);
                        }
                        if (busyFeedback) {
                            dismissFeedback();
                        }
                    }
                    if (pull != null) {
                        pull.finishRefresh();
                    }
                    // Only a successful refresh checks for a lost session before applying its
                    // result; a foreground completion always runs. Failures check it in both
                    // modes.
                    if (!refreshOnly || !handleLostSession()) {
                        try {
                            completion.accept(result);
                        } catch (Exception error) {
                            // An exception thrown by the completion is routed like a failed
                            // request, using the same soft, background or dialog rules.
                            if (refreshOnly && softRefresh && !needsPageData()) {
                                Log.w("ZALRETIX_READ", "refresh_failed=" + readFailureCode(error));
                            } else if (refreshOnly) {
                                backgroundReadFailure(error);
                            } else {
                                requestError(error);
                            }
                        }
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || currentGeneration != generation) return;
                    if (refreshOnly) {
                        refreshing = false;
                        backgroundTask = null;
                    } else {
                        loading = false;
                        if (pendingTap != null) {
                            pendingTap.setText(pendingTapText);
                            pendingTap.setEnabled(true);
                        }
                        if (busyFeedback) {
                            dismissFeedback();
                        }
                    }
                    if (pull != null) {
                        pull.finishRefresh();
                    }
                    if (!handleLostSession()) {
                        if (refreshOnly && softRefresh && !needsPageData()) {
                            Log.w("ZALRETIX_READ", "refresh_failed=" + readFailureCode(error));
                        } else if (refreshOnly) {
                            backgroundReadFailure(error);
                        } else {
                            requestError(error);
                        }
                    }
                });
            }
        };
        if (refreshOnly) {
            // Refreshes go through submit so the Future can be cancelled; foreground actions run
            // one by one on the single worker thread.
            backgroundTask = readWorker.submit(operation);
        } else {
            worker.execute(operation);
        }
    }

    private void cancelBackgroundRefresh() {
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
        }
        backgroundTask = null;
        for (Future<?> task : homeFetchTasks) {
            task.cancel(true);
        }
        homeFetchTasks.clear();
        // Clearing the flags lets the next refresh start even though cancelled tasks never reach
        // their completion.
        refreshing = false;
        homeExtrasLoading = false;
    }

    private void backgroundReadFailure(Exception error) {
        if ("home".equals(page)) {
            homeExtrasLoading = false;
            homeExtrasFailed = true;
        }
        loadFailureHint = readFailureHint(error);
        Log.w("ZALRETIX_READ", "page=" + page + " reason=" + readFailureCode(error));
        // The page is re-rendered into its failed state only when it has no data yet; the hint
        // banner is shown either way.
        if (needsPageData()) {
            failedLoadPage = page;
            render();
        }
        message(loadFailureHint);
    }

    private static String readFailureCode(Exception error) {
        if (error instanceof EscrowApiClient.BusinessException) {
            EscrowApiClient.BusinessException business = (EscrowApiClient.BusinessException) error;
            // Example: status 500 with code 2001 logs "http_500_code_2001"; other errors log the
            // class name, such as "SocketTimeoutException".
            return "http_" + business.httpStatus + "_code_" + business.code;
        }
        return error.getClass().getSimpleName();
    }

    private static String readFailureHint(Exception error) {
        if (error instanceof EscrowApiClient.BusinessException) {
            int status = ((EscrowApiClient.BusinessException) error).httpStatus;
            if (status >= 500) return "业务服务暂时不可用，请稍后重试";
            if (status == 404) return "该功能接口暂不可用，请稍后重试";
            return "业务数据暂未返回，请稍后重试";
        }
        if (error instanceof SocketTimeoutException) return "网络响应较慢，请稍后重试";
        if (error instanceof UnknownHostException || error instanceof ConnectException) {
            return "暂时无法连接业务服务";
        }
        // Every other exception, including JSON parsing errors, gets the data-format hint.
        return "业务数据格式异常，请稍后重试";
    }

    private void error(String text) {
        new SurfaceDialog().setTitle("操作未完成")
                .setMessage(chineseTextOr(text, "操作未完成，请稍后重试。"))
                .setPositiveButton("知道了", null).show();
    }

    private void requestError(Exception error) {
        SurfaceDialog dialog = new SurfaceDialog()
                .setTitle(error instanceof SocketTimeoutException ? "请求超时" : "操作未完成")
                .setMessage(requestErrorMessage(error));
        if (error instanceof EscrowApiClient.BusinessException
                && ((EscrowApiClient.BusinessException) error).code == LISTING_PAYMENT_DISABLED) {
            dialog.setPositiveButton("去启用", (ignored, clicked) -> navigate("payment-methods"))
                    .setNegativeButton("关闭", null)
                    .showPrimaryOnLeft();
        } else {
            dialog.setPositiveButton("知道了", null).show();
        }
    }

    private String requestErrorMessage(Exception error) {
        if (error instanceof SocketTimeoutException) {
            if ("login".equals(page) || "login-verify".equals(page)) {
                return "登录响应超时，登录结果未确认。请检查网络后重试。";
            }
            return "网络响应超时，操作结果未确认。请先查看最新状态，再决定是否重试。";
        }
        if (error instanceof UnknownHostException || error instanceof ConnectException) {
            return "暂时无法连接业务服务，请检查网络后重试。";
        }
        if (error instanceof SSLException) {
            return "安全连接失败，请检查网络设置后重试。";
        }
        if (error instanceof EscrowApiClient.BusinessException) {
            EscrowApiClient.BusinessException business = (EscrowApiClient.BusinessException) error;
            // Order matters: a 5xx wins over any code, and 1004 is checked before 1003 or a bare
            // 401.
            if (business.httpStatus >= 500) return "业务服务暂时不可用，请稍后重试。";
            if (business.code == 1004) return "账号已在其他设备登录，请重新登录。";
            if (business.code == 1003 || business.httpStatus == 401) return "登录已失效，请重新登录。";
            if (business.code == 1006 || business.code == 1007) return "账号状态不可用，请重新登录。";
            if (business.httpStatus == 429) return "操作过于频繁，请稍后再试。";
            // The server's own message is shown only if it passes the Chinese-text filter;
            // otherwise status-based wording follows.
            String safeMessage = chineseTextOr(business.getMessage(), "");
            if (!safeMessage.isEmpty()) return safeMessage;
            if ("login".equals(page) || "login-verify".equals(page)) {
                return "登录未成功，请核对账号和密码。";
            }
            if (business.httpStatus == 404) return "该功能暂不可用，请稍后重试。";
            if (business.httpStatus == 422) return "输入信息有误，请检查后重试。";
            return "操作未完成，请稍后重试。";
        }
        if (error instanceof JSONException) return "业务数据格式异常，请稍后重试。";
        // SocketTimeoutException, UnknownHostException, ConnectException and SSLException are all
        // IOExceptions, so this generic case must stay after them.
        if (error instanceof IOException) return "网络连接异常，请检查网络后重试。";
        return chineseTextOr(error.getMessage(), "操作未完成，请稍后重试。");
    }

    // Returns the trimmed text only if it is short, contains Chinese and carries no technical fragments.
    private static String chineseTextOr(String candidate, String fallback) {
        if (candidate == null) return fallback;
        String value = candidate.trim();
        // (?s) lets a Han character after a newline count. A 121-character message falls back even
        // when it is Chinese.
        if (value.isEmpty() || value.length() > 120 || !value.matches("(?s).*\\p{IsHan}.*")) {
            return fallback;
        }
        // ROOT locale keeps lowercasing independent of the device language. Example: "失败
        // java.lang.X" matches "java." and returns the fallback.
        String lower = value.toLowerCase(Locale.ROOT);
        String[] technicalFragments = new String[] {
            "sqlstate", "exception", "stack trace", "jsonobject", "jsonarray",
            "undefined", "value null", "java.", "org.json", " at data ", "traceback"
        };
        for (String fragment : technicalFragments) {
            if (lower.contains(fragment)) return fallback;
        }
        return value;
    }

    private void dismissFeedback() {
        busyFeedback = false;
        if (feedbackExpiry != null) uiHandler.removeCallbacks(feedbackExpiry);
        feedbackExpiry = null;
        PopupWindow popup = feedbackPopup;
        if (popup != null) {
            // The field is cleared before dismissing so pending expiry callbacks comparing against
            // it see that their banner is gone.
            feedbackPopup = null;
            popup.getContentView().animate().cancel();
            popup.dismiss();
        }
    }

    private void message(String text) {
        showFeedback(text, false);
    }

    private void showFeedback(String text, boolean processing) {
        if (isFinishing() || isDestroyed()) return;
        // Only one banner exists at a time; a new one replaces the previous, including a busy one.
        dismissFeedback();
        busyFeedback = processing;

        FeedbackBanner banner = new FeedbackBanner(this);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(dp(10), dp(6), dp(10), dp(6));
        banner.setMinimumHeight(dp(42));
        GradientDrawable shell = background(surface, 13);
        shell.setStroke(dp(1), line);
        banner.setBackground(shell);

        if (processing) {
            ProgressBar spinner = new ProgressBar(this);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(accent));
            banner.addView(spinner, new LinearLayout.LayoutParams(dp(20), dp(20)));
        } else {
            TextView mark = label("✓", 13, accent, true);
            mark.setGravity(Gravity.CENTER);
            mark.setBackground(background(dark ? 0xFF17364B : 0xFFE2EFF8, 11));
            banner.addView(mark, new LinearLayout.LayoutParams(dp(22), dp(22)));
        }

        TextView body = label(text, 12, ink, true);
        DialogParagraphs.format(body);
        body.setPadding(dp(8), 0, 0, 0);
        body.setMaxLines(2);
        body.setEllipsize(TextUtils.TruncateAt.END);
        body.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        banner.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Example: on a 360dp-wide screen, 360 - 48 = 312dp, capped to 300dp.
        int widthLimit = Math.min(getResources().getDisplayMetrics().widthPixels - dp(48), dp(300));
        PopupWindow popup = new PopupWindow(banner, widthLimit, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        feedbackPopup = popup;
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(false);
        popup.setClippingEnabled(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setElevation(dp(8));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) popup.setIsLaidOutInScreen(true);

        // When the user drawer is showing, the banner is anchored to its window so it appears
        // above the drawer.
        Window targetWindow = userDrawer != null && userDrawer.isShowing()
                ? userDrawer.getWindow() : getWindow();
        View anchor = targetWindow.getDecorView();
        WindowInsets insets = anchor.getRootWindowInsets();
        int topInset = insets == null ? 0 :
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? insets.getInsets(WindowInsets.Type.statusBars()).top
                        : insets.getStableInsetTop();
        try {
            popup.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    0, topInset + dp(12));
        } catch (WindowManager.BadTokenException ignored) {
            dismissFeedback();
            return;
        }
        banner.setAlpha(0f);
        banner.setTranslationY(-dp(9));
        banner.animate().alpha(1f).translationY(0f).setDuration(180).start();

        // Busy banners never expire on their own; runIo dismisses them when the action completes.
        if (!processing) {
            feedbackExpiry = () -> {
                // A newer banner may have replaced this one before the timer fired; then the stale
                // timer does nothing.
                if (feedbackPopup != popup) return;
                banner.animate().alpha(0f).translationY(-dp(8)).setDuration(140)
                        .withEndAction(() -> {
                            if (feedbackPopup == popup) dismissFeedback();
                        }).start();
            };
            uiHandler.postDelayed(feedbackExpiry, 1900L);
            // Kept locally because dismissFeedback nulls the field while the gesture callbacks may
            // still run.
            Runnable expiry = feedbackExpiry;
            // The first callback pauses the expiry, the second restarts the full 1900ms, the third
            // dismisses at once.
            banner.setGestureCallbacks(
                    () -> uiHandler.removeCallbacks(expiry),
                    () -> uiHandler.postDelayed(expiry, 1900L),
                    this::dismissFeedback);
        }
    }

    /**
     * Builds and shows a themed dialog with a title, body text, optional choice items and buttons.
     * With items it is shown as a bottom sheet.
     */
    private final class SurfaceDialog {
        private String heading;
        private String explanation;
        private View custom;
        private String[] items;
        private DialogInterface.OnClickListener itemClick;
        /**
         * -1 means plain items without selection markers.
         */
        private int selected = -1;
        private boolean hideScrollBar;
        private String negative;
        private DialogInterface.OnClickListener negativeClick;
        private String positive;
        private DialogInterface.OnClickListener positiveClick;
        private DialogInterface.OnCancelListener cancelListener;

        SurfaceDialog setTitle(String text) { heading = text; return this; }
        SurfaceDialog setMessage(String text) { explanation = text; return this; }
        SurfaceDialog setView(View view) { custom = view; return this; }
        SurfaceDialog setItems(String[] values, DialogInterface.OnClickListener click) {
            items = values;
            itemClick = click;
            return this;
        }
        /**
         * Stores the checked index, then reuses setItems for the values and listener.
         */
        SurfaceDialog setSingleChoiceItems(String[] values, int checked, DialogInterface.OnClickListener click) {
            selected = checked;
            return setItems(values, click);
        }
        SurfaceDialog setHideScrollBar(boolean hidden) { hideScrollBar = hidden; return this; }
        SurfaceDialog setNegativeButton(String text, DialogInterface.OnClickListener click) {
            negative = text;
            negativeClick = click;
            return this;
        }
        SurfaceDialog setPositiveButton(String text, DialogInterface.OnClickListener click) {
            positive = text;
            positiveClick = click;
            return this;
        }
        SurfaceDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        Dialog show() { return show(false); }
        Dialog showPrimaryOnLeft() { return show(true); }

        private Dialog show(boolean primaryOnLeft) {
            Dialog dialog = new Dialog(PilotActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Any non-null items array, even an empty one, makes this a bottom sheet.
            boolean sheet = items != null;

            LinearLayout panel = vertical();
            panel.setPadding(dp(22), dp(20), dp(22), dp(20));
            panel.setBackground(background(surface, 24));

            if (sheet) {
                LinearLayout grip = row();
                grip.setGravity(Gravity.CENTER);
                View handle = new View(PilotActivity.this);
                handle.setBackground(background(line, 3));
                grip.addView(handle, new LinearLayout.LayoutParams(dp(32), dp(4)));
                panel.addView(grip);
                gap(panel, 16);
            }

            if (heading != null) panel.addView(label(heading, 21, ink, true));

            LinearLayout body = vertical();
            if (explanation != null) {
                TextView text = label(explanation, 15, muted, false);
                text.setLineSpacing(dp(5), 1.0f);
                DialogParagraphs.format(text);
                body.addView(text);
            }
            if (custom != null) {
                gap(body, 13);
                // A view can have only one parent, so a custom view reused from an earlier dialog
                // is detached first; otherwise addView would throw.
                if (custom.getParent() instanceof ViewGroup) ((ViewGroup) custom.getParent()).removeView(custom);
                DialogParagraphs.formatCustom(custom);
                body.addView(custom);
            }
            if (items != null) for (int i = 0; i < items.length; i++) {
                final int index = i;
                boolean checked = index == selected;
                LinearLayout item = row();
                item.setPadding(dp(15), dp(13), dp(15), dp(13));
                item.setMinimumHeight(dp(56));
                GradientDrawable shape = background(checked ? (dark ? 0xFF17364B : 0xFFE5EFF7) : surface, 14);
                if (checked) shape.setStroke(dp(1), accent);
                item.setBackground(shape);
                item.addView(label(items[i], 16, checked ? accent : ink, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // Check marks appear only in single-choice mode; plain setItems leaves selected at
                // -1, so no row shows a marker.
                if (selected >= 0) item.addView(label(checked ? "✓" : "○", 20, checked ? accent : muted, false));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = dp(8);
                body.addView(item, params);
                item.setContentDescription(items[i] + (checked ? "，已选中" : ""));
                // The dialog is dismissed before the item callback runs, and the captured index is
                // the item's position in items.
                item.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (itemClick != null) itemClick.onClick(dialog, index);
                });
            }

            ScrollView scroll = new ScrollView(PilotActivity.this);
            scroll.setVerticalScrollBarEnabled(!hideScrollBar);
            scroll.setFillViewport(false);
            scroll.addView(body);
            gap(panel, 12);
            panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (positive != null || negative != null) {
                gap(panel, 16);
                LinearLayout actions = row();
                // Only one of the two positive-button lines runs, which places the primary button
                // before or after the negative one.
                if (primaryOnLeft && positive != null) dialogAction(actions, dialog, positive, true, DialogInterface.BUTTON_POSITIVE, positiveClick);
                if (negative != null) dialogAction(actions, dialog, negative, false, DialogInterface.BUTTON_NEGATIVE, negativeClick);
                if (!primaryOnLeft && positive != null) dialogAction(actions, dialog, positive, true, DialogInterface.BUTTON_POSITIVE, positiveClick);
                panel.addView(actions);
            } else if (sheet) {
                gap(panel, 10);
                LinearLayout actions = row();
                dialogAction(actions, dialog, "取消", false, DialogInterface.BUTTON_NEGATIVE, null);
                panel.addView(actions);
            }

            dialog.setContentView(panel);
            // This listener fires on back or outside-touch cancellation, not when a button or item
            // dismisses the dialog.
            if (cancelListener != null) dialog.setOnCancelListener(cancelListener);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the panel's rounded corners show.
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.dimAmount = 0.42f;
                attributes.gravity = sheet ? Gravity.BOTTOM : Gravity.CENTER;
                // Lifts the sheet 12dp above the bottom edge.
                if (sheet) attributes.y = dp(12);
                window.setAttributes(attributes);
            }
            dialog.show();
            if (window != null) {
                // The width is the screen width minus a side margin, capped at 460dp. The panel is
                // then measured at that width with unbounded height. If it is taller than 80% of
                // the screen, only the scroll area shrinks, by the excess, to no less than 80dp.
                // For example, a 2000px-tall screen gives a 1600px limit; a 1900px panel gives
                // 300px of overflow, so a 1500px scroll area becomes 1200px.
                int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(sheet ? 24 : 40), dp(460));
                int limit = (int) (getResources().getDisplayMetrics().heightPixels * 0.80);
                panel.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int overflow = panel.getMeasuredHeight() - limit;
                if (overflow > 0) scroll.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.max(dp(80), scroll.getMeasuredHeight() - overflow)));
                window.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }

        private void dialogAction(LinearLayout parent, Dialog dialog, String text, boolean primary, int which,
                                  DialogInterface.OnClickListener listener) {
            TextView action = label(text, 15, primary ? 0xFFFFFFFF : accent, true);
            action.setGravity(Gravity.CENTER);
            action.setMinimumHeight(dp(46));
            action.setBackground(background(primary ? accent : (dark ? 0xFF29323C : 0xFFE9F0F4), 11));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1);
            // The left margin is only added between buttons, never before the first.
            if (parent.getChildCount() > 0) params.leftMargin = dp(10);
            parent.addView(action, params);
            action.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) listener.onClick(dialog, which);
            });
        }
    }
}
