/*
 * On devices whose manufacturer string contains HUAWEI, fetches an HMS push token on its own
 * background thread and binds it with the current cid. The bind happens only while the same api is
 * still the active session; an empty app id resource skips everything, and every exception is
 * swallowed.
 */
package com.zalretix.nativeapp;

import android.content.Context;
import android.os.Build;

import com.huawei.hms.aaid.HmsInstanceId;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Binds the HMS push token alongside Getui on Huawei devices; failures are ignored. */
final class HuaweiDirectToken {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private HuaweiDirectToken() {}

    static void bind(Context context, EscrowApiClient api, String cid) {
        if (!Build.MANUFACTURER.toUpperCase(Locale.ROOT).contains("HUAWEI")) return;
        String appId = context.getString(R.string.huawei_direct_app_id);
        if (appId.isEmpty()) return;
        IO.execute(() -> {
            try {
                String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                // Uses the same api monitor as GetuiSandboxSession, and re-checks the session
                // after the blocking token fetch, so a logout during the fetch prevents the bind.
                synchronized (api) {
                    if (token != null && !token.isEmpty()
                            && GetuiSandboxSession.currentApi() == api
                            && api.hasAuthenticatedSession()) {
                        api.bindHuaweiToken(cid, token);
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }
}
