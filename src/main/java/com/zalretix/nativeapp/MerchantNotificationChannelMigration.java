/*
 * Removes or renames two older merchant notification channels. Active notifications are scanned
 * for their channel ids. If any notification has no channel id, or the scan throws a
 * RuntimeException, activity counts as unknown. A legacy channel is deleted only when activity is
 * known and none of it is on that channel; otherwise it is kept under a name marking it as
 * historical.
 */
package com.zalretix.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Set;

final class MerchantNotificationChannelMigration {
    private MerchantNotificationChannelMigration() {}

    static void retireLegacyChannels(NotificationManager manager) {
        Set<String> channelIds = new HashSet<>();
        // Starts as unknown, so an exception before the loop ends leaves channels renamed rather
        // than deleted.
        boolean unknown = true;
        try {
            boolean missingChannel = false;
            for (StatusBarNotification item : manager.getActiveNotifications()) {
                Notification notification = item.getNotification();
                String channelId = notification == null ? null : notification.getChannelId();
                if (channelId == null) {
                    missingChannel = true;
                } else {
                    channelIds.add(channelId);
                }
            }
            unknown = missingChannel;
        } catch (RuntimeException ignored) {
            unknown = true;
        }

        retire(manager, "merchant-orders-important", "历史订单提醒", channelIds, unknown);
        retire(manager, "merchant-support", "历史客服消息", channelIds, unknown);
    }

    static void retire(
            NotificationManager manager,
            String legacyChannelId,
            String retiredName,
            Set<String> activeChannelIds,
            boolean unknownActiveChannel) {
        NotificationChannel legacy = manager.getNotificationChannel(legacyChannelId);
        // No-op when the channel was never created or is already gone.
        if (legacy == null) return;
        if (!unknownActiveChannel && !activeChannelIds.contains(legacyChannelId)) {
            manager.deleteNotificationChannel(legacyChannelId);
            return;
        }
        legacy.setName(retiredName);
        // Re-creating a channel with an existing id updates its name while keeping the user's
        // other settings.
        manager.createNotificationChannel(legacy);
    }

}
