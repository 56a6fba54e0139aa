/*
 * Static push session that ties the SDK client id (cid) to the logged-in EscrowApiClient and
 * acknowledges deliveries and views to it. start and rebind set up the channels and the SDK and
 * record the api; onCid binds the device on one background thread, then flushes any view or task
 * ids that arrived before a cid existed. Each network call runs under the api's monitor and is
 * skipped once authenticatedApi has changed, so logout and forgetSession neutralise late work. The
 * last cid outlives logout.
 */
package com.zalretix.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.igexin.sdk.PushManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Binds the Getui client id to the authenticated session and acknowledges push delivery. */
final class GetuiSandboxSession {
    /**
     * A single thread runs bind, acknowledge and unbind calls in the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Holds task ids that arrive before a cid is known, capped at ten. It is guarded by its own
     * monitor, because callbacks and the IO thread both touch it.
     */
    private static final ArrayDeque<String> pendingTaskIds = new ArrayDeque<>();
    private static volatile EscrowApiClient authenticatedApi;
    private static volatile Context currentContext;
    private static volatile String currentCid;
    private static volatile String pendingViewedEventId;

    static EscrowApiClient currentApi() { return authenticatedApi; }
    static String currentCid() { return currentCid; }

    static void start(Context context, EscrowApiClient api, boolean notifications) {
        // Without enabled notifications and an authenticated session, nothing happens: no channels
        // are created and the SDK is not initialised.
        if (!notifications || api == null || !api.hasAuthenticatedSession()) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            createChannel(manager, MerchantNotificationChannels.ORDERS,
                    "\u4ea4\u6613\u8ba2\u5355\u63d0\u9192",
                    NotificationManager.IMPORTANCE_HIGH);
            createChannel(manager, MerchantNotificationChannels.SUPPORT,
                    "\u5ba2\u670d\u65b0\u6d88\u606f",
                    NotificationManager.IMPORTANCE_HIGH);
            MerchantNotificationChannelMigration.retireLegacyChannels(manager);
        }
        PushManager.getInstance().preInit(context.getApplicationContext());
        PushManager.getInstance().registerPushIntentService(context, GetuiIntentService.class);
        PushManager.getInstance().initialize(context.getApplicationContext(), GetuiPushService.class);
        PushManager.getInstance().turnOnPush(context.getApplicationContext());
        currentContext = context.getApplicationContext();
        authenticatedApi = api;
        // A cid remembered from an earlier session is preferred, so a login after logout can bind
        // at once.
        String cid = currentCid != null ? currentCid : PushManager.getInstance().getClientid(context);
        if (cid != null) onCid(context, cid);
    }

    static void rebind(Context context, EscrowApiClient api) {
        if (api == null || !api.hasAuthenticatedSession()) return;
        // A different api instance, or a session that was never started, needs a full start;
        // otherwise only the cid is rebound.
        if (authenticatedApi != api || currentContext == null) {
            start(context, api, true);
            return;
        }
        String cid = PushManager.getInstance().getClientid(context);
        if (cid == null) cid = currentCid;
        // A cid under 8 characters is treated as missing; turnOnPush asks the SDK again, and the
        // id later arrives through onCid.
        if (cid != null && cid.length() >= 8) {
            onCid(context, cid);
        } else {
            PushManager.getInstance().turnOnPush(context.getApplicationContext());
        }
    }

    private static void createChannel(NotificationManager manager, String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    static void onCid(Context context, String cid) {
        // The cid is stored even without a session, so a later start or rebind can use it.
        if (cid == null || cid.length() < 8) return;
        currentCid = cid;
        EscrowApiClient api = authenticatedApi;
        if (api == null || !api.hasAuthenticatedSession()) return;
        IO.execute(() -> {
            try {
                // Locking on the api keeps this call from interleaving with acknowledgements or
                // the HMS token bind on the same client; the check inside the lock skips work if
                // the session changed while the task waited.
                synchronized (api) {
                    if (authenticatedApi != api) return;
                    api.bindPushDevice(cid);
                }
                if (authenticatedApi == api) {
                    try {
                        // The HMS bind is looked up reflectively; if the class or method cannot be
                        // loaded or invoked, it is silently skipped.
                        Class<?> direct = Class.forName("com.zalretix.nativeapp.HuaweiDirectToken");
                        direct.getDeclaredMethod("bind", Context.class, EscrowApiClient.class, String.class)
                                .invoke(null, context.getApplicationContext(), api, cid);
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                    }
                    String viewed = pendingViewedEventId;
                    if (viewed != null) {
                        ackWithOneRetry(api, cid, viewed, null, "viewed");
                        pendingViewedEventId = null;
                    }
                    ArrayList<String> ids = new ArrayList<>();
                    // The queue is drained into a local list under its lock, so the network calls
                    // below do not hold that lock.
                    synchronized (pendingTaskIds) {
                        while (!pendingTaskIds.isEmpty()) ids.add(pendingTaskIds.removeFirst());
                    }
                    for (String taskId : ids) ackWithOneRetry(api, cid, null, taskId, "received");
                }
            } catch (Exception error) {
                if (error instanceof EscrowApiClient.BusinessException) {
                    EscrowApiClient.BusinessException business = (EscrowApiClient.BusinessException) error;
                    Log.w("ZALRETIX_PUSH", "device_bind_failed http="
                            + business.httpStatus + " code=" + business.code);
                } else {
                    Log.w("ZALRETIX_PUSH", "device_bind_failed type="
                            + error.getClass().getSimpleName());
                }
            }
        });
    }

    static void onReceived(Context context, String taskId) {
        EscrowApiClient api = authenticatedApi;
        String cid = currentCid;
        if (api == null || taskId == null) return;
        if (cid == null) {
            synchronized (pendingTaskIds) {
                // Past ten queued ids, further arrivals are dropped.
                if (pendingTaskIds.size() < 10) pendingTaskIds.addLast(taskId);
            }
            return;
        }
        IO.execute(() -> ackWithOneRetry(api, cid, null, taskId, "received"));
    }

    static void onViewed(String eventId) {
        EscrowApiClient api = authenticatedApi;
        if (api == null || eventId == null) return;
        String cid = currentCid;
        if (cid == null) {
            // Only the latest viewed event is kept; an earlier one is overwritten.
            pendingViewedEventId = eventId;
            return;
        }
        IO.execute(() -> ackWithOneRetry(api, cid, eventId, null, "viewed"));
    }

    /**
     * Makes at most two attempts, 800 ms apart, and swallows every failure. If the session
     * changed, it returns without calling the server. An interrupt during the pause restores the
     * flag and gives up.
     */
    private static void ackWithOneRetry(EscrowApiClient api, String cid, String eventId,
            String taskId, String status) {
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                synchronized (api) {
                    if (authenticatedApi == api) {
                        api.acknowledgePush(cid, eventId, taskId, status);
                    }
                }
                return;
            } catch (Exception ignored) {
            }
            if (attempt == 0) {
                try { Thread.sleep(800L); } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    static void logout() {
        EscrowApiClient api = authenticatedApi;
        String cid = currentCid;
        // State is cleared first, so queued tasks see a changed authenticatedApi and skip; the
        // unbind uses the captured api directly.
        forgetSession();
        if (api != null && cid != null) {
            IO.execute(() -> {
                try {
                    api.unbindPushDevice(cid);
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * Keeps currentContext, so a later start or rebind can find it, and turns the SDK's push off.
     */
    static void forgetSession() {
        authenticatedApi = null;
        pendingViewedEventId = null;
        synchronized (pendingTaskIds) {
            pendingTaskIds.clear();
        }
        Context context = currentContext;
        if (context != null) PushManager.getInstance().turnOffPush(context);
        // The last CID is kept so a later login can rebind without waiting
        // for a new client id callback.
    }
}
