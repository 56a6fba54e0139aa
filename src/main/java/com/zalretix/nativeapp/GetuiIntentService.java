/*
 * Push SDK callback service that forwards only two events to GetuiSandboxSession: a new client id
 * and the task id of an arriving notification. Every other callback is left empty.
 */
package com.zalretix.nativeapp;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public final class GetuiIntentService extends GTIntentService {
    @Override public void onReceiveServicePid(Context context, int pid) {}
    @Override public void onReceiveMessageData(Context context, GTTransmitMessage message) {}
    /**
     * Client ids shorter than 8 characters are dropped by onCid.
     */
    @Override public void onReceiveClientId(Context context, String clientId) {
        GetuiSandboxSession.onCid(context, clientId);
    }
    @Override public void onReceiveOnlineState(Context context, boolean online) {}
    @Override public void onReceiveCommandResult(Context context, GTCmdMessage message) {}
    @Override public void onNotificationMessageArrived(Context context, GTNotificationMessage message) {
        // If no client id is known yet, the task id is queued rather than acknowledged.
        GetuiSandboxSession.onReceived(context, message.getTaskId());
    }

    @Override public void onNotificationMessageClicked(Context context, GTNotificationMessage message) {}
}
