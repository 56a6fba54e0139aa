/*
 * Runs as a foreground service once it is started with a token. It polls the notifications
 * endpoint every three seconds on one worker thread. A system notification is posted for the first
 * new unread message past a cursor kept per token. The full list goes to a static listener on the
 * main thread. The token is volatile and can be replaced by a later start command, so each poll
 * works on a snapshot and drops results once the token has changed. The service stops itself after
 * thirty minutes, on a missing token or on foreground timeout.
 */
package com.zalretix.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NoticeService extends Service {
    /**
     * Channel id for message alerts, created in onCreate and used by notifyMessage.
     */
    public static final String ALERTS = "messages-v2";
    /**
     * A single thread keeps polls from overlapping. Fixed delay means each three-second wait
     * starts after the previous poll finishes.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile String token = "";
    /**
     * Lifecycle callbacks run on the main thread, so this flag makes the schedule and the stop
     * timer start only once across repeated start commands.
     */
    private boolean started;
    /**
     * Set from elsewhere. It receives the whole list and whether this poll found a new unread
     * message, always on the main thread.
     */
    static volatile BiConsumer<JSONArray, Boolean> listener;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel messages = new NotificationChannel(ALERTS, "订单与客服消息",
                NotificationManager.IMPORTANCE_HIGH);
        messages.enableVibration(true);
        messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(messages);
        // Low-importance channel used only for the ongoing foreground notification.
        manager.createNotificationChannel(new NotificationChannel("test-connection", "测试消息连接",
                NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        token = intent.getStringExtra("token");
        if (token == null || token.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs on every valid start command, replacing the same notification id 9001.
        startForeground(9001, new Notification.Builder(this, "test-connection")
                .setSmallIcon(R.drawable.ui_bell).setContentTitle("ZALRETIX 测试连接")
                .setContentText("通过 USB 接收测试后台消息").setOngoing(true).build());
        if (!started) {
            started = true;
            worker.scheduleWithFixedDelay(this::poll, 0, 3, TimeUnit.SECONDS);
            // The stop is counted from the first start only: 30 × 60 × 1000 = 1,800,000 ms.
            main.postDelayed(this::stopSelf, 30 * 60 * 1000L);
        }
        return START_NOT_STICKY;
    }

    private void poll() {
        String current = token;
        int unread = 0;
        try {
            JSONObject page = LocalApi.request("/api/notifications", new JSONObject(), current);
            // Drops the response if a new token arrived while the request was in flight.
            if (!current.equals(token)) return;
            JSONArray list = page.getJSONArray("list");
            JSONObject newest = null;
            SharedPreferences state = getSharedPreferences("notice-cursors", MODE_PRIVATE);
            // The key is taken from the token's hash, so each token keeps its own cursor.
            String key = "cursor-" + Integer.toHexString(current.hashCode());
            // -1 means this token has no cursor yet.
            int previous = state.getInt(key, -1);
            // An empty first poll still sets the cursor, so the first message that arrives later alerts.
            int maximum = Math.max(previous, 0);
            for (int index = 0; index < list.length(); index++) {
                JSONObject item = list.getJSONObject(index);
                int id = item.getInt("id");
                maximum = Math.max(maximum, id);
                // The first poll only establishes the cursor; later polls alert for the first new unread message.
                if (previous >= 0 && id > previous && item.optInt("unread") == 1 && newest == null) {
                    newest = item;
                    unread++;
                }
            }
            // The cursor moves to the highest id seen, read or unread, whether or not an alert is
            // posted.
            state.edit().putInt(key, maximum).apply();
            if (newest != null) notifyMessage(newest.getInt("id"), newest.getString("title"),
                    newest.getString("body"));
            int count = unread;
            main.post(() -> {
                if (current.equals(token) && listener != null) listener.accept(list, count > 0);
            });
        } catch (Exception ignored) {
        }
    }

    private void notifyMessage(int id, String title, String body) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Nothing is posted while the user has notifications turned off, but the cursor has
        // already advanced.
        if (!manager.areNotificationsEnabled()) return;
        // A fixed request code with FLAG_UPDATE_CURRENT means every alert shares one PendingIntent
        // that opens the notifications view.
        PendingIntent intent = PendingIntent.getActivity(this, 51,
                new Intent(this, PilotActivity.class).putExtra("open-notifications", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // This version is what the lock screen shows in place of the private title and body.
        Notification publicVersion = new Notification.Builder(this, ALERTS)
                .setSmallIcon(R.drawable.ui_bell).setContentTitle("ZALRETIX 新消息")
                .setContentText("解锁后查看消息详情").build();
        try {
            // The notification id is taken from the message id, so posting the same message again
            // replaces its alert instead of adding one.
            manager.notify(10000 + id, new Notification.Builder(this, ALERTS)
                    .setSmallIcon(R.drawable.ui_bell).setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL).setContentTitle(title).setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(intent)
                    .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(publicVersion).setCategory(Notification.CATEGORY_MESSAGE).build());
        } catch (SecurityException ignored) {
            // Posting can still fail if the notification permission was revoked.
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Called when the system's foreground-service time limit runs out.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // shutdownNow also interrupts a poll that is running.
        worker.shutdownNow();
        // Clears the thirty-minute stop and any listener posts still pending.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
